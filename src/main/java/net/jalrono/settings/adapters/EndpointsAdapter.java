/*
 * Adapts a list of private endpoints to RecyclerView rows, each showing the endpoint URI and a
 * status indicator: a progress bar while loading, a red cross when unavailable, or a green check
 * when available. Callers replace the list with setItems, rebind a single row with updateItem
 * after an endpoint's status changes, and learn of remove-button taps through OnItemClickListener.
 * The two status drawables are static, so every holder shares them, and each constructor call
 * reloads and retints them. The static block turns on AppCompat vector drawables from resources
 * when the class loads, before any constructor loads the two icons.
 */
package net.jalrono.settings.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.R;
import net.jalrono.endpoints.models.PrivateEndpoint;

public class EndpointsAdapter extends RecyclerView.Adapter<EndpointsAdapter.EndpointVH> {
    private final List<PrivateEndpoint> items = new ArrayList<>();
    /**
     * Static because EndpointVH is a static nested class and reads these in bind without an
     * adapter instance; each new adapter overwrites both.
     */
    private static Drawable redCross;
    private static Drawable greenCheck;

    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onRemoveClick(PrivateEndpoint endpoint);
    }

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public EndpointsAdapter(Context context) {
        // getDrawable may return null, so the tint is applied only to a drawable that was loaded;
        // a null one leaves the status image empty.
        redCross = ContextCompat.getDrawable(context, R.drawable.ic_close);
        if (redCross != null) {
            DrawableCompat.setTint(redCross, Color.RED);
        }

        greenCheck = ContextCompat.getDrawable(context, R.drawable.ic_check);
        if (greenCheck != null) {
            // Opaque green given as an ARGB int.
            DrawableCompat.setTint(greenCheck, 0xff98cb00);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public EndpointVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_endpoint, parent, false);
        EndpointVH endpointVH = new EndpointVH(view);

        // The listener is set once per holder, not in bind, and reads the position at click time
        // so it matches the row's current place; NO_POSITION, when the holder has no bound item,
        // is skipped.
        view.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = endpointVH.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    PrivateEndpoint endpoint = items.get(position);
                    onItemClickListener.onRemoveClick(endpoint);
                }
            }
        });

        return endpointVH;
    }

    @Override
    public void onBindViewHolder(@NonNull EndpointVH holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not shown; null empties the list.
     */
    public void setItems(@Nullable List<PrivateEndpoint> endpoints) {
        items.clear();
        if (endpoints != null) {
            items.addAll(endpoints);
        }
        notifyDataSetChanged();
    }

    /**
     * The row is found with indexOf, so the endpoint must be equal by equals to one in the list;
     * only that row is rebound to show its new status.
     */
    public void updateItem(PrivateEndpoint endpoint) {
        notifyItemChanged(items.indexOf(endpoint));
    }

    static class EndpointVH extends RecyclerView.ViewHolder {
        private View progressBar;
        private ImageView statusImageView;
        private TextView endpointTextView;

        EndpointVH(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
            statusImageView = itemView.findViewById(R.id.statusImageView);
            endpointTextView = itemView.findViewById(R.id.endpointTextView);
        }

        /**
         * A status outside the three cases changes neither the progress bar nor the image, so a
         * recycled row keeps what it last showed.
         */
        void bind(PrivateEndpoint endpoint) {
            endpointTextView.setText(endpoint.uri);

            switch (endpoint.status()) {
                case PrivateEndpoint.STATUS_LOADING:
                    progressBar.setVisibility(View.VISIBLE);
                    statusImageView.setVisibility(View.GONE);
                    break;
                case PrivateEndpoint.STATUS_UNAVAILABLE:
                    progressBar.setVisibility(View.GONE);
                    statusImageView.setVisibility(View.VISIBLE);
                    statusImageView.setImageDrawable(redCross);
                    break;
                case PrivateEndpoint.STATUS_AVAILABLE:
                    progressBar.setVisibility(View.GONE);
                    statusImageView.setVisibility(View.VISIBLE);
                    statusImageView.setImageDrawable(greenCheck);
                    break;
            }
        }
    }
}
