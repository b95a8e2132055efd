/*
 * Shows one dealer as the first step of booking a service online and hands the chosen dealer to
 * vehicle selection. When the signed-in user already has a preferred dealer, onMapReady shows it
 * at once; otherwise it checks location permission, connects a GoogleApiClient and gets a location
 * from the last known fix or from live updates. It then calls the nearest-dealer service, which
 * fills mPelvizoDealer and the view. The host must be YourDealerActivity, which serves as both the
 * flow callback and the OSS host. onStop stops location work and cancels pending OSS client
 * requests.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.FCASendEmailClient;
import com.obdaren.fcaclient.data.brand.dealer.GetDealersData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.SelectDealerNPickUpDropOffListener;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

/**
 * One instance receives click, location-client connection, location-update, marker-click and
 * map-ready callbacks, so all of these share the fields below.
 */
public class OssSelectDealerFragmentNew extends PelvizoFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not look at it.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1001;
    /**
     * Request code for the location-settings resolution dialog; onActivityResult retries only for
     * this code together with RESULT_OK.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2001;
    /**
     * Static, so the value is shared by every instance in the process. It is set true when fine or
     * coarse location is granted, set false on denial in onRequestPermissionsResult, and passed to
     * onClickFindAnotherDealer.
     */
    private static boolean mIsPermissionGiven = false;
    private YourDealerActivity activity;
    private CallToActionButton mBtnNextStep;
    protected GoogleMap map;
    /**
     * Holds the first dealer from the last successful nearest-dealer response and stays null until
     * one arrives; the next-step branch in onClick relies on it.
     */
    private PelvizoDealer mPelvizoDealer;
    /**
     * Built lazily in setUpGoogleClient. onStop sets it back to null only while it is still
     * connected, so a client already disconnected after a fix stays assigned.
     */
    protected GoogleApiClient googleApiClient;
    private FCAOSSClient fcaossClient;
    /**
     * Brand id read in onViewCreated; it selects the star drawables, the map pin and the dialog
     * styling.
     */
    protected int filteredBrand;
    private ImageView mImgFavoriteDealer;
    private CustomFontTextView dealerNameView;
    private CustomFontTextView dealerAddressView;
    private CustomFontTextView dealerPhoneNumberView;
    private CustomFontTextView dealerWebsite;
    private CustomFontTextView mTxvYourDealer;
    private CustomFontTextView mTxvDealerSupportOSS;
    private CustomFontTextView selectAnotherDealer;
    private FrameLayout mapLayout;
    protected LatLng dealerLocation;
    /**
     * Latest fix, written by getMyLocation, onLocationChanged and the settings-success callback.
     */
    protected Location lastKnownLocation;

    /**
     * Assigned from the host activity in onCreate.
     */
    SelectDealerNPickUpDropOffListener callback;
    protected UserManagerInterface currentUser;
    /**
     * Cached reference to PelvizoApp singleton instance.
     */
    protected PelvizoApp pelvizoApp;
    protected OSSHostInterface mOssHostInterface;
    /**
     * Chosen in setDealerDataIntoView and read by the call dialog in callToDealer.
     */
    protected String dealerPhoneNumber;
    /**
     * Stays null until setDealerDataIntoView composes the address text.
     */
    String fullDealerAddress = null;
    /**
     * Read once in onCreate. Saving a dealer in makeNearestDealerAsPreferredDealer does not update
     * it, which is why onClick's second branch reads the current user again.
     */
    protected PelvizoDealer preferredDealer;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        try {
            activity = (YourDealerActivity) context;
            this.mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
        pelvizoApp = PelvizoApp.getInstance();
        this.callback = activity;
        fcaossClient = FCAOSSClient.getInstance();
        // With no current user, preferredDealer stays null, and onMapReady then takes the location
        // path.
        currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            preferredDealer = currentUser.getPreferredDealer();
        }

    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Not attached here; the container attaches the returned view.
        return inflater.inflate(R.layout.fragment_select_dealer, container, false);
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("OssStep", "Step 1");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", propsAndEvars);

        // Set here, before the asynchronous onMapReady further down reads it for the star
        // drawable.
        filteredBrand = pelvizoApp.getCurrentBrand();
        // The back arrow delegates to the host's own back handling.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        // This will set icon and text color
        ImageView img = (ImageView) view.findViewById(R.id.account_details_icon_left);
        img.setVisibility(View.VISIBLE);
        img.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        CustomFontTextView subSectionTextTV = (CustomFontTextView) view.findViewById(R.id.subsection_account_details_tv);
        subSectionTextTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        CustomFontTextView subSectionImageTextTV = (CustomFontTextView) view.findViewById(R.id.account_details_icon_left_text);
        subSectionImageTextTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        // The map is a child fragment in the layout. Its getMapAsync callback, onMapReady, starts
        // all dealer loading, so if the map fragment is not found, no dealer is shown.
        SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.apptdetails_dealer_map_fragment));
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mapLayout = (FrameLayout) view.findViewById(R.id.apptdetails_dealer_map_frame);
        dealerNameView = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_name);
        mImgFavoriteDealer = (ImageView) view.findViewById(R.id.img_frg_select_dealer_your_dealer);
        dealerAddressView = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_address);
        dealerPhoneNumberView = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_phone_no);
        dealerWebsite = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_website);
        mTxvYourDealer = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_your_dealer);
        mTxvDealerSupportOSS = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_oss_support);
        selectAnotherDealer = (CustomFontTextView) view.findViewById(R.id.txv_frg_select_dealer_select_another_dealer);
        SpannableString spannableString = new SpannableString(selectAnotherDealer.getText().toString());
        // The underline spans the whole label, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, selectAnotherDealer.getText().toString().length(), 0);
        selectAnotherDealer.setText(spannableString);

        mBtnNextStep = (CallToActionButton) view.findViewById(R.id.btn_frg_select_dealer_next_step);
        mBtnNextStep.setPageName(getString(R.string.select_dealer));
        // A single onClick handles all four views and tells them apart by id.
        mBtnNextStep.setOnClickListener(this);
        dealerPhoneNumberView.setOnClickListener(this);
        dealerWebsite.setOnClickListener(this);
        selectAnotherDealer.setOnClickListener(this);

    }

    /**
     * Synchronized on this instance. The first call builds a client tied to the activity with
     * enableAutoManage (client id 0) and connects it, which leads to onConnected and then
     * getMyLocation. Later calls, made while a client object still exists, skip the location
     * service and reuse lastKnownLocation for a new request. If no fix exists yet, nothing
     * happens.
     */
    private synchronized void setUpGoogleClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(activity, 0, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();

        } else {
            //get NearestDealer
            if (lastKnownLocation != null) {
                hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            }
        }
    }

    /**
     * Every update is stored. Only an update that arrives while the client is connected triggers a
     * dealer request. Because that path disconnects, later updates on the same client start no
     * further requests.
     */
    @Override
    public void onLocationChanged(final Location location) {

        lastKnownLocation = location;

        if (lastKnownLocation != null && googleApiClient != null && googleApiClient.isConnected()) {
            //Remove location updates and then disconnect...
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            // Ending auto-management before disconnecting keeps the activity's lifecycle from
            // reconnecting the client.
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();

            // Hit Location Api
            hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Guards against the callback arriving after the client has already been disconnected.
        if (googleApiClient != null && googleApiClient.isConnected()) {

            getMyLocation();
        }
    }

    @Override
    public void onConnectionSuspended(final int cause) {

    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map reference is stored before setDealerDataIntoView runs, because that method adds
        // the marker only when map is non-null.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        if (preferredDealer != null) {
            //preferred dealer
            setDealerDataIntoView(preferredDealer);
            mImgFavoriteDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeFilled(filteredBrand)));
        } else {
            // The button stays disabled until a nearest-dealer response for a dealer that supports
            // online scheduling enables it.
            mBtnNextStep.setEnabled(false);
            checkPermissions();
        }


    }

    @Override
    public void onStop() {
        // Cleanup runs only while the client is connected. A client already disconnected after a
        // fix is left assigned, so a later setUpGoogleClient reuses the stored location.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        // Cancels outstanding OSS client requests for this context when the screen stops.
        fcaossClient.cancelAllRequests(getContext());
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        // Three cases, checked in order: save the nearest dealer as preferred and then navigate;
        // navigate with the stored preferred dealer; or navigate with the nearest dealer.
        if (v.getId() == R.id.btn_frg_select_dealer_next_step) {

            //current user is not guest and no preferred dealer has been set yet
            if (!currentUser.isGuestUser() && preferredDealer == null && mPelvizoDealer != null && (!TextUtils.isEmpty(mPelvizoDealer.getOSSDealerId()) && !mPelvizoDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported"))) {
                makeNearestDealerAsPreferredDealer(mPelvizoDealer);
            }
            //  Already have preferred dealer
            else if (pelvizoApp.getCurrentUser().getPreferredDealer() != null) {
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                callback.onOpenSelectVehicleFragment(pelvizoApp.getCurrentUser().getPreferredDealer());
            }
            //guest user...so no preferred dealer
            // Taking user to select vehicle screen
            else if (mPelvizoDealer != null) {
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                callback.onOpenSelectVehicleFragment(mPelvizoDealer);
            }

        } else if (v.getId() == R.id.txv_frg_select_dealer_phone_no) {

            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", "Phone Number"
                    , getString(R.string.select_dealer));
            callToDealer();

        } else if (v.getId() == R.id.txv_frg_select_dealer_website) {
            // Only the preferred dealer's URL is opened. Without a preferred dealer, or without
            // its URL, the tap does nothing.
            if (preferredDealer != null && preferredDealer.getUrl() != null) {
                if (DeviceFeatureUtil.hasNetworkConnection(getContext())) {
                    String Url = preferredDealer.getUrl();
                    if (!Url.startsWith("http")) {
                        Url = "http://" + Url;
                    }
                    Util.startWebActivity(activity, Url);
                } else {
                    AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                }
            }
        } else if (v.getId() == R.id.txv_frg_select_dealer_select_another_dealer) {
            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick", selectAnotherDealer.getText().toString()
                    , getString(R.string.select_dealer));
            // With a preferred dealer, the tap goes through checkPermissions, which opens the
            // dealer search itself once permission is granted. Without one, the search opens
            // directly with the current static flag and a second argument of 0.
            if (preferredDealer != null)
                checkPermissions();
            else
                callback.onClickFindAnotherDealer(mIsPermissionGiven, 0);
        }

    }
    /**
     * Shows a confirmation dialog whose message is the dealer number. Cancel only dismisses it;
     * Call passes the number and a not-supported message built from the same number to
     * Util.makePhoneCallIntent, then dismisses.
     */
    private void callToDealer() {

        AlertDialogUtil.showDefaultDialog(activity, null, dealerPhoneNumber, "Cancel", "Call",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dealerPhoneNumber != null) {
                            // call dealer number.
                            Util.makePhoneCallIntent(dealerPhoneNumber, activity, String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),null);
                        }
                        dialog.dismiss();
                    }
                }, filteredBrand, true);
    }


    /**
     * Either fine or coarse location is enough. When granted, a preferred dealer leads to the
     * dealer search and its absence leads to a location lookup. Otherwise both permissions are
     * requested through the fragment, so the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mIsPermissionGiven = true;
            if (preferredDealer != null)
                callback.onClickFindAnotherDealer(mIsPermissionGiven, 0);
            else
                setUpGoogleClient();
        } else {

            requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This ignores requestCode and grantResults and re-reads both permissions. Like
        // checkPermissions, it accepts either fine or coarse granted. On
        // denial the user still moves on to the dealer search, with the flag set to false.
        int permissionLocationhighAccuracy = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLocationlowAccuracy = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionLocationhighAccuracy == PackageManager.PERMISSION_GRANTED
                || permissionLocationlowAccuracy == PackageManager.PERMISSION_GRANTED) {
            mIsPermissionGiven = true;
            if (preferredDealer != null)
                callback.onClickFindAnotherDealer(mIsPermissionGiven, 0);
            else
                setUpGoogleClient();

        } else {
            mIsPermissionGiven = false;

            callback.onClickFindAnotherDealer(mIsPermissionGiven, 0);
        }
    }


    //Get my location...uses the last known location or requests location updates
    private void getMyLocation() {
        // Returns early if the client was never built or has disconnected, for example when
        // onActivityResult retries after a fix was already used.
        if (googleApiClient == null || !googleApiClient.isConnected()) {
            return;
        }

        // Cheap first try; it can be null when the device has no cached fix.
        lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        if (lastKnownLocation != null) {
            // Stops updates and releases the client before requesting the dealer, the same
            // teardown onLocationChanged does.
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();

            // Hit Location Api
            hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            return;
        } else {
            //Fetch the location and then
            LocationRequest locationRequest = new LocationRequest();
            // Asks for high-accuracy fixes every 3000 ms, and no faster than that.
            locationRequest.setInterval(3000);
            locationRequest.setFastestInterval(3000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            // Asks Play services to always show the settings dialog when settings need a change.
            builder.setAlwaysShow(true);


            // Updates are requested before the settings check. When settings are already
            // satisfied, the fix and the dealer request come through onLocationChanged.
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                            builder.build());
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    switch (status.getStatusCode()) {
                        // Only stores the last location and does not request a dealer; that
                        // request comes from onLocationChanged.
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can
                            // initialize location requests here.
                            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            break;
                        // Started from the fragment, so the user's answer comes back to
                        // onActivityResult with REQUEST_CHECK_SETTINGS_GPS.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            try {
                                // Show the dialog and check the result in onActivityResult().
                                startIntentSenderForResult(
                                        status.getResolution().getIntentSender(),
                                        REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException e) {
                                // Ignore the error.
                            }
                            // Any other status code falls through with no action, leaving only the
                            // pending updates.
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This retries only when the settings dialog returned RESULT_OK. getMyLocation itself
        // returns early if the client is no longer connected.
        if (requestCode == REQUEST_CHECK_SETTINGS_GPS && resultCode == Activity.RESULT_OK) {
            getMyLocation();
        }

    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        super.onReceiveCurrentVehicleChangeEvent();
    }


    @Override
    public boolean onMarkerClick(Marker marker) {
        // Update marker click behaviour
        return true;
    }

    /**
     * Fills the map pin and the text fields for any dealer. A null dealer changes nothing, and the
     * marker and camera are set only when both the map and its layout exist.
     */
    private void setDealerDataIntoView(PelvizoDealer pelvizoDealer) {
        if (pelvizoDealer != null) {

            if (mapLayout != null && map != null) {
                dealerLocation = new LatLng(pelvizoDealer.getLocationLatitude(), pelvizoDealer.getLocationLongitude());
                MarkerOptions markerOptions = new MarkerOptions().position(dealerLocation).draggable(false);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(
                        BrandUtil.getBrandStarMapPin(filteredBrand)));
                map.addMarker(markerOptions);
                map.moveCamera(CameraUpdateFactory.newLatLng(dealerLocation));
                mapLayout.setVisibility(View.VISIBLE);
            }
            String name = pelvizoDealer.getName();
            if (dealerNameView != null && name != null) {
                dealerNameView.setText(name);
            }

            // Each address part is optional; the second and third parts and the subtitle each
            // start on a new line, and the zip code follows after a space.
            String address = "";
            if (pelvizoDealer.getAddress() != null) {
                address = pelvizoDealer.getAddress();
            }

            String address1 = "";
            if (pelvizoDealer.getAddress1() != null) {
                address1 = "\n" + pelvizoDealer.getAddress1();
            }

            String address2 = "";
            if (pelvizoDealer.getAddress2() != null) {
                address2 = "\n" + pelvizoDealer.getAddress2();
            }

            String subTitle = "";
            if (pelvizoDealer.getLocationSubtitle() != null) {
                subTitle = "\n" + pelvizoDealer.getLocationSubtitle();
            }

            String zipCode = "";
            if (pelvizoDealer.getZipCode() != null) {
                zipCode = " " + pelvizoDealer.getZipCode();
            }
            // Insert a dash after the first five digits of a longer zip code
            if (zipCode.length() > 6) {
                zipCode = zipCode.substring(0, 6) + "-" + zipCode.substring(6);
            }

            // Joins the five parts in order. For example, address "A", address2 "B", nothing else,
            // and zip "12345" give "A\nB 12345".
            fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address, address1, address2, subTitle, zipCode);

            // When every part is null the text is empty, and the view keeps whatever text it had.
            if (dealerAddressView != null && !TextUtils.isEmpty(fullDealerAddress)) {
                dealerAddressView.setText(fullDealerAddress);
                dealerAddressView.setCustomFont(Util.FONT_LIGHTNARROW);
            }

            // Prefer the main phone number. Otherwise, use whatever phone number is available.
            dealerPhoneNumber = null;
            if (!TextUtils.isEmpty(pelvizoDealer.getPhone())) {
                dealerPhoneNumber = pelvizoDealer.getPhone();
            } else if (!TextUtils.isEmpty(pelvizoDealer.getSalesPhone())) {
                dealerPhoneNumber = pelvizoDealer.getSalesPhone();
            } else if (!TextUtils.isEmpty(pelvizoDealer.getServicePhone())) {
                dealerPhoneNumber = pelvizoDealer.getServicePhone();
            } else if (!TextUtils.isEmpty(pelvizoDealer.getPartsPhone())) {
                dealerPhoneNumber = pelvizoDealer.getPartsPhone();
            } else if (!TextUtils.isEmpty(pelvizoDealer.getBodyShopPhone())) {
                dealerPhoneNumber = pelvizoDealer.getBodyShopPhone();
            }

            if (dealerPhoneNumberView != null && dealerPhoneNumber != null) {
                // The formatted number is underlined over its full length so it reads as a link.
                String dealer_formatted_phone_number = Util.formatPhoneNumber(dealerPhoneNumber);
                SpannableString spanString = new SpannableString(dealer_formatted_phone_number);
                spanString.setSpan(new UnderlineSpan(), 0, dealer_formatted_phone_number.length(), 0);
                dealerPhoneNumberView.setText(spanString);

            }

            dealerWebsite.setText(pelvizoDealer.getUrl());

            // The label and OSS status are set here only when a preferred dealer exists. For a
            // nearest dealer, hitNearestDealerRequest sets them instead.
            if (preferredDealer != null) {
                mTxvYourDealer.setText(getResources().getString(R.string.your_dealer));
                // Enables the button from the preferred dealer's supportsOSS, whichever dealer was
                // passed in.
                if (preferredDealer.supportsOSS()) {
                    mTxvDealerSupportOSS.setText(getResources().getString(R.string.online_schd_available));
                    mBtnNextStep.setEnabled(true);
                } else {
                    mTxvDealerSupportOSS.setText(getResources().getString(R.string.online_schd_not_available));
                    mBtnNextStep.setEnabled(false);
                }
            }
        }

    }

    //Get the dealer nearest to the given location
    private void hitNearestDealerRequest(double latitude, double longitude) {

        // Sends longitude before latitude, both as strings. start shows the full-page progress,
        // and success, failure and complete each hide it.
        FCASendEmailClient.getNearestDealer(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), BrandUtil.getDealerBrandCode(), String.valueOf(longitude), String.valueOf(latitude), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {
                Log.d("SearchDealer", "start");
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(GetDealersData response) {
                pelvizoFragmentCallback.hideFullPageProgress();
                Log.d("SearchDealer", response.toString());

                // Takes only the first returned dealer; an empty or missing list leaves the view
                // unchanged.
                if (response.getDealer() != null && response.getDealer().size() > 0) {
                    mPelvizoDealer = PelvizoDealer.makePelvizoDealer(response.getDealer().get(0));
                    // Supported means a non-empty OSS id together with hasOLSS. Both branches show
                    // the dealer with an unfilled star and the nearest-dealer label and differ
                    // only in the OSS text and button state. Because preferredDealer is null on
                    // this path, setDealerDataIntoView does not overwrite that text.
                    if (!TextUtils.isEmpty(mPelvizoDealer.getOSSDealerId()) && mPelvizoDealer.hasOLSS()) {
                        mTxvDealerSupportOSS.setText(getResources().getString(R.string.online_schd_available));
                        setDealerDataIntoView(mPelvizoDealer);
                        mImgFavoriteDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeUnFilled(filteredBrand)));
                        mBtnNextStep.setEnabled(true);
                        mTxvYourDealer.setText(getResources().getString(R.string.nearest_dealer));

                    } else {
                        mTxvDealerSupportOSS.setText(getResources().getString(R.string.online_schd_not_available));
                        setDealerDataIntoView(mPelvizoDealer);
                        mImgFavoriteDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeUnFilled(filteredBrand)));
                        mBtnNextStep.setEnabled(false);
                        mTxvYourDealer.setText(getResources().getString(R.string.nearest_dealer));
                    }
                } else {
                    // With no dealers returned, the button stays disabled.
                    mBtnNextStep.setEnabled(false);
                }

            }

            @Override
            public void failure(FCAClientException exception) {
                // On failure only the progress is hidden; no message is shown and the button state
                // is not changed.
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }


    // making current nearby dealer as preferred dealer
    private void makeNearestDealerAsPreferredDealer(final PelvizoDealer preferredDealer) {

        // The parameter shadows the preferredDealer field, which stays unchanged.
        currentUser.setPreferredDealer(getLoggingTag(), preferredDealer, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void response) {
                // Navigates with the dealer the current user now stores, falling back to
                // mPelvizoDealer if the user still reports none.
                pelvizoFragmentCallback.hideFullPageProgress();
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                if(pelvizoApp.getCurrentUser().getPreferredDealer()!=null) {
                    callback.onOpenSelectVehicleFragment(pelvizoApp.getCurrentUser().getPreferredDealer());
                } else {
                    callback.onOpenSelectVehicleFragment(mPelvizoDealer);
                }
            }

            @Override
            public void failure(Exception error) {
                // On failure only the progress is hidden, so the user stays on this screen and can
                // tap next again.
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

}
