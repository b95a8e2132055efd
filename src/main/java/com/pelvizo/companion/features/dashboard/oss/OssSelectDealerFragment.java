/*
 * Shows a service-scheduling screen that either presents the user's saved preferred dealer or
 * finds the dealer nearest to the device and lets the user continue with it. When the map becomes
 * ready, a preferred dealer is drawn at once; without one, the flow runs location permission, then
 * a Google API client connection, then a single location fix, then a nearest-dealer request, then
 * the view update. The fix comes either from the last known location or from periodic updates, and
 * the client is torn down as soon as one fix arrives. Navigation and dealer picking are handed to
 * a Callback supplied by the host activity's tabs. For a signed-in user, the next button may first
 * save the nearest dealer as preferred.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.Manifest;
import android.app.Activity;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoDealer;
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
 * Listens for its own clicks, Google API connection events, location updates, marker clicks and
 * map readiness, so every asynchronous step of the location flow reports back into this one
 * object.
 */
public class OssSelectDealerFragment extends MainActivityFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {
    /**
     * Request code passed to requestPermissions; the result handler reads the live permission
     * state and does not compare this code.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1001;

    protected GoogleApiClient googleApiClient;

    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult to
     * retry the location lookup.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2001;
    /**
     * Static, so the last known permission outcome is shared by all instances and outlives this
     * fragment; it stays false until checkPermissions or the permission result sets it.
     */
    private static boolean mIsPermissionGiven;
    protected int filteredBrand;
    protected GoogleMap map;
    protected Location lastKnownLocation;
    protected PelvizoApp pelvizoApp;
    protected UserManagerInterface currentUser;
    /**
     * Snapshot taken once in onCreate; it is not refreshed after the nearest dealer is saved, so
     * later reads of the current preference go through the app's current user instead.
     */
    protected PelvizoDealer preferredDealer;
    /**
     * Phone number chosen by setDealerDataIntoView and shown in the call dialog; it is overwritten
     * on every call, with null when the dealer has no phone.
     */
    protected String dealerPhoneNumber;
    protected LatLng dealerLocation;
    Callback callback;
    private FrameLayout mapLayout;
    private CustomFontTextView dealerNameView;
    private ImageView mImgFavoriteDealer;
    private FCAOSSClient fcaossClient;
    private CustomFontTextView dealerAddressView;
    private CustomFontTextView dealerPhoneNumberView;
    private CustomFontTextView dealerWebsite;
    private CustomFontTextView selectAnotherDealer;
    private CustomFontTextView mTxvYourDealer;
    private CustomFontTextView mTxvDealerSupportOSS;
    private CallToActionButton mBtnNextStep;
    /**
     * Nearest dealer returned by the location search; it stays null until a search returns at
     * least one dealer.
     */
    private PelvizoDealer mPelvizoDealer;

    String fullDealerAddress = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        // The tab at index 6 of the host activity must implement Callback, or this cast throws
        // ClassCastException when the fragment is created.
        callback = (Callback) activity.getTabs().get(6);
        fcaossClient = FCAOSSClient.getInstance();

        currentUser = pelvizoApp.getCurrentUser();

        // With no current user the preferred dealer stays null, which sends onMapReady down the
        // location-search path.
        if (currentUser != null) {
            preferredDealer = currentUser.getPreferredDealer();
        }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_dealer, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PropsAndEvars telemetryPropsAndEvarsModel = new PropsAndEvars();
        telemetryPropsAndEvarsModel.addBothEvarAndProp("OssStep", "Step 1");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", telemetryPropsAndEvarsModel);

        filteredBrand = pelvizoApp.getCurrentBrand();
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onBackBtnClicked(true);
            }
        });
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        // The map arrives later through onMapReady, and all dealer rendering waits for that
        // callback; if the child map fragment is missing, neither the dealer display nor the
        // location search is started.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.apptdetails_dealer_map_fragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        mapLayout = (FrameLayout) view.findViewById(R.id.apptdetails_dealer_map_frame);

        dealerNameView = view.findViewById(R.id.txv_frg_select_dealer_name);
        mImgFavoriteDealer = view.findViewById(R.id.img_frg_select_dealer_your_dealer);
        dealerAddressView = view.findViewById(R.id.txv_frg_select_dealer_address);
        dealerPhoneNumberView = view.findViewById(R.id.txv_frg_select_dealer_phone_no);
        dealerWebsite = view.findViewById(R.id.txv_frg_select_dealer_website);
        mTxvYourDealer = view.findViewById(R.id.txv_frg_select_dealer_your_dealer);
        mTxvDealerSupportOSS = view.findViewById(R.id.txv_frg_select_dealer_oss_support);
        selectAnotherDealer = view.findViewById(R.id.txv_frg_select_dealer_select_another_dealer);
        // Underlines the layout's own "select another dealer" text across its full length so it
        // reads as a link.
        SpannableString spannableString = new SpannableString(selectAnotherDealer.getText().toString());
        spannableString.setSpan(new UnderlineSpan(), 0, selectAnotherDealer.getText().toString().length(), 0);
        selectAnotherDealer.setText(spannableString);
        mBtnNextStep = view.findViewById(R.id.btn_frg_select_dealer_next_step);
        mBtnNextStep.setPageName(getString(R.string.select_dealer));
        mBtnNextStep.setOnClickListener(this);
        dealerPhoneNumberView.setOnClickListener(this);
        dealerWebsite.setOnClickListener(this);
        selectAnotherDealer.setOnClickListener(this);
    }

    /**
     * Builds and connects the client only while the field is null, so repeated permission grants
     * don't create a second client; onStop resets the field, so the next grant after a stop builds
     * a fresh one. enableAutoManage ties the client to the activity with client id 0.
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
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
        if (lastKnownLocation != null) {
            if (googleApiClient != null) {
                if (googleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    googleApiClient.stopAutoManage(activity);
                    googleApiClient.disconnect();
                    hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Connection is the trigger for the location lookup; getMyLocation repeats the connected
        // check because it is also called from onActivityResult.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            getMyLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Dealer rendering depends on this assignment, because setDealerDataIntoView skips the
        // marker and camera while map is null.
        map = googleMap;
        map.setOnMarkerClickListener(this);

        // If already has preferred dealer, then show other supports.
        if (preferredDealer != null) {
            setDealerDataIntoView(preferredDealer);
            // A filled star marks the dealer as the user's own; the nearest-dealer path uses the
            // unfilled star instead.
            mImgFavoriteDealer.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandStarLargeFilled(filteredBrand)));
        } else {
            // Disable next button to start while fetching current location and nearest dealer details.
            mBtnNextStep.setEnabled(false);
            checkPermissions();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the marker click, so the map's default behaviour of centering
        // the marker and opening an info window does not happen.
        return true;
    }

    @Override
    public void onStop() {
        // Location updates are removed only while connected, but auto-management is stopped and
        // the client dropped in every case, so a restart goes through setUpGoogleClient again.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        // Cancels pending client requests for this context, so a nearest-dealer response does not
        // arrive after the fragment has stopped.
        fcaossClient.cancelAllRequests(getContext());
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_frg_select_dealer_next_step) {

            // Assumes a current user exists; onCreate tolerated a null user, but this line does
            // not.
            boolean isGuestUser = currentUser.isGuestUser();
            if (!isGuestUser) {
                // Only a signed-in user without a preferred dealer but with a found nearest dealer
                // can reach the save step; that path returns here, and navigation then happens in
                // the save callback.
                if (preferredDealer == null) {
                    if (mPelvizoDealer != null) {
                        if (!TextUtils.isEmpty(mPelvizoDealer.getOSSDealerId()) || !mPelvizoDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported")) {
                            makeNearestDealerAsPreferredDealer(mPelvizoDealer);
                            return;
                        }
                    }
                }
            }

            // Reads the preference freshly from the app rather than from the field, then falls
            // back to the nearest dealer; if neither exists, the tap does nothing.
            if (pelvizoApp.getCurrentUser().getPreferredDealer() != null) {
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                callback.onOpenSelectVehicleFragment(pelvizoApp.getCurrentUser().getPreferredDealer());
            } else if (mPelvizoDealer != null) {
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);
                callback.onOpenSelectVehicleFragment(mPelvizoDealer);
            }
        } else if (v.getId() == R.id.txv_frg_select_dealer_phone_no) {
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Phone Number", getString(R.string.select_dealer));
            callToDealer();
        } else if (v.getId() == R.id.txv_frg_select_dealer_website) {
            // Only the preferred dealer's URL is opened, so with just a nearest dealer shown,
            // tapping the website does nothing.
            if (preferredDealer != null &&
                    preferredDealer.getUrl() != null) {
                if (DeviceFeatureUtil.hasNetworkConnection(getContext())) {
                    String url = preferredDealer.getUrl();
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }

                    Util.startWebActivity(activity, url);
                } else {
                    AlertDialogUtil.showDefaultNetworkConnectionError(activity);
                }
            }
        } else if (v.getId() == R.id.txv_frg_select_dealer_select_another_dealer) {
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", selectAnotherDealer.getText().toString(), getString(R.string.select_dealer));
            // With a preferred dealer, permissions are checked first, and on success the picker
            // opens with true; without one, the picker opens at once with whatever flag the
            // earlier permission check left.
            if (preferredDealer != null) {
                checkPermissions();
            } else {
                callback.onClickSelectAnotherDealer(mIsPermissionGiven);
            }
        }
    }

    private void callToDealer() {
        // Two-button dialog titled with the raw dealer number: the first button only dismisses,
        // the second attempts the call.
        AlertDialogUtil.showDefaultDialog(activity, null, dealerPhoneNumber, "Cancel", "Call",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (dealerPhoneNumber != null) {
                            // The formatted message with the number is handed to the call helper
                            // alongside the number itself.
                            Util.makePhoneCallIntent(dealerPhoneNumber, activity, String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber), null);
                        }

                        dialog.dismiss();
                    }
                }, filteredBrand, true);
    }

    private void checkPermissions() {
        // Asks only when both fine and coarse location are denied; either one being granted is
        // enough to go ahead.
        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        } else {
            mIsPermissionGiven = true;
            // The same grant leads to two different outcomes: with a preferred dealer the user is
            // choosing another dealer, so the picker opens; otherwise the nearest-dealer search
            // starts.
            if (preferredDealer != null) {
                callback.onClickSelectAnotherDealer(mIsPermissionGiven);
            } else {
                setUpGoogleClient();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reads the current permission state rather than grantResults, and ignores requestCode.
        // Either fine or coarse must be granted to search by location. Any other outcome goes
        // straight to dealer selection with false.
        int permissionLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionApproxLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionLocation == PackageManager.PERMISSION_GRANTED || permissionApproxLocation == PackageManager.PERMISSION_GRANTED) {
            mIsPermissionGiven = true;
            if (preferredDealer != null) {
                callback.onClickSelectAnotherDealer(mIsPermissionGiven);
            } else {
                setUpGoogleClient();
            }
        } else {
            mIsPermissionGiven = false;
            callback.onClickSelectAnotherDealer(mIsPermissionGiven);
        }
    }

    private void getMyLocation() {
        // Uses the cached fix when one exists, so the dealer request can go out without waiting
        // for an update callback.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (lastKnownLocation != null) {
                // Teardown happens before the dealer request, which matches onLocationChanged and
                // leaves no updates running once a fix is in hand.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                googleApiClient.stopAutoManage(activity);
                googleApiClient.disconnect();
                hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            } else {
                LocationRequest locationRequest = new LocationRequest();
                // Asks for high-accuracy updates every 3000 ms; the first one delivered ends the
                // updates in onLocationChanged.
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(3000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                // setAlwaysShow asks the settings check to show the enable-location dialog without
                // offering a "never" choice.
                builder.setAlwaysShow(true);

                // Start request to receive periodic updates to the user's location.
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult locationSettingsResult) {
                        final Status status = locationSettingsResult.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // This branch only stores the location; the dealer request is made
                                // by onLocationChanged when an update comes in.
                                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the settings dialog; the result arrives in onActivityResult().
                                    startIntentSenderForResult(status.getResolution().getIntentSender(), REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException ignored) {

                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS_GPS:
                // Only accepting the settings dialog retries the location lookup; declining it
                // does not show the dialog again.
                if (resultCode == Activity.RESULT_OK) {
                    // The retry does anything only if the client is still connected at this point.
                    getMyLocation();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        super.onReceiveCurrentVehicleChangeEvent();

    }

    private void setDealerDataIntoView(PelvizoDealer dealerData) {
        if (dealerData != null) {
            if (mapLayout != null && map != null) {
                // Marker and camera need both the map and its container; without them the text
                // fields are still filled.
                dealerLocation = new LatLng(dealerData.getLocationLatitude(), dealerData.getLocationLongitude());

                MarkerOptions markerOptions = new MarkerOptions().position(dealerLocation).draggable(false);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(filteredBrand)));
                map.addMarker(markerOptions);
                // Move the camera to the dealer location.
                map.moveCamera(CameraUpdateFactory.newLatLng(dealerLocation));

                mapLayout.setVisibility(View.VISIBLE);
            }

            String dealerName = dealerData.getName();
            if (dealerNameView != null && dealerName != null) {
                dealerNameView.setText(dealerName);
            }

            // Each optional part becomes an empty string when null, and the later parts start on
            // new lines, so missing lines leave no blank gaps.
            String address1 = dealerData.getAddress() != null ? dealerData.getAddress() : "";
            String address2 = dealerData.getAddress1() != null ? "\n" + dealerData.getAddress1() : "";
            String address3 = dealerData.getAddress2() != null ? "\n" + dealerData.getAddress2() : "";
            String address4 = dealerData.getLocationSubtitle() != null ? "\n" + dealerData.getLocationSubtitle() : "";
            String zip = dealerData.getZipCode() != null ? " " + dealerData.getZipCode() : "";
            // The leading space plus five digits; anything longer gets a hyphen after the fifth digit.
            if(zip.length() > 6) {
                zip = zip.substring(0, 6) + "-" + zip.substring(6);
            }

            // For example, address "12 Main St" and subtitle "Springfield" with the other two
            // lines null, plus zip "627011234", give "12 Main St\nSpringfield 62701-1234". With
            // all parts null the result is empty, and the address view keeps its previous text.
            fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address1, address2, address3, address4, zip);

            if (dealerAddressView != null && !TextUtils.isEmpty(fullDealerAddress)) {
                dealerAddressView.setText(fullDealerAddress);
                dealerAddressView.setCustomFont(Util.FONT_LIGHTNARROW);
            }

            String dealerPhone = null;
            // Fallback order for the number: main phone, then sales, service, parts and finally
            // body shop. An empty or null value skips to the next one.
            if (!TextUtils.isEmpty(dealerData.getPhone())) {
                dealerPhone = dealerData.getPhone();
            } else if (!TextUtils.isEmpty(dealerData.getSalesPhone())) {
                dealerPhone = dealerData.getSalesPhone();
            } else if (!TextUtils.isEmpty(dealerData.getServicePhone())) {
                dealerPhone = dealerData.getServicePhone();
            } else if (!TextUtils.isEmpty(dealerData.getPartsPhone())) {
                dealerPhone = dealerData.getPartsPhone();
            } else if (!TextUtils.isEmpty(dealerData.getBodyShopPhone())) {
                dealerPhone = dealerData.getBodyShopPhone();
            }
            dealerPhoneNumber = dealerPhone;
            if (dealerPhoneNumberView != null && dealerPhoneNumber != null) {
                final String formattedPhoneNumber = Util.formatPhoneNumber(dealerPhoneNumber);
                SpannableString spannableString = new SpannableString(formattedPhoneNumber);
                spannableString.setSpan(new UnderlineSpan(), 0, formattedPhoneNumber.length(), 0);
                dealerPhoneNumberView.setText(spannableString);
            }

            // Set even when the URL is null, which clears the field when it shows a dealer without
            // a website.
            dealerWebsite.setText(dealerData.getUrl());

            // Set support details.
            if (preferredDealer != null) {
                mTxvYourDealer.setText(getResources().getString(R.string.your_dealer));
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

    private void hitNearestDealerRequest(double latitude, double longitude) {
        // Passes longitude before latitude, each converted to a string, along with the brand's
        // dealer code.
        FCASendEmailClient.getNearestDealer(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), BrandUtil.getDealerBrandCode(), String.valueOf(longitude), String.valueOf(latitude), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {
                Log.d("SearchDealer", "start");
                // Progress is hidden again on success, failure and complete, so whichever of them
                // runs, the full-page spinner is cleared.
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(GetDealersData getDealersData) {
                pelvizoFragmentCallback.hideFullPageProgress();

                Log.d("SearchDealer", getDealersData.toString());
                if (getDealersData.getDealer() != null && getDealersData.getDealer().size() > 0) {
                    // Only the first returned dealer is used. An empty or null list leaves
                    // mPelvizoDealer unchanged and keeps the next button disabled.
                    mPelvizoDealer = PelvizoDealer.makePelvizoDealer(getDealersData.getDealer().get(0));
                    // The button is enabled only when the dealer has a non-empty OSS id and
                    // reports OLSS; both branches otherwise fill the same view and show the
                    // unfilled star.
                    if (!TextUtils.isEmpty(mPelvizoDealer.getOSSDealerId()) && mPelvizoDealer.hasOLSS()) {
                        mTxvDealerSupportOSS.setText(getResources().getString(R.string.online_schd_available));
                        // Calling setDealerDataIntoView after setting the support text is safe
                        // here, because preferredDealer is null on this path and that method
                        // leaves the support text untouched.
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
                    mBtnNextStep.setEnabled(false);
                }
            }

            @Override
            public void failure(FCAClientException e) {
                // A failed search leaves the next button disabled, as onMapReady set it, and no
                // dealer is shown.
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    private void makeNearestDealerAsPreferredDealer(PelvizoDealer pelvizoDealer) {
        // Saves the nearest dealer as the user's preference, then moves on to vehicle selection
        // only once the save has succeeded.
        currentUser.setPreferredDealer(getLoggingTag(), pelvizoDealer, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void aVoid) {
                pelvizoFragmentCallback.hideFullPageProgress();

                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart", "default", null);

                // Prefers the preference just stored on the current user, falling back to the
                // nearest dealer itself; the fragment's own preferredDealer field is not updated.
                if (pelvizoApp.getCurrentUser().getPreferredDealer() != null) {
                    callback.onOpenSelectVehicleFragment(pelvizoApp.getCurrentUser().getPreferredDealer());
                } else {
                    callback.onOpenSelectVehicleFragment(mPelvizoDealer);
                }

            }

            @Override
            public void failure(Exception e) {
                // On failure, only the spinner is hidden; the user stays on this screen and can
                // tap the button again.
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    /**
     * Implemented by the host tab.
     */
    public interface Callback {
        /**
         * Called with the dealer to book with, which is either the stored preferred dealer or the
         * nearest dealer found.
         */
        void onOpenSelectVehicleFragment(PelvizoDealer selectedDealer);
        /**
         * The flag is whether location permission was granted as this fragment last saw it, which
         * is false when the request was denied.
         */
        void onClickSelectAnotherDealer(boolean locationPermissionsGranted);
        /**
         * Called with true from the toolbar back button set up in onViewCreated.
         */
        void onBackBtnClicked(boolean isFromToolbar);
    }
}
