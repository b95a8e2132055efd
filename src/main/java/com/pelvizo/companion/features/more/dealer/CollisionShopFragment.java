/*
 * Specializes a shared location-search screen to find collision repair shops by zip code. A typed
 * search with a non-empty zip goes to the autobody locator client; on success the list adapter is
 * filled, numbered brand-colored pins are drawn on the map, and the search centre and zoom are
 * recorded, while failure empties the list. fillTypedLocationDetails looks a shop up by id among
 * the adapter's locations and fills the details sheet, hiding rows whose data is empty. Pending
 * locator requests are cancelled on stop and whenever the base class cancels a search.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragmentNew;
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
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Find A Collision Shop
 */
public class CollisionShopFragment extends OssLocationSearchFragmentNew {
    /**
     * Cached in onCreate; onViewCreated and the detail handlers read it, so onCreate must run
     * first.
     */
    PelvizoApp pelvizoApp;

    /**
     * Read once in onCreate and used only to color the details sheet; other code reads the brand
     * again from the app or from the current vehicle.
     */
    int currentBrand;

    /**
     * Bound in setupDetailsSheet and null until then; fillTypedLocationDetails writes into them.
     */
    TextView detailsAddress;
    TextView detailsPhone;
    TextView detailsUrl;
    BrandedCommandButton detailsCall;
    BrandedCommandButton detailsDirections;
    CallToActionButton detailsSchedule;
    LinearLayout detailGetEstimationContainer;
    CustomFontTextView detailGetEstimationTxv;
    ImageView imageViewGetEstimationLogo;
    ImageView imageViewGetEstimationLink;


    @Override
    protected boolean shouldUseFilteredTypedLocations() {
        return false;
    }

    @Override
    protected String getLoggingTag() {
        return buildLoggingTag(this);
    }

    @Override
    protected void onFatalError() {
        // Goes back only when a host callback is set; without one the error is ignored here.
        if (pelvizoFragmentCallback != null) {
            pelvizoFragmentCallback.goBack();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values are taken before any view exists, since setupDetailsSheet colors its views
        // with currentBrand.
        pelvizoApp = PelvizoApp.getInstance();
        currentBrand = pelvizoApp.getCurrentBrand();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The search close button takes the brand's text color, matching the detail text colored
        // later.
        locationGeneralSearchCloseButton.setTextColor(ContextCompat
                .getColor(activity, BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.FindACollisionShop_Header_Title),
                getString(R.string.FindACollisionShop_Header_Title_Heading), true);
        // The toolbar close icon hides the keyboard first, then finishes the whole activity rather
        // than just this fragment, sliding the page out to the right.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true,
                getString(R.string.accessibility_close), ContextCompat.getDrawable(activity,
                        R.drawable.icon_close_white),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                        activity.finish();
                        activity.overridePendingTransition(R.anim.page_transition_enter_from_left,
                                R.anim.page_transition_exit_to_right);
                    }
                });
    }

    @Override
    public void onStop() {
        // Pending locator requests for this activity are cancelled before the base class stops, so
        // search responses do not arrive afterwards.
        AutobodyLocatorClient.cancelAllRequests(getActivity());

        super.onStop();
    }

    // Abstract Functions
    // -------------------------------------------------------------------------------------------------------------//

    @Override
    protected void runTypedLocationSearch(TypedLocationSearchParameters params) {
        // validate zip code
        if (TextUtils.isEmpty(params.getZipCode())) {
            // TextUtils.isEmpty is true for both null and "", so such a search ends silently with
            // no request, message or progress change.
            return;
        }


        // do the search
        searchForCollisionShops(params);
    }

    @Override
    protected void cancelSearch() {
        AutobodyLocatorClient.cancelAllRequests(getActivity());
    }

    @Override
    protected void addTypedLocationsToMap(ArrayList typedLocations) {
        // With no map yet nothing is drawn and no old markers are removed either.
        if (map == null) {
            return;
        }

        // remove any old locations
        removeAllMapMarkers();

        // Old markers are cleared before this check, so an empty or null result leaves the map
        // with no pins.
        if (typedLocations == null || typedLocations.isEmpty()) {
            return;
        }

        // add new locations
        final int brand = PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand();
        BitmapDescriptor bitmapDescriptor;
        // One MarkerOptions is reused; each pass overwrites its position and icon before
        // addMarker, so every marker gets its own values.
        MarkerOptions markerOptions = new MarkerOptions();
        Marker marker;
        PelvizoLocationInterface typedLocation;
        LatLng latLng;
        // Pins are numbered from 1: the location at index 0 gets label "1", the one at index 2
        // gets "3".
        for (int i = 0, size = typedLocations.size(); i < size; i++) {
            typedLocation = (PelvizoLocationInterface) typedLocations.get(i);

            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(generateMarker(brand, i + 1));
            latLng = new LatLng(typedLocation.getLocationLatitude(), typedLocation.getLocationLongitude());
            markerOptions.position(latLng);
            markerOptions.icon(bitmapDescriptor);

            marker = map.addMarker(markerOptions);

            // Both maps are kept in step so a marker can be found from an id and an id from a
            // tapped marker; if two locations share an id, the later marker replaces the earlier
            // in markersByLocationId while both stay in locationIdsByMarker.
            markersByLocationId.put(typedLocation.getLocationId(), marker);
            locationIdsByMarker.put(marker, typedLocation.getLocationId());
        }
    }

    /**
     * Renders a pin to a bitmap: the marker layout is inflated detached, given the number and the
     * brand pin background, measured and laid out at its natural size, then its drawing cache is
     * copied; null is returned if the cache cannot be built.
     */
    public Bitmap generateMarker(int brand, int index) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.google_map_marker, null);
        if (view != null) {
            TextView txvGoogleMapMarker = (TextView) view.findViewById(R.id.txv_google_map_marker);
            txvGoogleMapMarker.setText(String.valueOf(index));
            txvGoogleMapMarker.setBackgroundResource(BrandUtil.getBrandMapPin(brand));
            view.setDrawingCacheEnabled(true);
            // UNSPECIFIED specs let the view report its wrap size; without this measure and layout
            // a detached view has zero size and nothing to draw.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);
            if (view.getDrawingCache() != null) {
                // A copy is made because the cached bitmap belongs to the view and is released
                // when the cache is disabled just below.
                Bitmap returnedBitmap = Bitmap.createBitmap(view.getDrawingCache());
                if (returnedBitmap != null) {
                    view.setDrawingCacheEnabled(false);
                }
                return returnedBitmap;
            }else {
                Log.d("CustomMapMarkers","Item * generateMarker *** getDrawingCache is null");
            }
        }
        Log.d("CustomMapMarkers","Item * generateMarker *** returning null");
        return null;
    }

    // Locations Sheet
    // -------------------------------------------------------------------------------------------------------------//

    @Override
    protected void setupLocationsSheet() {
        // The base sheet is set up first, then its minimum, medium and maximum heights are
        // replaced with the navbarless dimensions.
        super.setupLocationsSheet();

        // adjust the position heights for the navbarless layout
        Resources res = getActivity().getResources();
        locationsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.action_sheet_location_search_navbarless_minheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_search_navbarless_medheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_search_navbarless_maxheight));

    }

    // Details Sheet
    // -------------------------------------------------------------------------------------------------------------//

    @Override
    protected int getDetailsSheetLayout() {
        return R.layout.fragment_collision_details;
    }

    @Override
    protected void setupDetailsSheet() {
        super.setupDetailsSheet();

        // adjust the position heights for the navbarless layout
        Resources res = getActivity().getResources();
        // Same height override as the locations sheet, using the detail dimensions.
        detailsSheet.setPositionHeights(res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_navbarless_minheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_navbarless_medheight),
                res.getDimensionPixelSize(R.dimen.action_sheet_location_detail_navbarless_maxheight));
        // The details sheet starts in the gone position rather than on screen.
        detailsSheet.setStartingPosition(ActionSheetMultiPosition.SHEET_GONE);

        // These ids must exist in fragment_collision_details; a missing one makes the setTextColor
        // or setImageDrawable calls below throw a NullPointerException.
        detailsCall = detailsSheet.findViewById(R.id.collision_shop_detail_call_button);
        detailsDirections = detailsSheet.findViewById(R.id.collision_shop_detail_get_directions_button);
        detailsAddress = detailsSheet.findViewById(R.id.collision_shop_detail_address);
        detailsPhone = detailsSheet.findViewById(R.id.collision_shop_detail_phone_number);
        detailsPhone.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
        detailsUrl = detailsSheet.findViewById(R.id.collision_shop_detail_url);
        detailsUrl.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
        detailGetEstimationContainer = detailsSheet.findViewById(R.id.collision_shop_detail_container);
        detailGetEstimationTxv = detailsSheet.findViewById(R.id.collision_shop_detail_get_estimate);
        detailGetEstimationTxv.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand)));
        imageViewGetEstimationLogo = detailsSheet.findViewById(R.id.collision_shop_detail_get_estimate_logo);
        imageViewGetEstimationLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(),BrandUtil.getBrandGetEstimationIcon(currentBrand)));
        imageViewGetEstimationLink = detailsSheet.findViewById(R.id.collision_shop_detail_get_estimate_link);
        imageViewGetEstimationLink.setImageDrawable(ContextCompat.getDrawable(getActivity(),BrandUtil.getBrandShareIcon(currentBrand)));
        detailsSchedule = detailsSheet.findViewById(R.id.collision_shop_detail_schedule_button);
        // The schedule button gets the page name and its title text here, once per sheet setup.
        detailsSchedule.setPageName(getString(R.string.find_certified_dealer_detail));
        detailsSchedule.setButtonText(getString(R.string.FindACollisionShop_Detail_ScheduleService_Button_Title));
    }

    @Override
    protected void fillTypedLocationDetails(String typedLocationId, String locationSequence) {
        // find the dealer with the given id or bail
        if (locationsAdapter == null || locationsAdapter.getTypedLocations(false) == null
                || locationsAdapter.getTypedLocations(false).size() <= 0) {
            // With no loaded locations the sheet is left showing whatever it held before.
            return;
        }

        AutobodyShop autobodyShop = null;
        // Linear search by id; the first match wins and entries with a null id are skipped. The
        // cast holds because the success callback hands the adapter AutobodyShop lists.
        for (PelvizoLocationInterface currentDealer : locationsAdapter.getTypedLocations(false)) {
            if (currentDealer.getLocationId() != null && currentDealer.getLocationId().equals(typedLocationId)) {
                autobodyShop = (AutobodyShop) currentDealer;
                break;
            }
        }

        // An unknown id leaves the previous shop's details and listeners in place.
        if (autobodyShop == null) {
            return;
        }

        // fill out the fields with data or hide them
        if (!TextUtils.isEmpty(autobodyShop.getCity())
                && !TextUtils.isEmpty(autobodyShop.getState())
                && !TextUtils.isEmpty(autobodyShop.getAddress1())) {
            // The address row needs street, city and state; the zip is not checked. Address1 "A",
            // city "C", state "S" show as "A" on one line and "C, S " plus the formatted zip on
            // the next.
            detailsAddress.setVisibility(View.VISIBLE);

            log("current shop zipcode = " + autobodyShop.getZipcode());
            String address =
                    autobodyShop.getAddress1()
                            + "\n" + autobodyShop.getCity()
                            + ", " + autobodyShop.getState()
                            + " " + Util.formatZipCode(autobodyShop.getZipcode());
            detailsAddress.setText(address);
        } else {
            detailsAddress.setVisibility(View.GONE);
        }
        // The call button appears only when a phone exists; its listener is set again on every
        // fill, replacing the previous shop's.
        if (TextUtils.isEmpty(autobodyShop.getPhone())) {
            detailsCall.setVisibility(View.GONE);
        } else {
            detailsCall.setVisibility(View.VISIBLE);
            final AutobodyShop shopFinal = autobodyShop;
            detailsCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", true,"ctaClick","Phone Number Icon",getString(R.string.find_certified_dealer_detail));
                    Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(),
                            String.format(getString(R.string.PhoneCall_NotSupported_FindACollisionShop_Body), shopFinal.getPhone()), null);
                }
            });
        }
        // The directions button is wired for every shop, whatever its phone or address data.
        final AutobodyShop shopFinal = autobodyShop;
        detailsDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Destination is the shop's latitude and longitude with driving mode, e.g.
                // daddr=40.1,-75.2&mode=driving. saddr is added only when location services are on
                // and a device fix exists; otherwise no start point is passed.
                String url = "https://maps.google.com/maps?"
                        + "daddr=" + shopFinal.getLocationLatitude()
                        + "," + shopFinal.getLocationLongitude()
                        + "&mode=driving";
                if (locationServicesEnabled && lastKnownDeviceLocation != null) {
                    url += "&saddr=" + lastKnownDeviceLocation.getLatitude()
                            + "," + lastKnownDeviceLocation.getLongitude();
                }
                Intent getDirectionsIntent = new Intent(Intent.ACTION_VIEW);
                getDirectionsIntent.setData(Uri.parse(url));
                // resolveActivity returns null when no app can view the URL; startActivity would
                // then throw ActivityNotFoundException, so a dialog is shown instead.
                if (getDirectionsIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(getDirectionsIntent);
                } else {
                    AlertDialogUtil.showDefaultDialog(getActivity(),
                            R.string.Directions_NotSupported_FindADealer_Title,
                            R.string.Directions_NotSupported_FindACollisionShop_Body,
                            R.string.App_Button_Ok, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            },
                            null);
                }
            }
        });
        // The phone text follows the same rule as the call button and shows the number through
        // Util.formatPhoneNumber.
        if (TextUtils.isEmpty(autobodyShop.getPhone())) {
            detailsPhone.setVisibility(View.GONE);
        } else {
            detailsPhone.setVisibility(View.VISIBLE);
            detailsPhone.setText(Util.formatPhoneNumber(autobodyShop.getPhone()));
            detailsPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", true,"ctaClick","Phone Number",getString(R.string.find_certified_dealer_detail));
                    // This uses the shop captured before the directions listener, the same shop as
                    // the call button.
                    Util.makePhoneCallIntent(shopFinal.getPhone(), getActivity(),
                            String.format(getString(R.string.PhoneCall_NotSupported_FindACollisionShop_Body), shopFinal.getPhone()), null);
                }
            });
        }
        if (TextUtils.isEmpty(autobodyShop.getWebsite())) {
            detailsUrl.setVisibility(View.GONE);
        } else {
            detailsUrl.setVisibility(View.VISIBLE);
            if (autobodyShop.getWebsite().contains("https") || autobodyShop.getWebsite().contains("http")) {
                detailsUrl.setText(autobodyShop.getWebsite());
            } else {
                final String s = "http://" + autobodyShop.getWebsite();
                detailsUrl.setText(s);
            }
            detailsUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceFeatureUtil.hasNetworkConnection(activity)) {
                        // The displayed text is what gets opened, so the prefix added above is
                        // included.
                        Util.startWebActivity(getActivity(), detailsUrl.getText().toString());
                    } else {
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                    }
                }
            });
        }
        // The estimate row needs all three ids, since the quote URL is built from them.
        if (TextUtils.isEmpty(autobodyShop.getShopId())|| TextUtils.isEmpty(autobodyShop.getBodyShopId())||TextUtils.isEmpty(autobodyShop.getBodyShopLocationId())) {
            detailGetEstimationContainer.setVisibility(View.GONE);
        }else {
            // This analytics event is sent each time a qualifying shop is filled, not when the row
            // is tapped.
            AnalyticsUtil.adobeTrackAction("ctaClick", true,"ctaClick",getString(R.string.get_estimate),getString(R.string.find_certified_dealer_detail));
            detailGetEstimationContainer.setVisibility(View.VISIBLE);
            detailGetEstimationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceFeatureUtil.hasNetworkConnection(activity)) {
                        // The three ids are joined into the query string as they are, with no
                        // encoding.
                        Util.startWebActivity(activity, "https://www.bodyshop.systems/quoteoptions.php?Customer="
                                +shopFinal.getShopId()+"&BodyShopID="+shopFinal.getBodyShopId()
                                +"&LocationID="+shopFinal.getBodyShopLocationId()+"&SourceTracker=API_FCA");
                    } else {
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                    }
                }
            });
        }
        // The schedule button is hidden for brand value 2 only; other brands keep its visibility
        // and get a listener.
        if(pelvizoApp.getCurrentBrand() == 2) {
            detailsSchedule.setVisibility(View.GONE);
        }else{
            detailsSchedule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DeviceFeatureUtil.hasNetworkConnection(activity)) {
                        // The appointment URL comes from a string resource with the shop id
                        // formatted into it.
                        Util.startWebActivity(getActivity(),
                                String.format(getString(R.string.autobodylocator_appointment_url),
                                        shopFinal.getShopId()));
                    } else {
                        AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                    }
                }
            });
        }

    }

    // ACTION FUNCTIONS------------------------------------------------------------------------------------------------//

    private void searchForCollisionShops(final TypedLocationSearchParameters params) {
        // The brand comes from the current vehicle, not from currentBrand; the zip and the fixed
        // values 10 and 20 are passed through with a callback whose start and complete do nothing.
        AutobodyLocatorClient.getAutobodyShops(activity,
                pelvizoApp.getCurrentUser().getCurrentVehicle().getBrand(),
                params.getZipCode(),
                10,
                20,
                new PelvizoAsyncCallback<ArrayList<AutobodyShop>, Exception>() {
                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(ArrayList<AutobodyShop> result) {
                        // The progress view is hidden on both success and failure.
                        locationsProgress.setVisibility(View.GONE);

                        // The adapter receives the results and the search centre taken from
                        // params.
                        locationsAdapter.setTypedLocations(result,
                                new LatLng(params.getLatitude(), params.getLongitude()));
                        // Pins are added in result order, so the pin labelled n marks the location
                        // at result index n-1.
                        addTypedLocationsToMap(result);
                        mDealerCount.setVisibility(View.VISIBLE);
                        // The literal already begins with a space, so three results show "3
                        // Dealer Near" with two spaces; Locale.US keeps the digits ASCII.
                        mDealerCount.setText(String.format(Locale.US, "%d %s", result.size(), " Dealer Near"));
                        switchLocationListToTyped();

                        // The search centre is always stored, the zoom only when a map exists;
                        // otherwise the previous zoom is kept.
                        lastTypedLocationSearchLocation = new LatLng(params.getLatitude(), params.getLongitude());
                        if (map != null) {
                            lastTypedLocationSearchZoom = map.getCameraPosition().zoom;
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        locationsProgress.setVisibility(View.GONE);

                        mDealerCount.setVisibility(View.GONE);
                        // Failure clears the list and hides the count, but markers from an earlier
                        // search stay on the map.
                        locationsAdapter.setTypedLocations(null, null);
                        switchLocationListToTyped();
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

}
