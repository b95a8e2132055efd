/*
 * Shows one recall's details for the current vehicle and, while the recall is still incomplete, a
 * dealer card for scheduling the repair. Recall fields arrive in the fragment arguments in
 * onCreate and are bound to views in onViewCreated, which picks a campaign layout or a
 * safety-defect layout depending on whether an NHTSA number is present. When no preferred dealer
 * is stored, a location chain runs: permission check, then a Play services client connect, then a
 * last-known or freshly requested location, then a nearest-dealer lookup whose first result fills
 * the dealer card. The client, lastKnownLocation and mPelvizoDealer are shared across these
 * callbacks, and onStop, onDestroyView and the location handlers each release the client.
 * Analytics events fire on view creation and on scrolling to the bottom.
 */
package com.pelvizo.companion.features.maintenance.recalls;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.PositionTrackingScrollView;

/**
 * The fragment itself is the click listener for the dealer phone row and the Play services
 * connection, failure and location listener, so each of those registrations passes this.
 */
public class MaintenanceRecallsFragmentRecallDetails extends MainActivityFragment
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private String recallDesc;
    /**
     * True means the recall is complete; false selects the incomplete icon and colour and is the
     * only case in which the dealer card can appear.
     */
    private boolean recallStatus;
    private String defectReportDate;
    private String recallIssueDate;
    private String FCARecallNumber;
    private String NHTSANumber;
    private String safetyDefectDesc;
    private String recallSafteyRepairDesc;
    private String recallVinStatus;
    /**
     * Starts as the user's preferred dealer and, when that is null, is later replaced by the first
     * result of the nearest-dealer lookup; showDealerView and the phone click both read it.
     */
    private PelvizoDealer mPelvizoDealer;
    /**
     * Built in setUpGoogleClient and set back to null in onStop (only when connected) and in
     * onDestroyView; onLocationChanged and getMyLocation disconnect it but leave the field set.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Shared by getMyLocation, onLocationChanged and setUpGoogleClient; once non-null it lets
     * setUpGoogleClient skip building a client and go straight to the dealer lookup.
     */
    private Location lastKnownLocation;
    private RelativeLayout rlScheduleRecallServiceContainer;
    private CustomFontTextView txvDealerName;
    private CustomFontTextView txvDealerAddress;
    private CustomFontTextView txvDealerCity;
    private CustomFontTextView txvDealerPhoneNumber;

    /**
     * Assigned in onViewCreated, so it stays null until the view has been created.
     */
    private Callback callback;

    /**
     * Passed to requestPermissions; it differs from REQUEST_CHECK_SETTINGS_GPS (2222), which tags
     * the location settings dialog result handled in onActivityResult.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST=2221;

    private View mRoot;
    private TextView statusTV;
    private TextView dateTV;
    private TextView FCANumTV;
    private TextView NHTSANumTV;
    private TextView recallDetailsHeader;
    private TextView recallDetailsBody;
    private TextView repairDescBody;
    private TextView vinStatusTV;
    private CallToActionButton reimbursementBtn;
    private ImageView completeOrNot;
    private LinearLayout nhtsaWrapper;
    private LinearLayout repairDescWrapper;
    private TextView recallStatusTv;
    private ImageView pdfIcon;
    private LinearLayout recallNumberWrapper;


    @Override
    protected void onReceiveCurrentVehicleChangeEvent() {
        // Passes true so the recall list is refreshed for the newly selected vehicle, whereas the
        // toolbar back button passes false.
        callback.onRecallDetailsGoBack(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here; every recall field shown later comes from these
        // keys, and a missing key yields null (or false for the status).
        Bundle bundle = getArguments();
        recallDesc = bundle.getString("recall_desc");
        recallStatus = bundle.getBoolean("recall_status");
        defectReportDate = bundle.getString("defect_report_date");
        recallIssueDate = bundle.getString("recall_issue_date");
        FCARecallNumber = bundle.getString("Chrysler_recall_number");
        NHTSANumber = bundle.getString("NHTSA_recall_number");
        safetyDefectDesc = bundle.getString("safety_defect_desc");
        recallSafteyRepairDesc = bundle.getString("safety_repair_desc");
        recallVinStatus = bundle.getString("vin_recall_status");
        // May be null when the user has no preferred dealer, which is what later starts the
        // location-based nearest-dealer search in onViewCreated.
        mPelvizoDealer = PelvizoApp.getInstance().getCurrentUser().getPreferredDealer();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ArrayMap<String, String> data = new ArrayMap<>();
        // The tracked identifier is the NHTSA number when it is non-empty, otherwise the FCA
        // recall number; the event fires each time the view is created.
        data.put("detailsView", !TextUtils.isEmpty(NHTSANumber) ? NHTSANumber : FCARecallNumber);
        data.put("vin", AnalyticsUtil.getEncryptedVIN());
        data.put("accountDN", AnalyticsUtil.getEncryptedUserId());

        AnalyticsUtil.adobeTrackAction("recallDetailViewed", data);


        mRoot = inflater.inflate(R.layout.fragment_recall_item_details, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Associate xml views to java code
        completeOrNot = mRoot.findViewById(R.id.recall_details_status_icon);
        statusTV = mRoot.findViewById(R.id.recall_details_complete_or_not);
        dateTV = mRoot.findViewById(R.id.recall_details_date);
        FCANumTV = mRoot.findViewById(R.id.recall_details_recall_num);
        NHTSANumTV = mRoot.findViewById(R.id.recall_details_nhtsa_num);
        recallDetailsHeader = mRoot.findViewById(R.id.recall_details_risk_header);
        recallDetailsBody = mRoot.findViewById(R.id.recall_details_risk_body);
        repairDescBody = mRoot.findViewById(R.id.recall_details_repair_status);
        vinStatusTV = mRoot.findViewById(R.id.recall_details_recall_complete);
        reimbursementBtn = mRoot.findViewById(R.id.recall_details_reimb_request_button);
        recallStatusTv = mRoot.findViewById(R.id.recall_status_header);
        nhtsaWrapper = mRoot.findViewById(R.id.recall_nhtsa_wrapper);
        repairDescWrapper = mRoot.findViewById(R.id.recall_details_repair_status_wrapper);
        pdfIcon = mRoot.findViewById(R.id.pdf_icon);
        recallNumberWrapper = mRoot.findViewById(R.id.recall_number_wrapper);

        rlScheduleRecallServiceContainer = (RelativeLayout) mRoot.findViewById(R.id.vw_schedule_recall_service);
        txvDealerName = (CustomFontTextView) mRoot.findViewById(R.id.txv_vw_schedule_recall_service_dealer_name);
        txvDealerAddress = (CustomFontTextView) mRoot.findViewById(R.id.txv_vw_schedule_recall_service_dealer_address);
        txvDealerCity = (CustomFontTextView) mRoot.findViewById(R.id.txv_vw_schedule_recall_service_dealer_city);
        txvDealerPhoneNumber = (CustomFontTextView) mRoot.findViewById(R.id.txv_vw_schedule_recall_service_dealer__phone_number);

        // Setup associated data to views
        callback = (Callback) activity.getTabs().get(2);
        // The back button reports false through callback, which is taken just above from the
        // host's tab at index 2; that tab must implement Callback or the cast throws
        // ClassCastException.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onRecallDetailsGoBack(false);
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(recallDesc, recallDesc + getString(R.string.heading), true);
        // The calendar icon on the right of the toolbar opens dealer selection, the same
        // destination as scheduleServiceListener.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, true, getString(R.string.accessibility_calendar), getResources().getDrawable(R.drawable.icon_calendar), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationUtil.goToOpenSelectDealerScreen(MaintenanceRecallsFragmentRecallDetails.this.getActivity(), null);
            }
        });

        PositionTrackingScrollView scrollView = mRoot.findViewById(R.id.recall_details_scroll);
        // The scroll view may be absent from the layout, so the bottom-reached analytics listener
        // is attached only when it is found.
        if (scrollView != null) {
            scrollView.setScrollViewListener(scrollViewListener);
        }


        // A completed recall gets the complete icon and success colour; an open one gets the
        // incomplete icon and error colour.
        if (recallStatus) {
            completeOrNot.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_complete));
            statusTV.setText("COMPLETE");
            statusTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.success_noaction));
        } else {
            completeOrNot.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.icon_incomplete));
            statusTV.setText("INCOMPLETE");
            statusTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_action));
        }

        // The recall number text and the PDF icon both follow the current brand, so the same
        // layout serves every brand.
        int brand = PelvizoApp.getInstance().getCurrentBrand();
        FCANumTV.setText(FCARecallNumber);
        FCANumTV.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(brand)));
        pdfIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandPdfIcon(brand)));
        // Tapping the recall number row opens the recall PDF through recallNumberListener.
        recallNumberWrapper.setOnClickListener(recallNumberListener);

        NHTSANumTV.setText(NHTSANumber);
        // No NHTSA number means a campaign rather than a safety recall: the issue date, campaign
        // header and recallDesc are shown and the NHTSA row is hidden; otherwise the defect report
        // date and safety defect text are used.
        if (NHTSANumber == null || NHTSANumber.isEmpty()) {
            dateTV.setText(recallIssueDate);
            recallStatusTv.setText("Campaign Status");
            recallDetailsHeader.setText(getString(R.string.Recalls_Detail_CampaignDescription_Header_Title));
            recallDetailsBody.setText(recallDesc);
            nhtsaWrapper.setVisibility(View.GONE);
        } else {
            dateTV.setText(defectReportDate);
            recallDetailsHeader.setText(getString(R.string.Recalls_Detail_SafetyDescription_Header_Title));
            recallDetailsBody.setText(safetyDefectDesc);
        }
        
        // TextUtils.isEmpty already treats null as empty; only a non-empty repair description
        // makes the wrapper visible, otherwise it keeps the visibility the layout gives it.
        if ( recallSafteyRepairDesc!=null && !TextUtils.isEmpty(recallSafteyRepairDesc)) {
        	repairDescBody.setText(recallSafteyRepairDesc);
            repairDescWrapper.setVisibility(View.VISIBLE);
        }

        vinStatusTV.setText(recallVinStatus);
        // The match ignores case, so "Incomplete" or "INCOMPLETE" both turn the text to the error
        // colour; any other status keeps the layout's default colour.
        if (recallVinStatus.toUpperCase().contains("INCOMPLETE")) {
            vinStatusTV.setTextColor(ContextCompat.getColor(getActivity(), R.color.error_action));
        }
        // Only open recalls need a dealer: a stored dealer is shown at once, while a missing one
        // starts the permission and location chain that ends in hitNearestDealerRequest.
        if (!recallStatus) {
            if (mPelvizoDealer == null) {
                checkPermissions();
            } else {
                showDealerView();
            }
        }

        // The phone row is handled by this fragment's onClick, which dials mPelvizoDealer's
        // number.
        txvDealerPhoneNumber.setOnClickListener(this);

        reimbursementBtn.setButtonText(getResources().getString(R.string.Recalls_Detail_RequestReimbursement_Button_Title));
        reimbursementBtn.setOnClickListener(reimbursementListener);



    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txv_vw_schedule_recall_service_dealer__phone_number) {
            // mPelvizoDealer must be non-null. The phone row is shown only through showDealerView,
            // which requires a dealer.
            Util.makePhoneCallIntent(mPelvizoDealer.getDealerPhoneNumber(), MaintenanceRecallsFragmentRecallDetails.this.getActivity(),
                    String.format(getString(R.string.PhoneCall_NotSupported_RecallDealer_Body), mPelvizoDealer.getDealerAddress()),
                    getString(R.string.Dashboard_Card_Uem_IntroText) + " " + getString(R.string.recall));
        }
    }

    @Override
    public void onStop() {
        // Only a connected client is torn down here; stopAutoManage runs before disconnect so the
        // activity no longer manages the client, and the field is cleared so a later
        // setUpGoogleClient builds a new one.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                        this);
                googleApiClient.stopAutoManage(activity);
                googleApiClient.disconnect();
                googleApiClient = null;
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases a client that is still connecting or failed to connect, which onStop leaves.
        // onViewCreated builds a fresh one when the view is created again.
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(activity);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
        super.onDestroyView();
    }

    /**
     * Fills the dealer card from mPelvizoDealer when a dealer exists and the recall is open; in
     * every other case the card is hidden, so it is safe to call after a lookup returns.
     */
    private void showDealerView() {
        if (mPelvizoDealer != null && !recallStatus) {
            rlScheduleRecallServiceContainer.setVisibility(View.VISIBLE);
            txvDealerName.setText(mPelvizoDealer.getName());
            txvDealerAddress.setText(mPelvizoDealer.getAddress());
            // For city "Springfield" and state "IL" this yields "Springfield, IL, " followed by
            // the zip code as Util.formatZipCode returns it.
            txvDealerCity.setText(String.format("%s, %s, %s",
                    mPelvizoDealer.getCity(),
                    mPelvizoDealer.getState(),
                    Util.formatZipCode(mPelvizoDealer.getZipCode())));
            SpannableString content = new SpannableString(Util.formatPhoneNumber(mPelvizoDealer.getDealerPhoneNumber()));
            // The underline spans the whole formatted number, from index 0 to its length, to mark
            // the row as tappable.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txvDealerPhoneNumber.setText(content);
            txvDealerPhoneNumber.setTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        } else {
            rlScheduleRecallServiceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Either fine or coarse location is enough to continue; without both, the two permissions are
     * requested together and the answer arrives in onRequestPermissionsResult.
     */
    private void checkPermissions() {
        // Check if the Location permission has been granted
        if ( ActivityCompat.checkSelfPermission( this.getContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this.getContext(),
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setUpGoogleClient();
        } else {
            this.requestPermissions(
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int fineLocation = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // This branch reads the current grant state, not grantResults, and as in checkPermissions
        // either permission is enough. Any other outcome hides the dealer section.
        if (fineLocation == PackageManager.PERMISSION_GRANTED ||
                coarseLocation == PackageManager.PERMISSION_GRANTED) {
            setUpGoogleClient();
        } else {
            rlScheduleRecallServiceContainer.setVisibility(View.GONE);
        }
    }

    /*
     * Creates a google API client
     */
    private synchronized void setUpGoogleClient() {
        // Builds and connects a client only when none exists; otherwise it reuses
        // lastKnownLocation, which is set once a previous chain got a location, and does nothing
        // when that is still null.
        if (googleApiClient == null) {
            // Auto-management uses client id 0 on the host activity, which is why every teardown
            // path calls stopAutoManage before disconnect, freeing that id for the next client
            // built here.
            googleApiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(activity, 0, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            googleApiClient.connect();
        } else {
            // A client left set after onLocationChanged or getMyLocation disconnected it lands
            // here, so a repeated permission result repeats the dealer lookup with the stored
            // location instead of reconnecting.
            if (lastKnownLocation != null) {
                hitNearestDealerRequest(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
            }
        }
    }


    /**
     * Find the nearest dealer & update the data in UI
     *
     * @param lat double which represents the latitude
     * @param lng double whichrepresents the longitude
     */
    private void hitNearestDealerRequest(double lat, double lng) {
        // Coordinates are sent as strings with longitude before latitude: lat 42.5 and lng -83.1
        // become "-83.1" then "42.5" in the call.
        FCASendEmailClient.getNearestDealer(PelvizoApp.getInstance().getFCAEnvironment(), getContext(), getLoggingTag(), BrandUtil.getDealerBrandCode(),
                String.valueOf(lng), String.valueOf(lat), new FCAAsyncCallback<GetDealersData, FCAClientException>() {
                    @Override
                    public void start() {
                        Log.d("SearchDealer", "start");
                        // The full-page progress shown here is hidden again in success, failure
                        // and complete.
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(GetDealersData result) {
                        // A page left while the lookup ran has no host to show the dealer on.
                        if (getContext() == null) {
                            return;
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                        Log.d("SearchDealer", result.toString());
                        // A null or empty dealer list hides the dealer card; otherwise the first
                        // entry replaces mPelvizoDealer, so a later phone tap uses it.
                        if (result.getDealer() != null &&
                                result.getDealer().size() > 0) {
                            //get the closest dealer info
                            mPelvizoDealer = PelvizoDealer.makePelvizoDealer(result.getDealer().get(0));
                            showDealerView();
                        } else {
                            rlScheduleRecallServiceContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void failure(FCAClientException error) {
                        // Like success, this returns early when the fragment no longer has a
                        // context, so the progress callback is not touched after leaving the page.
                        if (getContext() == null) {
                            return;
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }

                    @Override
                    public void complete() {
                        // complete also hides the progress, so it is hidden even if success
                        // returned early on an empty result path.
                        if (getContext() == null) {
                            return;
                        }
                        pelvizoFragmentCallback.hideFullPageProgress();
                    }
                });
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores every reported location, but the lookup runs only while the client is still
        // connected, so updates delivered after the disconnect below start no second request.
        lastKnownLocation = location;
        if (lastKnownLocation != null) {
            if (googleApiClient != null && googleApiClient.isConnected()) {
                //remove the lister as we got the location and hit find near by dealer request
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                        this);
                googleApiClient.stopAutoManage(activity);
                googleApiClient.disconnect();
                // The client is disconnected but the field is not cleared, which is what routes a
                // later setUpGoogleClient call to its reuse branch.
                hitNearestDealerRequest(lastKnownLocation.getLatitude(),
                        lastKnownLocation.getLongitude());
            }
        }
    }

    /**
     * Connection is the trigger for the location step: getMyLocation runs only while the client
     * reports itself connected.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        //access the current location
        if (googleApiClient != null)
            if (googleApiClient.isConnected()) {
                getMyLocation();
            }
    }

    /**
     * Request code for the location settings resolution dialog, matched in onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 2222;// GPS check

    /**
     * To get My current location
     */
    private void getMyLocation() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                // A cached location short-circuits the chain straight to the dealer lookup, after
                // stopping updates and releasing the client as onLocationChanged does.
                lastKnownLocation = LocationServices.FusedLocationApi
                        .getLastLocation(googleApiClient);
                if (lastKnownLocation != null) {
                    //remove the lister as we got the location and hit find near by dealer request
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient,
                            this);
                    googleApiClient.stopAutoManage(activity);
                    googleApiClient.disconnect();

                    hitNearestDealerRequest(lastKnownLocation.getLatitude(),
                            lastKnownLocation.getLongitude());
                } else {
                    // With no cached location, high-accuracy updates are requested every 3000 ms,
                    // with 3000 ms also as the fastest rate, so updates come no faster than one
                    // per three seconds.
                    LocationRequest mLocationRequest = new LocationRequest();
                    mLocationRequest.setInterval(3000);
                    mLocationRequest.setFastestInterval(3000);
                    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(mLocationRequest);
                    // setAlwaysShow makes the settings dialog appear even when location is merely
                    // switched off, with no option to never ask again.
                    builder.setAlwaysShow(true);

                    // Updates are registered before the settings check, so once settings allow it,
                    // onLocationChanged receives a fix and starts the dealer lookup.
                    LocationServices.FusedLocationApi
                            .requestLocationUpdates(googleApiClient, mLocationRequest, this);

                    PendingResult<LocationSettingsResult> result =
                            LocationServices.SettingsApi
                                    .checkLocationSettings(googleApiClient, builder.build());
                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(@NonNull LocationSettingsResult result) {
                            final Status status = result.getStatus();
                            // SUCCESS only refreshes lastKnownLocation; the dealer lookup still
                            // comes from onLocationChanged. RESOLUTION_REQUIRED shows the system
                            // settings dialog, and any other status code does nothing.
                            switch (status.getStatusCode()) {
                                case LocationSettingsStatusCodes.SUCCESS:
                                    lastKnownLocation = LocationServices.FusedLocationApi
                                            .getLastLocation(googleApiClient);
                                    break;
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        // The fragment's own startIntentSenderForResult is used so
                                        // the dialog result comes back to this fragment's
                                        // onActivityResult with REQUEST_CHECK_SETTINGS_GPS.
                                        MaintenanceRecallsFragmentRecallDetails.this.startIntentSenderForResult(
                                                status.getResolution().getIntentSender(),
                                                REQUEST_CHECK_SETTINGS_GPS, null, 0, 0, 0, null);
                                    } catch (IntentSender.SendIntentException ignored) {
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // getMyLocation runs again only when the user accepted the settings dialog. It does
        // nothing if the client is no longer connected.
        if (requestCode == REQUEST_CHECK_SETTINGS_GPS && resultCode == Activity.RESULT_OK) {
            getMyLocation();
        }
    }

    /**
     * Nothing is done on suspension; the chain simply waits for reconnection or for onStop and
     * onDestroyView to release the client.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * A failed connection leaves the dealer card unchanged; onDestroyView still releases the
     * client.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Implemented by the host's tab at index 2; refreshList is true after a vehicle change and
     * false for the toolbar back button.
     */
    public interface Callback {
        void onRecallDetailsGoBack(boolean refreshList);
    }

    /**
     * Only reaching the bottom is tracked; scroll offsets and reaching the top are ignored.
     */
    private PositionTrackingScrollView.ScrollViewListener scrollViewListener = new PositionTrackingScrollView.ScrollViewListener() {
        @Override
        public void onScrollChanged(PositionTrackingScrollView scrollView, int x, int y, int oldX, int oldY) {
        }

        @Override
        public void onBottomReached() {
            ArrayMap<String, String> recallsData = new ArrayMap<>();
            // Fires each time the scroll view reports the bottom, using the same NHTSA-or-FCA
            // identifier rule as the view event in onCreateView.
            recallsData.put("viewBottomDetails", !TextUtils.isEmpty(NHTSANumber) ? NHTSANumber : FCARecallNumber);
            recallsData.put("vin", AnalyticsUtil.getEncryptedVIN());
            recallsData.put("accountDN", AnalyticsUtil.getEncryptedUserId());

            AnalyticsUtil.adobeTrackAction("recallBottomOut", recallsData);
        }

        @Override
        public void onTopReached() {
        }
    };

    /**
     * Opens dealer selection the same way as the toolbar calendar icon.
     */
    private View.OnClickListener scheduleServiceListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NavigationUtil.goToOpenSelectDealerScreen(MaintenanceRecallsFragmentRecallDetails.this.getActivity(), null);
        }
    };

    /**
     * Opens a fixed reimbursement web form in the app's web activity through
     * Util.startWebActivity.
     */
    private View.OnClickListener reimbursementListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(getActivity(), "https://www.obdaren.com/webselfservice/fcanorth/VinInputForm.jsp");
        }
    };

    private View.OnClickListener recallNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), PdfDownloadActivity.class);
            // The PDF activity gets a folder under the public Pictures directory and a file name
            // made from the recall number, so recall "R55" maps to "R55.pdf" there.
            intent.putExtra("file_path", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/PELVIZO/");
            intent.putExtra("asset_name", FCARecallNumber + ".pdf");
            intent.putExtra("recall_number", FCARecallNumber);
            startActivity(intent);
        }
    };
}
