/*
 * Drives a dealer-finder screen made of a Google map, a list sheet with a place search field, and
 * a details sheet for one dealer, while subclasses run the dealer search, draw markers and fill in
 * details. Text typed in the field goes to Places autocomplete, and the list then shows
 * predictions in general mode. Picking a prediction fetches its coordinates, moves the camera,
 * reverse-geocodes the point to a zip code and passes it to runTypedLocationSearch, whose results
 * show in typed mode. A camera move while typed results are listed repeats the geocode and search
 * around the new center. runPageSetupTasks runs both when the location client connects and when
 * the map is ready, so whichever comes second finds both in place.
 */
package com.pelvizo.companion.features.offers;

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

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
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
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoLocationInterface;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.networking.googlemaps.GeocodeResult;
import com.pelvizo.companion.networking.googlemaps.GoogleGeocodeClient;
import com.pelvizo.companion.networking.googlemaps.GoogleMapsAPI;
import com.pelvizo.companion.networking.googlemaps.GooglePlacesClient;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.viewmanagement.SimpleListDecoration;
import com.pelvizo.companion.views.ActionSheetDealerDetailsForCoupon;
import com.pelvizo.companion.views.ActionSheetMultiPosition;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.PositionTrackingRecyclerView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Subclasses supply the dealer search and its cancellation, the map markers, the details content,
 * the fatal-error path and the choice between the filtered and full typed lists. Everything here
 * drives views, the map and the lookups around those hooks. The host must be a MainActivity, which
 * onAttach enforces.
 */
public abstract class SearchDealerListForCouponFragment extends MainActivityFragment {

    private static final String DEALER_SEARCH = "dealerSearch";
    /**
     * Caps geocode retries. The first failed lookup raises geocodeAttempts to 1 and retries. Only
     * the fourth failure (count 4, above 3) gives up through couldNotGetZip, so at most four
     * requests go out for one point.
     */
    private static final int MAX_GEOCODE_ATTEMPTS = 3;

    /**
     * Carries the point handed to runTypedLocationSearch: the geocoded coordinates plus the postal
     * code found for them. An instance is built only when the geocode result has a postal code
     * component.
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
     * Camera zooms. 3.2 frames DEFAULT_LOCATION when neither a prior search nor a device location
     * is known. 9 is used for the device location and for picked places, and 14 for a single
     * dealer in the details view.
     */
    public static final float DEFAULT_LOCATION_ZOOM = 3.2f;
    public static final float DEFAULT_SEARCH_ZOOM = 9f;
    public static final float LOCATION_DETAIL_ZOOM = 14f;
    /**
     * Fallback camera target, used by the last branch of showLocationsSheet.
     */
    public static final LatLng DEFAULT_LOCATION = new LatLng(39.436193, -97.609864);


    public static final int TYPED_LOCATION_SEARCH_RADIUS = 50;
    /**
     * Bundle key read in onCreate; without arguments, or without this key, the location features
     * stay off.
     */
    public static final String ARG_LOCATION_PERMISSIONS_GRANTED = "location_search_arg_location_permissions_granted";

    private int geocodeAttempts; // used if geocoding calls fail, to let us retry subsequent calls
    public MainActivity activity;
    protected GoogleMap map;
    protected BrandedProgressGif mProgressBar;
    /**
     * The two maps hold the same marker set looked up from opposite sides, and removeAllMapMarkers
     * clears them together.
     */
    protected ArrayMap<String, Marker> markersByLocationId; // for removing the markers placed on the map
    protected ArrayMap<Marker, String> locationIdsByMarker; // for retrieving locations from marker clicks
    /**
     * Raised whenever a camera move starts and lowered by the idle listener that acts on it.
     */
    protected boolean mapMoved;
    /**
     * Set by moveMapToCurrentLocation and cleared by the camera idle listener once that listener
     * starts a search.
     */
    boolean inCurrentLocationMapMovement;
    /**
     * While true, the camera idle listener starts no search. showLocationsSheet raises it before
     * framing the default location and clears it in its other branches, and a successful place
     * lookup clears it too.
     */
    boolean inNoLocationInitialMapMovement;
    /**
     * Set when a prediction is picked, so the idle listener keeps that prediction's name as the
     * search label instead of blanking it for a geocoded city name.
     */
    boolean inGeneralLocationClickMapMovement;


    // set while the search field text is changed from code, so the text watcher doesn't start a new search
    protected boolean blockAutoLocationSearch;

    // logic
    protected boolean locationServicesEnabled;
    /**
     * Connected in onStart and disconnected in onStop. Its onConnected callback reads the device
     * location and starts page setup.
     */
    protected GoogleApiClient googleApiClient;
    protected Location lastKnownDeviceLocation;
    /**
     * Stored by showDetailsSheet so runPageSetupTasks can reopen the same dealer when the details
     * sheet was still open.
     */
    protected PelvizoLocationInterface lastTypedLocationDetailsViewed;
    /**
     * Only read in this class. Together with a nonzero lastTypedLocationSearchZoom, it lets
     * showLocationsSheet return to the earlier search, and it decides whether the general-mode
     * close button is shown.
     */
    protected LatLng lastTypedLocationSearchLocation;
    /**
     * Text that the close button puts back into the search field. An empty value lets the next
     * finished reverse geocode fill in a city and state name.
     */
    protected String lastTypedLocationSearchLocationName;
    protected float lastTypedLocationSearchZoom;

    // view references
    protected CustomFontTextView mDealerCount;
    /**
     * Swallows every touch while visible. It is visible when either sheet is at its maximum
     * position, so the map cannot be dragged under a full sheet.
     */
    protected View mapBlocker;
    protected SupportMapFragment mapFragment;
    protected View locationsProgress;
    protected ActionSheetMultiPosition locationsSheet;
    protected CustomFontEditText locationsSearchEntry;
    protected TextView locationGeneralSearchCloseButton;
    protected LinearLayout locationNotFoundWrapper;
    protected PositionTrackingRecyclerView locationsList;
    protected DealerListAdapter locationsAdapter;
    protected ActionSheetDealerDetailsForCoupon detailsSheet;
    // sheet positions: 0 gone, 1 min, 2 med, 3 max
    protected int currentLocationsSheetPosition;
    protected int currentDetailsSheetPosition;
    protected ImageView goToCurrentLocationButton;

    /**
     * When the search field is deactivated with any action other than send while predictions are
     * listed, the first prediction is picked as if the user had tapped it. The send action does
     * nothing here.
     */
    private CustomFontEditText.DeactivationListener locationSearchDeactivationListener = new CustomFontEditText.DeactivationListener() {
        @Override
        public void onDeactivate(int actionId) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
            } else if (locationsAdapter.isInGeneralLocationsMode()) {
                // getItemCount stands for the prediction count here, because this branch runs only
                // in general mode.
                if (locationsAdapter.getItemCount() > 0) { // search the first result
                    AutocompletePrediction firstPrediction = locationsAdapter.getGeneralLocations().get(0); //  get first prediction
                    locationsAdapter.selectGeneralLocation(firstPrediction); // search it
                }
            }
        }
    };

    /**
     * Shared by every make-preferred-dealer click. The full-page progress shown at start is hidden
     * on success, failure and completion. Only on success, once the progress is hidden, does the
     * sheet switch to the your-dealer text and drop the make-preferred action.
     */
    PelvizoAsyncCallback<Void, Exception> setPreferredDealerCallback = new PelvizoAsyncCallback<Void, Exception>() {
        @Override
        public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(Void data) {
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    detailsSheet.setYourDealerViewText(true);
                    detailsSheet.setMakeYourPreferredDealer(null);
                }
            });
        }

        @Override
        public void failure(Exception error) {
            pelvizoFragmentCallback.hideFullPageProgress();
        }

        @Override
        public void complete() {
            pelvizoFragmentCallback.hideFullPageProgress();
        }
    };

    /**
     * Keeps the host as a MainActivity. Any other host fails here with a clear message instead of
     * failing later, when activity is first used.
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
     * Creates the marker maps and reads the location flag before the API client is built, since
     * the client's callbacks read that flag.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        markersByLocationId = new ArrayMap<>();
        locationIdsByMarker = new ArrayMap<>();
        if (getArguments() != null) {
            locationServicesEnabled = getArguments().getBoolean(ARG_LOCATION_PERMISSIONS_GRANTED, false);
        }

        // The client requests only the location services API. Its callbacks either start page
        // setup or show the connection error dialog.
        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        // get current location, if we can
                        try {
                            // getLastLocation can return null when no fix is cached. The hook
                            // still runs, and the sheets then treat the device location as
                            // unknown.
                            lastKnownDeviceLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                            onDeviceLocationAcquired();
                        } catch (SecurityException e) {
                            log("Location permissions revoked");
                            locationServicesEnabled = false;
                        }
                        // Runs even without a location. If the map is not ready yet,
                        // moveMapToPosition returns early and only the sheets change.
                        runPageSetupTasks();
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        log("google api client connection suspended");
                        // Clearing the location hides the current-location button the next time
                        // the list sheet reports a position.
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
     * Retry reconnects the client, and a successful connection repeats the location read and the
     * setup. Ok sets up the page without a device location, so showLocationsSheet falls back to an
     * earlier search or to the default location.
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

    /**
     * Connecting here pairs with the disconnect in onStop, so each return to the screen reads the
     * last location again and reruns setup.
     */
    @Override
    public void onStart() {
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
        super.onStart();
    }

    /**
     * Besides disconnecting, pending geocode and place requests are cancelled through their two
     * clients.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_dealer_list_coupon, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map fragment stays a child while the tab is away, and its view comes back with this
        // one, so it is added only once. The map arrives asynchronously through setupMap.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.location_search_map_fragment);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.location_search_map_fragment, mapFragment).commit();
        }
        // The button is shown only when location is enabled and a device location is known; the
        // sheet listeners and showLocationsSheet enforce this.
        goToCurrentLocationButton = (ImageView) view.findViewById(R.id.location_search_map_button);
        goToCurrentLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveMapToCurrentLocation();
            }
        });
        mapBlocker = view.findViewById(R.id.location_search_map_blocker);
        mapBlocker.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the event, so touches on the blocker never reach the map
                // underneath.
                return true;
            }
        });
        detailsSheet = (ActionSheetDealerDetailsForCoupon) view.findViewById(R.id.action_sheet_dealer_detail_for_coupon);
        // Dismissing the details sheet always brings back the list sheet with animation, and
        // showLocationsSheet also recenters the map.
        detailsSheet.setDismissListener(new ActionSheetDealerDetailsForCoupon.Listener() {
            @Override
            public void onLocationDetailsDismissed() {
                showLocationsSheet(true);
            }
        });
        // Only the maximum details position blocks the map; each lower position lets the map take
        // touches again.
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
        locationsSheet = (ActionSheetMultiPosition) view.findViewById(R.id.location_search_action_sheet_locations);
        // At minimum and medium, the current-location button shows only when location is enabled
        // and known. At maximum, the button is hidden while the list covers the map. The blocker
        // follows the same max-only rule as the details sheet.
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
        // The sheet is set up before the map is requested, so the adapter and list views exist
        // when onMapReadySetup calls runPageSetupTasks.
        setupLocationsSheet();
        setupMap();

    }

    /**
     * Reopens the details sheet for the last viewed dealer, without animation, when that sheet was
     * open; otherwise it shows the list sheet. The details position starts at 0 (gone), so a first
     * run always takes the list branch.
     */
    protected void runPageSetupTasks() {
        if (currentDetailsSheetPosition != ActionSheetMultiPosition.SHEET_GONE && lastTypedLocationDetailsViewed != null) {
            showDetailsSheet(lastTypedLocationDetailsViewed, false);
        } else {
            showLocationsSheet(false);
        }
    }

    protected abstract int getDetailsSheetLayout();

    /**
     * Binds the list sheet's views and listeners on every view creation, but builds the adapter
     * only once. Its mode and results therefore survive a rebuilt view, and a new adapter starts
     * in general mode.
     */
    protected void setupLocationsSheet() {
        locationsSheet.showCloseButton(false);
        // The content layout is set before any of the lookups below, all of which search inside
        // locationsSheet.
        locationsSheet.setContent(R.layout.oss_search_dealer_list);
        locationsSearchEntry = (CustomFontEditText) locationsSheet.findViewById(R.id.location_search_edit_text);
        locationGeneralSearchCloseButton = (TextView) locationsSheet.findViewById(R.id.location_search_close);
        locationsList = (PositionTrackingRecyclerView) locationsSheet.findViewById(R.id.location_search_list);
        mDealerCount = (CustomFontTextView) locationsSheet.findViewById(R.id.txv_oss_search_dealer_list_header_dealer_count);
        mDealerCount.setVisibility(View.GONE);
        locationNotFoundWrapper = (LinearLayout) locationsSheet.findViewById(R.id.location_search_no_results_found_wrapper);
        locationsProgress = locationsSheet.findViewById(R.id.location_search_progress_bar_container);
        mProgressBar = (BrandedProgressGif) locationsSheet.findViewById(R.id.location_search_progress_bar);
        locationsSheet.setScrollingChild(locationsList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        locationsList.setLayoutManager(layoutManager);
        locationsList.addItemDecoration(
                new SimpleListDecoration(1, ContextCompat.getDrawable(getActivity(), R.drawable.list_item_horizontal_simple_divider)));
        // Leaving general mode puts back the last searched place name, shows the typed results
        // again and returns the sheet to medium.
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
            locationsAdapter = new DealerListAdapter(getContext(), new DealerListAdapter.DealerListAdapterCallback() {
                @Override
                public void onGeneralLocationClicked(AutocompletePrediction prediction) {
                    // Records the chosen prediction's primary text as the search term for
                    // analytics before the place lookup starts.
                    AnalyticsUtil.adobeTrackAction("couponSearch", "couponSearch", "default", null);
                    PropsAndEvars propsAnEvars = new PropsAndEvars();
                    propsAnEvars.addBothEvarAndProp("couponSearchTerm", prediction.getPrimaryText(null).toString());
                    propsAnEvars.addBothEvarAndProp("pageName", getString(R.string.your_pelvizo_offer));
                    AnalyticsUtil.adobeTrackActionWithGlobals("couponSearchTerm", propsAnEvars);
                    // Raised before the lookup, so the camera idle that follows keeps the
                    // prediction's name as the search label.
                    inGeneralLocationClickMapMovement = true;
                    lastTypedLocationSearchLocationName = prediction.getPrimaryText(null).toString();
                    setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                    getPlaceCoordsForTypedLocationSearch(prediction);
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }

                @Override
                public void onTypeLocationClicked(PelvizoLocationInterface location) {
                    showDetailsSheet(location, true);
                }

                @Override
                public void onViewCouponClick(PelvizoLocationInterface location) {
                    showDetailsSheet(location, true);
                }

                @Override
                public void onPhoneNumberClick(final String dealerPhoneNumber) {
                    // The listener paired with Call places the call. A null number skips the call,
                    // and the dialog just closes.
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
                                        Util.makePhoneCallIntent(dealerPhoneNumber, getActivity(),
                                                String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), dealerPhoneNumber),
                                                null);
                                    }
                                    dialog.dismiss();
                                }
                            });
                }
            });
            locationsAdapter.switchToGeneralLocationsMode();
        }

        locationsList.setAdapter(locationsAdapter);

        // Chooses the list from the adapter's stored mode, so a rebuilt view shows what the user
        // last saw.
        if (locationsAdapter.isInGeneralLocationsMode()) {
            switchLocationListToGeneral();
        } else {
            switchLocationListToTyped();
        }

        locationsSearchEntry.setCompoundDrawablesWithIntrinsicBounds(R.drawable.places_ic_search, 0, 0, 0);
        locationsSearchEntry.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.element_spacing_xs));
        locationsSearchEntry.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Gaining focus opens the sheet fully on the prediction list; losing focus only hides the
        // keyboard.
        locationsSearchEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                    switchLocationListToGeneral();
                } else {
                    SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
                }
            }
        });
        // Clicks repeat the focus behavior, because tapping a field that already has focus fires
        // no new focus change.
        locationsSearchEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MAX, true);
                switchLocationListToGeneral();
            }
        });
        locationsSearchEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {
                if (blockAutoLocationSearch) {
                    return;
                }

                if (sequence != null && sequence.length() > 0) {
                    // a five digit entry is treated as a zip code
                    if (sequence.toString().matches("\\d+") && sequence.length() == 5) {
                        // For example, "12345" is searched as a zip code, while "1234" or "12a45"
                        // are sent as plain text.
                        getAutocompleteResults(sequence.toString(), true);
                    } else {
                        getAutocompleteResults(sequence.toString(), false);

                    }
                } else {
                    // An emptied field clears the predictions locally, without a request.
                    getAutocompleteResults("", false);
                    mDealerCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Clearing the field also cancels the subclass's dealer search, hides any spinner it left
        // behind, and shows the now empty general list.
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
     * Sets the field with the text watcher muted by blockAutoLocationSearch, because setText fires
     * onTextChanged right away. A name that contains the current-location title goes into the hint
     * instead, and the field's text is left as it was.
     */
    private void setSearchEntryTextSafe(String text) {
        blockAutoLocationSearch = true;
        if (text.contains(getString(R.string.FindADealer_Search_CurrentLocation_Title)))
            locationsSearchEntry.setHint(text);
        else
            locationsSearchEntry.setText(text);
        blockAutoLocationSearch = false;
    }

    /**
     * The map arrives later through the callback. Until then map stays null, and the methods that
     * use it return early.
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

    public void onDeviceLocationAcquired() {
        // hook for subclasses, called only when the device location was read successfully.
        // runPageSetupTasks is run afterwards either way.
    }

    /**
     * Lint's permission check is suppressed because the location layer is turned on only when the
     * permission flag from the arguments is set.
     */
    @SuppressLint("MissingPermission")
    protected void onMapReadySetup() {
        if (map == null) {
            return;
        }
        map.getUiSettings().setMapToolbarEnabled(false);
        if (locationServicesEnabled) {
            map.setMyLocationEnabled(true);
            // The built-in location button is turned off, and goToCurrentLocationButton moves the
            // camera instead.
            map.getUiSettings().setMyLocationButtonEnabled(false);
        }
        // Matches the marker's location id against the current typed list, ignoring case. A match
        // opens the details sheet and returns true, which skips the map's default marker handling.
        // No match, or an empty list, returns false.
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (locationsAdapter != null && locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) != null && locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() > 0) {
                    for (PelvizoLocationInterface location : locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations())) {
                        if (location.getLocationId().equalsIgnoreCase(locationIdsByMarker.get(marker))) {
                            showDetailsSheet(location, true);
                            return true;
                        }
                    }
                    return false;
                } else {
                    return false;
                }
            }
        });

        map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                mapMoved = true;
            }
        });
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // search again around the new map center when the list shows typed locations
                if (mapMoved) {
                    // The camera target is read at idle time, before mapMoved is lowered.
                    final double lat = map.getCameraPosition().target.latitude;
                    final double lng = map.getCameraPosition().target.longitude;
                    mapMoved = false;

                    // A search starts only when the details sheet is gone, the list is in typed
                    // mode and the move did not come from the default-location framing. mapMoved
                    // is already lowered by now, so a move that fails this check is dropped, not
                    // retried.
                    if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE &&
                            locationsAdapter != null && locationsAdapter.isInGeneralLocationsMode() == false &&
                            inNoLocationInitialMapMovement == false) {
                        // Unless a prediction was just picked, the label is blanked, so the
                        // geocode result supplies a city and state label.
                        if (inGeneralLocationClickMapMovement == false) {
                            lastTypedLocationSearchLocationName = "";
                        }
                        getZipCodeForTypedLocationSearch(lat, lng);
                        inNoLocationInitialMapMovement = false;
                        inCurrentLocationMapMovement = false;
                        inGeneralLocationClickMapMovement = false;
                    }
                }
            }
        });
        // Setup runs here as well, because the location client may have connected before the map
        // was ready.
        runPageSetupTasks();
    }


    // resets the retry counter before looking up the zip code
    protected void getZipCodeForTypedLocationSearch(double latitude, double longitude) {
        geocodeAttempts = 0;
        getZipFromLatLong(latitude, longitude);
    }

    /**
     * Reverse-geocodes the point, retrying through failure with the same coordinates until the
     * limit is passed. On success, a parameter set that carries the zip goes to
     * runTypedLocationSearch.
     */
    private void getZipFromLatLong(final double latitude, final double longitude) {
        // Outstanding geocode requests are cancelled before the new one is sent.
        GoogleGeocodeClient.cancelAllRequests(getActivity());
        GoogleGeocodeClient.getAddress(getActivity(), latitude, longitude, new PelvizoAsyncCallback<GeocodeResult, Exception>() {
            @Override
            public void start() {
                // start puts the list sheet in typed mode at medium, with only the spinner visible
                // while the lookup runs.
                switchLocationListToTyped();
                locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                locationsList.setVisibility(View.GONE);
                locationsProgress.setVisibility(View.VISIBLE);
                locationNotFoundWrapper.setVisibility(View.GONE);
                mDealerCount.setVisibility(View.GONE);
                SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
            }

            @Override
            public void success(GeocodeResult result) {
                String cityName = null;
                String stateName = null;

                TypedLocationSearchParameters typedLocationSearchParameters = null;
                // Every component is checked, and a later match overwrites an earlier one. The
                // zip, city and state each come from the last component that carries their type.
                for (GoogleMapsAPI.AddressComponent component : result.getAddress_components()) {
                    if (component.getTypes().contains("postal_code")) {
                        typedLocationSearchParameters = new TypedLocationSearchParameters();
                        // The zip is the postal component's short name. The coordinates are the
                        // geocoded point itself, such as the camera center.
                        typedLocationSearchParameters.setZipCode(component.getShortName());
                        typedLocationSearchParameters.setLatitude(latitude);
                        typedLocationSearchParameters.setLongitude(longitude);
                    }
                    if (component.getTypes().contains("locality")) {
                        cityName = component.getShortName();
                    }
                    if (component.getTypes().contains("political")) {    /* state names are political in type*/
                        stateName = component.getShortName();
                    }
                }
                // Only an empty label is replaced. A picked prediction's name is kept, while a
                // blanked label becomes city and state: locality "Springfield" and political "IL"
                // give "Springfield, IL". If either is missing, the fixed fallback text is used.
                if (TextUtils.isEmpty(lastTypedLocationSearchLocationName)) {
                    if (!TextUtils.isEmpty(cityName) && !TextUtils.isEmpty(stateName)) {
                        lastTypedLocationSearchLocationName = cityName + ", " + stateName;
                    } else {
                        lastTypedLocationSearchLocationName = "Current map location";
                    }
                    setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
                }

                // Without a postal code, no dealer search runs and the typed list shows its
                // no-results view.
                if (typedLocationSearchParameters != null) {
                    runTypedLocationSearch(typedLocationSearchParameters);
                } else {
                    couldNotGetZip();
                }
            }

            @Override
            public void failure(Exception error) {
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

    /**
     * Ends a failed lookup by emptying the typed results and showing typed mode, which then shows
     * the no-results view because the list is empty.
     */
    private void couldNotGetZip() {
        locationsProgress.setVisibility(View.GONE);
        locationsAdapter.setTypedLocations(null, null);
        mDealerCount.setVisibility(View.GONE);
        switchLocationListToTyped();
    }


    protected abstract void runTypedLocationSearch(TypedLocationSearchParameters searchParameters);

    protected abstract void cancelSearch();

    /**
     * Removes every marker from the map, skipping null entries, and empties both lookup maps, so
     * no removed marker can still resolve to a location.
     */
    protected synchronized void removeAllMapMarkers() {
        if (markersByLocationId.isEmpty() == false) {
            for (String locationId : markersByLocationId.keySet()) { // remove all previous locations' markers
                Marker marker = markersByLocationId.get(locationId);
                if (marker == null)
                    continue;
                marker.remove();
            }
            markersByLocationId.clear();
        }
        if (locationIdsByMarker.isEmpty() == false) {
            locationIdsByMarker.clear();
        }
    }

    /**
     * Clears all markers before moving the camera, so a caller that wants markers must add them
     * after this call, as showDetailsSheet does. Gestures are locked for the single-dealer view
     * and unlocked for every other caller. Does nothing before the map is ready.
     */
    protected synchronized void moveMapToPosition(boolean disableMapGestures, float zoomLevel, double latitude, double longitude) {
        if (map == null) {
            return;
        }
        removeAllMapMarkers();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        if (disableMapGestures) {
            map.getUiSettings().setScrollGesturesEnabled(false);
            map.getUiSettings().setZoomGesturesEnabled(false);
        } else {
            map.getUiSettings().setScrollGesturesEnabled(true);
            map.getUiSettings().setZoomGesturesEnabled(true);
        }
    }

    /**
     * Jumps to the last known device location at the search zoom and labels the search with the
     * current-location title, which ends up in the hint. Without a location, it shows a dialog.
     */
    protected void moveMapToCurrentLocation() {
        if (map == null)
            return;
        if (lastKnownDeviceLocation != null) {
            inCurrentLocationMapMovement = true;
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude()), DEFAULT_SEARCH_ZOOM));
            lastTypedLocationSearchLocationName = getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            switchLocationListToTyped();
        } else {
            AlertDialogUtil.showDefaultDialog(getActivity(), R.string.AccidentReport_Error_Title, R.string.App_Error_CantFindCurrentLocation,
                    R.string.App_Button_Retry, R.string.App_Button_Ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Retry reads the location again and calls this method again, so a
                                // location that is still missing shows the dialog once more. A
                                // withdrawn permission goes to onFatalError instead.
                                lastKnownDeviceLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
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
                    }
            );
        }
    }

    protected abstract void onFatalError();

    /**
     * Shows the autocomplete predictions. The close button back to typed results appears only when
     * an earlier search location exists. With no predictions, the no-results view shows only if
     * the field holds text, so an empty field leaves the list area blank.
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
            mDealerCount.setVisibility(View.GONE);
        } else {
            locationsList.setVisibility(View.GONE);
            if (locationsSearchEntry.getText().length() > 0) {
                locationNotFoundWrapper.setVisibility(View.VISIBLE);
            } else {
                locationNotFoundWrapper.setVisibility(View.GONE);
                mDealerCount.setVisibility(View.GONE);
            }
        }
    }

    protected abstract boolean shouldUseFilteredTypedLocations();

    /**
     * Shows the subclass's dealer results, filtered or full as shouldUseFilteredTypedLocations
     * decides. A non-empty list is shown with its count; a null or empty one shows the no-results
     * view instead.
     */
    protected synchronized void switchLocationListToTyped() {
        Log.d("switchLocation", "called");
        locationGeneralSearchCloseButton.setVisibility(View.GONE);
        locationsAdapter.switchToTypedLocationsMode(shouldUseFilteredTypedLocations());
        if (locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()) != null && locationsAdapter.getTypedLocations(shouldUseFilteredTypedLocations()).size() > 0) {
            locationsList.setVisibility(View.VISIBLE);
            locationNotFoundWrapper.setVisibility(View.GONE);

            mDealerCount.setVisibility(View.VISIBLE);

        } else {
            locationsList.setVisibility(View.GONE);
            locationNotFoundWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills and opens the details sheet for one dealer, then narrows the map to that dealer. The
     * list sheet drops to minimum, the camera jumps to zoom 14 with gestures locked, and only this
     * dealer's marker is redrawn.
     */
    protected void showDetailsSheet(final PelvizoLocationInterface location, boolean animateStateChange) {
        lastTypedLocationDetailsViewed = location;
        goToCurrentLocationButton.setVisibility(View.GONE);
        detailsSheet.setLocationTitle(location.getLocationTitle());

        // The distance stays empty unless location is enabled and a device location is known.
        String distance = "";
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            distance = location.getLocationDistanceMiles(lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
        }
        detailsSheet.setLocationAndDistance(location.getDealerAddress(), distance);
        detailsSheet.setPhoneNumberAndWebsite(location.getDealerPhoneNumber(), location.getDealerWebsite());
        // Guests never see the your-dealer area. Signed-in users see the your-dealer text when the
        // preferred dealer's code equals this location's id (ignoring case), and a make-preferred
        // action otherwise.
        if (!PelvizoApp.getInstance().getCurrentUser().isGuestUser()) {
            detailsSheet.showYourDealerView(View.VISIBLE);
            if (PelvizoApp.getInstance().getCurrentUser() != null && PelvizoApp.getInstance().getCurrentUser().getPreferredDealer() != null && PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getDealerCode().equalsIgnoreCase(location.getLocationId())) {
                detailsSheet.setYourDealerViewText(true);
                detailsSheet.setMakeYourPreferredDealer(null);
            } else {
                detailsSheet.setYourDealerViewText(false);
                detailsSheet.setMakeYourPreferredDealer(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The location must be a PelvizoDealer here; the cast throws otherwise.
                        PelvizoApp.getInstance().getCurrentUser().setPreferredDealer(getLoggingTag(), (PelvizoDealer) location, setPreferredDealerCallback);
                    }

                });
            }

        } else {
            detailsSheet.showYourDealerView(View.GONE);
        }
        // Both actions check isAdded first, because the sheet can still take clicks after the
        // fragment is detached. The website action also needs a network connection, and it shows
        // the connection error dialog whenever either check fails.
        detailsSheet.setPhoneNumberClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", "Phone Number", getString(R.string.your_pelvizo_offer));
                    Util.makePhoneCallIntent(location.getDealerPhoneNumber(), getActivity(),
                            String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), location.getDealerPhoneNumber()), null);
                }
            }
        });
        detailsSheet.setWebsiteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && DeviceFeatureUtil.hasNetworkConnection(getActivity())) {
                    AnalyticsUtil.adobeTrackAction("ctaClick", Boolean.TRUE, "ctaClick", getString(R.string.visit_dealer_website), getString(R.string.your_pelvizo_offer));
                    Util.startWebActivity(getActivity(), location.getDealerWebsite());
                } else {
                    AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                }
            }
        });
        // The subclass fills in the sheet's dealer content from the dealer code and the location
        // sequence.
        fillTypedLocationDetails(location.getLocationId(), location.getDealerLocationSequence());
        locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animateStateChange);

        // The details sheet opens to medium only from gone, so a sheet that is already raised
        // keeps its position when another dealer is shown.
        if (detailsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_GONE) {
            detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animateStateChange);
        }
        // The marker is added after the move because moveMapToPosition clears all markers.
        moveMapToPosition(true, LOCATION_DETAIL_ZOOM, location.getLocationLatitude(), location.getLocationLongitude());

        ArrayList<PelvizoLocationInterface> locationForDisplay = new ArrayList<>();
        locationForDisplay.add(location);
        addTypedLocationsToMap(locationForDisplay);
    }

    protected abstract void fillTypedLocationDetails(String dealerCode, String dealerLocationSequence);

    protected abstract void addTypedLocationsToMap(ArrayList<? extends PelvizoLocationInterface> locations);

    /**
     * Closes the details sheet and chooses the map view in priority order. First comes the last
     * typed search at its saved zoom. Next is the device location at zoom 9, labeled as the
     * current location. Otherwise, DEFAULT_LOCATION is framed at zoom 3.2 with the general list at
     * minimum.
     */
    protected void showLocationsSheet(boolean animateStateChange) {
        if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            goToCurrentLocationButton.setVisibility(View.VISIBLE);
        } else {
            goToCurrentLocationButton.setVisibility(View.GONE);
        }

        detailsSheet.goToPosition(ActionSheetMultiPosition.SHEET_GONE, animateStateChange);
        // A zoom of 0 counts as no saved search, since 0 is the field's initial value.
        if (lastTypedLocationSearchLocation != null && lastTypedLocationSearchZoom != 0) {
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false, lastTypedLocationSearchZoom, lastTypedLocationSearchLocation.latitude, lastTypedLocationSearchLocation.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animateStateChange);
        } else if (locationServicesEnabled && lastKnownDeviceLocation != null) {
            inNoLocationInitialMapMovement = false;
            switchLocationListToTyped();
            moveMapToPosition(false, DEFAULT_SEARCH_ZOOM, lastKnownDeviceLocation.getLatitude(), lastKnownDeviceLocation.getLongitude());
            lastTypedLocationSearchLocationName = getString(R.string.FindADealer_Search_CurrentLocation_Title);
            setSearchEntryTextSafe(lastTypedLocationSearchLocationName);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, animateStateChange);
        } else {
            switchLocationListToGeneral();
            // Raised so the camera idle after this framing move starts no dealer search.
            inNoLocationInitialMapMovement = true;
            moveMapToPosition(false, DEFAULT_LOCATION_ZOOM, DEFAULT_LOCATION.latitude, DEFAULT_LOCATION.longitude);
            locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MIN, animateStateChange);
        }
    }

    /**
     * Requests Places predictions for the query, and an empty query clears the predictions locally
     * with no request. Each callback returns at once if the fragment is detached or its activity
     * is finishing, since the views may be gone.
     */
    private void getAutocompleteResults(String query, boolean isZip) {
        if (TextUtils.isEmpty(query)) {
            locationsAdapter.setGeneralLocations(null);
            mDealerCount.setVisibility(View.GONE);
            switchLocationListToGeneral();
            return;
        }


        GooglePlacesClient.getAutoCompletePredictionSdk(getContext(), query, isZip, googleApiClient, new PelvizoAsyncCallback<ArrayList<AutocompletePrediction>, Exception>() {
            @Override
            public void start() {
                if (isAdded() == false || getActivity().isFinishing()) {
                    return;
                }
                if (locationsSheet.getCurrentPosition() == ActionSheetMultiPosition.SHEET_MIN) {
                    locationsSheet.goToPosition(ActionSheetMultiPosition.SHEET_MED, true);
                }
                switchLocationListToGeneral();
                // The spinner replaces the list only when no predictions are shown yet, so earlier
                // results stay visible while new ones load.
                if (locationsAdapter.getGeneralLocations() == null || locationsAdapter.getGeneralLocations().size() <= 0) {
                    locationsList.setVisibility(View.GONE);
                    locationsProgress.setVisibility(View.VISIBLE);
                    locationNotFoundWrapper.setVisibility(View.GONE);
                    mDealerCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void success(ArrayList<AutocompletePrediction> autocompletePredictions) {
                if (isAdded() == false || getActivity().isFinishing()) {
                    return;
                }
                locationsProgress.setVisibility(View.GONE);
                locationsAdapter.setGeneralLocations(autocompletePredictions);
                // The count shown is the size of the prediction list just received.
                mDealerCount.setText(String.format(Locale.US, "%d %s", autocompletePredictions.size(), " Dealer Near"));
                mDealerCount.setVisibility(View.VISIBLE);
                switchLocationListToGeneral();
            }

            @Override
            public void failure(Exception error) {
                if (isAdded() == false || getActivity().isFinishing()) {
                    return;
                }
                locationsProgress.setVisibility(View.GONE);
                // A failed request empties the predictions, so the no-results view shows if the
                // field still holds text.
                locationsAdapter.setGeneralLocations(null);
                mDealerCount.setVisibility(View.GONE);
                switchLocationListToGeneral();
            }

            @Override
            public void complete() {

            }
        });

    }

    /**
     * Turns a picked prediction into coordinates, moves the camera there and starts the zip
     * lookup. A failure ends in the same empty typed state as a failed geocode.
     */
    private void getPlaceCoordsForTypedLocationSearch(final AutocompletePrediction prediction) {
        GooglePlacesClient.getDetailsForPlaceSdk(getContext(), prediction.getPlaceId(), googleApiClient, new PelvizoAsyncCallback<ArrayList<Place>, Exception>() {
            @Override
            public void start() {
                if (isAdded() == false || getActivity().isFinishing()) {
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
            public void success(ArrayList<Place> places) {
                if (isAdded() == false || getActivity().isFinishing()) {
                    return;
                }
                // Cleared so the camera idle after this move is not blocked by an earlier
                // default-location framing.
                inNoLocationInitialMapMovement = false;
                // Only the first returned place is used, and the camera jumps there at zoom 9 with
                // gestures enabled.
                LatLng latLng = places.get(0).getLatLng();
                moveMapToPosition(false, DEFAULT_SEARCH_ZOOM, latLng.latitude, latLng.longitude);

                // now get the zip code for the place's coordinates
                getZipCodeForTypedLocationSearch(latLng.latitude, latLng.longitude);
            }

            @Override
            public void failure(Exception error) {
                if (isAdded() == false || getActivity().isFinishing()) {
                    return;
                }
                couldNotGetZip();
            }

            @Override
            public void complete() {
            }
        });
    }

}
