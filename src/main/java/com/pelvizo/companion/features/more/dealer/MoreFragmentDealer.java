/*
 * Runs a dealer-finder screen on top of the inherited location search. It opens either on the
 * user's preferred dealer (favorite mode) or on the searchable list and map (normal mode), and
 * setInFavoriteDealerMode, setInNormalMode and transitionFavoriteDealerToNormalMode switch between
 * them. A typed search goes from a zip code to FCABrandClient.getDealers, then to one
 * getOSSDealerId lookup per dealer, and only after every lookup completes are the adapter, the
 * optional service filter and the map markers filled. Choosing a dealer runs fillInDetailsSheet,
 * which waits for the dealer's getCheckDetails call and then binds phone, hours, favorite button,
 * appointments, address, URL, services and scheduling. The filter button opens
 * MoreActivityDealerFilter, and onActivityResult stores the chosen brand and services, reruns the
 * last search and rebrands both sheets.
 */
package com.pelvizo.companion.features.more.dealer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.oss.OSSActivityApptDetails;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.OSSModalUtil;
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

/**
 * Implements CollapsableView.AnimatingCallback so the services and hours sections can scroll the
 * details sheet while they expand.
 */
public class MoreFragmentDealer
        extends OssLocationSearchFragment
        implements CollapsableView.AnimatingCallback {

    /**
     * Request code for the filter activity. onActivityResult handles only this code.
     */
    public static final int REQUEST_FILTER = 1;
    /**
     * Argument key. When the arguments hold true for it, onCreate leaves favorite mode off even if
     * the user has a preferred dealer, so the screen opens on the search list.
     */
    public static final String START_SEARCHING = "start_dealer_searching";

    // Parent
    DealerCallback callback;
    /**
     * Set in onAttach. Used as the Context for the brand client, colors, drawables and layout
     * inflation.
     */
    MainActivity activity;
    /**
     * Fixed at 1 in onCreate and passed only to getDealers. The OSS id lookups take their
     * environment from pelvizoApp.getFCAEnvironment() instead.
     */
    int environment;

    // Filters
    int filteredBrand;
    /**
     * Null means no service filter. onActivityResult turns an empty result list into null, so
     * shouldUseFilteredTypedLocations and the search code only have to test for null.
     */
    ArrayList<Integer> filteredServicesList;

    // Main View
    UserManagerInterface currentUser;
    /**
     * True while the screen is showing the preferred dealer. It decides what runPageSetupTasks,
     * dismissing the details sheet and a successful favorite change do, and runTypedLocationSearch
     * ignores searches while it is set.
     */
    boolean inFavoriteDealerMode;

    // Details View
    View detailsContent;
    /**
     * The details views below are looked up from detailsSheet in setupDetailsSheet and stay null
     * until that runs. fillInDetailsSheetFinish writes their contents for each dealer.
     */
    CollapsableView detailsServices;
    TextView detailsAddress;
    BrandedCommandButton detailsCall;
    LinearLayout detailsDirectionsButton;
    ImageView detailsDirectionsIcon;
    TextView detailsDirectionsText;
    TextView detailsPhone;
    TextView detailsUrl;
    CollapsableView dealerSalesHoursContainer;
    CollapsableView dealerServiceHoursContainer;
    BrandedProgressGif detailsProgress;
    BrandedCommandButton detailsSetFavorite;
    BrandedCommandButton detailsCoupons;
    CallToActionButton detailsSchedule;
    /**
     * Holds one inflated row per existing appointment. It is cleared on each fill so rows do not
     * pile up.
     */
    LinearLayout appointmentContent;
    /**
     * Wraps the appointment rows and is hidden when the dealer has no appointment info.
     */
    LinearLayout appointmentWrapper;
    PelvizoApp pelvizoApp;

    /**
     * Called as a services or hours section animates. Only an opening section (not closed) scrolls
     * the details content to that section's top, so its rows come into view. Closing a section
     * causes no scroll.
     */
    @Override
    public void viewAnimating(CollapsableView view, int newHeight) {
        if (!view.isClosed()) {
            detailsSheet.scrollDetailsContent(0, view.getTop());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a MainActivity fails right at attach, with a clearer message than
            // the bare cast would give.
            activity = (MainActivity)context;
        } catch (final ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentDealerOssIdCount = 0;
        pelvizoApp = PelvizoApp.getInstance();;
        environment = 1;

        this.currentUser = pelvizoApp.getCurrentUser();

        // Favorite mode is the default whenever the user has a preferred dealer. The
        // START_SEARCHING argument below can override it.
        this.inFavoriteDealerMode = currentUser.getPreferredDealer() != null;
        if(getArguments() != null && getArguments().getBoolean(START_SEARCHING, false)) {
            inFavoriteDealerMode = false;
        }

        // The search brand starts as the app's current brand. A filter result may later replace
        // it.
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any full-page progress that the favorite-dealer change left up, passing no hide
        // listener.
        pelvizoFragmentCallback.hideFullPageProgress(null);
    }

    /**
     * Rebuilds the screen state. Favorite mode is re-entered without animation. Otherwise the
     * screen goes to normal mode and brings back the last viewed dealer's details, unless the
     * details sheet was gone or no dealer was viewed, in which case the list sheet is shown.
     */
    @Override
    protected void runPageSetupTasks() {
        if(inFavoriteDealerMode) {
            setInFavoriteDealerMode(false);
        }
        else {
            setInNormalMode();
            if(currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE
                    && lastTypedLocationDetailsViewed != null) {
                showDetailsSheet(lastTypedLocationDetailsViewed, false);
            }
            else {
                showLocationsSheet(false);
            }
        }
    }

    @Override
    protected void onReceiveUserDataChangeEvent() {
        // Refreshes the cached user so later preferred-dealer checks and favorite changes use the
        // new user data.
        this.currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onFatalError() {
        // A fatal error in the inherited search leaves the screen through the parent callback, the
        // same way the back button does.
        callback.dealerOnGoBack();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // ADOBE ANALYTICS
        ArrayMap<String, String> subSectionInfo = new ArrayMap<String, String>();
        subSectionInfo.put("section", "sectionOptions");
        subSectionInfo.put("subsection", "subSectionYourDealer");
        AnalyticsUtil.adobeTrackAction("subsection", subSectionInfo);

        // Drops any OSS requests still pending under this fragment's logging tag before the view
        // starts new ones.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        // Parent
        this.callback = (DealerCallback)activity.getTabs().get(6);

        // The toolbar back button hides the keyboard first, so it does not stay open over the
        // previous screen.
        pelvizoFragmentCallback.showToolbarBackButton(true,
                                                    getString(R.string.back),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                                                            callback.dealerOnGoBack();
                                                        }
                                                    });

        // Dismissing the details sheet in favorite mode switches to normal mode with the list. In
        // normal mode it just shows the list sheet again.
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                if (inFavoriteDealerMode) {
                    transitionFavoriteDealerToNormalMode(true);
                } else {
                    showLocationsSheet(true);
                }
            }
        });

    }

    @Override
    public void onStop() {
        log("canceling all requests");

        // Every request here was started under getLoggingTag(). Cancelling by that tag covers
        // dealer searches, OSS id lookups and user-manager callbacks, and it runs before
        // super.onStop.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());

        super.onStop();
    }

    @Override
    protected void setupLocationsSheet() {
        super.setupLocationsSheet();

        UserManagerInterface userManager = PelvizoApp.getInstance().getCurrentUser();
        int brand = userManager.getCurrentVehicle().getBrand();

        BrandedProgressGif gif = (BrandedProgressGif) locationsProgress.findViewById(R.id.location_search_progress_bar);
        gif.setBrand(brand);
        locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));

        locationsAdapter.setBrand(brand);

    }

    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        return (filteredServicesList != null);
    }

    @Override
    protected void runTypedLocationSearch(TypedLocationSearchParameters parameters) {
        if(!inFavoriteDealerMode) {
            String zipCode = parameters.getZipCode();

            if(!TextUtils.isEmpty(zipCode)) {
                searchForDealers(zipCode);
            }
        }
    }

    @Override
    protected void cancelSearch() {
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    //----------------------------------------------------------------------------------------------
    // Searching
    //----------------------------------------------------------------------------------------------

    private void setInFavoriteDealerMode(boolean animate) {
        // The flag is set even when there is no preferred dealer, and in that case nothing else
        // changes.
        this.inFavoriteDealerMode = true;

        PelvizoDealer dealer = currentUser.getPreferredDealer();

        if(dealer != null) {
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_YourDealer_Header_Title),
                                             getString(R.string.FindADealer_YourDealer_Header_Title_Heading),
                                             true);

            // Right Button
            pelvizoFragmentCallback.showToolbarRightButtonText(true,
                                                    getString(R.string.FindADealer_Header_Title),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            transitionFavoriteDealerToNormalMode(true);
                                                        }
                                                    });

            // Map
            double latitude = Util.getDoubleCoordinateFromString(dealer.getLatitude());
            double longitude = Util.getDoubleCoordinateFromString(dealer.getLongitude());

            // Centers the map on the dealer at LOCATION_DETAIL_ZOOM. The coordinates are parsed
            // from the dealer's string latitude and longitude.
            moveMapToPosition(true, LOCATION_DETAIL_ZOOM, latitude, longitude);
            ArrayList<PelvizoDealer> dealers = new ArrayList<>();
            dealers.add(dealer);
            // The map shows only this dealer. addTypedLocationsToMap clears older markers and
            // gives it the star pin, because it is the preferred dealer.
            addTypedLocationsToMap(dealers);

            // Details View
            showDetailsSheet(dealer, animate);
        }
    }

    /**
     * Changes only the toolbar (search title, no text button) and the flag. The caller decides
     * which sheet to show.
     */
    private void setInNormalMode() {
        this.inFavoriteDealerMode = false;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_Header_Title),
                                             getString(R.string.FindADealer_Header_Title_Heading),
                                             true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
    }

    private void transitionFavoriteDealerToNormalMode(boolean animate) {

        setInNormalMode();

        // The details sheet is sent to SHEET_GONE before the locations sheet appears, so the two
        // sheets are not shown together.
        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);

        showLocationsSheet(animate);
    }

    private void searchForDealers(String zipCode) {
        Log.d("SearchDealer", "called");
        // Searches within TYPED_LOCATION_SEARCH_RADIUS of the zip code for the filtered brand.
        // Dealer results go on to the OSS id lookups before they are shown.
        FCABrandClient.getDealers(environment,
                             activity,
                             getLoggingTag(),
                             zipCode,
                             TYPED_LOCATION_SEARCH_RADIUS,
                             filteredBrand,
                             new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                                @Override
                                public void start() {
                                    Log.d("SearchDealer", "start");
                                    // Before any results arrive, the list area switches to the
                                    // typed list at medium height with only the progress showing
                                    // and the not-found message hidden.
                                    switchLocationListToTyped();
                                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                                    locationsList.setVisibility(View.GONE);
                                    locationsProgress.setVisibility(View.VISIBLE);
                                    locationNotFoundWrapper.setVisibility(View.GONE);

                                    SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                                }

                                @Override
                                public void success(GetDealersData data) {
                                    Log.d("SearchDealer", "Success");
                                    // Both geo-center values are needed to position the results. A
                                    // missing value is handled like a failed search.
                                    if ((data.getGeoCenterLatitude() != null) &&
                                            (data.getGeoCenterLongitude() != null)) {
                                        ArrayList<PelvizoDealer> list = new ArrayList<PelvizoDealer>();

                                        // A missing or empty dealer list leaves the list empty,
                                        // and getOSSDealerID then finishes the search at once.
                                        if(data.getDealer() != null && data.getDealer().size() > 0) {
                                            for(DealerData d : data.getDealer()) {
                                                list.add(PelvizoDealer.makePelvizoDealer(d));
                                            }
                                        }

                                        Log.d("OSSDealer", "called");
                                        // The progress stays visible. The list and map are filled
                                        // only after every OSS id lookup for this list has
                                        // completed.
                                        getOSSDealerID(list, data.getGeoCenterLatitude(), data.getGeoCenterLongitude());
                                    }
                                    else {
                                        // No usable center: clears the typed results and switches
                                        // back to the now empty typed list.
                                        locationsProgress.setVisibility(View.GONE);
                                        locationsAdapter.setTypedLocations(null, null);
                                        switchLocationListToTyped();
                                    }
                                }

                                @Override
                                public void failure(FCAClientException e) {
                                    Log.d("SearchDealer", "failed");
                                    // A failed search ends the same way as a result without a geo
                                    // center: progress hidden and typed results cleared.
                                    locationsProgress.setVisibility(View.GONE);
                                    locationsAdapter.setTypedLocations(null, null);
                                    switchLocationListToTyped();
                                }

                                @Override
                                public void complete() {
                                }
                             });
    }
    /**
     * Kept at zero: reset in onCreate and after the last lookup of a batch has been applied to the
     * list. Each batch counts its own finished OSS id lookups in getOSSDealerID.
     */
    int currentDealerOssIdCount;
    /**
     * Starts one lookup per dealer, all at once, and counts them in complete() so that success and
     * failure both count. With 3 dealers, the third complete() brings finishedCount to 3, equal to
     * finalDealerCount, and only then are the results applied. The one-element array lets the
     * anonymous callbacks change the shared count.
     */
    private void getOSSDealerID(final ArrayList<PelvizoDealer> inputList, final String geoCenterLat, final String geoCenterLong) {

        int finalDealerCount = inputList.size();
        final int[] finishedCount = {0};
        // No dealers means no OSS lookups will complete, so finish the search here
        if(finalDealerCount == 0) {
            locationsProgress.setVisibility(View.GONE);
            locationsAdapter.setTypedLocations(null, null);
            switchLocationListToTyped();
            return;
        }
        for(final PelvizoDealer dealer: inputList){

            // Each lookup uses the dealer's own code. Results write straight into the
            // PelvizoDealer objects held in inputList.
            FCAOSSClient.getInstance().getOSSDealerId(pelvizoApp.getFCAEnvironment(), pelvizoApp, getLoggingTag(), dealer.getDealerCode(), new FCAAsyncCallback<String, FCAClientException>() {

                @Override
                public void start() { }

                @Override
                public void success(String ossId) {
                    Log.d("SearchDealer", "success");
                    dealer.setOSSDealerId(ossId);
                }

                @Override
                public void failure(FCAClientException e) {
                    Log.d("SearchDealer", "failed");
                    // On a failed lookup the dealer is marked with the "oss_not_supported" id
                    // instead of being dropped, so it still shows in the results.
                    dealer.setOSSDealerId("oss_not_supported");
                }

                @Override
                public void complete() {
                    Log.d("SearchDealer", "complete");

                    // Relies on complete() running once per request, whatever the outcome.
                    // Otherwise the count never reaches the total.
                    finishedCount[0]++;

                    if(finishedCount[0] == finalDealerCount) {
                        // Results that arrive once the activity is gone or stopped are not
                        // applied.
                        if((activity != null) && (!activity.isStopped())) {
                            currentDealerOssIdCount = 0;
                            locationsProgress.setVisibility(View.GONE);

                            // The geo center strings are parsed with Double.valueOf. A non-numeric
                            // value would throw NumberFormatException here.
                            locationsAdapter.setTypedLocations(inputList,
                                            new LatLng(Double.valueOf(geoCenterLat),
                                                    Double.valueOf(geoCenterLong)));

                            // With a services filter, the adapter gets the subset from
                            // buildFilteredList and the map shows getTypedLocations(true), the
                            // filtered set. Without one, every dealer is mapped.
                            if (filteredServicesList != null) {
                                locationsAdapter.setTypedLocationsFiltered(buildFilteredList(locationsAdapter.getTypedLocations(false)));
                                addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                            } else {
                                addTypedLocationsToMap(inputList);
                            }

                            switchLocationListToTyped();

                            // The search center and current zoom are kept so onActivityResult can
                            // rerun this search after the filter changes.
                            lastTypedLocationSearchLocation = new LatLng(Double.valueOf(geoCenterLat),
                                    Double.valueOf(geoCenterLong));
                            if (map != null) {
                                lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList locations) {

        if(map == null) {
            return;
        }
        // Markers are removed before the empty checks, so a null or empty list simply clears the
        // map.
        removeAllMapMarkers();

        UserManagerInterface userManager = PelvizoApp.getInstance().getCurrentUser();
        if(locations == null
                || locations.isEmpty()
                || userManager == null
                || userManager.getCurrentVehicle() == null) {
            return;
        }

        // The normal pin follows the current vehicle's brand, not the filter's brand.
        BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(
                BrandUtil.getBrandMapPin(userManager.getCurrentVehicle().getBrand()));
        PelvizoDealer userDealer = userManager.getPreferredDealer();
        PelvizoLocationInterface preferredDealer = null;

        // One MarkerOptions is reused. Position and icon are overwritten before each addMarker
        // call.
        MarkerOptions options = new MarkerOptions();
        Marker marker;

        for(int i = 0; i < locations.size(); i++) {
            PelvizoLocationInterface iLocation = (PelvizoLocationInterface)locations.get(i);

            // The preferred dealer gets its star pin after the others
            if(userDealer != null && userDealer.getDealerCode().equalsIgnoreCase(iLocation.getLocationId())) {
                preferredDealer = iLocation;
                continue;
            }


            options.position(new LatLng(iLocation.getLocationLatitude(),
                                        iLocation.getLocationLongitude()));
            options.icon(markerIcon);

            marker = map.addMarker(options);
            // Both maps are filled together so a marker can be found from a location id and a
            // location id from a marker tap.
            markersByLocationId.put(iLocation.getLocationId(), marker);
            locationIdsByMarker.put(marker, iLocation.getLocationId());
        }

        if(preferredDealer != null) {
            // The star pin also uses the current vehicle's brand.
            BitmapDescriptor b = BitmapDescriptorFactory.fromResource(
                    BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()));

            options.position(new LatLng(preferredDealer.getLocationLatitude(),
                                        preferredDealer.getLocationLongitude()));
            options.icon(b);
            marker = map.addMarker(options);
            markersByLocationId.put(preferredDealer.getLocationId(), marker);
            locationIdsByMarker.put(marker, preferredDealer.getLocationId());
        }
    }

    @Override
    protected void showDetailsSheet(PelvizoLocationInterface dealer, boolean animate) {
        super.showDetailsSheet(dealer, animate);
        // Hides the toolbar's right icon while a dealer's details are shown. showLocationsSheet
        // puts the filter icon back.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
    }

    @Override
    protected void showLocationsSheet(boolean animate) {
        super.showLocationsSheet(animate);
        // The filter icon appears only with the list sheet. A tap opens the filter screen with the
        // current brand and, if set, the current services, so the filter starts from the present
        // choice.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true,
                                                true,
                                                getString(R.string.accessibility_filter),
                                                ContextCompat.getDrawable(activity, R.drawable.icon_filter_small),
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        // Guards against a tap that arrives after the
                                                        // fragment was detached.
                                                        if(activity != null && isAdded()) {
                                                            SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

                                                            Intent i = new Intent(activity, MoreActivityDealerFilter.class);
                                                            i.putExtra("more_activity_dealer_filter_arg_selected_brand", filteredBrand);
                                                            if (filteredServicesList != null) {
                                                                i.putIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services", filteredServicesList);
                                                            }
                                                            // The result comes back through onActivityResult
                                                            // under REQUEST_FILTER.
                                                            startActivityForResult(i, REQUEST_FILTER);
                                                        }
                                                    }
                                                });
    }

    //----------------------------------------------------------------------------------------------
    // Details View
    //----------------------------------------------------------------------------------------------

    @Override
    protected void setupDetailsSheet() {

        // Also run again from onActivityResult. Each run looks the views up again and reapplies
        // the current vehicle's brand to them.
        super.setupDetailsSheet();

        Resources res = getActivity().getResources();
        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

        // The details sheet gets its min, medium and max heights from dimension resources and
        // starts hidden.
        detailsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_minheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_medheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_maxheight));
        detailsSheet.setStartingPosition(ActionSheetMultiPosition.SHEET_GONE);

        detailsContent = detailsSheet.findViewById(R.id.dealer_detail_content);
        detailsCall = (BrandedCommandButton) detailsSheet.findViewById(R.id.dealer_detail_call_button);
        detailsSetFavorite = (BrandedCommandButton) detailsSheet.findViewById(R.id.dealer_detail_my_dealer_button);
        detailsCoupons = (BrandedCommandButton) detailsSheet.findViewById(R.id.dealer_detail_coupon_button);
        detailsCall.setBrand(brand);
        detailsSetFavorite.setBrand(brand);
        detailsCoupons.setBrand(brand);
        // The coupon button is hidden on every setup, and nothing in this class shows it.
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
        // Each collapsible section reports its animation to viewAnimating.
        detailsServices.setCallback(this);
        detailsServices.setBrand(brand);

        detailsSchedule = (CallToActionButton) detailsSheet.findViewById(R.id.dealer_detail_schedule_button);
        detailsSchedule.setBrand(brand);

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
    protected void fillTypedLocationDetails(String locationId, String locationSequence) {
        // Delegates to fillInDetailsSheet, which finds the dealer by id and sequence.
        fillInDetailsSheet(locationId, locationSequence);
    }

    /**
     * Finds the dealer, from the preferred dealer or from the adapter's unfiltered typed list. It
     * then waits for that dealer's getCheckDetails to finish before filling the sheet. If nothing
     * is found, the sheet keeps its old content.
     */
    protected void fillInDetailsSheet(String locationId, String locationSequence) {
        // Get the Dealer
        PelvizoDealer dealer = null;

        // Without a user and vehicle there is no VIN for getCheckDetails, so nothing is filled.
        if(currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        // The preferred dealer is matched by dealer code alone, with a case-sensitive equals,
        // unlike the case-insensitive check used for map pins.
        boolean isPreferredDealer = (currentUser.getPreferredDealer() != null
                        && currentUser.getPreferredDealer().getDealerCode().equals(locationId));

        if(!isPreferredDealer) {
            // Without typed results there is nothing to search, and the sheet is left as it was.
            if(locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null || locationsAdapter.getTypedLocations(false).size() <= 0) {
                return;
            }
            for(PelvizoLocationInterface i : locationsAdapter.getTypedLocations(false)) {
                if(i.getLocationId().equals(locationId)) {
                    // Id and sequence must both match. Two rows that share a dealer code but have
                    // different sequences are told apart here.
                    if(i.getDealerLocationSequence().equals(locationSequence)) {
                        dealer = (PelvizoDealer) i;
                        break;
                    }
                }
            }
        }
        else {
            dealer = currentUser.getPreferredDealer();
            // Opening the preferred dealer puts the screen into favorite mode, with its title and
            // the button that leads back to the search.
            inFavoriteDealerMode = true;

            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_YourDealer_Header_Title),
                    getString(R.string.FindADealer_YourDealer_Header_Title_Heading),
                    true);

            pelvizoFragmentCallback.showToolbarRightButtonText(true,
                                                    getString(R.string.FindADealer_Header_Title),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            transitionFavoriteDealerToNormalMode(true);
                                                        }
                                                    });
        }

        if(dealer == null) {
            return;
        }

        final PelvizoDealer dealerFinal = dealer;
        // Passes whether this is the preferred dealer and the current vehicle's VIN. The sheet is
        // filled from complete(), not success().
        dealer.getCheckDetails(getActivity(), isPreferredDealer, getLoggingTag(), currentUser.getCurrentVehicle().getVIN(), new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                // The spinner replaces the content only on the first load. Later loads keep the
                // earlier content visible.
                if (!dealerFinal.isGetCheckDetailsInitialComplete()) {
                    detailsProgress.setVisibility(View.VISIBLE);
                    detailsContent.setVisibility(View.GONE);
                }


            }

            @Override
            public void success(Void none) {

            }

            @Override
            public void failure(Exception e) {

            }

            @Override
            public void complete() {
                // Runs after both success and failure, so the sheet is always filled with whatever
                // the dealer object holds.
                detailsProgress.setVisibility(View.GONE);
                detailsContent.setVisibility(View.VISIBLE);
                fillInDetailsSheetFinish(dealerFinal, isPreferredDealer);
            }
        });

    }

    @Override
    public void onDeviceLocationAcquired() {
        log("OnDeviceLocationAcquired");
        super.onDeviceLocationAcquired();
    }

    /**
     * Binds one dealer into every part of the details sheet. Nothing is bound while the fragment
     * has no activity.
     */
    private void fillInDetailsSheetFinish(final PelvizoDealer dealer, final boolean isUsersPreferredDealer) {

        // The app's current brand value picks the brand-specific colors and arrows for the
        // appointment rows.
        int brandColor = pelvizoApp.getCurrentBrand();

        showOSSBadge(dealer.supportsOSS());
        if(getActivity() != null) {
            final String phone;
            // Uses the first non-empty number in this order: main, sales, service, parts, body
            // shop. For example, with empty main and sales numbers the service number is used. The
            // same value drives both the call button and the phone text.
            if(!TextUtils.isEmpty(dealer.getPhone())) {
                phone = dealer.getPhone();
            }
            else if(!TextUtils.isEmpty(dealer.getSalesPhone())) {
                phone = dealer.getSalesPhone();
            }
            else if(!TextUtils.isEmpty(dealer.getServicePhone())) {
                phone = dealer.getServicePhone();
            }
            else if(!TextUtils.isEmpty(dealer.getPartsPhone())) {
                phone = dealer.getPartsPhone();
            }
            else if(!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
                phone = dealer.getBodyShopPhone();
            }
            else {
                phone = null;
            }

            // With no number at all, the call button is hidden.
            if(TextUtils.isEmpty(phone)) {
                detailsCall.setVisibility(View.GONE);
            }
            else {
                detailsCall.setVisibility(View.VISIBLE);

                detailsCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(isAdded()) {
                            Util.makePhoneCallIntent(phone,
                                    getActivity(),
                                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), phone),
                                    null);
                        }
                    }
                });
            }

            int coloredTextColorResId = BrandUtil.getBrandColorMain(brandColor);
            ContextCompat.getColor(getContext(), coloredTextColorResId);

            // The hours views are cleared, then filled only when the dealer has hours of that kind.
            dealerSalesHoursContainer.removeAllViews();
            if(!dealer.getSalesHours().isEmpty()) {

                HourDisplay dealerHourDisplay = new HourDisplay(getActivity());
                dealerHourDisplay.init(dealer.getSalesHours());

                dealerSalesHoursContainer.addView(dealerHourDisplay);
            }

            // The service hours are cleared and refilled the same way.
            dealerServiceHoursContainer.removeAllViews();
            if(!dealer.getServiceHours().isEmpty()) {

                HourDisplay dealerHourDisplay = new HourDisplay(getActivity());
                dealerHourDisplay.init(dealer.getServiceHours());

                dealerServiceHoursContainer.addView(dealerHourDisplay);
            }

            // Favorite Button
            if(isUsersPreferredDealer) {
                // The preferred dealer gets the filled star and the "your dealer" text. Others get
                // an empty star in the filter brand's style.
                detailsSetFavorite.setIconBackground(1);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, R.drawable.icon_star_large_filled_white));
                detailsSetFavorite.setText(getString(R.string.FindADealer_YourDealer_Header_Title));

            }
            else {
                detailsSetFavorite.setIconBackground(2);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, BrandUtil.getBrandStarLargeEmpty(filteredBrand)));
                detailsSetFavorite.setText(getString(R.string.FindADealer_Detail_MakeMyDealer_Button_Title));
            }

            // Tapping the button toggles the favorite. For the preferred dealer it clears the
            // preference (null), otherwise it makes this dealer preferred. Guest users get a
            // sign-in dialog instead.
            detailsSetFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PelvizoAsyncCallback<Void, Exception> setDealerCallback =
                            new PelvizoAsyncCallback<Void, Exception>() {
                                @Override
                                public void start() {
                                    pelvizoFragmentCallback.showFullPageProgress();
                                }

                                @Override
                                public void success(Void nothing) {
                                    // Once the progress has hidden: in favorite mode the screen
                                    // returns to the search. Otherwise the map is reduced to this
                                    // dealer and the sheet is filled again, so the star reflects
                                    // the new state.
                                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                        @Override
                                        public void onTryHideSuccessful() {
                                            if (inFavoriteDealerMode) {
                                                transitionFavoriteDealerToNormalMode(true);
                                            } else {

                                                final FragmentActivity activity = getActivity();
                                                if (activity != null) {

                                                    // The rating prompt is considered only when the
                                                    // tapped dealer is now the preferred one, which
                                                    // means it was set, not cleared.
                                                    if(currentUser.getPreferredDealer() != null
                                                            && currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode())) {
                                                        RatePrompter.getInstance().showPromptIfNecessary(activity);
                                                    }

                                                    ArrayList<PelvizoDealer> dealers = new ArrayList<PelvizoDealer>();
                                                    dealers.add(dealer);
                                                    addTypedLocationsToMap(dealers);
                                                    fillInDetailsSheet(dealer.getDealerCode(),
                                                            dealer.getDealerLocationSeq());
                                                }
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void failure(Exception e) {
                                    // A failed change only hides the progress. The button and
                                    // sheet stay as they were.
                                    pelvizoFragmentCallback.hideFullPageProgress(null);
                                }

                                @Override
                                public void complete() {
                                }
                            };

                    if (currentUser.isGuestUser()) {
                        // The dialog's sign-in option opens LandingActivity and finishes the
                        // current activity. Cancel just closes the dialog.
                        AlertDialogUtil.showDefaultDialog(activity, 0, R.string.FindADealer_Detail_MakeMyDealer_Error_Body, R.string.App_Button_SignInOrRegister, R.string.App_Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent intent = new Intent(getActivity(), LandingActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                    } else {
                        if (isUsersPreferredDealer) {
                            currentUser.setPreferredDealer(getLoggingTag(), null, setDealerCallback);
                        } else {
                            currentUser.setPreferredDealer(getLoggingTag(), dealer, setDealerCallback);
                        }

                    }
                }
            });

            if(dealer.getApptInfo() != null && !dealer.getApptInfo().isEmpty()) {
                appointmentWrapper.setVisibility(View.VISIBLE);

                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Shows full month name, two-digit day and year, in the default locale.
                final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");
                // Rows are removed before re-adding, so filling the sheet again does not duplicate
                // them.
                appointmentContent.removeAllViews();

                for(final OSSApptInfo apptInfo: dealer.getApptInfo()) {
                    View itemView = inflater.inflate(R.layout.service_appointment_list_item, null, false);

                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAppointmentDetails(apptInfo, dealer);
                        }
                    });

                    ImageView appointmentIcon = (ImageView) itemView.findViewById(R.id.service_appointment_calendar_icon);
                    // mutate() gives this row its own drawable state, so the tint does not leak to
                    // other views that share the same resource.
                    appointmentIcon.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(brandColor)), PorterDuff.Mode.MULTIPLY);

                    ImageView rightArrowIcon = (ImageView) itemView.findViewById(R.id.service_appointment_arrow);
                    rightArrowIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(brandColor)));

                    CustomFontTextView appointmentDate = (CustomFontTextView) itemView.findViewById(R.id.service_appointment_service_date);
                    appointmentDate.setText(dateFormat.format(apptInfo.getScheduledTime()));

                    appointmentContent.addView(itemView);
                }
            }
            else {
                appointmentWrapper.setVisibility(View.GONE);
            }

            // Directions
            detailsDirectionsButton.setClickable(true);
            // Directions always open in maps for this dealer. The button is made clickable again
            // on every fill.
            detailsDirectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.launchGoogleMaps(dealer, getActivity());
                }
            });

            // Location Address
            if(!TextUtils.isEmpty(dealer.getAddress()) &&
                    !TextUtils.isEmpty(dealer.getCity()) &&
                    !TextUtils.isEmpty(dealer.getState())) {
                detailsAddress.setVisibility(View.VISIBLE);
                String formatedAddress = dealer.getAddress() + "\n" +
                        dealer.getCity() + ", " +
                        dealer.getState() + " " +
                        Util.formatZipCode(dealer.getZipCode());
                detailsAddress.setText(formatedAddress);
            } else {
                detailsAddress.setVisibility(View.GONE);
            }

            // The phone row uses the same fallback number as the call button and calls it on tap.
            if(TextUtils.isEmpty(phone)) {
                detailsPhone.setVisibility(View.GONE);
            }
            else {
                detailsPhone.setVisibility(View.VISIBLE);
                detailsPhone.setText(Util.formatPhoneNumber(phone));
                detailsPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isAdded()) {
                            Util.makePhoneCallIntent(phone, getActivity(),
                                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), phone), null);
                        }
                    }
                });
            }

            // The URL is lower-cased only for display, and a tap opens the original value. If the
            // fragment is not added or there is no network, the connection error dialog is shown.
            if(TextUtils.isEmpty(dealer.getUrl())) {
                detailsUrl.setVisibility(View.GONE);
            } else {
                detailsUrl.setVisibility(View.VISIBLE);
                detailsUrl.setText(dealer.getUrl().toLowerCase());
                detailsUrl.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                            Util.startWebActivity(getActivity(), dealer.getUrl());

                        } else {
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                        }

                    }
                });
            }

            // The services container is cleared and refilled only when there are services.
            // Otherwise it is hidden.
            ArrayList<String> displayedServices = dealer.getDisplayListOfSupportedServices(activity);
            boolean servicesExist = displayedServices != null && !displayedServices.isEmpty();
            if(servicesExist) {
                detailsServices.removeAllViews();
                detailsServices.setVisibility(View.VISIBLE);
                for(String s : displayedServices) {
                    LinearLayout listItem = (LinearLayout) activity
                            .getLayoutInflater().inflate(R.layout.list_item_multiple_selection, detailsServices, false);
                    TextView databound = (TextView) listItem.findViewById(R.id.list_item_multiple_selection_text);
                    databound.setText(s);
                    detailsServices.addView(listItem);
                }
            }
            else {
                detailsServices.setVisibility(View.GONE);
            }

            int fcabrand = pelvizoApp.getCurrentBrand();
            // When the current brand value is 2 the schedule button is hidden. Every other brand
            // gets it.
            if(fcabrand == 2){
                detailsSchedule.setVisibility(View.GONE);
            } else {
                detailsSchedule.setVisibility(View.VISIBLE);
                detailsSchedule.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The modal gets null when the tapped dealer is the preferred one, and the
                        // tapped dealer in every other case. With preferred code A, tapping A
                        // gives null and tapping B gives B. With no preferred dealer, the tapped
                        // dealer is passed.
                        PelvizoDealer defaultDealerForModal = currentUser.getPreferredDealer();
                        if(defaultDealerForModal != null && (defaultDealerForModal == null || dealer.getDealerCode().equals(defaultDealerForModal.getDealerCode()))) {
                            defaultDealerForModal = null;
                        } else {
                            defaultDealerForModal = dealer;
                        }

                        // Only when the modal's checks pass does the parent's scheduleOSS run,
                        // through openMakeAppointment.
                        OSSModalUtil.scheduleAppointment(activity, pelvizoApp.getCurrentUser(), defaultDealerForModal, new OSSModalUtil.Callback() {
                            @Override
                            public void passedChecks() {
                                openMakeAppointment();
                            }
                        });
                    }
                });
            }

            // Opens the sheet fully once every part is bound.
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
        }
    }

    /**
     * The appointment goes to the details activity as the serialized string from
     * OSSApptInfo.serialize.
     */
    private void openAppointmentDetails(OSSApptInfo apptInfo, PelvizoDealer selectedDealer) {
        Intent intent = new Intent(getActivity(), OSSActivityApptDetails.class);
        intent.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(apptInfo));

        startActivity(intent);
    }

    private void openMakeAppointment() {

        callback.scheduleOSS();
    }

    //----------------------------------------------------------------------------------------------
    // Filters
    //----------------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_FILTER is handled. A cancelled result or missing data changes nothing.
        switch(requestCode) {
            case REQUEST_FILTER: {
                if(resultCode != Activity.RESULT_OK || data == null) {
                    return;
                }

                // The brand extra falls back to the current brand and is passed through
                // getDefBrandFromInt before being stored.
                filteredBrand = (FCABrandTools.getDefBrandFromInt(data.getIntExtra("more_activity_dealer_filter_arg_selected_brand",
                        pelvizoApp.getCurrentBrand())));

                filteredServicesList = data.getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services"); // May be null

                // An empty selection counts as no filter.
                if(filteredServicesList != null && filteredServicesList.size() <= 0) {
                    filteredServicesList = null;
                }

                // Reruns the last search from its stored center through the zip lookup. Before any
                // search, only the filter values and branding change.
                if(lastTypedLocationSearchLocation != null) {
                    getZipCodeForTypedLocationSearch(lastTypedLocationSearchLocation.latitude,
                                                     lastTypedLocationSearchLocation.longitude);
                }

                //rebrand location sheet
                int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

                locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));

                BrandedProgressGif gif = (BrandedProgressGif) locationsProgress.findViewById(R.id.location_search_progress_bar);
                gif.setBrand(brand);

                locationsAdapter.setBrand(brand);

                //rebrand details sheet
                setupDetailsSheet();

                break;
            }
        }
    }

    /**
     * Keeps a location only if it meets every selected service. With filters x and y, a location
     * that meets only x is left out. The caller must ensure filteredServicesList is non-null, and
     * null input gives an empty list.
     */
    private ArrayList<? extends PelvizoLocationInterface> buildFilteredList(ArrayList<? extends PelvizoLocationInterface> locations) {
        ArrayList<PelvizoLocationInterface> matchingLocations = new ArrayList<>();

        if(locations != null) {
            for(PelvizoLocationInterface i : locations) {
                boolean filterOut = false;

                for(Integer f : filteredServicesList) {
                    if(!i.meetsFilterRequirement(f)) {
                        filterOut = true;
                        break;
                    }
                }

                if(!filterOut) {
                    matchingLocations.add(i);
                }

            }
        }

        return matchingLocations;
    }

    @Override
    protected int getDetailsSheetLayout() {
        return R.layout.fragment_more_dealer_details;
    }

    /**
     * dealerOnGoBack is called by the toolbar back button and on a fatal error. scheduleOSS runs
     * after the scheduling modal's checks pass.
     */
    public interface DealerCallback {
        void dealerOnGoBack();
        void scheduleOSS();
    }

}
