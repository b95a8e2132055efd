/*
 * Shows the at-home pickup and drop-off page for one dealer: the user's preferred dealer when one
 * is saved, otherwise the dealer nearest to the device. With no preferred dealer, onViewCreated
 * asks for location permission, builds a GoogleApiClient, takes a last known or fresh location and
 * sends a nearest-dealer request whose first result fills the dealer card. setDealerDataIntoView
 * formats the address, picks a phone number and chooses one of three layouts from the dealer's
 * PUDO and OLSS flags and the vehicle brand. Clicks open the booking flow, dial the dealer, or
 * hand off to the host's find-another-dealer screen through PickUpDropOffCallback.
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
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.main.MainActivity;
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
 * Shows the at-home pickup and drop-off page for the preferred or nearest dealer.
 */

public class PickUpDropOffFragment extends PelvizoFragment implements View.OnClickListener,
                                            GoogleApiClient.ConnectionCallbacks,
                                            GoogleApiClient.OnConnectionFailedListener,
                                            LocationListener{
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it and re-checks both permissions instead.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 1111;
    /**
     * Static, so the last permission outcome is shared by every instance of this fragment and
     * survives recreation; it is passed to onClickFindAnotherDealer.
     */
    private static boolean mIsPermissionGiven = false;
    /**
     * Request code for the location-settings resolution dialog, matched in onActivityResult to
     * retry getMyLocation.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2222;
    /**
     * Host tab that receives back, booking and find-another-dealer events; assigned in onCreate.
     */
    private PickUpDropOffCallback mCallback;
    private MainActivity mActivity;
    private ImageView mImgPreferredDealer, mImgPudo;
    private CallToActionButton mBtnBookNow;
    private CustomFontTextView mTxvPreferredDealer, mTxvDealerName, mTxvDealerAddress,
            mTxvDisclaimer, mTxvStep1, mTxvFindAnotherDealer,
            mTxvDescription, mTxvCallToMakeAppt;
    private View mVwDisclaimerDivider;

    private BrandedCommandButton mBtnDealerPhoneNumber,mBtnCallToMakeApptPhoneNumber;
    /**
     * Number chosen by setDealerDataIntoView from the dealer's phone fields, or null when all are
     * empty; read by callToDealer.
     */
    private String dealerPhoneNumber;
    private UserManagerInterface mCurrentUser;
    /**
     * Saved preferred dealer read once in onCreate; when null the page falls back to the
     * nearest-dealer lookup.
     */
    private PelvizoDealer mPreferredDealer;
    private FCAOSSClient mFcaOssClient;
    /**
     * Brand code of the current vehicle, set in onViewCreated and used to style the phone buttons,
     * the star icon and the call dialog.
     */
    private int mFilteredBrand;
    /**
     * Set only when the nearest-dealer request returns at least one dealer; the book-now branches
     * for users without a preferred dealer need it non-null.
     */
    private PelvizoDealer mNearestDealer;
    private View mVwDivider;
    private LinearLayout mLlFindAnotherDealerContainer;
    /**
     * Built lazily by setUpGoogleClient and set back to null in onStop and onDestroyView, so a
     * later setUpGoogleClient builds a fresh client.
     */
    private GoogleApiClient mGoogleApiClient;
    protected Location mLastKnownLocation;

    private PelvizoApp mPelvizoApp;

    /**
     * Called once the fragment is associated with its activity.
     */
    public void onAttach(
            final Context context) {
        // mActivity must be set here because onCreate reads the tab list from it.
        super.onAttach(context);

        try {
            mActivity = (MainActivity) context;
        } catch (final ClassCastException e) {
            // Any other host fails right away, since onCreate and the location code depend on
            // MainActivity.
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    /**
     * Called to do initial creation of a fragment.
     */
    public void onCreate(
            final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.mPelvizoApp = PelvizoApp.getInstance();
        // The tab at index 6 of the host's list must implement PickUpDropOffCallback; otherwise
        // this cast throws ClassCastException.
        mCallback = (PickUpDropOffCallback) mActivity.getTabs().get(6);
        mFcaOssClient = FCAOSSClient.getInstance();
        mCurrentUser = mPelvizoApp.getCurrentUser();
        // With no current user the preferred dealer stays null and the location path runs,
        // although onViewCreated still reads the current user's vehicle.
        if(mCurrentUser!=null) {
            mPreferredDealer = mCurrentUser.getPreferredDealer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_dashboard_pickup_dropoff, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires a current user with a current vehicle; the brand is read before any view is
        // styled.
        mFilteredBrand = mCurrentUser.getCurrentVehicle().getBrand();

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar back button reports true so the host can tell it apart from other
                // back paths.
                mCallback.onBackBtnClicked(true);
            }
        });

        // Both toolbar right-side controls are hidden on this page.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false,false,null,null,null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.at_home_pickup_dropoff), getString(R.string.at_home_pickup_dropoff_heading), true);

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

        CallToActionButton btnFindAnotherDealer = (CallToActionButton) view.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_find_another_dealer);
        btnFindAnotherDealer.setPageName(getString(R.string.at_home_pickup_dropoff));


        mTxvStep1 = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_step1);
        mTxvDescription = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_heading4);
        mTxvCallToMakeAppt = (CustomFontTextView) view.findViewById(R.id.txv_frg_dashboard_pickup_dropoff_call_appt);
        mVwDivider = view.findViewById(R.id.vw_frg_dashboard_pickup_dropoff_divider);
        mBtnCallToMakeApptPhoneNumber = (BrandedCommandButton) view.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_call_appt_phone_number);

        mBtnCallToMakeApptPhoneNumber.setIcon(ContextCompat.getDrawable(mBtnDealerPhoneNumber.getContext(),R.drawable.icon_phone_black));
        mBtnCallToMakeApptPhoneNumber.setBrand(mFilteredBrand);

        mBtnDealerPhoneNumber.setIcon(ContextCompat.getDrawable(mBtnDealerPhoneNumber.getContext(),R.drawable.icon_phone_white));
        mBtnDealerPhoneNumber.setBrand(mFilteredBrand);

        // Rebuilds the text as a SpannableString with an UnderlineSpan over its whole length, so
        // the find-another-dealer label looks like a link.
        String templateSelectVehicle = mTxvFindAnotherDealer.getText().toString();
        SpannableString spannableString = new SpannableString(templateSelectVehicle);
        spannableString.setSpan(new UnderlineSpan(),0,mTxvFindAnotherDealer.getText().toString().length(),0);
        mTxvFindAnotherDealer.setText(spannableString);

        // All five clickable views share this fragment as listener; onClick tells them apart by
        // view id.
        mBtnBookNow.setOnClickListener(this);
        mBtnDealerPhoneNumber.setOnClickListener(this);
        mTxvFindAnotherDealer.setOnClickListener(this);
        btnFindAnotherDealer.setOnClickListener(this);
        mBtnCallToMakeApptPhoneNumber.setOnClickListener(this);

        // A saved preferred dealer is shown at once; only without one does the page start the
        // permission and location chain that ends in hitNearestDealerRequest.
        if(mPreferredDealer!=null){
            setDealerDataIntoView(mPreferredDealer);
        }else{
            askForLocationPermission();
        }
    }

    /**
     * Fills the dealer card for either the preferred or the nearest dealer, chooses which layout
     * is visible, and stores the number used by callToDealer.
     */
    private void setDealerDataIntoView(PelvizoDealer preferredDealer) {
        mTxvDealerName.setText(preferredDealer.getName());
        // Each missing part becomes an empty string, and parts after the first start on a new
        // line, so null fields leave no blank lines.
        String strDealerAddress1 = preferredDealer.getAddress()!= null ? preferredDealer.getAddress(): "";
        String strDealerAddress2 = preferredDealer.getAddress1() != null ? "\n"+ preferredDealer.getAddress1() :"";
        String strDealerAddress3 = preferredDealer.getAddress2() != null ? "\n"+ preferredDealer.getAddress2() :"";
        String strDealerAddress5 = preferredDealer.getLocationSubtitle() != null ? "\n"+ preferredDealer.getLocationSubtitle() :"";
        // The zip gets a leading space, so the formatted string is one longer than the zip itself.
        String strDealerAddress4 = preferredDealer.getZipCode() != null ? " "+ preferredDealer.getZipCode() :"";
        // Insert a dash after the first five zip digits when more follow
        if(strDealerAddress4.length() > 6) {
            // Example: zip 123456789 becomes " 123456789" (length 10), then " 12345" + "-" +
            // "6789" gives " 12345-6789"; a five-digit zip has length 6 and is left as is.
            strDealerAddress4 = strDealerAddress4.substring(0, 6) + "-" + strDealerAddress4.substring(6);
        }
        // Order is street address, the two extra address lines, the location subtitle, then the
        // zip on the same line as the last part.
        String dealerFormattedAddress = String.format(Locale.US,"%1$s%2$s%3$s%4$s%5$s", strDealerAddress1, strDealerAddress2, strDealerAddress3, strDealerAddress5, strDealerAddress4);

        if (null != mTxvDealerAddress) {
            // When every part is null the result is empty and the address view keeps its previous
            // text and font.
            if (!TextUtils.isEmpty(dealerFormattedAddress)) {
                mTxvDealerAddress.setText(dealerFormattedAddress);
                mTxvDealerAddress.setCustomFont(Util.FONT_LIGHTNARROW);
            }
        }

        // For brands other than 2: no PUDO shows the no-dealer layout, PUDO without OLSS shows the
        // card with the call-for-appointment number instead of booking, and PUDO with OLSS shows
        // the full card with book now.
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            if (!preferredDealer.hasPUDO()) {
                hideDealerView();
            } else if (!preferredDealer.hasOLSS()) {
                hideDealerBookNowView();
            } else if (preferredDealer.hasPUDO() && preferredDealer.hasOLSS()) {
                showDealerView();
            }
        } else {
            // For brand 2 the OLSS flag is not consulted: a PUDO dealer always gets the
            // call-for-appointment layout.
            if (preferredDealer.hasPUDO()) {
                hideDealerBookNowView();
            } else{
                hideDealerView();
            }
        }

        mImgPreferredDealer.setImageDrawable(ContextCompat.getDrawable(mImgPreferredDealer.getContext(), BrandUtil.getBrandStarLargeEmpty(mFilteredBrand)));

        String strPhoneNumber = null;
        // Falls back through general, sales, service, parts and body shop numbers, keeping the
        // first non-empty one; if all are empty the stored number is null.
        if (!TextUtils.isEmpty(preferredDealer.getPhone())) {
            strPhoneNumber = preferredDealer.getPhone();
        } else if (!TextUtils.isEmpty(preferredDealer.getSalesPhone())) {
            strPhoneNumber = preferredDealer.getSalesPhone();
        } else if (!TextUtils.isEmpty(preferredDealer.getServicePhone())) {
            strPhoneNumber = preferredDealer.getServicePhone();
        } else if (!TextUtils.isEmpty(preferredDealer.getPartsPhone())) {
            strPhoneNumber = preferredDealer.getPartsPhone();
        } else if (!TextUtils.isEmpty(preferredDealer.getBodyShopPhone())) {
            strPhoneNumber = preferredDealer.getBodyShopPhone();
        }
        dealerPhoneNumber=strPhoneNumber;

    }

    @Override
    public void onClick(View view) {
        // Book now does nothing unless one of the three cases below matches.
        if (view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_book_now) {
            // Launch Fragment for the OSS
            if (!mCurrentUser.isGuestUser() && mPreferredDealer==null && mNearestDealer!=null && mNearestDealer.hasPUDO() && !TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported") ) {
                // Registered user without a preferred dealer: the nearest PUDO dealer with a
                // usable OSS id is saved as preferred first, and booking opens only after that
                // save succeeds.
                makeNearestDealerAsPreferredDealer(mNearestDealer);
            } else if (!mCurrentUser.isGuestUser() && mPreferredDealer!=null && mPreferredDealer.hasPUDO() && !TextUtils.isEmpty(mPreferredDealer.getOSSDealerId()) && !mPreferredDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported") ) {
                AnalyticsUtil.adobeTrackAction("OssStart",
                        "OssStart",
                        "default",
                        null);
                mCallback.onOpenSelectVehicleFragment(mPreferredDealer);
            } else if (mCurrentUser.isGuestUser() && mNearestDealer!=null && mNearestDealer.hasPUDO() && !TextUtils.isEmpty(mNearestDealer.getOSSDealerId()) && !mNearestDealer.getOSSDealerId().equalsIgnoreCase("oss_not_supported") ) {
                AnalyticsUtil.adobeTrackAction("OssStart",
                        "OssStart",
                        "default",
                        null);
                mCallback.onOpenSelectVehicleFragment(mNearestDealer);
            }
        } else if (view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_phone_number || view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_call_appt_phone_number) {
            // Open Phone for the Dealer
            AnalyticsUtil.adobeTrackAction("ctaClick",
                    Boolean.TRUE,
                    "ctaClick",
                    "Phone Number Icon",
                    getString(R.string.at_home_pickup_dropoff));
            callToDealer();
        } else if(view.getId() == R.id.txv_frg_dashboard_pickup_dropoff_find_another_dealer){
            // Search Another Dealer
            AnalyticsUtil.adobeTrackAction("ctaClick",
                    Boolean.TRUE,
                    "ctaClick",
                    getString(R.string.find_another_dealer),
                    getString(R.string.at_home_pickup_dropoff));
            // With a preferred dealer the permission is checked or requested first, and
            // askForLocationPermission or onRequestPermissionsResult then calls
            // onClickFindAnotherDealer; without one, the flag from the earlier request is passed
            // on directly.
            if(mPreferredDealer!=null) {
                askForLocationPermission();
            }else{
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            }

        } else if(view.getId() == R.id.btn_frg_dashboard_pickup_dropoff_find_another_dealer){
            // Search Another Dealer
            mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
        }
    }

    /**
     * Shows a confirmation dialog whose message is the stored number; Cancel only dismisses, and
     * Call dials only when a number was found.
     */
    private void callToDealer() {
        AlertDialogUtil.showDefaultDialog(mActivity, null, dealerPhoneNumber,
                "Cancel", "Call", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(dealerPhoneNumber!= null) {
                            // The formatted not-supported message, built from the same number, is
                            // passed to the dial helper along with the number.
                            Util.makePhoneCallIntent(dealerPhoneNumber, mActivity, String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),null);
                        }
                        dialog.dismiss();
                    }
                }, mFilteredBrand, true);
    }

    private void askForLocationPermission() {
        // The request is made only when both fine and coarse location are denied; either one
        // granted counts as permission.
        if (ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSIONS_REQUEST);
        } else {
            mIsPermissionGiven = true;
            // With a preferred dealer the permission check only feeds the find-another-dealer
            // hand-off; without one it starts the location lookup.
            if(mPreferredDealer!=null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            }else{
                setUpGoogleClient();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode and grantResults are ignored and both permissions are checked again. As in
        // askForLocationPermission, either one granted is enough.
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);

        int permissionCheck2 = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either permission is enough, matching the check in askForLocationPermission.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED || permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
            // All location services are permitted
            mIsPermissionGiven = true;
            if(mPreferredDealer!=null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            }else{
                setUpGoogleClient();
            }

        } else {
            // No location services permitted
            mIsPermissionGiven = false;
            if(mPreferredDealer!=null) {
                mCallback.onClickFindAnotherDealer(mIsPermissionGiven);
            }else {
                // Without permission and without a preferred dealer there is no dealer to show, so
                // the no-dealer layout with the find-another-dealer option is displayed.
                hideDealerView();
            }
        }

    }

    /**
     * The client is auto-managed on the host activity with client id 0 and this fragment as the
     * failure listener; when a client already exists, a stored location is reused to repeat the
     * dealer request instead of connecting again.
     */
    private synchronized void setUpGoogleClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(mActivity /* FragmentActivity */,
                            0 /* clientId */,
                            this)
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
    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        this.mLastKnownLocation = location;
        // After the disconnect, isConnected is false, so any later update only stores the location
        // and sends no further request.
        if (mLastKnownLocation != null && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            hitNearestDealerRequest(mLastKnownLocation.getLatitude(),mLastKnownLocation.getLongitude());
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location work starts only once the client reports connected.
        if(mGoogleApiClient!=null && mGoogleApiClient.isConnected())
            getMyLocation();
    }

    @Override
    public void onStop() {
        // Stops updates and releases the client if connected, so no location callback arrives
        // after the fragment stops.
        if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            // Nulled here and in onDestroyView, so setUpGoogleClient builds a fresh client when
            // the view is created again.
            mGoogleApiClient=null;
        }
        // Pending OSS client requests tied to this context are cancelled along with the location
        // work.
        mFcaOssClient.cancelAllRequests(getContext());
        super.onStop();
    }

    /**
     * Releases a client that is still connecting or failed to connect, so a later instance can
     * auto-manage client id 0 on the same activity.
     */
    @Override
    public void onDestroyView() {
        if(mGoogleApiClient!=null) {
            // This also covers a client that never connected, which onStop leaves in place.
            mGoogleApiClient.stopAutoManage(mActivity);
            mGoogleApiClient.disconnect();
            mGoogleApiClient=null;
        }
        super.onDestroyView();
    }

    /**
     * Uses the last known location when there is one; otherwise starts high-accuracy updates and
     * checks the device location settings, leaving the dealer request to onLocationChanged.
     */
    private void getMyLocation() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastKnownLocation != null) {
                // The client is released before the request, so later callbacks find it
                // disconnected and do nothing.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.stopAutoManage(mActivity);
                mGoogleApiClient.disconnect();
                hitNearestDealerRequest(mLastKnownLocation.getLatitude(),mLastKnownLocation.getLongitude());
            } else {
                // No last known location: request updates and check the location settings
                LocationRequest locationRequest = new LocationRequest();
                // Updates are asked for every 3000 ms, with the fastest interval also at 3000 ms.
                locationRequest.setInterval(3000);
                locationRequest.setFastestInterval(3000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);
                // setAlwaysShow asks for the settings dialog to be shown whenever a resolution is
                // possible.
                builder.setAlwaysShow(true);
                // Updates are requested before the settings check, so a fix can reach
                // onLocationChanged whichever way the check goes.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
                PendingResult<LocationSettingsResult> settingsResult =
                        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

                settingsResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                    @Override
                    public void onResult(LocationSettingsResult result) {
                        final Status status = result.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                // SUCCESS only stores whatever last location is available; no
                                // dealer request is sent from here.
                                mLastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(
                                        mGoogleApiClient);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    // Show the resolution dialog; the result arrives in onActivityResult().
                                    startIntentSenderForResult(status.getResolution().getIntentSender(),REQUEST_CHECK_SETTINGS_GPS,null,0,0,0,null);
                                } catch (IntentSender.SendIntentException e) {
                                }
                                // A failed resolution intent, and any other status code, leaves
                                // the page waiting for onLocationChanged.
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
                    // Retries only when the user accepted the settings change; a refusal would
                    // only reopen the same dialog. getMyLocation does nothing once the client is
                    // no longer connected.
                    if (resultCode == Activity.RESULT_OK) {
                        getMyLocation();
                    }
            }

    }

    /**
     * Sends the nearest-dealer search for the current brand code; longitude is passed before
     * latitude in this call, and both are sent as decimal strings.
     */
    private void hitNearestDealerRequest(double latitude, double longitude) {
        FCASendEmailClient.getNearestDealer(mPelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(),
                BrandUtil.getDealerBrandCode(), String.valueOf(longitude), String.valueOf(latitude), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
            @Override
            public void start() {
                Log.d("SearchDealer","start");
                // A full-page progress indicator covers the page while the search runs; success,
                // failure and complete each hide it.
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(GetDealersData getDealersData) {
                pelvizoFragmentCallback.hideFullPageProgress();
                Log.d("SearchDealer",getDealersData.toString());
                if (getDealersData.getDealer() != null && getDealersData.getDealer().size() > 0) {
                   // Nearest dealer
                    mNearestDealer = PelvizoDealer.makePelvizoDealer(getDealersData.getDealer().get(0));
                    // The card label changes from preferred to nearest before the card is filled.
                    mTxvPreferredDealer.setText(getString(R.string.nearest_dealer));
                    setDealerDataIntoView(mNearestDealer);
                } else {
                    // A null or empty dealer list shows the no-dealer layout.
                    hideDealerView();
                }
            }

            @Override
            public void failure(FCAClientException e) {
                // On failure the page keeps whatever layout it had; only the progress indicator is
                // removed.
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    /**
     * No-dealer layout: hides every dealer card view and phone button and shows only the
     * find-another-dealer container, with step and description texts chosen by whether the brand
     * is 2.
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
        mBtnCallToMakeApptPhoneNumber.setVisibility((View.GONE));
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
     * Full layout: dealer card with book now and the dealer phone button, while the
     * call-for-appointment text, divider and phone button stay hidden.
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
        // The call-for-appointment row is hidden because booking is offered online in this layout.
        mTxvCallToMakeAppt.setVisibility(View.GONE);
        mVwDivider.setVisibility(View.GONE);
        mBtnCallToMakeApptPhoneNumber.setVisibility((View.GONE));
        mLlFindAnotherDealerContainer.setVisibility(View.GONE);
        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.step_1_description));
        } else {
            mTxvStep1.setText(getString(R.string.step_1_description_alfa));
        }
    }

    /**
     * Card-without-booking layout: dealer details and the call-for-appointment row are shown,
     * while book now and the dealer phone button are hidden.
     */
    private void hideDealerBookNowView(){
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

        // The call-for-appointment number replaces book now as the way to schedule in this layout.
        mTxvCallToMakeAppt.setVisibility(View.VISIBLE);
        mVwDivider.setVisibility(View.VISIBLE);
        mBtnCallToMakeApptPhoneNumber.setVisibility((View.VISIBLE));

        if (PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getBrand() != 2) {
            mTxvStep1.setText(getString(R.string.step_1_description));
        } else {
            mTxvStep1.setText(getString(R.string.step_1_description_alfa));
        }
    }

    /**
     * Saves the nearest dealer as the user's preferred dealer and opens booking for it only after
     * the save succeeds; a failed save only hides the progress indicator.
     */
    private void makeNearestDealerAsPreferredDealer(final PelvizoDealer nearestDealer) {
        mCurrentUser.setPreferredDealer(getLoggingTag(),nearestDealer, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void aVoid) {
                pelvizoFragmentCallback.hideFullPageProgress();
                AnalyticsUtil.adobeTrackAction("OssStart",
                        "OssStart",
                        "default",
                        null);
                // Passes the field rather than the parameter; both hold the same dealer when
                // called from onClick.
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

    /**
     * Implemented by the host tab at index 6; the fragment reports back, opening booking for a
     * dealer, and find-another-dealer with the permission result.
     */
    public interface PickUpDropOffCallback {
        void onBackBtnClicked(boolean isFromToolbar);
        void onOpenSelectVehicleFragment(PelvizoDealer pelvizoDealer);
        void onClickFindAnotherDealer(boolean isPermissionGiven);
    }
}
