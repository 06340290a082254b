/*
 * Turns a list of subscriptions into RecyclerView rows: a mobile header followed by the "mobile"
 * subscriptions, then an ultimate header followed by the "ultimate" subscriptions. Each row is a
 * PresentationModel whose type field is also the row's view type, with 0 for a header and 1 for a
 * subscription. onCreateViewHolder uses that type to pick the layout and holder, and
 * onBindViewHolder uses it to pick the cast. The list stays empty until setItems fills it. Taps on
 * subscription rows reach the listener registered through setOnItemClickListener.
 */
package net.jalrono.payment.adapters;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalrono.R;
import net.jalrono.base.items.PresentationModel;
import net.jalrono.base.utils.IntegerExtend;
import net.jalrono.payment.models.Subscription;

public class SubscriptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Subscription subscription);
    }

    /**
     * Rows in display order. Each element's type must match its class (HeaderPM 0, SubscriptionPM
     * 1), or the casts in binding and clicking fail.
     */
    private final List<PresentationModel> items;

    /**
     * May be null; taps are then ignored.
     */
    private OnItemClickListener onItemClickListener;

    public SubscriptionAdapter() {
        items = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType comes from getItemViewType. Any value other than 0 or 1 falls through to the
        // exception below.
        switch (viewType) {
            case 0:
                return new HeaderVH(inflater.inflate(R.layout.view_subscription_header, parent, false));
            case 1:
                View view = inflater.inflate(R.layout.view_subscription, parent, false);
                final SubscriptionVH holder = new SubscriptionVH(view);
                // The listener is attached once per holder, so the row is looked up by position at
                // tap time, because a recycled holder shows different items.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int adapterPosition = holder.getAdapterPosition();
                        // NO_POSITION means the row is being removed or the data changed since the
                        // last layout, so the tap is dropped.
                        if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                            PresentationModel model = items.get(adapterPosition);
                            // Guards the cast; header rows never use this holder, but the check
                            // keeps a stray type from throwing.
                            if (model.type == 1) {
                                onItemClickListener.onItemClick(((SubscriptionPM) model).subscription);
                            }
                        }
                    }
                });
                return holder;
        }
        throw new IllegalArgumentException("Unable to create view holder for viewType=" + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        PresentationModel model = items.get(i);
        // These cases mirror onCreateViewHolder, so each cast matches the holder built for the
        // same type.
        switch (model.type) {
            case 0:
                ((HeaderVH) holder).bind((HeaderPM) model);
                break;
            case 1:
                ((SubscriptionVH) holder).bind(((SubscriptionPM) model).subscription);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        return items.get(i).type;
    }

    /**
     * A null list leaves no rows, not even headers. A non-null list always gets both headers, even
     * if a group is empty. For example, two mobile and one ultimate subscription give 5 rows:
     * header, mobile, mobile, header, ultimate. Any other type value is dropped.
     */
    public void setItems(List<Subscription> subscriptions) {
        items.clear();
        if (subscriptions != null) {
            items.add(new HeaderPM(R.string.mobile_subscription, R.string.mobile_subscription_description));
            // One pass per group keeps the input order within each group.
            for (Subscription subscription : subscriptions) {
                if (subscription.type.equals("mobile")) {
                    items.add(new SubscriptionPM(subscription));
                }
            }
            items.add(new HeaderPM(R.string.ultimate_subscription, R.string.ultimate_subscription_description));
            for (Subscription subscription : subscriptions) {
                if (subscription.type.equals("ultimate")) {
                    items.add(new SubscriptionPM(subscription));
                }
            }
        }
        // Rows are rebuilt wholesale, so a full refresh is signalled.
        notifyDataSetChanged();
    }

    private static class HeaderPM extends PresentationModel {
        private final int title;
        private final int subtitle;

        /**
         * title and subtitle are string resource ids; type 0 marks a header row.
         */
        private HeaderPM(@StringRes int title, @StringRes int subtitle) {
            super(0);
            this.title = title;
            this.subtitle = subtitle;
        }
    }

    private static class SubscriptionPM extends PresentationModel {
        private final Subscription subscription;

        private SubscriptionPM(Subscription subscription) {
            // Type 1 marks a subscription row, which is clickable.
            super(1);
            this.subscription = subscription;
        }
    }

    private static class HeaderVH extends RecyclerView.ViewHolder {

        private TextView titleTextView;
        private TextView subtitleTextView;

        private HeaderVH(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            subtitleTextView = itemView.findViewById(R.id.subtitleTextView);
        }

        private void bind(HeaderPM model) {
            titleTextView.setText(model.title);
            subtitleTextView.setText(model.subtitle);
        }
    }

    private static class SubscriptionVH extends RecyclerView.ViewHolder {

        private TextView nameTextView;
        private TextView bonusTextView;
        private TextView priceTextView;

        private SubscriptionVH(View itemView) {
            super(itemView);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            bonusTextView = itemView.findViewById(R.id.bonusTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
        }

        /**
         * Holders are recycled, so the bonus view's visibility is set on every bind. INVISIBLE
         * rather than GONE keeps its space in the layout.
         */
        private void bind(Subscription subscription) {
            nameTextView.setText(subscription.name);
            if (subscription.bonus > 0) {
                bonusTextView.setVisibility(View.VISIBLE);
                // The day wording comes from IntegerExtend.declineWithNum, given the bonus count
                // and three day-string resources, and is prefixed with " + ".
                String bonusText = " + " + IntegerExtend.declineWithNum(itemView.getContext(), subscription.bonus, R.string.day, R.string.day23, R.string.days);
                bonusTextView.setText(bonusText);
            } else {
                bonusTextView.setVisibility(View.INVISIBLE);
            }
            priceTextView.setText(subscription.price);
        }
    }
}
