/*
 * Runs a dealer finder made of a map and two bottom sheets, and it must be hosted by MainActivity.
 * In favorite mode it pins the user's preferred dealer and opens that dealer's details. In normal
 * mode a zip code search fills the locations list and draws numbered map pins. Search results from
 * FCABrandClient.getDealers become PelvizoDealer objects, which can be narrowed by the services
 * chosen in MoreActivityDealerFilter before they are drawn. Picking a dealer calls
 * fillInDetailsSheet, which loads the dealer's check details and then lets
 * fillInDetailsSheetFinish bind phone, hours, appointments, the favorite toggle and booking. The
 * fields inFavoriteDealerMode, filteredBrand and filteredServicesList are shared by these paths
 * and decide the toolbar, the search and which markers appear.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.MoreActivityDealerFilter;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetLocationDetails;
import com.pelvizo.companion.views.ActionSheetMultiPosition;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CollapsableView;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.HourDisplay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fields such as map, detailsSheet, locationsSheet, locationsAdapter, mDealerCount and the
 * lastTypedLocation values are inherited from OssLocationSearchFragment, and this class fills in
 * the dealer-specific search, filter, markers and details. It also registers itself as the
 * AnimatingCallback of the collapsible sections in the details sheet.
 */
public class OssSearchDealerFragment extends OssLocationSearchFragment implements CollapsableView.AnimatingCallback {

    /**
     * Request code for the filter screen opened from the toolbar filter icon. onActivityResult
     * acts only on this code.
     */
    public static final int REQUEST_FILTER = 1;
    /**
     * Boolean argument. When true, onCreate starts in normal search mode even if the user already
     * has a preferred dealer.
     */
    public static final String START_SEARCHING = "start_dealer_searching";
    /**
     * Boolean argument. When true, onCreate starts with a service filter holding the single
     * requirement 0, so the first search is already filtered.
     */
    public static final String PUDO_FILTER = "pudo_filter";

    /**
     * Set in onViewCreated by casting the host's tab at index 6, which must implement
     * DealerCallback or the cast throws. openMakeAppointment hands the chosen dealer to it.
     */
    DealerCallback callback;
    /**
     * Host captured in onAttach. It serves as the context for colors, drawables and the dealer
     * search, and its isStopped check gates the display of search results.
     */
    MainActivity activity;

    //details action sheet components
    View detailsContent;
    /**
     * The details sheet views from here down are looked up and brand-styled in setupDetailsSheet,
     * then filled for each dealer by fillInDetailsSheetFinish.
     */
    TextView detailsAddress;
    LinearLayout appointmentContent;
    LinearLayout appointmentWrapper;
    CollapsableView dealerSalesHoursContainer;
    CollapsableView dealerServiceHoursContainer;
    TextView detailsDirectionsText;
    LinearLayout detailsDirectionsButton;
    ImageView detailsDirectionsIcon;
    TextView detailsPhone;
    TextView detailsUrl;
    CollapsableView detailsServices;
    BrandedCommandButton detailsSetFavorite;
    BrandedCommandButton detailsCall;
    BrandedCommandButton detailsCoupons;
    BrandedProgressGif detailsProgress;
    CallToActionButton mBtnBookNow;
    //mode
    boolean inFavoriteDealerMode;
    //current user
    UserManagerInterface currentUser;
    //environment
    int environment;
    /**
     * App singleton cached in onCreate. It supplies the current user, the current brand and the
     * environment.
     */
    PelvizoApp pelvizoApp;
    //filter data
    int filteredBrand;
    /**
     * Service requirement ids that a location must all meet to stay in the results. Null means no
     * filter, which is what shouldUseFilteredTypedLocations reports. onActivityResult turns an
     * empty list from the filter screen into null.
     */
    ArrayList<Integer> filteredServicesList;

    /** Interface **/
    @Override
    public void viewAnimating(CollapsableView view, int heightDelta) {
        // Only an opening section scrolls the details content, to the section's top so the
        // expanded part comes into view. A closing section needs no scroll.
        if(!view.isClosed()) {
            detailsSheet.scrollDetailsContent(0, view.getTop());
        }
    }

    @Override
    protected void onFatalError() {
        // An unrecoverable error in the base fragment makes this screen leave by going back.
        pelvizoFragmentCallback.goBack();
    }

    /**
     * A host tab implements this and receives the dealer when Book now is tapped on the details
     * sheet.
     */
    public interface DealerCallback {
        void openSelectVehicleViaDealerDetail(PelvizoDealer location);
    }

    /** Lifecycle **/
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast fails for any other host. The catch rethrows with a message that names the
        // required host.
        try {
            // Host must be the MainActivity
            activity = (MainActivity)context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        // Cached here because onViewCreated, the search and the details binding all read the user
        // and brand through it.
        pelvizoApp = PelvizoApp.getInstance();

        environment = PelvizoApp.getInstance().getEnvironment();

        //Get user
        currentUser = pelvizoApp.getCurrentUser();

        // Determine mode
        inFavoriteDealerMode = currentUser.getPreferredDealer() != null;

        // Check for override from bundle ( finding new dealer )
        if ( getArguments() != null && getArguments().getBoolean(START_SEARCHING, false) ) {
            // A caller that wants to look for a new dealer passes START_SEARCHING, which overrides
            // the favorite mode chosen from the preferred dealer.
            inFavoriteDealerMode = false;
        }

        //Set filtered services
        if ( getArguments() != null && getArguments().getBoolean(PUDO_FILTER, false)) {
            // The PUDO filter is the requirement value 0. buildFilteredList keeps only locations
            // whose meetsFilterRequirement(0) is true.
            filteredServicesList = new ArrayList<>();
            filteredServicesList.add(Integer.valueOf(0));
        }

        //Set filtered brand
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    @Override
    public void onPause() {
        // The full-page progress is shown while the preferred dealer is being saved. Hiding it on
        // pause keeps it from staying over the screen if the fragment pauses while that request is
        // running.
        super.onPause();

        //Remove blocking progress dialog
        pelvizoFragmentCallback.hideFullPageProgress(null);
    }

    /**
     * Chooses the sheets for the current mode each time the page is set up. Favorite mode shows
     * the preferred dealer without animation. Normal mode reopens a details sheet that was open
     * before, or else shows the list.
     */
    @Override
    protected void runPageSetupTasks() {

        // Favorites mode
        if ( inFavoriteDealerMode ) {
            // False means no animation, because the page is only being prepared here.
            setInFavoriteDealerMode(false);
        }

        // Normal Mode
        else {
            setInNormalMode();

            // Clicked on a details sheet, reopen it
            if(currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE && lastTypedLocationDetailsViewed != null ) {
                // The sheet position and the last viewed location come from the base class and are
                // kept across page setups, so a details view the user had open comes back.
                showDetailsSheet(lastTypedLocationDetailsViewed, false);
            }

            // Default to lists view
            else {
                showLocationsSheet(false);
            }
        }
    }

    @Override
    protected void onReceiveUserDataChangeEvent() {

        // Refreshes the cached user so that later preferred-dealer and guest checks read the new
        // data.
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceBundle) {
        super.onViewCreated(view, savedInstanceBundle);

        // Screen-view analytics, tagged with section and subsection keys.
        ArrayMap<String,String> adobeData = new ArrayMap<>();
        adobeData.put("section", "sectionOptions");
        adobeData.put("subsection", "subSectionYourDealer");

        AnalyticsUtil.adobeTrackAction("subsection", adobeData);

        // Drops OSS requests still pending under this fragment's logging tag before the new view
        // starts its own requests.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        // Links
        callback = (DealerCallback) activity.getTabs().get(6);

        // Back button click listener
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first so it doesn't stay open over the previous screen after
                // going back.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                pelvizoFragmentCallback.goBack();
            }
        });

        // Listen for action sheet dismissals
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                // Dismissing the details sheet in favorite mode leaves that mode and shows the
                // list. In normal mode it just returns to the list.
                if( inFavoriteDealerMode ) {
                    transitionFavoriteDealerToNormalMode(true);
                }
                else {
                    showLocationsSheet(true);
                }
            }
        });
    }

    @Override
    public void onStop() {
        // Cancels dealer search, OSS and user requests tagged with this fragment's logging tag.
        // The base onStop runs only after this is done.
        log("canceling all requests");

        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());

        currentUser.cancelAllRequestCallbacks(getLoggingTag());

        // Super last
        super.onStop();
    }

    /** Methods **/
    @Override
    protected void setupLocationsSheet() {
        // Restyles the list views inherited from the base sheet with the current vehicle's brand.
        super.setupLocationsSheet();

        // The styling brand comes from the current vehicle and not from filteredBrand, so a brand
        // picked in the filter changes the results but not the colors.
        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

        // Restyle the location list search progress bar
        ((BrandedProgressGif) locationsProgress.findViewById(R.id.location_search_progress_bar)).setBrand(brand);

        locationGeneralSearchCloseButton.setTextColor(
                ContextCompat.getColor(
                        activity,
                        BrandUtil.getBrandTextColor(brand)
                )
        );

        // Reskin the locations adapter
        locationsAdapter.setBrand(brand);
    }

    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        // When this is true, the base class is expected to show the filtered typed list instead of
        // the full one.
        return this.filteredServicesList != null; // Only use filter if set
    }

    @Override
    protected void runTypedLocationSearch(OssLocationSearchFragment.TypedLocationSearchParameters locationSearchParams) {
        // Typed searches are ignored in favorite mode, and an empty zip code starts no search.
        if( inFavoriteDealerMode == false ) {
            // Run the search
            if( !TextUtils.isEmpty(locationSearchParams.getZipCode()) ) {
                searchForDealers(locationSearchParams.getZipCode());
            }
        }
    }

    @Override
    protected void cancelSearch() {
        // Only dealer search requests are cancelled here. OSS and user requests wait for onStop.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    /**
     * The flag is set even when there is no preferred dealer, but the toolbar, map and sheet
     * change only when one exists.
     */
    private void setInFavoriteDealerMode(final boolean animate) {
        // Set fields
        inFavoriteDealerMode = true;
        final PelvizoDealer preferredDealer = currentUser.getPreferredDealer();

        // Do work
        if (preferredDealer != null) {

            // Modify top toolbar
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_YourDealer_Header_Title), getString(R.string.FindADealer_YourDealer_Header_Title_Heading), true); // Top title
            // The right toolbar text button leaves favorite mode and returns to the search list.
            pelvizoFragmentCallback.showToolbarRightButtonText(
                    true,
                    getString(R.string.FindADealer_Header_Title),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            transitionFavoriteDealerToNormalMode(true);
                        }
                    }
            );

            // Dealer coordinates are stored as strings and parsed before the camera moves to the
            // detail zoom.
            moveMapToPosition(true,LOCATION_DETAIL_ZOOM,Util.getDoubleCoordinateFromString(preferredDealer.getLatitude()),Util.getDoubleCoordinateFromString(preferredDealer.getLongitude())
            );

            // Recreate list
            ArrayList<PelvizoDealer> dealerList = new ArrayList<>();
            // A one-item list makes the map show only the preferred dealer, which
            // addTypedLocationsToMap draws with the star pin.
            dealerList.add(preferredDealer);

            // Put appropriate mode in bottom sheets
            addTypedLocationsToMap(dealerList);

            // Open details sheet
            showDetailsSheet(preferredDealer, animate);
        }
    }

    /**
     * Changes only the flag and the toolbar. The caller decides which sheet to show.
     */
    private void setInNormalMode() {
        // Set fields
        inFavoriteDealerMode = false;

        // Modify top toolbar
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_Header_Title), getString(R.string.FindADealer_Header_Title_Heading),true); // Top title
        // Hides the right text button that favorite mode added.
        pelvizoFragmentCallback.showToolbarRightButtonText(false,null,null);
    }

    /**
     * Order matters: the toolbar and flag change first, then the details sheet is hidden, then the
     * list sheet opens.
     */
    private void transitionFavoriteDealerToNormalMode(boolean animate) {
        // Top toolbar, fields
        setInNormalMode();

        // Close detail sheet
        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);

        // Open location sheet
        showLocationsSheet(animate);
    }

    /**
     * Runs a dealer search around a zip code. The start callback shows progress. Success fills the
     * adapter, the dealer count and the map. A failure or a response without a geo center shows
     * the empty result state.
     */
    private void searchForDealers(String query) {

        Log.d("SearchDealer", "called");

        // Passing filteredBrand means a brand picked in the filter screen limits which dealers the
        // server returns. The radius is the base class's typed search radius.
        FCABrandClient.getDealers(
                environment,
                activity,
                getLoggingTag(),
                query,
                TYPED_LOCATION_SEARCH_RADIUS,
                filteredBrand,
                new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                    @Override
                    public void start() {
                        Log.d("SearchDealer", "start");
                        // Send lists to the top of sheet
                        switchLocationListToTyped();
                        // Moves the list sheet to medium height so the progress indicator can be
                        // seen while the request runs.
                        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);

                        // Show load, hide list
                        locationsList.setVisibility(View.GONE);
                        // The list and the not-found message are hidden while loading, so only the
                        // progress indicator shows.
                        locationsProgress.setVisibility(View.VISIBLE);
                        locationNotFoundWrapper.setVisibility(View.GONE);

                        // Dismiss the keyboard
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                    }

                    @Override
                    public void success(GetDealersData s) {
                        Log.d("SearchDealer", "Success");
                        // Both geo center coordinates are required, because they become the list's
                        // reference point and the saved search center. A response missing either
                        // one is treated like no results.
                        if ((s.getGeoCenterLatitude() != null) && (s.getGeoCenterLongitude() != null)) {
                            ArrayList<PelvizoDealer> dealers = new ArrayList<>();

                            // Each DealerData is converted with makePelvizoDealer. An empty or
                            // null dealer list leaves the list empty, and the count then shows 0.
                            if (s.getDealer() != null && s.getDealer().size() > 0) {
                                for (DealerData dData : s.getDealer()) {
                                    dealers.add(
                                            PelvizoDealer.makePelvizoDealer(dData));
                                }
                            }
                            Log.d("OSSDealer", "called");

                            // Results that arrive after the host has stopped are dropped without
                            // touching the views.
                            if (activity != null && !activity.isStopped()) {

                                locationsProgress.setVisibility(View.GONE);
                                // The adapter always receives the full, unfiltered list along with
                                // the search center.
                                locationsAdapter.setTypedLocations(
                                        dealers,
                                        new LatLng(Double.valueOf(s.getGeoCenterLatitude()), Double.valueOf(s.getGeoCenterLongitude()))
                                );

                                String results_mgs = " Dealer Near";
                                // Shows the count of all dealers returned. The filter branch below
                                // overwrites it with the filtered count.
                                mDealerCount.setText(String.format(Locale.US, "%d %s", dealers.size(), results_mgs));
                                mDealerCount.setVisibility(View.VISIBLE);

                                // Apply filter
                                if (filteredServicesList != null) {
                                    // For example, if the search returns 5 dealers and only 2 meet
                                    // every requirement, the count shows 2 and the map gets 2 pins
                                    // numbered 1 and 2.
                                    ArrayList<? extends PelvizoLocationInterface> filteredLocations = new ArrayList<>();

                                    // Filter
                                    filteredLocations = buildFilteredList(locationsAdapter.getTypedLocations(false));

                                    // Add to adapter
                                    locationsAdapter.setTypedLocationsFiltered(filteredLocations);


                                    results_mgs = "Dealer Near";
                                    mDealerCount.setText(String.format(Locale.US, "%d %s", filteredLocations.size(), results_mgs));
                                    mDealerCount.setVisibility(View.VISIBLE);

                                    // Add to map - uses filtered, does not apply filter
                                    addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                                }
                                // Add to map
                                else {
                                    // Without a filter, all returned dealers get pins.
                                    addTypedLocationsToMap(dealers);
                                }

                                // Send lists to the top of screen
                                switchLocationListToTyped();

                                // Saves the search center and the camera zoom. onActivityResult
                                // reuses this center to run the search again after the filters
                                // change.
                                lastTypedLocationSearchLocation = new LatLng(Double.valueOf(s.getGeoCenterLatitude()), Double.valueOf(s.getGeoCenterLongitude()));
                                if (map != null) {
                                    lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                                }
                            }
                        } else {
                            // Hide progress bar
                            locationsProgress.setVisibility(View.GONE);

                            // Show no dealers found
                            locationsAdapter.setTypedLocations(null, null);
                            // Hides the count in the empty state. setTypedLocations(null, null)
                            // clears the list.
                            mDealerCount.setVisibility(View.GONE);

                            // Send lists to the top of sheet
                            switchLocationListToTyped();
                        }

                    }

                    @Override
                    public void failure(FCAClientException exception) {
                        // A failed request shows the same empty state as a response without a geo
                        // center.
                        Log.d("SearchDealer", "failed");
                        // Hide progress bar
                        locationsProgress.setVisibility(View.GONE);

                        // Show no dealers found
                        locationsAdapter.setTypedLocations(null, null);
                        mDealerCount.setVisibility(View.GONE);

                        // Send lists to the top of sheet
                        switchLocationListToTyped();
                    }

                    @Override
                    public void complete() {

                    }
                }
        );
    }

    private void getOSSDealerID(final ArrayList<PelvizoDealer> dealers, final String geoCenterLat, final String geoCenterLong) {

        final int dSize = dealers.size();

        for (final PelvizoDealer dealer : dealers)
        {
            FCAOSSClient.getInstance().getOSSDealerId(
                    pelvizoApp.getFCAEnvironment(),
                    pelvizoApp,
                    getLoggingTag(),
                    dealer.getDealerCode(),
                    new FCAAsyncCallback<String, FCAClientException>() {

                        @Override
                        public void start() {

                        }

                        @Override
                        public void failure(FCAClientException e) {
                            Log.d("SearchDealer", "failed");
                            dealer.setOSSDealerId("oss_not_supported");
                        }

                        @Override
                        public void success(String s) {
                            Log.d("SearchDealer", "success");
                            dealer.setOSSDealerId(s);
                        }

                        @Override
                        public void complete() {
                            Log.d("SearchDealer", "complete");
                            if (activity != null && !activity.isStopped()) {

                                locationsProgress.setVisibility(View.GONE);
                                locationsAdapter.setTypedLocations(
                                        dealers,
                                        new LatLng(Double.valueOf(geoCenterLat), Double.valueOf(geoCenterLong))
                                );

                                String results_mgs = " Dealer Near";
                                mDealerCount.setText(String.format(Locale.US, "%d %s", dealers.size(), results_mgs));
                                mDealerCount.setVisibility(View.VISIBLE);

                                // Apply filter
                                if (filteredServicesList != null) {
                                    ArrayList<? extends PelvizoLocationInterface> filteredLocations = new ArrayList<>();

                                    // Filter
                                    filteredLocations = buildFilteredList(locationsAdapter.getTypedLocations(false));

                                    // Add to adapter
                                    locationsAdapter.setTypedLocationsFiltered(filteredLocations);


                                    results_mgs = "Dealer Near";
                                    mDealerCount.setText(String.format(Locale.US, "%d %s", filteredLocations.size(), results_mgs));
                                    mDealerCount.setVisibility(View.VISIBLE);

                                    // Add to map - uses filtered, does not apply filter
                                    addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                                }
                                // Add to map
                                else {
                                    addTypedLocationsToMap(dealers);
                                }

                                // Send lists to the top of screen
                                switchLocationListToTyped();

                                lastTypedLocationSearchLocation = new LatLng(Double.valueOf(geoCenterLat), Double.valueOf(geoCenterLong));
                                if (map != null) {
                                    lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Replaces every marker with one pin per location. The method returns right away while the map
     * is not ready, and adds no markers when the list is empty or there is no current vehicle. It
     * is synchronized, so two calls can't interleave their marker changes.
     */
    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList locations) {
        if(map == null) {
            return;
        }

        // Clearing first makes each call replace the marker set rather than add to it.
        removeAllMapMarkers();

        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();

        // The vehicle is required because the pin artwork depends on its brand.
        if(locations != null && !locations.isEmpty() && currentUser != null && currentUser.getCurrentVehicle() != null) {
            int brand = currentUser.getCurrentVehicle().getBrand();

            PelvizoDealer preferredDealer = currentUser.getPreferredDealer();
            // One options object is reused, and its position and icon are set again before every
            // addMarker call.
            MarkerOptions options = new MarkerOptions();

            PelvizoLocationInterface lastMarker = null;
            for(int i = 0; i < locations.size(); i++) {
                PelvizoLocationInterface mapLocation = (PelvizoLocationInterface)locations.get(i);
                // The preferred dealer is matched by comparing its dealer code with the location
                // id, ignoring case.
                boolean isPreferredDealer = preferredDealer != null && preferredDealer.getDealerCode().equalsIgnoreCase(mapLocation.getLocationId());

                // Add as normal marker
                if( isPreferredDealer == false ) {
                    // The pin number is the list position plus one, so numbers line up with list
                    // rows. If the preferred dealer is second of three, the other two pins read 1
                    // and 3.
                    BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(generateMarker(brand,i + 1));

                    options.position(new LatLng(mapLocation.getLocationLatitude(), mapLocation.getLocationLongitude()));
                    options.icon(descriptor);
                    Marker marker = map.addMarker(options);
                    // Both lookups are filled so the base class can find a marker from an id and
                    // an id from a tapped marker.
                    markersByLocationId.put(mapLocation.getLocationId(), marker);
                    locationIdsByMarker.put(marker, mapLocation.getLocationId());
                }

                // Save for later
                else {
                    // If several entries match, only the last one is kept for the star pin.
                    lastMarker = mapLocation;
                }
            }

            // Add preferred dealer
            if( lastMarker != null ) {
                // The preferred dealer gets a star pin instead of a number, and it is added after
                // all the numbered pins.
                BitmapDescriptor descriptor =  BitmapDescriptorFactory.fromResource(
                        BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()));

                options.position(new LatLng(lastMarker.getLocationLatitude(), lastMarker.getLocationLongitude()));
                options.icon(descriptor);
                Marker marker = map.addMarker(options);
                markersByLocationId.put(lastMarker.getLocationId(), marker);
                locationIdsByMarker.put(marker, lastMarker.getLocationId());
            }
        }
    }

    /**
     * Appointment
     */

    @Override
    protected void showDetailsSheet(PelvizoLocationInterface locationSearchResult, boolean animate) {

        // Hides the right toolbar icon while details are open, so the filter icon shows only with
        // the list.
        super.showDetailsSheet(locationSearchResult, animate);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null,null,null);
    }

    @Override
    protected void showLocationsSheet(boolean animate) {
        // Each time the list sheet opens, the filter icon is added to the toolbar again.
        super.showLocationsSheet(animate);

            // Show filter icon
            pelvizoFragmentCallback.showToolbarRightButtonIcon(
                    true,
                    true,
                    getString(R.string.accessibility_filter),
                    ContextCompat.getDrawable(activity, R.drawable.icon_filter_small),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Ignores taps after the fragment has been detached.
                            if (activity != null && isAdded()) {
                                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

                                Intent filterIntent = new Intent(activity, MoreActivityDealerFilter.class);

                                // Pass the current brand filter
                                filterIntent.putExtra("more_activity_dealer_filter_arg_selected_brand", filteredBrand);

                                // Pass the current services filter
                                if( filteredServicesList != null ) {
                                    filterIntent.putIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services", filteredServicesList);
                                }

                                startActivityForResult(filterIntent, REQUEST_FILTER);
                            }
                        }
                    }
            );
    }

    @Override
    protected void setupDetailsSheet() {
        // Also called from onActivityResult after a filter change, so it must be safe to run
        // again. It only looks up views and reapplies heights and brand styling.
        super.setupDetailsSheet();

        Resources res = getActivity().getResources();

        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

        // Details action sheet heights
        detailsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_minheight), res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_medheight),res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_maxheight));
        // The details sheet starts hidden until a dealer is chosen.
        detailsSheet.setStartingPosition(ActionSheetMultiPosition.SHEET_GONE);

        // Details page
        detailsContent = detailsSheet.findViewById(R.id.dealer_detail_content);
        detailsCall = (BrandedCommandButton) detailsSheet.findViewById(R.id.dealer_detail_call_button);
        detailsSetFavorite = (BrandedCommandButton) detailsSheet.findViewById(R.id.dealer_detail_my_dealer_button);
        detailsCoupons = (BrandedCommandButton) detailsSheet.findViewById(R.id.dealer_detail_coupon_button);

        detailsCall.setBrand(brand);
        detailsSetFavorite.setBrand(brand);
        detailsCoupons.setBrand(brand);

        // The coupons button is always hidden here.
        detailsCoupons.setVisibility(View.GONE);

        appointmentContent = (LinearLayout) detailsSheet.findViewById(R.id.dealer_detail_existing_appointment_container);
        appointmentWrapper = (LinearLayout) detailsSheet.findViewById(R.id.service_appointment_wrapper);
        detailsDirectionsText = (TextView) detailsSheet.findViewById(R.id.dealer_detail_get_directions_text);
        detailsDirectionsButton = (LinearLayout) detailsSheet.findViewById(R.id.dealer_detail_get_directions_button);
        detailsDirectionsText.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));

        detailsDirectionsIcon = (ImageView) detailsSheet.findViewById(R.id.dealer_detail_get_directions_icon);
        detailsDirectionsIcon.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandShareIcon(brand)));

        detailsAddress = (TextView) detailsSheet.findViewById(R.id.dealer_detail_address);
        detailsPhone = (TextView) detailsSheet.findViewById(R.id.dealer_detail_phone_number);
        detailsPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));

        detailsUrl = (TextView) detailsSheet.findViewById(R.id.dealer_detail_url);
        detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));

        detailsServices = (CollapsableView) detailsSheet.findViewById(R.id.dealer_detail_services_container);
        // Setting this fragment as the callback for each collapsible section makes viewAnimating
        // scroll an opened section into view.
        detailsServices.setCallback(this);
        detailsServices.setBrand(brand);

        mBtnBookNow = (CallToActionButton) detailsSheet.findViewById(R.id.dealer_detail_schedule_button);
        mBtnBookNow.setPageName(getString(R.string.MoreMenu_Item_Dealer_Title));
        mBtnBookNow.setBrand(brand);

        detailsProgress = (BrandedProgressGif) detailsSheet.findViewById(R.id.dealer_detail_progress);
        detailsProgress.setBrand(brand);

        dealerSalesHoursContainer = (CollapsableView) detailsSheet.findViewById(R.id.dealer_sales_hours_container);
        dealerSalesHoursContainer.setCallback(this);
        dealerSalesHoursContainer.setBrand(brand);


        dealerServiceHoursContainer = (CollapsableView) detailsSheet.findViewById(R.id.dealer_service_hours_container);
        dealerServiceHoursContainer.setCallback(this);
        dealerServiceHoursContainer.setBrand(brand);


    }

    @Override
    protected void fillTypedLocationDetails(String id, String extra) {
        // The base class's location id for a dealer is its dealer code, so it is passed straight
        // to fillInDetailsSheet.
        fillInDetailsSheet(id);
    }

    /**
     * Finds the dealer for a code and loads its check details, then lets fillInDetailsSheetFinish
     * bind the sheet. The preferred dealer is taken from the user. Any other dealer must be in the
     * adapter's unfiltered typed list, otherwise nothing happens.
     */
    protected void fillInDetailsSheet(String dealerCode) {

        // The VIN of the current vehicle is sent with the check details request, so there is
        // nothing to do without a user and a vehicle.
        if (currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        boolean isPreferredDealer;
        PelvizoDealer dealer = null;

        // Get the selected dealer
        isPreferredDealer = currentUser.getPreferredDealer() != null
                && currentUser.getPreferredDealer().getDealerCode().equals(dealerCode);

        // Is preferred dealer
        if (isPreferredDealer) {
            // Selecting the preferred dealer forces favorite mode and its toolbar even when the
            // user got here from the list.
            dealer = currentUser.getPreferredDealer();

            // List may or may not exist. Force header update.
            inFavoriteDealerMode = true;
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_YourDealer_Header_Title), getString(R.string.FindADealer_YourDealer_Header_Title_Heading),true); // Top title
            pelvizoFragmentCallback.showToolbarRightButtonText(
                    true,
                    getString(R.string.FindADealer_Header_Title),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            transitionFavoriteDealerToNormalMode(true);
                        }
                    }
            );
        }

        // List must exist
        else {
            // A dealer other than the preferred one can only be found in the search results, so an
            // empty or missing list means nothing is shown.
            if ( locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null || locationsAdapter.getTypedLocations(false).size() <= 0) {
                return;
            }

            // Iterate list to find right code
            for ( PelvizoLocationInterface location : locationsAdapter.getTypedLocations(false) ) {
                // Compares ids exactly, as stored by the adapter.
                if ( location.getLocationId().equals(dealerCode) ) {
                    dealer = (PelvizoDealer) location;
                    break;
                }
            }
        }

        // No dealer found
        if ( dealer == null ) {
            // An unknown code leaves the sheet unchanged.
            return;
        }

        // Copy dealer to final
        final PelvizoDealer dealerFinal = dealer;
        final boolean isPreferredDealerFinal = isPreferredDealer;

        // Load checkDetails data
        dealer.getCheckDetails(
                getActivity(),
                isPreferredDealer,
                getLoggingTag(),
                currentUser.getCurrentVehicle().getVIN(),
                new PelvizoAsyncCallback<Void, Exception>() {

                    @Override
                    public void start() {
                        // Progress replaces the content only until the first check details load
                        // has finished. Later refreshes keep the old content visible.
                        if (!dealerFinal.isGetCheckDetailsInitialComplete()) {
                            detailsProgress.setVisibility(View.VISIBLE);
                            detailsContent.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void complete() {
                        // complete runs whether the request succeeded or failed, so the sheet is
                        // always filled with whatever data the dealer holds.
                        detailsProgress.setVisibility(View.GONE);
                        detailsContent.setVisibility(View.VISIBLE);
                        fillInDetailsSheetFinish(dealerFinal, isPreferredDealerFinal);
                    }

                    @Override
                    public void success(Void data) {
                    }

                    @Override
                    public void failure(Exception e) {
                    }
                }
        );
    }

    @Override
    public void onDeviceLocationAcquired() {
        log("OnDeviceLocationAcquired");
        // Logs and defers to the base class.
        super.onDeviceLocationAcquired();
    }

    /**
     * Binds every detail view for one dealer and then opens the sheet fully. Each view is shown or
     * hidden on every call, so stale values from the previously viewed dealer don't remain.
     */
    private void fillInDetailsSheetFinish(final PelvizoDealer dealer, final boolean isPreferredDealer) {

        // The app's current brand tints the appointment rows. The star icon uses filteredBrand,
        // and the buttons were styled with the vehicle brand.
        final int currentBrand = pelvizoApp.getCurrentBrand();


        // Update the OSS Badge
        showOSSBadge(dealer.supportsOSS());

        // All binding is skipped once the fragment has no activity.
        if ( getActivity() != null ) {
            // Figure out what phone number to dial
            final String phone;
            // The first non-empty number wins, in this order: main, sales, service, parts, body
            // shop. A dealer with no main number but a sales number uses the sales number for both
            // the call button and the phone text.
            if (!TextUtils.isEmpty(dealer.getPhone())) {
                phone = dealer.getPhone();
            } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
                phone = dealer.getSalesPhone();
            } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
                phone = dealer.getServicePhone();
            } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
                phone = dealer.getPartsPhone();
            } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
                phone = dealer.getBodyShopPhone();
            } else {
                phone = null;
            }

            // Call
            if (TextUtils.isEmpty(phone)) {
                // With no number at all, the call button and the phone text are both hidden.
                detailsCall.setVisibility(View.GONE);
            } else {
                detailsCall.setVisibility(View.VISIBLE);
                detailsCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guard keeps getString and getActivity from running after the
                        // fragment is detached.
                        if (isAdded()) {
                            AnalyticsUtil.adobeTrackAction("ctaClick",true,"ctaClick","Phone Number Icon",getString(R.string.MoreMenu_Item_Dealer_Title));
                            // The formatted message is what Util.makePhoneCallIntent receives for
                            // devices that can't place calls.
                            Util.makePhoneCallIntent(phone, getActivity(), String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), phone), null);
                        }
                    }
                });
            }

            final int color = ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(currentBrand));


            // Each hours container is cleared, then filled only when the dealer has hours of that kind.
            dealerSalesHoursContainer.removeAllViews();
            if (!dealer.getSalesHours().isEmpty()) {
                // A fresh HourDisplay is built from the dealer's hour entries each time.
                HourDisplay hd1 = new HourDisplay(getActivity());
                hd1.init(dealer.getSalesHours());
                dealerSalesHoursContainer.addView(hd1);
            }

            dealerServiceHoursContainer.removeAllViews();
            if (!dealer.getServiceHours().isEmpty()) {
                HourDisplay hd2 = new HourDisplay(getActivity());
                hd2.init(dealer.getServiceHours());
                dealerServiceHoursContainer.addView(hd2);
            }

            if (isPreferredDealer) {
                // A preferred dealer shows a filled star and the your-dealer title. Any other
                // dealer shows the brand's empty star and the make-my-dealer title.
                detailsSetFavorite.setIconBackground(1);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, R.drawable.icon_star_large_filled_white));
                detailsSetFavorite.setText(getString(R.string.FindADealer_YourDealer_Header_Title));
            } else {
                detailsSetFavorite.setIconBackground(2);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, BrandUtil.getBrandStarLargeEmpty(filteredBrand)));
                detailsSetFavorite.setText(getString(R.string.FindADealer_Detail_MakeMyDealer_Button_Title));
            }
            detailsSetFavorite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AnalyticsUtil.adobeTrackAction("ctaClick",true,"ctaClick","Favorite Dealer",getString(R.string.MoreMenu_Item_Dealer_Title));
                    // Drives the full-page progress while the preferred dealer is saved, and
                    // updates the screen once it is hidden.
                    PelvizoAsyncCallback preferredDealerCallback = new PelvizoAsyncCallback<Void, Exception>() {
                        @Override
                        public void start() {
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(Void data) {
                            // The screen update waits until the progress has actually been hidden.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {

                                @Override
                                public void onTryHideSuccessful() {
                                    // When the favorite was toggled from favorite mode, the screen
                                    // goes back to the search list.
                                    if( inFavoriteDealerMode ) {
                                        transitionFavoriteDealerToNormalMode(true);
                                    }
                                    else {
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            // The rating prompt is considered only when this
                                            // dealer is now the preferred one, that is after
                                            // setting it and not after clearing it.
                                            if (currentUser.getPreferredDealer() != null && currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode()))
                                                RatePrompter.getInstance().showPromptIfNecessary(activity);
                                            ArrayList<PelvizoDealer> dealerList = new ArrayList<>();
                                            dealerList.add(dealer);
                                            // Redraws the map with only this dealer, so its pin
                                            // turns into or out of a star, and refills the sheet
                                            // for the new preferred state.
                                            addTypedLocationsToMap(dealerList);
                                            fillInDetailsSheet(dealer.getDealerCode());
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(Exception e) {
                            // Both failure and complete hide the progress.
                            pelvizoFragmentCallback.hideFullPageProgress();
                        }

                        @Override
                        public void complete() {
                            pelvizoFragmentCallback.hideFullPageProgress();
                        }

                    };

                    // The button toggles the setting. On the preferred dealer it clears the
                    // preference with null. On any other dealer it makes that dealer preferred.
                    // Guests get no request, and the button is hidden for them further down.
                    if (!currentUser.isGuestUser()) {
                        if (isPreferredDealer) {
                            currentUser.setPreferredDealer(getLoggingTag(), null, preferredDealerCallback);
                        } else {
                            currentUser.setPreferredDealer(getLoggingTag(), dealer, preferredDealerCallback);
                        }
                    }
                }
            });

            // Existing appointments
            if (dealer.getApptInfo() != null && !dealer.getApptInfo().isEmpty()) {
                // Book now is hidden while appointments are listed. The Book now block further
                // down runs afterwards and sets its final visibility.
                mBtnBookNow.setVisibility(View.GONE);
                appointmentWrapper.setVisibility(View.VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Full month name, two-digit day and four-digit year, in the device's default
                // locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                // Old rows are removed so refilling the sheet doesn't duplicate appointments.
                appointmentContent.removeAllViews();
                for (final OSSApptInfo apptInfo : dealer.getApptInfo()) {
                    // Each row opens the appointment details when tapped.
                    View wrapper = inflater.inflate(R.layout.service_appointment_list_item, null, false);
                    wrapper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OssSearchDealerFragment.this.openAppointmentDetails(apptInfo, dealer);
                        }
                    });
                    ((ImageView) wrapper.findViewById(R.id.service_appointment_calendar_icon)).getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(currentBrand)), PorterDuff.Mode.MULTIPLY);
                    ((ImageView) wrapper.findViewById(R.id.service_appointment_arrow)).setImageDrawable(ContextCompat.getDrawable(getContext(),BrandUtil.getBrandRightArrowDrawable(currentBrand)));
                    ((CustomFontTextView) wrapper.findViewById(R.id.service_appointment_service_date)).setText(dateFormat.format(apptInfo.getScheduledTime()));
                    // mutate() gives each row's icon its own drawable state, so the brand color
                    // filter doesn't change other users of the same drawable.
                    appointmentContent.addView(wrapper);
                }
            } else {
                appointmentWrapper.setVisibility(View.GONE);
            }


            // Get Directions
            detailsDirectionsButton.setClickable(true);
            // Directions open a map app for the dealer through Util.launchGoogleMaps.
            detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.launchGoogleMaps(dealer, getActivity());
                }
            });

            // Dealer Information
            if (!TextUtils.isEmpty(dealer.getAddress()) && !TextUtils.isEmpty(dealer.getCity()) && !TextUtils.isEmpty(dealer.getState())) {
                // The address shows only when street, city and state are all present. It is laid
                // out as the street, a line break, then "city, state zip".
                detailsAddress.setVisibility(View.VISIBLE);
                String address = dealer.getAddress() + "\n" + dealer.getCity() + ", " + dealer.getState() + " " + Util.formatZipCode(dealer.getZipCode());
                detailsAddress.setText(address);
            } else {
                detailsAddress.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(phone)) {
                detailsPhone.setVisibility(View.GONE);
            } else {
                detailsPhone.setVisibility(View.VISIBLE);
                // Shows the same number the call button dials, formatted, and tapping it places
                // the same call.
                detailsPhone.setText(Util.formatPhoneNumber(phone));
                detailsPhone.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isAdded()) {
                            AnalyticsUtil.adobeTrackAction("ctaClick",true,"ctaClick","Phone Number",getString(R.string.MoreMenu_Item_Dealer_Title));
                            Util.makePhoneCallIntent(phone, getActivity(), String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), phone), null);
                        }
                    }
                });
            }

            if (TextUtils.isEmpty(dealer.getUrl())) {
                detailsUrl.setVisibility(View.GONE);
            } else {
                detailsUrl.setVisibility(View.VISIBLE);
                // Only the displayed text is lower-cased. A tap opens the URL as stored.
                detailsUrl.setText(dealer.getUrl().toLowerCase());
                detailsUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a network connection, or once the fragment is detached, a tap
                        // shows the network error dialog instead.
                        if (isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                            Util.startWebActivity(getActivity(), dealer.getUrl());
                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }
                    }
                });
            }

            ArrayList<String> supportedServices = dealer.getDisplayListOfSupportedServices(activity);
            if (supportedServices != null && !supportedServices.isEmpty()) {
                // The old service rows are cleared only when new ones are added. Otherwise the
                // whole container is hidden.
                detailsServices.removeAllViews();
                detailsServices.setVisibility(View.VISIBLE);
                for (String service : supportedServices) {
                    LinearLayout serviceView = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.list_item_multiple_selection, detailsServices, false);
                    ((TextView) serviceView.findViewById(R.id.list_item_multiple_selection_text)).setText(service);
                    detailsServices.addView(serviceView);
                }
            } else {
                detailsServices.setVisibility(View.GONE);
            }

            if (currentUser.isGuestUser()) {
                // Guests can't set a preferred dealer, so the toggle is hidden for them.
                detailsSetFavorite.setVisibility(View.GONE);
            }

           // Book now: not for brand 2, at most one existing appointment, dealer must support OSS
           if (pelvizoApp.getCurrentBrand() != 2
                   && (dealer.getApptInfo() == null || dealer.getApptInfo().isEmpty() || (dealer.getApptInfo().size() <= 1))
                   && dealer.supportsOSS()) {
               // This runs after the appointment block, so with exactly one existing appointment
               // the button becomes visible again.
               mBtnBookNow.setVisibility(View.VISIBLE);
               mBtnBookNow.setOnClickListener(new View.OnClickListener() {

                   @Override
                   public void onClick(View v) {
                       AnalyticsUtil.adobeTrackAction("OssStart","OssStart","default",null);

                       // A signed-in user can book only at their preferred dealer and is told to
                       // make this dealer preferred first. A guest goes straight to booking.
                       if(!currentUser.isGuestUser()){
                           if(currentUser.getPreferredDealer()!=null) {
                               if (!dealer.getDealerCode().equals(currentUser.getPreferredDealer().getDealerCode())) {
                                   Toast.makeText(getContext(), getString(R.string.make_dealer_as_preferred_dealer), Toast.LENGTH_LONG).show();
                               } else {
                                   openMakeAppointment(dealer);
                               }
                           }else{
                               Toast.makeText(getContext(), getString(R.string.make_dealer_as_preferred_dealer), Toast.LENGTH_LONG).show();
                           }
                       }else{
                           openMakeAppointment(dealer);
                       }
                   }
               });

            } else {
               mBtnBookNow.setVisibility(View.GONE);
           }


            // Fully expands the sheet after binding, with animation.
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
        }
    }

    private void openAppointmentDetails(OSSApptInfo appointmentInfo, PelvizoDealer dealer) {
        // Only the serialized appointment is passed to the details screen.
        Intent moreActivityProfileInformationIntent = new Intent(getActivity(), OssActivityApptDetailsNew.class);
        moreActivityProfileInformationIntent.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(appointmentInfo));
        startActivity(moreActivityProfileInformationIntent);
    }

    private void openMakeAppointment(PelvizoDealer dealer) {
        // Uses the callback taken from the host's tabs in onViewCreated.
        callback.openSelectVehicleViaDealerDetail(dealer);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Filter Activity
        switch(requestCode) {

            // Filter
            case REQUEST_FILTER:
                // A cancelled filter screen or one that returns no data leaves the filters as they
                // were.
                if(resultCode == Activity.RESULT_OK && data != null) {

                    // Get brand
                    filteredBrand = FCABrandTools.getDefBrandFromInt(data.getIntExtra("more_activity_dealer_filter_arg_selected_brand", pelvizoApp.getCurrentBrand()));

                    // Get services
                    filteredServicesList = data.getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services");

                    // Treat an empty list as no filter
                    if ( filteredServicesList != null && filteredServicesList.size() <= 0 ){
                        // An empty selection means no service filter, so
                        // shouldUseFilteredTypedLocations turns false.
                        filteredServicesList = null;
                    }

                    // Update search
                    if ( lastTypedLocationSearchLocation != null ) {
                        // Starts the zip code lookup for the last search center, since typed
                        // searches take a zip code. Without an earlier search, nothing is
                        // searched.
                        getZipCodeForTypedLocationSearch(lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
                    }

                    // Re-style
                    int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

                    // Restyle results
                    locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
                    // Restyle the location list search progress bar
                    ((BrandedProgressGif) locationsProgress.findViewById(R.id.location_search_progress_bar)).setBrand(brand);
                    // Reskin the locations adapter
                    locationsAdapter.setBrand(brand);
                    // Restyle details
                    setupDetailsSheet();
                }
                break;
        }
    }

    /**
     * Keeps a location only if it meets every requirement in filteredServicesList. With
     * requirements 0 and 5, a dealer that meets 0 but not 5 is dropped. A null input gives an
     * empty list. The caller must only use this while filteredServicesList is non-null, as both
     * callers here check.
     */
    private ArrayList<? extends PelvizoLocationInterface> buildFilteredList(ArrayList<? extends PelvizoLocationInterface> searchResults) {

        // Return filtered results
        ArrayList<PelvizoLocationInterface> filteredResults = new ArrayList<>();
        if(searchResults != null) {

            // Iterate all results
            boolean excludeFromList;
            for(PelvizoLocationInterface typedLocationResult : searchResults) {

                // Match search check
                excludeFromList = false;

                // Stops at the first requirement the location fails, since one failure is enough
                // to exclude it.
                for(Integer requirement : filteredServicesList) {
                    if( !typedLocationResult.meetsFilterRequirement(requirement) ) {
                        excludeFromList = true;
                        break;
                    }
                }

                // Include
                if ( !excludeFromList ) {
                    filteredResults.add(typedLocationResult);
                }
            }
        }

        return filteredResults;
    }

    /**
     * Draws the numbered pin layout into a bitmap for a map marker. It returns null when the view
     * can't be drawn into its cache.
     */
    public Bitmap generateMarker(int brand, int number) {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.google_map_marker, null);

        Bitmap marker = null;
        TextView textView;
        if (view != null) {
            textView = (TextView)view.findViewById(R.id.txv_google_map_marker);
            // The number is the one-based list position that addTypedLocationsToMap passes in.
            textView.setText(String.valueOf(number));
            int top = textView.getPaddingTop();
            int left = textView.getPaddingLeft();
            int right = textView.getPaddingRight();
            int bottom = textView.getPaddingBottom();
            // The pin background depends on the brand, so each brand gets its own pin shape behind
            // the number.
            textView.setBackgroundResource(BrandUtil.getBrandMapPin(brand));
            view.setDrawingCacheEnabled(true);
            // UNSPECIFIED lets the view take its natural size, which then becomes the layout
            // bounds. A view that was never attached has no size until this is done.
            view.measure(View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);
            Bitmap b = view.getDrawingCache();
            if(b != null) {
                // The cache bitmap belongs to the view, so a copy is made before the cache is
                // disabled.
                marker = Bitmap.createBitmap(view.getDrawingCache());
                if (marker != null) {
                    view.setDrawingCacheEnabled(false);
                }
            } else {
                Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
            }
        }
        if (marker == null) {
            Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");
        }
        // May be null. Both null cases are logged above.
        return marker;
    }

    @Override
    protected int getDetailsSheetLayout() {
        // The base class inflates this layout for the details sheet, and setupDetailsSheet finds
        // its views by id.
        return R.layout.oss_search_dealer_detail_fragment;
    }
}
