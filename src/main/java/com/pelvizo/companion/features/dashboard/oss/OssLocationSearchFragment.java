/*
 * Runs a map-and-sheet location search. A GoogleApiClient supplies the device's last location, and
 * a child SupportMapFragment hosts the map beneath two bottom sheets: a results list and a
 * location details sheet. Text typed into the search entry asks Places autocomplete for
 * predictions, which the list shows in general mode. Picking a prediction, or letting the camera
 * settle after a move, reverse-geocodes the map point to a postal code and passes it to the
 * subclass's runTypedLocationSearch; its results appear in typed mode and as map markers. Both the
 * map-ready path and the client's connect callback call runPageSetupTasks, so whichever finishes
 * later decides which sheet is shown. Subclasses supply the details layout, the search, marker
 * placement, detail filling and cancellation.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.annotation.SuppressLint;
import android.content.Context;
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

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.networking.googlemaps.GoogleMapsAPI;
import com.pelvizo.companion.networking.googlemaps.GooglePlacesClient;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.ActionSheetLocationDetails;
import com.pelvizo.companion.views.ActionSheetMultiPosition;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.PositionTrackingRecyclerView;

import java.util.ArrayList;
import java.util.Locale;

public abstract class OssLocationSearchFragment extends PelvizoFragment {

    /**
     * Used as the action name, the context key and the evar/prop name for every analytics call
     * made when a prediction is picked.
     */
    private static final String DEALER_SEARCH = "dealerSearch";

    /**
     * Argument key read in onCreate. With no arguments bundle, or without this key,
     * locationServicesEnabled stays false and the map's my-location layer, the current-location
     * button and distances are all left off.
     */
    public static final String ARG_LOCATION_PERMISSIONS_GRANTED =
            "location_search_arg_location_permissions_granted";

    /**
     * Fallback camera target and zoom used by showLocationsSheet only when there is neither a
     * remembered search position nor a usable device location.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864);
    public static final float DEFAULT_LOCATION_ZOOM = 3.2f;

    public static final int TYPED_LOCATION_SEARCH_RADIUS = 50;
    /**
     * Zoom for searches centred on the device or on a picked place. The detail zoom is used for a
     * single location, and the map is gesture-locked while it is shown.
     */
    public static final float DEFAULT_SEARCH_ZOOM = 9;
    public static final float LOCATION_DETAIL_ZOOM = 14;

    public MainActivity activity;
    /**
     * Assigned in onViewCreated from the host activity's tab list. Used only to open vehicle
     * selection for a dealer.
     */
    OssLocationSearchCallback callback;
    protected ImageView goToCurrentLocationButton;

    protected SupportMapFragment mapFragment;
    protected GoogleMap map;

    protected GoogleApiClient googleApiClient;
    /**
     * Null until the client connects and whenever the connection is suspended or fails. Many
     * controls require it to be non-null together with locationServicesEnabled.
     */
    protected Location lastKnownDeviceLocation;
    protected boolean locationServicesEnabled;
    /**
     * showLocationsSheet treats a search as remembered only when lastTypedLocationSearchLocation
     * is non-null and this zoom is not 0.0f, so zero means no saved zoom.
     */
    protected float lastTypedLocationSearchZoom;
    protected LatLng lastTypedLocationSearchLocation;
    /**
     * Text put back into the search entry. An empty value tells the geocode success path to build
     * a name from city and state, or to fall back to a generic label.
     */
    protected String lastTypedLocationSearchLocationName;

    /**
     * Remembered so runPageSetupTasks can reopen the details sheet for the same location after
     * setup runs again.
     */
    protected PelvizoLocationInterface lastTypedLocationDetailsViewed;

    /**
     * Two-way lookup between map markers and location ids. The marker click listener reads this
     * direction to turn a tapped marker back into a location. removeAllMapMarkers empties both
     * maps together.
     */
    protected ArrayMap<Marker, String> locationIdsByMarker;
    protected ArrayMap<String, Marker> markersByLocationId;

    /**
     * Set by moveMapToCurrentLocation and cleared by the camera idle handler after it searches. No
     * branch in this class reads it.
     */
    boolean inCurrentLocationMapMovement;
    /**
     * Set when a prediction is picked, so the next camera idle keeps the picked name instead of
     * clearing it before the geocode.
     */
    boolean inGeneralLocationClickMapMovement;
    /**
     * True while the map sits at the default position. The idle handler then returns before
     * clearing any flags, so it stays true until a later path sets it false.
     */
    boolean inNoLocationInitialMapMovement;

    /**
     * Caps reverse-geocode retries. The counter is reset by getZipCodeForTypedLocationSearch and
     * incremented on each failure.
     */
    private static final int MAX_GEOCODE_ATTEMPTS = 3;
    private int geocodeAttempts;

    protected ActionSheetMultiPosition locationsSheet;
    /**
     * Kept up to date by the locations sheet's position listener.
     */
    protected int currentLocationsSheetPosition;

    protected View locationsProgress;
    protected CustomFontEditText locationsSearchEntry;
    protected TextView locationGeneralSearchCloseButton;
    protected LinearLayout locationNotFoundWrapper;
    protected CustomFontTextView mDealerCount;


    protected CustomFontTextView locationNotFoundBodyText;
    protected PositionTrackingRecyclerView locationsList;
    protected OssLocationListAdapter locationsAdapter;
    /**
     * Raised only inside setSearchEntryTextSafe, so text set by code does not start an
     * autocomplete request through the TextWatcher.
     */
    protected boolean blockAutoLocationSearch;
    /**
     * Consumes every touch, so the map below cannot be panned while either sheet is at its maximum
     * position.
     */
    protected View mapBlocker;

    protected ActionSheetLocationDetails detailsSheet;
    /**
     * Kept up to date by the details sheet's position listener. runPageSetupTasks reads it to
     * decide whether to reopen details.
     */
    protected int currentDetailsSheetPosition;
    /**
     * Set by any camera move start, whether by the user or by code, because the reason is ignored.
     * The idle handler does its work only when this is set, then resets it.
     */
    protected boolean mapMoved;

    /**
     * When the entry is deactivated with any action other than 4 and the list holds predictions in
     * general mode, the first prediction is picked as if tapped. That runs the same path as a tap:
     * analytics, coordinate lookup, geocode and search.
     */
    private CustomFontEditText.DeactivationListener locationSearchDeactivationListener =
            new CustomFontEditText.DeactivationListener() {
                @Override
                public void onDeactivate(int action) {
                    if (action != 4) {
                        if (locationsAdapter.isInGeneralLocationsMode() && locationsAdapter.getItemCount() > 0) {
                            // Locations list is in general search mode, automatically choose first general location
                            AutocompletePrediction generalLocation =
                                locationsAdapter.getGeneralLocations().get(0);
                            locationsAdapter.selectGeneralLocation(generalLocation);
                        }
                    }
                }
            };

    /**
     * Stores the host for getTabs in onViewCreated. Any other host fails at attach with a clearer
     * message.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by MainActivity");
        }
    }

    /**
     * Creates the marker maps before any view or map callback can use them, reads the permission
     * argument and builds the location client. The client is built here but connected only in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        markersByLocationId = new ArrayMap<>();
        locationIdsByMarker = new ArrayMap<>();

        if (getArguments() != null) {
            locationServicesEnabled = getArguments().getBoolean(ARG_LOCATION_PERMISSIONS_GRANTED, false);
        }

        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        // onDeviceLocationAcquired runs even when getLastLocation returns null. If
                        // permission was revoked, a SecurityException turns location services off.
                        // In both cases runPageSetupTasks still runs, so the page is set up with
                        // or without a location.
                        try {
                            lastKnownDeviceLocation =
                                    LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            onDeviceLocationAcquired();
                        } catch (SecurityException e) {
                            log("Location permissions revoked");
                            locationServicesEnabled = false;
                        }
                        runPageSetupTasks();
                    }

                    // Suspension and failure handling are the same: drop the stale location and
                    // offer a retry dialog.
                    @Override
                    public void onConnectionSuspended(int cause) {
                        log("google api client connection suspended");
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

    /**
     * Retry reconnects the client, which leads back to onConnected and setup. OK sets up the page
     * without a device location and closes the dialog.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.App_Error_Title,
                R.string.GoogleApi_Error_CantConnectClient_Body,
                R.string.App_Button_Retry, R.string.App_Button_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        googleApiClient.connect();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runPageSetupTasks();
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * The client is connected for the fragment's visible lifetime and disconnected in onStop.
     */
    @Override
    public void onStart() {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    /**
     * Besides disconnecting, cancels any geocode and Places requests still pending for the
     * activity.
     */
    @Override
    public void onStop() {
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        GoogleGeocodeClient.cancelAllRequests(getActivity());
        GooglePlacesClient.cancellAllRequests(getActivity());

        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.oss_location_search_fragment, container, false);
    }

    /**
     * Order matters. Views and both sheets are wired before setupMap, because the map-ready
     * callback calls runPageSetupTasks, which moves those sheets.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.location_search_map_fragment, mapFragment)
                .commit();

        goToCurrentLocationButton = (ImageView) view.findViewById(R.id.location_search_map_button);
        goToCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMapToCurrentLocation();
            }
        });

        // Casts the activity's tab at index 6 to the callback. A ClassCastException follows here
        // if that tab does not implement OssLocationSearchCallback.
        callback = (OssLocationSearchCallback) activity.getTabs().get(6);

        mapBlocker = view.findViewById(R.id.location_search_map_blocker);
        mapBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        locationsSheet = (ActionSheetMultiPosition)
                view.findViewById(R.id.location_search_action_sheet_locations);
        // At MIN and MED the map is usable again, and the current-location button reappears only
        // when a device location exists. At MAX the button is hidden and the blocker covers the
        // map.
        locationsSheet.setPositionListener(new ActionSheetMultiPosition.Listener() {
            @Override
            public void ActionSheetOnPositionGone() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_GONE;
            }
            @Override
            public void ActionSheetOnPositionMin() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_MIN;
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

        setupLocationsSheet();

        detailsSheet = (ActionSheetLocationDetails)
                view.findViewById(R.id.action_sheet_dealer_detail_for_coupon);
        // Dismissing details always returns to the list through showLocationsSheet, which also
        // restores the camera and list mode.
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                showLocationsSheet(true);
            }
        });
        // The details sheet toggles only the map blocker: shown at MAX, hidden at every other
        // position.
        detailsSheet.setPositionListener(new ActionSheetMultiPosition.Listener() {
            @Override
            public void ActionSheetOnPositionGone() {
                currentDetailsSheetPosition = ActionSheetMultiPosition.SHEET_GONE;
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
        setupDetailsSheet();

        setupMap();
    }

    /**
     * Reopens the details sheet (unanimated) if it was not gone and a location had been viewed;
     * otherwise rebuilds the list state through showLocationsSheet.
     */
    protected void runPageSetupTasks() {

        if (currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE &&
                lastTypedLocationDetailsViewed != null) {
            showDetailsSheet(lastTypedLocationDetailsViewed, false);
        } else {
            showLocationsSheet(false);
        }

    }

    protected void setupDetailsSheet() {
        detailsSheet.setContent(getDetailsSheetLayout());
    }

    protected abstract int getDetailsSheetLayout();

    public void onDeviceLocationAcquired() {}

    /**
     * Binds the views inside the list sheet's content and wires the search entry. The adapter is
     * created only when it is null, so its mode and results are kept whenever this runs again, and
     * the list mode is restored from the adapter.
     */
    protected void setupLocationsSheet() {
        locationsSheet.showCloseButton(false);
        locationsSheet.setContent(R.layout.oss_search_dealer_list);

        locationsSearchEntry =
                (CustomFontEditText) locationsSheet.findViewById(R.id.location_search_edit_text);
        locationGeneralSearchCloseButton = (TextView)
                locationsSheet.findViewById(R.id.location_search_close);
        locationsList = (PositionTrackingRecyclerView)
                locationsSheet.findViewById(R.id.location_search_list);
        mDealerCount = (CustomFontTextView)
                locationsSheet.findViewById(R.id.txv_oss_search_dealer_list_header_dealer_count);
        mDealerCount.setVisibility(View.GONE);
        locationNotFoundWrapper = (LinearLayout)
                locationsSheet.findViewById(R.id.location_search_no_results_found_wrapper);
        locationNotFoundBodyText = (CustomFontTextView)
                locationsSheet.findViewById(R.id.location_search_no_results_body);
        locationsProgress = locationsSheet.findViewById(R.id.location_search_progress_bar_container);


        // Tells the sheet which child scrolls, so drags on the list can be handled as list
        // scrolling.
        locationsSheet.setScrollingChild(locationsList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        locationsList.setLayoutManager(linearLayoutManager);

        SimpleListDecoration simpleListDecoration = new SimpleListDecoration(RecyclerView.VERTICAL,
                ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider));
        locationsList.addItemDecoration(simpleListDecoration);

        // Leaves general search without choosing: restores the last search name without starting
        // autocomplete, switches back to typed results and lowers the sheet to MED.
        locationGeneralSearchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                locationsSearchEntry.clearFocus();
                setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                switchLocationListToTyped();
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
            }
        });

        if (locationsAdapter == null) {
            locationsAdapter = new OssLocationListAdapter(getContext(),
                    new OssLocationListAdapter.OssLocationListAdapterCallback() {
                // Logs the pick to analytics, then sets the general-click flag before the
                // coordinate lookup moves the camera. The camera idle that follows therefore keeps
                // this name instead of clearing it.
                @Override
                public void onGeneralLocationClicked(AutocompletePrediction generalLocation) {

                    AnalyticsUtil.adobeTrackAction(DEALER_SEARCH, DEALER_SEARCH,
                            "default", null);

                    PropsAndEvars propsAndEvars = new PropsAndEvars();
                    propsAndEvars.addBothEvarAndProp(DEALER_SEARCH,
                            generalLocation.getPrimaryText(null).toString());
                    AnalyticsUtil.adobeTrackActionWithGlobals(DEALER_SEARCH, propsAndEvars);

                    inGeneralLocationClickMapMovement = true;
                    lastTypedLocationSearchLocationName = generalLocation.getPrimaryText(null).toString();
                    setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                    getPlaceCoordsForTypedLocationSearch(generalLocation);
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }

                @Override
                public void onTypeLocationClicked(final PelvizoLocationInterface typedLocation) {
                    showDetailsSheet(typedLocation, true);
                }

                // A guest goes straight to vehicle selection. A signed-in user whose preferred
                // dealer has the same dealer code does too. Otherwise, including when there is no
                // preferred dealer, the dealer is saved as preferred first, and vehicle selection
                // opens only after that succeeds.
                @Override
                public void onBookNowClick(final PelvizoDealer dealer) {
                    if (PelvizoApp.getInstance().getCurrentUser().isGuestUser()) {
                        callback.openSelectVehicleViaDealerListing(dealer);
                    } else {
                        if (PelvizoApp.getInstance().getCurrentUser().getPreferredDealer() != null) {
                            if (!dealer.getDealerCode().equals(
                                    PelvizoApp.getInstance().getCurrentUser()
                                            .getPreferredDealer().getDealerCode())) {
                                makeDealerAsPreferredDealer(dealer);
                            } else {
                                callback.openSelectVehicleViaDealerListing(dealer);
                            }
                        } else {
                            makeDealerAsPreferredDealer(dealer);
                        }

                    }

                }

                @Override
                public void onGetEstimateClick(String shopId , String bodyShopId , String bodyShopLocationId) {

                }

                // Shows the number in a dialog. The first listener only dismisses. The second
                // places the call through Util.makePhoneCallIntent with a not-supported message
                // formatted with the number, then dismisses.
                @Override
                public void onPhoneNumberClick(final String dealerPhoneNumber) {
                    AlertDialogUtil.showDefaultDialog(
                            getActivity(), null,
                            dealerPhoneNumber,
                            "Cancel", "Call",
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
                                        Util.makePhoneCallIntent(
                                                dealerPhoneNumber, getActivity(),
                                                String.format(Locale.US,
                                                        getString(R.string.OSS_ApptDetails_Call_NotSupported),
                                                        dealerPhoneNumber), null);
                                    }

                                    dialog.dismiss();
                                }
                            });
                }
            });
            // A newly created adapter starts in general mode, so the branch below shows the
            // prediction list first.
            locationsAdapter.switchToGeneralLocationsMode();
        }

        locationsList.setAdapter(locationsAdapter);

        if (locationsAdapter.isInGeneralLocationsMode()) {
            switchLocationListToGeneral();
        } else {
            switchLocationListToTyped();
        }


        // Puts a search icon at the start of the field with a small gap before the text.
        locationsSearchEntry.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.places_ic_search, 0, 0, 0);
        locationsSearchEntry.setCompoundDrawablePadding(getResources()
                .getDimensionPixelSize(R.dimen.element_spacing_xs));
        locationsSearchEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Gaining focus expands the sheet to MAX and shows predictions. Losing focus only hides
        // the keyboard and leaves the list mode alone.
        locationsSearchEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                    switchLocationListToGeneral();
                } else {
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                    // Don't close the search list here - that functionality is covered by
                    // locationGeneralSearchCloseButton
                }
            }
        });

        // Also handles taps while the entry already has focus, where no focus change fires.
        locationsSearchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                switchLocationListToGeneral();
            }
        });

        locationsSearchEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (blockAutoLocationSearch) {
                    return;
                }
                if (charSequence != null && charSequence.length() > 0) {

                    /*** Checking for the Number pattern in search text **/
                    if (charSequence.toString().matches("\\d+") && charSequence.length() == 5) {
                        getAutocompleteResults(charSequence.toString(), true);
                    } else {
                        getAutocompleteResults(charSequence.toString(), false);
                    }
                } else {
                    getAutocompleteResults("", false);
                    mDealerCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Clearing stops the subclass's search, shows the now empty general list and hides any
        // spinner.
        locationsSearchEntry.setClearTextListener(new CustomFontEditText.ClearTextListener() {
            @Override
            public void onClear() {
                cancelSearch();
                switchLocationListToGeneral();
                locationsProgress.setVisibility(View.GONE);
            }
        });
        locationsSearchEntry.setOnDeactivatedListener(locationSearchDeactivationListener);
    }

    /**
     * A full-page spinner is shown on start and hidden on success, failure and complete alike.
     * Only success goes on to vehicle selection with the same dealer.
     */
    private void makeDealerAsPreferredDealer(final PelvizoDealer dealer) {
        PelvizoApp.getInstance().getCurrentUser()
                .setPreferredDealer(getLoggingTag(), dealer, new PelvizoAsyncCallback<Void, Exception>() {
                    @Override
                    public void start() {
                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(Void result) {
                        pelvizoFragmentCallback.hideFullPageProgress();
                        callback.openSelectVehicleViaDealerListing(dealer);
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
     * text must be non-null because contains is called on it. Text holding the current-location
     * title is shown as the hint and leaves the typed text unchanged; anything else replaces the
     * text. The block flag around the change stops the TextWatcher from searching.
     */
    private void setSearchEntryTextSafe(String text) {
        blockAutoLocationSearch = true;
        if (text.contains(getString(R.string.FindADealer_Search_CurrentLocation_Title))) {
            locationsSearchEntry.setHint(text);
        } else {
            locationsSearchEntry.setText(text);
        }
        blockAutoLocationSearch = false;
    }

    protected abstract boolean shouldUseFilteredTypedLocations();

    /**
     * The map arrives asynchronously. Until then map stays null and the methods that need it
     * return early.
     */
    private void setupMap() {

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                onMapReadySetup();
            }
        });
    }

    /**
     * The my-location layer is enabled only when location services were granted, hence the lint
     * suppression. Its built-in button is turned off because the fragment has its own.
     */
    @SuppressLint("MissingPermission")
    protected void onMapReadySetup() {
        if (map == null) {
            return;
        }

        map.getUiSettings().setMapToolbarEnabled(false);

        if (locationServicesEnabled) {
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // Maps the tapped marker to its location id and compares it, ignoring case, with each
        // typed result. A match opens details and returns true to consume the click; otherwise
        // false lets the map's default marker behaviour run.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if(locationsAdapter != null &&
                        locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) != null &&
                        locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() > 0){
                    for(PelvizoLocationInterface typeLocation :
                            locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations())){
                        if(typeLocation.getLocationId().equalsIgnoreCase
                                (locationIdsByMarker.get(marker))){
                            showDetailsSheet(typeLocation, true);
                            return true;
                        }
                    }
                }
                return false;
            }
        });

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                mapMoved = true;
            }
        });

        // Searches the new centre only after a camera move, and only while details are gone and
        // the list is in typed mode. The default-position move returns early. Otherwise the name
        // is cleared, unless a prediction was just picked, so the geocode can fill it from city
        // and state.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if(mapMoved == true){
                    double latitude = map.getCameraPosition().target.latitude;
                    double longitude = map.getCameraPosition().target.longitude;
                    mapMoved = false;
                    if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE
                            && locationsAdapter != null
                            && !locationsAdapter.isInGeneralLocationsMode() ) {
                        if (inNoLocationInitialMapMovement) {
                            return;
                        } else {
                            if(!inGeneralLocationClickMapMovement){
                                lastTypedLocationSearchLocationName = "";
                            }
                            getZipCodeForTypedLocationSearch(latitude, longitude);
                        }
                        inNoLocationInitialMapMovement = false;
                        inCurrentLocationMapMovement = false;
                        inGeneralLocationClickMapMovement = false;
                    }
                }
            }
        });

        runPageSetupTasks();
    }

    protected abstract void onFatalError();

    /**
     * Starts a fresh reverse geocode with the retry counter at zero. Retries in getZipFromLatLong
     * keep counting without resetting it.
     */
    protected void getZipCodeForTypedLocationSearch(final double latitude, final double longitude) {
        geocodeAttempts = 0;
        getZipFromLatLong(latitude, longitude);
    }

    /**
     * Cancels earlier geocode requests first, so only the latest coordinates can produce results.
     * On start it switches to typed mode, shows the spinner at MED and hides the list, the empty
     * message, the count and the keyboard.
     */
    private void getZipFromLatLong(final double latitude, final double longitude) {
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        GoogleGeocodeClient.getAddress(getActivity(), latitude, longitude,
                new PelvizoAsyncCallback<GeocodeResult, Exception>() {
                    @Override
                    public void start() {
                        switchLocationListToTyped();
                        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                        locationsList.setVisibility(View.GONE);
                        locationsProgress.setVisibility(View.VISIBLE);
                        locationNotFoundWrapper.setVisibility(View.GONE);
                        mDealerCount.setVisibility(View.GONE);
                        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                    }

                    @Override
                    public void success(GeocodeResult geocodeResult) {
                        String zipCode = null;
                        String city = null;
                        String state = null;
                        TypedLocationSearchParameters searchParams = null;

                        // Scans every address component. A postal_code component creates the
                        // search parameters, so the last one found wins. locality gives the city.
                        // Any component typed political overwrites state, so state holds the last
                        // such short name.
                        for (GoogleMapsAPI.AddressComponent addressComponent :
                                geocodeResult.getAddress_components()) {
                            if (addressComponent.getTypes().contains("postal_code")) {
                                searchParams = new TypedLocationSearchParameters();
                                zipCode = addressComponent.getShortName();
                                searchParams.setZipCode(zipCode);
                                searchParams.setLatitude(latitude);
                                searchParams.setLongitude(longitude);
                            }

                            if (addressComponent.getTypes().contains("locality")) {
                                city = addressComponent.getShortName();
                            }

                            if (addressComponent.getTypes().contains("political")) {
                                state = addressComponent.getShortName();
                            }
                        }

                        // Sets the name only when it was cleared. With city "A" and state "B" the
                        // entry shows "A, B"; if either is missing, a generic label is shown.
                        if (TextUtils.isEmpty(lastTypedLocationSearchLocationName)) {
                            if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(state)) {
                                lastTypedLocationSearchLocationName = city + ", " + state;
                            } else {
                                lastTypedLocationSearchLocationName = "Current map location";
                            }
                            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                        }

                        // No postal code means no parameters were created, so the search is
                        // skipped and the empty result is shown.
                        if (searchParams != null) {
                            runTypedLocationSearch(searchParams);
                        } else {
                            couldNotGetZip();
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        // The first failure sets the counter to 1 and retries, as do 2 and 3; the
                        // fourth failure makes it 4, which exceeds 3, so it gives up after four
                        // requests in all.
                        geocodeAttempts++;
                        if (geocodeAttempts > MAX_GEOCODE_ATTEMPTS) {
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

    protected abstract void runTypedLocationSearch(TypedLocationSearchParameters searchParameters);

    /**
     * Drops the typed results and switches to typed mode. With no typed locations there, the list
     * is hidden and the not-found message shown.
     */
    private void couldNotGetZip() {
        locationsProgress.setVisibility(View.GONE);
        locationsAdapter.setTypedLocations(null, null);
        mDealerCount.setVisibility(View.GONE);
        switchLocationListToTyped();
    }

    /**
     * Carries one reverse-geocode result to runTypedLocationSearch. It is only created once a
     * postal code is found, so the zip code, latitude and longitude are all set together.
     */
    public static class TypedLocationSearchParameters {
        double latitude;
        double longitude;
        String zipCode;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getZipCode() {
            return zipCode;
        }

        public void setZipCode(String zipCode) {
            this.zipCode = zipCode;
        }
    }

    /**
     * Removes each marker from the map, skipping null entries, then empties both lookup maps so no
     * stale marker can match a click.
     */
    protected synchronized void removeAllMapMarkers() {
        if (!markersByLocationId.isEmpty()) {
            for (String locationId : markersByLocationId.keySet()) {
                Marker marker = markersByLocationId.get(locationId);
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

    /**
     * Every camera move through here clears the markers, so callers must add the markers they want
     * afterwards. The move is instant, not animated. scrollBlocked true locks scroll and zoom
     * gestures; false unlocks them. It does nothing until the map is ready.
     */
    protected synchronized void moveMapToPosition(boolean scrollBlocked, float zoom, double lat, double lng) {
        if (map == null) {
            return;
        }
        removeAllMapMarkers();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lng), zoom));

        if (scrollBlocked) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
        } else {
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
        }
    }

    /**
     * With a known location, centres the map at search zoom and labels the search with the
     * current-location title, which setSearchEntryTextSafe shows as a hint. The camera idle that
     * follows then runs the search.
     */
    protected void moveMapToCurrentLocation() {
        if (map == null) {
            return;
        }
        if (lastKnownDeviceLocation != null) {
            inCurrentLocationMapMovement = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(lastKnownDeviceLocation.getLatitude(),
                            lastKnownDeviceLocation.getLongitude()),
                    DEFAULT_SEARCH_ZOOM));

            lastTypedLocationSearchLocationName =
                    getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            switchLocationListToTyped();
        } else {
            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.AccidentReport_Error_Title,
                    R.string.App_Error_CantFindCurrentLocation,
                    R.string.App_Button_Retry, R.string.App_Button_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry reads the last location again and calls this method again,
                            // which shows the same dialog if it is still null. Revoked permission
                            // ends in onFatalError.
                            try {
                                lastKnownDeviceLocation =
                                        LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                moveMapToCurrentLocation();
                            } catch (SecurityException e) {
                                log("Location permissions revoked");
                                onFatalError();
                            }
                            dialogInterface.dismiss();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
        }
    }

    /**
     * The close button appears only when a previous search location exists to return to. With no
     * predictions, the not-found message appears only when the entry has text, so an empty field
     * shows a blank list.
     */
    protected synchronized void switchLocationListToGeneral() {
        if (lastTypedLocationSearchLocation != null) {
            locationGeneralSearchCloseButton.setVisibility(View.VISIBLE);
        } else {
            locationGeneralSearchCloseButton.setVisibility(View.GONE);
        }

        locationsAdapter.switchToGeneralLocationsMode();
        if (locationsAdapter.getGeneralLocations() == null ||
                locationsAdapter.getGeneralLocations().size() <= 0) {
            locationsList.setVisibility(View.GONE);
            if (locationsSearchEntry.getText().length() > 0) {
                locationNotFoundWrapper.setVisibility(View.VISIBLE);
            } else {
                locationNotFoundWrapper.setVisibility(View.GONE);
                mDealerCount.setVisibility(View.GONE);
            }
        } else {
            locationsList.setVisibility(View.VISIBLE);
            locationNotFoundWrapper.setVisibility(View.GONE);
            mDealerCount.setVisibility(View.GONE);
        }

    }

    /**
     * Typed mode never shows the close button. The dealer count becomes visible only when there
     * are typed results; with none, the list is hidden and the not-found message shown.
     */
    protected synchronized void switchLocationListToTyped() {
        Log.d("switchLocation","called");
        locationGeneralSearchCloseButton.setVisibility(View.GONE);

        locationsAdapter.switchToTypedLocationsMode(shouldUseFilteredTypedLocations());

        if (locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) == null ||
                locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() <= 0) {
            locationsList.setVisibility(View.GONE);
            locationNotFoundWrapper.setVisibility(View.VISIBLE);
        } else {
            locationsList.setVisibility(View.VISIBLE);
            locationNotFoundWrapper.setVisibility(View.GONE);
            mDealerCount.setVisibility(View.VISIBLE);
        }
    }

    protected abstract void addTypedLocationsToMap(ArrayList<? extends PelvizoLocationInterface> typedLocations);

    /**
     * Remembers the location, shows its title and city/state, and adds a distance only when a
     * device location is available; otherwise it passes an empty string. The subclass fills the
     * rest from the id and sequence.
     */
    protected void showDetailsSheet(final PelvizoLocationInterface typedLocation, boolean animate) {
        lastTypedLocationDetailsViewed = typedLocation;
        goToCurrentLocationButton.setVisibility(View.GONE);

        detailsSheet.setLocationTitle(typedLocation.getLocationTitle());

        String locationDistance = "";
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            locationDistance = typedLocation.getLocationDistanceMiles(
                    lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
        }

        detailsSheet.setLocationAndDistance(
                typedLocation.getCityStateString(), locationDistance);

        fillTypedLocationDetails(typedLocation.getLocationId(),typedLocation.getDealerLocationSequence());

        // The list drops to MIN. Details go to MED only if hidden, so a details sheet already open
        // keeps its position.
        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animate);

        if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE) {
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        }

        // Locks the map on the location at detail zoom. Because moveMapToPosition clears all
        // markers, only this location's marker is added back.
        moveMapToPosition(true, LOCATION_DETAIL_ZOOM,
                typedLocation.getLocationLatitude(), typedLocation.getLocationLongitude());
        ArrayList<PelvizoLocationInterface> typedLocations = new ArrayList<>();
        typedLocations.add(typedLocation);
        addTypedLocationsToMap(typedLocations);
    }

    protected abstract void fillTypedLocationDetails(String locationId,String locationSequence);

    protected void showOSSBadge(boolean badge){

        detailsSheet.showOSSBadge(badge);

    }

    /**
     * Hides details, then picks the first case that applies. A remembered search position and zoom
     * restores that view in typed mode. Otherwise a device location centres the map there under
     * the current-location label. Otherwise the map goes to the default view with the sheet at
     * MIN, in general mode, with the no-location flag set so camera idle does not search.
     */
    protected void showLocationsSheet(boolean animate) {
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            goToCurrentLocationButton.setVisibility(View.VISIBLE);
        } else {
            goToCurrentLocationButton.setVisibility(View.GONE);
        }

        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);

        if(lastTypedLocationSearchLocation != null && lastTypedLocationSearchZoom != 0.0f) {
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false, lastTypedLocationSearchZoom,
                    lastTypedLocationSearchLocation.latitude,
                    lastTypedLocationSearchLocation.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        } else if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false,  DEFAULT_SEARCH_ZOOM,
                    lastKnownDeviceLocation.getLatitude(),
                    lastKnownDeviceLocation.getLongitude());
            lastTypedLocationSearchLocationName =
                    getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        } else {
            switchLocationListToGeneral();
            inNoLocationInitialMapMovement = true;
            moveMapToPosition(false, DEFAULT_LOCATION_ZOOM,
                    DEFAULT_LOCATION.latitude, DEFAULT_LOCATION.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animate);
        }
    }

    protected abstract void cancelSearch();

    public interface OssLocationSearchCallback {
        void openSelectVehicleViaDealerListing(PelvizoDealer dealer);
    }

    /**
     * An empty query clears predictions and shows the empty general list without any request.
     * Every callback checks that the fragment is still added and the activity not finishing before
     * touching views.
     */
    private void getAutocompleteResults(final String query, boolean isDealerSearch) {
        if (TextUtils.isEmpty(query)) {
            locationsAdapter.setGeneralLocations(null);
            mDealerCount.setVisibility(View.GONE);
            switchLocationListToGeneral();
            return;
        }
        GooglePlacesClient.getAutoCompletePredictionSdk(getContext(),
                query, isDealerSearch, googleApiClient,
                new PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception>() {
                    @Override
                    public void start() {
                        if(isAdded() && !getActivity().isFinishing()){
                            if(locationsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_MIN){
                                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                            }

                            switchLocationListToGeneral();

                            if (locationsAdapter.getGeneralLocations() == null ||
                                    locationsAdapter.getGeneralLocations().size() <= 0) {
                                locationsList.setVisibility(View.GONE);
                                locationsProgress.setVisibility(View.VISIBLE);
                                locationNotFoundWrapper.setVisibility(View.GONE);
                                mDealerCount.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void success(ArrayList<AutocompletePrediction> generalLocations) {
                        if(isAdded() && !getActivity().isFinishing()){
                            locationsProgress.setVisibility(View.GONE);
                            locationsAdapter.setGeneralLocations(generalLocations);

                            // Shows the number of predictions returned next to the label and makes
                            // the count visible.
                            mDealerCount.setText(String.format(Locale.US, "%d %s", generalLocations.size(), " Dealer Near"));
                            mDealerCount.setVisibility(View.VISIBLE);
                            switchLocationListToGeneral();
                        }
                    }

                    @Override
                    public void failure(Exception error) {
                        if(isAdded() && !getActivity().isFinishing()){
                            locationsProgress.setVisibility(View.GONE);
                            locationsAdapter.setGeneralLocations(null);
                            mDealerCount.setVisibility(View.GONE);
                            switchLocationListToGeneral();
                        }
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    /**
     * Looks up the picked prediction's place, moves the camera to the first returned Place at
     * search zoom and reverse-geocodes that point. The camera idle that follows may geocode the
     * same centre again. Each geocode first cancels any pending request, so at most one result
     * remains.
     */
    private void getPlaceCoordsForTypedLocationSearch(AutocompletePrediction generalLocation) {

        GooglePlacesClient.getDetailsForPlaceSdk(getContext(), generalLocation.getPlaceId(),
                googleApiClient,
                new PelvizoAsyncCallback<ArrayList<Place>, Exception>() {
                    @Override
                    public void start() {
                        if(isAdded() && !getActivity().isFinishing()){
                            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);

                            switchLocationListToTyped();

                            locationsList.setVisibility(View.GONE);
                            locationsProgress.setVisibility(View.VISIBLE);
                            locationNotFoundWrapper.setVisibility(View.GONE);
                            mDealerCount.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void success(ArrayList<Place> places) {
                        if(isAdded() && !getActivity().isFinishing()){
                            inNoLocationInitialMapMovement = false;
                            Place place = places.get(0);
                            LatLng latLng = place.getLatLng();
                            moveMapToPosition(false, DEFAULT_SEARCH_ZOOM,
                                    latLng.latitude, latLng.longitude);
                            getZipCodeForTypedLocationSearch(latLng.latitude, latLng.longitude);
                        }
                    }

                    @Override
                    public void failure(Exception e) {
                        // A failed place lookup ends the same way as a failed geocode: empty typed
                        // results.
                        if(isAdded() && !getActivity().isFinishing()){
                            couldNotGetZip();
                        }
                    }

                    @Override
                    public void complete() {

                    }
                });
    }
}
