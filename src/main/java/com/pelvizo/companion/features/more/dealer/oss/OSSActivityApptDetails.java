/*
 * Shows one service appointment with the user's preferred dealer and lets the user call the
 * dealer, get driving directions, open the dealer's site, add the visit to the calendar, cancel it
 * or edit it. onCreate checks that a user, vehicle and dealer exist, asks for location permission
 * and wires the buttons. The map fragment's ready callback then starts addAppointmentDetails,
 * which reads the appointment JSON from the intent, asks the OSS client for a fresh copy and fills
 * the views in addAppointmentDetailsFinal. Once location permission is granted, a Google Play
 * services client feeds location updates into lastKnownLocation and the distance label. Click
 * handlers read fields set during rendering and do nothing while those fields are still null.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSAdvisor;
import com.obdaren.fcaclient.data.oss.OSSApptInfo;
import com.obdaren.fcaclient.data.oss.OSSCustomer;
import com.obdaren.fcaclient.data.oss.OSSMileage;
import com.obdaren.fcaclient.data.oss.OSSSelectedServicesSorted;
import com.obdaren.fcaclient.data.oss.OSSService;
import com.obdaren.fcaclient.data.oss.OSSServicesPriceSummary;
import com.obdaren.fcaclient.data.oss.OSSTransportation;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonParseException;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.AppStateListenerActivity;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.BrandedCommandButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeader;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own map-ready and marker-click listener, so the map callbacks arrive on the activity
 * instance rather than on separate objects.
 */
public class OSSActivityApptDetails extends AppStateListenerActivity implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Tag passed with the delete request and to cancelAllRequests in onStop, so requests sent
     * under it are dropped when the screen stops.
     */
    private static final String TAG = PelvizoUserManager.class.getName();
    
    /**
     * Intent extra that holds the appointment as a JSON string, read back with
     * OSSApptInfo.deserialize in addAppointmentDetails; without it the screen closes.
     */
    public static final String ARG_APPT_INFO = "appt_details_arg_appt_info";
    /**
     * Boolean intent extra; when true the thank-you block is shown and the rating prompt may
     * appear. It defaults to false when absent.
     */
    public static final String ARG_APPT_CREATED = "appt_arg_appt_created";

    /**
     * Request code for the location permission prompt, matched again in
     * onRequestPermissionsResult.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 8;

    /**
     * Brand id read once in onCreate and used for text colors, the map pin and dialog styling.
     */
    protected int filteredBrand;
    /**
     * Set in onMapReady before rendering starts, so the marker code in addAppointmentDetailsFinal
     * sees it as non-null.
     */
    protected GoogleMap map;
    /**
     * Built only after location permission is granted; stays null otherwise, and onStart and
     * onStop then skip it.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * The request and listener are created in onConnected, so they exist only after the client has
     * connected at least once.
     */
    LocationRequest locationRequest;
    LocationListener locationListener;
    /**
     * Null until the first location update, and reset to null when the connection is suspended or
     * fails, so distance and directions never use a location from a lost connection.
     */
    protected Location lastKnownLocation;
    protected UserManagerInterface currentUser;
    protected VehicleManagerInterface currentVehicle;
    protected PelvizoDealer preferredDealer;
    /**
     * Set only when the map frame is drawn; the directions button does nothing while it is null.
     */
    protected LatLng dealerLocation;
    /**
     * First non-empty dealer number among main, sales, service, parts and body shop phones, or
     * null, in which case calling is a no-op.
     */
    protected String dealerPhoneNumber;
    protected String dealerUrl;
    protected PelvizoApp pelvizoApp;

    /**
     * Starts as the copy parsed from the intent and is replaced by the server's copy when the
     * refresh succeeds.
     */
    OSSApptInfo apptInfo;
    Date apptDate;

    String fullDealerAddress;

    OSSAdvisor apptAdvisor;
    OSSTransportation apptTransportation;
    OSSSelectedServicesSorted apptServices;
    boolean appointmentCreated;
    /**
     * Full-page spinner shown when a network request starts and hidden once results are drawn or
     * an error dialog is dismissed.
     */
    FullPageBrandedProgress progress;
    /**
     * True only when the location settings check passed and location updates were requested
     * without an exception.
     */
    boolean locationServicesEnabled;

    /**
     * Every appointment field starts as null; the rendering and click code treat null as "not
     * loaded yet".
     */
    public OSSActivityApptDetails() {
        apptInfo = null;
        apptDate = null;
        fullDealerAddress = null;
        apptAdvisor = null;
        apptTransportation = null;
        apptServices = null;
    }

    /**
     * Just closes the screen; nothing on this path calls setResult.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Refreshes only the user reference; currentVehicle and preferredDealer keep the values read
     * in onCreate.
     */
    @Override
    protected void onReceiveUserDataChangeEvent() {
        currentUser = pelvizoApp.getCurrentUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();
        currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
            preferredDealer = currentUser.getPreferredDealer();
        }
        // Later code dereferences the user, vehicle and dealer without checks, so the screen
        // closes at once if any of them is missing.
        if ((currentUser == null) || (currentVehicle == null) || (preferredDealer == null)) {
            log( "invalid current user, vehicle, or dealer");
            finish();
            return;
        }
        // The grant result comes back through onRequestPermissionsResult, which is where the
        // location client is built.
        PermissionsManager.getPermission(this, LOCATION_PERMISSIONS_REQUEST, R.string.OSS_ApptDetails_Header_Title, R.string.App_Permission_Location_Body, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
        setContentView(R.layout.activity_oss_appointmentdetails);
        Bundle extras = getIntent().getExtras();
        // Reset before the extras are read so a missing bundle leaves the thank-you block hidden.
        appointmentCreated = false;
        if (extras != null) {
            appointmentCreated = extras.getBoolean(ARG_APPT_CREATED, false);
            if (appointmentCreated) {
                // Rating prompt is offered only right after booking, not when an existing
                // appointment is opened.
                RatePrompter.getInstance().showPromptIfNecessary(OSSActivityApptDetails.this);
            }
        }
        // Runs after appointmentCreated is known, because setupActivity uses it to decide whether
        // the thank-you block is visible.
        setupActivity();
    }

    @Override
    public void onStart() {
        // Null on the first start because permission has not been answered yet; that first connect
        // happens in onRequestPermissionsResult. On later restarts the existing client reconnects
        // here.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (googleApiClient != null) {
            // Removing updates needs a connected client, so it is skipped when the connection
            // never came up, and disconnect still runs.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }
        // Drops any pending delete request sent with TAG so its callbacks do not touch a stopped
        // screen.
        FCAOSSClient.getInstance().cancelAllRequests(this, TAG);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        log( "On Request Permissions Result!");
        switch (requestCode) {
            case LOCATION_PERMISSIONS_REQUEST:
                log( "Location Permissions request");
                // Only the first result is checked, which is coarse location given the order of
                // the permission array.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    googleApiClient = new GoogleApiClient.Builder(this)
                                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                                                @Override
                                                                public void onConnected(Bundle bundle) {
                                                                    // Balanced power priority, with updates about hourly
                                                                    // (3,600,000 ms) but accepted as often as once a
                                                                    // minute (60,000 ms) when another app triggers them.
                                                                    locationRequest = new LocationRequest();
                                                                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                                                    locationRequest.setFastestInterval(60000);
                                                                    locationRequest.setInterval(3600000);
                                                                    locationListener = new LocationListener() {
                                                                        @Override
                                                                        public void onLocationChanged(Location location) {
                                                                            // Each new fix is stored for directions and the
                                                                            // distance label is redrawn from it.
                                                                            lastKnownLocation = location;
                                                                            updateDealerDistance();
                                                                        }
                                                                    };
                                                                    // Updates are requested only after the settings
                                                                    // check, so the request and listener must already
                                                                    // exist at this point.
                                                                    checkLocationServicesEnabled();
                                                                }

                                                                @Override
                                                                public void onConnectionSuspended(int i) {
                                                                    log( "google api client connection suspended");
                                                                    // Clearing the location hides the distance label on
                                                                    // the next redraw and drops the start point from
                                                                    // directions.
                                                                    lastKnownLocation = null;
                                                                }
                                                            }
                                    )
                                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                                                       @Override
                                                                       public void onConnectionFailed(ConnectionResult connectionResult) {
                                                                           log( "google api client connection failed");
                                                                           lastKnownLocation = null;
                                                                       }
                                                                   }
                                    )
                                    .addApi(LocationServices.API)
                                    .build();
                    googleApiClient.connect();
                }
                break;
        }
    }

    /**
     * Asks the helper whether device location settings satisfy locationRequest; only a true answer
     * leads to requesting updates with the shared client, request and listener.
     */
    private void checkLocationServicesEnabled() {
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest, new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void success(Boolean locationServicesSettingsSatisfied) {
                if (locationServicesSettingsSatisfied) {
                    locationServicesEnabled = true;
                    try {
                        // SecurityException is thrown here if location permission was revoked
                        // after it was granted; both catch branches leave location off without
                        // closing the screen.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    } catch (SecurityException e) {
                        log( "Location permissions revoked");
                        locationServicesEnabled = false;
                    } catch (Exception e) {
                        log( "Other problem with GoogleApiClient");
                        locationServicesEnabled = false;
                    }
                } else {
                    locationServicesEnabled = false;
                }
            }

            @Override
            public void start() {
            }

            @Override
            public void failure(Exception exception) {
                locationServicesEnabled = false;
            }

            @Override
            public void complete() {
            }
        });
    }


    /**
     * setupActivity() is called by OnCreate(), sets up any views/stylizations required
     **/
    protected void setupActivity() {
        // Spinner used by the network callbacks; it must be found here before
        // addAppointmentDetails can call show on it.
        progress = (FullPageBrandedProgress) findViewById(R.id.activity_apptdetails_progress_full_page);
        CustomFontTextView title = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        if (title != null) {
            title.setText(R.string.OSS_ApptDetails_Header_Title);
        }
        ImageView okButton = (ImageView) findViewById(R.id.pelvizo_toolbar_right_button_icon);
        if (okButton != null) {
            okButton.setVisibility(View.VISIBLE);
            // The right toolbar icon becomes a close button that finishes the screen like the back
            // key.
            okButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_close_white));
            okButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    }
            );
        }
        LinearLayout thankYouModule = (LinearLayout) findViewById(R.id.apptdetails_thank_you_wrapper);
        if (thankYouModule != null) {
            thankYouModule.setVisibility(appointmentCreated ? View.VISIBLE : View.GONE);
        }
        // Map loading is asynchronous; appointment loading starts only when onMapReady fires, so
        // without this fragment nothing is rendered.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.apptdetails_dealer_map_fragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        BrandedCommandButton callDealerButton = (BrandedCommandButton) findViewById(R.id.apptdetails_call_button);
        if (callDealerButton != null) {
            callDealerButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchCallDealerIntent();
                        }
                    }
            );
        }
        BrandedCommandButton directionsButton = (BrandedCommandButton) findViewById(R.id.apptdetails_directions_button);
        if (directionsButton != null) {
            directionsButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDealerDirectionsIntent();
                        }
                    }
            );
        }
        // Phone number and URL labels take the brand text color and act as links to the same
        // actions as the buttons.
        CustomFontTextView dealerPhoneNumberView = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_phone_number);
        if (dealerPhoneNumberView != null) {
            dealerPhoneNumberView.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(filteredBrand)));
            dealerPhoneNumberView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchCallDealerIntent();
                        }
                    }
            );
        }
        CustomFontTextView dealerUrlView = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_url);
        if (dealerUrlView != null) {
            dealerUrlView.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(filteredBrand)));
            dealerUrlView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            launchDealerWebViewIntent();
                        }
                    }
            );
        }
        // This listener is set again in addAppointmentDetailsFinal, which also decides whether the
        // button is shown.
        BrandedCommandButton syncToCalendarButton = (BrandedCommandButton) findViewById(R.id.apptdetails_sync_to_calendar_button);
        if (syncToCalendarButton != null) {
            syncToCalendarButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            syncToCalendar();
                        }
                    }
            );
        }
        CallToActionButton cancelAppointmentButton = (CallToActionButton) findViewById(R.id.apptdetails_cancel_button);
        if (cancelAppointmentButton != null) {
            cancelAppointmentButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelAppointmentConfirmation();
                        }
                    }
            );
        }
        CallToActionButton editAppointmentButton = (CallToActionButton) findViewById(R.id.apptdetails_edit_button);
        if (editAppointmentButton != null) {
            editAppointmentButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no calling activity the screen was not started for a result, so
                            // it closes and opens the booking screen with the serialized
                            // appointment; otherwise it hands the serialized appointment back to
                            // the caller with RESULT_OK.
                            if (OSSActivityApptDetails.this.getCallingActivity() == null) {
                                finish();
                                Bundle args = new Bundle();
                                args.putString("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                                NavigationUtil.goToMakeOSSAppt(OSSActivityApptDetails.this, args, null);
                            } else {
                                final Intent i = new Intent();
                                i.putExtra("key_appointment_info", OSSApptInfo.serialize(apptInfo));
                                setResult(Activity.RESULT_OK, i);
                                finish();
                            }
                        }
                    }
            );
        }
    }

    /************************************************************************************************************************************************
     GoogleMap related methods
     ************************************************************************************************************************************************/

    /**
     * onMapReady() is called by the Google Maps API once the map requested in setupActivity() is ready; loads the appointment details
     **/
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before loading because addAppointmentDetailsFinal places the dealer marker on
        // this map.
        map = googleMap;
        map.setOnMarkerClickListener(this);
        addAppointmentDetails();
    }

    /**
     * onMarkerClick() is called by the Google Maps API after we call map.setOnMarkerClickListener(this); within onMapReady() responsible for handling marker clicks
     **/
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning true consumes the click, so the map does not run its default marker behavior
        // of opening an info window and moving the camera.
        return true;
    }


    /**
     * launchCallDealerIntent() launches intent to call the preferred dealer
     **/
    protected void launchCallDealerIntent() {
        // Does nothing until rendering has chosen a phone number. The fallback message is
        // formatted with the number, for devices that cannot place calls.
        if (dealerPhoneNumber != null) {
            Util.makePhoneCallIntent(dealerPhoneNumber,
                    OSSActivityApptDetails.this,
                    String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),
                    null);
        }
    }

    /**
     * Launches a Google Map with directions to the location of the customer's preferred dealer
     **/
    protected void launchDealerDirectionsIntent() {
        if (dealerLocation != null) {
            // Destination is the dealer's coordinates in driving mode; a start point is appended
            // only if a location fix exists, e.g. dealer 42.5,-83.1 with no fix gives
            // "daddr=42.5,-83.1&mode=driving".
            String directionsUrlBuilder = "https://maps.google.com/maps?daddr=" + dealerLocation.latitude + "," + dealerLocation.longitude + "&mode=driving";
            if (lastKnownLocation != null) {
                directionsUrlBuilder += "&saddr=" + lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude();
            }
            String drivingDirectionsUrl = directionsUrlBuilder;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(drivingDirectionsUrl));

            // startActivity would throw ActivityNotFoundException if no app could handle the URL,
            // so an explanation dialog is shown instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogUtil.showDefaultDialog(this,
                        R.string.Directions_NotSupported_FindADealer_Title,
                        R.string.Directions_NotSupported_FindADealer_Body,
                        R.string.App_Button_Ok,
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        null);
            }
        }
    }

    /**
     * launchDealerWebViewIntent() launches an intent to browsing screen to point to the dealer's site
     **/
    protected void launchDealerWebViewIntent() {
        if (dealerUrl != null) {
            // Opening the site needs a network connection; without one a standard connection error
            // dialog appears instead.
            if(DeviceFeatureUtil.hasNetworkConnection(this)) {
                String internetURI = dealerUrl;
                if (!dealerUrl.startsWith("http")) {
                    internetURI = "http://" + dealerUrl;
                }
                Util.startWebActivity(this, internetURI);
            } else {
                AlertDialogUtil.showDefaultNetworkConnectionError(this);
            }
        }
    }

    /**
     * Confirmation dialog: the confirm button closes it and sends the cancel request, the other
     * button only closes it.
     */
    protected void cancelAppointmentConfirmation() {
        AlertDialogUtil.showDefaultDialog(this,
                R.string.OSS_ApptDetails_CancelAppointment_ConfirmationAlert_Title,
                0,
                R.string.App_Button_YesCancel,
                R.string.App_Button_No,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancelAppointment();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                filteredBrand,
                false);
    }

    protected void cancelAppointment() {
        final OSSActivityApptDetails activity = this;
        // Deletes the appointment at the preferred dealer under TAG, so onStop cancels it if the
        // screen stops first.
        FCAOSSClient.getInstance().deleteAppointment(pelvizoApp.getFCAEnvironment(), this, TAG, preferredDealer.getOSSDealerId(), preferredDealer.getOssPilotFlag(),
                                                     apptInfo, new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
            @Override
            public void start() {
                progress.show();
            }

            @Override
            public void success(final OSSApptInfo deletedAppt) {
                AnalyticsUtil.adobeTrackAction("cancellation", "cancellation", "default", null);
                // Lifetime value is lowered by the cancelled appointment's total, e.g. a total of
                // 120.5 records -120.5.
                AnalyticsUtil.adobeLifetimeValueIncrease((-1f) * deletedAppt.getServices().getSummary().getTotal(), "cancellation", "default");
                // The result dialog is shown only after the spinner has finished hiding, so the
                // two do not overlap.
                progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(activity,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlert_Title,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlert_Body,
                                R.string.App_Button_Done, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        progress.hide();
                                        // Success and failure both finish with RESULT_CANCELED, so
                                        // the caller cannot tell them apart by result code.
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                }, null, filteredBrand, false);
                    }
                });
            }

            @Override
            public void failure(FCAClientException e) {
                progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(activity,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlertError_Title,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlertError_Body,
                                R.string.App_Button_Done, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        progress.hide();
                                        dialog.dismiss();
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                }, null, filteredBrand, false);
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    protected void syncToCalendar() {
        // Does nothing on devices without a calendar insert handler; rendering also hides the
        // button there.
        if (DeviceFeatureUtil.hasCalendarInsertCapacity(this)) {
            final String dealerName = preferredDealer.getName();

            final String eventTitle = getString(R.string.OSS_ApptDetails_SyncToCalendar_Event_Title);
            String advisorName = null;
            if(apptAdvisor != null) {
                advisorName = apptAdvisor.getName();
            }
            StringBuilder eventBody = new StringBuilder();
            // Body layout: dealer name, then formatted phone, then a blank line, then the advisor
            // line. The phone appears only when the dealer name exists.
            if (dealerName != null) {
                eventBody.append(dealerName).append('\n');
                if (dealerPhoneNumber != null) {
                    eventBody.append(Util.formatPhoneNumber(dealerPhoneNumber)).append('\n');
                }
                eventBody.append('\n');
            }
            if (advisorName != null) {
                eventBody.append(String.format(Locale.US, getString(R.string.OSS_ApptDetails_SyncToCalendar_Event_Advisor), advisorName)).append('\n');
            }

            // The event is handed to the calendar app as an insert; only title, description and
            // busy status are always set.
            Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.TITLE, eventTitle).putExtra(CalendarContract.Events.DESCRIPTION, eventBody.toString()).putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            // Start time is added only when the appointment date is known, and no end time is
            // given.
            if (apptDate != null) {
                Calendar calTime = Calendar.getInstance();
                calTime.setTime(apptDate);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calTime.getTimeInMillis());
            }
            if (fullDealerAddress != null) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, fullDealerAddress);
            }
            startActivity(intent);
        }
    }

    /**
     * Prefixes each service name with a newline, e.g. names "Oil" and "Tires" give "\nOil\nTires";
     * a null or empty list gives "".
     */
    protected <T extends OSSService> String createServicesString(ArrayList<T> serviceList) {
        StringBuilder s = new StringBuilder();
        if (serviceList != null) {
            for (T apptService : serviceList) {
                s.append('\n').append(apptService.getName());
            }
        }
        return s.toString();

    }

    protected void updateDealerDistance() {
        CustomFontTextView dealerDistance = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_distance);
        if (dealerDistance != null) {
            if (lastKnownLocation != null) {
                // Dealer coordinates are parsed from strings here and must be decimal text. The
                // result is shown to one decimal, e.g. 3.456 becomes "3.5 Miles".
                float miles_away = Util.getDistanceFrom(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), Double.parseDouble(preferredDealer.getLatitude()), Double.parseDouble(preferredDealer.getLongitude()));
                String attributedText = String.format(Locale.US, "%.1f Miles", miles_away);
                if (attributedText != null) {
                    dealerDistance.setText(attributedText);
                    dealerDistance.setVisibility(View.VISIBLE);
                }
            } else {
                // With no location fix the label is hidden rather than left showing an old
                // distance.
                dealerDistance.setVisibility(View.GONE);
            }
        }
    }

    protected void addAppointmentDetails() {
        // Without the appointment extra there is nothing to show or refresh, so the screen closes.
        if ((getIntent().getExtras() == null) || !getIntent().getExtras().containsKey(ARG_APPT_INFO)) {
            log("No appointment details!");
            finish();
            return;
        } else {
            String apptInfoJson = getIntent().getExtras().getString(ARG_APPT_INFO);
            try {
                // JSON that cannot be parsed also closes the screen; rendering never runs on that
                // path.
                apptInfo = OSSApptInfo.deserialize(apptInfoJson);
            } catch (JsonParseException e) {
                log("Error parsing appointment details JSON");
                finish();
                return;
            }
        }
        // Fetches the current state of the appointment by its link. On failure apptInfo still
        // holds the intent copy, and rendering is started from complete().
        FCAOSSClient.getInstance().getAppointmentInfo(pelvizoApp.getFCAEnvironment(), OSSActivityApptDetails.this, getLoggingTag(), preferredDealer.getOSSDealerId(), preferredDealer.getOssPilotFlag(), apptInfo.getAppointmentLink(), new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
            @Override
            public void start() {
                progress.show();
            }

            @Override
            public void success(OSSApptInfo response) {
                apptInfo = response;
            }

            @Override
            public void failure(FCAClientException exception) {
            }

            @Override
            public void complete() {
                addAppointmentDetailsFinal();
            }
        });
    }

    /**
     * Error dialog with no title; OK hides the spinner and closes the screen.
     */
    private void showPromptAndExit() {
        AlertDialogUtil.showDefaultDialog(this, 0, R.string.appointment_details_error_body, R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progress.hide();
                finish();
            }
        }, null, Boolean.FALSE);
    }

    private void addAppointmentDetailsFinal() {
        // Fields are reset first so nothing from an earlier render survives if a getter below
        // throws.
        apptDate = null;
        apptAdvisor = null;
        OSSCustomer apptCustomer = null;
        OSSMileage apptMilage = null;
        apptTransportation = null;
        apptServices = null;
        try {
            // A null apptInfo makes the first getter throw NullPointerException, which is turned
            // into the error prompt and exit.
            apptDate = apptInfo.getScheduledTime();
            apptAdvisor = apptInfo.getAdvisor();
            apptCustomer = apptInfo.getCustomer();
            apptMilage = apptInfo.getMileage();
            apptTransportation = apptInfo.getTransportationOptions();
            apptServices = apptInfo.getServices();
        } catch (NullPointerException exception) {
            log( "Appointment details are null");
            showPromptAndExit();
            return;
        }
        // A customer is required to render; without one the whole page is skipped and the error
        // prompt is shown.
        if (apptInfo.getCustomer() != null) {
            SectionHeader header = (SectionHeader) findViewById(R.id.apptdetails_confirmation_header);
            String firstName = apptInfo.getCustomer().getFirstName();
            if (header != null && firstName != null) {
                header.setText(String.format(Locale.US, getString(R.string.OSS_ApptDetails_EmailConfirmation_Header), firstName));
            }

            LinearLayout accountCreationError = (LinearLayout) findViewById(R.id.account_creation_error_wrapper);
            if (accountCreationError != null && apptInfo.getCustomer() != null) {
                // The account-creation warning is shown when the customer has no id, and hidden
                // otherwise.
                accountCreationError.setVisibility((apptInfo.getCustomer().getId() == null) ? View.VISIBLE : View.GONE);
            }

            CustomFontTextView confirmationMessage = (CustomFontTextView) findViewById(R.id.apptdetails_confirmation_message);
            String email = apptInfo.getCustomer().getEmail();
            if (confirmationMessage != null) {
                // With an email the body text is followed by the address and a period; without one
                // a separate no-email message is used.
                confirmationMessage.setText((email != null) ? (getString(R.string.OSS_ApptDetails_EmailConfirmation_Body) + " " + email + ".") : (getString(R.string.OSS_ApptDetails_EmailConfirmation_NoEmail_Body)));
            }
            CustomFontTextView date = (CustomFontTextView) findViewById(R.id.apptdetails_date_and_time);
            if (date != null && apptDate != null) {
                // US-locale pattern showing weekday, short month, day, year and 12-hour time with
                // AM/PM.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
                date.setText(sdf.format(apptDate));
                date.setVisibility(View.VISIBLE);
            }
            CustomFontTextView advisor = (CustomFontTextView) findViewById(R.id.apptdetails_advisor);
            if (advisor != null && apptAdvisor != null) {
                String advisorName = apptAdvisor.getName();
                if (advisorName != null) {
                    advisor.setText(advisorName);
                    advisor.setVisibility(View.VISIBLE);
                }
            }
            CustomFontTextView transportation = (CustomFontTextView) findViewById(R.id.apptdetails_transportation_choice);
            if (transportation != null && apptTransportation != null) {
                String description = apptTransportation.getDescription();
                if (description != null) {
                    transportation.setText(description);
                    transportation.setVisibility(View.VISIBLE);
                }
            }

            //Hide Pricing Estimate for a company car
            CustomFontTextView pricingEstimateWarning = (CustomFontTextView) findViewById(R.id.apptdetails_pricing_estimate_warning);
            // Company cars get no pricing-estimate warning; every price on this screen is also
            // shown as zero for them.
            if(pricingEstimateWarning != null && currentVehicle.isCompanyCar()){
                pricingEstimateWarning.setVisibility(View.GONE);
            }

            FrameLayout googleMapFrame = (FrameLayout) findViewById(R.id.apptdetails_dealer_map_frame);
            if (googleMapFrame != null && map != null) {
                // The marker and camera use the dealer's numeric location getters, and the map
                // frame and directions button are shown only when this block runs.
                dealerLocation = new LatLng(preferredDealer.getLocationLatitude(), preferredDealer.getLocationLongitude());
                MarkerOptions dealerMarkerOptions = new MarkerOptions().position(dealerLocation).draggable(false);
                dealerMarkerOptions.icon(BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(filteredBrand)));
                map.addMarker(dealerMarkerOptions);
                map.moveCamera(CameraUpdateFactory.newLatLng(dealerLocation));
                googleMapFrame.setVisibility(View.VISIBLE);
                BrandedCommandButton directionsButton = (BrandedCommandButton) findViewById(R.id.apptdetails_directions_button);
                if (directionsButton != null) {
                    directionsButton.setVisibility(View.VISIBLE);
                }
            }
            CustomFontTextView dealerName = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_name);
            String oldDName = preferredDealer.getName();
            if (dealerName != null && oldDName != null) {
                dealerName.setText(oldDName);
                dealerName.setVisibility(View.VISIBLE);
            }
            CustomFontTextView dealerLocationSubtitle = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_location);
            String oldDLocSub = preferredDealer.getLocationSubtitle();
            if (dealerLocationSubtitle != null && oldDLocSub != null) {
                dealerLocationSubtitle.setText(oldDLocSub);
                dealerLocationSubtitle.setVisibility(View.VISIBLE);
            }
            CustomFontTextView dealerAddress = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_address);
            String fullAddress = (preferredDealer.getAddress() != null) ? (preferredDealer.getAddress()) : ("");
            // A leading space is added so the zip joins the last address line.
            String customerZipCode = (preferredDealer.getZipCode() != null) ? (" " + preferredDealer.getZipCode()) : ("");
            // the zip code carries a leading space, so a ZIP+4 has more than 6 characters
            if (customerZipCode.length() > 6) {
                // Splits after the space and five digits, e.g. " 123456789" becomes " 12345-6789";
                // a five-digit zip (length 6) stays as is.
                String zip5 = customerZipCode.substring(0, 6);
                String zip4 = customerZipCode.substring(6);
                customerZipCode = zip5 + "-" + zip4;
            }
            // Joins the main address with the optional second and third lines and the location
            // subtitle, each on its own line, then the zip. If every part is null the result is ""
            // and the view stays hidden.
            fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s", fullAddress, (preferredDealer.getAddress1() != null) ? ("\n" + preferredDealer.getAddress1()) : (""), (preferredDealer.getAddress2() != null) ? ("\n" + preferredDealer.getAddress2()) : (""), (oldDLocSub != null) ? ("\n" + oldDLocSub) : (""), customerZipCode);
            if (dealerAddress != null && !TextUtils.isEmpty(fullDealerAddress)) {
                dealerAddress.setText(fullDealerAddress);
                dealerAddress.setVisibility(View.VISIBLE);
            }
            // Tries main, sales, service, parts and body-shop numbers in that order and keeps the
            // first non-empty one.
            dealerPhoneNumber = (!TextUtils.isEmpty(preferredDealer.getPhone())) ? (preferredDealer.getPhone()) : (
                    (!TextUtils.isEmpty(preferredDealer.getSalesPhone())) ? (preferredDealer.getSalesPhone()) : (
                            (!TextUtils.isEmpty(preferredDealer.getServicePhone())) ? (preferredDealer.getServicePhone()) : (
                                    (!TextUtils.isEmpty(preferredDealer.getPartsPhone())) ? (preferredDealer.getPartsPhone()) : (
                                            (!TextUtils.isEmpty(preferredDealer.getBodyShopPhone())) ? (preferredDealer.getBodyShopPhone()) : (
                                                    null)))));
            CustomFontTextView dealerPhone = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_phone_number);
            if (dealerPhone != null && dealerPhoneNumber != null) {
                dealerPhone.setText(Util.formatPhoneNumber(dealerPhoneNumber));
                dealerPhone.setVisibility(View.VISIBLE);
            }
            BrandedCommandButton dealerPhoneButton = (BrandedCommandButton) findViewById(R.id.apptdetails_call_button);
            // The call button is shown only when a number was found; its handler relies on the
            // same field.
            if (dealerPhoneButton != null && dealerPhoneNumber != null) {
                dealerPhoneButton.setVisibility(View.VISIBLE);
            }
            BrandedCommandButton calendarButton = (BrandedCommandButton) findViewById(R.id.apptdetails_sync_to_calendar_button);
            // Shown only when the device can insert calendar events, and syncToCalendar repeats
            // that check.
            if (calendarButton != null && DeviceFeatureUtil.hasCalendarInsertCapacity(this)) {
                calendarButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                syncToCalendar();
                            }
                        }
                );
                calendarButton.setVisibility(View.VISIBLE);
            }
            // grab url for later
            CustomFontTextView dealerWebsite = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_url);
            // Stored for launchDealerWebViewIntent, which does nothing while it is null.
            dealerUrl = preferredDealer.getUrl();
            if (dealerWebsite != null && dealerUrl != null) {
                dealerWebsite.setText(dealerUrl);
                dealerWebsite.setVisibility(View.VISIBLE);
            }
            CustomFontTextView vehicleDescription = (CustomFontTextView) findViewById(R.id.apptdetails_vehicle_description);
            String oldTitle = currentVehicle.getNickname();
            // The label is shown only when the vehicle has a nickname, but its text is
            // getYMMDisplayName read through the app's current user.
            if (vehicleDescription != null && oldTitle != null) {
                vehicleDescription.setText(PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getYMMDisplayName());
                vehicleDescription.setVisibility(View.VISIBLE);
            }
            CustomFontTextView vinNumber = (CustomFontTextView) findViewById(R.id.apptdetails_vehicle_vin);
            String oldVIN = currentVehicle.getVIN();
            if (vinNumber != null && oldVIN != null) {
                vinNumber.setText(String.format(Locale.US, getString(R.string.OSS_ApptDetails_Vehicle_Vin_Body), oldVIN));
                vinNumber.setVisibility(View.VISIBLE);
            }
            CustomFontTextView mileageTextView = (CustomFontTextView) findViewById(R.id.apptdetails_vehicle_mileage);
            // -1 marks mileage as unknown so the label stays hidden; 0 is still shown. E.g. 12345
            // is shown as "12,345 miles".
            int mileage = -1;
            if (apptMilage != null) {
                mileage = apptMilage.getValue();
            }
            if (mileage >= 0) {
                String formattedMileage = NumberFormat.getNumberInstance(Locale.US).format(mileage);
                String mileageDisplay = String.format(Locale.US, "%1$s miles", formattedMileage);
                if (mileageTextView != null && mileageDisplay != null) {
                    mileageTextView.setText(mileageDisplay);
                    mileageTextView.setVisibility(View.VISIBLE);
                }
            }
            if (apptCustomer != null) {
                CustomFontTextView ownerName = (CustomFontTextView) findViewById(R.id.apptdetails_owner_name);
                // First name plus a space and the last name; only a last name gives " Doe" with a
                // leading space, and neither gives "", which keeps the label hidden.
                String ownerCandidate = String.format(Locale.US, "%1$s%2$s", (apptCustomer.getFirstName() != null) ? (apptCustomer.getFirstName()) : (""), (apptCustomer.getLastName() != null) ? (" " + apptCustomer.getLastName()) : (""));
                if (ownerName != null && !TextUtils.isEmpty(ownerCandidate)) {
                    ownerName.setText(ownerCandidate);
                    ownerName.setVisibility(View.VISIBLE);
                }
                CustomFontTextView ownerEmail = (CustomFontTextView) findViewById(R.id.apptdetails_owner_email);
                String oldEmail = apptInfo.getCustomer().getEmail();
                if (ownerEmail != null && oldEmail != null) {
                    ownerEmail.setText(oldEmail);
                    ownerEmail.setVisibility(View.VISIBLE);
                }
                CustomFontTextView ownerPhone = (CustomFontTextView) findViewById(R.id.apptdetails_owner_phone);
                String oldPhone = apptCustomer.getPhoneNumber();
                if (ownerPhone != null && oldPhone != null) {
                    ownerPhone.setText(Util.formatPhoneNumber(oldPhone));
                    ownerPhone.setVisibility(View.VISIBLE);
                }
            }
            if (apptServices != null) {
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
                // put services here
                LinearLayout servicesAndCosts = (LinearLayout) findViewById(R.id.apptdetails_services_and_costs_container);
                if (servicesAndCosts != null) {
                    // If any of the three categories has services each non-empty one is drawn in
                    // order repairs, factory, dealer; if all are empty the section header is
                    // hidden.
                    if (((apptServices.getSelectedRepairs() != null) && !apptServices.getSelectedRepairs().isEmpty()) || ((apptServices.getSelectedFactoryRequiredServices() != null) && !apptServices.getSelectedFactoryRequiredServices().isEmpty()) || ((apptServices.getSelectedDealerRecommendedServices() != null) && !apptServices.getSelectedDealerRecommendedServices().isEmpty())) {
                        addServices(getString(R.string.OSS_Services_Category_Repairs_Title_Camel), apptServices.getSelectedRepairs(), servicesAndCosts, format);
                        addServices(getString(R.string.OSS_Services_Category_Factory_Title_Camel), apptServices.getSelectedFactoryRequiredServices(), servicesAndCosts, format);
                        addServices(getString(R.string.OSS_Services_Category_Dealer_Title_Camel), apptServices.getSelectedDealerRecommendedServices(), servicesAndCosts, format);
                    }
                    else {
                        SectionHeader maintenanceAndRepairsHeader = (SectionHeader)findViewById(R.id.maintenance_and_repairs_header);
                        maintenanceAndRepairsHeader.setVisibility(View.GONE);
                    }
                }
                OSSServicesPriceSummary priceSummary = apptServices.getSummary();
                if (priceSummary != null) {
                    // Subtotal is the total minus both tax parts, e.g. total 110, taxes 8 and
                    // taxesGt 2 give taxes 10 and subtotal 100, shown as "$100.00" and "$10.00".
                    float subTotalSum = priceSummary.getTotal() - (priceSummary.getTaxes() + priceSummary.getTaxesGt());
                    float taxesSum = priceSummary.getTaxes() + priceSummary.getTaxesGt();

                    // put summary values here
                    CustomFontTextView subTotal = (CustomFontTextView) findViewById(R.id.apptdetails_subtotal_value);
                    if (subTotal != null) {
                        subTotal.setText(format.format((currentVehicle.isCompanyCar()) ? 0 : subTotalSum));
                    }
                    CustomFontTextView salesTax = (CustomFontTextView) findViewById(R.id.apptdetails_sales_tax_value);
                    if (salesTax != null) {
                        salesTax.setText(format.format((currentVehicle.isCompanyCar()) ? 0 : taxesSum));
                    }
                    CustomFontTextView estimatedTotal = (CustomFontTextView) findViewById(R.id.apptdetails_estimated_total_value);
                    if (estimatedTotal != null) {
                        estimatedTotal.setText(format.format((currentVehicle.isCompanyCar()) ? 0 : priceSummary.getTotal()));
                    }
                }
            }
            // The spinner is hidden here only on the success path; error paths hide it when their
            // dialog is dismissed.
            progress.hide();
        } else {
            showPromptAndExit();
        }
    }

    /**
     * Adds a category title and one row per non-null service to the container; null or empty lists
     * add nothing, not even the title.
     */
    private <T extends OSSService> void addServices(String header, ArrayList<T> repairs, LinearLayout servicesAndCosts, NumberFormat format) {
        if ((repairs != null) && !repairs.isEmpty()) {
            CustomFontTextView repairsHeader = new CustomFontTextView(OSSActivityApptDetails.this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels; this leaves 14 px under the category title.
            params.setMargins(0, 0, 0, 14);
            repairsHeader.setLayoutParams(params);
            repairsHeader.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
            repairsHeader.setTextSize(14);
            repairsHeader.setTextColor(ContextCompat.getColor(OSSActivityApptDetails.this, R.color.grey_1));
            repairsHeader.setText(header);
            servicesAndCosts.addView(repairsHeader);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < repairs.size(); i++) {
                OSSService serv =  repairs.get(i);
                if (serv != null) {
                    // Inflating with a null parent drops the layout params from the row's XML
                    // root, so rows get the container's default params when added.
                    View v = inflater.inflate(R.layout.list_item_appointmentdetails_service, null);
                    CustomFontTextView name = (CustomFontTextView) v.findViewById(R.id.apptdetails_service_list_name);
                    if (name != null) {
                        name.setText(serv.getName());
                    }
                    CustomFontTextView cost = (CustomFontTextView) v.findViewById(R.id.apptdetails_service_list_cost);
                    if (cost != null) {
                        // The price is formatted as US currency, or zero for a company car.
                        cost.setText(format.format((currentVehicle.isCompanyCar()) ? 0 : serv.getPrice()));
                    }
                    // Only the last index gets 20 px of bottom spacing; if that last entry is
                    // null, no row in the category gets the extra space.
                    if (i == (repairs.size() - 1)) {
                        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        spaceParams.setMargins(0, 0, 0, 20);
                        v.setLayoutParams(spaceParams);
                    }
                    servicesAndCosts.addView(v);
                }
            }
        }
    }
}
