/*
 * Feeds a read-only list of forwarded ports to a list dialog: setItems replaces the backing list
 * and notifies observers, and getView renders each port as its toString text in a freshly inflated
 * row.
 */
package net.jalrono.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.R;
import net.jalrono.connection.models.ForwardedPort;

public class ForwardingIpAdapter extends BaseAdapter {
    private final List<ForwardedPort> items = new ArrayList<>();

    @Override
    public boolean isEnabled(int position) {
        // Every row is reported as disabled, so the list only displays ports and taps on rows do
        // nothing.
        return false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ForwardedPort getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is only meaningful until the next setItems
        // call.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.forwarding_ip_view, parent, false);

        TextView textView = view.findViewById(R.id.text);
        textView.setText(items.get(position).toString());

        return view;
    }

    public void setItems(List<ForwardedPort> items) {
        // Clearing before adding replaces rather than appends; a null argument leaves the adapter
        // empty, and notifyDataSetChanged makes any attached list redraw.
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }
}
