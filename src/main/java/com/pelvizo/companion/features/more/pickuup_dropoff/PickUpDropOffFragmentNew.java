/*
 * Shows the at-home pickup and drop-off screen for one dealer, where the user can book, call the
 * dealer or search for another dealer. When the current user has a preferred dealer, its details
 * appear at once. Otherwise the fragment asks for location permission, gets a position from the
 * fused location provider, asks the backend for the nearest dealer and shows that one.
 * setDealerDataIntoView picks one of three layouts from the dealer's PUDO and OLSS flags and the
 * vehicle brand, and stores the number that both call buttons dial. Navigation goes through the
 * hosting YourDealerActivity, and the Google API client is built only when needed, released once a
 * location arrives, and torn down in onStop and onDestroyView.
 */
package com.pelvizo.companion.features.more.pickuup_dropoff;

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
import android.widget.ImageView;
import android.widget.LinearLayout;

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
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.SelectDealerNPickUpDropOffListener;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

/**
 * Implements the Google API connection callbacks and the fused LocationListener itself, so one
 * instance is registered as connection, failure and location listener. onClick dispatches on view
 * id for all five clickable views.
 */
public class PickUpDropOffFragmentNew extends PelvizoFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    public static final int LOCATION_PERMISSIONS_REQUEST = 1111;
    /**
     * Request code for the location settings resolution dialog. onActivityResult retries the
     * lookup only for this code together with RESULT_OK.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2222;

    /**
     * Static, so the last permission outcome outlives this fragment instance. It is what
     * onClickFindAnotherDealer receives when a tap skips the permission check, and it stays false
     * until a check in this class sets it.
     */
    private static boolean mIsPermissionGiven;

    private PelvizoApp mPelvizoApp;
    private YourDealerActivity mActivity;
    private SelectDealerNPickUpDropOffListener mCallback;
    protected OSSHostInterface mOssHostInterface;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Position used for the nearest-dealer lookup. It comes either from the provider's last known
     * location or from the first update, and setUpGoogleClient reuses it while a client already
     * exists.
     */
    protected Location mLastKnownLocation;

    private UserManagerInterface mCurrentUser;
    private PelvizoDealer mPreferredDealer;

    private LinearLayout mLlFindAnotherDealerContainer;
    private ImageView mImgPreferredDealer;
    private CustomFontTextView mTxvPreferredDealer;
    private CustomFontTextView mTxvDealerName;
    private CustomFontTextView mTxvDealerAddress;
    private View mVwDisclaimerDivider;
    private CustomFontTextView mTxvDisclaimer;
    private ImageView mImgPudo;
    private CustomFontTextView mTxvFindAnotherDealer;
    private CallToActionButton mBtnBookNow;
    private BrandedCommandButton mBtnDealerPhoneNumber;
    private CustomFontTextView mTxvStep1;
    private CustomFontTextView mTxvDescription;

    private CustomFontTextView mTxvCallToMakeAppt;
    private View mVwDivider;
    private BrandedCommandButton mBtnCallToMakeApptPhoneNumber;
    private FCAOSSClient mFcaOssClient;

    /**
     * Number shown and dialed by both call buttons. setDealerDataIntoView chooses it, and it is
     * null when the dealer has no phone of any kind.
     */
    private String dealerPhoneNumber;

    /**
     * Brand of the current vehicle, read once in onViewCreated and passed to the phone buttons,
     * the star icon lookup and the call dialog.
     */
    private int mFilteredBrand;
    /**
     * Dealer returned by the location lookup. It stays null while a preferred dealer exists,
     * because the lookup only starts when there is none.
     */
    private PelvizoDealer mNearestDealer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast makes any other host fail here with ClassCastException rather than later.
            // The same object also serves as OSSHostInterface and, from onCreate on, as the
            // navigation callback.
            mActivity = (YourDealerActivity) context;
            mOssHostInterface = mActivity;

        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsUtil.adobeTrackAction("OssStart", "OssStart",
                "default", null);
        mPelvizoApp = PelvizoApp.getInstance();
        // onAttach has already run in the fragment lifecycle, so mActivity is set by now.
        mCallback = mActivity;
        mFcaOssClient = FCAOSSClient.getInstance();
        mCurrentUser = mPelvizoApp.getCurrentUser();
        // The preferred dealer is read only here, so a dealer chosen elsewhere is not seen until
        // onCreate runs again.
        if (null != mCurrentUser) {
            mPreferredDealer = mCurrentUser.getPreferredDealer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dashboard_pickup_dropoff, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Needs a current user with a current vehicle. The brand read here is reused by every
        // brand-dependent view below.
        mFilteredBrand = mCurrentUser.getCurrentVehicle().getBrand();

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mActivity.onBackPressed();
                    }
                });

        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.at_home_pickup_dropoff),
                getString(R.string.at_home_pickup_dropoff_heading), true);

        mLlFindAnotherDealerContainer = (LinearLayout) view.findViewById(R.id.ll_frg_dashboard_pickup_dropoff_your_dealer_find_another_dealer_container);
        mImgPreferredDealer = (ImageView) view.findViewById(R.id.img_frg_dashboard_pickup_dropoff_preferred_dealer);
        mTxvPreferredDealer = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_preferred_dealer);
        mTxvDealerName = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_dealer_name);
        mTxvDealerAddress = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_dealer_address);
        mVwDisclaimerDivider = view.findViewById(R.id.vw_frg_dashboard_pickup_dropoff_disclaimer_divider);
        mTxvDisclaimer = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_disclaimer);
        mImgPudo = (ImageView) view.findViewById(R.id.img_frg_dashboard_pickup_dropoff_pudo_logo);

        mTxvFindAnotherDealer = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_find_another_dealer);
        mBtnBookNow = (CallToActionButton) view.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_book_now);
        mBtnBookNow.setPageName(getString(R.string.at_home_pickup_dropoff));

        mBtnDealerPhoneNumber = (BrandedCommandButton) view.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_phone_number);
        CallToActionButton ctabtnFindAnotherDealer = (CallToActionButton) view.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_find_another_dealer);
        ctabtnFindAnotherDealer.setPageName(getString(R.string.at_home_pickup_dropoff));

        mTxvStep1 = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_step1);
        mTxvDescription = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_heading4);

        mTxvCallToMakeAppt = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_call_appt);
        mVwDivider = view.findViewById(R.id.vw_frg_dashboard_pickup_dropoff_divider);
        mBtnCallToMakeApptPhoneNumber = (BrandedCommandButton) view.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_call_appt_phone_number);

        mBtnCallToMakeApptPhoneNumber.setIcon(ContextCompat.getDrawable(mBtnDealerPhoneNumber.getContext(), R.drawable.icon_phone_black));
        mBtnCallToMakeApptPhoneNumber.setBrand(mFilteredBrand);

        mBtnDealerPhoneNumber.setIcon(ContextCompat.getDrawable(mBtnDealerPhoneNumber.getContext(), R.drawable.icon_phone_white));
        mBtnDealerPhoneNumber.setBrand(mFilteredBrand);

        // Underlines the whole existing label, from index 0 to its length, so the text reads as a
        // link.
        SpannableString content = new SpannableString(mTxvFindAnotherDealer.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, mTxvFindAnotherDealer.getText().toString().length(), 0);
        mTxvFindAnotherDealer.setText(content);

        // Both find-another-dealer views and both phone buttons share this onClick. The two find
        // views differ only in how the text link handles a preferred dealer.
        mBtnBookNow.setOnClickListener(this);
        mBtnDealerPhoneNumber.setOnClickListener(this);
        mTxvFindAnotherDealer.setOnClickListener(this);
        ctabtnFindAnotherDealer.setOnClickListener(this);
        mBtnCallToMakeApptPhoneNumber.setOnClickListener(this);

        // With a preferred dealer the screen renders immediately. Otherwise it keeps its inflated
        // state until the permission and location steps finish and hitNearestDealerRequest calls
        // setDealerDataIntoView.
        if (mPreferredDealer != null) {
            setDealerDataIntoView(mPreferredDealer);
        } else {
            askForLocationPermission();
        }
    }

    /**
     * Fills in the name and address, picks the layout and stores the call number for one dealer.
     * It runs for the preferred dealer at view creation and for the nearest dealer after a lookup.
     */
    private void setDealerDataIntoView(PelvizoDealer dealer) {
        mTxvDealerName.setText(dealer.getName());
        // Each part defaults to empty, and each part after the first carries its own leading
        // newline, so a missing line leaves no blank line.
        String address = "";
        String address1 = "";
        String address2 = "";
        String location = "";
        String zipcode = "";
        if (dealer.getAddress() != null) {
            address = dealer.getAddress();
        }
        if (dealer.getAddress1() != null) {
            address1 = "\n" + dealer.getAddress1();
        }
        if (dealer.getAddress2() != null) {
            address2 = "\n" + dealer.getAddress2();
        }
        if (dealer.getLocationSubtitle() != null) {
            location = "\n" + dealer.getLocationSubtitle();
        }

        if (dealer.getZipCode() != null) {
            zipcode = " " + dealer.getZipCode();
        }

        // Zip code carries a leading space; split longer codes after the first five digits
        if (zipcode.length() > 6) {
            zipcode = zipcode.substring(0, 6) + "-" + zipcode.substring(6);
        }

        // Joins the five parts in order. The zip gets no newline, so it ends up on the same line
        // as the location subtitle.
        String formattedAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", address,
                address1, address2, location, zipcode);

        // When every part is missing, the result is empty and the address view keeps whatever text
        // it already had.
        if ((null != mTxvDealerAddress) && !TextUtils.isEmpty(formattedAddress)) {

            mTxvDealerAddress.setText(formattedAddress);

            mTxvDealerAddress.setCustomFont(Util.FONT_LIGHTNARROW);
        }

        // For brands other than code 2: no PUDO gives the no-dealer layout, PUDO without OLSS
        // shows the dealer with a call-to-book row instead of Book Now, and PUDO with OLSS shows
        // the full layout. For brand code 2, OLSS is not consulted and Book Now is never shown.
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            if (!dealer.hasPUDO()) {
                hideDealerView();
            } else if (!dealer.hasOLSS()) {
                hideDealerBookNowView();
            } else if (dealer.hasPUDO() && dealer.hasOLSS()) {
                showDealerView();
            }
        } else {
            if (dealer.hasPUDO()) {
                hideDealerBookNowView();
            } else {
                hideDealerView();
            }
        }

        // The same empty large star for the brand is used whether the dealer is preferred or
        // nearest.
        mImgPreferredDealer.setImageDrawable(ContextCompat.getDrawable(mImgPreferredDealer.getContext(), BrandUtil.getBrandStarLargeEmpty(mFilteredBrand)));

        String phoneNumber = null;

        // Takes the first non-empty number in this order: main, sales, service, parts, body shop.
        // For example, a dealer with only a service number is called on that one.
        if (!TextUtils.isEmpty(dealer.getPhone())) {
            phoneNumber = dealer.getPhone();
        } else if (!TextUtils.isEmpty(dealer.getSalesPhone())) {
            phoneNumber = dealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(dealer.getServicePhone())) {
            phoneNumber = dealer.getServicePhone();
        } else if (!TextUtils.isEmpty(dealer.getPartsPhone())) {
            phoneNumber = dealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(dealer.getBodyShopPhone())) {
            phoneNumber = dealer.getBodyShopPhone();
        }
        dealerPhoneNumber = phoneNumber;
    }

    @Override
    public void onClick(View view) {
        // Book Now tries three routes in order. In each, the dealer's OSS id must be non-empty and
        // must not equal oss_not_supported in any letter case; otherwise the tap does nothing.
        if (view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_book_now) {
            // A signed-in user without a preferred dealer: the nearest dealer is saved as
            // preferred first, and vehicle selection opens only after the save succeeds.
            if (!mCurrentUser.isGuestUser() && mPreferredDealer == null && mNearestDealer != null && mNearestDealer.hasPUDO()) {
                if (!TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported")) {
                    makeNearestDealerAsPreferredDealer(mNearestDealer);
                }
            } else if (!mCurrentUser.isGuestUser() && mPreferredDealer != null && mPreferredDealer.hasPUDO()) {
                if (!TextUtils.isEmpty(mPreferredDealer.getOSSDealerId()) && !mPreferredDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported")) {
                    AnalyticsUtil.adobeTrackAction("OssStart", "OssStart",
                            "default", null);
                    mCallback.onOpenSelectVehicleFragment(mPreferredDealer);
                }
            } else if (mCurrentUser.isGuestUser() && mNearestDealer != null && mNearestDealer.hasPUDO()) {
                if (!TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported")) {
                    AnalyticsUtil.adobeTrackAction("OssStart", "OssStart",
                            "default", null);
                    mCallback.onOpenSelectVehicleFragment(mNearestDealer);
                }
            }
        } else if (view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_phone_number ||
                view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_call_appt_phone_number) {
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE,
                    "ctaClick", "Phone Number Icon",
                    getString(R.string.at_home_pickup_dropoff));

            // Both phone buttons dial the one stored number, dealerPhoneNumber.
            callToDealer();
        } else if (view.getId() == R.id.txv_frg_dashboard_pickup_dropoff_find_another_dealer) {
            AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE,
                    "ctaClick", getString(R.string.find_another_dealer),
                    getString(R.string.at_home_pickup_dropoff));

            // With a preferred dealer, the permission state is checked first, and
            // askForLocationPermission or onRequestPermissionsResult then opens the search with
            // the fresh result. Without one, the stored static flag is passed as is.
            if (mPreferredDealer != null) {
                askForLocationPermission();
            } else {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            }
        } else if (view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_find_another_dealer) {
            // The button inside the no-dealer container opens the search without any permission
            // check.
            mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
        }
    }

    private void callToDealer() {
        // Shows the chosen number as the dialog message, with Cancel and Call buttons styled for
        // mFilteredBrand.
        AlertDialogUtil.showDefaultDialog(mActivity, null, dealerPhoneNumber, "Cancel", "Call",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // With no number, Call only dismisses. Otherwise Util.makePhoneCallIntent
                        // gets the number plus a message built from
                        // OSS_ApptDetails_Call_NotSupported formatted with it.
                        if (dealerPhoneNumber != null) {
                            Util.makePhoneCallIntent(
                                    dealerPhoneNumber, mActivity,
                                    String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),
                                    null);
                        }

                        dialog.dismiss();
                    }
                }, mFilteredBrand, true);
    }

    private void askForLocationPermission() {

        // Prompts only when both fine and coarse are denied; either one granted counts as
        // permission. The user's answer to the prompt arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSIONS_REQUEST);
        } else {
            mIsPermissionGiven = true;
            // With a preferred dealer, the permission result goes to the dealer search. Without
            // one, the location flow starts in order to find the nearest dealer.
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            } else {
                setUpGoogleClient();
            }
        }
    }

    /**
     * Ignores requestCode and grantResults and re-reads both permissions instead. As in
     * askForLocationPermission, either fine or coarse being granted is enough. On
     * denial without a preferred dealer, the no-dealer layout is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        int permissionLocationFine = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionLocationCoarse = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        if (permissionLocationFine == PackageManager.PERMISSION_GRANTED ||
                permissionLocationCoarse == PackageManager.PERMISSION_GRANTED) {
            mIsPermissionGiven = true;
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            } else {
                setUpGoogleClient();
            }
        } else {
            // Clears the static flag, so later taps on the search button pass false.
            mIsPermissionGiven = false;
            if (mPreferredDealer != null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven, 1);
            } else {
                // With no location and no preferred dealer there is nothing to show, so the
                // no-dealer layout with its find-another-dealer container appears.
                hideDealerView();
            }
        }
    }

    /**
     * synchronized guards the null check and the assignment of mGoogleApiClient. The first call
     * builds and connects the client, and the flow continues in onConnected. While the field stays
     * set, later calls reuse mLastKnownLocation to look up the dealer again, and do nothing if no
     * location has arrived yet.
     */
    private synchronized void setUpGoogleClient() {

        if (mGoogleApiClient == null) {
            // enableAutoManage ties the client to the activity under clientId 0. Every release in
            // this class calls stopAutoManage before disconnecting, so a new client can be
            // auto-managed under the same id.
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(mActivity, 0 /* clientId */, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();
        } else {
            if (mLastKnownLocation != null) {
                hitNearestDealerRequest(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            }
        }
    }

    /**
     * Left empty: a failed connection leaves the layout as it is, and no lookup runs.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Left empty: no reconnect is requested here.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

        // The location is cached before the connection check, so setUpGoogleClient can reuse it
        // even when this update is otherwise ignored.
        mLastKnownLocation = location;

        if (mLastKnownLocation != null) {
            // Acts on the first update while connected. Updates are removed and the client
            // disconnected before the lookup. The field keeps the disconnected client, so
            // setUpGoogleClient then reuses the cached location instead of building a new client.
            if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.stopAutoManage(mActivity);
                mGoogleApiClient.disconnect();

                hitNearestDealerRequest(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Continues the flow started in setUpGoogleClient.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            getMyLocation();
        }
    }

    @Override
    public void onStop() {
        // Releases only a connected client, and nulls the field so the next setUpGoogleClient
        // builds a fresh one. A client that is still connecting is left for onDestroyView.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }

        // Runs on every stop, whether or not a nearest-dealer request is pending.
        mFcaOssClient.cancelAllRequests(getContext());

        super.onStop();
    }

    /**
     * Releases a client that is still connecting or failed to connect. onViewCreated builds a
     * fresh one when the view is created again.
     */
    @Override
    public void onDestroyView() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        super.onDestroyView();
    }

    /**
     * If the provider has a last known location, releases the client and looks up the nearest
     * dealer at once. Otherwise it requests high-accuracy updates every 3000 ms and checks the
     * device location settings, and the lookup waits for the first update in onLocationChanged.
     */
    private void getMyLocation() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastKnownLocation != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                    mGoogleApiClient.stopAutoManage(mActivity);
                    mGoogleApiClient.disconnect();

                    hitNearestDealerRequest(mLastKnownLocation.getLatitude(), mLastKnownLocation.getLongitude());
                } else {
                    LocationRequest mLocationRequest = new LocationRequest();
                    mLocationRequest.setInterval(3000);
                    mLocationRequest.setFastestInterval(3000);
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(mLocationRequest);

                    // setAlwaysShow(true) marks location as required for the settings resolution
                    // dialog.
                    builder.setAlwaysShow(true);

                    // Updates are requested before the settings check, so once the user turns
                    // location on, this same request starts delivering to onLocationChanged.
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

                    PendingResult<LocationSettingsResult> result =
                            LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(LocationSettingsResult result) {
                            final Status status = result.getStatus();
                            switch (status.getStatusCode()) {
                                // On SUCCESS, only the cached location is refreshed and may still
                                // be null. No lookup starts here, so the search waits for
                                // onLocationChanged.
                                case LocationSettingsStatusCodes.SUCCESS:
                                    mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                                    break;
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Uses the fragment's own startIntentSenderForResult, which
                                    // routes the answer to this fragment with
                                    // REQUEST_CHECK_SETTINGS_GPS.
                                    try {
                                        // Show the settings dialog; the result arrives in onActivityResult().
                                        startIntentSenderForResult(status.getResolution().getIntentSender(),
                                                REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException e) {
                                        // Ignore the error.
                                    }
                                    break;
                                // The settings cannot be changed from here. Updates stay requested
                                // and the layout is left unchanged.
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Retries after the settings dialog only when the user accepted it. If onStop has already
     * cleared the client, getMyLocation does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CHECK_SETTINGS_GPS && resultCode == Activity.RESULT_OK) {
            getMyLocation();
        }
    }

    private void hitNearestDealerRequest(double latitude, double longitude) {
        // Sends the coordinates with the app's dealer brand code, longitude before latitude, each
        // turned into text by String.valueOf; for example, -83.05 becomes -83.05.
        FCASendEmailClient.getNearestDealer(
                mPelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), BrandUtil.getDealerBrandCode(),
                String.valueOf(longitude), String.valueOf(latitude),
                new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                    @Override
                    public void start() {
                        Log.d("SearchDealer", "start");
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(GetDealersData getDealersDataGroup) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                        Log.d("SearchDealer", getDealersDataGroup.toString());

                        // Takes the first dealer in the response as the nearest, in the order the
                        // service returns them. A null or empty list shows the no-dealer layout.
                        if (getDealersDataGroup.getDealer() != null && getDealersDataGroup.getDealer().size() > 0) {

                            mNearestDealer = PelvizoDealer.makePelvizoDealer(getDealersDataGroup.getDealer().get(0));

                            // Relabels the header as the nearest dealer before rendering. The
                            // preferred-dealer path keeps the inflated label.
                            mTxvPreferredDealer.setText(getString(R.string.nearest_dealer));
                            setDealerDataIntoView(mNearestDealer);

                        } else {
                            hideDealerView();
                        }
                    }

                    // A failed lookup only hides the progress and leaves the layout unchanged.
                    @Override
                    public void failure(FCAClientException fcaClientException) {
                        pelvizoFragmentCallback.hideFullPageProgress();

                    }

                    // Progress is hidden in success, in failure and here alike, so every outcome
                    // clears it.
                    @Override
                    public void complete() {
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    /**
     * No-dealer layout: hides every dealer detail, both phone rows and Book Now, and shows the
     * find-another-dealer container. The step and description texts are set according to brand
     * code 2.
     */
    private void hideDealerView() {

        mImgPreferredDealer.setVisibility(View.GONE);
        mTxvPreferredDealer.setVisibility(View.GONE);
        mTxvDealerName.setVisibility(View.GONE);
        mTxvDealerAddress.setVisibility(View.GONE);
        mImgPudo.setVisibility(View.GONE);
        mTxvFindAnotherDealer.setVisibility(View.GONE);
        mVwDisclaimerDivider.setVisibility(View.GONE);
        mTxvDisclaimer.setVisibility(View.GONE);
        mBtnBookNow.setVisibility(View.GONE);
        mBtnDealerPhoneNumber.setVisibility(View.GONE);

        mTxvCallToMakeAppt.setVisibility(View.GONE);
        mVwDivider.setVisibility(View.GONE);
        mBtnCallToMakeApptPhoneNumber.setVisibility(View.GONE);

        mLlFindAnotherDealerContainer.setVisibility(View.VISIBLE);
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.step_1_description));
            mTxvDescription.setText(getString(R.string.pickup_dropoff_heading_4_description));
        } else {
            mTxvStep1.setText(getString(R.string.step_1_description_alfa));
            mTxvDescription.setText(getString(R.string.pickup_dropoff_heading_4_description_alfa));
        }
    }

    /**
     * Full layout: shows the dealer details, Book Now and the dealer phone button, and hides the
     * call-to-book row and the no-dealer container. The description text is left as it was.
     */
    private void showDealerView() {

        mImgPreferredDealer.setVisibility(View.VISIBLE);
        mTxvPreferredDealer.setVisibility(View.VISIBLE);
        mTxvDealerName.setVisibility(View.VISIBLE);
        mTxvDealerAddress.setVisibility(View.VISIBLE);
        mImgPudo.setVisibility(View.VISIBLE);
        mTxvFindAnotherDealer.setVisibility(View.VISIBLE);
        mVwDisclaimerDivider.setVisibility(View.VISIBLE);
        mTxvDisclaimer.setVisibility(View.VISIBLE);
        mBtnBookNow.setVisibility(View.VISIBLE);
        mBtnDealerPhoneNumber.setVisibility(View.VISIBLE);

        mTxvCallToMakeAppt.setVisibility(View.GONE);
        mVwDivider.setVisibility(View.GONE);
        mBtnCallToMakeApptPhoneNumber.setVisibility(View.GONE);

        mLlFindAnotherDealerContainer.setVisibility(View.GONE);
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.step_1_description));
        } else {
            mTxvStep1.setText(getString(R.string.step_1_description_alfa));
        }
    }

    /**
     * The dealer details stay visible, but online booking is replaced by the call-to-book row,
     * whose button dials the same number as the dealer phone button.
     */
    private void hideDealerBookNowView() {
        mLlFindAnotherDealerContainer.setVisibility(View.GONE);
        mBtnBookNow.setVisibility(View.GONE);
        mBtnDealerPhoneNumber.setVisibility(View.GONE);


        mImgPreferredDealer.setVisibility(View.VISIBLE);
        mTxvPreferredDealer.setVisibility(View.VISIBLE);
        mTxvDealerName.setVisibility(View.VISIBLE);
        mTxvDealerAddress.setVisibility(View.VISIBLE);
        mImgPudo.setVisibility(View.VISIBLE);
        mTxvFindAnotherDealer.setVisibility(View.VISIBLE);
        mVwDisclaimerDivider.setVisibility(View.VISIBLE);
        mTxvDisclaimer.setVisibility(View.VISIBLE);

        mTxvCallToMakeAppt.setVisibility(View.VISIBLE);
        mVwDivider.setVisibility(View.VISIBLE);
        mBtnCallToMakeApptPhoneNumber.setVisibility(View.VISIBLE);

        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.step_1_description));
        } else {
            mTxvStep1.setText(getString(R.string.step_1_description_alfa));
        }
    }

    /**
     * Saves the dealer as the user's preferred dealer through the user manager, and opens vehicle
     * selection only on success. A failed save just hides the progress, and the user stays on this
     * screen.
     */
    private void makeNearestDealerAsPreferredDealer(final PelvizoDealer dealer) {

        mCurrentUser.setPreferredDealer(getLoggingTag(), dealer, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void aVoid) {
                pelvizoFragmentCallback.hideFullPageProgress();
                AnalyticsUtil.adobeTrackAction("OssStart", "OssStart",
                        "default", null);
                // Passes mNearestDealer, the same object onClick handed in as dealer.
                mCallback.onOpenSelectVehicleFragment(mNearestDealer);
            }

            @Override
            public void failure(Exception e) {
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }


}
