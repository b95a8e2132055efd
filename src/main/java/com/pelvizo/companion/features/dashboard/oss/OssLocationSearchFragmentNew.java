/*
 * Runs an abstract dealer-search screen built from a Google map, a multi-position list sheet and a
 * location-details sheet. Typed text is sent to Places autocomplete and the predictions are shown
 * in the general list. Picking a prediction, pressing done, or panning the map in typed mode turns
 * a coordinate into a zip code by reverse geocoding, and that zip code goes to the subclass's
 * runTypedLocationSearch. The Google API client connects in onStart and the map loads
 * asynchronously; each of these ends by calling runPageSetupTasks, which picks the sheet to show
 * from the shared state fields. A set of boolean movement flags tells the camera-idle handler
 * whether a camera move should start a new zip search.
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

import androidx.annotation.NonNull;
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
import com.pelvizo.companion.features.more.dealer.CollisionShopFragment;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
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

/**
 * Must be hosted by YourDealerActivity, which onAttach enforces. Subclasses provide the search
 * itself, marker drawing, details content, filtering and fatal-error handling through the abstract
 * hooks near the end of the class.
 */
public abstract class OssLocationSearchFragmentNew extends PelvizoFragment {
    /**
     * Used as the action name of the analytics event sent when a general prediction is tapped.
     */
    private static final String DEALER_SEARCH = "dealerSearch";

    /**
     * Built only in getZipFromLatLong, and only when a geocode result has a postal_code component.
     * It carries that zip together with the coordinate that was geocoded, not a coordinate from
     * the result, and is passed to runTypedLocationSearch.
     */
    public static class TypedLocationSearchParameters {

        double latitude;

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

        /**
         * These fields are package-private and declared after their accessors, so the accessors
         * are the only way subclasses outside the package can reach them.
         */
        double longitude;
        String zipCode;

    }

    // argument telling whether location permissions have been granted
    public static final String ARG_LOCATION_PERMISSIONS_GRANTED = "location_search_arg_location_permissions_granted";

    // defaults
    public static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864);
    /**
     * Zoom 9 is used when centring a search on one point: the device location or a selected place.
     */
    public static final float DEFAULT_SEARCH_ZOOM = 9f;
    /**
     * Zoom 3.2 is the wide default view that showLocationsSheet uses when there is neither a saved
     * typed search nor a device location.
     */
    public static final float DEFAULT_LOCATION_ZOOM = 3.2f;
    /**
     * Zoom 14 is used by showDetailsSheet to focus on a single location while map gestures are
     * locked.
     */
    public static final float LOCATION_DETAIL_ZOOM = 14f;

    // number of retries for geocode API lat/long -> zip conversion
    private static final int MAX_GEOCODE_ATTEMPTS = 3;


    // radius for typed location search
    public static final int TYPED_LOCATION_SEARCH_RADIUS = 50;

    // view components
    protected PositionTrackingRecyclerView locationsList;
    /**
     * Visible only in general mode, and only when lastTypedLocationSearchLocation is set, so the
     * user can go back to the earlier typed results.
     */
    protected TextView locationGeneralSearchCloseButton;
    protected CustomFontEditText locationsSearchEntry;
    /**
     * Header shown with typed results or after an autocomplete success, and hidden whenever the
     * list is loading, empty or cleared.
     */
    protected CustomFontTextView mDealerCount;
    protected LinearLayout locationNotFoundWrapper;
    protected CustomFontTextView locationNotFoundBodyText;
    protected ActionSheetLocationDetails detailsSheet;
    protected ActionSheetMultiPosition locationsSheet;
    /**
     * Progress container that replaces the list while a Places or geocode request is in flight.
     */
    protected View locationsProgress;
    protected GoogleMap map;
    /**
     * Reverse lookup used by the marker click listener to turn a tapped Marker into a location id.
     * It is paired with markersByLocationId, and removeAllMapMarkers clears both together so they
     * stay in step.
     */
    protected ArrayMap<Marker, String> locationIdsByMarker;
    protected ArrayMap<String, Marker> markersByLocationId;
    protected SupportMapFragment mapFragment;
    protected ImageView goToCurrentLocationButton;
    /**
     * Consumes every touch while visible. It is shown when either sheet reaches its max position,
     * so the map behind a full-height sheet cannot be panned.
     */
    protected View mapBlocker;

    // state management
    protected int currentLocationsSheetPosition;
    /**
     * Starts at 0, which is SHEET_GONE. runPageSetupTasks reads it to decide whether to reopen the
     * details sheet after setup.
     */
    protected int currentDetailsSheetPosition;
    /**
     * When set, and when lastTypedLocationSearchZoom is nonzero, showLocationsSheet returns the
     * map to this point instead of the device location. It also controls whether the general-list
     * close button appears.
     */
    protected LatLng lastTypedLocationSearchLocation;
    /**
     * Raised by setSearchEntryTextSafe around programmatic text changes, so the TextWatcher does
     * not start an autocomplete query for text the code wrote itself.
     */
    protected boolean blockAutoLocationSearch;
    protected float lastTypedLocationSearchZoom;
    /**
     * Label shown in the search box. The camera-idle handler clears it unless a prediction click
     * caused the move; an empty label then makes geocode success fill it with "city, county" text
     * or a fallback.
     */
    protected String lastTypedLocationSearchLocationName;
    /**
     * Read from the fragment arguments (false when the argument is absent). It is turned off if
     * reading the last location throws SecurityException.
     */
    protected boolean locationServicesEnabled;
    /**
     * Remembered by showDetailsSheet so runPageSetupTasks can reopen the same details after the
     * client reconnects or the map reloads.
     */
    protected PelvizoLocationInterface lastTypedLocationDetailsViewed;

    // services
    protected GoogleApiClient googleApiClient;
    /**
     * May be null. It is cleared when the client is suspended or fails, and getLastLocation itself
     * may return null, so every use checks it.
     */
    protected Location lastKnownDeviceLocation;

    // list items
    protected OssLocationListAdapter locationsAdapter;

    /**
     * Set in onAttach. It provides the fragment manager for the collision-shop lookup and also
     * serves as the OssLocationSearchListener callback.
     */
    public YourDealerActivity activity;
    /**
     * True when a collision-shop fragment is already added in the host. It only changes the
     * pageName sent with the prediction-click analytics event.
     */
    private boolean mFragmentType = false;
    OssLocationSearchListener callback;

    /**
     * Turns a host of the wrong type into a ClassCastException with a clear message, so the
     * failure shows at attach time and not at the first callback.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (YourDealerActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    /**
     * Builds the API client but does not connect it; onStart connects it and onStop disconnects
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The marker maps are created here, before any view exists, so removeAllMapMarkers can run
        // as soon as the map is ready.
        markersByLocationId = new ArrayMap<>();
        locationIdsByMarker = new ArrayMap<>();

        if (getArguments() != null) {
            locationServicesEnabled = getArguments().getBoolean(ARG_LOCATION_PERMISSIONS_GRANTED, false);
        }

        // Location Services client. Connecting leads either to onConnected, which reads the
        // location and sets up the page, or to the error dialog through the suspended or failed
        // listeners.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        try {
                            // getLastLocation can return null with no error, so the subclass hook
                            // onDeviceLocationAcquired runs even when no location is known.
                            lastKnownDeviceLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            onDeviceLocationAcquired();
                        } catch (SecurityException e) {
                            log("Location permissions revoked");
                            locationServicesEnabled = false;
                        }
                        // Runs after the location read, so showLocationsSheet sees
                        // lastKnownDeviceLocation. onMapReadySetup also calls this, and whichever
                        // of the two finishes last lays out the page with the fullest state.
                        runPageSetupTasks();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        log("google api client connection suspended");
                        // The cached location is dropped so later checks treat the device location
                        // as unknown until a reconnect.
                        lastKnownDeviceLocation = null;
                        showGoogleApiError();
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        log("google api client connection failed");
                        lastKnownDeviceLocation = null;
                        showGoogleApiError();
                    }
                })
                .build();


    }

    /**
     * Retry calls connect() again, which on success re-enters onConnected. Ok continues without
     * location by running page setup directly.
     */
    private void showGoogleApiError() {
        AlertDialogUtil.showDefaultDialog(getActivity(), R.string.App_Error_Title, R.string.GoogleApi_Error_CantConnectClient_Body, R.string.App_Button_Retry, R.string.App_Button_Ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        googleApiClient.connect();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runPageSetupTasks();
                        dialog.dismiss();
                    }
                });

    }

    @Override
    public void onStart() {
        // Connecting here pairs with the disconnect in onStop, so the client is only connected
        // while the fragment is started.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        // Besides disconnecting, pending geocode and Places requests are cancelled, which keeps
        // their callbacks from touching views after the fragment stops.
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
     * Order matters here: both sheets are configured before setupMap, so the views and the adapter
     * already exist when the map-ready callback runs runPageSetupTasks.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // init map
        mapFragment = new SupportMapFragment();
        // The map fragment is added as a child fragment into the layout container. The GoogleMap
        // itself arrives later through getMapAsync in setupMap.
        getChildFragmentManager().beginTransaction().add(R.id.location_search_map_fragment, mapFragment).commit();
        goToCurrentLocationButton = (ImageView) view.findViewById(R.id.location_search_map_button);
        goToCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMapToCurrentLocation();
            }
        });

        // This assignment compiles only because YourDealerActivity implements
        // OssLocationSearchListener; book-now navigation goes through it.
        callback  = activity;
        // init map blocker
        mapBlocker = view.findViewById(R.id.location_search_map_blocker);
        // Returning true swallows the event, which is how the blocker stops the map from being
        // dragged while it is visible.
        mapBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // configure locations sheet
        locationsSheet = (ActionSheetMultiPosition) view.findViewById(R.id.location_search_action_sheet_locations);
        // Sheet positions are 0 gone, 1 min, 2 medium and 3 max (ActionSheetMultiPosition.SHEET_GONE
        // to SHEET_MAX).
        locationsSheet.setPositionListener(new ActionSheetMultiPosition.Listener() {
            @Override
            public void ActionSheetOnPositionGone() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_GONE;
            }

            // At min or medium the map is usable again. The current-location button comes back
            // only when there is both permission and a cached location.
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

            // At full height the sheet covers the map, so the location button is hidden and the
            // blocker takes touches.
            @Override
            public void ActionSheetOnPositionMax() {
                currentLocationsSheetPosition = ActionSheetMultiPosition.SHEET_MAX;
                goToCurrentLocationButton.setVisibility(View.GONE);
                mapBlocker.setVisibility(View.VISIBLE);
            }
        });
        // Runs after the position listener is installed, so any position change made during setup
        // is already tracked.
        setupLocationsSheet();


        // configure detail sheet
        detailsSheet = (ActionSheetLocationDetails) view.findViewById(R.id.action_sheet_dealer_detail_for_coupon);

        // Closing the details sheet brings back the locations sheet. showLocationsSheet also moves
        // the map back to the last search or the device location.
        detailsSheet.setDismissListener(new ActionSheetLocationDetails.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                showLocationsSheet(true);
            }
        });

        // Unlike the locations sheet, this one only toggles the blocker. Leaving max in any
        // direction hides the blocker, even if the locations sheet is still at max.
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


        // configure map
        setupMap();


        // Finds the collision-shop fragment by its tag in the activity's fragment manager. The
        // result only selects the analytics pageName in onGeneralLocationClicked.
        CollisionShopFragment collisionShopFragment = (CollisionShopFragment) activity.fragmentManager.findFragmentByTag("fragment_certified_shop");
        if (collisionShopFragment != null && collisionShopFragment.isAdded()) {
            mFragmentType = true;
        }
    }

    /**
     * Reopens the details sheet only if it was not gone and a location had been viewed; in every
     * other case it shows the locations sheet. Both paths run without animation because this is
     * page setup, not a user action.
     */
    protected void runPageSetupTasks() {
        // when location page loads, either show details page or locations page based on last viewed state
        if (currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE && lastTypedLocationDetailsViewed != null) {
            showDetailsSheet(lastTypedLocationDetailsViewed, false);
        } else {
            showLocationsSheet(false);
        }
    }

    // called when the google api client connects and the last device location has been read
    public void onDeviceLocationAcquired() {}

    /**
     * Runs on each view creation. The adapter is created only once, so predictions, typed results
     * and the current list mode carry over when the view is rebuilt.
     */
    protected void setupLocationsSheet() {

        // views
        locationsSheet.showCloseButton(false);
        locationsSheet.setContent(R.layout.oss_search_dealer_list);
        locationsSearchEntry = (CustomFontEditText) locationsSheet.findViewById(R.id.location_search_edit_text);
        locationGeneralSearchCloseButton = (TextView) locationsSheet.findViewById(R.id.location_search_close);
        locationsList = (PositionTrackingRecyclerView) locationsSheet.findViewById(R.id.location_search_list);
        mDealerCount = (CustomFontTextView) locationsSheet.findViewById(R.id.txv_oss_search_dealer_list_header_dealer_count);
        mDealerCount.setVisibility(View.GONE);
        locationNotFoundWrapper = (LinearLayout) locationsSheet.findViewById(R.id.location_search_no_results_found_wrapper);
        locationNotFoundBodyText = (CustomFontTextView) locationsSheet.findViewById(R.id.location_search_no_results_body);
        locationsProgress = locationsSheet.findViewById(R.id.location_search_progress_bar_container);

        locationsSheet.setScrollingChild(locationsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        locationsList.setLayoutManager(layoutManager);
        locationsList.addItemDecoration(new SimpleListDecoration(RecyclerView.VERTICAL, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));

        // events

        locationGeneralSearchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the general list restores the earlier typed label and results, then
                // drops the sheet to medium so the map is visible again.
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                locationsSearchEntry.clearFocus();
                setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                switchLocationListToTyped();
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
            }
        });

        // A new adapter is set to general mode right after creation (see below), so a first visit
        // opens on the autocomplete list.
        if (locationsAdapter == null) {
            locationsAdapter = new OssLocationListAdapter(getContext(), new OssLocationListAdapter.OssLocationListAdapterCallback() {
                @Override
                public void onGeneralLocationClicked(AutocompletePrediction location) {
                    // Sends two analytics calls: a plain action event, then one with globals whose
                    // data carries the chosen prediction text and the pageName chosen by
                    // mFragmentType.
                    AnalyticsUtil.adobeTrackAction(OssLocationSearchFragmentNew.DEALER_SEARCH, "dealerSearch", "default", null);
                    PropsAndEvars pAndE = new PropsAndEvars();
                    pAndE.addBothEvarAndProp("dealerSearch", location.getPrimaryText(null).toString());
                    if (mFragmentType) {
                        pAndE.addBothEvarAndProp("pageName", getString(R.string.find_certified_dealer_list));
                    } else {
                        pAndE.addBothEvarAndProp("pageName",
                                getString(R.string.OSS_Entry_Error_NoPreferredDealer_Button));
                    }
                    AnalyticsUtil.adobeTrackActionWithGlobals("dealerSearch", pAndE);
                    // Set before the map moves, so the camera-idle handler keeps the prediction
                    // text as the label instead of clearing it for geocoding.
                    inGeneralLocationClickMapMovement = true;
                    lastTypedLocationSearchLocationName = location.getPrimaryText(null).toString();
                    setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                    // Continues with the place-details request, which moves the map and starts the
                    // zip lookup for this prediction.
                    getPlaceCoordsForTypedLocationSearch(location);
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }

                @Override
                public void onTypeLocationClicked(final PelvizoLocationInterface location) {
                    // Tapping a typed result opens its details with animation, the same path a
                    // marker tap uses.
                    showDetailsSheet(location, true);
                }

                // Guests go straight to vehicle selection. A signed-in user whose preferred dealer
                // already has this dealer code also goes straight there. Anyone else, including a
                // user with no preferred dealer, first has this dealer saved as preferred and
                // navigates only if that save succeeds.
                @Override
                public void onBookNowClick(final PelvizoDealer dealer) {
                    if(!PelvizoApp.getInstance().getCurrentUser().isGuestUser()) {
                        if(PelvizoApp.getInstance().getCurrentUser().getPreferredDealer() != null) {
                            if(!dealer.getDealerCode().equals(PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getDealerCode())) {
                            makeDealerAsPreferredDealer(dealer);
                            }else {
                                callback.openSelectVehicleViaDealerListing(dealer);
                            }
                        }else {
                            makeDealerAsPreferredDealer(dealer);
                        }
                    }else {
                        callback.openSelectVehicleViaDealerListing(dealer);
                    }
                }

                @Override
                public void onPhoneNumberClick(final String dealerPhoneNumber) {
                    // Confirmation dialog titled null with the number as its message. The first
                    // listener only dismisses; the second starts the call.
                    AlertDialogUtil.showDefaultDialog(getActivity(), null, dealerPhoneNumber, "Cancel", "Call",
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
                                        // Passes a message formatted with the number, which Util
                                        // receives along with the call intent.
                                        Util.makePhoneCallIntent(dealerPhoneNumber, getActivity(),
                                                String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported),
                                                        dealerPhoneNumber), null);
                                    }
                                    dialog.dismiss();
                                }
                            });
                }

                @Override
                public void onGetEstimateClick(String dealerId, String bodyShopId, String locationID) {
                    // Redirect to URL with parameters provided by the method
                    Util.startWebActivity(activity,
                            "https://www.bodyshop.systems/quoteoptions.php?" +
                                    "Customer=" + dealerId +
                                    "&BodyShopID=" + bodyShopId +
                                    "&LocationID=" + locationID +
                                    "&SourceTracker=API_FCA");
                }
            });
            locationsAdapter.switchToGeneralLocationsMode();
        }
        locationsList.setAdapter(locationsAdapter);
        // Restores the mode the adapter was in, so a rebuilt view shows the same list as before.
        if (locationsAdapter.isInGeneralLocationsMode()) {
            switchLocationListToGeneral();
        } else {
            switchLocationListToTyped();
        }

        // search behavior
        locationsSearchEntry.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        locationsSearchEntry.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
        // With DONE as the IME action, pressing the keyboard key reaches
        // locationSearchDeactivationListener, which selects the top prediction.
        locationsSearchEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Focusing the search field expands the sheet to max and shows predictions. Losing focus
        // only hides the keyboard and leaves the list mode unchanged.
        locationsSearchEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    // on tapping search, open up the sheet to max state
                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                    switchLocationListToGeneral();
                } else {
                    // on losing focus, hide keyboard if open
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }
            }
        });

        // clicking on the entry also opens up so behavior is consistent
        locationsSearchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                switchLocationListToGeneral();
            }
        });

        locationsSearchEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Skips text written by setSearchEntryTextSafe, so filling in a label does not
                // start a new autocomplete query.
                if (blockAutoLocationSearch) {
                    return;
                }
                if (charSequence != null && charSequence.length() > 0) {

                    // search as user types
                    if(charSequence.toString().matches("\\d+") && charSequence.length() == 5){
                        getAutocompleteResults(charSequence.toString(),true);
                    }else {
                        getAutocompleteResults(charSequence.toString(),false);
                    }
                } else {
                    // An empty field clears the predictions through the same method, with no
                    // network call.
                    getAutocompleteResults("",false);
                    mDealerCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // if user clears the text with the clear icon, stop any current search and make sure the general search list
        // is displayed
        locationsSearchEntry.setClearTextListener(new CustomFontEditText.ClearTextListener() {
            @Override
            public void onClear() {
                // Clearing the text cancels the subclass search, returns to general mode and hides
                // a progress bar that may still be showing from that search.
                cancelSearch();
                switchLocationListToGeneral();
                locationsProgress.setVisibility(View.GONE);
            }
        });

        // when user taps enter / done we want to autmatically click the first item in the auto-populated list
        // only if the list is populated and we're currently in general locations list mode
        locationsSearchEntry.setOnDeactivatedListener(locationSearchDeactivationListener);
    }

    /**
     * Full-page progress is shown in start and hidden in success, failure and complete. Navigation
     * happens only on success; on failure the user stays on the list with no message.
     */
    private void makeDealerAsPreferredDealer(final PelvizoDealer dealer) {
        PelvizoApp.getInstance().getCurrentUser().setPreferredDealer(getLoggingTag(), dealer, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();

            }

            @Override
            public void success(Void data) {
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
     * Text containing the current-location title is set as the hint, not the text, so the field
     * stays empty and typing starts fresh. The block flag is raised for the whole call, so neither
     * branch starts an autocomplete query.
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

    /**
     * Any action except SEND, in general mode with at least one prediction, hands the first
     * prediction to the adapter's selectGeneralLocation. That is the same as tapping the top
     * entry.
     */
    private CustomFontEditText.DeactivationListener locationSearchDeactivationListener = new CustomFontEditText.DeactivationListener() {
        @Override
        public void onDeactivate(int actionId) {
            if (actionId != EditorInfo.IME_ACTION_SEND) {
                if (locationsAdapter.isInGeneralLocationsMode() && locationsAdapter.getItemCount() > 0) {
                    // auto-click first item on "enter"/"done"
                    AutocompletePrediction topPrediction = locationsAdapter.getGeneralLocations().get(0);
                    locationsAdapter.selectGeneralLocation(topPrediction);
                }
            }
        }
    };

    /**
     * The map is delivered asynchronously. Until then map is null, and every map method returns
     * early.
     */
    private void setupMap() {
        // set up the map
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                onMapReadySetup();
            }
        });
    }

    /**
     * The lint suppression relies on locationServicesEnabled. My-location drawing is turned on
     * only when the arguments reported that the permission was granted.
     */
    @SuppressLint("MissingPermission")
    protected void onMapReadySetup() {
        if (map == null) {
            return;
        }
        map.getUiSettings().setMapToolbarEnabled(false);

        if (locationServicesEnabled) {
            map.setMyLocationEnabled(true);
            // The built-in my-location button is turned off; the fragment's own
            // goToCurrentLocationButton does that job.
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }

        // Returning true consumes the tap when the marker's id matches a typed location and opens
        // its details. Returning false, when there is no list or no match, leaves the tap to the
        // map's default handling.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (locationsAdapter == null || locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) == null || locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() <= 0) {
                    return false;
                }
                for (PelvizoLocationInterface location : locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations())) {
                    // A marker missing from locationIdsByMarker gives null, and
                    // equalsIgnoreCase(null) is false, so such a marker never matches.
                    if (location.getLocationId().equalsIgnoreCase(locationIdsByMarker.get(marker))) {
                        showDetailsSheet(location, true);
                        return true;
                    }
                }
                return false;
            }
        });

        // Set for any reason the camera moves, including the code's own moveCamera calls, so
        // programmatic moves also reach the idle handler.
        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                mapMoved = true;
            }
        });

        // After a move ends, a zip search runs only if the details sheet is gone, the list is in
        // typed mode and the move was not the default wide view. For example, a user pan over
        // typed results clears the label, geocodes the new centre and searches again; in general
        // mode the flag is just reset.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (mapMoved) {
                    double latitude = map.getCameraPosition().target.latitude;
                    double longitude = map.getCameraPosition().target.longitude;
                    mapMoved = false;
                    // on camera idle, get the zip code and list at that location if in location list mode (not details mode)
                    // and not in the initial no location shown state (general latlong, no location )
                    if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE && locationsAdapter != null && !locationsAdapter.isInGeneralLocationsMode() && !inNoLocationInitialMapMovement) {

                        // A prediction click keeps its label. Any other move empties it, so
                        // geocode success writes "city, county" for the new centre.
                        if (!inGeneralLocationClickMapMovement) {
                            lastTypedLocationSearchLocationName = "";
                        }

                        getZipCodeForTypedLocationSearch(latitude, longitude);

                        // The movement flags describe only the move that just finished, so they
                        // are reset here after a search starts.
                        inNoLocationInitialMapMovement = false;
                        inCurrentLocationMapMovement = false;
                        inGeneralLocationClickMapMovement = false;
                    }
                }
            }
        });

        // since map was just reset, re-run page setup tasks
        runPageSetupTasks();
    }

    /**
     * Each flag marks the cause of a pending camera move and is cleared by the idle handler after
     * a search starts. They are package-private so the anonymous listeners and helpers can share
     * them.
     */
    boolean inCurrentLocationMapMovement;
    boolean inGeneralLocationClickMapMovement;
    boolean inNoLocationInitialMapMovement;

    protected boolean mapMoved;

    /**
     * Resets the retry counter, so each new coordinate gets its full set of attempts.
     */
    protected void getZipCodeForTypedLocationSearch(double latitude, double longitude) {
        geocodeAttempts = 0;
        getZipFromLatLong(latitude, longitude);
    }

    private int geocodeAttempts;

    /**
     * Cancels earlier geocode requests first, so older coordinates do not compete with this one.
     * start switches to typed mode at medium height and shows only the progress bar.
     */
    private void getZipFromLatLong(final double latitude, final double longitude) {
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        GoogleGeocodeClient.getAddress(getActivity(), latitude, longitude, new PelvizoAsyncCallback<GeocodeResult, Exception>() {

            @Override
            public void start() {
                // open up locations list to show loading state
                switchLocationListToTyped();
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                locationsList.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);
                mDealerCount.setVisibility(View.GONE);
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
            }

            @Override
            public void success(GeocodeResult data) {
                // parse address results and search if we can get an zip code
                String zipCode = null;
                String city = null;
                String county = null;

                TypedLocationSearchParameters parameters = null;


                // Scans every address component. A postal_code builds the parameters from the
                // coordinate that was geocoded. For city and county, the last component carrying
                // locality or political wins, and one component with both types sets both.
                for (GoogleMapsAPI.AddressComponent addressComponent : data.getAddress_components()) {
                    if (addressComponent.getTypes().contains("postal_code")) {

                        parameters = new TypedLocationSearchParameters();

                        zipCode = addressComponent.getShortName();
                        parameters.setZipCode(zipCode);

                        parameters.setLatitude(latitude);
                        parameters.setLongitude(longitude);

                    }
                    if (addressComponent.getTypes().contains("locality")) {
                        city = addressComponent.getShortName();
                    }
                    if (addressComponent.getTypes().contains("political")) {
                        county = addressComponent.getShortName();
                    }
                }

                // if we're not making the search box say "current location" or "sucessful search string"
                // replace it with city/state context
                if (TextUtils.isEmpty(lastTypedLocationSearchLocationName)) {
                    if (!TextUtils.isEmpty(city) && !TextUtils.isEmpty(county)) {
                        lastTypedLocationSearchLocationName = city + ", " + county;
                    } else {
                        lastTypedLocationSearchLocationName = "Current map location";
                    }
                    setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                }

                // run the location search if a zip code was found
                if (parameters != null) {
                    runTypedLocationSearch(parameters);
                } else {
                    couldNotGetZip();
                }
            }

            @Override
            public void failure(Exception e) {

                // retry up to X number of times
                geocodeAttempts++;
                if (geocodeAttempts > MAX_GEOCODE_ATTEMPTS) {
                    couldNotGetZip();
                } else {
                    getZipFromLatLong(latitude, longitude);
                }
            }

            @Override
            public void complete() {
                // no-op
            }
        });

    }

    /**
     * Setting the typed locations to null makes switchLocationListToTyped hide the list and show
     * the not-found wrapper.
     */
    private void couldNotGetZip() {

        // show locations list and display "no results found"
        locationsProgress.setVisibility(View.GONE);
        locationsAdapter.setTypedLocations(null,null);
        mDealerCount.setVisibility(View.GONE);
        switchLocationListToTyped();

    }

    // clear existing markers from the map
    protected synchronized void removeAllMapMarkers() {

        // check if exisitng has any list it will be cleared up
        if (!markersByLocationId.isEmpty()) {
            // Removes each marker from the map and skips null entries. Both maps are then cleared,
            // so no stale marker can match in the click listener.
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
     * Moves without animation and first clears every marker, so callers have to draw markers after
     * this. lockUpdates true, as used for the details view, disables scroll and zoom gestures;
     * false enables them again.
     */
    protected synchronized void moveMapToPosition(boolean lockUpdates, float zoom, double lat, double lng) {

        if (map == null) {
            return;
        }
        // moving to a new location, clear markers
        removeAllMapMarkers();

        // This move fires the camera listeners, so in typed mode the idle handler may start a zip
        // search for the new centre.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
        if (lockUpdates) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
        } else {
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
        }
    }

    /**
     * With a cached location, it centres the map at search zoom, shows the current-location label
     * and switches to typed mode; the camera idle that follows runs the search. Without one, it
     * offers a retry that reads the location again and calls this method again, or calls
     * onFatalError if permission has been revoked.
     */
    protected void moveMapToCurrentLocation() {
        if (map == null) {
            return;
        }
        // if we have current location, don't render any parameters and set text to "your current location"
        if (lastKnownDeviceLocation != null) {

            inCurrentLocationMapMovement = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude()), DEFAULT_SEARCH_ZOOM));
            lastTypedLocationSearchLocationName = getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            switchLocationListToTyped();

        } else {
            // no lat/long, just error out
            // offer to retry
            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.AccidentReport_Error_Title,
                    R.string.App_Error_CantFindCurrentLocation,
                    R.string.App_Button_Retry, R.string.App_Button_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                lastKnownDeviceLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                                moveMapToCurrentLocation();
                            } catch (SecurityException e) {
                                log("Location permissions revoked");
                                onFatalError();
                            }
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
    }


    // called when location permissions have been revoked
    protected abstract void onFatalError();

    // switch between typed and general location lists
    protected synchronized void switchLocationListToGeneral() {
        // The close button is offered only when there is a typed search to go back to. With no
        // predictions, the not-found message shows only if the user has typed something; an empty
        // field shows neither list nor message.
        if (lastTypedLocationSearchLocation != null) {
            locationGeneralSearchCloseButton.setVisibility(View.VISIBLE);
        } else {
            locationGeneralSearchCloseButton.setVisibility(View.GONE);
        }
        locationsAdapter.switchToGeneralLocationsMode();
        if (locationsAdapter.getGeneralLocations() == null || locationsAdapter.getGeneralLocations().size() <= 0) {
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
     * Chooses which of the adapter's typed lists, filtered or unfiltered, is shown and searched by
     * marker taps. It is asked each time, so its answer can change between calls.
     */
    protected abstract boolean shouldUseFilteredTypedLocations();

    /**
     * Typed mode shows the dealer count only when results exist. With a null or empty list, it
     * shows the not-found wrapper instead.
     */
    protected synchronized void switchLocationListToTyped() {
        Log.d("switchLocation","called");
        locationGeneralSearchCloseButton.setVisibility(View.GONE);
        locationsAdapter.switchToTypedLocationsMode(shouldUseFilteredTypedLocations());
        if (locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) == null || locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() <= 0) {
            locationsList.setVisibility(View.GONE);
            locationNotFoundWrapper.setVisibility(View.VISIBLE);
        } else {
            locationsList.setVisibility(View.VISIBLE);
            locationNotFoundWrapper.setVisibility(View.GONE);
            mDealerCount.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Called only from geocode success, with the zip code and the geocoded coordinate. The
     * subclass runs the dealer search and fills the typed list.
     */
    protected abstract void runTypedLocationSearch(TypedLocationSearchParameters parameters);

    // show the details sheet and plots the marker on the map
    protected void showDetailsSheet(PelvizoLocationInterface location, boolean animate) {
        // Records the location so it can be restored, shows its title, and adds a distance only
        // when a device location is known. It then drops the list to min, locks the map at detail
        // zoom on the location, and draws only this one marker; the move has already cleared the
        // others.
        lastTypedLocationDetailsViewed = location;
        goToCurrentLocationButton.setVisibility(View.GONE);

        detailsSheet.setLocationTitle(location.getLocationTitle());
        String distance = "";
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            distance = location.getLocationDistanceMiles(lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
        }
        detailsSheet.setLocationAndDistance(location.getCityStateString(), distance);
        fillTypedLocationDetails(location.getLocationId(), location.getDealerLocationSequence());
        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animate);
        // Only a gone sheet is raised to medium, so a details sheet already at min or max keeps
        // its height when another location is picked.
        if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE) {
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        }
        moveMapToPosition(true, LOCATION_DETAIL_ZOOM, location.getLocationLatitude(), location.getLocationLongitude());
        ArrayList<PelvizoLocationInterface> renderLocations = new ArrayList<>();
        renderLocations.add(location);
        addTypedLocationsToMap(renderLocations);
    }

    /**
     * Receives the selected location's id and dealer sequence. The subclass fills the details
     * sheet's content.
     */
    protected abstract void fillTypedLocationDetails(String locationId, String sequence);

    /**
     * Layout set as the details sheet's content by setupDetailsSheet.
     */
    protected abstract int getDetailsSheetLayout();

    /**
     * Called when the user clears the search text, to stop whatever search the subclass has
     * running.
     */
    protected abstract void cancelSearch();

    /**
     * Called by showDetailsSheet with a one-item list after the map move has removed all markers.
     */
    protected abstract void addTypedLocationsToMap(ArrayList<PelvizoLocationInterface> locations);


    protected void showOSSBadge(boolean show) {
        detailsSheet.showOSSBadge(show);
    }

    /**
     * Three cases in order: a saved typed search restores its centre and zoom; otherwise a known
     * device location centres there at zoom 9 with the current-location label; otherwise the
     * general list opens over the wide default view at min height. The first two clear the
     * no-location flag, and the last sets it so the following camera idle starts no search.
     */
    protected void showLocationsSheet(boolean animate) {
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            // if location permissions granted and current lat/long cached, enable button to go back to current location
            goToCurrentLocationButton.setVisibility(View.VISIBLE);
        } else {
            goToCurrentLocationButton.setVisibility(View.GONE);
        }

        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animate);
        if (lastTypedLocationSearchLocation != null && lastTypedLocationSearchZoom != 0) {

            // existing typed location search
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false, lastTypedLocationSearchZoom, lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);

        } else if (locationServicesEnabled && lastKnownDeviceLocation != null) {

            inNoLocationInitialMapMovement = false;
            // current location available
            switchLocationListToTyped();
            moveMapToPosition(false, DEFAULT_SEARCH_ZOOM, lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
            lastTypedLocationSearchLocationName = getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animate);
        } else {
            // no location, open up general locations and center map on US
            switchLocationListToGeneral();
            inNoLocationInitialMapMovement = true;
            moveMapToPosition(false, DEFAULT_LOCATION_ZOOM, DEFAULT_LOCATION.latitude, DEFAULT_LOCATION.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animate);
        }

    }

    /**
     * Empty input clears the predictions with no request. Any other input goes to Places with the
     * zip flag. Every callback first checks that the fragment is still attached and the activity
     * is not finishing, because the reply can arrive late.
     */
    private void getAutocompleteResults(String query, boolean isZipcode) {

        // no query
        if (TextUtils.isEmpty(query)) {

            locationsAdapter.setGeneralLocations(null);
            mDealerCount.setVisibility(View.GONE);
            switchLocationListToGeneral();

        } else {

            // API query
            GooglePlacesClient.getAutoCompletePredictionSdk(getContext(), query, isZipcode,googleApiClient, new PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception>() {
                @Override
                public void start() {
                    if (!isAdded() || getActivity().isFinishing()) {
                        return;
                    }
                    // A sheet at min is raised to medium so predictions are visible. A sheet at
                    // max stays put so the keyboard layout does not jump.
                    if (locationsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_MIN) {
                        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                    }
                    switchLocationListToGeneral();
                    // Progress replaces the list only when no earlier predictions exist. Otherwise
                    // the old list stays on screen until the new one arrives.
                    if (locationsAdapter.getGeneralLocations() == null || locationsAdapter.getGeneralLocations().size() <= 0) {
                        locationsList.setVisibility(View.GONE);
                        locationsProgress.setVisibility(View.VISIBLE);
                        locationNotFoundWrapper.setVisibility(View.GONE);
                        mDealerCount.setVisibility(View.GONE);
                    }
                }

                @Override
                public void success(ArrayList<AutocompletePrediction> data) {

                    if (!isAdded() || getActivity().isFinishing()) {
                        return;
                    }
                    locationsProgress.setVisibility(View.GONE);
                    locationsAdapter.setGeneralLocations(data);
                    // found results, set count and show list
                    mDealerCount.setText(String.format(Locale.US, "%d %s", data.size(), " Dealer Near"));
                    mDealerCount.setVisibility(View.VISIBLE);
                    switchLocationListToGeneral();

                }

                @Override
                public void failure(Exception e) {

                    if (!isAdded() || getActivity().isFinishing()) {
                        return;
                    }
                    locationsProgress.setVisibility(View.GONE);
                    // On failure the predictions are cleared, so general mode shows its not-found
                    // message for the typed text.
                    locationsAdapter.setGeneralLocations(null);
                    mDealerCount.setVisibility(View.GONE);
                    // general locations mode will show "not found or not connected"
                    switchLocationListToGeneral();

                }

                @Override
                public void complete() {
                    // nop
                }
            });
        }

    }


    /**
     * Resolves the chosen prediction to coordinates, moves the map there unlocked at search zoom,
     * and starts the zip lookup directly. The lifecycle guard is the same as in the autocomplete
     * callbacks.
     */
    private void getPlaceCoordsForTypedLocationSearch(AutocompletePrediction location) {
        GooglePlacesClient.getDetailsForPlaceSdk(getContext(), location.getPlaceId(),googleApiClient, new PelvizoAsyncCallback<ArrayList<Place>, Exception>() {
            @Override
            public void start() {
                if (!isAdded() || getActivity().isFinishing()) {
                    return;
                }
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                switchLocationListToTyped();
                locationsList.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);
                mDealerCount.setVisibility(View.GONE);
            }

            @Override
            public void success(ArrayList<Place> data) {
                if (!isAdded() || getActivity().isFinishing()) {
                    return;
                }
                inNoLocationInitialMapMovement = false;
                // Only the first returned place is used for the coordinates.
                LatLng location = data.get(0).getLatLng();

                moveMapToPosition(false, DEFAULT_SEARCH_ZOOM, location.latitude, location.longitude);
                getZipCodeForTypedLocationSearch(location.latitude, location.longitude);
            }

            @Override
            public void failure(Exception e) {
                if (!isAdded() || getActivity().isFinishing()) {
                    return;
                }
                // A failed place lookup ends in the same no-results state as a failed zip lookup.
                couldNotGetZip();
            }

            @Override
            public void complete() {
                // nop
            }
        });
    }

    /**
     * The subclass layout is inflated into the details sheet once, when the view is set up.
     */
    protected void setupDetailsSheet() {
        detailsSheet.setContent(getDetailsSheetLayout());
    }

    /**
     * Implemented by the host activity; called when a dealer is chosen from the list for booking.
     */
    public interface OssLocationSearchListener {
        void openSelectVehicleViaDealerListing(PelvizoDealer dealer);
    }
}
