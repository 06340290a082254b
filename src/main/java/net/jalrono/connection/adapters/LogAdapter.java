/*
 * Backs the log list with its own LinkedList of LogItem. It supports a full replace and single
 * appends and removals, each followed by the matching RecyclerView notification. Each row shows
 * item.toString() colored by level: 1 yellow, 2 red, any other a translucent white.
 */
package net.jalrono.connection.adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;

import net.jalrono.R;
import net.jalrono.connection.models.LogItem;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogItemVH> {
    private final LinkedList<LogItem> items = new LinkedList<>();

    @Override
    public LogItemVH onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new LogItemVH(inflater.inflate(R.layout.view_log_item, parent, false));
    }

    @Override
    public void onBindViewHolder(LogItemVH holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Entries are copied into this adapter's own list, so later changes to the caller's list do
     * not reach the display until the next call. A null list clears it.
     */
    public void setItems(LinkedList<LogItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void removeItem(LogItem item) {
        // indexOf matches by equals, and only the first match is removed.
        int position = items.indexOf(item);
        if (position != -1) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void addItem(LogItem item) {
        items.add(item);
        // The new item is last, so after adding to 3 items the inserted position is 3.
        notifyItemInserted(items.size() - 1);
    }

    static class LogItemVH extends RecyclerView.ViewHolder {
        private TextView textView;

        private LogItemVH(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
        }

        private void bind(LogItem item) {
            switch (item.level) {
                case 1:
                    textView.setTextColor(Color.YELLOW);
                    break;
                case 2:
                    textView.setTextColor(Color.RED);
                    break;
                default:
                    // Alpha 0xB3 is 179/255, about 70% opaque white.
                    textView.setTextColor(0xB3FFFFFF);
                    break;
            }
            textView.setText(item.toString());
        }
    }
}
