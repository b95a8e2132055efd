/*
 * Shows a map with bottom sheets for finding dealers by zip code, opening one dealer's details and
 * setting or clearing the preferred dealer, on top of the location search base class. When the
 * user has a preferred dealer, the fragment starts in favorite-dealer mode: it centers the map on
 * that dealer and opens its details sheet. Otherwise it runs in normal mode, where a typed zip
 * search calls the brand client, turns the results into PelvizoDealer objects, filters them by the
 * required services and draws numbered pins. Choosing a location loads the dealer's extra details
 * and then fills the details sheet with its actions. The filter activity returns a brand and a
 * service list through onActivityResult, which reruns the search; the mode flag, the filter fields
 * and the base class's sheets and adapter carry state between these paths.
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
import com.pelvizo.companion.features.more.dealer.MoreActivityDealerFilter;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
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
 * Receives CollapsableView animation callbacks so that an opening section inside the details sheet
 * scrolls into view.
 */
public class OssSearchDealerFragmentNew extends OssLocationSearchFragmentNew implements CollapsableView.AnimatingCallback
{
    /**
     * Implemented by the host; the fragment only ever obtains it by assigning the
     * YourDealerActivity it is attached to, in onViewCreated.
     */
    public interface OssSearchDealerListener
    {
        /**
         * Called when the Book Now action is allowed for a dealer, so the host can continue to
         * vehicle selection for that dealer.
         */
        void openSelectVehicleViaDealerDetail(PelvizoDealer dealer);
    }

    /**
     * Boolean argument; when true, onCreate starts with a service filter that holds service id 0
     * and logs a default filter analytics action.
     */
    public static final String ARG_ENABLE_PUDO_FILTER = "pudo_filter";
    /**
     * Boolean argument; when true, the fragment starts in normal search mode even if the user
     * already has a preferred dealer.
     */
    public static final String ARG_START_DEALER_SEARCHING = "start_dealer_searching";

    /**
     * Request code for the filter activity started from the toolbar filter icon; onActivityResult
     * handles only this code.
     */
    public static final int REQUEST_FILTER = 1;

    // Custom analytics tagging
    private static final String TAG_FAV_DEALER = "Favorite Dealer";

    /**
     * Host activity, set in onAttach. It is used as the Context for drawables, inflaters and
     * client calls, and its isStopped() state decides whether async results are still applied to
     * the views.
     */
    YourDealerActivity activity;

    // Dealer details
    TextView detailsAddress;
    /**
     * Shows the phone number picked by the fallback order in fillInDetailsSheetFinish; hidden when
     * that order finds no number.
     */
    TextView detailsPhone;
    /**
     * Shows the dealer website in lower case; a tap opens it only while attached and online.
     */
    TextView detailsUrl;
    /**
     * Hidden while the dealer's first detail load runs and shown again when that load completes.
     */
    View detailsContent;
    /**
     * Spinner shown in place of detailsContent during the dealer's first detail load.
     */
    BrandedProgressGif detailsProgress;

    /**
     * Holds one row per supported service; rebuilt on every fill, so rows from an earlier dealer
     * do not remain.
     */
    CollapsableView detailsServices;
    /**
     * Sales and service hour containers get a fresh HourDisplay on each fill, or are hidden when
     * the dealer has no hours of that kind.
     */
    CollapsableView dealerSalesHoursContainer;
    CollapsableView dealerServiceHoursContainer;

    /**
     * Tapping it opens directions to the dealer through Util.launchGoogleMaps.
     */
    LinearLayout detailsDirectionsButton;
    ImageView detailsDirectionsIcon;
    TextView detailsDirectionsText;

    /**
     * appointmentContent holds one row per existing appointment, and appointmentWrapper shows or
     * hides that whole block.
     */
    LinearLayout appointmentContent;
    LinearLayout appointmentWrapper;

    /**
     * Action buttons that take their colors from the current vehicle's brand; the coupon button is
     * always hidden in setupDetailsSheet.
     */
    BrandedCommandButton detailsCall;
    BrandedCommandButton detailsCoupons;
    /**
     * Shows whether the dealer is the preferred one, and toggles that state when tapped.
     */
    BrandedCommandButton detailsSetFavorite;

    /**
     * Starts booking. It is visible only when the dealer supports OSS and the brand and
     * appointment-count checks in fillInDetailsSheetFinish pass.
     */
    CallToActionButton mBtnBookNow;

    // Fragment state
    OssSearchDealerListener callback;
    /**
     * True while the page centers on the user's preferred dealer. It decides what dismissing the
     * details sheet does and whether typed searches run.
     */
    boolean inFavoriteDealerMode;

    // State from user/brand
    UserManagerInterface currentUser;
    PelvizoApp pelvizoApp;
    /**
     * Environment value passed to FCABrandClient.getDealers; it is read once in onCreate.
     */
    int environment;

    // Pre-population
    int filteredBrand;
    /**
     * Service ids that a dealer must all support to be listed. Null means no filter; an empty list
     * returned by the filter activity is turned back into null.
     */
    ArrayList<Integer> filteredServicesList;

    /**
     * When a collapsible section in the details sheet opens, scrolls the sheet so that the
     * section's top edge sits at the top of the visible area; closing a section does not scroll.
     */
    @Override
    public void viewAnimating(CollapsableView view, int contentHeight)
    {
        if(!view.isClosed())
        {
            detailsSheet.scrollDetailsContent(0, view.getTop());
        }
    }

    /**
     * Requires a YourDealerActivity host and rethrows a failed cast with a clear message, because
     * later code calls methods that only that class has (isStopped, onBackPressed, the listener).
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            activity = (YourDealerActivity)context;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    /**
     * Reads the user and environment state and chooses the starting mode: favorite mode when a
     * preferred dealer exists, unless ARG_START_DEALER_SEARCHING forces normal mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        environment = PelvizoApp.getInstance().getEnvironment();
        currentUser = pelvizoApp.getCurrentUser();
        inFavoriteDealerMode = currentUser.getPreferredDealer() != null;

        // Check fragment arguments
        if(getArguments() != null)
        {
            if(getArguments().getBoolean(ARG_START_DEALER_SEARCHING, false))
            {
                inFavoriteDealerMode = false;
            }
            if(getArguments().getBoolean(ARG_ENABLE_PUDO_FILTER, false))
            {
                // Add the pre-population filter
                filteredServicesList = new ArrayList<Integer>();
                filteredServicesList.add(0);
                AnalyticsUtil.adobeTrackAction("dealerSearchFilter", "dealerSearchFilter", "default", null);
            }
        }
        // The brand filter always starts from the app's current brand; the service filter is set
        // here only by the pickup filter argument.
        filteredBrand = pelvizoApp.getCurrentBrand();
    }

    /**
     * Hides any full-page progress from a favorite change that is still running, so it does not
     * stay on screen after the fragment is left.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        pelvizoFragmentCallback.hideFullPageProgress(null);
    }

    /**
     * Sets the starting state of the sheets. Favorite mode shows the preferred dealer. Normal mode
     * reopens the details of the last viewed typed location if the details sheet was not gone, and
     * shows the list otherwise.
     */
    @Override
    protected void runPageSetupTasks()
    {
        // Check to see if we should be in favorite dealer mode
        if(inFavoriteDealerMode)
        {
            // false here means the details sheet opens without transitioning from its current
            // position.
            setInFavoriteDealerMode(false);
        }
        else
        {
            setInNormalMode();

            if(currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE && lastTypedLocationDetailsViewed != null)
            {
                showDetailsSheet(lastTypedLocationDetailsViewed, false);
            }
            else
            {
                showLocationsSheet(false);
            }
        }
    }

    /**
     * Refreshes the cached user, so that the preferred-dealer and guest checks use the latest user
     * data.
     */
    @Override
    protected void onReceiveUserDataChangeEvent()
    {
        currentUser = pelvizoApp.getCurrentUser();
    }

    /**
     * A fatal error in the base class leaves the page through the host's back navigation.
     */
    @Override
    protected void onFatalError()
    {
        pelvizoFragmentCallback.goBack();
    }

    /**
     * Logs the section view, sets up the back button and the details-sheet dismiss behaviour, and
     * makes the host the listener for booking.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionYourDealer");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        // Clears OSS requests still pending under this fragment's logging tag before the new view
        // starts issuing requests.
        FCAOSSClient.getInstance().cancelAllRequests(getActivity(), getLoggingTag());

        // The host activity doubles as the listener, so openMakeAppointment reaches
        // YourDealerActivity.
        callback = activity;
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
        {
             @Override
             public void onClick(View view)
             {
                 // The keyboard is hidden before going back, so it does not stay open over the
                 // previous screen.
                 SoftwareKeyboardUtil.hideSoftwareKeyboard(OssSearchDealerFragmentNew.this.getActivity());
                 activity.onBackPressed();
             }
        });
        // Dismissing details in favorite mode leaves that mode and shows the search list, because
        // favorite mode has no list to return to; in normal mode it just returns to the list.
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener()
        {
            @Override
            public void onLocationDetailsDismissed()
            {
                if(inFavoriteDealerMode)
                {
                    transitionFavoriteDealerToNormalMode(true);
                }
                else
                {
                    showLocationsSheet(true);
                }
            }
        });
    }

    /**
     * Cancels every request tagged with this fragment's logging tag on the brand client, the OSS
     * client and the user manager, so that their callbacks do not update views after the fragment
     * stops.
     */
    @Override
    public void onStop()
    {
        log("canceling all requests");

        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
        FCAOSSClient.getInstance().cancelAllRequests(getContext(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());

        super.onStop();
    }

    /**
     * After the base class builds the list sheet, colors its spinner, close button and adapter
     * with the current vehicle's brand, not with filteredBrand.
     */
    @Override
    protected void setupLocationsSheet()
    {
        super.setupLocationsSheet();

        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        ((BrandedProgressGif)this.locationsProgress.findViewById(R.id.location_search_progress_bar)).setBrand(brand);
        locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
        locationsAdapter.setBrand(brand);
    }

    /**
     * Tells the base class to show the filtered typed-location list whenever a service filter is
     * set.
     */
    @Override
    protected boolean shouldUseFilteredTypedLocations()
    {
        return filteredServicesList != null;
    }

    /**
     * Ignores searches in favorite mode and searches without a zip code; every other search
     * becomes a dealer query by zip code.
     */
    @Override
    protected void runTypedLocationSearch(TypedLocationSearchParameters parameters)
    {
        // Fetch dealers around search location, but only if not in favorites dealer mode.
        if(!inFavoriteDealerMode && !TextUtils.isEmpty(parameters.getZipCode()))
        {
            searchForDealers(parameters.getZipCode());
        }
    }

    /**
     * Cancels only the brand-client requests, which is where the dealer search runs; OSS and user
     * requests continue.
     */
    @Override
    protected void cancelSearch()
    {
        FCABrandClient.cancelAllRequests(getActivity(), getLoggingTag());
    }

    /**
     * Switches to favorite mode and, when a preferred dealer exists, sets the toolbar, moves the
     * map, draws that single dealer's pin and opens its details. Without a preferred dealer only
     * the flag changes.
     */
    private void setInFavoriteDealerMode(boolean fromAnimation)
    {
        inFavoriteDealerMode = true;

        PelvizoDealer dealer = currentUser.getPreferredDealer();

        if(dealer != null)
        {
            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_YourDealer_Header_Title), getString(R.string.FindADealer_YourDealer_Header_Title_Heading), true);
            // The right toolbar text button leaves favorite mode and goes to dealer search.
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.FindADealer_Header_Title), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    transitionFavoriteDealerToNormalMode(true);
                }
            });

            // Move the map to the dealer
            moveMapToPosition(true, LOCATION_DETAIL_ZOOM, Util.getDoubleCoordinateFromString(dealer.getLatitude()), Util.getDoubleCoordinateFromString(dealer.getLongitude()));

            // Add the marker for the dealer
            ArrayList<PelvizoDealer> dealers = new ArrayList<PelvizoDealer>();
            dealers.add(dealer);
            addTypedLocationsToMap(dealers);

            // Show the dealer details for the dealer
            showDetailsSheet(dealer, fromAnimation);
        }
    }

    /**
     * Clears favorite mode and sets the search toolbar title; the right text button is removed
     * because normal mode puts its filter icon there in showLocationsSheet.
     */
    private void setInNormalMode()
    {
        inFavoriteDealerMode = false;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_Header_Title), getString(R.string.FindADealer_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
    }

    /**
     * The order matters: the mode and toolbar change first, then the details sheet hides, then the
     * list sheet shows and installs the filter icon.
     */
    private void transitionFavoriteDealerToNormalMode(boolean animate)
    {
        setInNormalMode();
        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);
        showLocationsSheet(animate);
    }

    /**
     * Queries dealers within TYPED_LOCATION_SEARCH_RADIUS of the zip code for filteredBrand. While
     * the query runs the list sheet sits at medium height with a spinner; complete() then always
     * raises it to full height, whether the query succeeded or failed.
     */
    private void searchForDealers(String zipCode)
    {
        Log.d("SearchDealer", "called");
        FCABrandClient.getDealers(environment, activity, getLoggingTag(), zipCode, TYPED_LOCATION_SEARCH_RADIUS, filteredBrand, new FCAAsyncCallback<GetDealersData, FCAClientException>()
        {
            @Override
            public void start()
            {
                Log.d("SearchDealer", "start");
                switchLocationListToTyped();
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                locationsList.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);

                // The keyboard is hidden as the search starts, so the result list is not covered.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
            }

            @Override
            public void success(GetDealersData dealersResponse)
            {
                Log.d("SearchDealer", "Success");
                // Results are used only when the response has a geographic center, because the
                // adapter and the saved search location are built from that center; otherwise the
                // list is cleared as on failure.
                if(dealersResponse.getGeoCenterLatitude() != null && dealersResponse.getGeoCenterLongitude() != null)
                {
                    ArrayList<PelvizoDealer> tempDealers = new ArrayList<PelvizoDealer>();
                    if(dealersResponse.getDealer() != null && dealersResponse.getDealer().size() > 0)
                    {
                        for (DealerData dealerData : dealersResponse.getDealer())
                        {
                            tempDealers.add(PelvizoDealer.makePelvizoDealer(dealerData));
                        }
                    }

                    Log.d("OSSDealer", "called");

                    // Results that arrive after the host has stopped only build the dealer list
                    // and leave the views untouched.
                    if(activity != null && !activity.isStopped())
                    {
                        locationsProgress.setVisibility(View.GONE);

                        locationsAdapter.setTypedLocations(tempDealers, new LatLng(Double.valueOf(dealersResponse.getGeoCenterLatitude()), Double.valueOf(dealersResponse.getGeoCenterLongitude())));
                        // The count label uses a fixed US-locale format; for example, 12 dealers
                        // display as "12 Dealer Near".
                        mDealerCount.setText(String.format(Locale.US, "%d %s", tempDealers.size(), "Dealer Near"));
                        mDealerCount.setVisibility(View.VISIBLE);

                        // With a service filter, the adapter's unfiltered list is filtered and
                        // stored as the filtered list, and the label and pins use the filtered
                        // count. For example, 12 results of which 5 meet every filter id show "5
                        // Dealer Near" with 5 pins.
                        if(filteredServicesList != null)
                        {
                            //filter the locations
                            ArrayList<PelvizoDealer> filtered = new ArrayList<>();
                            ArrayList<? extends PelvizoLocationInterface> unfiltered = locationsAdapter.getTypedLocations(false);
                            filtered = (ArrayList<PelvizoDealer>) buildFilteredList(unfiltered);
                            locationsAdapter.setTypedLocationsFiltered(filtered);
                            mDealerCount.setText(String.format(Locale.US, "%d %s", filtered.size(), "Dealer Near"));
                            mDealerCount.setVisibility(View.VISIBLE);

                            addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                        }
                        else
                        {
                            addTypedLocationsToMap(tempDealers);
                        }

                        // Show the typed location list so that the results are visible.
                        switchLocationListToTyped();

                        // Saves the search center and the current map zoom, so that a later filter
                        // change can repeat the search around the same point.
                        lastTypedLocationSearchLocation = new LatLng(Double.valueOf(dealersResponse.getGeoCenterLatitude()), Double.valueOf(dealersResponse.getGeoCenterLongitude()));
                        if (map != null)
                        {
                            lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                        }
                    }
                }
                else
                {
                    locationsProgress.setVisibility(View.GONE);
                    locationsAdapter.setTypedLocations(null, null);
                    mDealerCount.setVisibility(View.GONE);
                    switchLocationListToTyped();
                }
            }

            @Override
            public void failure(FCAClientException error)
            {
                Log.d("SearchDealer", "failed");
                locationsProgress.setVisibility(View.GONE);
                locationsAdapter.setTypedLocations(null, null);
                mDealerCount.setVisibility(View.GONE);
                switchLocationListToTyped();
            }

            @Override
            public void complete()
            {
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
            }
        });
    }

    /**
     * Looks up each dealer's OSS dealer id in parallel. A failed lookup stores "oss_not_supported"
     * on the dealer. Every completed lookup redraws the whole list, label and pins from
     * tempDealers, so with N dealers the views are rebuilt N times, each time with whatever ids
     * have arrived so far.
     */
    private void getOSSDealerID(final ArrayList<PelvizoDealer> tempDealers, final String GeoCenterLatitude, final String GeoCenterLongitude) {

        int dealerCount = tempDealers.size();
        for(final PelvizoDealer dealer : tempDealers)
        {
            // Each request has its own callback that captures one dealer, so the responses can
            // arrive in any order.
            FCAOSSClient.getInstance().getOSSDealerId(pelvizoApp.getFCAEnvironment(), pelvizoApp, getLoggingTag(),
                    dealer.getDealerCode(), new FCAAsyncCallback<String, FCAClientException>() {
                        @Override
                        public void start() {

                        }

                        @Override
                        public void success(String ossDealerId) {
                            Log.d("SearchDealer", "success");
                            dealer.setOSSDealerId(ossDealerId);
                        }

                        @Override
                        public void failure(FCAClientException error) {
                            Log.d("SearchDealer", "failed");
                            dealer.setOSSDealerId("oss_not_supported");
                        }

                        @Override
                        public void complete() {
                            Log.d("SearchDealer", "complete");

                            // The same stopped check and redraw steps as the search success path,
                            // using the passed geographic center strings.
                            if(activity != null && !activity.isStopped())
                            {
                                locationsProgress.setVisibility(View.GONE);

                                locationsAdapter.setTypedLocations(tempDealers, new LatLng(Double.valueOf(GeoCenterLatitude), Double.valueOf(GeoCenterLongitude)));
                                mDealerCount.setText(String.format(Locale.US, "%d %s", tempDealers.size(), "Dealer Near"));
                                mDealerCount.setVisibility(View.VISIBLE);

                                if(filteredServicesList != null)
                                {
                                    //filter the locations
                                    ArrayList<PelvizoDealer> filtered = new ArrayList<>();
                                    ArrayList<? extends PelvizoLocationInterface> unfiltered = locationsAdapter.getTypedLocations(false);
                                    filtered = (ArrayList<PelvizoDealer>) buildFilteredList(unfiltered);
                                    locationsAdapter.setTypedLocationsFiltered(filtered);
                                    mDealerCount.setText(String.format(Locale.US, "%d %s", filtered.size(), "Dealer Near"));
                                    mDealerCount.setVisibility(View.VISIBLE);

                                    addTypedLocationsToMap(locationsAdapter.getTypedLocations(true));
                                }
                                else
                                {
                                    addTypedLocationsToMap(tempDealers);
                                }

                                // Show the typed location list so that the results are visible.
                                switchLocationListToTyped();

                                lastTypedLocationSearchLocation = new LatLng(Double.valueOf(GeoCenterLatitude), Double.valueOf(GeoCenterLongitude));
                                if (map != null)
                                {
                                    lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Clears all existing pins, then adds one numbered pin per location. A pin's number is its
     * list position plus one, so the star skip leaves a gap: when the favorite is at index 1 of 3,
     * the pins read 1 and 3 and the favorite gets a star pin. Returns before clearing when the map
     * is not ready, and after clearing when there is nothing to draw or no current vehicle.
     */
    @Override
    protected synchronized void addTypedLocationsToMap(ArrayList locations)
    {
        // Make sure the map is actually ready.
        if (map == null)
            return;

        removeAllMapMarkers();

        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (locations == null || locations.isEmpty() || currentUser == null || currentUser.getCurrentVehicle() == null)
            return;
        int brand = currentUser.getCurrentVehicle().getBrand();
        PelvizoDealer favDealer = currentUser.getPreferredDealer();
        // One options object is reused; position and icon are set again before every addMarker
        // call.
        MarkerOptions markerOptions = new MarkerOptions();
        PelvizoLocationInterface starLocation = null;
        // Iterate over each of the locations and show a map pin for each location
        for (int i = 0; i < locations.size(); i++)
        {
            PelvizoLocationInterface location = (PelvizoLocationInterface)locations.get(i);
            // Location ids are compared with the favorite's dealer code ignoring case; the
            // favorite is drawn after the loop with a brand star icon instead of a number.
            if(favDealer != null && favDealer.getDealerCode().equalsIgnoreCase(location.getLocationId()))
            {
                //found the favorite dealer so do not add it to the map until after the loop
                starLocation = location;
                continue;
            }

            BitmapDescriptor bd = BitmapDescriptorFactory.fromBitmap(generateMarker(brand, i+1));

            markerOptions.position(new LatLng(location.getLocationLatitude(), location.getLocationLongitude()));
            markerOptions.icon(bd);
            Marker marker = map.addMarker(markerOptions);
            // Both lookup maps are filled in step, so a location can be found from its marker and
            // a marker from its location id.
            markersByLocationId.put(location.getLocationId(), marker);
            locationIdsByMarker.put(marker, location.getLocationId());
        }
        if(starLocation != null)
        {
            //set a special marker on the map
            BitmapDescriptor bd = BitmapDescriptorFactory.fromResource((BrandUtil.getBrandStarMapPin(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand())));
            markerOptions.position(new LatLng(starLocation.getLocationLatitude(), starLocation.getLocationLongitude()));
            markerOptions.icon(bd);

            Marker marker = map.addMarker(markerOptions);

            markersByLocationId.put(starLocation.getLocationId(), marker);
            locationIdsByMarker.put(marker, starLocation.getLocationId());
        }
    }

    /**
     * Removes the toolbar filter icon while a dealer's details are shown; showLocationsSheet puts
     * it back.
     */
    @Override
    protected void showDetailsSheet(PelvizoLocationInterface location, boolean transitionFromCurrentPosition)
    {
        super.showDetailsSheet(location, transitionFromCurrentPosition);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
    }

    /**
     * Shows the list and installs the filter icon. A tap on the icon opens the filter activity
     * with the current brand and, if set, the current services; the result returns under
     * REQUEST_FILTER.
     */
    @Override
    protected void showLocationsSheet(boolean transitionFromCurrentPosition)
    {
        super.showLocationsSheet(transitionFromCurrentPosition);

        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_filter), ContextCompat.getDrawable(activity, R.drawable.icon_filter_small), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Guards against taps that arrive after the fragment has left its activity.
                if(activity != null && isAdded())
                {
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
                    Intent intent = new Intent(activity, MoreActivityDealerFilter.class);
                    intent.putExtra("more_activity_dealer_filter_arg_selected_brand", filteredBrand);
                    if (filteredServicesList != null)
                    {
                        intent.putIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services", filteredServicesList);
                    }
                    startActivityForResult(intent, REQUEST_FILTER);
                }
            }
        });
    }

    /**
     * Tells the base class which layout to inflate for the details sheet; setupDetailsSheet then
     * looks up the views in it.
     */
    @Override
    protected int getDetailsSheetLayout() {
        return R.layout.oss_search_dealer_detail_fragment;
    }

    /**
     * Sets the three sheet heights, starts the sheet hidden, finds the detail views and applies
     * the current vehicle's brand to them. Each collapsible section reports to viewAnimating. It
     * runs again after a filter result so that brand colors are applied again.
     */
    @Override
    protected void setupDetailsSheet() {
        super.setupDetailsSheet();

        Resources res = getActivity().getResources();
        int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        detailsSheet.setPositionHeights(
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_minheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_medheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_maxheight)
        );
        detailsSheet.setStartingPosition(ActionSheetMultiPosition.SHEET_GONE);

        // Init dealer details sheet fields
        detailsContent = detailsSheet.findViewById(R.id.dealer_detail_content);

        detailsCall = (BrandedCommandButton)detailsSheet.findViewById(R.id.dealer_detail_call_button);
        detailsSetFavorite = (BrandedCommandButton)detailsSheet.findViewById(R.id.dealer_detail_my_dealer_button);
        detailsCoupons = (BrandedCommandButton)detailsSheet.findViewById(R.id.dealer_detail_coupon_button);

        detailsCall.setBrand(brand);
        detailsSetFavorite.setBrand(brand);
        detailsCoupons.setBrand(brand);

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
        detailsUrl = (TextView)detailsSheet.findViewById(R.id.dealer_detail_url);
        detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand)));

        detailsServices = (CollapsableView)detailsSheet.findViewById(R.id.dealer_detail_services_container);
        detailsServices.setCallback(this);
        detailsServices.setBrand(brand);

        mBtnBookNow = (CallToActionButton) detailsSheet.findViewById(R.id.dealer_detail_schedule_button);
        mBtnBookNow.setPageName(getString(R.string.MoreMenu_Item_Dealer_Title));
        mBtnBookNow.setBrand(brand);

        detailsProgress = (BrandedProgressGif)detailsSheet.findViewById(R.id.dealer_detail_progress);
        detailsProgress.setBrand(brand);
        dealerSalesHoursContainer = (CollapsableView) detailsSheet.findViewById(R.id.dealer_sales_hours_container);
        dealerSalesHoursContainer.setCallback(this);
        dealerSalesHoursContainer.setBrand(brand);
        dealerServiceHoursContainer = (CollapsableView) detailsSheet.findViewById(R.id.dealer_service_hours_container);
        dealerServiceHoursContainer.setCallback(this);
        dealerServiceHoursContainer.setBrand(brand);
    }

    /**
     * Logs and then defers to the base class when the device location arrives.
     */
    @Override
    public void onDeviceLocationAcquired() {
        log("OnDeviceLocationAcquired");
        super.onDeviceLocationAcquired();
    }

    /**
     * The sequence argument is not used; details are found by dealer code alone.
     */
    @Override
    protected void fillTypedLocationDetails(String locationId, String locationSequence)
    {
        fillInDetailsSheet(locationId);
    }

    /**
     * Finds the dealer to show: the preferred dealer when the code matches it, which also switches
     * the page into favorite mode, or else the matching entry in the adapter's unfiltered typed
     * list. It returns without a change when there is no vehicle, no list or no match. The dealer
     * then loads its extra details, and the sheet is filled once that load completes.
     */
    protected void fillInDetailsSheet(String dealerCode)
    {
        if (currentUser == null || currentUser.getCurrentVehicle() == null)
            return;
        boolean isPreferredDealer = false;
        // Check to see if the current dealer is set as the preferred dealer.
        if (currentUser.getPreferredDealer() != null
                && currentUser.getPreferredDealer().getDealerCode().equals(dealerCode))
        {
            isPreferredDealer = true;
        }

        //check to see if the current list of locations have the one we are looking for
        PelvizoDealer dealer = null;
        if(!isPreferredDealer)
        {
            // Only the unfiltered typed list is searched, so a dealer hidden by the filter can
            // still be found by its code.
            if(locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null || locationsAdapter.getTypedLocations(false).size() <= 0)
            {
                return;
            }

            for (PelvizoLocationInterface mli : locationsAdapter.getTypedLocations(false))
            {
                if (mli.getLocationId().equals(dealerCode))
                {
                    dealer = (PelvizoDealer) mli;
                    break;
                }
            }
        }
        else
        {
            dealer = currentUser.getPreferredDealer();
            inFavoriteDealerMode = true;

            pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindADealer_YourDealer_Header_Title), getString(R.string.FindADealer_YourDealer_Header_Title_Heading), true);
            pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.FindADealer_Header_Title), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    transitionFavoriteDealerToNormalMode(true);
                }
            });
        }

        if (dealer == null)
            return;
        // Final copies are made so that the anonymous callback can use them.
        final PelvizoDealer dealerFinal = dealer;
        final boolean isPreferredDealerFinal = isPreferredDealer;

        // Now get additional details for the dealer if necessary.
        dealer.getCheckDetails(getActivity(), isPreferredDealer, getLoggingTag(), currentUser.getCurrentVehicle().getVIN(), new PelvizoAsyncCallback<Void, Exception>()
        {
            @Override
            public void start()
            {
                // Show the loading progress bar.
                if(!dealerFinal.isGetCheckDetailsInitialComplete())
                {
                    detailsProgress.setVisibility(View.VISIBLE);
                    detailsContent.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(Void dataObject)
            {

            }

            @Override
            public void failure(Exception error)
            {

            }

            // complete() fills the sheet whether the load succeeded or failed; success and failure
            // add nothing of their own.
            @Override
            public void complete()
            {
                detailsProgress.setVisibility(View.GONE);
                detailsContent.setVisibility(View.VISIBLE);
                fillInDetailsSheetFinish(dealerFinal, isPreferredDealerFinal);
            }
        });
    }

    /**
     * Fills every detail view for one dealer and wires its actions, then raises the sheet to full
     * height. Nothing is filled if the fragment is not attached to an activity.
     */
    private void fillInDetailsSheetFinish(final PelvizoDealer dealer, boolean isPreferredDealer)
    {
        int currentBrand = pelvizoApp.getCurrentBrand();
        String phone=null;

        // Shows the OSS badge only when the dealer supports OSS.
        showOSSBadge(dealer.supportsOSS());

        if(getActivity() != null)
        {
            // The phone number comes from the first non-empty field in this order: main, sales,
            // service, parts, body shop. For example, a dealer with only service and parts numbers
            // uses the service number. The call button and the phone text both use this choice.
            if(!TextUtils.isEmpty(dealer.getPhone()))
            {
                phone = dealer.getPhone();
            }
            else if(!TextUtils.isEmpty(dealer.getSalesPhone()))
            {
                phone = dealer.getSalesPhone();
            }
            else if(!TextUtils.isEmpty(dealer.getServicePhone()))
            {
                phone = dealer.getServicePhone();
            }
            else if(!TextUtils.isEmpty(dealer.getPartsPhone()))
            {
                phone = dealer.getPartsPhone();
            }
            else if(!TextUtils.isEmpty(dealer.getBodyShopPhone()))
            {
                phone = dealer.getBodyShopPhone();
            }

            if(TextUtils.isEmpty(phone))
            {
                detailsCall.setVisibility(View.GONE);
            }
            else
            {
                final String phoneFinal = phone;
                detailsCall.setVisibility(View.VISIBLE);
                detailsCall.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(isAdded())
                        {
                            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Phone Number Icon", getString(R.string.MoreMenu_Item_Dealer_Title));
                            Util.makePhoneCallIntent(phoneFinal, getActivity(), String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), phoneFinal), null);
                        }
                    }
                });
            }

            // A container is rebuilt and shown only when the dealer has hours of that kind;
            // otherwise it is hidden.
            if(!dealer.getSalesHours().isEmpty())
            {
                HourDisplay salesHoursContent = new HourDisplay(getActivity());
                salesHoursContent.init(dealer.getSalesHours());
                dealerSalesHoursContainer.removeAllViews();
                dealerSalesHoursContainer.addView(salesHoursContent);
                dealerSalesHoursContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                dealerSalesHoursContainer.setVisibility(View.GONE);
            }
            if(!dealer.getServiceHours().isEmpty())
            {
                HourDisplay serviceHoursContent = new HourDisplay(getActivity());
                serviceHoursContent.init(dealer.getServiceHours());
                dealerServiceHoursContainer.removeAllViews();
                dealerServiceHoursContainer.addView(serviceHoursContent);
                dealerServiceHoursContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                dealerServiceHoursContainer.setVisibility(View.GONE);
            }

            // The favorite button shows a filled star and the "your dealer" title for the
            // preferred dealer, and an empty star in filteredBrand's style with a "make my dealer"
            // title otherwise.
            if(isPreferredDealer)
            {
                detailsSetFavorite.setIconBackground(1);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, R.drawable.icon_star_large_filled_white));
                detailsSetFavorite.setText(getString(R.string.FindADealer_YourDealer_Header_Title));
            }
            else
            {
                detailsSetFavorite.setIconBackground(2);
                detailsSetFavorite.setIcon(ContextCompat.getDrawable(activity, BrandUtil.getBrandStarLargeEmpty(filteredBrand)));
                detailsSetFavorite.setText(getString(R.string.FindADealer_Detail_MakeMyDealer_Button_Title));
            }
            // A tap clears the preferred dealer when this dealer is the preferred one, and sets
            // this dealer otherwise; for guest users the tap only logs analytics.
            detailsSetFavorite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", TAG_FAV_DEALER, getString(R.string.MoreMenu_Item_Dealer_Title));

                    PelvizoAsyncCallback favoriteCallback = new PelvizoAsyncCallback<Void, Exception>()
                    {
                        @Override
                        public void start()
                        {
                            // Full-page progress covers the screen while the preferred-dealer
                            // change is sent.
                            pelvizoFragmentCallback.showFullPageProgress();
                        }

                        @Override
                        public void success(Void v)
                        {
                            // The follow-up runs once the progress has been hidden. In favorite
                            // mode the page goes back to search, because the preferred dealer was
                            // just cleared. Otherwise the pin is redrawn as a single pin, which is
                            // a star if the dealer is now preferred, and the sheet is filled again
                            // so the star button toggles. The rating prompt may appear only when
                            // this dealer is now the preferred dealer.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener()
                            {
                                @Override
                                public void onTryHideSuccessful()
                                {
                                    // Check if we need to transition back to normal mode
                                    if(inFavoriteDealerMode)
                                    {
                                        transitionFavoriteDealerToNormalMode(true);
                                    }
                                    else
                                    {
                                        // Refresh the dealer marker on the map
                                        FragmentActivity activity = getActivity();
                                        if(activity != null)
                                        {
                                            if (currentUser.getPreferredDealer() != null && currentUser.getPreferredDealer().getDealerCode().equals(dealer.getDealerCode()))
                                            {
                                                RatePrompter.getInstance().showPromptIfNecessary(activity);
                                            }
                                            ArrayList<PelvizoDealer> dealers = new ArrayList<PelvizoDealer>();
                                            dealers.add(dealer);
                                            addTypedLocationsToMap(dealers);

                                            // Pass this to the fillInDetailsSheet so that the star can get toggled.
                                            fillInDetailsSheet(dealer.getDealerCode());
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void failure(Exception e)
                        {
                            // Failure and completion both hide the full-page progress, so it is
                            // not left on screen when no success follows.
                            pelvizoFragmentCallback.hideFullPageProgress();
                        }

                        @Override
                        public void complete()
                        {
                            pelvizoFragmentCallback.hideFullPageProgress();
                        }
                    };
                    if(!currentUser.isGuestUser())
                    {
                        if (isPreferredDealer)
                        {
                            currentUser.setPreferredDealer(getLoggingTag(), null, favoriteCallback);
                        }
                        else
                        {
                            currentUser.setPreferredDealer(getLoggingTag(), dealer, favoriteCallback);
                        }
                    }
                }
            });

            // With any existing appointments, Book Now is hidden here and one row per appointment
            // is rebuilt. Each row shows the scheduled time as full month name, two-digit day and
            // four-digit year in the device's default locale.
            if (dealer.getApptInfo() != null && !dealer.getApptInfo().isEmpty()) {

                mBtnBookNow.setVisibility(View.GONE);
                appointmentWrapper.setVisibility(View.VISIBLE);

                LayoutInflater inflater = LayoutInflater.from(getContext());
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
                View view;
                ImageView calendarImage, arrowImage;

                appointmentContent.removeAllViews();
                for (final OSSApptInfo apptInfo : dealer.getApptInfo()) {
                    view = inflater.inflate(R.layout.service_appointment_list_item, null, false);
                    // Tapping a row opens that appointment's details and finishes the host
                    // activity.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAppointmentDetails(apptInfo, dealer);
                        }
                    });
                    calendarImage = (ImageView) view.findViewById(R.id.service_appointment_calendar_icon);
                    // The drawable is mutated before tinting, so the brand tint stays on this
                    // row's copy and does not reach other uses of the same drawable.
                    calendarImage.getDrawable().mutate().setColorFilter(ContextCompat.getColor(getContext(), BrandUtil.getBrandColorMain(currentBrand)), PorterDuff.Mode.MULTIPLY);
                    arrowImage = (ImageView) view.findViewById(R.id.service_appointment_arrow);
                    arrowImage.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandRightArrowDrawable(currentBrand)));
                    ((CustomFontTextView) view.findViewById(R.id.service_appointment_service_date)).setText(sdf.format(apptInfo.getScheduledTime()));
                    appointmentContent.addView(view);
                }
            } else {
                appointmentWrapper.setVisibility(View.GONE);
            }

            // Set the address
            detailsDirectionsButton.setClickable(true);
            detailsDirectionsButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Util.launchGoogleMaps(dealer, getActivity());
                }
            });

            // The address appears only when street, city and state are all present, as the street
            // on one line and then "city, state zip".
            if(TextUtils.isEmpty(dealer.getAddress()) || TextUtils.isEmpty(dealer.getCity()) || TextUtils.isEmpty(dealer.getState()))
            {
                detailsAddress.setVisibility(View.GONE);
            }
            else
            {
                detailsAddress.setVisibility(View.VISIBLE);
                String addressString = dealer.getAddress() + "\n" + dealer.getCity() + ", " + dealer.getState() + " " + Util.formatZipCode(dealer.getZipCode());
                detailsAddress.setText(addressString);
            }

            // Set the dealer phone
            if(TextUtils.isEmpty(phone))
            {
                detailsPhone.setVisibility(View.GONE);
            }
            else
            {
                detailsPhone.setVisibility(View.VISIBLE);
                detailsPhone.setText(Util.formatPhoneNumber(phone));
                final String phoneFinal = phone;
                detailsPhone.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if(isAdded())
                        {
                            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Phone Number", getString(R.string.MoreMenu_Item_Dealer_Title));
                            Util.makePhoneCallIntent(phoneFinal, getActivity(), String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), phoneFinal), null);
                        }
                    }
                });
            }

            // Set the dealer url/website
            if(TextUtils.isEmpty(dealer.getUrl()))
            {
                detailsUrl.setVisibility(View.GONE);
            }
            else
            {
                detailsUrl.setVisibility(View.VISIBLE);
                // The website is shown in lower case, but a tap opens the URL as stored.
                detailsUrl.setText(dealer.getUrl().toLowerCase());
                detailsUrl.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The URL opens only when the fragment is attached and the device has a
                        // network connection; otherwise the default network error dialog is shown.
                        if (isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity()))
                            Util.startWebActivity(getActivity(), dealer.getUrl());
                        else
                            AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                    }
                });
            }

            // Display the list of supported services.
            ArrayList<String> services = dealer.getDisplayListOfSupportedServices(activity);
            if(services == null || services.isEmpty())
            {
                detailsServices.setVisibility(View.GONE);
            }
            else
            {
                detailsServices.removeAllViews();
                detailsServices.setVisibility(View.VISIBLE);
                for(String serviceName : services)
                {
                    LinearLayout serviceLayout = (LinearLayout)this.activity.getLayoutInflater().inflate(R.layout.list_item_multiple_selection, detailsServices, false);
                    ((TextView)serviceLayout.findViewById(R.id.list_item_multiple_selection_text)).setText(serviceName);
                    detailsServices.addView(serviceLayout);
                }
            }

            // Guests cannot set a preferred dealer, so the button is hidden for them.
            if(currentUser.isGuestUser())
                detailsSetFavorite.setVisibility(View.GONE);

            // Book Now is shown only when the current brand is not 2, the dealer supports OSS and
            // it has at most one appointment. With exactly one appointment, the hide in the
            // appointment block above is undone here, so the row and Book Now both appear; with
            // two or more, only the rows appear.
            if (pelvizoApp.getCurrentBrand() != 2 && (dealer.getApptInfo() == null || dealer.getApptInfo().isEmpty() || dealer.getApptInfo().size() <= 1) && dealer.supportsOSS())
            {
                mBtnBookNow.setVisibility(View.VISIBLE);
                mBtnBookNow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                        // Signed-in users may book only at their preferred dealer and otherwise
                        // get a toast asking them to make it preferred; guests go straight to
                        // vehicle selection.
                        if (!currentUser.isGuestUser()) { // If the user is not a guest user
                            // If the preferred dealer does not exist or doesn't match the clicked dealer, inform the user that a fav dealer is needed
                            if (currentUser.getPreferredDealer() != null)
                            {
                                if (dealer.getDealerCode().equals(currentUser.getPreferredDealer().getDealerCode()))
                                {
                                    openMakeAppointment(dealer);
                                }
                                else
                                {
                                    Toast.makeText(getContext(), getString(R.string.make_dealer_as_preferred_dealer), Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                                Toast.makeText(getContext(), getString(R.string.make_dealer_as_preferred_dealer), Toast.LENGTH_LONG).show();
                        }
                        else // Open the vehicle selector
                            openMakeAppointment(dealer);
                    }
                });
            } else
                mBtnBookNow.setVisibility(View.GONE);

            // Finally, show the dealer detail sheet.
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
        }
    }

    /**
     * Passes the appointment as a serialized extra, slides the new screen in from the right and
     * finishes the host activity, so back navigation does not return to this page.
     */
    private void openAppointmentDetails(OSSApptInfo apptInfo, PelvizoDealer dealer) {
        Intent intent = new Intent(getActivity(), OssActivityApptDetailsNew.class);
        intent.putExtra("appt_details_arg_appt_info", OSSApptInfo.serialize(apptInfo));
        startActivity(intent);
        activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
        activity.finish();
    }

    /**
     * Booking is handed to the host through the listener set in onViewCreated.
     */
    private void openMakeAppointment(PelvizoDealer dealer) {
        callback.openSelectVehicleViaDealerDetail(dealer);
    }

    /**
     * Applies a filter result: the brand is converted with getDefBrandFromInt, falling back to the
     * app's current brand, and an empty service list clears the filter. If a search has already
     * run, the zip code for its saved center is looked up again to refresh the list. Brand colors
     * are reapplied and the details sheet is set up again. Canceled results and other request
     * codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_FILTER)
        {
            if (resultCode == Activity.RESULT_OK && data != null)
            {
                filteredBrand = FCABrandTools.getDefBrandFromInt(data.getIntExtra("more_activity_dealer_filter_arg_selected_brand", pelvizoApp.getCurrentBrand()));
                filteredServicesList = data.getIntegerArrayListExtra("more_activity_dealer_filter_arg_selected_services");

                if (filteredServicesList != null && filteredServicesList.size() <= 0) //any zero results mean 'reset' filters
                {
                    filteredServicesList = null;
                }

                //filter already pulled list and show map pins
                if(lastTypedLocationSearchLocation != null)
                {
                    getZipCodeForTypedLocationSearch(lastTypedLocationSearchLocation.latitude,lastTypedLocationSearchLocation.longitude);
                }

                // Refresh brand colors
                int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();

                locationGeneralSearchCloseButton.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(brand)));
                ((BrandedProgressGif) this.locationsProgress.findViewById(R.id.location_search_progress_bar)).setBrand(brand);
                locationsAdapter.setBrand(brand);

                setupDetailsSheet();
            }
        }
    }

    /**
     * Keeps an item only if it meets every id in filteredServicesList. For example, with filter
     * ids 0 and 3, a dealer that meets 0 but not 3 is dropped. A null input gives an empty list.
     * Callers run this only when filteredServicesList is not null, because the inner loop reads it
     * directly.
     */
    private ArrayList<? extends PelvizoLocationInterface> buildFilteredList(ArrayList<? extends PelvizoLocationInterface> fullList)
    {
        ArrayList<PelvizoLocationInterface> mFiltered = new ArrayList<>();

        if(fullList != null)
        {
            for (PelvizoLocationInterface item : fullList)
            {
                boolean violation = false;
                for (int fSvc : filteredServicesList)
                {
                    if (!item.meetsFilterRequirement(fSvc))
                    {
                        violation = true;
                        break;
                    }
                }
                if (!violation)
                {
                    mFiltered.add(item);
                }
            }
        }

        return mFiltered;
    }

    /**
     * Renders a numbered brand pin as a bitmap. The marker layout is inflated, the number and
     * brand pin background are set, the view is measured with unspecified sizes so it takes its
     * natural size, and then it is laid out and drawn into the drawing cache, which is copied into
     * a new bitmap. Returns null when inflation or the drawing cache gives nothing.
     */
    public Bitmap generateMarker(int brand, int num){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.google_map_marker, null);

        if(view != null)
        {
            TextView numTxt = (TextView) view.findViewById(R.id.txv_google_map_marker);
            numTxt.setText(String.valueOf(num));
            int paddingTop = numTxt.getPaddingTop();
            int paddingLeft = numTxt.getPaddingLeft();
            int paddingRight = numTxt.getPaddingRight();
            int paddingBottom = numTxt.getPaddingBottom();
            numTxt.setBackgroundResource(BrandUtil.getBrandMapPin(brand));

            view.setDrawingCacheEnabled(true);
            // An unspecified measure spec lets the view report its content size, and the layout
            // call uses that size, so the bitmap fits the pin exactly.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);

            if(view.getDrawingCache() != null)
            {
                Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
                if(bmp != null)
                {
                    // The drawing cache is turned off only after the bitmap has been created from
                    // it.
                    view.setDrawingCacheEnabled(false);
                }
                return bmp;
            }
            else
            {
                Log.d("CustomMapMarkers", "Item * generateMarker *** getDrawingCache is null");
            }
        }
        Log.d("CustomMapMarkers", "Item * generateMarker *** returning null");
        return null;
    }
}
