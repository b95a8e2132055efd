/*
 * Screen for creating or editing an accident report. It either loads a stored report whose
 * creation time matches the fragment argument or starts a new one, then fills the driver, damage
 * and location sections from it. Photos come back through onActivityResult from an add-photo
 * action sheet and are appended to the report's image lists, which show as horizontal preview
 * strips. Location comes from a Google API client that connects in onStart only when location
 * permission is held. Once location services pass their check, a map is set up whose camera
 * target, turned into an address, goes into the report on save. Every save goes through
 * saveReport, which copies the text fields, and the camera position when the map is visible, into
 * the report before handing it to the user manager.
 */
package com.pelvizo.companion.features.more.accident;

import android.Manifest;
import android.app.Activity;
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
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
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

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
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
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.components.PhotoFullScreenViewActivity;
import com.pelvizo.companion.data.AccidentReport;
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
 * Fragment that edits the single AccidentReport held in accidentReport. The Done and Email buttons
 * stay disabled until the user first edits a text field, taps a photo button or moves the map in
 * edit mode; the toolbar back button saves regardless.
 */
public class MoreFragmentAccidentCreateEditReport extends MainActivityFragment {


    /**
     * Request codes passed to the add-photo sheet; onActivityResult switches on them to pick which
     * image list receives the returned path.
     */
    public static final int REQUEST_DRIVER_PHOTOS = 1;
    public static final int REQUEST_DAMAGE_PHOTOS = 2;

    /**
     * Argument key holding a report's creation time in milliseconds. When present, the screen
     * edits the stored report whose date matches it exactly, and the start-of-flow analytics event
     * is skipped.
     */
    public static final String ARG_EXISTING_REPORT_DATE = "arg_existing_report_date";

    /**
     * Fallback camera target and zoom, used only when the user declines to retry after the current
     * location can't be found.
     */
    static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864); // Center of U.S.
    static final float DEFAULT_LOCATION_ZOOM = 3.2f;

    /**
     * Client for the fused location service; it connects in onStart only while permission is held
     * and disconnects in onStop.
     */
    GoogleApiClient googleApiClient;
    /**
     * Latest fix from the location listener or from getLastLocation. It is cleared when the
     * connection is suspended or fails, so moveMapToCurrentLocation then falls back to its error
     * dialog.
     */
    @Nullable Location lastKnownLocation;
    LocationRequest locationRequest;
    /**
     * Camera target recorded whenever the camera goes idle after a move. populateMap prefers it
     * over the report's saved coordinates, and the location listener treats null as "map not yet
     * placed".
     */
    @Nullable LatLng lastKnownMapLocation;
    /**
     * Both flags must be true for the map and the Edit toggle to appear. Otherwise the location
     * section shows a link to the matching system settings page.
     */
    boolean locationServicesEnabled;
    boolean locationPermissionsGranted;
    LocationListener locationListener;
    /**
     * Flipped by the location header button. While true, the map accepts scroll and zoom gestures,
     * the recenter button shows, and map touches stop the ScrollView from intercepting.
     */
    boolean locationEditEnabled = false;

    /**
     * Set when the camera starts moving and cleared once the idle listener has looked up the new
     * target. This way an idle event with no preceding move doesn't trigger a geocode request.
     */
    boolean mapMoved;

    /**
     * Stops onPause from saving again. It is reset on each resume and set after the pause-time
     * save or after a successful save in goBack.
     */
    boolean reportSaved;

    VehicleManagerInterface currentVehicle;
    UserManagerInterface userManager;

    /**
     * Null until onViewCreated or onActivityResult assigns it. setupLocationInformation and
     * populateMap return early while it is null, and onPause skips saving.
     */
    AccidentReport accidentReport;

    EditText driverText;
    EditText damageText;
    EditText locationText;

    TextView claimsBody;
    LinearLayout claimsWrapper;
    SectionHeaderV2 locationHeader;
    TextView locationBody;
    ImageView mapPin;
    GoogleMap map;
    WorkAroundMapFragment mapFragment;
    ImageView mapButton;
    ViewGroup locationMapContainer;
    TextView locationMapAddress;
    CallToActionButton driverPhotosButton;
    CallToActionButton damagePhotosButton;
    CallToActionButton emailButton;
    CallToActionButton doneButton;
    ScrollView parent;

    PelvizoApp pelvizoApp;
    int currentBrand;
    int currentBrandColor;

    RecyclerView driverPhotos;
    PhotoPreviewAdapter driverPhotosAdapter;

    RecyclerView damagePhotos;
    PhotoPreviewAdapter damagePhotosAdapter;

    /**
     * Taken from the activity's tab list at index 6 in onViewCreated; goBack always leaves the
     * screen through it.
     */
    CreateReportCallback callback;

    /**
     * Resolves user and brand state and logs the start event only for a new report. It also builds
     * the location request and API client; connecting is left to onStart.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        userManager = pelvizoApp.getCurrentUser();
        currentBrand = pelvizoApp.getCurrentBrand();
        currentBrandColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(currentBrand));

        // No argument, or no date key, means a brand-new report; editing an existing one doesn't
        // count as starting the flow.
        if (getArguments() == null || !getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
            AnalyticsUtil.adobeTrackAction("AccAssistStart", "AccAssistStart", "default", null);
        }


        // Balanced-power updates arrive no faster than once a minute (60000 ms), with a requested
        // interval of one hour (3600000 ms). The screen mainly needs one fix to place the map.
        locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        locationRequest.setFastestInterval(60000);
        locationRequest.setInterval(3600000);

        locationListener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                lastKnownLocation = location;

                // Null means the map was placed before any fix arrived, so it is populated again
                // now that a device position exists.
                if (lastKnownMapLocation == null) {
                    // This map must have refreshed before we gained our location. Try to populate it again
                    populateMap();
                }
            }
        };
        // Connecting starts the location services check. A suspension or failure clears the last
        // fix and offers a retry dialog.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                                  .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                      @Override public void onConnected(Bundle bundle) {
                                          log("google api client gained connection");
                                          checkLocationServicesEnabled();
                                      }

                                      @Override public void onConnectionSuspended(int i) {
                                          log("google api client connection suspended");
                                          lastKnownLocation = null;
                                          showGoogleApiError();
                                      }
                                  })
                                  .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                                      @Override public void onConnectionFailed(ConnectionResult connectionResult) {
                                          log("google api client connection failed");
                                          lastKnownLocation = null;
                                          showGoogleApiError();
                                      }
                                  })
                                  .addApi(LocationServices.API)
                                  .build();
    }

    /**
     * Retry reconnects the client. The other button rebuilds the location section, which hides the
     * map while the client is disconnected, or shows the settings link if permission or services
     * are missing.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(activity, R.string.App_Error_Title,
                R.string.GoogleApi_Error_CantConnectClient_Body, R.string.App_Button_Retry, R.string.App_Button_Ok,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        googleApiClient.connect();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        setupLocationInformation();
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Asks the device-feature helper whether the current settings satisfy locationRequest. On
     * success it builds the location section and map, then requests updates; a SecurityException
     * or any other exception only marks permission as not granted. complete() rebuilds the
     * location section again, so the UI reflects the final flags whether the check passed, failed
     * or threw.
     */
    private void checkLocationServicesEnabled() {
        DeviceFeatureUtil.hasRequiredLocationServicesEnabled(googleApiClient, locationRequest,
                new PelvizoAsyncCallback<Boolean, Exception>() {
                    @Override public void start() {
                    }

                    @Override public void success(Boolean passed) {
                        if (passed) {
                            log("location services found enabled");
                            locationServicesEnabled = true;

                            setupLocationInformation();
                            setupMap();

                            // Updates are requested after setupMap, so the listener's populateMap
                            // call can find the map once it is ready.
                            try {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient,
                                        locationRequest, locationListener);
                            } catch (SecurityException s) {
                                log("Location permissions revoked");
                                locationPermissionsGranted = false;
                            } catch (Exception e) {
                                log("google api not initialized");
                                locationPermissionsGranted = false;
                            }

                        } else {
                            log("location services found not enabled");
                            locationServicesEnabled = false;
                        }
                    }

                    @Override public void failure(Exception e) {
                        log("error checking location services");
                        locationServicesEnabled = false;
                    }

                    @Override public void complete() {
                        setupLocationInformation();
                    }
                });
    }

    /**
     * Permission is checked again on every start, so a grant made on the settings page opened from
     * the location link takes effect when the user comes back. The client connects only after a
     * grant.
     */
    @Override public void onStart() {

        if (PermissionsManager.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            log("location permissions granted");
            locationPermissionsGranted = true;
        } else {
            log("location permissions denied");
            locationPermissionsGranted = false;
        }

        if (locationPermissionsGranted) {
            if (googleApiClient != null) {
                googleApiClient.connect();
            }
        }

        super.onStart();
    }

    /**
     * Re-arms the pause-time save for this visible period.
     */
    @Override public void onResume() {
        super.onResume();
        reportSaved = false;
    }

    @Override public void onPause() {
        super.onPause();
        // Autosaves with no callback when leaving the screen, unless goBack already saved this
        // time around. With no report there is nothing to save.
        if (!reportSaved && accidentReport != null) {
            saveReport(null);
            reportSaved = true;
        }
    }

    /**
     * Updates are removed before disconnecting, since removal needs a connected client. Pending
     * geocode lookups are cancelled so their callbacks don't write into this screen's views after
     * it stops.
     */
    @Override public void onStop() {
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            }
            googleApiClient.disconnect();
        }

        GoogleGeocodeClient.cancelAllRequests(getActivity());

        super.onStop();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_more_accident_create_edit, container, false);
    }

    /**
     * Views must be bound before setupViews runs, and currentVehicle must be read before the
     * company-car alert and claims section use it.
     */
    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // analytics
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionOptions");
        data.put("subsection", "subSectionDocumentAccident");
        AnalyticsUtil.adobeTrackAction("subsection", data);

        // The cast ties this screen to the tab at index 6; any other type there throws
        // ClassCastException.
        callback = (CreateReportCallback) activity.getTabs().get(6);

        setupToolbar();
        acquireViews(view);

        // currentVehicle stays null when no user is signed in, which hides the claims section and
        // skips every company-car branch.
        UserManagerInterface currentUser = pelvizoApp.getCurrentUser();
        if (currentUser != null) {
            currentVehicle = currentUser.getCurrentVehicle();
        }

        if (accidentReport != null) {
            // already done in onActivityResult call before onViewCreated
            setupViews();
            return;
        }

        // Company-car drivers see the call reminder when they enter. Not offering the email step
        // here is why false is passed.
        if (currentVehicle != null && currentVehicle.isCompanyCar()) {
            showCompanyCarCallAlert(false);
        }

        // Timestamps are compared exactly in milliseconds. With no match, the error dialog appears
        // and accidentReport stays null, so no section is filled.
        if (getArguments() != null && getArguments().containsKey(ARG_EXISTING_REPORT_DATE)) {
            Long createdTime = getArguments().getLong(ARG_EXISTING_REPORT_DATE);

            for (AccidentReport r : userManager.getAccidentReports()) {
                if (r.getDate().getTime() == createdTime) {
                    accidentReport = r;
                    setupViews();
                    return;
                }
            }
            onEditReportError();
        } else {
            accidentReport = new AccidentReport();
            setupViews();
        }
    }

    /**
     * Keeps the view invisible while the entrance or exit animation runs; the matching end hook
     * makes it visible again.
     */
    @Override protected void onFragmentTransactionStart(Animation transaction, boolean isEntrance) {
        View v = getView();
        if (v != null) {
            v.setAlpha(0);
        }
    }

    /**
     * Restores full opacity once the transition animation finishes.
     */
    @Override protected void onFragmentTransactionEnd(Animation transaction, boolean isEntrance) {
        View v = getView();
        if (v != null) {
            v.setAlpha(1);
        }
    }

    /**
     * Shown when the requested report can't be found. OK leaves without saving through
     * goBack(false, false); the other button only closes the dialog.
     */
    private void onEditReportError() {
        AlertDialogUtil.showDefaultDialog(activity, 0, R.string.App_Error_CantOpenFile_Body, R.string.App_Button_Ok,
                R.string.App_Button_CustomerSupport, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        goBack(false, false);
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * The toolbar back button always saves before leaving. The Done text button does the same, but
     * only once the bottom Done button has been enabled by a first edit.
     */
    private void setupToolbar() {
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.AccidentEditor_Header_Title),
                getString(R.string.AccidentEditor_Header_Title_Heading), true);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override public void onClick(View v) {
                goBack(true, false);
            }
        });

        pelvizoFragmentCallback.showToolbarRightButtonText(true, getString(R.string.App_NavButton_Done),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {

                        if (doneButton.isEnabled()) {
                            goBack(true, false);
                        }
                    }
                });
    }

    /**
     * Binds every view, sets up both photo strips, adds the map as a child fragment and disables
     * both bottom buttons until the first edit.
     */
    private void acquireViews(View view) {
        parent = (ScrollView) view.findViewById(R.id.accident_create_edit_parent);

        driverText = (EditText) view.findViewById(R.id.accident_create_edit_driver_text_entry);
        driverPhotos = (RecyclerView) view.findViewById(R.id.accident_create_edit_driver_photos_recycler);
        driverPhotosButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_driver_photos_button);

        // Each text watcher fires once. On the first edit it enables the buttons and then removes
        // itself, because later edits have nothing more to enable.
        driverText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                enableShareAndDone();
                driverText.removeTextChangedListener(this);
            }
        });

        // Horizontal preview strip with element_spacing_m between items; the damage strip below is
        // set up the same way.
        LinearLayoutManager layoutManagerDriver = new LinearLayoutManager(getActivity());
        layoutManagerDriver.setOrientation(LinearLayoutManager.HORIZONTAL);
        driverPhotos.setLayoutManager(layoutManagerDriver);
        driverPhotos.addItemDecoration(new SimpleListDecoration(0,
                getActivity().getResources().getDimensionPixelSize(R.dimen.element_spacing_m)));

        damageText = (EditText) view.findViewById(R.id.accident_create_edit_damage_text_entry);
        damagePhotos = (RecyclerView) view.findViewById(R.id.accident_create_edit_damage_photos_recycler);
        damagePhotosButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_damage_photos_button);

        damageText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                enableShareAndDone();
                damageText.removeTextChangedListener(this);
            }
        });

        LinearLayoutManager layoutManagerDamage = new LinearLayoutManager(getActivity());
        layoutManagerDamage.setOrientation(LinearLayoutManager.HORIZONTAL);
        damagePhotos.setLayoutManager(layoutManagerDamage);
        damagePhotos.addItemDecoration(new SimpleListDecoration(0,
                getActivity().getResources().getDimensionPixelSize(R.dimen.element_spacing_m)));

        locationHeader = (SectionHeaderV2) view.findViewById(R.id.accident_create_edit_location_header);
        locationBody = (TextView) view.findViewById(R.id.accident_create_edit_location_body);
        locationMapContainer = (ViewGroup) view.findViewById(R.id.accident_create_edit_location_map_container);

        // The map fragment is added as a child here. setupMap later requests its GoogleMap
        // asynchronously, so map stays null until onMapReady.
        mapFragment = new WorkAroundMapFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.accident_create_edit_location_map_fragment, mapFragment)
                .commit();
        mapPin = (ImageView) view.findViewById(R.id.accident_create_edit_location_map_pin);
        mapButton = (ImageView) view.findViewById(R.id.accident_create_edit_location_map_button);
        locationText = (EditText) view.findViewById(R.id.accident_create_edit_location_text_entry);
        locationMapAddress = (TextView) view.findViewById(R.id.accident_create_edit_location_map_address);

        locationText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override public void afterTextChanged(Editable s) {
                enableShareAndDone();
                locationText.removeTextChangedListener(this);
            }
        });

        emailButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_email_report_button);
        // Only enableShareAndDone turns these on: called from the text watchers, the photo buttons
        // and the edit-mode camera listener.
        emailButton.setEnabled(false);
        doneButton = (CallToActionButton) view.findViewById(R.id.accident_create_edit_done_button);
        doneButton.setEnabled(false);

        claimsWrapper = (LinearLayout) view.findViewById(R.id.accident_create_edit_claims_wrapper);
        claimsBody = (TextView) view.findViewById(R.id.accident_create_edit_claim_body);
    }

    /**
     * Sections are filled from top to bottom of the screen. Each step reads accidentReport, so it
     * must be set before this runs.
     */
    private void setupViews() {
        setupClaimsBody();
        setupDriverInformation();
        setupDamageInformation();
        setupLocationInformation();
        setupBottomButtons();
    }

    /**
     * Starts a phone call intent to the claims line, labelled with the company-car reporting
     * header.
     */
    private void callClaims() {
        Util.makePhoneCallIntent("1-800-555-0199", getActivity(),
                getString(R.string.company_car_accident_reporting_header), null);
    }

    /**
     * The claims text shows only for company cars. When the device can place calls, the end of the
     * string becomes a bold, brand-coloured link that calls the claims line.
     */
    private void setupClaimsBody() {
        if (currentVehicle != null) {
            claimsWrapper.setVisibility(
                    currentVehicle.isCompanyCar() ? View.VISIBLE : View.GONE);

            String body = getString(R.string.AccidentEditor_Section_Claim_Body);
            SpannableString spannable = new SpannableString(body);

            if (DeviceFeatureUtil.hasCallCapacity(getActivity())) {
                NoUnderlineClickableSpan numberSpan = new NoUnderlineClickableSpan() {
                    @Override public void onClick(View widget) {
                        callClaims();
                    }
                };
                // The link covers the 14 characters that end one before the last character. For a
                // 100-character body that is index 85 up to 99 exclusive, so the resource text
                // must end with the number followed by exactly one character.
                int numberStart = spannable.length() - 15;
                int numberEnd = spannable.length() - 1;
                spannable.setSpan(numberSpan, numberStart, numberEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(currentBrandColor), numberStart, numberEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StyleSpan(Typeface.BOLD), numberStart, numberEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                claimsBody.setMovementMethod(LinkMovementMethod.getInstance());
            }
            claimsBody.setText(spannable);
        }
    }

    /**
     * Opens the add-photo sheet with no animation; its result comes back to onActivityResult
     * tagged with requestCode.
     */
    private void launchAddPhotosActionSheet(int requestCode) {
        Intent intent = new Intent(getActivity(), ActionSheetAddPhotoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(intent, requestCode);
        getActivity().overridePendingTransition(0, 0); // no default transition
    }

    private void showPhotoLimitDialog() {
        AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Error_Title,
                R.string.AccidentReport_Error_TooManyImages_Body,
                R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null);
    }

    /**
     * Text is prefilled only when the report has some, so a new report keeps the hint. The preview
     * strip stays hidden until there is at least one image.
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

        // Tapping the button counts as an edit and enables saving, even if no photo is added. At
        // 10 or more images the limit dialog shows instead of the picker, so a list can grow to
        // exactly 10 through this button.
        driverPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                enableShareAndDone();
                if (accidentReport.getDriverImages() != null &&
                            accidentReport.getDriverImages().size() >= 10) {
                    showPhotoLimitDialog();
                } else {
                    launchAddPhotosActionSheet(REQUEST_DRIVER_PHOTOS);
                }
            }
        });
    }

    /**
     * Creates the adapter over the report's image list on first use; later calls refresh it with
     * the current list. Either way the strip is attached and made visible.
     */
    private void populateDriverPhotos() {
        if (driverPhotosAdapter == null) {

            driverPhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDriverImages(),
                    new PhotoPreviewAdapter.PhotoPreviewCallback() {
                        // Deletion edits the report's list in place and writes it back. Removing
                        // the last image hides the strip instead of leaving an empty list. If a
                        // path appears twice, only its first copy is removed.
                        @Override public void onPhotoDeleted(String path) {
                            // Callbacks can arrive after the fragment has detached or the activity
                            // has started finishing; in that case they do nothing.
                            if (!activity.isFinishing() && isAdded()) {
                                ArrayList<String> driverImages = accidentReport.getDriverImages();
                                driverImages.remove(path);
                                accidentReport.setDriverImages(driverImages);

                                if (accidentReport.getDriverImages().isEmpty()) {
                                    driverPhotos.setVisibility(View.GONE);
                                } else {
                                    driverPhotosAdapter.setImages(accidentReport.getDriverImages());
                                }
                            }
                        }

                        // Opens the full-screen viewer with the path in the arg_file_path extra
                        // and a slide-from-right transition.
                        @Override public void onPhotoClicked(String path) {
                            if (!activity.isFinishing() && isAdded()) {
                                Intent viewImageIntent = new Intent(getActivity(),
                                        PhotoFullScreenViewActivity.class);
                                viewImageIntent.putExtra("arg_file_path", path);
                                startActivity(viewImageIntent);
                                activity.overridePendingTransition(R.anim.page_transition_enter_from_right,
                                        R.anim.page_transition_exit_to_left);
                            }
                        }
                    });


        } else {
            driverPhotosAdapter.setImages(accidentReport.getDriverImages());
        }
        driverPhotos.setAdapter(driverPhotosAdapter);
        driverPhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Same flow as the driver section, applied to the damage text, image list and button.
     */
    private void setupDamageInformation() {
        if (!TextUtils.isEmpty(accidentReport.getDamageInfo())) {
            damageText.setText(accidentReport.getDamageInfo());
        }

        // Negated form of the driver check: only a non-null, non-empty list shows the previews.
        if (!(accidentReport.getDamageImages() == null || accidentReport.getDamageImages().size() <= 0)) {
            populateDamagePhotos();
        } else {
            damagePhotos.setVisibility(View.GONE);
        }

        damagePhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                enableShareAndDone();
                if (accidentReport.getDamageImages() != null &&
                            accidentReport.getDamageImages().size() >= 10) {
                    showPhotoLimitDialog();
                } else {
                    launchAddPhotosActionSheet(REQUEST_DAMAGE_PHOTOS);
                }
            }
        });
    }

    /**
     * Mirrors populateDriverPhotos for the damage list and its own adapter.
     */
    private void populateDamagePhotos() {
        if (damagePhotosAdapter == null) {

            damagePhotosAdapter = new PhotoPreviewAdapter(accidentReport.getDamageImages(),
                    new PhotoPreviewAdapter.PhotoPreviewCallback() {
                        @Override public void onPhotoDeleted(String path) {
                            if (!activity.isFinishing() && isAdded()) {
                                ArrayList<String> damageImages = accidentReport.getDamageImages();
                                damageImages.remove(path);
                                accidentReport.setDamageImages(damageImages);

                                if (accidentReport.getDamageImages().isEmpty()) {
                                    damagePhotos.setVisibility(View.GONE);
                                } else {
                                    damagePhotosAdapter.setImages(accidentReport.getDamageImages());
                                }
                            }
                        }

                        @Override public void onPhotoClicked(String path) {
                            if (!activity.isFinishing() && isAdded()) {
                                Intent viewIntent = new Intent(getActivity(), PhotoFullScreenViewActivity.class);
                                viewIntent.putExtra("arg_file_path", path);
                                startActivity(viewIntent);
                                activity.overridePendingTransition(R.anim.page_transition_enter_from_right,
                                        R.anim.page_transition_exit_to_left);
                            }
                        }
                    });


        } else {
            damagePhotosAdapter.setImages(accidentReport.getDamageImages());
        }
        damagePhotos.setAdapter(damagePhotosAdapter);
        damagePhotos.setVisibility(View.VISIBLE);
    }

    /**
     * Runs several times: from setupViews, after the API error dialog, and twice per location
     * services check. With permission and services both on, it offers an Edit toggle and shows the
     * map only while the client is connected. Otherwise it hides the map, shows any saved address
     * and turns the start of the enable-location text into a settings link.
     */
    private void setupLocationInformation() {
        // locationText is visible no matter what, with optional text set
        if (accidentReport == null) {
            return;
        }

        locationText.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(accidentReport.getLocationInfo())) {
            locationText.setText(accidentReport.getLocationInfo());
        }

        if (locationPermissionsGranted && locationServicesEnabled) {
            locationHeader.setButtonText(getString(R.string.App_NavButton_Edit));
            // The toggle flips locationEditEnabled and the header text, changes the gesture
            // settings and shows or hides the recenter button. Only the edit-mode camera listener
            // enables the bottom buttons, so camera moves while locked never count as an edit.
            locationHeader.setButtonClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (locationEditEnabled) {
                        locationEditEnabled = false;
                        locationHeader.setButtonText(getString(R.string.App_NavButton_Edit));

                        // map can still be null if the toggle is tapped before onMapReady;
                        // onMapReady then applies the gestures from locationEditEnabled itself.
                        if (map != null) {
                            map.getUiSettings().setZoomGesturesEnabled(false);
                            map.getUiSettings().setScrollGesturesEnabled(false);
                        }

                        if (mapButton != null) {
                            mapButton.setVisibility(View.GONE);
                        }

                        if (map != null) {
                            // Replaces the edit-mode listener, so camera moves still set mapMoved
                            // for the address lookup but no longer enable the buttons.
                            map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                                @Override public void onCameraMoveStarted(int i) {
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
                                @Override public void onCameraMoveStarted(int i) {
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
            // Without a connection there is no position source, so the map container is hidden.
            // onConnected leads back here later and shows it.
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
            // Only the first comma and any spaces after it become a line break, as
            // updateMapAddress does: "A, B, C" shows as "A" above "B, C".
            if (!TextUtils.isEmpty(accidentReport.getAddress())) {
                locationMapAddress.setVisibility(View.VISIBLE);
                String address = accidentReport.getAddress();
                String modifiedAddress;
                if (address.contains(",")) {
                    modifiedAddress = address.replaceFirst(",\\s*", "\n");
                } else {
                    modifiedAddress = address;
                }
                locationMapAddress.setText(modifiedAddress);
            } else {
                locationMapAddress.setVisibility(View.GONE);
            }

            SpannableString spannable = new SpannableString(getString(R.string.AccidentEditor_Section_Location_EnableLocation));
            NoUnderlineClickableSpan hackyLinkSpan = new NoUnderlineClickableSpan() {
                @Override public void onClick(View widget) {
                    // Goes to this app's details page when permission is missing, otherwise to the
                    // system location settings. onStart checks permission again on return.
                    if (!locationPermissionsGranted) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                                "package:" + getActivity().getPackageName()));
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

            // The link covers characters 0 to 23, so the clickable phrase must be the first 24
            // characters of the enable-location string.
            spannable.setSpan(hackyLinkSpan, 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(currentBrandColor), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, 24, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            locationBody.setText(spannable);
            locationBody.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Places the branded pin over the map centre and wires the recenter button, touch handling and
     * map callbacks. It can run more than once per connection, since setupLocationInformation also
     * calls it.
     */
    private void setupMap() {
        mapPin.setImageDrawable(ContextCompat.getDrawable(getActivity(), BrandUtil.getBrandMapPin(currentBrand)));

        DisplayMetrics display = getActivity().getResources().getDisplayMetrics();
        int renderWidth = display.widthPixels;
        int resetOffsetY = getActivity().getResources().getDimensionPixelSize(R.dimen.embedded_page_section_height);
        int pinSize = getActivity().getResources().getDimensionPixelSize(R.dimen.element_height_m);
        int resetMapX = renderWidth / 2;
        // Pin position: horizontally from the screen centre, moved left by a tenth of the pin
        // size; vertically from half the section height, raised by a fifth of the pin size. For a
        // 1080 px screen, a 400 px section and a 100 px pin, the left margin is 530 and the bottom
        // margin is 180.
        int resetMapY = resetOffsetY / 2 - (int) (pinSize * 0.2);

        RelativeLayout.LayoutParams pinParams = (RelativeLayout.LayoutParams) mapPin.getLayoutParams();
        pinParams.setMargins(resetMapX - (int) (0.1 * pinSize), 0, 0, resetMapY);
        mapPin.setLayoutParams(pinParams);

        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                moveMapToCurrentLocation(true);
            }
        });
        if (locationEditEnabled) {
            mapButton.setVisibility(View.VISIBLE);
        } else {
            mapButton.setVisibility(View.GONE);
        }
        mapButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_circle_white_solid));

        // While editing, touching the map stops the surrounding ScrollView from taking the
        // gesture, so drags pan the map instead of scrolling the page.
        mapFragment.setListener(new WorkAroundMapFragment.OnTouchListener() {
            @Override public void onTouch() {
                if (locationEditEnabled) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
            }
        });

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            // Gestures follow the current edit state, because the toggle may have flipped before
            // the map was ready.
            @Override public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                if (locationEditEnabled) {
                    map.getUiSettings().setScrollGesturesEnabled(true);
                    map.getUiSettings().setZoomGesturesEnabled(true);
                } else {
                    map.getUiSettings().setScrollGesturesEnabled(false);
                    map.getUiSettings().setZoomGesturesEnabled(false);
                }

                map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                    @Override public void onCameraMoveStarted(int i) {
                        mapMoved = true;
                    }
                });

                // Only an idle that follows a move is handled. The camera target is looked up for
                // the address label and stored as lastKnownMapLocation, then the flag is cleared.
                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                    @Override public void onCameraIdle() {
                        if (mapMoved) {
                            double lat = map.getCameraPosition().target.latitude;
                            double lng = map.getCameraPosition().target.longitude;
                            updateMapAddress(lat, lng);
                            lastKnownMapLocation = new LatLng(lat, lng);
                            mapMoved = false;
                        }
                    }
                });

                populateMap();
            }
        });
    }

    /**
     * Needs both a report and a ready map; otherwise it does nothing and the container stays as it
     * was. The camera goes to zoom 14 at, in order, the last idle target, the report's saved
     * coordinates, then the device fix. Saved coordinates count only if both latitude and
     * longitude are non-zero, so a point on the equator or prime meridian is treated as unsaved.
     */
    private void populateMap() {
        if (accidentReport == null) {
            return;
        }

        if (map == null) {
            return;
        }
        // Show the section with the map in it
        locationMapContainer.setVisibility(View.VISIBLE);

        if (lastKnownMapLocation != null) {
            // Redoing the address lookup keeps the label in step with the restored camera
            // position.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownMapLocation, 14.0f));
            updateMapAddress(lastKnownMapLocation.latitude, lastKnownMapLocation.longitude);
        } else if (accidentReport.getLongitude() != 0 && accidentReport.getLatitude() != 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(accidentReport.getLatitude(),
                    accidentReport.getLongitude()), 14.0f));
        } else {
            moveMapToCurrentLocation(false);
        }
    }

    /**
     * For calls not made by the user, having no fix does nothing and the camera stays put. A user
     * tap with no fix opens a dialog: retry with the client's last known location, or jump to the
     * default location.
     */
    private void moveMapToCurrentLocation(boolean userTriggered) {
        if (map == null) {
            return;
        }

        if (lastKnownLocation != null) {
            map.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude()), 14.0f));

        } else if (userTriggered) {
            AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Error_Title,
                    R.string.App_Error_CantFindCurrentLocation,
                    R.string.App_Button_Retry, R.string.App_Button_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Retrying calls this method again with userTriggered true, so a
                                // still-missing fix reopens the same dialog. A SecurityException
                                // means permission was withdrawn, and the screen closes without
                                // saving.
                                lastKnownLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                moveMapToCurrentLocation(true);
                            } catch (SecurityException s) {
                                log("Location permissions revoked");
                                goBack(false, false);
                            }

                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(DEFAULT_LOCATION, DEFAULT_LOCATION_ZOOM));
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * Looks up an address for a point asynchronously. A failure or empty result shows the
     * no-address text, which saveReport would then store as the address.
     */
    private void updateMapAddress(double lat, double lng) {
        GoogleGeocodeClient.getAddress(getActivity(), lat, lng, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            @Override public void start() {
            }

            @Override public void success(GeocodeResult result) {
                if (result != null && !TextUtils.isEmpty(result.getFormatted_address())) {
                    String address = result.getFormatted_address();
                    String modifiedAddress;
                    if (address.contains(",")) {
                        modifiedAddress = address.replaceFirst(",\\s*", "\n");
                    } else {
                        modifiedAddress = address;
                    }
                    locationMapAddress.setText(modifiedAddress);
                } else {
                    locationMapAddress.setText(R.string.AccidentEditor_Section_Location_NoAddress);
                }
            }

            @Override public void failure(Exception e) {
                locationMapAddress.setText(R.string.AccidentEditor_Section_Location_NoAddress);
            }

            @Override public void complete() {
            }
        });
    }


    /**
     * Email first checks that the device can send. Company-car users see the call reminder, whose
     * OK button goes on to send. Done saves, shows the saved overlay and leaves.
     */
    private void setupBottomButtons() {


        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (DeviceFeatureUtil.hasSendCapacity(getActivity())) {
                    if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                        showCompanyCarCallAlert(true);
                    } else {
                        saveReportAndSend();
                    }
                } else {
                    AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Error_Title,
                            R.string.App_Error_CantSendEmail_Body, R.string.App_Button_Ok, 0,
                            new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                goBack(true, true);
            }
        });
    }

    /**
     * shareOnOk separates the entry reminder from the send flow: only the send flow goes on to
     * save and email after OK. The second button closes the dialog and calls the claims line.
     */
    private void showCompanyCarCallAlert(final boolean shareOnOk) {
        AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Reminder_Title,
                                                  R.string.AccidentReport_Reminder_Body,
                R.string.App_Button_Ok, R.string.AccidentReport_Reminder_CallCEI,
                new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // ok
                        dialog.dismiss();
                        if (shareOnOk) {
                            saveReportAndSend();
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // call cei
                        dialog.dismiss();
                        callClaims();
                    }
                });
    }

    /**
     * Saves first so the email carries the current field values and the report's date. The ability
     * to send is checked again, since the save callback runs later.
     */
    private void saveReportAndSend() {
        saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override public void start() {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.showFullPageProgress();
                }
            }

            @Override public void success(Boolean success) {
                if (!activity.isFinishing() && isAdded()) {
                    if (DeviceFeatureUtil.hasSendCapacity(getActivity())) {
                        createAccidentReportEmailIntent();
                    } else {
                        AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Error_Title,
                                R.string.App_Error_CantSendEmail_Body, R.string.App_Button_Ok, 0,
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }
                }
            }

            @Override public void failure(Exception e) {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override public void onTryHideSuccessful() {
                            showUnableToSaveDialog();
                        }
                    });
                }
            }

            @Override public void complete() {
            }
        });
    }

    /**
     * Builds the HTML body and attachments on a background task, then sends them through an
     * ACTION_SEND_MULTIPLE intent typed as text/html.
     */
    private void createAccidentReportEmailIntent() {
        new BuildAccidentReportEmailTask(getActivity(), accidentReport,
                new PelvizoAsyncCallback<BuildAccidentReportEmailTask.SendableAccidentReport, Exception>() {
                    @Override public void start() {
                        if (!activity.isFinishing() && isAdded()) {
                            pelvizoFragmentCallback.showFullPageProgress();
                        }
                    }

                    @Override public void success(BuildAccidentReportEmailTask.SendableAccidentReport report) {
                        if (!activity.isFinishing() && isAdded()) {
                            // The subject uses the report's date, which saveReport has already set
                            // for new reports.
                            String subject = "Your Accident Report from "
                                    + Util.getAccidentReportDateFormat().format(accidentReport.getDate());

                            final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                            emailIntent.setType("text/html");
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                                    report.getAttachments());
                            emailIntent
                            .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(report.getHtmlString()));

                            // The send event fires when the intent is built, not when the user
                            // actually sends the email.
                            AnalyticsUtil.adobeTrackAction("AccAssistSend", "AccAssistSend", "default", null);

                            // The email app starts only after the progress overlay has finished
                            // hiding, so the overlay doesn't stay over the screen on return.
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override public void onTryHideSuccessful() {
                                    startActivity(emailIntent);
                                }
                            });
                        }
                    }

                    @Override public void failure(Exception e) {
                        if (!activity.isFinishing() && isAdded()) {
                            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                                @Override public void onTryHideSuccessful() {
                                    AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Error_Title,
                                            R.string.AccidentReport_Error_ErrorSendEmail_Body, R.string.App_Button_Ok,
                                            0, new DialogInterface.OnClickListener() {
                                                @Override public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            }, null);
                                }
                            });
                        }
                    }

                    @Override public void complete() {
                    }
                }).execute();
    }

    /**
     * With demandsSave false the screen closes at once without saving. Otherwise it closes only
     * after a successful save, and a failure keeps it open with an error dialog. sharing adds the
     * saved overlay, chosen by company-car status and shown before the save result is known.
     */
    private void goBack(boolean demandsSave, boolean sharing) {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(activity);
        if (!demandsSave) {
            callback.createReportOnGoBack();
            return;
        }

        // The overlay shows only from the bottom Done button; toolbar exits pass false.
        if (sharing) {
            if (currentVehicle != null && currentVehicle.isCompanyCar()) {
                InfoOverlayDialog.newInstance(
                        R.layout.fragment_assistance_accident_report_saved_cc, -1)
                        .show(getActivity().getSupportFragmentManager(), "overlay_info_dialog");
            } else {
                InfoOverlayDialog.newInstance(R.layout.fragment_assistance_accident_report_saved, -1)
                        .show(getActivity().getSupportFragmentManager(), "overlay_info_dialog");
            }
        }

        saveReport(new PelvizoAsyncCallback<Boolean, Exception>() {
            @Override public void start() {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.showFullPageProgress();
                }
            }

            @Override public void success(Boolean success) {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override public void onTryHideSuccessful() {
                            // Set before closing so the onPause that follows doesn't save a second
                            // time.
                            reportSaved = true;
                            callback.createReportOnGoBack();
                        }
                    });
                }
            }

            @Override public void failure(Exception e) {
                if (!activity.isFinishing() && isAdded()) {
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override public void onTryHideSuccessful() {
                            reportSaved = false;
                            showUnableToSaveDialog();
                        }
                    });
                }
            }

            @Override public void complete() {
            }
        });
    }


    /**
     * Copies all edits into the report and hands it to the user manager with false as the second
     * argument; the callback may be null, as onPause passes it. The date is set once, on the first
     * save, and it is the key that ARG_EXISTING_REPORT_DATE later matches.
     */
    private void saveReport(PelvizoAsyncCallback<Boolean, Exception> callback) {
        accidentReport.setUserId(userManager.getUserId());

        if (accidentReport.getDate() == null) {
            accidentReport.setDate(new Date());
        }

        // Coordinates and address are taken from the map only when permission is held and the map
        // section is visible. With the map hidden, the previously saved location stays.
        if (locationPermissionsGranted && locationMapContainer.getVisibility() == View.VISIBLE) {
            accidentReport.setLatitude(map.getCameraPosition().target.latitude);
            accidentReport.setLongitude(map.getCameraPosition().target.longitude);
            accidentReport.setAddress(locationMapAddress.getText().toString().trim());
        }

        // Text is trimmed, so whitespace-only input is stored as an empty string and is not
        // prefilled next time.
        accidentReport.setLocationInfo(locationText.getText().toString().trim());
        accidentReport.setDriverInfo(driverText.getText().toString().trim());
        accidentReport.setDamageInfo(damageText.getText().toString().trim());

        userManager.addAccidentReport(accidentReport, false, callback);
    }

    /**
     * Both buttons only close the dialog; the screen stays open with the unsaved edits.
     */
    private void showUnableToSaveDialog() {
        AlertDialogUtil.showDefaultDialog(activity, R.string.AccidentReport_Error_Title,
                R.string.AccidentReport_Error_CantCreateNew_Body, R.string.App_Button_Ok,
                R.string.App_Button_CustomerSupport, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // ok
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // phone support
                        dialog.dismiss();
                    }
                });
    }


    /**
     * Adds the returned photo path to the list chosen by requestCode. It creates the report or the
     * list if either is missing. RESULT_OK with no data is treated as denied photo access; any
     * other result code is ignored.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing() || !isAdded()) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                AlertDialogUtil.showDefaultDialog(activity, R.string.PhotoPicker_Header_Title,
                        R.string.PhotoPicker_Denied_Body, R.string.App_Button_Ok, 0,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, null);
                return;
            }

            // The report can still be null here if the result arrives before onViewCreated assigns
            // it; onViewCreated then only rebinds views.
            if (accidentReport == null) {
                accidentReport = new AccidentReport();
            }

            // The action sheet returns the photo's internal file path in this extra; the preview
            // adapter and the email task work from these paths.
            String path = data.getStringExtra("key_internal_photo_path");

            switch (requestCode) {
                case REQUEST_DRIVER_PHOTOS:
                    if (accidentReport.getDriverImages() == null) {
                        accidentReport.setDriverImages(new ArrayList<String>());
                    }
                    accidentReport.getDriverImages().add(path);

                    populateDriverPhotos();
                    break;
                case REQUEST_DAMAGE_PHOTOS:
                    if (accidentReport.getDamageImages() == null) {
                        accidentReport.setDamageImages(new ArrayList<String>());
                    }

                    accidentReport.getDamageImages().add(path);

                    populateDamagePhotos();
                    break;
            }
        }
    }

    /**
     * The buttons are only ever switched on; nothing in this class disables them again after the
     * first edit.
     */
    private void enableShareAndDone() {
        emailButton.setEnabled(true);
        doneButton.setEnabled(true);
    }

    /**
     * Implemented by the object at tab index 6. createReportOnGoBack is how this screen closes;
     * createReportOnClickRepairShop is not called from here.
     */
    public interface CreateReportCallback {
        void createReportOnClickRepairShop();

        void createReportOnGoBack();
    }
}
