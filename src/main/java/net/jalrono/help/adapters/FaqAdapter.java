/*
 * Shows FAQ questions in a RecyclerView and reports a tap on a row to a single listener. setItems
 * copies the given list into the adapter's own list, which onBindViewHolder and the click handler
 * both read by position. The click handler is attached once per holder when the holder is created,
 * and it looks up the listener and the position only when a tap happens.
 */
package net.jalrono.help.adapters;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.R;
import net.jalrono.help.models.FaqItem;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqItemVH> {
    /**
     * Owned copy, final so the same instance is cleared and refilled rather than replaced.
     */
    private final List<FaqItem> items = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public FaqItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_faq_item, parent, false);
        final FaqItemVH holder = new FaqItemVH(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at tap time because a holder's position changes as rows move;
                // NO_POSITION means the row has no current adapter position, and the tap is
                // ignored.
                final int adapterPosition = holder.getAdapterPosition();
                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                    FaqItem item = items.get(adapterPosition);
                    onItemClickListener.onItemClick(item);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(FaqItemVH holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(@Nullable List<FaqItem> items) {
        // Null leaves the list cleared, giving zero rows.
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    static class FaqItemVH extends RecyclerView.ViewHolder {
        private TextView textView;

        private FaqItemVH(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
        }

        private void bind(FaqItem item) {
            textView.setText(item.question);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(FaqItem item);
    }
}
