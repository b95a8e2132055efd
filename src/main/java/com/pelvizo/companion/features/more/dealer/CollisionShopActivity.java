/*
 * Hosts one location-search fragment that finds collision shops by zip code, plots them as
 * numbered brand-colored map pins, and fills a details sheet with address, phone, website,
 * directions and scheduling actions. On first creation the activity builds the fragment with a
 * location-permission flag copied from its launching intent and adds it under a fixed tag; after
 * recreation it finds that fragment again by the tag saved in onSaveInstanceState. A typed search
 * with a zip code calls AutobodyLocatorClient, and on success the results go to the list adapter
 * and to addTypedLocationsToMap, which fills the marker and id maps that link pins to list rows.
 * Selecting a location later calls fillTypedLocationDetails, which finds the shop by id in the
 * adapter's unfiltered list. Pending shop requests are cancelled when the fragment stops and when
 * the search is cancelled.
 */
package com.pelvizo.companion.features.more.dealer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.fiat.companion.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.networking.autobodylocator.AutobodyLocatorClient;
import com.pelvizo.companion.networking.autobodylocator.AutobodyShop;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetMultiPosition;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.CallToActionButton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Single-screen host: it only ever adds one fragment, so its saved state only needs that
 * fragment's tag.
 */
public class CollisionShopActivity extends MainActivity {

    /**
     * Bundle key under which onSaveInstanceState stores the fragment tag that onCreate reads back
     * after recreation.
     */
    public static final String KEY_FRAGMENT_TAG = "collision_activity_fragment_tag_key";
    public static final String FRAGMENT_TAG_HOME = "collision_activity_fragment_tag_home";

    /**
     * Either the newly built fragment or, after recreation, the instance the fragment manager
     * restored under the saved tag.
     */
    Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // After recreation the fragment manager has already re-added the fragment, so it is looked
        // up instead of added twice.
        if (savedInstanceState != null) {
            fragment = getSupportFragmentManager().findFragmentByTag(
                    savedInstanceState.getString(KEY_FRAGMENT_TAG));
        } else {
            fragment = new CollisionShopFragment();
            Bundle fragmentArgs = new Bundle();
            // The permission flag is forwarded under the same key it arrived with and defaults to
            // false when the intent lacks it.
            fragmentArgs.putBoolean("location_search_arg_location_permissions_granted",
                    getIntent().getBooleanExtra(
                            "location_search_arg_location_permissions_granted", false));
            fragment.setArguments(fragmentArgs);
            // Added under FRAGMENT_TAG_HOME so the lookup in the restore branch can find it again.
            getSupportFragmentManager().beginTransaction().add(
                    R.id.activity_toolbar_fragment_fragment_container, fragment,
                    FRAGMENT_TAG_HOME).commit();
        }
    }

    /**
     * Back finishes the whole activity instead of walking a fragment back stack, since no
     * transaction here is added to one.
     */
    @Override
    public void goBack() {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always the home tag, because the home fragment is the only one this activity adds.
        outState.putString(KEY_FRAGMENT_TAG, FRAGMENT_TAG_HOME);
    }


    /********************
     * Location search fragment that looks up collision shops instead of dealers.
     *********************/
    public static class CollisionShopFragment extends OssLocationSearchFragment {

        /**
         * App singleton read once in onCreate; its current brand decides scheduling visibility and
         * the close button color.
         */
        PelvizoApp pelvizoApp;
        /**
         * Brand captured in onCreate and used by setupDetailsSheet to color the phone and website
         * text.
         */
        int currentBrand;

        BrandedCommandButton detailsCall;
        BrandedCommandButton detailsDirections;
        CallToActionButton detailsSchedule;
        TextView detailsAddress;
        TextView detailsPhone;
        TextView detailsUrl;

        @Override
        protected String getLoggingTag() {
            return buildLoggingTag(this);
        }

        /**
         * A fatal error in the search screen closes the whole activity.
         */
        @Override
        protected void onFatalError() {
            getActivity().finish();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pelvizoApp = PelvizoApp.getInstance();
            currentBrand = pelvizoApp.getCurrentBrand();
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // The close button in the search field takes the brand text color looked up from the
            // app's current brand.
            locationGeneralSearchCloseButton.setTextColor(
                    ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));

            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindACollisionShop_Header_Title), getString(R.string.FindACollisionShop_Header_Title_Heading), true);
            // The toolbar close icon hides the soft keyboard before finishing, so the keyboard is
            // not left open over the next screen.
            pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close),
                    ContextCompat.getDrawable(getActivity(), R.drawable.icon_close_white), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                            getActivity().finish();
                        }
                    });
        }


        //////////////////////////////////////////////////////////////////////
        // begin lifecycle methods
        //////////////////////////////////////////////////////////////////////

        @Override
        public void onStop() {
            // Cancels in-flight shop lookups so a late response does not update the list or map
            // after the fragment has stopped.
            AutobodyLocatorClient.cancelAllRequests(getActivity());
            super.onStop();
        }

        //////////////////////////////////////////////////////////////////////
        // begin OssLocationSearchFragment implementation
        //////////////////////////////////////////////////////////////////////

        @Override
        protected void runTypedLocationSearch(
                com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragment.TypedLocationSearchParameters parameters) {
            // With no zip code nothing is requested, and the list and map keep whatever they
            // showed before.
            if (TextUtils.isEmpty(parameters.getZipCode())) {
                return;
            }

            searchForCollisionShops(parameters);

        }


        @Override
        protected void cancelSearch() {
            AutobodyLocatorClient.cancelAllRequests(getActivity());
        }

        /**
         * Replaces all pins with one numbered pin per location, in list order, and records each
         * pin in both lookup maps.
         */
        @Override
        protected void addTypedLocationsToMap(
                ArrayList<? extends PelvizoLocationInterface> typedLocations) {
            // Without a map nothing happens at all, not even clearing old pins.
            if (map == null) {
                return;
            }

            // Old pins are cleared before the empty check, so an empty or null result leaves the
            // map with no pins.
            removeAllMapMarkers();

            if (typedLocations == null || typedLocations.isEmpty()) {
                return;
            }
            // This brand comes from the current vehicle, not from the currentBrand field, and it
            // picks the pin artwork.
            int currentBrand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

            // Incremented before use, so labels start at 1: the third location gets a pin reading
            // "3".
            int counter = 0;
            // One options object is reused; position and icon are overwritten each pass before
            // addMarker reads them.
            MarkerOptions mMarkerOptions = new MarkerOptions();
            for (PelvizoLocationInterface location : typedLocations) {
                counter++;

                BitmapDescriptor mBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(generateMarker(currentBrand, counter));
                mMarkerOptions.position(new LatLng(location
                        .getLocationLatitude(), location.getLocationLongitude()));
                mMarkerOptions.icon(mBitmapDescriptor);
                Marker marker = map.addMarker(mMarkerOptions);
                // Both directions are stored so a list row can find its pin and a tapped pin can
                // find its location id.
                markersByLocationId.put(location.getLocationId(), marker);
                locationIdsByMarker.put(marker, location.getLocationId());
            }
        }

        /**
         * Renders the marker layout off-screen into a bitmap: the label text and brand pin
         * background are set, the view is measured and laid out at its natural size, then its
         * drawing cache is copied. Returns null if inflation or the drawing cache fails.
         */
        public Bitmap generateMarker(int mCurrentBrand, int markerTextLabel) {

            View markerView = LayoutInflater.from(getContext()).inflate(R.layout.google_map_marker, null);
            if (markerView != null) {
                TextView numTxt = (TextView) markerView.findViewById(R.id.txv_google_map_marker);
                numTxt.setText(String.valueOf(markerTextLabel));
                numTxt.setBackgroundResource(BrandUtil.getBrandMapPin(mCurrentBrand));

                markerView.setDrawingCacheEnabled(true);
                // UNSPECIFIED with size 0 lets the view choose its own size, since it has no
                // parent to measure it.
                markerView.measure(View.MeasureSpec.makeMeasureSpec(
                        0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                        .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // Layout must follow measure so the drawing cache has non-zero bounds to draw
                // into.
                markerView.layout(0, 0, markerView.getMeasuredWidth(),
                        markerView.getMeasuredHeight());
                markerView.buildDrawingCache(true);

                if (markerView.getDrawingCache() != null) {
                    // The cache is copied into a new bitmap before it is disabled, because
                    // disabling it releases the cached bitmap.
                    Bitmap b = Bitmap.createBitmap(markerView.getDrawingCache());
                    if (b != null) {
                        markerView.setDrawingCacheEnabled(false); // clear
                        // drawing
                        // cache
                    }
                    return b;
                } else {
                    Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
                }
            }
            Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");
            return null;
        }

        /**
         * Applies the navbarless minimum, medium and maximum heights to the results sheet after
         * the base class has built it.
         */
        @Override
        protected void setupLocationsSheet() {
            super.setupLocationsSheet();
            Resources resources = getActivity().getResources();
            locationsSheet.setPositionHeights(
                    resources.getDimensionPixelSize(R.dimen.action_sheet_location_search_navbarless_minheight),
                    resources.getDimensionPixelSize(R.dimen.action_sheet_location_search_navbarless_medheight),
                    resources.getDimensionPixelSize(R.dimen.action_sheet_location_search_navbarless_maxheight));
        }



        /**
         * Configures the details sheet and caches its views; the ids looked up here come from the
         * layout returned by getDetailsSheetLayout.
         */
        @Override
        protected void setupDetailsSheet() {
            super.setupDetailsSheet();

            Resources resources = getActivity().getResources();
            detailsSheet.setPositionHeights(
                    resources.getDimensionPixelSize(R.dimen.action_sheet_location_detail_navbarless_minheight),
                    resources.getDimensionPixelSize(R.dimen.action_sheet_location_detail_navbarless_medheight),
                    resources.getDimensionPixelSize(R.dimen.action_sheet_location_detail_navbarless_maxheight));

            // The details sheet starts at SHEET_GONE, below the three heights set above.
            detailsSheet.setStartingPosition(ActionSheetMultiPosition.SHEET_GONE);

            // The casts assume fragment_collision_details declares these ids with these view
            // types.
            detailsCall = (BrandedCommandButton) detailsSheet.findViewById(R.id.collision_shop_detail_call_button);
            detailsDirections = (BrandedCommandButton) detailsSheet.findViewById(R.id.collision_shop_detail_get_directions_button);
            detailsAddress = (TextView) detailsSheet.findViewById(R.id.collision_shop_detail_address);
            detailsPhone = (TextView) detailsSheet.findViewById(R.id.collision_shop_detail_phone_number);
            // Phone and website text take the brand text color so they read as tappable.
            detailsPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
            detailsUrl = (TextView) detailsSheet.findViewById(R.id.collision_shop_detail_url);
            detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
            detailsSchedule = (CallToActionButton) detailsSheet.findViewById(R.id.collision_shop_detail_schedule_button);
            detailsSchedule.setButtonText(getString(R.string.FindACollisionShop_Detail_ScheduleService_Button_Title));

        }
        /**
         * Fills the details sheet for the location whose id matches locationId, searching the
         * adapter's unfiltered list. If the adapter is missing, empty, or holds no matching id,
         * the sheet is left untouched. Listeners are set again on each call so they act on the
         * shop now shown.
         */
        @Override
        protected void fillTypedLocationDetails(String locationId, String locationSitecode) {
            if (locationsAdapter == null
                    || locationsAdapter.getTypedLocations(false) == null
                    || locationsAdapter.getTypedLocations(false).size() <= 0) {
                return;
            }
            AutobodyShop shop = null;
            // Linear search by id; entries with a null id are skipped rather than compared.
            for (PelvizoLocationInterface location : locationsAdapter.getTypedLocations(false)) {
                if (location.getLocationId() == null || !location.getLocationId().equals(locationId)) {
                    continue;
                }
                // The cast holds because this fragment fills the adapter only with AutobodyShop
                // results from searchForCollisionShops.
                shop = (AutobodyShop) location;
                break;
            }
            if (shop == null) {
                return;
            }

            // The address shows only when street, city and state are all present; it prints as the
            // street on one line, then "City, State zip" with the zip passed through
            // Util.formatZipCode.
            if (!TextUtils.isEmpty(shop.getCity())
                    && !TextUtils.isEmpty(shop.getState())
                    && !TextUtils.isEmpty(shop.getAddress1())) {
                detailsAddress.setVisibility(View.VISIBLE);
                log("current shop zipcode = " + shop.getZipcode());
                String locationTextViewLine1 = shop.getAddress1() + "\n" + shop.getCity() + ", "
                        + shop.getState() + " " + Util.formatZipCode(shop.getZipcode());
                detailsAddress.setText(locationTextViewLine1);
            } else {
                detailsAddress.setVisibility(View.GONE);
            }

            // Final copy so the click listeners below can capture the shop.
            final AutobodyShop shopFinal = shop;

            // The call button and the phone text below are both hidden when the shop has no phone
            // number.
            if (TextUtils.isEmpty(shop.getPhone())) {
                detailsCall.setVisibility(View.GONE);
            } else {
                detailsCall.setVisibility(View.VISIBLE);
                detailsCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(), String.format(getString(
                                R.string.PhoneCall_NotSupported_FindACollisionShop_Body),
                                shopFinal.getPhone()), null);
                    }
                });
            }

            // Directions are always offered, since every shop has coordinates.
            detailsDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a driving-directions URL to the shop, e.g.
                    // daddr=41.5,-87.6&mode=driving; the start point (saddr) is appended only when
                    // location services are on and a device location is known.
                    String directionsUrl = "https://maps.google.com/maps?daddr=" + shopFinal.getLocationLatitude()
                            + "," + shopFinal.getLocationLongitude()
                            + "&mode=driving";
                    if (locationServicesEnabled && lastKnownDeviceLocation != null) {
                        directionsUrl += "&saddr=" + lastKnownDeviceLocation.getLatitude()
                                + "," + lastKnownDeviceLocation.getLongitude();
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(directionsUrl));
                    // Checks that some app can open the URL before starting it; otherwise a dialog
                    // explains that directions are not supported.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.Directions_NotSupported_FindADealer_Title,
                                R.string.Directions_NotSupported_FindACollisionShop_Body, R.string.App_Button_Ok, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }
                }
            });

            if (TextUtils.isEmpty(shop.getPhone())) {
                detailsPhone.setVisibility(View.GONE);
            } else {
                detailsPhone.setVisibility(View.VISIBLE);
                // Shows the formatted number, while the call itself uses the raw phone string.
                detailsPhone.setText(Util.formatPhoneNumber(shop.getPhone()));
                detailsPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(), String.format(getString(
                                R.string.PhoneCall_NotSupported_FindACollisionShop_Body),
                                shopFinal.getPhone()), null);
                    }
                });
            }

            if (TextUtils.isEmpty(shop.getWebsite())) {
                detailsUrl.setVisibility(View.GONE);
            } else {
                detailsUrl.setVisibility(View.VISIBLE);
                if (!shop.getWebsite().contains("https") && !shop.getWebsite().contains("http")) {
                    String url = "http://" + shop.getWebsite();
                    detailsUrl.setText(url);
                } else {
                    detailsUrl.setText(shop.getWebsite());
                }

                detailsUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                            // Opens whatever text the view shows, which includes the prefix added
                            // above, and only when a network connection is present.
                            Util.startWebActivity(getActivity(), detailsUrl.getText().toString());
                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }
                    }
                });
            }

            // scheduling is not offered for brand 2
            if (pelvizoApp.getCurrentBrand() == 2) {
                detailsSchedule.setVisibility(View.GONE);
            } else {
                // The appointment URL is the string resource template with the shop id filled in,
                // opened only when the device has a network connection.
                detailsSchedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                            Util.startWebActivity(getActivity(), String.format(
                                    getString(R.string.autobodylocator_appointment_url), shopFinal.getShopId()));
                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }
                    }
                });
            }

        }

        /**
         * Requests shops for the current vehicle's brand and the typed zip code, passing the two
         * numeric arguments through unchanged, and updates the list, pins and count from the
         * callback.
         */
        private void searchForCollisionShops(
                final OssLocationSearchFragment.TypedLocationSearchParameters parameters) {
            AutobodyLocatorClient.getAutobodyShops(getActivity(), PelvizoApp.getInstance().getCurrentUser()
                            .getCurrentVehicle().getBrand(), parameters.getZipCode(), 10,
                    20,
                    new PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception>() {

                        // start and complete do nothing; the progress indicator is hidden in
                        // success and in failure instead.
                        @Override
                        public void start() {
                        }

                        @Override
                        public void complete() {

                        }

                        @Override
                        public void success(final ArrayList<AutobodyShop> results) {
                            locationsProgress.setVisibility(View.GONE);
                            // The adapter receives the results together with the search
                            // coordinates from the parameters.
                            locationsAdapter.setTypedLocations(results,
                                    new LatLng(parameters.getLatitude(), parameters.getLongitude()));
                            // Pins are numbered in the order of this results list, so pin numbers
                            // match the order in which the adapter was given the shops.
                            addTypedLocationsToMap(results);
                            mDealerCount.setVisibility(View.VISIBLE);
                            mDealerCount.setText(String.format(Locale.US, "%d %s",
                                    results.size(), " Dealer Near"));
                            switchLocationListToTyped();
                            // Stores the search center, and the zoom only when a map exists, so
                            // the base class can return to this view later.
                            lastTypedLocationSearchLocation = new LatLng(parameters
                                    .getLatitude(), parameters.getLongitude());
                            if (map != null) {
                                lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                            }
                        }

                        @Override
                        public void failure(Exception reason) {
                            locationsProgress.setVisibility(View.GONE);
                            mDealerCount.setVisibility(View.GONE);
                            // On failure the list is cleared with nulls and still switched to the
                            // typed view, so the user sees an empty result instead of an earlier
                            // one.
                            locationsAdapter.setTypedLocations(null, null);
                            switchLocationListToTyped();
                        }
                    });
        }

        @Override
        protected int getDetailsSheetLayout() {
            // Layout whose view ids setupDetailsSheet looks up.
            return R.layout.fragment_collision_details;
        }

        @Override
        protected boolean shouldUseFilteredTypedLocations() {
            // Keeps the typed results unfiltered, consistent with fillTypedLocationDetails reading
            // getTypedLocations(false).
            return false;
        }

    }

}
