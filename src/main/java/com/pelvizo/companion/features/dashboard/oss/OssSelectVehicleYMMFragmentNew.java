/*
 * Lets the user pick a vehicle brand, model year and model from lists fetched from the server,
 * then hands the choice to the hosting activity. The manufacturer request starts when the view is
 * created, and both its success and failure paths run setup(), which wires the listeners, marks
 * the default brand icon and creates the year and model lists. Tapping a brand clears year and
 * model and fetches years for that brand's manufacturer id, and picking a year fetches its models.
 * The host activity stores the chosen vehicle as OSSHostInterface and opens the next step as
 * Callback.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.Manufacturer;
import com.obdaren.fcaclient.data.oss.ManufacturerResponseModel;
import com.obdaren.fcaclient.data.oss.Model;
import com.obdaren.fcaclient.data.oss.ModelsResponseModel;
import com.obdaren.fcaclient.data.oss.Year;
import com.obdaren.fcaclient.data.oss.YearsResponseModel;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.obdaren.fcaclient.util.FCABrandTools;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Fragment to select a vehicle of a particular brand, year and model from a list*/
public class OssSelectVehicleYMMFragmentNew extends PelvizoFragment {

    /**
     * Implemented by the hosting activity, which onCreate assigns to mCallback; it is called only
     * when brand name, year and model text are all non-empty.
     */
    public interface Callback {
        void openTransDriveEngineFragment(String brand,String year,String model);
    }

    private UnbrandedEditTextSelector yearSelector;
    private UnbrandedEditTextSelector modelSelector;
    private LinearLayout errorContainer;
    private ScrollView scrollView;

    private YourDealerActivity activity;
    private PelvizoApp pelvizoApp;
    /**
     * Brand number whose icon iconAssignmentHelper preselects: onCreate sets it from the app
     * flavor, and setup overrides it with a previously stored brand.
     */
    private int defaultSelectedBrand;
    /**
     * The brand number and the view id of its icon are kept in step, so a brand listener can
     * deselect the old icon by its id.
     */
    private int currentlySelectedBrand;
    private int currentlySelectedBrandViewID;
    /**
     * The model and year lists back the selection dialogs; setup creates them, and later responses
     * clear and refill them in place, so they are null until the manufacturer call returns.
     */
    private List<String> mModelList;
    /**
     * Server id of the selected brand's manufacturer, or 0 when no filtered manufacturer name
     * matches; getModels sends this field.
     */
    private int mManufacturerId;
    private List<String> mYearList;

    private View mRoot;
    private BrandedSelectionIconButton chryslerIcon;
    private BrandedSelectionIconButton dodgeIcon;
    private BrandedSelectionIconButton fiatIcon;
    private BrandedSelectionIconButton jeepIcon;
    private BrandedSelectionIconButton ramIcon;
    private CallToActionButton mBtnNext;
    private Callback mCallback;
    /**
     * Once the Next button has been tapped, every later updateColors call marks empty selectors
     * with the error state.
     */
    private boolean finishButtonClicked;

    /**
     * Holds only manufacturers named after the five supported brands; after a failed manufacturer
     * call it is empty, so getManufacturerId returns 0.
     */
    private ArrayList<Manufacturer> mManufacturerList;
    private FCAOSSClient mFCAOSSClient;
    protected OSSHostInterface mOssHostInterface;
    private AlertDialog alertDialog;

    /**
     * Each of the five brand listeners follows this pattern: tapping the selected brand again does
     * nothing; otherwise year and model are cleared, icons swap selection, and years are fetched
     * for the matched manufacturer. The brand numbers here must match those given to
     * iconAssignmentHelper in setup.
     */
    private View.OnClickListener chryslerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 1) {
                resetModelYearSelections();
                // Must run before currentlySelectedBrandViewID is overwritten below, or the
                // previous icon would stay highlighted.
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                chryslerIcon.setSelected(true);
                currentlySelectedBrand = 1;
                currentlySelectedBrandViewID = R.id.act_select_vehicle_ymm_brand_chrysler_icon;
                mManufacturerId = getManufacturerId(1);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener dodgeSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 6) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                dodgeIcon.setSelected(true);
                currentlySelectedBrand = 6;
                currentlySelectedBrandViewID = R.id.act_select_vehicle_ymm_brand_dodge_icon;
                mManufacturerId = getManufacturerId(6);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener fiatSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 3) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                fiatIcon.setSelected(true);
                currentlySelectedBrand = 3;
                currentlySelectedBrandViewID = R.id.act_select_vehicle_ymm_brand_fiat_icon;
                mManufacturerId = getManufacturerId(3);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener jeepSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 4) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                jeepIcon.setSelected(true);
                currentlySelectedBrand = 4;
                currentlySelectedBrandViewID = R.id.act_select_vehicle_ymm_brand_jeep_icon;
                mManufacturerId = getManufacturerId(4);
                getYear(mManufacturerId);
            }
        }
    };
    private View.OnClickListener ramSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentlySelectedBrand != 5) {
                resetModelYearSelections();
                mRoot.findViewById(currentlySelectedBrandViewID).setSelected(false);
                ramIcon.setSelected(true);
                currentlySelectedBrand = 5;
                currentlySelectedBrandViewID = R.id.act_select_vehicle_ymm_brand_ram_icon;
                mManufacturerId = getManufacturerId(5);
                getYear(mManufacturerId);
            }
        }
    };

    /**
     * Dismisses whichever list dialog was shown last, since both dialog methods store theirs in
     * alertDialog.
     */
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alertDialog.dismiss();
        }
    };

    private View.OnClickListener yearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubsectionDialog(true);
        }
    };
    private View.OnClickListener modelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSubsectionDialog(false);
        }
    };

    /**
     * which indexes mYearList in the order the dialog showed it, because the dialog's array is
     * copied from that list. The year text is parsed with Integer.valueOf before models are
     * requested, so a non-numeric year name throws NumberFormatException.
     */
    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            yearSelector.getEditText().setText(mYearList.get(which));
            yearSelector.setHintText("");
            // The model selector gets its click listener only here or in setup's restore branch,
            // so the model dialog cannot open before a year is chosen.
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            alertDialog.dismiss();
            updateColors();
            //clear previously selected model when the year changes
            modelSelector.getEditText().setText("");
            modelSelector.setHintText("Model");
            getModels(Integer.valueOf(mYearList.get(which)));
        }
    };

    /**
     * which indexes the sorted mModelList, matching the order in which the dialog listed the
     * models.
     */
    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            modelSelector.getEditText().setText(mModelList.get(which));
            modelSelector.setHintText("");
            alertDialog.dismiss();
            updateColors();
        }
    };

    private View.OnClickListener nextBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Setting the flag before updateColors lets this same tap mark empty selectors as
            // errors.
            finishButtonClicked = true;
            updateColors();
            String brandName = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand);
            String year = yearSelector.getEditText().getText().toString();
            String model = modelSelector.getEditText().getText().toString();
            // For example, a year of "2019" with an empty model fails this check, shows the error
            // container and scrolls to the bottom.
            if(brandName.length() > 0 && year.length() > 0 && model.length() > 0) {
                // Stores both the manufacturer id and the brand number in the host, which setup
                // reads back to restore the selection when the fragment is shown again.
                mOssHostInterface.setSelectVehicleYMMManufacturerYearModel(mManufacturerId,brandName,year,model,currentlySelectedBrand);
                mOssHostInterface.setSelectedVehicleYMMDetailSet(true);
                mCallback.openTransDriveEngineFragment(brandName,year,model);
            } else {
                if(errorContainer != null) {
                    errorContainer.setVisibility(View.VISIBLE);
                }
                if(scrollView != null) {
                    // Posting defers the scroll until after the queued layout pass, so the newly
                    // visible error container falls inside the scroll range.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                }
            }
        }
    };



    public OssSelectVehicleYMMFragmentNew() {
        // Required empty public constructor
    }
    /**
     * The attached context must be YourDealerActivity; any other host raises ClassCastException
     * here. The activity is later used as the Callback and as the dialog context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (YourDealerActivity)context;
            mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        mCallback = activity;
        // For example, flavor 0 or 2 gives brand 1, and flavor 4 gives brand 4.
        final int flavorBrand = PelvizoApp.getInstance().getAppFlavorBrand();
        // flavors without a selectable brand default to Chrysler
        if (flavorBrand == 0 || flavorBrand == 2) {
            defaultSelectedBrand = 1;
        } else {
            defaultSelectedBrand = flavorBrand;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.fragment_oss_select_vehicle_ymm, container, false);
        return mRoot;
    }

    /**
     * Sets up the toolbar, starts the manufacturer request and looks up the views; setup, run from
     * that request's callbacks, uses the views assigned below.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.select_vehicle), getString(R.string.select_vehicle_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true, getString(R.string.accessibility_close), getContext().getResources().getDrawable(R.drawable.icon_close_white), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes a later visit start with an empty year and model instead
                // of restoring this one.
                mOssHostInterface.setSelectedVehicleYMMDetailSet(false);
                pelvizoFragmentCallback.goBack();
            }
        });
        getManufacturers();

        chryslerIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_chrysler_icon);
        dodgeIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_dodge_icon);
        fiatIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_fiat_icon);
        jeepIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_jeep_icon);
        ramIcon = (BrandedSelectionIconButton) mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_ram_icon);
        yearSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.act_oss_select_vehicle_ymm_pick_year);
        modelSelector = (UnbrandedEditTextSelector) mRoot.findViewById(R.id.act_oss_select_vehicle_ymm_pick_model);
        mBtnNext = (CallToActionButton) mRoot.findViewById(R.id.btn_act_oss_select_vehicle_ymm_next);
        mBtnNext.setPageName(getString(R.string.select_vehicle));
        errorContainer = (LinearLayout) mRoot.findViewById(R.id.ll_act_oss_select_vehicle_ymm_pick_error_container);
        scrollView = (ScrollView) mRoot.findViewById(R.id.scrl_act_oss_select_vehicle_ymm_pair_pick);
    }

    /**
     * Restoring a stored selection must change defaultSelectedBrand before the
     * iconAssignmentHelper calls below, so the stored brand's icon becomes the selected one.
     */
    private void setup() {
        if (mOssHostInterface.getSelectedVehicleYMMDetails()) {

            //set previously selected vehicleYMM
            defaultSelectedBrand = mOssHostInterface.getYMMBrand();
            // Only the text is restored here; prepareManufacturerList then fetches models for this
            // stored year so the model dialog has data.
            yearSelector.getEditText().setText(mOssHostInterface.getYMMYear());
            yearSelector.setHintText("");
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            modelSelector.getEditText().setText(mOssHostInterface.getYMMModel());
            modelSelector.setHintText("");
            updateColors();
        } else {
            yearSelector.setHintText("Year");
            modelSelector.setHintText("Model");
            modelSelector.setEnabled(false);
        }
        yearSelector.setIconButtonDrawable(R.drawable.arrow_down);
        modelSelector.setIconButtonDrawable(R.drawable.arrow_down);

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
        mBtnNext.setOnClickListener(nextBtnListener);
        yearSelector.setOnClickListener(yearListener);

        // Fresh lists replace any earlier ones; getYearsList and getModelList clear and refill
        // these same objects.
        mYearList = new ArrayList<String>();
        mModelList = new ArrayList<String>();
    }

    /**
     * Does nothing until Next has been tapped; after that, each selector is flagged as an error
     * exactly when its text is empty.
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
     * Sets the icon's brand and drawable, and records this brand and its view id as current when
     * it equals defaultSelectedBrand.
     */
    private void iconAssignmentHelper(BrandedSelectionIconButton brandIcon, int brandNo) {
        brandIcon.setBrand(brandNo);
        brandIcon.setIcon(BrandUtil.getBrandIconDrawable(brandNo));
        if(defaultSelectedBrand == brandNo) {
            currentlySelectedBrand = brandNo;
            currentlySelectedBrandViewID = brandIcon.getId();
            brandIcon.setSelected(true);
        } else {
            brandIcon.setSelected(false);
        }
    }

    /**
     * Only the text fields change; mYearList is replaced when the new year request succeeds, and
     * the old mModelList cannot be opened because the model selector is disabled until a year is
     * picked.
     */
    private void resetModelYearSelections() {
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");
        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    private void showSubsectionDialog(boolean isYear) {
        if (isYear) {
            showYearsDialog();
        } else {
            showModelDialog();
        }
    }

    /**
     * The list dialog comes from AlertDialogUtil.showListDialog with the current year strings; it
     * is stored in alertDialog so the list listeners can dismiss it. An empty mYearList gives a
     * dialog with no entries.
     */
    private void showYearsDialog() {

        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_fragment_years_selector,null, false);
        Button dismissButton = (Button) dialog.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissButton.setOnClickListener(dismissDialogListener);
        Object[] objects = mYearList.toArray();
        // Arrays.copyOf with String[].class turns the Object[] into a String[]; this works because
        // the list holds only Strings.
        String[] strings = Arrays.copyOf(objects, objects.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Year, strings, R.string.App_Button_Cancel, yearsListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as showYearsDialog, using the sorted model list and modelsListViewListener.
     */
    private void showModelDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_fragment_years_selector,null, false);
        Button dismissButton = (Button) dialog.findViewById(R.id.dialog_frag_dismiss_btn);
        dismissButton.setOnClickListener(dismissDialogListener);
        Object[] objects = mModelList.toArray();
        String[] strings = Arrays.copyOf(objects, objects.length, String[].class);
        alertDialog = AlertDialogUtil.showListDialog(activity, R.string.AddVehicle_YMM_Model, strings, R.string.App_Button_Cancel, modelsListViewListener, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onStop() {
        // Cancels the client's outstanding requests for this context before the fragment stops.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();
    }


    //------------------------------------------------------------------------------------------//

    /**
     * This method makes a call to get the list of all manufacturers
     */

    private void getManufacturers(){
        // Each request sends the favourite dealer's OSS dealer id and pilot flag. The progress
        // indicator shown in start is hidden again in complete, and also in failure.
        mFCAOSSClient.getManufacturer(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), new FCAAsyncCallback<ManufacturerResponseModel, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(ManufacturerResponseModel responseModel) {
                // setup must run first: it sets currentlySelectedBrand and creates mYearList, and
                // prepareManufacturerList needs both to look up the id and fill the years.
                setup();
                prepareManufacturerList(responseModel);
            }

            @Override
            public void failure(FCAClientException e) {
                // An empty list still lets setup wire up the screen, but every brand then maps to
                // manufacturer id 0.
                mManufacturerList = new ArrayList<Manufacturer>();
                setup();
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    /**
     * This method prepares a list of manufacturers from the manufacturer response model
     *
     * @param responseModel
     */
    private void prepareManufacturerList(ManufacturerResponseModel responseModel) {
        mManufacturerList = new ArrayList<Manufacturer>();
        for (Manufacturer manufacturer : responseModel.manufacturers) {
            // Names are matched without regard to case, so "jeep" or "Jeep" would both be kept.
            if (manufacturer.name.equalsIgnoreCase("CHRYSLER") || manufacturer.name.equalsIgnoreCase("DODGE")
                    || manufacturer.name.equalsIgnoreCase("FIAT") || manufacturer.name.equalsIgnoreCase("JEEP")
                    || manufacturer.name.equalsIgnoreCase("RAM")) {
                mManufacturerList.add(manufacturer);
            }
        }
        // Years for the preselected brand are fetched straight away, so the year dialog has data
        // without a brand tap.
        mManufacturerId = getManufacturerId(currentlySelectedBrand);
        getYear(mManufacturerId);
        // With a stored selection, models for the stored year are also fetched, using the
        // mManufacturerId set just above.
        if (mOssHostInterface.getSelectedVehicleYMMDetails()) {
            getModels(Integer.valueOf(mOssHostInterface.getYMMYear()));
        }
    }

    /**
     * This method is used to get the years available for a manufacturer
     *
     * @param manufacturerId
     */
    private void getYear(int manufacturerId) {
        // The progress indicator is hidden on success, failure and complete; on failure mYearList
        // keeps its previous contents.
        mFCAOSSClient.getYears(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), manufacturerId, new FCAAsyncCallback<YearsResponseModel, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(YearsResponseModel responseModel) {
                getYearsList(responseModel);
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void failure(FCAClientException e) {
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    /**
     * Compares the brand's display name, upper-cased and then compared without regard to case,
     * with each manufacturer name; the first match wins, and 0 is returned if none matches. The
     * parameter and local variable shadow fields of the same name, so no field changes here.
     */
    private int getManufacturerId(int currentlySelectedBrand) {
        int mManufacturerId = 0;
        for (Manufacturer manufacturer : mManufacturerList) {
            if (FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(),currentlySelectedBrand).toUpperCase().equalsIgnoreCase(manufacturer.name)) {
                mManufacturerId = manufacturer.id;
                break;
            }
        }
        return mManufacturerId;
    }

    /**
     * This method populates the list of years
     *
     * @param responseModel
     */
    private void getYearsList(YearsResponseModel responseModel) {
        // A null response gives an empty list; year names keep the server's order.
        ArrayList<String> yearsList = new ArrayList<String>();
        if (responseModel != null) {
            for (Year year : responseModel.years) {
                yearsList.add(year.name);
            }
        }

        // Filling in place keeps the same list object that the dialogs and listeners read.
        mYearList.clear();
        mYearList.addAll(yearsList);
    }


    /**
     * Sends the current mManufacturerId field, so it must be called after that field holds the
     * selected brand's id.
     */
    private void getModels(int year) {
        mFCAOSSClient.getYMMModels(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), mManufacturerId, year, new FCAAsyncCallback<ModelsResponseModel, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(ModelsResponseModel responseModel) {
                getModelList(responseModel);
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void failure(FCAClientException e) {
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    /**
     * This method populates the sorted list of models
     *
     * @param responseModel
     */
    private void getModelList(ModelsResponseModel responseModel) {
        // Model ids are upper-cased and sorted in natural String order; for example, ids "b2" and
        // "a1" become "A1", "B2".
        ArrayList<String> modelList = new ArrayList<String>();
        if (responseModel != null) {
            for (Model model : responseModel.models) {
                modelList.add(model.id.toUpperCase());
            }
        }

        mModelList.clear();
        mModelList.addAll(modelList);
        Collections.sort(mModelList);
    }


}
