/*
 * Runs a map-plus-sheets location search. A locations sheet holds a search entry and a list that
 * shows either place autocomplete predictions (general mode) or the results of a subclass search
 * (typed mode), and a details sheet shows one chosen result. Typing fetches predictions; choosing
 * one looks up its coordinates, moves the map there, reverse-geocodes the spot to a postal code
 * and passes the code and coordinates to runTypedLocationSearch. Camera moves reach the same
 * reverse geocode through the camera-idle listener, gated by sheet positions, list mode and
 * movement flags kept in fields. The Google API client connection and the map becoming ready both
 * call runPageSetupTasks, which restores the details sheet or lays out the locations sheet and
 * camera.
 */
package com.pelvizo.companion.base;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.fiat.companion.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.Place;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.networking.googlemaps.GoogleMapsAPI;
import com.pelvizo.companion.networking.googlemaps.GooglePlacesClient;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.viewmanagement.LocationsListAdapter;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.ActionSheetLocationDetails;
import com.pelvizo.companion.views.ActionSheetMultiPosition;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.PositionTrackingRecyclerView;

import java.util.ArrayList;

public abstract class LocationSearchFragment extends PelvizoFragment {
    /**
     * Camera target that showLocationsSheet uses, at zoom 3.2, when there is neither a saved typed
     * search nor a known device location.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864);

    protected SupportMapFragment mapFragment;
    protected GoogleMap map;
    /**
     * Read by showLocationsSheet, which returns the camera here when it is non-null and
     * lastTypedLocationSearchZoom is non-zero, and by switchLocationListToGeneral, which shows the
     * close button only while it is non-null.
     */
    protected LatLng lastTypedLocationSearchLocation;
    /**
     * A value of 0 counts as no saved zoom, so showLocationsSheet skips the saved-search branch
     * even if a location is set.
     */
    protected float lastTypedLocationSearchZoom;
    /**
     * Text put back into the search entry by the close button. Camera-idle clears it after a plain
     * pan, so the geocode result can refill it as "locality, state".
     */
    protected String lastTypedLocationSearchLocationName;
    protected ActionSheetMultiPosition locationsSheet;
    protected ImageView goToCurrentLocationButton;
    protected View mapBlocker;
    /**
     * Set when the API client connects, and cleared when it is suspended or fails. Together with
     * locationServicesEnabled it decides whether the current-location button shows and whether a
     * distance is computed.
     */
    protected Location lastKnownDeviceLocation;
    boolean inCurrentLocationMapMovement;
    /**
     * Set before a prediction's place lookup moves the camera, so the camera-idle that follows
     * keeps the chosen name instead of clearing it. It is reset once that idle starts a geocode.
     */
    boolean inGeneralLocationClickMapMovement;
    /**
     * True only after showLocationsSheet falls back to DEFAULT_LOCATION. While set, camera-idle
     * starts no geocode, so the wide initial view never triggers a search. A successful place
     * lookup or a later showLocationsSheet branch clears it.
     */
    boolean inNoLocationInitialMapMovement;
    protected ActionSheetLocationDetails detailsSheet;
    protected GoogleApiClient googleApiClient;
    /**
     * Kept in step with locationIdsByMarker below. The marker click listener reads the reverse
     * map, and removeAllMapMarkers empties both.
     */
    protected ArrayMap<String, Marker> markersByLocationId;
    protected ArrayMap<Marker, String> locationIdsByMarker;
    protected LocationsListAdapter locationsAdapter;
    /**
     * Counts failed reverse-geocode requests for one position. It is reset to 0 by
     * getZipCodeForTypedLocationSearch, and after the fourth failure the search gives up.
     */
    private int geocodeAttempts;
    /**
     * Mirrors the details sheet position from its listener. runPageSetupTasks reads it to decide
     * whether to re-show the details sheet.
     */
    protected int currentDetailsSheetPosition;
    protected int currentLocationsSheetPosition;
    /**
     * Set by every camera move start and consumed by the next camera idle, so an idle with no move
     * in between starts no search.
     */
    protected boolean mapMoved;
    /**
     * The last location opened in the details sheet. runPageSetupTasks shows it again when the
     * details sheet was not gone.
     */
    protected PelvizoLocationInterface lastTypedLocationDetailsViewed;
    protected View locationsProgress;
    /**
     * While true, the search entry's TextWatcher ignores changes. Only setSearchEntryTextSafe sets
     * it, around programmatic text changes.
     */
    protected boolean blockAutoLocationSearch;
    protected TextView locationsMessage;
    protected CustomFontEditText locationsSearchEntry;
    protected TextView locationGeneralSearchCloseButton;
    protected LinearLayout locationNotFoundWrapper;
    protected CustomFontTextView locationNotFoundBodyText;
    protected PositionTrackingRecyclerView locationsList;
    /**
     * Comes from the fragment argument, defaulting to false. It is also cleared when reading the
     * last location throws SecurityException.
     */
    protected boolean locationServicesEnabled;
    /**
     * Any editor action other than IME_ACTION_SEND qualifies, which includes the IME_ACTION_DONE
     * set on the entry in setupLocationsSheet. Nothing happens in typed mode or when the adapter
     * has no items.
     */
    private CustomFontEditText.DeactivationListener locationSearchDeactivationListener = new CustomFontEditText.DeactivationListener() {
        @Override
        public void onDeactivate(int actionId) {
            //overridden so that we can select the first item in the list on enter if the list is in "general" mode
            if (actionId != EditorInfo.IME_ACTION_SEND && locationsAdapter.isInGeneralLocationsMode() &&
                    locationsAdapter.getItemCount() > 0) {
                AutocompletePrediction prediction =
                        locationsAdapter.getGeneralLocations().get(0);
                locationsAdapter.selectGeneralLocation(prediction);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two marker lookups are created here, before any view exists, so removeAllMapMarkers
        // can run from any later map move.
        markersByLocationId = new ArrayMap<>();
        locationIdsByMarker = new ArrayMap<>();
        if (getArguments() != null) {
            // Without arguments the flag stays false, and every location-based branch below is
            // skipped.
            locationServicesEnabled = getArguments().getBoolean("location_search_arg_location_permissions_granted", false);
        }
        // The client is only built here. onStart connects it, and the callbacks below drive page
        // setup once the connection result arrives.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        try {
                            // getLastLocation can return null when no fix is cached.
                            // onDeviceLocationAcquired is called either way, so overrides must
                            // handle a null lastKnownDeviceLocation.
                            lastKnownDeviceLocation =
                                    LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            onDeviceLocationAcquired();
                        } catch (SecurityException e) {
                            // A revoked permission turns off location features for this fragment,
                            // but page setup still runs below, without a device location.
                            log("Location permissions revoked");
                            locationServicesEnabled = false;
                        }
                        // onMapReadySetup also calls runPageSetupTasks, so whichever of connection
                        // and map readiness comes last sets the final layout. The earlier call may
                        // find map null, which makes moveMapToPosition return without moving.
                        runPageSetupTasks();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        log("google api client connection suspended");
                        // Clearing the location hides the current-location paths until a later
                        // connection sets it again.
                        lastKnownDeviceLocation = null;
                        showGoogleApiError();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        log("google api client connection failed");
                        lastKnownDeviceLocation = null;
                        showGoogleApiError();
                    }
                })
                .build();
    }

    /** Offers to retry the Google API connection. Otherwise the page is set up without a device location.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(getActivity(),
                R.string.App_Error_Title,
                R.string.GoogleApi_Error_CantConnectClient_Body,
                R.string.App_Button_Retry,
                R.string.App_Button_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry only reconnects. On success onConnected reads the location and
                        // runs page setup; another failure shows this dialog again.
                        googleApiClient.connect();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        runPageSetupTasks();
                        dialog.dismiss();
                    }
                });
    }

    @Override
    public void onStart() {
        // Connecting on every start pairs with the disconnect in onStop, so each return to the
        // fragment re-reads the last location and reruns page setup.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        // Geocode and Places requests still pending when the fragment stops are cancelled together
        // with the client disconnect.
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        GooglePlacesClient.cancellAllRequests(getActivity());
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_base_location_search,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fresh map fragment is added as a child each time the view is created. setupMap then
        // waits for its map asynchronously.
        mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().add(R.id.location_search_map_fragment, mapFragment).commit();
        goToCurrentLocationButton = view.findViewById(R.id.location_search_map_button);
        goToCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moveMapToCurrentLocation();
            }
        });
        mapBlocker = view.findViewById(R.id.location_search_map_blocker);
        // Returning true consumes every touch. The blocker is made visible only when a sheet
        // reaches SHEET_MAX, so the map cannot be panned or tapped under a fully expanded sheet.
        mapBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        locationsSheet = view.findViewById(R.id.location_search_action_sheet_locations);
        locationsSheet.setPositionListener(new ActionSheetMultiPosition.Listener() {
            @Override
            public void ActionSheetOnPositionGone() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_GONE;
            }

            @Override
            public void ActionSheetOnPositionMin() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_MIN;
                // The current-location button needs both enabled location services and a known
                // location, so a failed or empty location read keeps it hidden at min and med
                // heights.
                if (locationServicesEnabled && lastKnownDeviceLocation != null) {
                    goToCurrentLocationButton.setVisibility(View.VISIBLE);
                }
                mapBlocker.setVisibility(View.GONE);
            }

            @Override
            public void ActionSheetOnPositionMed() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_MED;
                if (locationServicesEnabled && lastKnownDeviceLocation != null) {
                    goToCurrentLocationButton.setVisibility(View.VISIBLE);
                }
                mapBlocker.setVisibility(View.GONE);
            }

            @Override
            public void ActionSheetOnPositionMax() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_MAX;
                goToCurrentLocationButton.setVisibility(View.GONE);
                mapBlocker.setVisibility(View.VISIBLE);
            }
        });
        // This must run before anything calls switchLocationListToGeneral or
        // switchLocationListToTyped, because it looks up the list, message, progress and not-found
        // views those methods change.
        setupLocationsSheet();

        detailsSheet = view.findViewById(R.id.action_sheet_dealer_detail_for_coupon);
        // Dismissing the details sheet returns to the locations sheet with animation. That
        // re-applies the saved search or device-location camera.
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                showLocationsSheet(true);
            }
        });
        detailsSheet.setPositionListener(new ActionSheetMultiPosition.Listener() {
            @Override
            public void ActionSheetOnPositionGone() {
                currentDetailsSheetPosition = ActionSheetMultiPosition.SHEET_GONE;
                // The details sheet clears the blocker at every height below max, even if the
                // locations sheet was left at max underneath.
                mapBlocker.setVisibility(View.GONE);
            }

            @Override
            public void ActionSheetOnPositionMin() {
                currentDetailsSheetPosition = ActionSheetMultiPosition.SHEET_MIN;
                mapBlocker.setVisibility(View.GONE);
            }

            @Override
            public void ActionSheetOnPositionMed() {
                currentDetailsSheetPosition = ActionSheetMultiPosition.SHEET_MED;
                mapBlocker.setVisibility(View.GONE);
            }

            @Override
            public void ActionSheetOnPositionMax() {
                currentDetailsSheetPosition = ActionSheetMultiPosition.SHEET_MAX;
                mapBlocker.setVisibility(View.VISIBLE);
            }
        });
        // Inflates the layout returned by getDetailsSheetLayout into the details sheet, so the
        // subclass decides its content.
        setupDetailsSheet();


        // Map setup comes last. Its ready callback ends in runPageSetupTasks, which needs both
        // sheets configured.
        setupMap();
    }
    /** Layout resource for the content of the details sheet.
     */
    protected abstract int getDetailsSheetLayout();
    /**
     * Called from the geocode success callback with the postal code and the coordinates it was
     * resolved from, and only when a postal_code component was found.
     */
    protected abstract void runTypedLocationSearch(TypedLocationSearchParameters params);
    /**
     * Called by showDetailsSheet with the chosen location's id after the title and distance are
     * set.
     */
    protected abstract void fillTypedLocationDetails(String id);
    /**
     * Called when the search entry's clear control is used, before the list switches back to
     * general mode.
     */
    protected abstract void cancelSearch();
    /**
     * Passed to every adapter lookup of typed locations here (marker clicks, list switching), so
     * the subclass chooses between filtered and unfiltered results.
     */
    protected abstract boolean shouldUseFilteredTypedLocations();
    /**
     * showDetailsSheet calls this with a one-element list right after moveMapToPosition has
     * removed every marker.
     */
    protected abstract void addTypedLocationsToMap(ArrayList<PelvizoLocationInterface> results);
    /**
     * Called when retrying the device location throws SecurityException from the current-location
     * dialog.
     */
    protected abstract void onFatalError();

    /** Shows the details sheet again if one was open, otherwise the locations sheet.
     */
    protected void runPageSetupTasks() {
        // Both checks are needed because lastTypedLocationDetailsViewed stays set after the
        // details sheet is dismissed. The recorded sheet position shows whether details were still
        // open when setup was interrupted. The sheet is re-shown without animation.
        if (currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE &&
                lastTypedLocationDetailsViewed != null) {
            //re-show if it was interrupted
            showDetailsSheet(lastTypedLocationDetailsViewed, false);
        } else {
            //tells the map how to set up as well
            showLocationsSheet(false);
        }
    }

    /** Called after the last known device location has been read. Subclasses may override.
     */
    public void onDeviceLocationAcquired(){}

    protected void setupLocationsSheet() {
        // Content is inflated before the lookups below, since every view they find lives inside
        // the sheet's content layout.
        locationsSheet.showCloseButton(false);
        locationsSheet.setContent(R.layout.action_sheet_location_search_locations);

        locationsSearchEntry = locationsSheet.findViewById(R.id.location_search_edit_text);
        locationGeneralSearchCloseButton = locationsSheet.findViewById(R.id.location_search_close);
        locationsList = locationsSheet.findViewById(R.id.location_search_list);
        locationsMessage = locationsSheet.findViewById(R.id.location_search_list_message);
        locationNotFoundWrapper = locationsSheet.findViewById(R.id.location_search_no_results_found_wrapper);
        locationNotFoundBodyText = locationsSheet.findViewById(R.id.location_search_no_results_body);
        locationsProgress = locationsSheet.findViewById(R.id.location_search_progress_bar_container);
        locationsSheet.setScrollingChild(locationsList);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        locationsList.setLayoutManager(layoutManager);
        locationsList.addItemDecoration(
                new SimpleListDecoration(
                        DividerItemDecoration.VERTICAL,
                        ContextCompat.getDrawable(getActivity(),
                        R.drawable.list_item_horizontal_simple_divider)));

        // Leaving general mode restores the last typed search name through setSearchEntryTextSafe,
        // so no new autocomplete request starts. The list and sheet height go back to the typed
        // results.
        locationGeneralSearchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                locationsSearchEntry.clearFocus();
                setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                switchLocationListToTyped();
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
            }
        });

        // The adapter is kept across view recreation, so its mode and results survive. Only a
        // newly created adapter starts in general mode.
        if (locationsAdapter == null) {
            locationsAdapter =
                    new LocationsListAdapter(new LocationsListAdapter.LocationClickCallback() {
                        @Override
                        public void onGeneralLocationClicked(AutocompletePrediction result) {
                            // The flag must be set before the asynchronous place lookup, because
                            // the camera move in its success path triggers camera-idle. The idle
                            // reads the flag to keep this name.
                            inGeneralLocationClickMapMovement = true;
                            // Passing null as the style returns the primary text without character
                            // styling.
                            lastTypedLocationSearchLocationName = result.getPrimaryText(null).toString();
                            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                            getPlaceCoordsForTypedLocationSearch(result);
                            SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                        }

                        @Override
                        public void onTypeLocationClicked(PelvizoLocationInterface result) {
                            // A typed result opens its details. showDetailsSheet also moves the
                            // camera and re-adds its marker.
                            showDetailsSheet(result, true);
                        }
                    });
            locationsAdapter.switchToGeneralLocationsMode();
        }
        locationsList.setAdapter(locationsAdapter);
        // The mode is re-applied to the fresh views, so visibility of the list, message and
        // not-found views matches the adapter's data after recreation.
        if (locationsAdapter.isInGeneralLocationsMode()) {
            switchLocationListToGeneral();
        } else {
            switchLocationListToTyped();
        }

        locationsSearchEntry.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search,
                0, 0, 0);
        locationsSearchEntry.setCompoundDrawablePadding(
                getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
        // DONE is the action the deactivation listener treats as select the first prediction.
        locationsSearchEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Gaining focus expands the sheet to max and shows predictions; losing focus only hides
        // the keyboard.
        locationsSearchEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                    switchLocationListToGeneral();
                } else {
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }
            }
        });
        // A tap on an entry that already has focus raises no focus change, so clicks repeat the
        // expand-and-switch step.
        locationsSearchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                switchLocationListToGeneral();
            }
        });
        locationsSearchEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
              // Set only while setSearchEntryTextSafe changes the text, so programmatic names
              // never start an autocomplete request.
              if (blockAutoLocationSearch) {
                  return;
              }
                if (sequence != null && sequence.length() > 0) {
                    // Exactly five digits mark the query as a zip for the prediction request:
                    // "12345" gives isZip true, while "1234" or "12345-6789" give false. Both
                    // branches send the same analytics calls with the raw text.
                    if (sequence.toString().matches("\\d{5}")) {
                        AnalyticsUtil.adobeTrackAction("dealerSearch",
                                "dealerSearch",
                                "default",
                                null);
                        PropsAndEvars propsAndEvars = new PropsAndEvars();
                        String evarValueDealerSearch = sequence.toString();
                        propsAndEvars.addBothEvarAndProp("dealerSearch",
                                evarValueDealerSearch);
                        AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearch",
                                propsAndEvars);
                        getAutocompleteResults(sequence.toString(), true);
                    } else {
                        AnalyticsUtil.adobeTrackAction("dealerSearch",
                                "dealerSearch",
                                "default",
                                null);
                        PropsAndEvars propsAndEvars = new PropsAndEvars();
                        String evarValueDealerSearch = sequence.toString();
                        propsAndEvars.addBothEvarAndProp("dealerSearch",
                                evarValueDealerSearch);
                        AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearch",
                                propsAndEvars);
                        getAutocompleteResults(sequence.toString(), false);
                    }
                } else {
                    // Empty text goes through getAutocompleteResults, which clears the predictions
                    // and shows the general list's empty state without a request.
                    getAutocompleteResults("", false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        locationsSearchEntry.setClearTextListener(new CustomFontEditText.ClearTextListener() {
            @Override
            public void onClear() {
                // The subclass search is cancelled first, so its results cannot land after the
                // list has switched to general mode. The spinner is hidden because no request
                // remains to end it.
                cancelSearch();
                switchLocationListToGeneral();
                locationsProgress.setVisibility(View.GONE);
            }
        });
        locationsSearchEntry.setOnDeactivatedListener(locationSearchDeactivationListener);
    }

    /** Putting setText into a convenient method for simple circuit breaking with this boolean value,
     * since we really don't want to do a new general search for programmatically setting text in the EditText
     */
    private void setSearchEntryTextSafe(String text) {
        blockAutoLocationSearch = true;
        // Text containing the current-location title goes into the hint only. setHint does not
        // trigger the TextWatcher, and the entry's current text is left as is.
        if (text.contains(getString(R.string.FindADealer_Search_CurrentLocation_Title))) {
            locationsSearchEntry.setHint(text);
        } else {
            locationsSearchEntry.setText(text);
        }
        // The TextWatcher runs synchronously inside setText, so resetting the flag right after
        // still covers it.
        blockAutoLocationSearch = false;
    }

    private void setupMap() {
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The map is stored before setup, since every map use here checks this field for
                // null first.
                map = googleMap;
                onMapReadySetup();
            }
        });
    }

    /**
     * The lint check is suppressed because permission is judged from locationServicesEnabled,
     * which comes from the fragment argument.
     */
    @SuppressLint("MissingPermission")
    protected void onMapReadySetup() {
        if (map == null) {
            return;
        }
        map.getUiSettings().setMapToolbarEnabled(false);
        if (locationServicesEnabled){
            // The location dot is shown, but the built-in button is disabled;
            // goToCurrentLocationButton does that job instead.
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }
        // Set a listener for marker click.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The marker's id comes from locationIdsByMarker and is compared
                // case-insensitively with each typed result. Returning true on a match skips the
                // map's default marker handling; false leaves that default in place.
                if (locationsAdapter != null && locationsAdapter.getTypedLocations(
                        shouldUseFilteredTypedLocations()) != null && locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() > 0) {
                    for (PelvizoLocationInterface location :
                            locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations())) {
                        if (location.getLocationId().equalsIgnoreCase(
                                locationIdsByMarker.get(marker))) {
                            showDetailsSheet(location, true);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Programmatic moveCamera calls also start a camera move, so moves made by
                // moveMapToPosition and moveMapToCurrentLocation lead to a search through the idle
                // listener below.
                mapMoved = true;
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (mapMoved) {
                    double latitude = map.getCameraPosition().target.latitude;
                    double longitude = map.getCameraPosition().target.longitude;
                    mapMoved = false;
                    //Only search again while the details sheet is gone, the typed locations list is shown
                    //and the movement is not the initial one without a location
                    if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE &&
                    locationsAdapter != null &&
                    !locationsAdapter.isInGeneralLocationsMode() &&
                        !inNoLocationInitialMapMovement) {
                        // A plain pan clears the name so the geocode success callback refills it
                        // from the found locality and state. A move caused by a prediction click
                        // keeps the chosen name.
                        if (!inGeneralLocationClickMapMovement) {
                            lastTypedLocationSearchLocationName = "";
                        }
                        getZipCodeForTypedLocationSearch(latitude, longitude);
                        // The movement flags are reset only when a search starts. If the idle is
                        // skipped, for example at the default location, they stay set.
                        inNoLocationInitialMapMovement = false;
                        inCurrentLocationMapMovement = false;
                        inGeneralLocationClickMapMovement = false;
                    }
                }
            }
        });
        // Runs page setup now that the map exists. The camera moves it makes land on a configured
        // map with listeners in place.
        runPageSetupTasks();
    }

    protected void getZipCodeForTypedLocationSearch(final double latitude, final double longitude) {
        // A new position starts with a fresh retry budget. The retries in getZipFromLatLong reuse
        // the count without resetting it.
        geocodeAttempts = 0;
        getZipFromLatLong(latitude, longitude);
    }

    private void getZipFromLatLong(final double latitude, final double longitude) {
        //attempt to get the zip code
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        GoogleGeocodeClient.getAddress(getActivity(),
                latitude, longitude, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
                    @Override
                    public void start() {
                        // The sheet goes to typed mode at medium height with only the spinner
                        // visible until the geocode ends.
                        switchLocationListToTyped();
                        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED,
                                true);
                        locationsList.setVisibility(View.GONE);
                        locationsMessage.setVisibility(View.GONE);
                        locationsProgress.setVisibility(View.VISIBLE);
                        locationNotFoundWrapper.setVisibility(View.GONE);
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                    }

                    @Override
                    public void success(GeocodeResult result) {
                        TypedLocationSearchParameters params = null;
                        String locality = null;
                        String state = null;
                        // Each component is tested against all three types. For each type, the
                        // last matching component in the list sets the value.
                        for (GoogleMapsAPI.AddressComponent component : result.getAddress_components()) {
                            if (component.getTypes().contains("postal_code")) {
                                params =
                                        new TypedLocationSearchParameters();
                                params.setZipCode(component.getShortName());
                                params.setLatitude(latitude);
                                params.setLongitude(longitude);
                            }
                            if (component.getTypes().contains("locality")) {
                                locality = component.getShortName();
                            }
                            if (component.getTypes().contains("political")) {
                                state = component.getShortName();
                            }
                        }
                        // The name is filled only when empty, as after a pan. For example locality
                        // "Springfield" and state "IL" give "Springfield, IL"; if either is
                        // missing, the fixed text "Current map location" is used.
                        if (TextUtils.isEmpty(lastTypedLocationSearchLocationName)) {
                            if (!TextUtils.isEmpty(locality)
                                    && !TextUtils.isEmpty(state)) {
                                lastTypedLocationSearchLocationName = locality + ", " + state;
                            } else {
                                lastTypedLocationSearchLocationName = "Current map location";
                            }
                            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                        }
                        // Without a postal_code component no search runs, and the typed list shows
                        // the not-found state.
                        if (params != null) {
                            runTypedLocationSearch(params);
                        } else {
                            couldNotGetZip();
                        }
                    }

                    @Override
                    public void failure(Exception failure) {
                        // Attempts are counted before the check. Failures 1 to 3 retry the same
                        // coordinates, and the fourth gives up, so at most four requests are made
                        // per position.
                        geocodeAttempts++;
                        if (geocodeAttempts > 3) {
                            couldNotGetZip();
                        } else {
                            getZipFromLatLong(latitude, longitude);
                        }
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    private void couldNotGetZip(){
        locationsProgress.setVisibility(View.GONE);
        // Typed results are emptied before switching, so the typed list takes its not-found
        // branch.
        locationsAdapter.setTypedLocations(null, null);
        switchLocationListToTyped();
    }

    /** Removes every marker from the map and clears both marker lookups.
     */
    protected synchronized void removeAllMapMarkers() {
        if (!markersByLocationId.isEmpty()) {
            for (String id :
                    markersByLocationId.keySet()) {
                Marker marker = markersByLocationId.get(id);
                // Null entries are skipped, but the whole map is still cleared below.
                if (marker == null) {
                    continue;
                }
                marker.remove();
            }
            markersByLocationId.clear();
        }

        if (!locationIdsByMarker.isEmpty()) {
            locationIdsByMarker.clear();
        }
    }

    protected synchronized void moveMapToPosition(boolean useZoom, float zoom, double lat, double longitude) {
        if (map == null) {
            return;
        }
        // All markers are removed before every camera move, so callers that want markers must add
        // them again afterwards, as showDetailsSheet does.
        removeAllMapMarkers();
        map.moveCamera(CameraUpdateFactory
                .newLatLngZoom(
                        new LatLng(lat, longitude),
                        zoom
                ));
        // With useZoom true the user can no longer scroll or zoom the map; showDetailsSheet uses
        // this to hold the camera on one location at zoom 14. Any call with false unlocks gestures
        // again.
        if (useZoom) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
        } else {
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
        }
    }

    protected void moveMapToCurrentLocation() {
        if (map == null) {
            return;
        }
        if (lastKnownDeviceLocation != null) {
            // This move triggers camera-idle, which clears the name because the move was not from
            // a prediction. If the list is in typed mode and the details sheet is gone, the
            // geocode then replaces the current-location title with the found locality.
            inCurrentLocationMapMovement = true;
            map.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(lastKnownDeviceLocation.getLatitude(),
                            lastKnownDeviceLocation.getLongitude()), 9));
            lastTypedLocationSearchLocationName =
                    getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            switchLocationListToTyped();
        } else {
            AlertDialogUtil.showDefaultDialog(getActivity(),
                    R.string.AccidentReport_Error_Title,
                    R.string.App_Error_CantFindCurrentLocation,
                    R.string.App_Button_Retry,
                    R.string.App_Button_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Retry reads the last location again and calls this method again,
                                // so a still-null location shows this dialog once more.
                                lastKnownDeviceLocation =
                                        LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                moveMapToCurrentLocation();
                            } catch (SecurityException e) {
                                log("Location permissions revoked");
                                onFatalError();
                            }

                            dialog.dismiss();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /** Shows the general (autocomplete) locations, with the close button when a typed search exists.
     */
    protected synchronized void switchLocationListToGeneral() {
        if (lastTypedLocationSearchLocation != null) {
            locationGeneralSearchCloseButton.setVisibility(View.VISIBLE);
        } else {
            locationGeneralSearchCloseButton.setVisibility(View.GONE);
        }
        locationsAdapter.switchToGeneralLocationsMode();
        if (locationsAdapter.getGeneralLocations() != null && locationsAdapter.getGeneralLocations().size() > 0) {
            locationsList.setVisibility(View.VISIBLE);
            locationNotFoundWrapper.setVisibility(View.GONE);
            locationsMessage.setVisibility(View.GONE);
        } else {
            locationsList.setVisibility(View.GONE);
            locationsMessage.setVisibility(View.VISIBLE);
            // With no predictions, entered text shows the not-found view and an empty entry shows
            // the default message.
            if (locationsSearchEntry.getText().length() > 0) {
                locationsMessage.setVisibility(View.GONE);
                locationNotFoundWrapper.setVisibility(View.VISIBLE);
            } else {
                locationNotFoundWrapper.setVisibility(View.GONE);
                locationsMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Carries the postal code and the coordinates it was resolved from. It is filled in the
     * geocode success callback and passed to runTypedLocationSearch.
     */
    public static class TypedLocationSearchParameters {
        double latitude;
        double longitude;
        String zipCode;

        public TypedLocationSearchParameters() {

        }
        public void setLatitude(double lat) {
            this.latitude = lat;
        }
        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
        public void setZipCode(String zip) {
            this.zipCode = zip;
        }
    }

    /** Shows the typed locations, or the not-found message when there are none.
     */
    protected synchronized void switchLocationListToTyped() {
        Log.d("switchLocation", "called");
        locationGeneralSearchCloseButton.setVisibility(View.GONE);
        // The filter choice is passed both when switching mode and when reading results, so the
        // adapter and this check use the same list.
        locationsAdapter.switchToTypedLocationsMode(shouldUseFilteredTypedLocations());
        if (locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) != null &&
                locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() > 0) {
            locationsList.setVisibility(View.VISIBLE);
            locationsMessage.setVisibility(View.GONE);
            locationNotFoundWrapper.setVisibility(View.GONE);
        } else {
            locationsList.setVisibility(View.GONE);
            // Unlike general mode, the message view stays hidden here in both branches.
            locationsMessage.setVisibility(View.GONE);
            locationNotFoundWrapper.setVisibility(View.VISIBLE);
        }
    }

    protected void showDetailsSheet(PelvizoLocationInterface result, boolean animate) {
        // Recorded first, so runPageSetupTasks can re-show this location if setup reruns while
        // details are open.
        lastTypedLocationDetailsViewed = result;
        goToCurrentLocationButton.setVisibility(View.GONE);
        detailsSheet.setLocationTitle(result.getLocationTitle());
        String distance = "";
        // Without location services or a known device location, the distance is an empty string.
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            distance = result.getLocationDistanceMiles(lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
        }
        detailsSheet.setLocationAndDistance(result.getCityStateString(), distance);
        fillTypedLocationDetails(result.getLocationId());
        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animate);
        // The details sheet opens at medium height only from gone, so a sheet the user already
        // resized keeps its height.
        if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE) {
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        }
        // Zoom 14 with gestures locked. The camera-idle after this move starts no search, because
        // the details sheet is no longer gone.
        moveMapToPosition(true, 14, result.getLocationLatitude(), result.getLocationLongitude());
        ArrayList<PelvizoLocationInterface> list = new ArrayList<>();
        list.add(result);
        addTypedLocationsToMap(list);
    }

    protected void showLocationsSheet(boolean animate) {
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            goToCurrentLocationButton.setVisibility(View.VISIBLE);
        } else {
            goToCurrentLocationButton.setVisibility(View.GONE);
        }
        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);
        // A saved typed search comes first, then the device location at zoom 9, then
        // DEFAULT_LOCATION at zoom 3.2 in general mode with the sheet at min. The first two clear
        // inNoLocationInitialMapMovement, so their camera move leads to a search.
        if (lastTypedLocationSearchLocation != null && lastTypedLocationSearchZoom != 0) {
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false, lastTypedLocationSearchZoom, lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        } else if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false, 9,
                    lastKnownDeviceLocation.getLatitude(),
                    lastKnownDeviceLocation.getLongitude());
            // The current-location title is shown through setSearchEntryTextSafe, so it goes into
            // the hint.
            lastTypedLocationSearchLocationName =
                    getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        } else {
            switchLocationListToGeneral();
            // Set before the move, so the camera-idle that follows the move to the default
            // location starts no geocode.
            inNoLocationInitialMapMovement = true;
            moveMapToPosition(false, 3.2f, DEFAULT_LOCATION.latitude, DEFAULT_LOCATION.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animate);
        }
    }

    private void getAutocompleteResults(String query, boolean isZip) {
        // An empty query clears the predictions and makes no request.
        if (TextUtils.isEmpty(query)) {
            locationsAdapter.setGeneralLocations(null);
            switchLocationListToGeneral();
            return;
        }
        GooglePlacesClient.getAutoCompletePredictionSdk(getContext(), query, isZip, googleApiClient, new PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception>() {
            @Override
            public void start() {
                // Each callback first returns if the fragment is detached or its activity is
                // finishing, so late results do not touch views that are gone.
                if(!isAdded() || getActivity().isFinishing()) return;
                if (locationsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_MIN) {
                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                }
                switchLocationListToGeneral();
                // The spinner replaces the list only when no earlier predictions exist, so an
                // existing list stays visible while it refreshes.
                if (locationsAdapter.getGeneralLocations() == null || locationsAdapter.getGeneralLocations().size() <= 0) {
                    locationsList.setVisibility(View.GONE);
                    locationsMessage.setVisibility(View.GONE);
                    locationsProgress.setVisibility(View.VISIBLE);
                    locationNotFoundWrapper.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(ArrayList<AutocompletePrediction> results) {
                if(!isAdded() || getActivity().isFinishing()) return;
                locationsProgress.setVisibility(View.GONE);
                locationsAdapter.setGeneralLocations(results);
                switchLocationListToGeneral();
            }

            @Override
            public void failure(Exception failure) {
                if(!isAdded() || getActivity().isFinishing()) return;
                locationsProgress.setVisibility(View.GONE);
                // A failed request clears the predictions, so the general list shows its not-found
                // or message state.
                locationsAdapter.setGeneralLocations(null);
                switchLocationListToGeneral();
            }

            @Override
            public void complete() {

            }
        });
    }

    private void getPlaceCoordsForTypedLocationSearch(AutocompletePrediction place) {
        GooglePlacesClient.getDetailsForPlaceSdk(getContext(), place.getPlaceId(), googleApiClient, new PelvizoAsyncCallback<ArrayList<Place>, Exception>() {
            @Override
            public void start() {
                if(!isAdded() || getActivity().isFinishing()) return;
                // Typed mode is entered before the lookup, so the camera-idle after the move in
                // success meets the typed-mode condition.
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                switchLocationListToTyped();
                locationsList.setVisibility(View.GONE);
                locationsMessage.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);
            }

            @Override
            public void success(ArrayList<Place> places) {
                if(!isAdded() || getActivity().isFinishing()) return;
                inNoLocationInitialMapMovement = false;
                //uses the first returned place
                LatLng latLng = places.get(0).getLatLng();
                // This move also triggers camera-idle, which starts its own geocode. Whichever
                // geocode starts later cancels the earlier one through cancelAllRequests.
                // inGeneralLocationClickMapMovement keeps the chosen name during that idle.
                moveMapToPosition(false, 9,latLng.latitude, latLng.longitude);
                getZipCodeForTypedLocationSearch(latLng.latitude, latLng.longitude);
            }

            @Override
            public void failure(Exception failure) {
                if(!isAdded() || getActivity().isFinishing()) return;
                // A failed place lookup ends like a failed geocode, with empty typed results and
                // the not-found view.
                couldNotGetZip();
            }

            @Override
            public void complete() {

            }
        });
    }

    protected void setupDetailsSheet() {
        // The layout id comes from the subclass, so the details sheet's content is fixed once per
        // view creation.
        detailsSheet.setContent(getDetailsSheetLayout());
    }
}
