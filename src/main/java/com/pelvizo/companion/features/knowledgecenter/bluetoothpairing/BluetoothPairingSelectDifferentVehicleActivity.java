/*
 * Lets the user pick a vehicle brand, year and model from a brand/year/vehicle tree passed in
 * through the launching intent, and returns the picks as intent extras. onCreate reads that tree,
 * picks a default brand and calls setup, which wires the views and fills the year list for that
 * brand. Tapping the year field opens a list dialog; choosing a year rebuilds the model list and
 * enables the model field. Brand listeners, dialogs and the finish check all share
 * currentlySelectedBrand, the year and model option lists and alertDialog. Finishing returns
 * RESULT_OK only when brand, year and model are all non-empty.
 */
package com.pelvizo.companion.features.knowledgecenter.bluetoothpairing;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.util.FCABrandTools;
import com.obdaren.nextgenclient.data.NextGenVehicleBrand;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BluetoothPairingSelectDifferentVehicleActivity extends DebugLoggingActivity {
    /**
     * Brand entries copied from the ITEM_VEHICLE_DATA extra, or null when the extra is absent;
     * every year and model option is derived from this array.
     */
    private NextGenVehicleBrand[] vehicleData;
    /**
     * Brand code of the highlighted icon, set first by iconAssignmentHelper and then by the brand
     * listeners; the year lookups use it.
     */
    private int currentlySelectedBrand;
    private int defaultSelectedBrand;
    /**
     * View id of the highlighted icon, kept so a brand listener can find and deselect it before
     * selecting the new one.
     */
    private int currentlySelectedBrandViewID;
    /**
     * Stays false until the first finish attempt, so updateColors shows error states only after
     * the user has tried to finish.
     */
    private boolean finishButtonClicked;

    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;

    private UnbrandedEditTextSelector yearSelector;
    private UnbrandedEditTextSelector modelSelector;

    /**
     * Both option lists are cleared and refilled in place, so the dialog index passed to the list
     * listeners matches the position in these lists.
     */
    private List<String> yearsOptions;
    private List<String> modelsOptions;

    /**
     * Extra keys: the vehicle data comes in under the first key, and the brand, year and model go
     * back under the other three.
     */
    public static final String ITEM_VEHICLE_DATA = "bt_pairing_item_vehicle_data";
    public static final String ITEM_BRAND = "bt_pairing_item_brand";
    public static final String ITEM_YEAR = "bt_pairing_item_year";
    public static final String ITEM_MODEL = "bt_pairing_item_model";

    private CallToActionButton finishButton;

    /**
     * Dialog currently on screen, stored so the list listeners can dismiss it after a pick.
     */
    private AlertDialog alertDialog;

    private View.OnClickListener chryslerSelected = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Tapping the brand already selected does nothing, so the user's year and model stay
            // in place; any other brand clears them and reloads the years. The other four brand
            // listeners follow the same steps with their own codes 6, 3, 4 and 5.
            if (currentlySelectedBrand != 1) {
                resetModelYearSelections();
                findViewById(currentlySelectedBrandViewID).setSelected(false);
                chryslerIcon.setSelected(true);
                currentlySelectedBrand = 1;
                currentlySelectedBrandViewID = R.id.uconnect_pair_chrysler_icon;
                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener dodgeSelected = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (currentlySelectedBrand != 6) {
                resetModelYearSelections();
                findViewById(currentlySelectedBrandViewID).setSelected(false);
                dodgeIcon.setSelected(true);
                currentlySelectedBrand = 6;
                currentlySelectedBrandViewID = R.id.uconnect_pair_dodge_icon;
                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener fiatSelected = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (currentlySelectedBrand != 3) {
                resetModelYearSelections();
                findViewById(currentlySelectedBrandViewID).setSelected(false);
                fiatIcon.setSelected(true);
                currentlySelectedBrand = 3;
                currentlySelectedBrandViewID = R.id.uconnect_pair_fiat_icon;
                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener jeepSelected = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (currentlySelectedBrand != 4) {
                resetModelYearSelections();
                findViewById(currentlySelectedBrandViewID).setSelected(false);
                jeepIcon.setSelected(true);
                currentlySelectedBrand = 4;
                currentlySelectedBrandViewID = R.id.uconnect_pair_jeep_icon;
                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener ramSelected = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (currentlySelectedBrand != 5) {
                resetModelYearSelections();
                findViewById(currentlySelectedBrandViewID).setSelected(false);
                ramIcon.setSelected(true);
                currentlySelectedBrand = 5;
                currentlySelectedBrandViewID = R.id.uconnect_pair_ram_icon;
                setYearsOfBrand(currentlySelectedBrand);
            }
        }
    };

    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alertDialog.dismiss();
        }
    };

    private View.OnClickListener yearListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSubsectionDialog(true);
        }
    };
    private View.OnClickListener modelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSubsectionDialog(false);
        }
    };

    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Models are rebuilt for the chosen year using the same brand name lookup that matched
            // the years in getYearsOfBrand.
            setModelsByYear(yearsOptions.get(which), FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand));
            // A model already entered is kept only if the new year offers it as well; for example,
            // switching years keeps a model that both years list, and clears one that only the old
            // year had.
            if (!modelsOptions.contains(modelSelector.getEditText().getText().toString())) {
                modelSelector.getEditText().setText("");
                modelSelector.setHintText("Model");
            }
            yearSelector.getEditText().setText(yearsOptions.get(which));
            yearSelector.setHintText("");
            // The model field stays disabled with no click listener until a year has been chosen
            // at least once.
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            alertDialog.dismiss();
            updateColors();
        }
    };

    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            modelSelector.getEditText().setText(modelsOptions.get(which));
            modelSelector.setHintText("");
            alertDialog.dismiss();
            updateColors();
        }
    };

    private View.OnClickListener finishBtnListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The flag is set before updateColors so this first failed attempt already marks the
            // empty fields.
            finishButtonClicked = true;
            updateColors();
            // The returned brand uses the display name lookup, not the name used to match the
            // vehicle data.
            String brand = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand);
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();
            if (brand.length() > 0 && year.length() > 0 && model.length() > 0) {
                // The launching intent is reused as the result, so the incoming vehicle data extra
                // goes back along with the three new extras.
                Intent resultIn = getIntent();
                resultIn.putExtra(ITEM_BRAND, brand);
                resultIn.putExtra(ITEM_YEAR, year);
                resultIn.putExtra(ITEM_MODEL, model);
                setResult(RESULT_OK, resultIn);
                finish();
            } else {
                final LinearLayout errorContainer = (LinearLayout)findViewById(R.id.uconnect_pair_pick_error_container);
                if (errorContainer != null) {
                    errorContainer.setVisibility(View.VISIBLE);
                }

                final ScrollView scrollView = (ScrollView)findViewById(R.id.uconnect_pair_pick_scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after the error container has been laid out,
                    // letting the scroll reach the newly visible error.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        }
    };

    private View.OnClickListener cancelListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Cancelling also hands back the launching intent, with RESULT_CANCELED.
            Intent resultIn = getIntent();
            setResult(RESULT_CANCELED, resultIn);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Bundle extras = null;
        if (i != null) {
            extras = i.getExtras();
        }
        if (extras != null && extras.containsKey(ITEM_VEHICLE_DATA)) {
            Parcelable[] parcelableArray = i.getParcelableArrayExtra(ITEM_VEHICLE_DATA);
            final int length = parcelableArray.length;
            // Arrays.copyOf with a target array type builds a real NextGenVehicleBrand[]; an
            // element of any other type would throw ArrayStoreException here.
            vehicleData = Arrays.copyOf(parcelableArray, length, NextGenVehicleBrand[].class);
        } else {
            // With no data the year list stays empty, because getYearsOfBrand skips its loop when
            // vehicleData is null.
            vehicleData = null;
        }

        // The layout has to be set before any findViewById call below or in setup.
        setContentView(R.layout.activity_bt_pairing_select_vehicle);

        int brand = PelvizoApp.getInstance().getAppFlavorBrand();
        // App flavor brands 0 and 2 both fall back to code 1; any other value is used as the
        // default as it stands.
        if (brand != 0 && brand != 2) {
            defaultSelectedBrand = brand;
        } else {
            defaultSelectedBrand = 1;
        }

        CustomFontTextView toolbarTitle = (CustomFontTextView)findViewById(R.id.pelvizo_toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(R.string.Uconnect_Pair_SelectAVehicle_Header_Title);
        }

        ImageView backBtn = (ImageView)findViewById(R.id.pelvizo_toolbar_left_button_icon);
        if (backBtn != null) {
            backBtn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_sub_back));
            // The toolbar back icon cancels and the toolbar done text finishes, sharing the same
            // listeners as the on-screen controls.
            backBtn.setOnClickListener(cancelListener);
            backBtn.setVisibility(View.VISIBLE);
        }

        CustomFontTextView rightBtnText = (CustomFontTextView)findViewById(R.id.pelvizo_toolbar_right_button_text);
        if (rightBtnText != null) {
            rightBtnText.setText(getString(R.string.App_Button_Done));
            rightBtnText.setVisibility(View.VISIBLE);
            rightBtnText.setOnClickListener(finishBtnListener);
        }

        // setup depends on defaultSelectedBrand, so it has to run after the default is chosen.
        setup();
    }

    private void setup() {
        chryslerIcon = (BrandedSelectionIconButton)findViewById(R.id.uconnect_pair_chrysler_icon);
        dodgeIcon = (BrandedSelectionIconButton)findViewById(R.id.uconnect_pair_dodge_icon);
        fiatIcon = (BrandedSelectionIconButton)findViewById(R.id.uconnect_pair_fiat_icon);
        jeepIcon = (BrandedSelectionIconButton)findViewById(R.id.uconnect_pair_jeep_icon);
        ramIcon = (BrandedSelectionIconButton)findViewById(R.id.uconnect_pair_ram_icon);

        yearSelector = (UnbrandedEditTextSelector)findViewById(R.id.uconnect_pair_pick_year);
        modelSelector = (UnbrandedEditTextSelector)findViewById(R.id.uconnect_pair_pick_model);
        finishButton = (CallToActionButton)findViewById(R.id.uconnect_pair_pick_finish_btn);

        yearSelector.setHintText("Year");
        yearSelector.setIconButtonDrawable(R.drawable.arrow_down);
        modelSelector.setHintText("Model");
        modelSelector.setIconButtonDrawable(R.drawable.arrow_down);
        modelSelector.setEnabled(false);

        // These calls must come before any brand listener can fire, because they record which icon
        // is selected and its view id, which the listeners then deselect.
        iconAssignmentHelper(chryslerIcon, 1);
        iconAssignmentHelper(dodgeIcon, 6);
        iconAssignmentHelper(fiatIcon, 3);
        iconAssignmentHelper(jeepIcon, 4);
        iconAssignmentHelper(ramIcon, 5);

        chryslerIcon.setOnClickListener(chryslerSelected);
        dodgeIcon.setOnClickListener(dodgeSelected);
        fiatIcon.setOnClickListener(fiatSelected);
        jeepIcon.setOnClickListener(jeepSelected);
        ramIcon.setOnClickListener(ramSelected);

        finishButton.setOnClickListener(finishBtnListener);

        yearSelector.setOnClickListener(yearListener);

        // The option lists are created here before setYearsOfBrand and the dialogs use them.
        yearsOptions = new ArrayList<>();
        modelsOptions = new ArrayList<>();

        setYearsOfBrand(defaultSelectedBrand);
    }

    /**
     * Does nothing before the first finish attempt; afterwards it puts each field whose text is
     * empty into the error state and clears the error on the others.
     */
    private void updateColors() {
        if (finishButtonClicked) {
            final String currentYear = yearSelector.getEditText().getText().toString();
            final String currentModel = modelSelector.getEditText().getText().toString();
            final boolean errorIndicator = TextUtils.isEmpty(currentYear);
            final boolean redError = TextUtils.isEmpty(currentModel);

            yearSelector.setErrorState(errorIndicator, R.color.grey_4);
            modelSelector.setErrorState(redError, R.color.grey_4);
        }
    }

    /**
     * Sets up one brand icon and, when its code equals defaultSelectedBrand, marks it selected and
     * records it as the current selection.
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton button, int brand) {
        button.setBrand(brand);
        button.setIcon(BrandUtil.getBrandIconDrawable(brand));
        if (defaultSelectedBrand == brand) {
            currentlySelectedBrand = brand;
            currentlySelectedBrandViewID = button.getId();
            button.setSelected(true);
        } else {
            button.setSelected(false);
        }
    }

    /**
     * Only the entered text is cleared; modelsOptions keeps its old entries, but the model field
     * is disabled until a new year is picked and rebuilds them.
     */
    private void resetModelYearSelections() {
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");
        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    /**
     * The list is refilled in place rather than replaced, so any holder of yearsOptions sees the
     * new years.
     */
    private void setYearsOfBrand(int brand) {
        if (yearsOptions == null) {
            yearsOptions = new ArrayList<>();
        } else {
            yearsOptions.clear();
        }
        yearsOptions.addAll(getYearsOfBrand(brand));
    }

    /**
     * Collects the years of every data entry whose name matches the brand name ignoring case, in
     * the data's order and unsorted; several matching entries add their years one after another.
     */
    private List<String> getYearsOfBrand(int brand) {
        List<String> yearsList = new ArrayList<>();
        final String brandName = FCABrandTools.getBrandTweddleDisplayName(PelvizoApp.getInstance(), brand);
        if (vehicleData != null) {
            for (NextGenVehicleBrand vehicleBrand : vehicleData) {
                if (vehicleBrand.getName().equalsIgnoreCase(brandName)) {
                    List<NextGenVehicleBrand.NextGenBrandYear> years = vehicleBrand.getYears();
                    for (NextGenVehicleBrand.NextGenBrandYear year : years) {
                        // Locale.US makes the digits plain ASCII, so a year stored as 2019 gives
                        // "2019", which setModelsByYear can parse back.
                        final String yearString = String.format(Locale.US, "%d", year.getYear());
                        yearsList.add(yearString);
                    }
                }
            }
        }
        return yearsList;
    }

    private void setModelsByYear(String year, String brand) {
        int yearInt;
        List<String> modelsList = new ArrayList<>();
        try {
            // A year string that fails to parse becomes -1, so it matches a data year only if that
            // year is -1.
            yearInt = Integer.parseInt(year);
        } catch (NumberFormatException exception) {
            yearInt = -1;
        }
        // The loop collects the names of all vehicles under the matching brand and year; duplicate
        // names are kept.
        for (NextGenVehicleBrand vehicleBrand : vehicleData) {
            if (vehicleBrand.getName().equalsIgnoreCase(brand)) {
                List<NextGenVehicleBrand.NextGenBrandYear> years = vehicleBrand.getYears();
                for (NextGenVehicleBrand.NextGenBrandYear nextGenBrandYear : years) {
                    if (nextGenBrandYear.getYear() == yearInt) {
                        List<NextGenVehicleBrand.NextGenBrandVehicle> vehicles = nextGenBrandYear.getVehicles();
                        for (NextGenVehicleBrand.NextGenBrandVehicle vehicle : vehicles) {
                            modelsList.add(vehicle.getName());
                        }
                    }
                }
            }
        }
        modelsOptions.clear();
        modelsOptions.addAll(modelsList);
        // Models are sorted in natural String order, which is case-sensitive, so "Z" comes before
        // "a"; years are not sorted.
        Collections.sort(modelsOptions);
    }

    /**
     * true opens the year list and false the model list.
     */
    private void showSubsectionDialog(boolean isYear) {
        if (isYear) {
            showYearsDialog();
        } else {
            showModelDialog();
        }
    }

    private void showYearsDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_fragment_years_selector, null);
        Button dialogDismissBtn = (Button)layout.findViewById(R.id.dialog_frag_dismiss_btn);
        dialogDismissBtn.setOnClickListener(dismissDialogListener);

        // The list dialog takes a String[], so the option list is copied into a typed array of the
        // same length.
        Object[] objects = yearsOptions.toArray();
        // The returned dialog is stored so the year listener can dismiss it once a year is picked;
        // the cancel button simply dismisses it.
        alertDialog = AlertDialogUtil.showListDialog(this, R.string.AddVehicle_YMM_Year, Arrays.copyOf(objects, objects.length, String[].class), R.string.App_Button_Cancel, yearsListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    private void showModelDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_fragment_years_selector, null);
        Button dialogDismissBtn = (Button)layout.findViewById(R.id.dialog_frag_dismiss_btn);
        dialogDismissBtn.setOnClickListener(dismissDialogListener);

        // Uses the model list built by the last year pick, so it shows the models of the year now
        // shown in the year field.
        Object[] objects = modelsOptions.toArray();
        alertDialog = AlertDialogUtil.showListDialog(this, R.string.AddVehicle_YMM_Model, Arrays.copyOf(objects, objects.length, String[].class), R.string.App_Button_Cancel, modelsListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }
}
