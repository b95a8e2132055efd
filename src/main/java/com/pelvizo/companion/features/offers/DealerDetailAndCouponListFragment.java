/*
 * Finds dealers near a typed zip code, shows them as numbered map pins and a sliding list, and
 * loads the chosen dealer's coupons into a details sheet, where tapping a coupon opens a dialog
 * that can share it. onResume waits half a second and then calls runPageSetupTasks. That call
 * either opens the user's preferred dealer at once (favorite-dealer mode) or restores the normal
 * search screen. A typed search goes from runTypedLocationSearch to searchForDealers, whose
 * callback fills locationsAdapter and calls addTypedLocationsToMap. The fillTypedLocationDetails
 * override hands a dealer code to fillInDetailsSheet, which finds that dealer and requests its
 * coupons. Several lifecycle and callback methods read and reset the shared fields
 * inFavoriteDealerMode, filteredBrand, filteredServicesList and resumeHandler.
 */
package com.pelvizo.companion.features.offers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCABrandClient;
import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.brand.dealer.DealerData;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.data.dealer_coupon.DealerCouponResponse;
import com.obdaren.fcaclient.data.dealer_coupon.ListOfCouponResponse;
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
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.components.EnvironmentSwitcher;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.CompanyCarDialog;
import com.pelvizo.companion.util.CouponDialog;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.ActionSheetDealerDetailsForCoupon;
import com.pelvizo.companion.views.ActionSheetMultiPosition;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CollapsableView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment to show map of Dealer/Coupons within search Criteria.<br></br>
 * <p>
 * Shows search screen until user has entered search criteria<br></br>
 * After a location search, Shows list of dealers and map of corresponding location.<br></br>
 * Tapping on a location from list /Map shows Coupon of corresponding dealer.<br></br>
 * After tapping on Coupon from the list shows Coupon details with option to
 * share on external Sharing app.
 */

public class DealerDetailAndCouponListFragment extends SearchDealerListForCouponFragment implements MainActivity.NavigationDrawerListener, CouponListAdapter.CouponListAdapterCallback, CollapsableView.AnimatingCallback {

    /**
     * Passed as the request tag of the coupon request in fillInDetailsSheet. Every other request
     * in this class is tagged with getLoggingTag() instead.
     */
    public static final String TAG = DealerDetailAndCouponListFragment.class.getCanonicalName();

    /**
     * Request code that onActivityResult checks before it reads the filter result; results with
     * any other code are ignored.
     */
    public static final int REQUEST_FILTER = 1;
    /**
     * Set in onAttach by casting the host; code below relies on MainActivity-only calls such as
     * isStopped and askForLocationPermission.
     */
    MainActivity activity;
    PelvizoApp pelvizoApp;
    /**
     * Read once in onCreate and passed to the dealer search. The coupon request reads
     * pelvizoApp.getFCAEnvironment() instead.
     */
    int environment;
    /**
     * True while the page shows only the preferred dealer. While it is true, typed searches are
     * skipped, and dismissing the details sheet switches back to normal mode instead of just
     * showing the list.
     */
    boolean inFavoriteDealerMode;
    /**
     * Brand sent with each dealer search. onActivityResult replaces it with the filter's brand,
     * but onResume resets it to the app's current brand, so a filtered brand lasts only until the
     * next resume.
     */
    int filteredBrand;
    /**
     * Selected service filters. Null means no filter: onActivityResult turns an empty list into
     * null, so the other methods only need to test for null.
     */
    ArrayList<Integer> filteredServicesList;
    UserManagerInterface currentUser;
    /**
     * Holds the delayed tasks posted by onResume. onPause removes all of them, so neither page
     * setup nor the company-car dialog runs if the fragment pauses before its delay ends.
     */
    private final Handler resumeHandler = new Handler();

    /**
     * Builds a plain-text ACTION_SEND intent whose text is a web address carrying the dealer code
     * and the coupon id as query values.
     */
    private CouponDialog.CouponDialogCallback mCouponDialgoListener = new CouponDialog.CouponDialogCallback() {
        @Override
        public void onShareCoupon(ListOfCouponResponse coupon, String dealerCode) {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.pelvizo.com/jeep/en-us/service-coupons-and-offers.html?dealerCode="
                    + dealerCode + "&fuel=gasoline&couponId=" + coupon.id);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Pelvizo Offer");
            sendIntent.setType("text/plain");

            // A chooser with no title makes the system show the app picker every time, even when a
            // default sharing app is set.
            Intent shareIntent = Intent.createChooser(sendIntent, null);
            startActivity(shareIntent);

        }
    };

    /**
     * Called while a collapsible view inside the details sheet animates. If the view is opening,
     * the details content is scrolled to the view's top so the expanding part stays on screen; a
     * closing view leaves the scroll alone.
     */
    @Override
    public void viewAnimating(CollapsableView v, int height) {
        if (!v.isClosed()) {
            detailsSheet.scrollDetailsContent(0, v.getTop());
        }
    }

    /**
     * Buttons of the company-car dialog that onResume may show.
     */
    private CompanyCarDialog.CompanyCarDialogCallback mCompanyCarDialogListener = new CompanyCarDialog.CompanyCarDialogCallback() {

        @Override
        public void onSelectAnotherVehicleClick() {
            // Opens the garage screen with the same slide-up animation that the drawer items use.
            Intent mIntent = new Intent(activity, YourGarageActivity.class);
            startActivity(mIntent);
            activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
        }

        @Override
        public void onContinueToCouponClick() {
        }

        @Override
        public void onDashboardClick() {
            // Switches the main activity to navigation tab 1, using the dashboard fragment tag.
            NavigationUtil.goToNavigationTab(1, "tag_fragment_dashboard_home", activity, false);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast fails for any other host. It is rethrown with a plain message so the wrong
            // hosting is reported here rather than at a later use of activity.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        environment = PelvizoApp.getInstance().getEnvironment();
        currentUser = pelvizoApp.getCurrentUser();
        // Favorite-dealer mode starts whenever the user has a preferred dealer, whether or not a
        // search was made earlier.
        inFavoriteDealerMode = (currentUser.getPreferredDealer() != null);
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    /**
     * Fragments will sometimes be resumed after being paused or minimized.  Set up any post-pause initialization tasks here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Both values are read again on each resume, so changes made on other screens while this
        // one was paused are picked up. This also drops any brand chosen in the filter screen.
        filteredBrand = pelvizoApp.getCurrentBrand();
        inFavoriteDealerMode = (currentUser.getPreferredDealer() != null);

        // This won't be thesame dealer.
        if (!inFavoriteDealerMode) {
            // With no last details, runPageSetupTasks falls back to the locations sheet instead of
            // reopening details for a dealer from an earlier visit.
            lastTypedLocationDetailsViewed = null;
        }


        // Do the actual page tasks after 0.5sec.
        resumeHandler.postDelayed(new Runnable() {
            public void run() {
                runPageSetupTasks();
            }
        }, 500);
        // The company-car dialog appears 3000 ms after resume, only for a company car whose brand
        // is not 2. Because it also goes through resumeHandler, leaving the page within three
        // seconds cancels it.
        if (currentUser.getCurrentVehicle()!= null && currentUser.getCurrentVehicle().isCompanyCar()
                && currentUser.getCurrentVehicle().getBrand() != 2) {
            resumeHandler.postDelayed(new Runnable() {
                public void run() {
                    CompanyCarDialog companyCarDialog = new CompanyCarDialog(activity, mCompanyCarDialogListener);
                    companyCarDialog.show();
                }
            }, 3000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pelvizoFragmentCallback.hideFullPageProgress(null);
        // Passing a null token removes every callback and message that resumeHandler holds,
        // covering both tasks posted in onResume.
        resumeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Method to run all proper action for this method.
     * Overridden the super method to handle in section.
     */
    @Override
    protected void runPageSetupTasks() {
        // In favorite mode the preferred dealer opens without animation. Otherwise the details
        // sheet is reopened only when it was last visible and a location is remembered; in every
        // other case the search list is shown.
        if (inFavoriteDealerMode) {
            setInFavoriteDealerMode(false);
        } else {
            setInNormalMode();

            // Show the details sheet if it was visible when the user last left
            if (currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE && lastTypedLocationDetailsViewed != null) {
                showDetailsSheet(lastTypedLocationDetailsViewed, false);
            } else {
                showLocationsSheet(false);
            }

        }


    }

    @Override
    protected void onReceiveUserDataChangeEvent() {
        // Replaces the cached user, so later reads of the preferred dealer and vehicle use the new
        // data.
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onFatalError() {
         pelvizoFragmentCallback.goBack();
    }

    /**
     * Tracks the page view and attaches the toolbar and details sheet listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Sends the page-view analytics event with the offers section and subsection.
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionOffers");
        data.put("subsection", "subSectionOffers");
        AnalyticsUtil.adobeTrackAction("subsection", data);

        // Cancel pending OSS requests made under this fragment's tag.
        FCAOSSClient fcaossClient = FCAOSSClient.getInstance();
        // Cancels OSS requests already made under this fragment's logging tag before the page sets
        // itself up.
        fcaossClient.cancelAllRequests(getActivity(), getLoggingTag());

        // Set up the page back button
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before going back, so it does not stay open over the
                // previous screen.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                pelvizoFragmentCallback.goBack();
            }
        });

        // The hamburger icon is shown with a null listener.
        pelvizoFragmentCallback.showToolbarHamburgerIcon(true, getString(R.string.hamburger_icon), null);

        // Decides what dismissing the details sheet does. From favorite mode it switches to normal
        // mode, hides the details and shows the search list; in normal mode it just shows the list
        // again.
        detailsSheet.setDismissListener(new ActionSheetDealerDetailsForCoupon.Listener() {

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

        // Cancels dealer searches, OSS requests and user-manager callbacks under the logging tag,
        // and only then calls super.onStop.
        log("canceling all requests");
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        super.onStop();
    }



    @Override
    protected void setupLocationsSheet() {

        // After the superclass builds the sheet, the progress GIF, the close button text colour
        // and the list adapter are styled for the current vehicle's brand. onActivityResult
        // repeats the same styling.
        super.setupLocationsSheet();

        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        ((BrandedProgressGif) locationsProgress.findViewById(R.id.location_search_progress_bar)).setBrand(brand);
        locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
        locationsAdapter.setBrand(brand);


    }

    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        // The filtered typed list is used exactly when a service filter is set.
        return filteredServicesList != null;
    }

    @Override
    protected void runTypedLocationSearch(TypedLocationSearchParameters params) {

        // No search runs in favorite mode or when the zip code is null or empty; TextUtils.isEmpty
        // covers both cases.
        if (!inFavoriteDealerMode && !TextUtils.isEmpty(params.getZipCode())) {
            searchForDealers(params.getZipCode());
        }
    }

    @Override
    protected void cancelSearch() {
        // Cancels only requests made through FCABrandClient, which include the dealer search.
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    /**
     * Only sets the flag when there is no preferred dealer. With one, it sets the toolbar, moves
     * the map to the dealer's coordinates (stored as strings and converted by Util), shows that
     * single pin and opens the dealer's details sheet.
     */
    private void setInFavoriteDealerMode(boolean animate) {

        inFavoriteDealerMode = true;

        PelvizoDealer favorite = currentUser.getPreferredDealer();
        if(favorite != null){

            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.your_pelvizo_offer), getString(R.string.your_pelvizo_offer_heading), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

            // Move the map to the favorite dealer location.
            moveMapToPosition(true, LOCATION_DETAIL_ZOOM, Util.getDoubleCoordinateFromString(favorite.getLatitude()), Util.getDoubleCoordinateFromString(favorite.getLongitude()));

            // A one-item list makes addTypedLocationsToMap clear every other marker. Since this is
            // the preferred dealer, its pin gets the star icon.
            ArrayList<PelvizoLocationInterface> favoriteList = new ArrayList<PelvizoLocationInterface>();
            favoriteList.add(favorite);
            addTypedLocationsToMap(favoriteList);
            showDetailsSheet(favorite, animate);
        }
    }

    private void setInNormalMode() {

        // The toolbar is set the same way as in favorite mode; only the flag differs.
        inFavoriteDealerMode = false;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.your_pelvizo_offer), getString(R.string.your_pelvizo_offer_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
    }

    private void transitionFavoriteDealerToNormalMode(boolean animate) {

        // The flag is cleared first, so later dismiss and resume logic sees normal mode while the
        // sheets move.
        setInNormalMode();

        // Reset the details sheet and show the location search screen
        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);
        showLocationsSheet(animate);
    }
    /**
     * Requests dealers within TYPED_LOCATION_SEARCH_RADIUS of the zip code for filteredBrand. The
     * request is tagged with getLoggingTag(), so cancelSearch and onStop can cancel it. The
     * callbacks run start first, then success or failure, then complete.
     */
    private void searchForDealers(String zipcode) {
        Log.d("SearchDealer", "called");
        FCABrandClient.getDealers(environment, activity, getLoggingTag(),
                zipcode,
                TYPED_LOCATION_SEARCH_RADIUS,
                filteredBrand,
                new FCAAsyncCallback<GetDealersData, FCAClientException>() {

                    @Override
                    public void start() {
                            Log.d("SearchDealer", "start");
                            // The start callback switches to the typed list and shows progress at
                            // the med sheet position. complete moves the sheet to max.
                            switchLocationListToTyped();

                            // Show the progress bar.
                            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                            locationsList.setVisibility(View.GONE);
                            locationsProgress.setVisibility(View.VISIBLE);
                            locationNotFoundWrapper.setVisibility(View.GONE);
                            SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                        }

                        @Override
                        public void success(GetDealersData data) {

                        Log.d("SearchDealer", "Success");
                            // A response without a geo center is handled like a failure: the list
                            // is cleared, the dealer count is hidden and the typed list is still
                            // shown.
                            if (data.getGeoCenterLatitude() != null && data.getGeoCenterLongitude() != null) {

                                ArrayList<PelvizoLocationInterface> nearbyLocations =
                                        new ArrayList<PelvizoLocationInterface>();

                                // A missing or empty dealer list gives an empty nearbyLocations,
                                // so the screen shows a count of 0 and no pins.
                                if (data.getDealer() != null && data.getDealer().size() > 0) {

                                    for (DealerData dealer : data.getDealer()) {
                                        nearbyLocations.add(PelvizoDealer.makePelvizoDealer(dealer));
                                    }
                                }
                                // Check for activity null to prevent crash.
                                if (activity != null && !activity.isStopped()) {
                                    locationsProgress.setVisibility(View.GONE);

                                    // Update the lists and map
                                    locationsAdapter.setTypedLocations(nearbyLocations, new LatLng(Double.valueOf(data.getGeoCenterLatitude()), Double.valueOf(data.getGeoCenterLongitude())));
                                    mDealerCount.setText(String.format(Locale.US, "%d %s", nearbyLocations.size(), " Dealer Near"));
                                    mDealerCount.setVisibility(View.VISIBLE);

                                    // With a service filter, the adapter keeps both lists and the
                                    // count shows the filtered size. For example, 5 dealers of
                                    // which 2 offer every selected service show "2 Dealer Near",
                                    // and the map is drawn from the adapter's filtered list.
                                    if (filteredServicesList != null) {
                                        ArrayList<? extends PelvizoLocationInterface> filteredTypedLocations = new ArrayList<PelvizoLocationInterface>();
                                        filteredTypedLocations = buildFilteredList(locationsAdapter.getTypedLocations(false));
                                        locationsAdapter.setTypedLocationsFiltered(filteredTypedLocations);
                                        mDealerCount.setText(String.format(Locale.US, "%d %s", filteredTypedLocations.size(), "Dealer Near"));
                                        mDealerCount.setVisibility(View.VISIBLE);
                                        addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                                    } else {
                                        addTypedLocationsToMap(nearbyLocations);
                                    }

                                    // Called again here, after the adapter has its new data.
                                    switchLocationListToTyped();

                                    // The search center and map zoom are kept so onActivityResult
                                    // can search the same area again after the filters change.
                                    lastTypedLocationSearchLocation = new LatLng(Double.valueOf(data.getGeoCenterLatitude()), Double.valueOf(data.getGeoCenterLongitude()));
                                    if (map != null) {
                                        lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                                    }
                                }
                            } else {
                                // Empty result: no dealers, no count, typed list shown.
                                locationsProgress.setVisibility(View.GONE);
                                locationsAdapter.setTypedLocations(null, null);
                                mDealerCount.setVisibility(View.GONE);
                                switchLocationListToTyped();
                            }
                        }


                        @Override
                        public void failure(FCAClientException e) {
                            Log.d("SearchDealer", "failed");
                            // A failed search shows the same empty state as a response without a
                            // center.
                            locationsProgress.setVisibility(View.GONE);
                            locationsAdapter.setTypedLocations(null, null);
                            mDealerCount.setVisibility(View.GONE);
                            switchLocationListToTyped();
                        }

                        @Override
                        public void complete() {
                            // Runs after success or failure alike, so the locations sheet ends at
                            // its max position whatever the result.
                            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                        }
                    });
            }

    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList<? extends PelvizoLocationInterface> typedLocations) {

        // Without a map nothing changes, not even the existing markers.
        if (map == null) {
            return;
        }

        // Remove any markers that might already exist in the map
        removeAllMapMarkers();

        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (typedLocations == null || typedLocations.isEmpty() || currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        int brand = currentUser.getCurrentVehicle().getBrand();
        PelvizoDealer preferredDealer = currentUser.getPreferredDealer();
        PelvizoLocationInterface preferredDealerLocation = null;
        // One options object is reused. Each addMarker call takes the position and icon set just
        // before it.
        MarkerOptions options = new MarkerOptions();

        // Pins are numbered by list index plus one, so they match the list order. The preferred
        // dealer keeps its index slot: if it sits at index 1, the other pins read 1, 3, 4 and so
        // on.
        for (int i = 0; i < typedLocations.size(); i++) {

            PelvizoLocationInterface location = typedLocations.get(i);
            // The preferred dealer is matched by dealer code against the location id, ignoring
            // case. Its pin is drawn after the loop with a star icon.
            if (preferredDealer != null && preferredDealer.getDealerCode().equalsIgnoreCase(location.getLocationId())) {
                preferredDealerLocation = location;
            } else {

                // Build the map Marker and add it to the Map and internal listings

                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(generateMarker(brand, i+1));

                options.position(
                        new LatLng(location.getLocationLatitude(), location.getLocationLongitude()));
                options.icon(markerIcon);

                Marker locationMarker = map.addMarker(options);
                // Markers are stored by location id and location ids by marker, so a list tap can
                // find its pin and a pin tap can find its location.
                markersByLocationId.put(location.getLocationId(), locationMarker);
                locationIdsByMarker.put(locationMarker, location.getLocationId());
            }
        }

        if (preferredDealerLocation != null) {
            // The star pin is added after all numbered pins, using the current vehicle's brand.
            BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand()));

            options.position(
                    new LatLng(preferredDealerLocation.getLocationLatitude(), preferredDealerLocation.getLocationLongitude()));
            options.icon(markerIcon);

            Marker locationMarker = map.addMarker(options);
            markersByLocationId.put(preferredDealerLocation.getLocationId(), locationMarker);
            locationIdsByMarker.put(locationMarker, preferredDealerLocation.getLocationId());
        }
    }

    @Override
    protected void showDetailsSheet(PelvizoLocationInterface details, boolean animate) {

        super.showDetailsSheet(details, animate);
        // The toolbar's right icon is hidden whenever the details sheet opens.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
    }

    @Override
    protected void showLocationsSheet(boolean animate) {

        super.showLocationsSheet(animate);
        // The right icon stays hidden on the locations sheet as well.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);

    }

    @Override
    protected void fillTypedLocationDetails(String dealerCode, String dealerLocationSequence) {
        // Fill out the details section for the tapped location

        fillInDetailsSheet(dealerCode);

    }

    /**
     * Sets the sheet heights, puts the coupon list in the sheet and finds the dealer. If the code
     * matches the preferred dealer, that dealer is used and favorite mode turns on. Otherwise the
     * dealer is looked up in the adapter's unfiltered typed list. It returns without a request
     * when there is no vehicle, the list is empty or the dealer is not found.
     */
    protected void fillInDetailsSheet(String dealerCode) {

        Resources r = getActivity().getResources();
        detailsSheet.setPositionHeights(r.getDimensionPixelSize(R.dimen.action_sheet_location_detail_minheight),
                r.getDimensionPixelSize(R.dimen.action_sheet_location_detail_medheight),
                r.getDimensionPixelSize(R.dimen.action_sheet_location_detail_fullheight));
        detailsSheet.setStartingPosition(ActionSheetMultiPosition.SHEET_MIN);


        // The coupon adapter is created once for the sheet and reused; each successful load clears
        // it first.
        if (detailsSheet.mCouponAdapter == null) {
            detailsSheet.mCouponAdapter = new CouponListAdapter(getContext(), this);
        }
        detailsSheet.mCouponList.setAdapter(detailsSheet.mCouponAdapter);

        // The coupon list is set as the sheet's scrolling child.
        detailsSheet.setScrollingChild(detailsSheet.mCouponList);

        if (currentUser == null || currentUser.getCurrentVehicle() == null) {
            return;
        }

        // This comparison of the dealer code is case-sensitive.
        boolean isFavoriteDealer = (currentUser.getPreferredDealer() != null && currentUser.getPreferredDealer().getDealerCode().equals(dealerCode)) ? true : false;
        PelvizoDealer  dealer = null;
        if (!isFavoriteDealer) {
           // Get Selected Dealer from Location Adapter
            if (locationsAdapter != null && locationsAdapter.getTypedLocations(false) != null && locationsAdapter.getTypedLocations(false).size() > 0) {

                for (PelvizoLocationInterface l : locationsAdapter.getTypedLocations(false)) {
                    if (l.getLocationId().equals(dealerCode)) {
                        // Entries in the typed list must be PelvizoDealer for this cast to succeed.
                        dealer = (PelvizoDealer) l;
                        break;
                    }
                }
            }else{
                return;
            }
        } else {
           //Is Favourite Dealer
           dealer = currentUser.getPreferredDealer();
            // Turning favorite mode on here means that dismissing these details runs
            // transitionFavoriteDealerToNormalMode.
            inFavoriteDealerMode = true;
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.your_pelvizo_offer), getString(R.string.your_pelvizo_offer_heading), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        }


        // A code missing from the typed list gives a null dealer and no coupon request.
        if (dealer == null )
            return;

        // Requests the dealer's coupons, tagged with TAG.
        FCABrandClient.getDealerCoupons(getContext(),pelvizoApp.getFCAEnvironment(),TAG,dealerCode,new FCAAsyncCallback<DealerCouponResponse, FCAClientException>() {
            @Override
            public void start() {

                // The details sheet goes to max at once. The locations sheet drops to min half a
                // second later, without animation.
                detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);

                // A fresh Handler is used here, so onPause does not remove this task.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, false);
                    }
                }, 500);

                // The list and the empty message are hidden, and a progress bar tinted for the
                // vehicle's brand is shown until a result arrives.
                detailsSheet.mCouponList.setVisibility(View.GONE);
                detailsSheet.mProgressBar.setBrand(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand());
                detailsSheet.mCouponListProgressBar.setVisibility(View.VISIBLE);
                detailsSheet.mCouponNotFoundContainer.setVisibility(View.GONE);

                // Hide the keyboard before dismissing the location sheet
                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);

            }

            @Override
            public void success(DealerCouponResponse data) {
                if (data != null) {
                    Log.d("DealerCoupon",data.toString());
                    // Coupons are shown only when the response holds at least one. A null
                    // response, null couponResponses or an empty list all show the not-found
                    // container.
                    if (data.couponResponses != null && data.couponResponses.listOfCouponResponse.size() != 0) {
                        detailsSheet.mCouponListProgressBar.setVisibility(View.GONE);
                        detailsSheet.mCouponNotFoundContainer.setVisibility(View.GONE);
                        detailsSheet.mCouponList.setVisibility(View.VISIBLE);
                        // Clearing first means coupons from the previously viewed dealer never mix
                        // with the new ones.
                        detailsSheet.mCouponAdapter.clear();
                        detailsSheet.mCouponAdapter.setCouponList(data.couponResponses.listOfCouponResponse,dealerCode);
                    } else {
                        detailsSheet.mCouponList.setVisibility(View.GONE);
                        detailsSheet.mCouponListProgressBar.setVisibility(View.GONE);
                        detailsSheet.mCouponNotFoundContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    detailsSheet.mCouponList.setVisibility(View.GONE);
                    detailsSheet.mCouponListProgressBar.setVisibility(View.GONE);
                    detailsSheet.mCouponNotFoundContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(FCAClientException error) {
                // A failure shows the same not-found state as an empty response.
                Log.d("DealerCoupon",error.toString());
                detailsSheet.mCouponList.setVisibility(View.GONE);
                detailsSheet.mCouponListProgressBar.setVisibility(View.GONE);
                detailsSheet.mCouponNotFoundContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void complete() {
                // The details sheet is moved to max again once the request finishes.
                detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
            }
        });
    }


    @Override
    public void onDeviceLocationAcquired(){

        // Logs the event; all handling is left to the superclass.
        log("OnDeviceLocationAcquired");
        super.onDeviceLocationAcquired();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_FILTER) {
            // A cancelled filter screen or a result without data leaves the current filters
            // unchanged.
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }

            // The brand extra defaults to the app's current brand and is mapped through
            // FCABrandTools.getDefBrandFromInt before it is stored.
            filteredBrand = FCABrandTools.getDefBrandFromInt(data.getIntExtra("more_activity_dealer_filter_arg_selected_brand" ,pelvizoApp.getCurrentBrand()));
            filteredServicesList = data.getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services");
            // An empty service list becomes null, so shouldUseFilteredTypedLocations reports no
            // filter.
            if (filteredServicesList != null && filteredServicesList.size() <= 0) {
                filteredServicesList = null;
            }

            // The center of the last search is handed to getZipCodeForTypedLocationSearch. Nothing
            // is searched when there has been no search yet.
            if (lastTypedLocationSearchLocation != null) {
                // Refilter the previous typed location search result
               getZipCodeForTypedLocationSearch(lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
            }
            // The views are restyled for the current vehicle's brand, not for the filtered brand.
            int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
            locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
            ((BrandedProgressGif) locationsProgress.findViewById(R.id.location_search_progress_bar)).setBrand(brand);
            locationsAdapter.setBrand(brand);

        }



    }
    /**
     * Keeps a location only if it meets every selected service. For example, with filters [A, B],
     * a dealer meeting only A is dropped. A null input gives an empty list. filteredServicesList
     * must be non-null; success only calls this method when it is.
     */
    private ArrayList<? extends PelvizoLocationInterface> buildFilteredList(ArrayList<? extends PelvizoLocationInterface> unfilteredLocations) {

        ArrayList<PelvizoLocationInterface> filteredList = new ArrayList<PelvizoLocationInterface>();
        if (unfilteredLocations != null) {
            for (PelvizoLocationInterface location : unfilteredLocations) {

                boolean shouldFilterOutLocation = false;
                for (Integer filterItem : filteredServicesList) {

                    if (!location.meetsFilterRequirement(filterItem)) {
                        shouldFilterOutLocation = true;
                        break;
                    }
                }

                if (!shouldFilterOutLocation) {
                    filteredList.add(location);
                }
            }
        }
        return filteredList;
    }


    @Override
    public void onCouponClick(ListOfCouponResponse couponResponse, String dealerCode) {

        // The category is compared with the featured-service string, ignoring case, to choose
        // between featured and dealer coupon events. Each event also records the coupon id.
        if(couponResponse.category.equalsIgnoreCase(getString(R.string.featured_service)))
        {
            AnalyticsUtil.adobeTrackAction("featuredCouponSelect","featuredCouponSelect", "default", null);

            PropsAndEvars evars = new PropsAndEvars();
            evars.addBothEvarAndProp("featuredCouponId", "Featured coupon | " + couponResponse.id);
            AnalyticsUtil.adobeTrackAction("featuredCouponId", evars);
        }
        else
        {
            AnalyticsUtil.adobeTrackAction("dealerCouponSelect","dealerCouponSelect", "default", null);

            PropsAndEvars evars = new PropsAndEvars();
            evars.addBothEvarAndProp("dealerCouponId", "coupon id: " + couponResponse.id);
            AnalyticsUtil.adobeTrackAction("dealerCouponId", evars);
        }
        // The dialog gets the share callback, so sharing from it builds the chooser intent above.
        CouponDialog couponDialog = new CouponDialog(getContext(), mCouponDialgoListener, couponResponse, dealerCode);
        couponDialog.show();
    }


    /**
     * Draws a numbered pin bitmap. It inflates the marker layout with no parent, writes the
     * position number, sets the brand's pin as background, measures and lays out the view, and
     * copies its drawing cache. It returns null when no cache could be built.
     */
    public Bitmap generateMarker(int brand, int position){
        View marker = null;
        Bitmap markerImage = null;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        marker = inflater.inflate(R.layout.google_map_marker, null);

        if(marker != null){
            TextView textView = (TextView)marker.findViewById(R.id.txv_google_map_marker);
            textView.setText(String.valueOf(position));

            textView.getPaddingTop();
            textView.getPaddingLeft();
            textView.getPaddingRight();
            textView.getPaddingBottom();
            // The background comes from the brand, so pins follow the current vehicle's colours.
            textView.setBackgroundResource(BrandUtil.getBrandMapPin(brand));
            marker.setDrawingCacheEnabled(true);

            // Measure the marker at its natural size, since it has no parent.
            marker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            marker.layout(0, 0, marker.getMeasuredWidth(), marker.getMeasuredHeight());

            // Render the view into its drawing cache
            marker.buildDrawingCache(true);

            if(marker.getDrawingCache() != null){
                // Generate a bitmap from the drawing cache.
                markerImage = Bitmap.createBitmap(marker.getDrawingCache());
                if(markerImage != null)
                    marker.setDrawingCacheEnabled(false);
                return markerImage;
            }
            Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
        }
        Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");

        return null;
    }

    @Override
    public void getClickedNavigationDrawerItem(int position) {

        // Every drawer item waits 300 ms before acting. Each uses a fresh Handler, so these tasks
        // survive onPause.
        switch (position){

            case 0: //Garage
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, YourGarageActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 1: //My Location
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Asks the host activity for location permission, passing 0.
                        activity.askForLocationPermission(0);
                    }
                }, 300);
                break;
            case 2: //Account
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, YourAccountActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 3: //Company Car
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, CompanyCarActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 4: //Fingerprint
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, FingerprintAuthenticationActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 5: //FAQ
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, FAQActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;
            case 6: //Customer Care
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent(activity, CustomerCareActivity.class);
                        intent.putExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 7: //Document to Accident Activity
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, DocumentAccidentActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            case 8: //UConnect Activity
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, UConnectActivity.class);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;

            case 9: //Legal
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, LegalInfoActivity.class);
                        mIntent.putExtra("fragment_type_legal_info", true);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);

                    }
                }, 300);
                break;

            case 10: //privacy
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Intent mIntent = new Intent(activity, LegalInfoActivity.class);
                        mIntent.putExtra("fragment_type_privacy", true);
                        startActivity(mIntent);
                        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
                    }
                }, 300);
                break;

            // Position 11 only posts an empty task.
            case 11:
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                    }
                }, 300);
                break;

            case 12: //Sign out
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        // A signed-in user must confirm in a dialog before sign-out; a guest user
                        // is signed out at once.
                        if (!pelvizoApp.getCurrentUser().isGuestUser()) {

                            //user is not in Guest mode
                            AlertDialogUtil.showDefaultDialog(
                                    getActivity(),
                                    R.string.SignOut_Title,
                                    R.string.SignOut_Body,
                                    R.string.SignOut_Title,
                                    R.string.App_Button_Cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // The sign-out analytics event is sent before
                                            // signOutToLanding leaves the page.
                                            ArrayMap<String, String> data = new ArrayMap<String, String>();
                                            data.put("section", "sectionOptions");
                                            data.put("subsection", "subSectionSignOut");
                                            AnalyticsUtil.adobeTrackAction("subsection", data);
                                            NavigationUtil.signOutToLanding(getActivity());
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }
                            );
                        } else {
                            NavigationUtil.signOutToLanding(getActivity());
                        }
                    }
                }, 300);
                break;

            case 13: //Environment switcher
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The environment switcher opens without the slide-up animation used by
                        // the other items.
                        Intent mIntent = new Intent(getActivity(), EnvironmentSwitcher.class);
                        startActivity(mIntent);
                    }
                }, 300);
                break;
        }
    }

    @Override
    protected int getDetailsSheetLayout()
    {
        // Returns the layout used for the details sheet; here it holds the coupon list that
        // fillInDetailsSheet fills.
        return R.layout.fragment_dealer_coupons_list;
    }

}
