/*
 * Lets the user add a vehicle to the garage by picking a brand icon, then a year and a model drawn
 * from a vehicle catalog fetched from the web client. The catalog arrives through this fragment's
 * own callback methods. Once it is loaded, the year choices are rebuilt whenever the brand changes
 * and the model choices whenever a year is picked, so the order is brand, then year, then model.
 * Finish sends the three values to the user's garage and, on success, finds the newly added VIN by
 * comparing the garage against the VINs recorded when the view was created. It then opens one of
 * three result activities, chosen by the vehicle's VIN validity and ownership, and finishes the
 * host activity.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.moparwebclient.PelvizoWebAsyncCallback;
import com.obdaren.moparwebclient.PelvizoWebClient;
import com.obdaren.moparwebclient.data.VehicleCatalog;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityYMM;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.FullPageBrandedProgress;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own catalog-request callback: start, success, failure and complete below serve the
 * vehicle catalog request, while garage additions use the separate addCallback.
 */
public class AddVehicleFragmentEnterAModel extends PelvizoFragment implements PelvizoWebAsyncCallback<VehicleCatalog, Exception> {

    // Views
    private BrandedSelectionIconButton alphaRomeoIcon;
    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;
    private UnbrandedEditTextSelector yearSelector;
    private UnbrandedEditTextSelector modelSelector;
    private CallToActionButton finishButton;

    // Resources
    private VehicleCatalog vehicleCatalog;
    /**
     * True when the fragment stopped before the catalog arrived. onStop cancels every request
     * tagged with this fragment's logging tag, so onStart must then re-send the catalog request.
     */
    private boolean catalogRequestCancelled;
    /**
     * Year strings for the selected brand. The year dialog's click listener indexes into this list
     * by the tapped row position, and the list is cleared and refilled in place on each brand
     * change.
     */
    private List<String> yearsOptions;
    /**
     * Model strings for the chosen year. The list is created empty once the catalog is ready and
     * is refilled by setModelsByYear before the model dialog can list anything.
     */
    private List<String> modelsOptions;

    /**
     * Stays false until the first Finish tap, so empty year or model fields are not shown in the
     * error state before the user tries to submit.
     */
    private boolean finishButtonClicked;

    // Dialogs
    private AlertDialog alertDialog;

    // default select brand
    private int defaultSelectedBrand;
    /**
     * Root of the inflated layout; the brand listeners look up the previously selected icon
     * through it by view ID.
     */
    private View mRoot;
    // selected Brand
    private int currentlySelectedBrand;
    /**
     * View ID of the icon currently marked selected, so a brand change can clear that icon's
     * selected state without knowing which field holds it.
     */
    private int currentlySelectedBrandViewID;

    // VINs already in the garage before adding, used to find the newly added one
    Set<String> preCompareSet;

    // current user, used for the garage operations
    UserManagerInterface currentUser;

    /**
     * Each brand listener follows the same steps for its brand ID. A tap on the already selected
     * brand is ignored. Otherwise it clears the year and model, moves the selected state from the
     * old icon to this one, records the new brand and its view ID, and rebuilds the year list.
     * Here the ID is 2.
     */
    private View.OnClickListener romeoSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 2) {
                // Clearing first matters because the year and model shown belong to the old brand;
                // without this, Finish would send them together with the new brand ID.
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                alphaRomeoIcon.setSelected(true);
                currentlySelectedBrand = 2;
                currentlySelectedBrandViewID = R.id.garage_alpha_romeo_icon;
                // Before the catalog loads this fills an empty list, because getYearsOfBrand
                // returns nothing while the catalog is null.
                setYearsOfBrand(2);
            }
        }
    };
    /**
     * Same steps as the listener above, for brand ID 1.
     */
    private View.OnClickListener chryslerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 1) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                chryslerIcon.setSelected(true);
                currentlySelectedBrand = 1;
                currentlySelectedBrandViewID = R.id.garage_chrysler_icon;
                setYearsOfBrand(1);
            }
        }
    };
    /**
     * Same steps, for brand ID 6.
     */
    private View.OnClickListener dodgeSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 6) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                dodgeIcon.setSelected(true);
                currentlySelectedBrand = 6;
                currentlySelectedBrandViewID = R.id.garage_dodge_icon;
                setYearsOfBrand(6);
            }
        }
    };
    /**
     * Same steps, for brand ID 3.
     */
    private View.OnClickListener fiatSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 3) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                fiatIcon.setSelected(true);
                currentlySelectedBrand = 3;
                currentlySelectedBrandViewID = R.id.garage_fiat_icon;
                setYearsOfBrand(3);
            }
        }
    };
    /**
     * Same steps, for brand ID 4.
     */
    private View.OnClickListener jeepSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 4) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                jeepIcon.setSelected(true);
                currentlySelectedBrand = 4;
                currentlySelectedBrandViewID = R.id.garage_jeep_icon;
                setYearsOfBrand(4);
            }
        }
    };
    /**
     * Same steps, for brand ID 5.
     */
    private View.OnClickListener ramSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 5) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                ramIcon.setSelected(true);
                currentlySelectedBrand = 5;
                currentlySelectedBrandViewID = R.id.garage_ram_icon;
                setYearsOfBrand(5);
            }
        }
    };

    // Listeners
    private View.OnClickListener yearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passing true opens the year dialog and false the model dialog; both selector
            // listeners are attached only after the catalog is ready.
            showSubsectionDialog(true);
        }
    };

    private View.OnClickListener modelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubsectionDialog(false);
        }
    };

    private View.OnClickListener finishBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set before updateColors, so this call and every later field change show empty fields
            // in the error state.
            finishButtonClicked = true;
            updateColors();

            final String year = yearSelector.getEditText().getText().toString();
            final String model = modelSelector.getEditText().getText().toString();

            // Only the year and the model are checked. The brand needs no check because
            // brandConverterHelper maps any unmatched brand value to 1.
            if (TextUtils.isEmpty(year) || TextUtils.isEmpty(model)) {

                // The error container and scroll view are looked up in the host activity rather
                // than in mRoot, and each step is skipped when the layout lacks that view.
                LinearLayout errorLayout = (LinearLayout) getActivity().findViewById(R.id.garage_error_container);
                if (errorLayout != null) {
                    errorLayout.setVisibility(View.VISIBLE);
                }
                final ScrollView scrollView = (ScrollView) getActivity().findViewById(R.id.garage_scrollview);
                if (scrollView != null) {
                    // Posting defers the scroll until the just-shown error container has been laid
                    // out, so the scroll reaches the new bottom that includes it.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            } else {
                // Progress, navigation and errors are handled by addCallback; the logging tag lets
                // onStop cancel this callback.
                currentUser.addVehicleToGarage(getLoggingTag(), year, model, brandConverterHelper(), addCallback);
            }
        }
    };
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Dismisses whichever dialog was shown last, since each show call overwrites
            // alertDialog.
            alertDialog.dismiss();
        }
    };
    /**
     * Handles a tap on a row of the year dialog; which is the row index into yearsOptions.
     */
    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Models must be loaded for the chosen year before the model dialog can open. The
            // brand is passed as its display name, which is the key setModelsByYear looks up under
            // that year.
            setModelsByYear(yearsOptions.get(which), FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand));
            yearSelector.getEditText().setText(yearsOptions.get(which));
            yearSelector.setHintText("");
            // Any earlier model belonged to the previous year, so it is cleared and the model
            // selector is enabled with a fresh hint.
            modelSelector.getEditText().setText("");
            modelSelector.setHintText("Model");
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            alertDialog.dismiss();
            updateColors();
        }
    };
    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which indexes modelsOptions, the same list the model dialog was built from.
            modelSelector.getEditText().setText(modelsOptions.get(which));
            modelSelector.setHintText("");
            alertDialog.dismiss();
            updateColors();
        }
    };

    /**
     * Callback for the garage add: start shows the progress overlay, success navigates or hides
     * the overlay, and failure shows a network error.
     */
    private PelvizoAsyncCallback addCallback = new PelvizoAsyncCallback() {
        @Override
        public void start() {
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(Object result) {
            // Null means no new VIN could be identified; in that case only the progress overlay is
            // hidden and the user stays on this screen.
            String addedVin = getAddedVin();

            if (addedVin != null) {
                // Opens the result screen, which also finishes the host activity, before the
                // analytics event is sent.
                handleWhichVehicleFoundPage(addedVin);

                // Add to Adobe
                ArrayMap<String, String> data = new ArrayMap<String, String>();
                // The event records the add under method tag ymm, together with all of the user's
                // vehicles as returned by AnalyticsUtil.
                data.put("addVehicle", "default");
                data.put("addVehicleBy", "ymm");
                data.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));
                AnalyticsUtil.adobeTrackAction("addVehicle", data);
            } else {
                pelvizoFragmentCallback.hideFullPageProgress(null);
            }
        }

        @Override
        public void failure(Object error) {
            // The network error dialog is shown only once the progress overlay has been hidden, so
            // the two do not overlap on screen.
            pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    AlertDialogUtil.showDefaultNetworkConnectionError(getActivity());
                }
            });
        }

        @Override
        public void complete() {

        }
    };


    // Fragment Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preCompareSet = new HashSet<>();
        // An app flavor brand of 0 falls back to brand 1. Any other value is used directly as the
        // default, and only values 1 to 6 match an icon.
        if (PelvizoApp.getInstance().getAppFlavorBrand() == 0) {
            defaultSelectedBrand = 1;
        } else {
            defaultSelectedBrand = PelvizoApp.getInstance().getAppFlavorBrand();
        }

        // Held for the life of the fragment; garage reads, adds and callback cancellation all go
        // through this one user object.
        currentUser = PelvizoApp.getInstance().getCurrentUser();
    }

    @Override
    public void onStop() {
        // Both cancellations use this fragment's logging tag, the same tag used when the catalog
        // request and the garage add were started.
        PelvizoWebClient.cancelAllRequests(getActivity(), getLoggingTag());
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        // Records whether the catalog request was cut off. With no catalog yet, onStart must ask
        // again; with a catalog in hand, nothing is re-fetched.
        catalogRequestCancelled = vehicleCatalog == null;
        pelvizoFragmentCallback.hideFullPageProgress();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The flag is reset before the request, so a second onStart without an onStop in between
        // does not send a duplicate.
        if (catalogRequestCancelled) {
            catalogRequestCancelled = false;
            PelvizoWebClient.getVehicleCatalog(getActivity(), getLoggingTag(), true, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept in mRoot because onViewCreated and the listeners look up children
        // through it rather than through the view parameter.
        mRoot = inflater.inflate(R.layout.fragment_garage_vehicle_enter_model, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find Views
        alphaRomeoIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.garage_alpha_romeo_icon);
        chryslerIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.garage_chrysler_icon);
        dodgeIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.garage_dodge_icon);
        fiatIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.garage_fiat_icon);
        jeepIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.garage_jeep_icon);
        ramIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.garage_ram_icon);
        yearSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.garage_model_pick_year);
        modelSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.garage_model_pick_model);
        finishButton = (CallToActionButton) mRoot.findViewById(R.id.garage_pick_model_finish_btn);

        // Set up views
        handleIconStyle();

        // Remember the VINs already in the garage
        Map<String, VehicleManagerInterface> presetGarage = currentUser.getGarage();
        // A null garage leaves the snapshot empty. getAddedVin then recognizes a new vehicle only
        // when the garage afterwards has exactly one entry.
        if (presetGarage != null) {
            // a string set so you can check if they now have the add items
            Set<String> initialComparisonSet = presetGarage.keySet();
            // addAll copies the keys into the fragment's own set, so the snapshot keeps the old
            // VINs after the garage map changes.
            preCompareSet.addAll(initialComparisonSet);
        }

        yearSelector.setHintText("Year");
        yearSelector.setIconButtonDrawable(R.drawable.arrow_down);
        modelSelector.setHintText("Model");
        modelSelector.setIconButtonDrawable(R.drawable.arrow_down);
        // The model selector stays disabled until a year is picked, since models are looked up per
        // year.
        modelSelector.setEnabled(false);
        finishButton.setButtonText("Finish");

        // The catalog is kept on the fragment instance, so a recreated view reuses it instead of
        // fetching again.
        if (vehicleCatalog == null) {
            // Make the web call...
            catalogRequestCancelled = false;
            PelvizoWebClient.getVehicleCatalog(getActivity(), getLoggingTag(), true, this);
        } else {
            tweddleResponseReady();
        }
    }

    /**
     * Builds the choice lists and attaches the Finish, year and model listeners. None of these
     * listeners exists before the catalog is available, so taps on those views go unhandled until
     * then.
     */
    private void tweddleResponseReady() {
        yearsOptions = new ArrayList<String>();
        modelsOptions = new ArrayList<String>();
        finishButton.setOnClickListener(finishBtnListener);
        // The year list is filled for the preselected brand icon.
        setYearsOfBrand(currentlySelectedBrand);
        yearSelector.setOnClickListener(yearListener);
        modelSelector.setOnClickListener(modelListener);
    }

    /**
     * Also sets the initial selection through iconAssignmentHelper, which marks only the icon
     * whose brand ID equals defaultSelectedBrand.
     */
    private void handleIconStyle() {
        iconAssignmentHelper(alphaRomeoIcon, 2);
        iconAssignmentHelper(chryslerIcon, 1);
        iconAssignmentHelper(dodgeIcon, 6);
        iconAssignmentHelper(fiatIcon, 3);
        iconAssignmentHelper(jeepIcon, 4);
        iconAssignmentHelper(ramIcon, 5);

        alphaRomeoIcon.setOnClickListener(romeoSelected);
        chryslerIcon.setOnClickListener(chryslerSelected);
        dodgeIcon.setOnClickListener(dodgeSelected);
        fiatIcon.setOnClickListener(fiatSelected);
        jeepIcon.setOnClickListener(jeepSelected);
        ramIcon.setOnClickListener(ramSelected);
    }
    /**
     * When brandID matches the default, that brand and the icon's view ID become the current
     * selection. For example, with defaultSelectedBrand 4, only the icon given ID 4 ends up
     * selected and currentlySelectedBrand becomes 4. If no icon matches, currentlySelectedBrand
     * keeps its initial 0.
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton iconButton, int brandID) {
        iconButton.setBrand(brandID);
        iconButton.setIcon(BrandUtil.getBrandIconDrawable(brandID));
        if (defaultSelectedBrand == brandID) {
            currentlySelectedBrand = brandID;
            currentlySelectedBrandViewID = iconButton.getId();
            iconButton.setSelected(true);
        } else {
            iconButton.setSelected(false);
        }
    }
    /**
     * Does nothing until Finish has been tapped. After that, each call puts each selector in the
     * error state exactly when its text is empty; with a year chosen and no model, only the model
     * selector is marked.
     */
    private void updateColors() {
        if (finishButtonClicked) {

            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();

            yearSelector.setErrorState(TextUtils.isEmpty(year), R.color.grey_4);
            modelSelector.setErrorState(TextUtils.isEmpty(model), R.color.grey_4);
        }
    }

    /**
     * Refills the existing list in place instead of replacing it, so the year dialog listener
     * always reads the current contents.
     */
    private void setYearsOfBrand(int brand) {
        if (yearsOptions == null) {
            yearsOptions = new ArrayList<String>();
        } else {
            yearsOptions.clear();
        }
        yearsOptions.addAll(getYearsOfBrand(brand));
    }
    /**
     * Scans every year in the catalog and keeps those whose brand map has a key equal, ignoring
     * case, to the brand's display name. For example, if years A, B and C are iterated and only A
     * and C list the brand, the result is C, A after the reversal. An unloaded catalog gives an
     * empty list.
     */
    private List<String> getYearsOfBrand(int brand) {
        List<String> yearList = new ArrayList<String>();
        if (vehicleCatalog == null) {
            return yearList;
        }
        String brandStringReadable = FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), brand);
        for (Map.Entry<String, VehicleCatalog.Brands> year : vehicleCatalog.getYearsMap().entrySet()) {
            for (Map.Entry<String, VehicleCatalog.Models> brandMap : year.getValue().getMap().entrySet()) {
                if (brandMap.getKey().toString().equalsIgnoreCase(brandStringReadable)) {
                    yearList.add(year.getKey().toString());
                }
            }
        }
        // The reversal flips the catalog map's iteration order, so the order shown depends on how
        // getYearsMap orders its keys.
        Collections.reverse(yearList);
        return yearList;
    }

    /**
     * Expects the year to exist in the catalog with an entry under the brand name exactly as
     * passed; the chained lookups have no null checks. The model list is then replaced in place
     * with the keys of that brand's models map.
     */
    private void setModelsByYear(String year, String brand) {
        List<String> models = new ArrayList<String>();
        Map<String, ?> modelsMap = vehicleCatalog.getYearsMap()
                .get(year)
                .getMap()
                .get(brand)
                .getMap();
        // Model names are the map's keys, in the map's iteration order.
        models.addAll(modelsMap.keySet());
        modelsOptions.clear();
        modelsOptions.addAll(models);
    }


    // Helpers For EditText Options Dialogs

    private void resetModelYearSelections() {
        // Returns both selectors to their empty, hinted state and disables the model selector,
        // matching the state set up in onViewCreated.
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");

        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    // Web Request Callback

    @Override
    public void start() {
        // Shows the full-page progress while the catalog request runs; success and failure both
        // hide it.
        pelvizoFragmentCallback.showFullPageProgress();
    }

    @Override
    public void success(VehicleCatalog vehicleCatalog) {
        // Stored before the overlay is hidden, so the setup run from the hide listener reads the
        // loaded catalog.
        this.vehicleCatalog = vehicleCatalog;
        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
            @Override
            public void onTryHideSuccessful() {
                tweddleResponseReady();
            }
        });
    }

    @Override
    public void failure(Exception exception) {
        // No retry happens here. catalogRequestCancelled stays false, and the request is re-sent
        // only after a stop and restart, because onStop then finds the catalog still null.
        pelvizoFragmentCallback.hideFullPageProgress(null);
    }

    @Override
    public void complete() {

    }


    //Alert Dialogs

    private void showSubsectionDialog(boolean isYearDisplay) {
        if (isYearDisplay) {
            showYearsDialog();
        } else {
            showModelDialog();
        }
    }

    /**
     * With a single vehicle in the garage, that VIN is returned without consulting the snapshot.
     * Otherwise the snapshot VINs are removed from a copy of the current keys. For example,
     * snapshot {A, B} and garage {A, B, C} leave {C}, so C is returned. If nothing was removed (as
     * with an empty snapshot) or nothing remains, the result is null.
     */
    private String getAddedVin() {
        // a garage with a single vehicle means that vehicle was the one just added
        Map<String, VehicleManagerInterface> comparisonMap = currentUser.getGarage();
        if (comparisonMap.keySet().size() == 1) {
            return comparisonMap.keySet().iterator().next();
        } else {
            Set<String> updatedGarageVins = comparisonMap.keySet();
            Set<String> addedVins = new HashSet<>();
            addedVins.addAll(updatedGarageVins);
            // When more than one VIN is new, the first one from the HashSet iteration is returned,
            // which has no defined order.
            if (addedVins.removeAll(preCompareSet) && addedVins.size() >= 1) {
                // the current garage contains a VIN that was not there before, so a vehicle was added
                return addedVins.iterator().next();
            } else {
                return null;
            }
        }
    }

    /**
     * Switches the selected vehicle first, then picks the result screen. A vehicle without a valid
     * VIN goes to AddVehicleFoundActivityYMM, a valid owned one to
     * AddVehicleFoundActivityVinOwner, and a valid unowned one to AddVehicleFoundActivityNoOwner.
     * If the VIN has no garage entry, no screen is opened.
     */
    private void handleWhichVehicleFoundPage(String vin) {
        VehicleManagerInterface vmi = PelvizoApp.getInstance().getCurrentUser().getGarage().get(vin);
        currentUser.switchCurrentlySelectedVehicleTo(vin);

        if (vmi != null) {
            Intent intent = null;
            if (!vmi.isValidVINVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityYMM.class);
            } else if (vmi.isOwnedVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityVinOwner.class);
            } else if (vmi.isValidVINVehicle() && !vmi.isOwnedVehicle()) {
                intent = new Intent(getActivity(), AddVehicleFoundActivityNoOwner.class);
            }
            if (intent == null) {
                return;
            }
            // The result activity receives the VIN under the key vin_key. The host activity is
            // then finished, so going back does not return to this form.
            intent.putExtra("vin_key", vin);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            getActivity().finish();
        }
    }

    private void showYearsDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        Button dismissBtn = (Button) dialogView.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissBtn.setOnClickListener(dismissDialogListener);

        // Arrays.copyOf with String[].class turns the Object array from toArray into the String
        // array the list dialog takes.
        Object[] yearsObjects = yearsOptions.toArray();
        String[] yearsArray = Arrays.copyOf(yearsObjects, yearsObjects.length, String[].class);

        // Kept in alertDialog so the row listener and dismissDialogListener can dismiss this
        // dialog; the Cancel button dismisses it directly.
        alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                R.string.AddVehicle_YMM_Year,
                yearsArray,
                R.string.App_Button_Cancel,
                yearsListViewListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Works like the year dialog but lists modelsOptions and routes taps to
     * modelsListViewListener; the local array names still say years.
     */
    private void showModelDialog() {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        Button dismissBtn = (Button) dialogView.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissBtn.setOnClickListener(dismissDialogListener);

        Object[] yearsObjects = modelsOptions.toArray();
        String[] yearsArray = Arrays.copyOf(yearsObjects, yearsObjects.length, String[].class);

        alertDialog = AlertDialogUtil.showListDialog(getActivity(),
                R.string.AddVehicle_YMM_Model,
                yearsArray,
                R.string.App_Button_Cancel,
                modelsListViewListener,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Passes brand IDs 1 to 6 through unchanged and maps anything else to 1. For example, a
     * currentlySelectedBrand of 0, left when no icon matched the default, is sent as 1.
     */
    private int brandConverterHelper() {
        switch (currentlySelectedBrand) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            default:
                return 1;
        }
    }
}
