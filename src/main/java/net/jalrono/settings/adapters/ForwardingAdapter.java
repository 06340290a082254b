/*
 * Adapts port forwardings to RecyclerView rows showing an in port and an out port, with at most
 * one row highlighted. A row click reports the forwarding and its position to OnItemClickListener;
 * the adapter does not change the highlight itself, and the caller calls setSelection or
 * resetSelection. The selection is held as an index, so setItems leaves it unchanged.
 */
package net.jalrono.settings.adapters;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.R;
import net.jalrono.settings.models.Forwarding;

public class ForwardingAdapter extends RecyclerView.Adapter<ForwardingAdapter.PortForwardingVH> {
    private final List<Forwarding> items = new ArrayList<>();
    /**
     * Index of the highlighted row, or NO_POSITION when none is highlighted.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(Forwarding forwarding, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @NonNull
    @Override
    public PortForwardingVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_port_forwarding, parent, false);
        PortForwardingVH vh = new PortForwardingVH(view);
        // The whole row is clickable; the position is read at click time and a holder at
        // NO_POSITION is ignored.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = vh.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    Forwarding forwarding = items.get(position);
                    onItemClickListener.onItemClick(forwarding, position);
                }
            }
        });
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull PortForwardingVH holder, int position) {
        holder.bind(items.get(position), position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(@Nullable List<Forwarding> forwardings) {
        items.clear();
        if (forwardings != null) {
            items.addAll(forwardings);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebinds the old row first so it loses the highlight, then the new one; for example, moving
     * from 2 to 5 rebinds rows 2 and 5. Passing NO_POSITION only clears the old row.
     */
    public void setSelection(int position) {
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
        selectedPosition = position;
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }

    public void resetSelection() {
        setSelection(RecyclerView.NO_POSITION);
    }

    static class PortForwardingVH extends RecyclerView.ViewHolder {
        private TextView inPortTextView;
        private TextView outPortTextView;

        private PortForwardingVH(View itemView) {
            super(itemView);

            inPortTextView = itemView.findViewById(R.id.inPortTextView);
            outPortTextView = itemView.findViewById(R.id.outPortTextView);
        }

        private void bind(Forwarding forwarding, boolean selected) {
            inPortTextView.setText(forwarding.in);
            outPortTextView.setText(forwarding.out);
            // Opaque grey marks the selection; an unselected row is set transparent so a recycled
            // view loses a former highlight.
            itemView.setBackgroundColor(selected ? 0xff777777 : Color.TRANSPARENT);
        }
    }
}
