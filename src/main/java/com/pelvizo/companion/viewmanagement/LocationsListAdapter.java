/*
 * Shows one of two kinds of location results in a single RecyclerView and reports taps through
 * LocationClickCallback. In general mode the rows come from place autocomplete predictions. In
 * typed mode they come from the app's own location objects, taken from either the full or the
 * filtered typed list, as chosen by switchToTypedLocationsMode. Each setter stores its list and
 * refreshes the view only when that list is the one on screen, so a list can be loaded ahead of a
 * mode switch. getItemCount and onBindViewHolder follow the same mode and flag, so they stay in
 * step.
 */
package com.pelvizo.companion.viewmanagement;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;

import java.util.ArrayList;
import java.util.Locale;

public class LocationsListAdapter extends RecyclerView.Adapter<LocationsListAdapter.ViewHolder> {
    public static final String TAG = "com.pelvizo.companion.viewmanagement.LocationsListAdapter";

    /**
     * Read once when the adapter is built and passed to every getLocationIcon call, so the icons
     * do not follow a brand change made later.
     */
    int brand;

    ArrayList<? extends PelvizoLocationInterface> typeLocations;
    ArrayList<? extends PelvizoLocationInterface> typeLocationsFiltered;
    ArrayList<AutocompletePrediction> generalLocations;
    /**
     * Defaults to false, so a new adapter starts in typed mode with the unfiltered list.
     */
    boolean inGeneralLocationsMode;
    boolean useFilteredTypeLocations;
    /**
     * Origin for the distance shown on each typed row. When it is null, rows keep whatever
     * distance text the layout or an earlier bind left.
     */
    LatLng typedLocationsSearchFromLocation;

    LocationClickCallback callback;

    /**
     * Constructor for the LocationListAdapter.
     */
    public LocationsListAdapter(LocationClickCallback callback) {
        super();

        this.callback = callback;
        this.brand = PelvizoApp.getInstance().getCurrentBrand();
    }

    /**
     * Setter for general locations list.
     */
    public void setGeneralLocations(ArrayList<AutocompletePrediction> locations) {
        generalLocations = locations;
        // A refresh is skipped while typed locations are on screen, because this list is not
        // displayed in that mode.
        if (inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    /**
     * Getter for general locations list.
     */
    public ArrayList<AutocompletePrediction> getGeneralLocations() {
        return generalLocations;
    }

    /**
     * Setter for typed locations.
     */
    public void setTypedLocations(ArrayList<? extends PelvizoLocationInterface> locations, LatLng locationsSearchFromLocation) {
        typeLocations = locations;
        typedLocationsSearchFromLocation = locationsSearchFromLocation;
        if (!inGeneralLocationsMode) {
            notifyDataSetChanged();
        }
    }

    /**
     * Getter for typed locations.
     */
    public ArrayList<? extends PelvizoLocationInterface> getTypedLocations(boolean useFilteredTypeLocations) {
        // Returns the list chosen by the argument, not the adapter's current
        // useFilteredTypeLocations setting.
        if (useFilteredTypeLocations) {
            return typeLocationsFiltered;
        } else {
            return typeLocations;
        }
    }

    /**
     * Selects a general location and notifies the callback.
     */
    public void selectGeneralLocation(AutocompletePrediction general) {
        // Reports the prediction exactly as a row tap would, without changing mode or data.
        callback.onGeneralLocationClicked(general);
    }

    /**
     * Setter for general locations mode.
     */
    public void switchToGeneralLocationsMode() {
        inGeneralLocationsMode = true;
        notifyDataSetChanged();
    }

    /**
     * Setter for typed locations mode.
     */
    public void switchToTypedLocationsMode(boolean useFilteredTypeLocations) {
        inGeneralLocationsMode = false;
        // Set together with the mode so that getItemCount and onBindViewHolder read the same typed
        // list.
        this.useFilteredTypeLocations = useFilteredTypeLocations;
        notifyDataSetChanged();
    }

    /**
     * Getter for generalLocationsMode
     */
    public boolean isInGeneralLocationsMode() {
        return inGeneralLocationsMode;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rowLayoutView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.list_item_locations_list, viewGroup, false);

        return new ViewHolder(rowLayoutView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        if (inGeneralLocationsMode) {
            // In this mode the distance and icon views are hidden, because predictions carry
            // neither.
            final AutocompletePrediction location = generalLocations.get(position);

            holder.title.setText(location.getPrimaryText(null));
            holder.distance.setVisibility(View.GONE);
            holder.icon.setVisibility(View.GONE);
            holder.subTitle.setText(location.getSecondaryText(null));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onGeneralLocationClicked(location);
                }
            });
        } else { // typed locations

            // Get location
            PelvizoLocationInterface location;
            // Uses the same flag as getItemCount, so position stays within the list being counted.
            if (useFilteredTypeLocations) {
                location = typeLocationsFiltered.get(position);
            } else {
                location = typeLocations.get(position);
            }

            // Check if the location is a dealer
            PelvizoDealer dealer = null;
            try {
                // A location that is not a PelvizoDealer makes the cast throw ClassCastException,
                // which leaves dealer null.
                dealer = (PelvizoDealer) location;
            } catch (Exception ignore) {}

            // OSS badge
            if (dealer != null) {
                // The OSS badge is shown only for dealers whose supportsOSS returns true. For a
                // location that is not a dealer this line is skipped and the badge is left
                // unchanged.
                holder.ossBadge.setVisibility(dealer.supportsOSS() ? View.VISIBLE : View.GONE);
            }

            // Title
            holder.title.setText(location.getLocationTitle());

            // Distance
            holder.distance.setVisibility(View.VISIBLE);

            if (typedLocationsSearchFromLocation != null) {
                // The distance comes back from the location already formatted as a string and is
                // inserted into the localized miles format. Locale.US fixes the number format of
                // the surrounding text.
                String distance = location.getLocationDistanceMiles(typedLocationsSearchFromLocation.latitude,
                        typedLocationsSearchFromLocation.longitude);
                holder.distance.setText(String.format(Locale.US,
                        holder.itemView.getContext().getResources().getString(R.string.App_Unit_Miles_Formatted), distance));
            }

            // Icon
            if (location.getLocationIcon(holder.itemView.getContext(), brand) == null) {
                // The icon view is hidden when the location has no icon for the current brand, so
                // no blank space is left for it.
                holder.icon.setVisibility(View.GONE);
            } else {
                holder.icon.setVisibility(View.VISIBLE);
                holder.icon.setImageDrawable(location.getLocationIcon(holder.itemView.getContext(), brand));
            }

            // Subtitle
            holder.subTitle.setText(location.getLocationSubtitle());

            // Assign the listener
            final PelvizoLocationInterface finalLocation = location;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the tap in analytics, the shown row title included, before the
                    // callback runs.
                    AnalyticsUtil.adobeTrackAction("dealerSearchResultTap",
                            "dealerSearchResultTap",
                            "default", null);
                    PropsAndEvars propsAndEvars = new PropsAndEvars();
                    propsAndEvars.addBothEvarAndProp("dealerSearchResultTap",
                            holder.title.getText().toString());
                    AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearchResultTap",
                            propsAndEvars);
                    callback.onTypeLocationClicked(finalLocation);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        if (inGeneralLocationsMode) {
            // A list that has not been set yet counts as zero rows, so the adapter can be attached
            // before any results arrive.
            return generalLocations != null ? generalLocations.size() : 0;
        } else {
            if (useFilteredTypeLocations) {
                return typeLocationsFiltered != null ? typeLocationsFiltered.size() : 0;
            } else {
                return typeLocations != null ? typeLocations.size() : 0;
            }
        }
    }

    /**
     * Inner Class ViewHolder for the LocationListAdapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout ossBadge;
        TextView title;
        TextView distance;
        ImageView icon;
        TextView subTitle;

        /**
         * Constructor for the ViewHolder class.
         */
        ViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.locations_list_title);
            distance = view.findViewById(R.id.locations_list_distance);
            icon = view.findViewById(R.id.locations_list_icon);
            subTitle = view.findViewById(R.id.locations_list_subtitle);
            ossBadge = view.findViewById(R.id.dealer_detail_oss_badge);
        }
    }

    /**
     * Interface to provide methods for the callback.
     */
    public interface LocationClickCallback {
        void onGeneralLocationClicked(AutocompletePrediction prediction);
        void onTypeLocationClicked(PelvizoLocationInterface location);
    }
}
