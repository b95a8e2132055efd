/*
 * Drives the screen where a user writes or edits an accident report: free-text notes about the
 * other driver, the damage and the location, photo strips for driver and damage, and a map whose
 * camera target becomes the report's coordinates. The report lives in accidentReport across view
 * recreation; it is created new or looked up by date millis from the arguments, filled from the
 * views by saveReport, and stored through the user manager on pause, on back, on Done and before
 * emailing. Location comes in stages: onStart checks permission and connects the Google API
 * client, onConnected checks location settings, and only then are the map and location updates set
 * up; onStop tears them down. Camera moves are reverse-geocoded into the address label, and the
 * email path builds a multi-attachment send intent after a successful save.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.components.PhotoFullScreenViewActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.BuildAccidentReportEmailTask;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.PhotoPreviewAdapter;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.viewmanagement.WorkAroundMapFragment;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.SectionHeaderV2;

import java.util.ArrayList;
import java.util.Date;

/**
 * Must be hosted by DocumentAccidentActivity, which also serves as the CreateReportCallback that
 * is told when the screen should close.
 */
public class MoreFragmentAccidentCreateEditReportNew extends PelvizoFragment {

    /**
     * Argument key holding a report's date in epoch milliseconds; when present, the screen edits
     * the stored report whose date matches exactly, otherwise it starts a new one.
     */
    public static final String ARG_EXISTING_REPORT_DATE = "arg_existing_report_date";
    /**
     * Request codes passed to the add-photo sheet; onActivityResult uses them to decide whether
     * the returned path joins the driver list or the damage list.
     */
    public static final int REQUEST_DRIVER_PHOTOS = 1;
    public static final int REQUEST_DAMAGE_PHOTOS = 2;

    // map position and zoom used when no location is known
    static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864);
    /**
     * Zoom used with DEFAULT_LOCATION only when the user declines to retry finding the device
     * location; every other camera move in this screen uses zoom 14.
     */
    static final float DEFAULT_LOCATION_ZOOM = 3.2f;

    /**
     * Set to the host activity in onViewCreated; goBack calls it to close the screen, whether or
     * not a save happened first.
     */
    CreateReportCallback callback;

    PelvizoApp pelvizoApp;
    UserManagerInterface userManager;
    VehicleManagerInterface currentVehicle;
    /**
     * True once the report has been stored in the current resume cycle; onResume clears it and
     * onPause saves only while it is false, so a successful save from goBack is not repeated on
     * pause.
     */
    boolean reportSaved;

    int currentBrand;
    /**
     * Brand text color resolved once in onCreate and used to tint the tappable spans in the claims
     * and location text.
     */
    @ColorInt
    int currentBrandColor;

    ScrollView parent;
    TextView claimsBody;
    LinearLayout claimsWrapper;

    EditText driverText;
    RecyclerView driverPhotos;
    PhotoPreviewAdapter driverPhotosAdapter;
    CallToActionButton driverPhotosButton;

    EditText damageText;
    RecyclerView damagePhotos;
    PhotoPreviewAdapter damagePhotosAdapter;
    CallToActionButton damagePhotosButton;

    SectionHeaderV2 locationHeader;
    TextView locationBody;
    ViewGroup locationMapContainer;
    WorkAroundMapFragment mapFragment;
    GoogleMap map;
    ImageView mapPin;
    ImageView mapButton;
    EditText locationText;
    TextView locationMapAddress;

    CallToActionButton emailButton;
    CallToActionButton doneButton;

    AccidentReport accidentReport;

    private DocumentAccidentActivity activity;
    LocationRequest locationRequest;
    LocationListener locationListener;
    GoogleApiClient googleApiClient;
    boolean locationPermissionsGranted;
    boolean locationServicesEnabled;
    /**
     * Whether the map accepts scroll and zoom gestures; toggled by the location header button and
     * read again whenever setupMap or onMapReady runs.
     */
    boolean locationEditEnabled = false;
    /**
     * Latest device location from the fused provider, or from getLastLocation on retry; cleared
     * when the API connection is suspended or fails.
     */
    Location lastKnownLocation;
    /**
     * Camera target of the last user map move, kept so populateMap restores that spot instead of
     * jumping back to the device location; while it is null, each new device location re-centres
     * the map.
     */
    LatLng lastKnownMapLocation;
    /**
     * Set by the camera-move-start listeners and cleared in onCameraIdle, so only idle events that
     * follow a started move trigger a reverse geocode.
     */
    boolean mapMoved;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any failure of the cast is rethrown as a ClassCastException with a plain message, so
        // attaching to another host fails at once rather than on the first use of activity.
        try {
            activity = (DocumentAccidentActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by DocumentAccidentActivity");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();
        currentBrand = pelvizoApp.getCurrentBrand();
        // Relies on onAttach having run, since activity supplies the Context for the color lookup.
        currentBrandColor = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(currentBrand));

        // The start event is tracked only for a new report, not when an existing report is opened
        // by date.
        if (getArguments() == null || !getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
            AnalyticsUtil.adobeTrackAction("AccAssistStart", "AccAssistStart", "default", null);
        }

        // Initialize the location request using balanced power accuracy and hourly updates
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // 60 * 1000 ms is one minute, the shortest gap at which updates are accepted.
        locationRequest.setFastestInterval(60 * 1000);
        locationRequest.setInterval(60 * 60 * 1000);

        // Only device locations that arrive before the user has moved the map re-centre it; after
        // a move, lastKnownMapLocation keeps the map where the user put it.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastKnownLocation = location;
                if (lastKnownMapLocation == null) {
                    populateMap();
                }
            }
        };
        // The client is built here but connected only in onStart and only with location
        // permission; each successful connection continues into checkLocationServicesEnabled.
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        log("google api client gained connection");
                        checkLocationServicesEnabled();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        log("google api client connection suspended");
                        // Dropping the location makes the recenter button show the
                        // can't-find-location dialog until a new one arrives.
                        lastKnownLocation = null;
                        showGoogleApiError();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        log("google api client connection failed");
                        lastKnownLocation = null;
                        showGoogleApiError();
                    }
                })
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Retry reconnects the client, which on success runs onConnected again; Ok re-runs
     * setupLocationInformation, which hides the map and address while the client is disconnected.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.App_Error_Title,
                R.string.GoogleApi_Error_CantConnectClient_Body,
                R.string.App_Button_Retry,
                R.string.App_Button_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        googleApiClient.connect();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setupLocationInformation();
                        dialog.dismiss();
                    }
                });
    }


    /**
     * Asks whether the device's location settings satisfy locationRequest. On yes it records the
     * flag, builds the location section and map, and subscribes to updates; a SecurityException or
     * any other failure while subscribing only clears locationPermissionsGranted. complete also
     * calls setupLocationInformation, which rebuilds the section from the flags just set and shows
     * the enable-location form when either flag is false.
     */
    private void checkLocationServicesEnabled() {
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest, new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {

            }

            @Override
            @SuppressWarnings("ResourceType")
            public void success(Boolean val) {
                if (val) {
                    log("location services found enabled");
                    locationServicesEnabled = true;
                    setupLocationInformation();
                    setupMap();
                    try {
                        // Updates keep flowing to locationListener until onStop removes them.
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    } catch (SecurityException ex) {
                        log("Location permissions revoked");
                        locationPermissionsGranted = false;
                    } catch (Exception ex) {
                        // Any other failure while subscribing, such as a client that is not ready,
                        // is treated the same as a revoked permission.
                        log("google api not initialized");
                        locationPermissionsGranted = false;
                    }
                } else {
                    log("location services found not enabled");
                    locationServicesEnabled = false;
                }
            }

            @Override
            public void failure(Exception e) {
                log("error checking location services");
                locationServicesEnabled = false;
            }

            @Override
            public void complete() {
                setupLocationInformation();
            }
        });
    }

    @Override
    public void onStart() {
        // Checked on every start, so returning from the settings screen opened by the location
        // text picks up a newly granted permission through the reconnect below.
        if (PermissionsManager.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("location permissions granted");
            locationPermissionsGranted = true;
        } else {
            log("location permissions denied");
            locationPermissionsGranted = false;
        }
        // Without permission the client stays disconnected, so no location callbacks run and the
        // location section keeps the enable-location form built by setupViews.
        if (locationPermissionsGranted && googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new cycle in which the next pause may save again.
        reportSaved = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The automatic save passes no callback, so its outcome is not shown; it is skipped when
        // no report was loaded, as after a failed lookup by date.
        if (!reportSaved && accidentReport != null) {
            saveReport(null);
            reportSaved = true;
        }
    }

    @Override
    public void onStop() {
        // Updates are removed only from a connected client and before disconnecting; pending
        // reverse-geocode requests for this activity are cancelled as well.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }
        GoogleGeocodeClient.cancelAllRequests(activity);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_accident_create_edit, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tracked each time the view is created, including when the fragment instance is reused.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "sectionOptions");
        contextData.put("subsection", "subSectionDocumentAccident");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        callback = activity;
        setupToolbar();
        acquireViews(view);
        UserManagerInterface user = pelvizoApp.getCurrentUser();
        if (user != null) {
            currentVehicle = user.getCurrentVehicle();
        }
        // accidentReport stays on the fragment instance when only the view was recreated, so the
        // views are refilled from it and neither the lookup nor the company-car reminder runs
        // again.
        if (accidentReport != null) {
            setupViews();
            return;
        }
        // New report: created empty and shown at once. Existing report: matched against the stored
        // reports by the millisecond value of its date, the same Date that saveReport assigns
        // once; with no match, accidentReport stays null and the error dialog opens.
        if (getArguments() == null || !getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
            accidentReport = new AccidentReport();
            if (currentVehicle != null && currentVehicle.isCompanyCar()){
                // Passing false makes Ok only dismiss the reminder; the second button still dials
                // claims.
                this.showCompanyCarCallAlert(false);
            }
            setupViews();
        } else {
            if (currentVehicle != null && currentVehicle.isCompanyCar()){
                this.showCompanyCarCallAlert(false);
            }
            Long date = getArguments().getLong(ARG_EXISTING_REPORT_DATE);
            for (AccidentReport report: userManager.getAccidentReports()) {
                if (report.getDate().getTime() == date) {
                    accidentReport = report;
                    setupViews();
                    return;
                }
            }
            onEditReportError();
        }
    }

    /**
     * The view is kept invisible while the transition animation runs and shown again when it ends.
     */
    @Override
    protected void onFragmentTransactionStart(Animation transaction, boolean isEnter) {
        View view = getView();
        if (view != null) {
            view.setAlpha(0);
        }
    }

    @Override
    protected void onFragmentTransactionEnd(Animation transaction, boolean isEnter) {
        View view = getView();
        if (view != null) {
            view.setAlpha(1);
        }
    }

    /**
     * Ok closes the screen through goBack without saving; the other button only dismisses the
     * dialog.
     */
    private void onEditReportError() {
        AlertDialogUtil.showDefaultDialog(activity,
                0,
                R.string.App_Error_CantOpenFile_Body,
                R.string.App_Button_Ok,
                R.string.App_Button_CustomerSupport,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack(false, false);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Back saves without the saved overlay; the toolbar Done does the same but only once
     * doneButton is enabled, which happens after the first edit, photo-button tap or edit-mode map
     * move; before that it shows a toast asking for input.
     */
    private void setupToolbar() {
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.AccidentEditor_Header_Title), getString(R.string.AccidentEditor_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(true, false);
            }
        });
        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_NavButton_Done), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(doneButton.isEnabled()) {
                    goBack(true, false);
                } else {
                    Toast.makeText(getContext(), R.string.provide_document_first, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Looks up every view and wires the parts that don't depend on the report: photo strips, the
     * child map fragment and the first-edit watchers. Must run before setupViews, which fills
     * these views.
     */
    private void acquireViews(View view) {
        parent = (ScrollView) view.findViewById(R.id.accident_create_edit_parent);

        driverText = (EditText) view.findViewById(R.id.accident_create_edit_driver_text_entry);
        driverPhotos = (RecyclerView) view.findViewById(R.id.accident_create_edit_driver_photos_recycler);
        driverPhotosButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_driver_photos_button);

        // Fires once: the first text change enables email and Done, then the watcher unregisters
        // itself, since nothing in this screen disables those buttons again.
        driverText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();

                driverText.removeTextChangedListener(this);
            }
        });

        // Horizontal strip of thumbnails with a fixed element_spacing_m gap between items.
        LinearLayoutManager driverPhotosLayoutManager = new LinearLayoutManager(activity);
        driverPhotosLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        driverPhotos.setLayoutManager(driverPhotosLayoutManager);
        driverPhotos.addItemDecoration(new SimpleListDecoration(0, activity.getResources().getDimensionPixelSize(R.dimen.element_spacing_m)));

        damageText = (EditText) view.findViewById(R.id.accident_create_edit_damage_text_entry);
        damagePhotos = (RecyclerView) view.findViewById(R.id.accident_create_edit_damage_photos_recycler);
        damagePhotosButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_damage_photos_button);

        damageText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();

                damageText.removeTextChangedListener(this);
            }
        });

        LinearLayoutManager damagePhotosLayoutManager = new LinearLayoutManager(activity);
        damagePhotosLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        damagePhotos.setLayoutManager(damagePhotosLayoutManager);
        damagePhotos.addItemDecoration(new SimpleListDecoration(0, activity.getResources().getDimensionPixelSize(R.dimen.element_spacing_m)));

        locationHeader = (SectionHeaderV2) view.findViewById(R.id.accident_create_edit_location_header);
        locationBody = (TextView) view.findViewById(R.id.accident_create_edit_location_body);
        locationMapContainer = (ViewGroup) view.findViewById(R.id.accident_create_edit_location_map_container);
        // A new map fragment is added to the child manager each time the view is created; its
        // GoogleMap arrives later through getMapAsync in setupMap.
        mapFragment = new WorkAroundMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.accident_create_edit_location_map_fragment, mapFragment).commit();
        mapPin = (ImageView) view.findViewById(R.id.accident_create_edit_location_map_pin);
        mapButton = (ImageView) view.findViewById(R.id.accident_create_edit_location_map_button);
        locationText = (EditText) view.findViewById(R.id.accident_create_edit_location_text_entry);
        locationMapAddress = (TextView) view.findViewById(R.id.accident_create_edit_location_map_address);

        locationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                enableShareAndDone();

                locationText.removeTextChangedListener(this);
            }
        });

        emailButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_email_report_button);
        // Both buttons start disabled and are only enabled through enableShareAndDone.
        emailButton.setEnabled(false);
        doneButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_done_button);
        doneButton.setEnabled(false);

        claimsWrapper = (LinearLayout) view.findViewById(R.id.accident_create_edit_claims_wrapper);
        claimsBody = (TextView) view.findViewById(R.id.accident_create_edit_claim_body);

    }

    /**
     * Fills every section from accidentReport, which must be non-null here; the location section
     * is built again later as the location checks complete.
     */
    private void setupViews() {
        setupClaimsBody();
        setupDriverInformation();
        setupDamageInformation();
        setupLocationInformation();
        setupBottomButtons();
    }

    /**
     * Shared by the tappable claims text and the company-car reminder's second button.
     */
    private void callClaims() {
        Util.makePhoneCallIntent("1-800-555-0100", activity, getString(R.string.company_car_accident_reporting_header),null);
    }

    private void setupClaimsBody() {
        // visibility of the claims information is based on if the user has a currently selected company car
        if (currentVehicle != null) {

            claimsWrapper.setVisibility(currentVehicle.isCompanyCar() ? View.VISIBLE : View.GONE);

            // allow users to tap on the claims body to call them
            SpannableString claimsBodySpannable = new SpannableString(getString(R.string.AccidentEditor_Section_Claim_Body));

            // only make the end of the text clickable when the device is able to dial
            if (DeviceFeatureUtil.hasCallCapacity(activity)) {
                ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        callClaims();
                    }
                };
                // The span covers from 15 characters before the end up to, but not including, the
                // last character; for a 120-character string that is indexes 105 to 118, so the
                // string must be at least 15 characters long or setSpan throws.
                claimsBodySpannable.setSpan(clickableSpan, claimsBodySpannable.length() - 15, claimsBodySpannable.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                claimsBodySpannable.setSpan(new ForegroundColorSpan(currentBrandColor), claimsBodySpannable.length() - 15, claimsBodySpannable.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                claimsBodySpannable.setSpan(new StyleSpan(Typeface.BOLD), claimsBodySpannable.length() - 15, claimsBodySpannable.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod is what routes taps on the text to the ClickableSpan; it is
                // set only when a span was added.
                claimsBody.setMovementMethod(LinkMovementMethod.getInstance());
            }
            claimsBody.setText(claimsBodySpannable);
        }
    }

    /**
     * The sheet reports back through onActivityResult with the given request code; SINGLE_TOP
     * keeps a second tap from stacking another sheet on top, and the zero transitions open it
     * without animation.
     */
    private void launchAddPhotosActionSheet(int requestCode) {
        Intent intent = new Intent(activity, ActionSheetAddPhotoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Shown instead of the photo sheet once a strip already holds ten photos; only an Ok button is
     * offered.
     */
    private void showPhotoLimitDialog() {
        AlertDialogUtil.showDefaultDialog(
                activity,
                R.string.AccidentReport_Error_Title,
                R.string.AccidentReport_Error_TooManyImages_Body,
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

    /**
     * Text is written only when stored text is non-empty, and writing it fires the first-edit
     * watcher, so an existing report with driver notes opens with email and Done already enabled.
     */
    private void setupDriverInformation() {
        if (!TextUtils.isEmpty(accidentReport.getDriverInfo())) {
            driverText.setText(accidentReport.getDriverInfo());
        }
        if (accidentReport.getDriverImages() != null && accidentReport.getDriverImages().size() > 0) {
            populateDriverPhotos();
        } else {
            driverPhotos.setVisibility(View.GONE);
        }
        driverPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableShareAndDone();

                // The limit is checked before picking: with 9 photos the sheet opens and the
                // result makes 10, after which the next tap shows the limit dialog.
                if (accidentReport.getDriverImages() != null && accidentReport.getDriverImages().size() >= 10) {
                    showPhotoLimitDialog();
                } else {
                    launchAddPhotosActionSheet(REQUEST_DRIVER_PHOTOS);
                }
            }
        });
    }

    /**
     * The adapter is created once around the report's driver list and afterwards only handed the
     * list again, so the callbacks registered here keep working across additions and deletions.
     */
    private void populateDriverPhotos() {
        if (driverPhotosAdapter == null) {
            driverPhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDriverImages(), new PhotoPreviewAdapter.PhotoPreviewCallback() {
                @Override
                public void onPhotoDeleted(String photoPath) {
                    // Callbacks can arrive after the fragment is detached or while the activity
                    // finishes; they are ignored then.
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    ArrayList<String> imagePaths = accidentReport.getDriverImages();
                    // The list is changed in place and set back on the report; an emptied list
                    // hides the strip rather than leaving an empty adapter on screen.
                    imagePaths.remove(photoPath);
                    accidentReport.setDriverImages(imagePaths);
                    if (accidentReport.getDriverImages().isEmpty()) {
                        driverPhotos.setVisibility(View.GONE);
                    } else {
                        driverPhotosAdapter.setImages(accidentReport.getDriverImages());
                    }
                }

                @Override
                public void onPhotoClicked(String photoPath) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    // Opens the full-screen viewer on the tapped file path with a slide
                    // transition.
                    Intent intent = new Intent(activity, PhotoFullScreenViewActivity.class);
                    intent.putExtra("arg_file_path", photoPath);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                }
            });
        } else {
            driverPhotosAdapter.setImages(accidentReport.getDriverImages());
        }
        driverPhotos.setAdapter(driverPhotosAdapter);
        driverPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Mirrors setupDriverInformation for the damage text and photos, with the same ten-photo check
     * and first-edit enabling.
     */
    private void setupDamageInformation() {
        if (!TextUtils.isEmpty(accidentReport.getDamageInfo())) {
            damageText.setText(accidentReport.getDamageInfo());
        }
        if (accidentReport.getDamageImages() != null && accidentReport.getDamageImages().size() > 0) {
            populateDamagePhotos();
        } else {
            damagePhotos.setVisibility(View.GONE);
        }
        damagePhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enableShareAndDone();

                if (accidentReport.getDamageImages() != null && accidentReport.getDamageImages().size() >= 10) {
                    showPhotoLimitDialog();
                } else {
                    launchAddPhotosActionSheet(REQUEST_DAMAGE_PHOTOS);
                }
            }
        });
    }

    /**
     * Same adapter life cycle as the driver strip, over the damage image list.
     */
    private void populateDamagePhotos() {
        if (damagePhotosAdapter == null) {
            damagePhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDamageImages(), new PhotoPreviewAdapter.PhotoPreviewCallback() {
                @Override
                public void onPhotoDeleted(String photoPath) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    ArrayList<String> imagePaths = accidentReport.getDamageImages();
                    imagePaths.remove(photoPath);
                    accidentReport.setDamageImages(imagePaths);
                    if (accidentReport.getDamageImages().isEmpty()) {
                        damagePhotos.setVisibility(View.GONE);
                    } else {
                        damagePhotosAdapter.setImages(accidentReport.getDamageImages());
                    }
                }

                @Override
                public void onPhotoClicked(String photoPath) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    Intent intent = new Intent(activity, PhotoFullScreenViewActivity.class);
                    intent.putExtra("arg_file_path", photoPath);
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
                }
            });
        } else {
            damagePhotosAdapter.setImages(accidentReport.getDamageImages());
        }
        damagePhotos.setAdapter(damagePhotosAdapter);
        damagePhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the location section in one of two forms from locationPermissionsGranted and
     * locationServicesEnabled. With both true, the header gets an Edit button and the map shows
     * while the API client is connected. Otherwise the map is hidden, any saved address is shown,
     * and the body text links to app or location settings. It runs from setupViews and again from
     * the location callbacks, so repeated calls must give the same result.
     */
    private void setupLocationInformation() {
        // accidentReport stays null when an existing report could not be found, yet the Google API
        // callbacks still reach this method.
        if (accidentReport == null) {
            // did not intialize properly
            return;
        }

        locationText.setVisibility(View.VISIBLE);

        if (!TextUtils.isEmpty(accidentReport.getLocationInfo())) {
            locationText.setText(accidentReport.getLocationInfo());
        }
        if (locationPermissionsGranted && locationServicesEnabled) {

            locationHeader.setButtonText(getString(R.string.App_NavButton_Edit));
            // The header button toggles edit mode. Leaving it turns off scroll and zoom and hides
            // the recenter button; entering it turns them on, shows the button and makes any
            // camera move enable email and Done. Each branch replaces the camera-move listener so
            // that both modes still mark mapMoved for geocoding.
            locationHeader.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (locationEditEnabled) {
                        locationEditEnabled = false;
                        locationHeader.setButtonText(getString(R.string.App_NavButton_Edit));
                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(false);
                            map.getUiSettings().setScrollGesturesEnabled(false);
                        }
                        if (mapButton != null) {
                            mapButton.setVisibility(View.GONE);
                        }
                        if (map != null) {
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int i) {
                                    mapMoved = true;
                                }
                            });
                        }
                    } else {
                        locationEditEnabled = true;
                        locationHeader.setButtonText(getString(R.string.App_NavButton_Done));
                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(true);
                            map.getUiSettings().setScrollGesturesEnabled(true);
                        }
                        if (mapButton != null) {
                            mapButton.setVisibility(View.VISIBLE);
                        }
                        if (map != null) {
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override
                                public void onCameraMoveStarted(int i) {

                                    mapMoved = true;
                                    enableShareAndDone();

                                }
                            });
                        }
                    }
                }
            });

            locationBody.setVisibility(View.VISIBLE);
            locationBody.setText(getString(R.string.AccidentEditor_Section_Location_Body));
            // The map is set up only on a connected client; otherwise both the map and its address
            // label are hidden.
            if (googleApiClient.isConnected()) {
                locationMapAddress.setVisibility(View.VISIBLE);
                setupMap();
            } else {
                locationMapContainer.setVisibility(View.GONE);
                locationMapAddress.setVisibility(View.GONE);
            }
        } else {
            locationHeader.setButtonText(null);
            locationBody.setVisibility(View.VISIBLE);
            locationMapContainer.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(accidentReport.getAddress())) {
                locationMapAddress.setVisibility(View.VISIBLE);
                // Example: "1 Main St, Town, Region" is shown as "1 Main St" on one line and
                // "Town, Region" on the next.
                String address = accidentReport.getAddress();
                address = address.contains(",") ? address.replaceFirst(",\\s*", "\n") : address; // only replace the first comma and the whitespace after it; any further commas stay
                locationMapAddress.setText(address);
            } else {
                locationMapAddress.setVisibility(View.GONE);
            }

            // Only the first 24 characters of the enable-location text become the link, so the
            // string must be at least that long or setSpan throws.
            SpannableString locationBodySpannable = new SpannableString(getString(R.string.AccidentEditor_Section_Location_EnableLocation));
            ClickableSpan clickableSpan = new NoUnderlineClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Permission is checked first: without it, the app's details settings open;
                    // with permission but services off, the location source settings open; with
                    // both true the tap does nothing.
                    if (!locationPermissionsGranted) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else if (!locationServicesEnabled) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            };
            locationBodySpannable.setSpan(clickableSpan, 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            locationBodySpannable.setSpan(new ForegroundColorSpan(currentBrandColor), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            locationBodySpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            locationBody.setText(locationBodySpannable);
            locationBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Positions the brand pin over the map, wires the recenter button and the scroll-view touch
     * handoff, then requests the map; map and its gesture settings are only set once onMapReady
     * runs, which ends in populateMap.
     */
    private void setupMap() {

        mapPin.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandMapPin(currentBrand)));

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int mapHeight = activity.getResources().getDimensionPixelSize(R.dimen.embedded_page_section_height);
        int elementHeight = activity.getResources().getDimensionPixelSize(R.dimen.element_height_m);

        // Worked example: a screen width of 1080 px and elementHeight of 100 px give a left margin
        // of 540 - 10 = 530 px, and a mapHeight of 600 px gives a bottom margin of 300 - 20 = 280
        // px.
        int screenCenterWidth = screenWidth / 2;
        int bottomMapPadding = (mapHeight / 2) - (int)(elementHeight * 0.20); // offset by 20 percent of the element height

        RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams) mapPin.getLayoutParams();
        pinParams.setMargins(screenCenterWidth - (int)(elementHeight * 0.1), 0, 0, bottomMapPadding); // offset by 10 percent of the element height
        mapPin.setLayoutParams(pinParams);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveMapToCurrentLocation(true);
            }
        });

        if (locationEditEnabled) {
            mapButton.setVisibility(View.VISIBLE);
        } else {
            mapButton.setVisibility(View.GONE);
        }

        mapButton.setBackground(ContextCompat.getDrawable(activity, R.drawable.shape_circle_white_solid));
        // In edit mode a touch on the map stops the parent ScrollView from intercepting the
        // gesture, so drags pan the map instead of scrolling the page.
        mapFragment.setListener(new WorkAroundMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                if (locationEditEnabled) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // Gestures follow the edit flag at the moment the map arrives; the header button
                // changes them afterwards.
                if (locationEditEnabled) {
                    map.getUiSettings().setScrollGesturesEnabled(true);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                } else {
                    map.getUiSettings().setScrollGesturesEnabled(false);
                    map.getUiSettings().setZoomGesturesEnabled(false);
                }
                map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override
                    public void onCameraMoveStarted(int i) {
                        mapMoved = true;
                    }
                });
                // When a move settles, the camera target is reverse-geocoded into the address
                // label and remembered in lastKnownMapLocation; idle events without a started move
                // are ignored.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override
                    public void onCameraIdle() {
                        if (mapMoved) {
                            double latitude = map.getCameraPosition().target.latitude;
                            double longitude = map.getCameraPosition().target.longitude;
                            updateMapAddress(latitude, longitude);

                            lastKnownMapLocation = new LatLng(latitude, longitude);

                            mapMoved = false;
                        }
                    }
                });
                // populateMap can also be reached earlier from the location listener, and then
                // returns without doing anything because map is still null.
                populateMap();
            }
        });
    }

    /**
     * Chooses the camera position in order: the user's last map move, then the report's saved
     * coordinates, then the device location. A saved latitude or longitude of exactly 0 counts as
     * no saved coordinates, so such a report falls through to the device location. Every move here
     * uses zoom 14 and makes the map container visible first.
     */
    private void populateMap() {

        if (accidentReport == null) {
            // did not intialize properly
            return;
        }

        if (map == null) {
            // map may not be available yet
            return;
        }

        locationMapContainer.setVisibility(View.VISIBLE);

        if (lastKnownMapLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownMapLocation, 14f));
            updateMapAddress(lastKnownMapLocation.latitude, lastKnownMapLocation.longitude);
        } else if (accidentReport.getLongitude() == 0 || accidentReport.getLatitude() == 0) {
            moveMapToCurrentLocation(false);
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(accidentReport.getLatitude(), accidentReport.getLongitude()), 14f));
        }
    }

    /**
     * showErrors is false from populateMap, so a missing location leaves the camera where it is;
     * from the recenter button it is true and a missing location opens a dialog. Retry reads the
     * provider's last location and calls this method again, which shows the dialog again if there
     * is still none; Ok moves to DEFAULT_LOCATION at its wide zoom.
     */
    private void moveMapToCurrentLocation(boolean showErrors) {
        if (map == null) {
            // map may not intialized properly
            return;
        }
        if (lastKnownLocation != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 14f));
        } else if (showErrors) {
            AlertDialogUtil.showDefaultDialog(activity,
                    R.string.AccidentReport_Error_Title,
                    R.string.App_Error_CantFindCurrentLocation,
                    R.string.App_Button_Retry,
                    R.string.App_Button_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                moveMapToCurrentLocation(true);
                            } catch (SecurityException ex) {
                                log("Location permissions revoked");
                                // A SecurityException means the permission was withdrawn; the
                                // screen then closes without saving.
                                goBack(false, false);
                            }
                            dialog.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_LOCATION_ZOOM));
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Reverse-geocodes the point asynchronously and writes the result into the address label; an
     * empty result or an error writes the no-address text instead.
     */
    private void updateMapAddress(double latitude, double longitude) {
        GoogleGeocodeClient.getAddress(activity, latitude, longitude, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            @Override
            public void start() {

            }

            @Override
            public void success(GeocodeResult val) {
                if (val != null && !TextUtils.isEmpty(val.getFormatted_address())) {
                    String address = val.getFormatted_address();
                    address = address.contains(",") ? address.replaceFirst(",\\s*", "\n") : address; // only replace the first comma and the whitespace after it; any further commas stay
                    locationMapAddress.setText(address);
                } else {
                    locationMapAddress.setText(R.string.AccidentEditor_Section_Location_NoAddress);
                }
            }

            @Override
            public void failure(Exception e) {
                locationMapAddress.setText(R.string.AccidentEditor_Section_Location_NoAddress);
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Email checks send capacity first; company-car users then see the reminder whose Ok saves and
     * sends, while others save and send directly. Done saves and shows the saved overlay before
     * closing.
     */
    private void setupBottomButtons() {
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceFeatureUtil.hasSendCapacity(activity)) {
                    if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                        // the user might need to alert their CEI? prompt them to do so
                        showCompanyCarCallAlert(true);
                    } else {
                        // the user does not have a company car, immediately save the report and create the send intent
                        saveReportAndSend();
                    }
                } else {
                    AlertDialogUtil.showDefaultDialog(activity,
                            R.string.AccidentReport_Error_Title,
                            R.string.App_Error_CantSendEmail_Body,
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
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack(true, true);
            }
        });
    }

    /**
     * sendOnOk is true only from the email button; the second button always dials claims after
     * dismissing.
     */
    private void showCompanyCarCallAlert(final boolean sendOnOk) {
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.AccidentReport_Reminder_Title,
                R.string.AccidentReport_Reminder_Body,
                R.string.App_Button_Ok,
                R.string.AccidentReport_Reminder_CallCEI,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (sendOnOk) {
                            saveReportAndSend();
                        }
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callClaims();

                    }
                }
        );
    }

    /**
     * The report is stored before the email is built, and send capacity is checked again once the
     * save succeeds; on a failed save the progress is hidden before the unable-to-save dialog
     * opens.
     */
    private void saveReportAndSend() {
        saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override
            public void start() {
                if (activity.isFinishing() || !isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Boolean val) {
                if (activity.isFinishing() || !isAdded()) {
                    return;
                }
                if (DeviceFeatureUtil.hasSendCapacity(activity)) {
                    createAccidentReportEmailIntent();
                } else {
                    AlertDialogUtil.showDefaultDialog(activity,
                            R.string.AccidentReport_Error_Title,
                            R.string.App_Error_CantSendEmail_Body,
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

            @Override
            public void failure(Exception e) {
                if (activity.isFinishing() || !isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        showUnableToSaveDialog();
                    }
                });
            }

            @Override
            public void complete() {
            }
        });
    }

    /**
     * Builds the attachments and HTML body in a background task from accidentReport, then sends
     * them in one intent that is started only after the progress overlay has hidden.
     */
    private void createAccidentReportEmailIntent() {
        new BuildAccidentReportEmailTask(activity, accidentReport, new PelvizoAsyncCallback<BuildAccidentReportEmailTask.SendableAccidentReport, Exception>() {
            @Override
            public void start() {
                if (activity.isFinishing() || !isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(BuildAccidentReportEmailTask.SendableAccidentReport val) {
                if (activity.isFinishing() || !isAdded()) {
                    return;
                }
                String emailSubject = "Your Accident Report from " + Util.getAccidentReportDateFormat().format(accidentReport.getDate());
                // ACTION_SEND_MULTIPLE takes the attachment URIs as a list in EXTRA_STREAM, and
                // Html.fromHtml turns the built HTML into styled text for EXTRA_TEXT.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("text/html");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
                emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, val.getAttachments());
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(val.getHtmlString()));

                AnalyticsUtil.adobeTrackAction("AccAssistSend", "AccAssistSend", "default", null);

                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        MoreFragmentAccidentCreateEditReportNew.this.startActivity(emailIntent);
                    }
                });
            }

            @Override
            public void failure(Exception e) {
                if (activity.isFinishing() || !isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        AlertDialogUtil.showDefaultDialog(activity,
                                R.string.AccidentReport_Error_Title,
                                R.string.AccidentReport_Error_ErrorSendEmail_Body,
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
                });
            }

            @Override
            public void complete() {
            }
        }).execute();
    }

    /**
     * save false closes at once without storing and leaves reportSaved as it is, so the onPause
     * save still applies while it is false. save true shows the optional overlay, stores the
     * report, and closes only after a successful save once the progress has hidden; on failure the
     * screen stays open with reportSaved false.
     */
    private void goBack(boolean save, boolean showSavedOverlay) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        if (save == false) {
            callback.createReportOnGoBack();
        } else {
            if (showSavedOverlay) {
                if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                    // The overlay layout is picked by the company-car flag; both variants use the
                    // same dialog tag.
                    DialogFragment newFragment = InfoOverlayDialog.newInstance(R.layout.fragment_assistance_accident_report_saved_cc, -1);
                    newFragment.show(activity.getSupportFragmentManager(), "overlay_info_dialog");
                } else {
                    DialogFragment newFragment = InfoOverlayDialog.newInstance(R.layout.fragment_assistance_accident_report_saved, -1);
                    newFragment.show(activity.getSupportFragmentManager(), "overlay_info_dialog");
                }
            }
            saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
                @Override
                public void start() {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Boolean val) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            reportSaved = true;
                            callback.createReportOnGoBack();
                        }
                    });
                }

                @Override
                public void failure(Exception e) {
                    if (activity.isFinishing() || !isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            reportSaved = false;
                            showUnableToSaveDialog();
                        }
                    });
                }

                @Override
                public void complete() {
                }
            });

        }
    }

    /**
     * Copies the views into accidentReport and stores it. The date is set only on the first save,
     * so it stays the key used to reopen this report through ARG_EXISTING_REPORT_DATE. Coordinates
     * and address come from the map only with permission and a visible map, so otherwise the
     * previously saved ones are kept. Text fields are trimmed; the callback may be null, as from
     * onPause.
     */
    private void saveReport(PelvizoAsyncCallback<Boolean, Exception> pelvizoAsyncCallback) {
        accidentReport.setUserId(userManager.getUserId());
        if (accidentReport.getDate() == null) {
            accidentReport.setDate(new Date());
        }
        if (locationPermissionsGranted && locationMapContainer.getVisibility() == View.VISIBLE) {
            accidentReport.setLatitude(map.getCameraPosition().target.latitude);
            accidentReport.setLongitude(map.getCameraPosition().target.longitude);
            accidentReport.setAddress(locationMapAddress.getText().toString().trim());
        }
        accidentReport.setLocationInfo(locationText.getText().toString().trim());
        accidentReport.setDriverInfo(driverText.getText().toString().trim());
        accidentReport.setDamageInfo(damageText.getText().toString().trim());
        userManager.addAccidentReport(accidentReport, false, pelvizoAsyncCallback);
    }

    /**
     * Shown after a failed save from goBack or saveReportAndSend; Ok only dismisses.
     */
    private void showUnableToSaveDialog() {
        AlertDialogUtil.showDefaultDialog(activity,
                R.string.AccidentReport_Error_Title,
                R.string.AccidentReport_Error_CantCreateNew_Body,
                R.string.App_Button_Ok,
                R.string.App_Button_CustomerSupport,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // TODO: Open phone sheet with customer support here
                    }
                });
    }

    /**
     * Ignores results once the fragment is detached. An OK result without data shows the
     * photo-denied dialog; otherwise the path from key_internal_photo_path is appended to the list
     * chosen by requestCode, creating the list or even the report if missing, and the strip is
     * refreshed. Cancelled results and unknown request codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing() || !isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                AlertDialogUtil.showDefaultDialog(activity,
                        R.string.PhotoPicker_Header_Title,
                        R.string.PhotoPicker_Denied_Body,
                        R.string.App_Button_Ok,
                        0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        null);
            } else {
                if (accidentReport == null) {
                    accidentReport = new AccidentReport();
                }
                String imagePath = data.getStringExtra("key_internal_photo_path");
                switch (requestCode) {
                    case REQUEST_DRIVER_PHOTOS:
                        if (accidentReport.getDriverImages() == null) {
                            accidentReport.setDriverImages(new ArrayList<String>());
                        }
                        accidentReport.getDriverImages().add(imagePath);
                        populateDriverPhotos();
                        break;

                    case REQUEST_DAMAGE_PHOTOS:
                        if (accidentReport.getDamageImages() == null) {
                            accidentReport.setDamageImages(new ArrayList<String>());
                        }
                        accidentReport.getDamageImages().add(imagePath);
                        populateDamagePhotos();
                        break;
                }
            }
        }
    }

    /**
     * Only ever enables; nothing in this screen disables the two buttons after acquireViews.
     */
    private void enableShareAndDone () {
        emailButton.setEnabled(true);
        doneButton.setEnabled(true);
    }

    /**
     * Implemented by the host activity; called when the screen should close, after a save or
     * without one.
     */
    public interface CreateReportCallback {
        void createReportOnGoBack();
    }

}
