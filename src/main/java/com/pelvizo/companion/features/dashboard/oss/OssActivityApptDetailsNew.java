/*
 * Shows the details of one booked service appointment and lets the user call the dealer, get
 * directions, open the dealer site, add a calendar event, cancel or edit the booking. onCreate
 * reads the vehicle, dealer and customer from the intent extras, falling back to the app's current
 * user for anything missing, then setupActivity wires the views and asks for the map
 * asynchronously. Loading only starts in onMapReady, which parses the serialized appointment from
 * the extras, refreshes it through FCAOSSClient and always ends in addAppointmentDetailsFinal to
 * fill the views. That final step also sets the phone, location, URL, date, advisor and address
 * fields that the click handlers and syncToCalendar read, so those handlers do nothing useful
 * before it runs. Once location permission is granted, a Google API client delivers position
 * updates that refresh the distance to the dealer.
 */
package com.pelvizo.companion.features.dashboard.oss;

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
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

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
import com.obdaren.fcaclient.data.oss.OSSVehicle;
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
 * The activity is both the map-ready callback and the marker-click listener; because appointment
 * loading is started from onMapReady, a layout without the map fragment never fills in any
 * details.
 */
public class OssActivityApptDetailsNew extends AppStateListenerActivity
        implements GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Intent extra keys. ARG_APPT_CREATED marks a freshly booked appointment, which triggers the
     * rating prompt, shows the thank-you block and changes what Edit does. ARG_APPT_INFO carries
     * the appointment as a serialized string, while the vehicle, user and dealer keys carry
     * Serializable objects.
     */
    public static final String ARG_APPT_CREATED = "appt_arg_appt_created";
    public static final String ARG_VEHICLE_INFO = "appt_arg_vehicle_info";
    public static final String ARG_USER_INFO = "appt_arg_user_info";
    public static final String ARG_DEALER_INFO = "appt_arg_dealer_info";
    public static final String ARG_APPT_INFO = "appt_details_arg_appt_info";
    /**
     * TAG is the class name of PelvizoUserManager; deleteAppointment is tagged with it, and onStop
     * cancels requests made under this activity and this tag.
     */
    private static final String TAG = PelvizoUserManager.class.getName();
    /**
     * Request code passed to PermissionsManager.getPermission and matched in
     * onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    public static final int LOCATION_PERMISSIONS_REQUEST = 8;

    protected PelvizoApp pelvizoApp;
    protected int filteredBrand;

    boolean appointmentCreated;
    protected OSSVehicle currentVehicle;
    protected PelvizoDealer mUserSelectedDealer;
    protected OSSCustomer currentUser;
    protected GoogleMap map;
    protected String dealerUrl;
    protected String dealerPhoneNumber;
    protected LatLng dealerLocation;
    protected GoogleApiClient googleApiClient;
    protected Location lastKnownLocation;
    /**
     * Filled from the app's current user only when extras lack an entity.
     * mAlreadyScheduledApptVehicle is assigned whenever currentVehicle is null, and every later
     * read of it sits in a branch taken only when currentVehicle is null.
     */
    protected VehicleManagerInterface mAlreadyScheduledApptVehicle;
    private UserManagerInterface mAlreadyScheduledApptUser;

    /**
     * Both are created in onConnected, so they stay null until the client connects; onStop hands
     * locationListener to removeLocationUpdates only while connected.
     */
    LocationRequest locationRequest;
    LocationListener locationListener;
    boolean locationServicesEnabled;

    /**
     * These fields are set in addAppointmentDetails and addAppointmentDetailsFinal. syncToCalendar
     * reads apptDate, apptAdvisor and fullDealerAddress, so an event made before rendering
     * finishes lacks the start time, advisor and location.
     */
    FullPageBrandedProgress progress;
    OSSApptInfo apptInfo = null;
    Date apptDate = null;
    String fullDealerAddress = null;
    OSSAdvisor apptAdvisor = null;
    OSSTransportation apptTransportation = null;
    OSSSelectedServicesSorted apptServices = null;

    @Override
    public void onBackPressed()
    {
        // Back finishes without calling setResult, so a caller waiting for a result gets whatever
        // result was set earlier, or the default canceled one.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        filteredBrand = pelvizoApp.getCurrentBrand();

        // Extras are optional; with none, every entity comes from the app's current user below.
        Bundle args = getIntent().getExtras();
        appointmentCreated = false;
        if (args != null) {
            appointmentCreated = args.getBoolean(ARG_APPT_CREATED, false);
            if (appointmentCreated) {
                // The rating prompt is offered only on the screen shown right after booking, not
                // when reopening an existing appointment.
                RatePrompter.getInstance().showPromptIfNecessary(this);
            }
            currentVehicle = (OSSVehicle) args.getSerializable(ARG_VEHICLE_INFO);
            mUserSelectedDealer = (PelvizoDealer) args.getSerializable(ARG_DEALER_INFO);
            currentUser = (OSSCustomer) args.getSerializable(ARG_USER_INFO);
        }

        // The current user is fetched when any of the three entities is missing, so a null vehicle
        // or dealer always implies this ran and mAlreadyScheduledApptUser is set before the two
        // lines below dereference it.
        if (currentUser == null || currentVehicle == null || mUserSelectedDealer == null)
            mAlreadyScheduledApptUser = pelvizoApp.getCurrentUser();
        if (currentVehicle == null)
            mAlreadyScheduledApptVehicle = mAlreadyScheduledApptUser.getCurrentVehicle();
        if (mUserSelectedDealer == null)
            mUserSelectedDealer = mAlreadyScheduledApptUser.getPreferredDealer();

        // The permission result arrives in onRequestPermissionsResult, which is the only place the
        // Google API client is built, so no location work happens without a grant.
        PermissionsManager.getPermission(this, LOCATION_PERMISSIONS_REQUEST,
                R.string.OSS_ApptDetails_Header_Title, R.string.App_Permission_Location_Body,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});


        setContentView(R.layout.activity_oss_appointmentdetails);

        // For a signed-in, non-guest user, the app's selected vehicle is switched to this
        // appointment's vehicle, but only when a VIN is present and VehicleType equals 1.
        if (currentUser != null && currentVehicle != null &&
                !pelvizoApp.getCurrentUser().isGuestUser()) {
            if (currentVehicle.getVin() != null &&
                    currentVehicle.VehicleType == 1) {
                pelvizoApp.getCurrentUser().switchCurrentlySelectedVehicleTo(currentVehicle.getVin());
            }
        }
        // setupActivity must follow setContentView because it looks up views and the map fragment
        // in this layout.
        setupActivity();
    }


    /**
     * Left empty, so user-data change events do not refresh this screen.
     */
    @Override
    protected void onReceiveUserDataChangeEvent() {
    }



    @Override
    public void onStart() {
        // The client is null until location permission is granted, so the first onStart connects
        // nothing; after a grant, each return to the foreground reconnects, pairing with the
        // disconnect in onStop.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (googleApiClient != null) {
            // Updates are removed only while connected because the listener was registered through
            // the connected client; disconnect runs in either case.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }
        // Cancels pending OSS client requests made with this activity and TAG, which covers an
        // in-flight deleteAppointment.
        FCAOSSClient.getInstance().cancelAllRequests(this, TAG);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("On Request Permissions Result!");
        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
            log("Location Permissions request");
            // Only the first grant result is checked; it belongs to ACCESS_COARSE_LOCATION, the
            // first entry in the requested array. A denial leaves googleApiClient null, so
            // distance and the directions start point are never filled.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                googleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                locationRequest = new LocationRequest();
                                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                locationRequest.setFastestInterval(60000); // 1 minute
                                locationRequest.setInterval(300000 * 12); // 1 hour

                                // Each fix replaces lastKnownLocation and recomputes the distance
                                // text; the same location later supplies the start point for
                                // directions.
                                locationListener = new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        lastKnownLocation = location;
                                        updateDealerDistance();
                                    }
                                };
                                // Updates are registered only if
                                // DeviceFeatureUtil.hasRequiredLocationServicesEnabled reports
                                // true for this client and request.
                                checkLocationServicesEnabled();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                log("google api client connection suspended");
                                // With the location cleared, directions omit the start point and
                                // any later updateDealerDistance call hides the distance view.
                                lastKnownLocation = null;
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {
                                log("google api client connection failed");
                                lastKnownLocation = null;
                            }
                        })
                        .addApi(LocationServices.API)
                        .build();
                // onStart only connects a client that already exists, so the first connection
                // after the grant has to be made here.
                googleApiClient.connect();
            }
        }
    }


    /**
     * Only sets locationServicesEnabled and, on a true result, registers for updates; start and
     * complete do nothing. requestLocationUpdates throws SecurityException if the permission was
     * withdrawn after the grant; that and any other exception leave the flag false with no updates
     * registered.
     */
    private void checkLocationServicesEnabled() {
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest,
                new PelvizoAsyncCallback<Boolean, Exception>() {

                    @Override
                    public void start() {

                    }

                    @Override
                    public void success(Boolean result) {
                        if (result) {
                            locationServicesEnabled = true;
                            try {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                            } catch (SecurityException e) {
                                log("Location permissions revoked");
                                locationServicesEnabled = false;
                            } catch (Exception e) {
                                log("Other problem with GoogleApiClient");
                                locationServicesEnabled = false;
                            }
                        } else {
                            locationServicesEnabled = false;
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        locationServicesEnabled = false;
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Setup the activity and add listeners to the various UI components.
     */
    protected void setupActivity() {
        // progress is used by every network callback and by showPromptAndExit; it is found here
        // before getMapAsync is requested further down, so it exists before any loading starts.
        progress = (FullPageBrandedProgress) findViewById(R.id.activity_apptdetails_progress_full_page);

        /** Set up the toolbar **/
        CustomFontTextView toolbarTitle = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.OSS_ApptDetails_Header_Title);
            toolbarTitle.setGravity(Gravity.CENTER);
        }

        CustomFontTextView doneButton = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_right_button_text);
        if (doneButton != null) {
            // Send the appropriate adobe events
            AnalyticsUtil.adobeTrackAction("ctaClick", true,
                    "ctaClick",
                    getString(R.string.finish),
                    getString(R.string.OSS_ApptDetails_Header_Title));

            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(getResources().getString(R.string.finish));
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        LinearLayout thankYouWrapper = (LinearLayout) findViewById(R.id.apptdetails_thank_you_wrapper);
        if (thankYouWrapper != null) {
            // The thank-you block appears only for an appointment booked just before this screen
            // opened.
            thankYouWrapper.setVisibility(appointmentCreated ? View.VISIBLE : View.GONE);
        }

        /** Set up the map **/
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.apptdetails_dealer_map_fragment);
        if (mapFragment != null) {
            // Set up the map asynchronously
            mapFragment.getMapAsync(this);
        }

        BrandedCommandButton callDealerButton = (BrandedCommandButton) findViewById(R.id.apptdetails_call_button);
        // The call, directions and web handlers read fields set in addAppointmentDetailsFinal;
        // each checks its field for null first, so taps before rendering do nothing.
        if (callDealerButton != null) {
            callDealerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCallDealerIntent();
                }
            });
        }

        BrandedCommandButton dealerDirectionsButton = (BrandedCommandButton) findViewById(R.id.apptdetails_directions_button);
        if (dealerDirectionsButton != null) {
            dealerDirectionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDealerDirectionsIntent();
                }
            });
        }

        // The local dealerPhoneNumber and dealerUrl here are views that hide the String fields of
        // the same names; the launch methods they trigger read the fields, not these views.
        CustomFontTextView dealerPhoneNumber = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_phone_number);
        if (dealerPhoneNumber != null) {
            dealerPhoneNumber.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchCallDealerIntent();
                }
            });
        }

        CustomFontTextView dealerUrl = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_url);
        if (dealerUrl != null) {
            dealerUrl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchDealerWebViewIntent();
                }
            });
        }

        // addAppointmentDetailsFinal sets this listener again when calendar insertion is
        // supported, which is also the only case where the button is made visible.
        BrandedCommandButton syncToCalendarButton = (BrandedCommandButton) findViewById(R.id.apptdetails_sync_to_calendar_button);
        if (syncToCalendarButton != null) {
            syncToCalendarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    syncToCalendar();
                }
            });
        }

        CallToActionButton cancelButton = (CallToActionButton) findViewById(R.id.apptdetails_cancel_button);
        if (cancelButton != null) {
            cancelButton.setPageName(getString(R.string.OSS_ApptDetails_Header_Title));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancellation always goes through a confirmation dialog before any request is
                    // sent.
                    cancelAppointmentConfirmation();
                }
            });
        }

        CallToActionButton editButton = (CallToActionButton) findViewById(R.id.apptdetails_edit_button);
        if (editButton != null) {
            editButton.setPageName(getString(R.string.OSS_ApptDetails_Header_Title));
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a freshly booked appointment, the dealer and vehicle become the app's
                    // guest dealer and vehicle, and with no calling activity the screen closes and
                    // the edit flow opens with the serialized appointment under
                    // key_appointment_info.
                    if (appointmentCreated) {
                        pelvizoApp.setGuestDealer(mUserSelectedDealer);
                        pelvizoApp.setGuestVehicle(currentVehicle);

                        if (getCallingActivity() == null) {
                            // finish only schedules the close, so building the bundle and
                            // navigating after it still run.
                            finish();
                            Bundle args = new Bundle();
                            args.putString("key_appointment_info",
                                    OSSApptInfo.serialize(apptInfo));
                            NavigationUtil.goToEditOSSAppt(OssActivityApptDetailsNew.this, args);
                        }
                    }
                    else {

                        // For an existing appointment with no caller, the make-appointment flow
                        // opens with the same bundle key; when started for a result, the
                        // serialized appointment goes back to the caller with RESULT_OK instead.
                        if (getCallingActivity() == null) {
                            finish();
                            Bundle args = new Bundle();
                            args.putString("key_appointment_info",
                                    OSSApptInfo.serialize(apptInfo));
                            NavigationUtil.goToMakeOSSAppt(OssActivityApptDetailsNew.this, args, null);
                        }
                        else {
                            Intent intent = new Intent();
                            intent.putExtra("key_appointment_info",
                                    OSSApptInfo.serialize(apptInfo));
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Google Maps is ready to use
        map = googleMap;

        // Set up listeners
        map.setOnMarkerClickListener(this);
        // map is assigned before loading starts, so the map branch in addAppointmentDetailsFinal
        // always sees a non-null map on this path.
        addAppointmentDetails();
    }

    /**
     * Launches an intent to call a dealer.
     */
    protected void launchCallDealerIntent() {
        // dealerPhoneNumber is null until addAppointmentDetailsFinal picks one; the not-supported
        // message embeds the raw, unformatted number through the format string.
        if (dealerPhoneNumber != null) {
            Util.makePhoneCallIntent(dealerPhoneNumber, this,
                    String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),
                    null);
        }
    }

    /**
     * Launches an intent to get directions to a dealer.
     */
    protected void launchDealerDirectionsIntent() {
        // dealerLocation is set only when addAppointmentDetailsFinal places the dealer marker, so
        // without a rendered map there are no directions.
        if (dealerLocation != null) {
            /**
             * Build a driving directions URI to the dealer's latitude/longitude,
             * starting from the last known location when available.
             */
            StringBuilder directionUrlBuilder = new StringBuilder();
            // Query is daddr with the dealer latitude and longitude, then mode=driving, then saddr
            // only when a fix exists; a dealer at 41.5, -87.6 with no fix gives
            // daddr=41.5,-87.6&mode=driving.
            directionUrlBuilder.append("https://maps.google.com/maps?daddr=");
            directionUrlBuilder.append(dealerLocation.latitude);
            directionUrlBuilder.append(",");
            directionUrlBuilder.append(dealerLocation.longitude);
            directionUrlBuilder.append("&mode=driving");
            if (lastKnownLocation != null) {
                directionUrlBuilder.append("&saddr=");
                directionUrlBuilder.append(lastKnownLocation.getLatitude());
                directionUrlBuilder.append(",");
                directionUrlBuilder.append(lastKnownLocation.getLongitude());
            }

            Intent directionIntent = new Intent(Intent.ACTION_VIEW);
            directionIntent.setData(Uri.parse(directionUrlBuilder.toString()));
            // resolveActivity returns null when no installed app handles this ACTION_VIEW URI, in
            // which case a dialog is shown instead of starting an activity.
            if (directionIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(directionIntent);
            }
            else {
                // No app can handle directions, show an error dialog
                AlertDialogUtil.showDefaultDialog(this,
                        R.string.Directions_NotSupported_FindADealer_Title,
                        R.string.Directions_NotSupported_FindADealer_Body,
                        R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
            }


        }


    }

    /**
     * Launches a web view of the dealer page.
     */
    protected void launchDealerWebViewIntent() {
        // this.dealerUrl is the String field set during rendering, not the view of the same name
        // in setupActivity.
        if (this.dealerUrl != null) {
            if (DeviceFeatureUtil.hasNetworkConnection(this))
            {
                String dealerUrl = this.dealerUrl;
                if (!dealerUrl.startsWith("http")) {
                    dealerUrl = "http://" + dealerUrl;
                }
                Util.startWebActivity(this, dealerUrl);
            } else {
                // Without a network connection the page is not opened and the default network
                // error dialog is shown.
                AlertDialogUtil.showDefaultNetworkConnectionError(this);
            }
        }
    }

    /**
     * Show a warning that the user is about to cancel.
     */
    protected void cancelAppointmentConfirmation() {
        // Title only, no body (0); the positive button dismisses and calls cancelAppointment, the
        // negative one only dismisses.
        AlertDialogUtil.showDefaultDialog(this,
                R.string.OSS_ApptDetails_CancelAppointment_ConfirmationAlert_Title,
                0, R.string.App_Button_YesCancel, R.string.App_Button_No,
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
                }, filteredBrand, false);
    }

    /**
     * Call the cancel current appointment method.
     */
    protected void cancelAppointment() {
        // act keeps a reference to the activity for the dialogs built inside the nested callbacks,
        // where this would be the anonymous class.
        final Activity act = this;
        // The dealer id and pilot flag come from mUserSelectedDealer, and apptInfo must already be
        // loaded, so cancelling before rendering sends a null appointment.
        FCAOSSClient.getInstance().deleteAppointment(pelvizoApp.getFCAEnvironment(),
                this, TAG,
                mUserSelectedDealer.getOSSDealerId(),
                mUserSelectedDealer.getOssPilotFlag(),
                apptInfo,
                new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
            @Override
            public void start() {
                progress.show();
            }

            @Override
            public void success(OSSApptInfo result) {

                AnalyticsUtil.adobeTrackAction("cancellation", "cancellation", "default", null);
                // The appointment total is sent negated as a lifetime value change; a total of
                // 120.0 sends -120.0. The result's services and summary must be present for this
                // line.
                float dval = result.getServices().getSummary().getTotal() * -1.0f;
                AnalyticsUtil.adobeLifetimeValueIncrease(dval, "cancellation", "default");

                // The dialog appears only after the progress overlay reports a successful hide;
                // after Done, both success and failure set RESULT_CANCELED and close the screen.
                progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(act,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlert_Title,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlert_Body,
                                R.string.App_Button_Done,
                                0, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        setResult(RESULT_CANCELED);
                                        finish();
                                    }
                                }, null, filteredBrand, false);
                    }
                });
            }

            @Override
            public void failure(FCAClientException error) {
                progress.hide(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(act,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlertError_Title,
                                R.string.OSS_ApptDetails_CancelAppointment_CancelledAlertError_Body,
                                R.string.App_Button_Done,
                                0, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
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
                // complete also calls the plain hide; its order relative to the hide listeners in
                // success and failure depends on the client.
                progress.hide();
            }
        });
    }

    /**
     * Creates an intent to add an event to the Calendar app.
     */
    protected void syncToCalendar() {
        // Nothing happens when DeviceFeatureUtil reports no calendar insert capacity.
        if (DeviceFeatureUtil.hasCalendarInsertCapacity(this)) {
            String dealerName = null;

            // mUserSelectedDealer must be non-null here; an advisor name is added only when the
            // details have loaded an advisor.
            dealerName = mUserSelectedDealer.getName();
            String advisor = null;

            String eventTitle = getString(R.string.OSS_ApptDetails_SyncToCalendar_Event_Title);
            if (apptAdvisor != null) {
                advisor = apptAdvisor.getName();
            }

            // The description is the dealer name, a newline, the formatted phone and a newline,
            // then a blank line, then the formatted advisor line; the phone is included only when
            // a dealer name exists.
            StringBuilder eventDescription = new StringBuilder();
            if (dealerName != null) {
                eventDescription.append(dealerName);
                eventDescription.append('\n');
                if (dealerPhoneNumber != null) {
                    eventDescription.append(Util.formatPhoneNumber(dealerPhoneNumber));
                    eventDescription.append('\n');
                }
                eventDescription.append('\n');
            }
            if (advisor != null) {
                eventDescription.append(String.format(Locale.US,
                        getString(R.string.OSS_ApptDetails_SyncToCalendar_Event_Advisor),
                        advisor));
                eventDescription.append('\n');
            }

            // ACTION_INSERT on Events.CONTENT_URI opens a new-event editor with these extras
            // prefilled and the event marked busy; only a begin time is supplied, never an end
            // time.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, eventTitle)
                    .putExtra(CalendarContract.Events.DESCRIPTION, eventDescription.toString())
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            // If we have the appointment date, set the event initial time
            if (apptDate != null) {
                Calendar beginTime = Calendar.getInstance();
                beginTime.setTime(apptDate);
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
            }
            // If we have the dealer address, set this value in the event
            if (fullDealerAddress != null) {
                intent.putExtra(CalendarContract.Events.EVENT_LOCATION, fullDealerAddress);
            }
            startActivity(intent);
        }
    }

    /**
     * Create a string representation from a list of OSSService objects.
     */
    protected <T extends OSSService> String createServicesString(ArrayList<T> serviceList) {
        // Each name is preceded by a newline, so names "Oil" and "Tires" give "\nOil\nTires"; a
        // null or empty list gives "".
        StringBuilder builder = new StringBuilder();
        if (serviceList != null) {
            for (OSSService service : serviceList) {
                builder.append('\n');
                builder.append(service.getName());
            }
        }
        return builder.toString();
    }

    /**
     * Callback invoked when a marker is clicked.
     *
     * @see GoogleMap.OnMarkerClickListener
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Still need to return true to tell the map not to jump to a dealer marker
        return true;
    }

    /**
     * Set the distance from the user location to the selected dealer.
     */
    protected void updateDealerDistance() {
        // Called on each location fix. The dealer coordinates come from the string getters
        // getLatitude and getLongitude, not the ones used for the marker, and must parse as
        // doubles.
        CustomFontTextView distanceToDealer =
                (CustomFontTextView) findViewById(R.id.apptdetails_dealer_distance);
        if (distanceToDealer != null) {
            if (lastKnownLocation != null) {
                float dealerDistance = Util.getDistanceFrom(
                        lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(),
                        Double.parseDouble(mUserSelectedDealer.getLatitude()),
                        Double.parseDouble(mUserSelectedDealer.getLongitude()));
                // One decimal in US format, so 12.34 becomes "12.3 Miles"; String.format never
                // returns null, so the check below always passes.
                String distanceString =
                        String.format(Locale.US, "%.1f Miles", dealerDistance);
                if (distanceString != null) {
                    distanceToDealer.setText(distanceString);
                    distanceToDealer.setVisibility(View.VISIBLE);
                }
            } else {
                distanceToDealer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Read the appointment passed in the intent and fetch its latest details.
     */
    protected void addAppointmentDetails() {
        // The appointment must arrive as a JSON string under ARG_APPT_INFO; a missing key or
        // unparseable JSON closes the screen with no dialog.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(ARG_APPT_INFO)) {
            String apptInfoString = getIntent().getExtras().getString(ARG_APPT_INFO);
            try {
                apptInfo = OSSApptInfo.deserialize(apptInfoString);
            }
            catch (JsonParseException jpe) {
                log("Error parsing appointment details JSON");
                finish();
                return;
            }
        }
        else {
            // Should never be entered
            log("No appointment details!");
            finish();
            return;
        }

        // Now fill out the details of the appointment
        FCAOSSClient.getInstance().getAppointmentInfo(pelvizoApp.getFCAEnvironment(),
                this, getLoggingTag(), mUserSelectedDealer.getOSSDealerId(),
                mUserSelectedDealer.getOssPilotFlag(), apptInfo.getAppointmentLink(),
                new FCAAsyncCallback<OSSApptInfo, FCAClientException>() {
            @Override
            public void start() {
                // The progress shown here is hidden at the end of addAppointmentDetailsFinal, or
                // by the OK button in showPromptAndExit.
                progress.show();
            }

            @Override
            public void success(OSSApptInfo result) {
                apptInfo = result;
            }

            @Override
            public void failure(FCAClientException error) {
            }

            @Override
            public void complete() {
                addAppointmentDetailsFinal();
            }
        });
    }


    private void showPromptAndExit() {
        // A generic error dialog; the progress overlay stays up until OK is tapped, then it is
        // hidden and the screen closes.
        AlertDialogUtil.showDefaultDialog(
                this,
                0,
                R.string.appointment_details_error_body,
                R.string.App_Button_Ok,
                0,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress.hide();
                        finish();
                    }
                }, null, Boolean.FALSE);
    }

    /**
     * Set the appointment details from the AppointmentInfo object
     */
    private void addAppointmentDetailsFinal() {
        // The shared fields are cleared first so values from an earlier run don't survive if
        // apptInfo is null.
        apptDate = null;
        apptAdvisor = null;
        OSSCustomer apptCustomer = null;
        OSSMileage apptMileage = null;
        apptTransportation = null;
        apptServices = null;
        // Only a null apptInfo throws here, at the first getter, and that leads to the error
        // prompt; null values returned by the getters pass through and are handled per view below.
        try {
            apptDate = apptInfo.getScheduledTime();
            apptAdvisor = apptInfo.getAdvisor();
            apptCustomer = apptInfo.getCustomer();
            apptMileage = apptInfo.getMileage();
            apptTransportation = apptInfo.getTransportationOptions();
            apptServices = apptInfo.getServices();
        }
        catch (NullPointerException e) {
            log("Appointment details are null");
            showPromptAndExit();
            return;
        }

        // All rendering needs a customer on the appointment; without one the error prompt is shown
        // and the screen exits.
        if (apptInfo.getCustomer() != null) {
            SectionHeader confirmationHeader = (SectionHeader) findViewById(R.id.apptdetails_confirmation_header);
            String firstName = apptInfo.getCustomer().getFirstName();
            if (confirmationHeader != null && firstName != null) {
                confirmationHeader.setText(String.format(Locale.US, getString(R.string.OSS_ApptDetails_EmailConfirmation_Header), firstName));
            }

            LinearLayout account_errorWrapper = (LinearLayout) findViewById(R.id.account_creation_error_wrapper);
            if (account_errorWrapper != null && apptInfo.getCustomer() != null) {
                // The account-creation error block is shown when the customer has no id and hidden
                // when an id exists.
                if (apptInfo.getCustomer().getId() == null)
                    account_errorWrapper.setVisibility(View.VISIBLE);
                else
                    account_errorWrapper.setVisibility(View.GONE);
            }
            CustomFontTextView confirmationMessage = (CustomFontTextView) findViewById(R.id.apptdetails_confirmation_message);
            String emailAddress = apptInfo.getCustomer().getEmail();
            if (confirmationMessage != null) {
                // With an email the message is the body text, a space, the email and a period;
                // without one a separate no-email text is used.
                confirmationMessage.setText(emailAddress != null ?
                        getString(R.string.OSS_ApptDetails_EmailConfirmation_Body) + " " + emailAddress + "." :
                        getString(R.string.OSS_ApptDetails_EmailConfirmation_NoEmail_Body));
            }

            CustomFontTextView dateAndTime = (CustomFontTextView) findViewById(R.id.apptdetails_date_and_time);
            if (dateAndTime != null) {
                if (apptDate != null) {
                    // US-locale pattern: abbreviated weekday, abbreviated month, day, four-digit
                    // year, then 12-hour time with AM/PM; the view stays hidden when no date was
                    // loaded.
                    SimpleDateFormat format = new SimpleDateFormat("EEE, MMM d, yyyy h:mm a", Locale.US);
                    String formattedDateAndTime = format.format(apptDate);
                    dateAndTime.setText(formattedDateAndTime);
                    dateAndTime.setVisibility(View.VISIBLE);
                }
            }

            CustomFontTextView advisor = (CustomFontTextView) findViewById(R.id.apptdetails_advisor);
            if (advisor != null) {
                if (apptAdvisor != null) {
                    String advisorName = apptAdvisor.getName();
                    if (advisorName != null) {
                        advisor.setText(advisorName);
                        advisor.setVisibility(View.VISIBLE);
                    }
                }
            }

            CustomFontTextView transportation = (CustomFontTextView) findViewById(R.id.apptdetails_transportation_choice);
            if (transportation != null) {
                if (apptTransportation != null) {
                    String transportationName = apptTransportation.getDescription();
                    if (transportationName != null) {
                        transportation.setText(transportationName);
                        transportation.setVisibility(View.VISIBLE);
                    }
                }
            }

            CustomFontTextView pricingEstimate = (CustomFontTextView) findViewById(R.id.apptdetails_pricing_estimate_warning);
            // The pricing warning is hidden for company cars; the same flag zeros every price
            // shown further down.
            if (currentVehicle != null) {
                if (pricingEstimate != null && currentVehicle.isCompanyCar) {
                    pricingEstimate.setVisibility(View.GONE);
                }
            } else {
                if (pricingEstimate != null && mAlreadyScheduledApptVehicle.isCompanyCar()) {
                    pricingEstimate.setVisibility(View.GONE);
                }
            }

            FrameLayout mapContainer = (FrameLayout) findViewById(R.id.apptdetails_dealer_map_frame);
            if (mapContainer != null) {
                if (map != null) {
                    // Placing the marker also sets dealerLocation, which enables directions; the
                    // camera is centered on the dealer without a zoom change and the directions
                    // button is shown.
                    dealerLocation = new LatLng(mUserSelectedDealer.getLocationLatitude(),
                            mUserSelectedDealer.getLocationLongitude());
                    MarkerOptions dealerMarker = new MarkerOptions()
                            .position(dealerLocation)
                            .draggable(false);
                    dealerMarker.icon(BitmapDescriptorFactory.fromResource(BrandUtil.getBrandStarMapPin(filteredBrand)));
                    map.addMarker(dealerMarker);
                    // Set the location
                    map.moveCamera(CameraUpdateFactory.newLatLng(dealerLocation));
                    mapContainer.setVisibility(View.VISIBLE);

                    BrandedCommandButton directionsButton = (BrandedCommandButton) findViewById(R.id.apptdetails_directions_button);
                    if (directionsButton != null) {
                        directionsButton.setVisibility(View.VISIBLE);
                    }
                }
            }

            CustomFontTextView dealerName = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_name);
            String dealerNameStr = mUserSelectedDealer.getName();
            if (dealerName != null && dealerNameStr != null) {
                dealerName.setText(dealerNameStr);
                dealerName.setVisibility(View.VISIBLE);
            }

            CustomFontTextView dealerLocationText = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_location);
            String dealerLocationString = mUserSelectedDealer.getLocationSubtitle();
            if (dealerLocationText != null && dealerLocationString != null) {
                dealerLocationText.setText(dealerLocationString);
                dealerLocationText.setVisibility(View.VISIBLE);
            }

            CustomFontTextView dealerAddress = (CustomFontTextView) findViewById(R.id.apptdetails_dealer_address);
            // Parts are joined with newlines and a missing part leaves no blank line; lines A and
            // C with subtitle S and zip 123456789 give "A\nC\nS 12345-6789".
            String dealerLine0 = mUserSelectedDealer.getAddress() != null ?
                    mUserSelectedDealer.getAddress() : "";
            String dealerLine1 = mUserSelectedDealer.getAddress1() != null ?
                    '\n' + mUserSelectedDealer.getAddress1() : "";
            String dealerLine2 = mUserSelectedDealer.getAddress2() != null ?
                    '\n' + mUserSelectedDealer.getAddress2() : "";
            String dealerLine3 = dealerLocationString != null ?
                    '\n' + dealerLocationString : "";
            String dealerZipCode = mUserSelectedDealer.getZipCode() != null ?
                    ' ' + mUserSelectedDealer.getZipCode() : "";
            // The length includes the leading space, so " 123456789" (10 characters) becomes "
            // 12345-6789", while a five-digit " 12345" (6 characters) is left unchanged.
            if (dealerZipCode.length() > 6) {
                dealerZipCode = dealerZipCode.substring(0, 6) + '-' + dealerZipCode.substring(6);
            }
            // fullDealerAddress is never null after this, so the calendar event always gets a
            // location, which is empty text when every part is missing.
            fullDealerAddress = String.format(Locale.US, "%1$s%2$s%3$s%4$s%5$s",
                    dealerLine0, dealerLine1, dealerLine2, dealerLine3, dealerZipCode);
            if (dealerAddress != null) {
                if (!TextUtils.isEmpty(fullDealerAddress)) {
                    dealerAddress.setText(fullDealerAddress);
                    dealerAddress.setVisibility(View.VISIBLE);
                }

            }

            // The first non-empty number wins, in this order: main phone, then sales, service,
            // parts and body shop; if all are empty it stays null and the call button stays
            // hidden.
            dealerPhoneNumber = null;
            if (!TextUtils.isEmpty(mUserSelectedDealer.getPhone())) {
                dealerPhoneNumber = mUserSelectedDealer.getPhone();
            } else if (!TextUtils.isEmpty(mUserSelectedDealer.getSalesPhone())) {
                dealerPhoneNumber = mUserSelectedDealer.getSalesPhone();
            } else if (!TextUtils.isEmpty(mUserSelectedDealer.getServicePhone())) {
                dealerPhoneNumber = mUserSelectedDealer.getServicePhone();
            } else if (!TextUtils.isEmpty(mUserSelectedDealer.getPartsPhone())) {
                dealerPhoneNumber = mUserSelectedDealer.getPartsPhone();
            } else if (!TextUtils.isEmpty(mUserSelectedDealer.getBodyShopPhone())) {
                dealerPhoneNumber = mUserSelectedDealer.getBodyShopPhone();
            }

            CustomFontTextView phoneNumber =
                    (CustomFontTextView) findViewById(R.id.apptdetails_dealer_phone_number);
            if (phoneNumber != null) {
                if (dealerPhoneNumber != null) {
                    String formattedPhoneNumber = Util.formatPhoneNumber(dealerPhoneNumber);
                    SpannableString phoneSpanned = new SpannableString(formattedPhoneNumber);
                    // The underline covers the whole formatted number; tapping this view calls the
                    // dealer through the listener set in setupActivity.
                    phoneSpanned.setSpan(new UnderlineSpan(), 0, formattedPhoneNumber.length(), 0);

                    phoneNumber.setText(phoneSpanned);
                    phoneNumber.setVisibility(View.VISIBLE);
                }
            }
            BrandedCommandButton callDealer = (BrandedCommandButton) findViewById(R.id.apptdetails_call_button);
            if (callDealer != null) {
                if (dealerPhoneNumber != null) {
                    callDealer.setVisibility(View.VISIBLE);
                }
            }

            BrandedCommandButton syncToCalendarBtn =
                    (BrandedCommandButton) findViewById(R.id.apptdetails_sync_to_calendar_button);
            if (syncToCalendarBtn != null) {
                // Both the listener and the visibility depend on the same capability check that
                // syncToCalendar repeats when tapped.
                if (DeviceFeatureUtil.hasCalendarInsertCapacity(this)) {
                    syncToCalendarBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            syncToCalendar();
                        }
                    });
                    syncToCalendarBtn.setVisibility(View.VISIBLE);
                }
            }

            CustomFontTextView dealerUrlTextView =
                    (CustomFontTextView) findViewById(R.id.apptdetails_dealer_url);
            // dealerUrl is assigned even when null, in which case the view stays hidden and
            // launchDealerWebViewIntent does nothing.
            dealerUrl = mUserSelectedDealer.getUrl();
            if (dealerUrlTextView != null) {
                if (dealerUrl != null) {
                    dealerUrlTextView.setText(dealerUrl);
                    dealerUrlTextView.setVisibility(View.VISIBLE);
                }
            }

            CustomFontTextView vehicleDescription =
                    (CustomFontTextView) findViewById(R.id.apptdetails_vehicle_description);
            if (currentVehicle != null) {
                // Two lines, vehicle name then specification; a vehicle from the current user
                // shows its YMM display name on a single line instead.
                String vehicleText = currentVehicle.getVehicleName() + '\n' +
                        currentVehicle.getSpecification();
                if (vehicleDescription != null) {
                    vehicleDescription.setText(vehicleText);
                    vehicleDescription.setVisibility(View.VISIBLE);
                }
            } else {
                String vehicleText = mAlreadyScheduledApptVehicle.getYMMDisplayName();
                if (vehicleDescription != null) {
                    vehicleDescription.setText(vehicleText);
                    vehicleDescription.setVisibility(View.VISIBLE);
                }
            }
            CustomFontTextView vin = (CustomFontTextView) findViewById(R.id.apptdetails_vehicle_vin);
            if (currentVehicle != null) {
                String vin_number = currentVehicle.getVin();
                if (vin != null && vin_number != null) {
                    String vinDescriptionText = String.format(Locale.US,
                            getString(R.string.OSS_ApptDetails_Vehicle_Vin_Body), vin_number);
                    vin.setText(vinDescriptionText);
                    vin.setVisibility(View.VISIBLE);
                } else {
                    vin.setVisibility(View.GONE);
                }
            } else {
                String vin_number = mAlreadyScheduledApptVehicle.getVIN();
                if (vin != null && vin_number != null) {
                    String vinDescriptionText = String.format(Locale.US,
                            getString(R.string.OSS_ApptDetails_Vehicle_Vin_Body), vin_number);
                    vin.setText(vinDescriptionText);
                    vin.setVisibility(View.VISIBLE);
                } else {
                    vin.setVisibility(View.GONE);
                }
            }

            CustomFontTextView mileage =
                    (CustomFontTextView) findViewById(R.id.apptdetails_vehicle_mileage);
            // -1 marks missing mileage, so the view stays hidden then; 12345 becomes "12,345
            // Miles" and 0 still shows as "0 Miles".
            int mileageLastRecorded = -1;
            if (apptMileage != null) {
                mileageLastRecorded = apptMileage.getValue();
            }
            String mileage_number = NumberFormat.getNumberInstance(Locale.US)
                    .format(mileageLastRecorded);
            if (mileageLastRecorded >= 0) {
                String mileageText = String.format(Locale.US, "%1$s Miles", mileage_number);
                if (mileage != null && mileageText != null) {
                    mileage.setText(mileageText);
                    mileage.setVisibility(View.VISIBLE);
                }
            }

            if (apptCustomer != null) {
                CustomFontTextView ownerName = (CustomFontTextView) findViewById(R.id.apptdetails_owner_name);
                // First and last names are joined by a space only when a last name exists; a
                // missing first name gives " Last" with a leading space, and both missing gives ""
                // and a hidden view.
                String firstName2 = apptCustomer.getFirstName() != null ? apptCustomer
                        .getFirstName() : "";
                String lastName2 = apptCustomer.getLastName() != null ? ' ' + apptCustomer
                        .getLastName() : "";
                String ownerNameStr = String.format(Locale.US, "%1$s%2$s", firstName2,
                        lastName2);
                if (ownerName != null && !TextUtils.isEmpty(ownerNameStr)) {
                    ownerName.setText(ownerNameStr);
                    ownerName.setVisibility(View.VISIBLE);
                }

                CustomFontTextView ownerEmail = (CustomFontTextView) findViewById(R.id.apptdetails_owner_email);
                String emailAddress2 = apptInfo.getCustomer().getEmail();
                if (ownerEmail != null && emailAddress2 != null) {
                    ownerEmail.setText(emailAddress2);
                    ownerEmail.setVisibility(View.VISIBLE);
                }

                CustomFontTextView ownerPhoneVal = (CustomFontTextView) findViewById(R.id.apptdetails_owner_phone);
                String phoneNumberStr = apptCustomer.getPhoneNumber();
                if (ownerPhoneVal != null && phoneNumberStr != null) {
                    ownerPhoneVal.setText(Util.formatPhoneNumber(phoneNumberStr));
                    ownerPhoneVal.setVisibility(View.VISIBLE);
                }

            }

            if (apptServices != null) {
                NumberFormat formatter =
                        NumberFormat.getCurrencyInstance(Locale.US);
                LinearLayout costContainer = (LinearLayout) findViewById(R.id.apptdetails_services_and_costs_container);
                if (costContainer != null) {
                    // When any of the three lists has entries, all three categories are passed on
                    // and addServices skips the empty ones; otherwise the maintenance header is
                    // hidden.
                    if(apptServices.getSelectedRepairs() != null && !apptServices.getSelectedRepairs().isEmpty() ||
                        apptServices.getSelectedFactoryRequiredServices() != null && !apptServices.getSelectedFactoryRequiredServices().isEmpty() ||
                        apptServices.getSelectedDealerRecommendedServices() != null && !apptServices.getSelectedDealerRecommendedServices().isEmpty()) {
                        addServices(getString(R.string.OSS_Services_Category_Repairs_Title_Camel), apptServices.getSelectedRepairs(), costContainer, formatter);
                        addServices(getString(R.string.OSS_Services_Category_Factory_Title_Camel), apptServices.getSelectedFactoryRequiredServices(), costContainer, formatter);
                        addServices(getString(R.string.OSS_Services_Category_Dealer_Title_Camel), apptServices.getSelectedDealerRecommendedServices(), costContainer, formatter);
                    }
                    else {
                        ((SectionHeader)findViewById(R.id.maintenance_and_repairs_header)).setVisibility(View.GONE);
                    }
                }

                OSSServicesPriceSummary priceSummary = apptServices.getSummary();
                if (priceSummary != null) {
                    float subTotal = 0.0f;
                    float salesTax = 0.0f;
                    // Sales tax is the sum of both tax parts and the subtotal is the total minus
                    // that sum; a total of 110, taxes of 8 and taxesGt of 2 give 10 tax and 100
                    // subtotal, shown as "$100.00".
                    float total = priceSummary.getTotal();
                    salesTax = priceSummary.getTaxes() +
                            priceSummary.getTaxesGt();
                    subTotal = total - salesTax;

                    CustomFontTextView subtotal = (CustomFontTextView) findViewById(R.id.apptdetails_subtotal_value);
                    if (subtotal != null) {
                        if (currentVehicle != null) {
                            // Company cars show $0.00 for the subtotal, tax and total alike,
                            // whatever the summary holds.
                            subtotal.setText(formatter.format(currentVehicle.isCompanyCar ? 0.00 : subTotal));
                        } else {
                            subtotal.setText(formatter.format(mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.00 : subTotal));
                        }
                    }

                    CustomFontTextView salesTaxCharged = (CustomFontTextView) findViewById(R.id.apptdetails_sales_tax_value);
                    if (salesTaxCharged != null) {
                        if (currentVehicle != null) {
                            salesTaxCharged.setText(formatter.format(currentVehicle.isCompanyCar ? 0.00 : salesTax));
                        } else {
                            salesTaxCharged.setText(formatter.format(mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.00 : salesTax));
                        }
                    }

                    CustomFontTextView estimatedTotalCost = (CustomFontTextView) findViewById(R.id.apptdetails_estimated_total_value);
                    if (estimatedTotalCost != null) {
                        if (currentVehicle != null) {
                            estimatedTotalCost.setText(formatter.format(currentVehicle.isCompanyCar ? 0.00 : total));
                        } else {
                            estimatedTotalCost.setText(formatter.format(mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.00 : total));
                        }
                    }
                }
            }

            // Reached only after the customer branch has run; the error branch leaves the overlay
            // for showPromptAndExit to hide.
            progress.hide();
        }
        else {
            showPromptAndExit();
        }
    }

    /**
     * Add a set of OSSService Objects to a container
     *
     * @param formatter currency formatter
     */
    private <T extends OSSService> void addServices(String categoryTitle, ArrayList<T> services, LinearLayout serviceContainer, NumberFormat formatter) {
        // A null or empty list adds nothing, not even the category label.
        if (services != null && !services.isEmpty()) {
            CustomFontTextView categoryLabel = new CustomFontTextView(this);
            LinearLayout.LayoutParams categoryLabelParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // setMargins takes pixels, so the label has a 14 px bottom gap, while setTextSize(14)
            // is in scaled pixels.
            categoryLabelParams.setMargins(0,0,0,14);
            categoryLabel.setLayoutParams(categoryLabelParams);
            categoryLabel.setTypeface(PelvizoApp.getTitlingGothicMediumNarrow());
            categoryLabel.setTextSize(14);
            categoryLabel.setTextColor(ContextCompat.getColor(this, R.color.grey_1));
            categoryLabel.setText(categoryTitle);
            serviceContainer.addView(categoryLabel);

            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (int i = 0; i < services.size(); i++) {
                OSSService serviceChoice = services.get(i);
                // Null entries are skipped but still counted by i, so when the last entry is null
                // no row gets the extra bottom margin.
                if (serviceChoice != null) {
                    // Inflating with a null parent drops the row's XML layout params, so addView
                    // gives it the container's defaults; only the last row gets explicit
                    // full-width params with a 20 px bottom margin.
                    View serviceSelection =
                            inflater.inflate(R.layout.list_item_appointmentdetails_service, null);
                    CustomFontTextView serviceName = (CustomFontTextView) serviceSelection
                            .findViewById(R.id.apptdetails_service_list_name);
                    if (serviceName != null) {
                        serviceName.setText(serviceChoice.getName());
                    }
                    CustomFontTextView serviceCost = (CustomFontTextView) serviceSelection
                            .findViewById(R.id.apptdetails_service_list_cost);
                    if (serviceCost != null) {
                        // Each price is formatted as US currency, and company cars show $0.00 per
                        // service, matching the zeroed totals.
                        if (currentVehicle != null) {
                            serviceCost.setText(formatter.format(currentVehicle.isCompanyCar ? 0.00 : serviceChoice.getPrice()));
                        } else {
                            serviceCost.setText(formatter.format(mAlreadyScheduledApptVehicle.isCompanyCar() ? 0.00 : serviceChoice.getPrice()));
                        }
                    }
                    if (i == services.size() - 1) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(0,0,0,20);
                        serviceSelection.setLayoutParams(params);
                    }

                    serviceContainer.addView(serviceSelection);
                }
            }
        }
    }
}
