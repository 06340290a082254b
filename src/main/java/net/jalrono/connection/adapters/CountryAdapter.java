/*
 * Turns a list of Country objects into RecyclerView rows. setItems() sorts by priority or name,
 * then adds one country row per AVAILABLE or AUTO country. Before the first UNAVAILABLE country it
 * adds a single locked header with a purchase button. Each row's view type is its
 * PresentationModel.type: 0 for the header, 1 for a country. Clicks go to an optional Callback,
 * and the country listeners look up the row's current model at click time, so a recycled view
 * reports the country it now shows.
 */
package net.jalrono.connection.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jalrono.R;
import net.jalrono.base.items.PresentationModel;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.utils.CountryNameComparator;
import net.jalrono.connection.utils.CountryPriorityComparator;

public class CountryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null; every listener checks it before calling, so clicks before setCallback are
     * dropped.
     */
    private Callback callback;
    /**
     * Rows in display order, so an index here equals the adapter position.
     */
    private final List<PresentationModel> items = new ArrayList<>();

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: // locked header
                // The header has no per-row data, so its purchase listener is wired once here and
                // it needs no binding.
                View view = inflater.inflate(R.layout.view_country_locked_header, parent, false);
                view.findViewById(R.id.purchaseButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.onPurchaseButtonClick();
                        }
                    }
                });
                return new LockedHeaderVH(view);
            case 1: // country
                view = inflater.inflate(R.layout.view_country, parent, false);
                // The listeners capture the holder, not a model, and resolve its position only
                // when clicked.
                final CountryVH holder = new CountryVH(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            CountryPM pm = getCountryPM(holder);
                            if (pm != null) {
                                callback.onCountryClick(pm.country);
                            }
                        }
                    }
                });
                view.findViewById(R.id.buttonP2PNotAllowed).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            callback.onP2PNotAllowedClick();
                        }
                    }
                });
                view.findViewById(R.id.buttonServer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            CountryPM pm = getCountryPM(holder);
                            if (pm != null) {
                                callback.onSelectServerClick(pm.country);
                            }
                        }
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (callback != null) {
                            CountryPM pm = getCountryPM(holder);
                            // Only countries with servers open server selection, matching when
                            // buttonServer is visible. That long press is consumed, so no click
                            // follows it.
                            if (pm != null && pm.country.hasServers()) {
                                callback.onSelectServerClick(pm.country);
                                return true;
                            }
                        }
                        // An unconsumed long press, such as on a country without servers, lets
                        // normal click handling go on.
                        return false;
                    }
                });
                return holder;
            default:
                // setItems only creates types 0 and 1.
                throw new IllegalArgumentException("Unable to create view holder for viewType=" + viewType);
        }
    }

    private CountryPM getCountryPM(CountryVH holder) {
        // While a layout is pending or the row has just been removed, this is NO_POSITION, and the
        // click is ignored.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            PresentationModel pm = items.get(position);
            // The type check guards the cast; a header row yields null.
            if (pm.type == 1) {
                return (CountryPM) pm;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PresentationModel pm = items.get(position);
        // Only country rows hold data to bind.
        if (pm.type == 1) {
            ((CountryVH) holder).bind((CountryPM) pm);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so a row's id changes when rows shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    /**
     * Collections.sort reorders the caller's list in place. A sortMode other than 0 or 1 keeps the
     * given order, and a null list leaves the adapter empty.
     */
    public void setItems(List<Country> countryList, int sortMode) {
        items.clear();
        if (countryList != null) {
            switch (sortMode) {
                case 0: // by priority
                    Collections.sort(countryList, CountryPriorityComparator.getInstance());
                    break;
                case 1: // by name
                    Collections.sort(countryList, CountryNameComparator.getInstance());
                    break;
            }
            boolean lockedHeaderAdded = false;
            // Example: after sorting, [A available, B unavailable, C auto, D unavailable] becomes
            // rows [A, header, B, C, D]. The header lands before the first locked country wherever
            // the sort put it, and it is absent if none is locked. A country type not listed in
            // the switch adds no row.
            for (int i = 0; i < countryList.size(); i++) {
                Country country = countryList.get(i);
                switch (country.type) {
                    case AVAILABLE:
                    case AUTO:
                        items.add(new CountryPM(country));
                        break;
                    case UNAVAILABLE:
                        if (!lockedHeaderAdded) {
                            items.add(new LockedHeaderPM());
                            lockedHeaderAdded = true;
                        }
                        items.add(new CountryPM(country));
                        break;
                }
            }
        }
        // The whole list may be reordered, so a full refresh is sent rather than per-row changes.
        notifyDataSetChanged();
    }

    public interface Callback {
        void onCountryClick(Country country);

        void onP2PNotAllowedClick();

        void onPurchaseButtonClick();

        void onSelectServerClick(Country country);
    }

    private static class CountryVH extends RecyclerView.ViewHolder {
        private ImageView imageFlag;
        private TextView textName;
        private View buttonServer;
        private View buttonP2PNotAllowed;

        private CountryVH(View itemView) {
            super(itemView);
            imageFlag = itemView.findViewById(R.id.imageFlag);
            textName = itemView.findViewById(R.id.nameTextView);
            buttonServer = itemView.findViewById(R.id.buttonServer);
            buttonP2PNotAllowed = itemView.findViewById(R.id.buttonP2PNotAllowed);
        }

        private void bind(CountryPM pm) {
            boolean isLocked = pm.country.type == Country.Type.UNAVAILABLE;
            // A disabled row does not deliver its click, so locked countries cannot be picked
            // through the row itself.
            itemView.setEnabled(!isLocked);

            imageFlag.setImageBitmap(pm.country.getFlag(itemView.getContext()));
            // Locked rows draw the flag and name at 76/255, about 30% opacity, and full opacity
            // otherwise. Both branches set it, because a recycled view may keep the previous row's
            // value.
            imageFlag.getDrawable().setAlpha(isLocked ? 76 : 0xFF);
            textName.setTextColor(textName.getTextColors().withAlpha(isLocked ? 76 : 0xFF));
            textName.setText(pm.country.getName(itemView.getContext()));

            // INVISIBLE keeps the button's space so rows line up, while the P2P warning uses GONE
            // and gives its space back when not needed.
            buttonServer.setVisibility(pm.country.hasServers() ? View.VISIBLE : View.INVISIBLE);
            buttonP2PNotAllowed.setVisibility(pm.country.isP2PAllowed ? View.GONE : View.VISIBLE);
        }
    }

    private static class LockedHeaderVH extends RecyclerView.ViewHolder {
        private LockedHeaderVH(View itemView) {
            super(itemView);
        }
    }

    private static class LockedHeaderPM extends PresentationModel {
        private LockedHeaderPM() {
            // Type 0 must match the header case in onCreateViewHolder.
            super(0);
        }
    }

    private static class CountryPM extends PresentationModel {
        private final Country country;

        private CountryPM(Country country) {
            // Type 1 must match the country case in onCreateViewHolder and the checks before
            // casting.
            super(1);
            this.country = country;
        }
    }
}
