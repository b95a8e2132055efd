/*
 * Drives the three-step vehicle picker: brand icons, then a year list, then a model list, all
 * loaded from the OSS client for the host's favourite dealer. getManufacturers() runs first, and
 * its answer calls setup(), which wires every click listener and creates the year and model lists.
 * A brand click resolves its manufacturer ID and reloads years, and a year pick reloads models.
 * The manufacturer ID is kept in mManufacturerId and reused by the model request. Next hands
 * brand, year and model to the host interface and the tab-level Callback, or shows an error block
 * when any is empty.
 */
package com.pelvizo.companion.features.dashboard.oss;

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
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.BrandedSelectionIconButton;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.UnbrandedEditTextSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OssSelectVehicleYMMFragment extends OssMainFragment {

    private BrandedSelectionIconButton chryslerIcon, dodgeIcon, fiatIcon, jeepIcon, ramIcon;
    /**
     * currentlySelectedBrand holds a brand code (1 Chrysler, 6 Dodge, 3 Fiat, 4 Jeep, 5 Ram, as
     * paired in setup()), currentlySelectedBrandViewID the icon's view ID so a later click can
     * deselect it, and mManufacturerId the OSS ID resolved from mfList, or 0 when no entry
     * matches.
     */
    private int defaultSelectedBrand, currentlySelectedBrand, currentlySelectedBrandViewID, mManufacturerId;
    private UnbrandedEditTextSelector yearSelector;
    private UnbrandedEditTextSelector modelSelector;
    private CallToActionButton mBtnNext;
    private AlertDialog alertDialog;
    private LinearLayout errorContainer;
    private ScrollView scrollView;
    /**
     * Stays false until Next is pressed once; after that, every updateColors() call marks empty
     * selectors as errors, so errors never appear before the first attempt.
     */
    private boolean finishButtonClicked;

    private Callback mCallback;

    /**
     * Created in setup() and then only cleared and refilled, never replaced, so the dialogs and
     * listeners always read the current request's results.
     */
    private List<String> mYearList;
    private List<String> mModelList;

    private FCAOSSClient mFCAOSSClient;

    private View mRoot;

    private PelvizoApp pelvizoApp;

    /**
     * Null until the manufacturer request answers; on failure it becomes an empty list, so
     * getManufacturerId() then yields 0 for every brand.
     */
    private ArrayList<Manufacturer> mfList;

    /**
     * Implemented by the tab at index 6 of the activity's tabs (see onCreate); receives the final
     * brand display name, year and model to open the next step.
     */
    public interface Callback {
        void openTransDriveEngineFragment(String brandName, String year, String model);
    }


    /**
     * The brand listeners are only attached in setup(), so icons do nothing until the manufacturer
     * request has answered.
     */
    private View.OnClickListener chryslerSelected = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicking the brand already selected does nothing. Otherwise the old year and model
            // are cleared first, so no choice from another brand survives, and then years are
            // fetched for the new manufacturer ID.
            if(currentlySelectedBrand != 1) {
                resetModelYearSelections();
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
            // Same steps as the Chrysler listener, with brand code 6 and the Dodge icon; the Fiat,
            // Jeep and Ram listeners below follow the same pattern with codes 3, 4 and 5.
            if(currentlySelectedBrand != 6) {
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
            if(currentlySelectedBrand != 3) {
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
            if(currentlySelectedBrand != 4) {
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
            if(currentlySelectedBrand != 5) {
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
    private View.OnClickListener dismissDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // alertDialog holds whichever list dialog was shown last, set by showYearsDialog() or
            // showModelDialog().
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

    private DialogInterface.OnClickListener yearsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // The index i is a position in the array built from mYearList when the dialog opened,
            // so it maps straight back to the list entry.
            yearSelector.getEditText().setText(mYearList.get(i));
            yearSelector.setHintText("");
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);

            alertDialog.dismiss();
            updateColors();

            // A new year makes any earlier model invalid, so the model text is cleared before the
            // models for that year are requested.
            modelSelector.getEditText().setText("");
            modelSelector.setHintText("Model");

            // Integer.valueOf needs the year name to be a plain decimal string such as "2019"; any
            // other text throws NumberFormatException.
            getModels(Integer.valueOf(mYearList.get(i)));
        }
    };

    private DialogInterface.OnClickListener modelsListViewListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Only the model text is set; no request follows, because the model is the last choice
            // before Next.
            modelSelector.getEditText().setText(mModelList.get(i));
            modelSelector.setHintText("");

            alertDialog.dismiss();
            updateColors();
        }
    };

    private View.OnClickListener nextBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Setting the flag before updateColors() makes this the first call that can show
            // empty-field errors.
            finishButtonClicked = true;
            updateColors();

            String brand, year, model;
            // The brand name comes from the brand code and not from the icon, so restored and
            // default brands produce the same text as a clicked one.
            brand = FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), currentlySelectedBrand);
            year = yearSelector.getEditText().getText().toString();
            model = modelSelector.getEditText().getText().toString();

            // All three strings must be non-empty, for example brand "Jeep", year "2019" and model
            // "WRANGLER". The host then stores the manufacturer ID and selection, is told the
            // details are set, and the next screen opens.
            if(brand.length() > 0 && year.length() > 0 && model.length() > 0) {
                mOssHostInterface.setSelectVehicleYMMManufacturerYearModel(mManufacturerId, brand, year, model, currentlySelectedBrand);
                mOssHostInterface.setSelectedVehicleYMMDetailSet(true);
                mCallback.openTransDriveEngineFragment(brand, year, model);
            }else{
                if(errorContainer != null)
                    errorContainer.setVisibility(View.VISIBLE);

                if(scrollView != null) {
                    // Posting defers fullScroll until queued layout work has run, so the scroll
                    // can reach the bottom of the error container that was just made visible.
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

    @Override
    protected OssSelectVehicleYMMFragment newInstance() {
        return new OssSelectVehicleYMMFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mFCAOSSClient = FCAOSSClient.getInstance();
        // The cast throws ClassCastException if the tab at index 6 does not implement Callback.
        mCallback = (Callback) activity.getTabs().get(6);
        int appFlavorBrandConst = PelvizoApp.getInstance().getAppFlavorBrand();
        // Flavors 0 and 2 have no single brand; fall back to Chrysler
        if(appFlavorBrandConst != 0 && appFlavorBrandConst != 2)
            defaultSelectedBrand = appFlavorBrandConst;
        else
            defaultSelectedBrand = 1;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_oss_select_vehicle_ymm, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.select_vehicle),
                getString(R.string.select_vehicle_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true,
                getString(R.string.accessibility_close), getContext().getResources().getDrawable(R.drawable.icon_close_white),
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the details flag makes setup() start blank the next time this screen is
                // built, instead of restoring the old year and model.
                mOssHostInterface.setSelectedVehicleYMMDetailSet(false);
                pelvizoFragmentCallback.goBack();
            }
        });

        // setup() runs once this request answers, on failure too, so the icons, selectors and Next
        // button get their click listeners either way.
        getManufacturers();

        // Views are looked up in the same pass as the request; the fields are then read by setup()
        // when the manufacturer callback arrives.
        chryslerIcon = mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_chrysler_icon);
        dodgeIcon = mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_dodge_icon);
        fiatIcon = mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_fiat_icon);
        jeepIcon = mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_jeep_icon);
        ramIcon = mRoot.findViewById(R.id.act_select_vehicle_ymm_brand_ram_icon);

        yearSelector = mRoot.findViewById(R.id.act_oss_select_vehicle_ymm_pick_year);
        modelSelector = mRoot.findViewById(R.id.act_oss_select_vehicle_ymm_pick_model);
        mBtnNext = mRoot.findViewById(R.id.btn_act_oss_select_vehicle_ymm_next);
        mBtnNext.setPageName(getString(R.string.select_vehicle));

        errorContainer = mRoot.findViewById(R.id.ll_act_oss_select_vehicle_ymm_pick_error_container);
        scrollView = mRoot.findViewById(R.id.scrl_act_oss_select_vehicle_ymm_pair_pick);
    }

    private void setup() {
        // When the host holds an earlier selection, its brand replaces defaultSelectedBrand before
        // the iconAssignmentHelper calls below, so the restored brand icon is the one that gets
        // selected.
        if(mOssHostInterface.getSelectedVehicleYMMDetails()) {
            defaultSelectedBrand = mOssHostInterface.getYMMBrand();
            yearSelector.getEditText().setText(mOssHostInterface.getYMMYear());
            yearSelector.setHintText("");
            // The model selector is enabled and clickable here because a restored year already
            // exists; in the blank case it stays disabled until a year is picked.
            modelSelector.setOnClickListener(modelListener);
            modelSelector.setEnabled(true);
            modelSelector.getEditText().setText(mOssHostInterface.getYMMModel());
            modelSelector.setHintText("");
            updateColors();
        }else{
            yearSelector.setHintText("Year");
            modelSelector.setHintText("Model");
            modelSelector.setEnabled(false);
        }

        yearSelector.setIconButtonDrawable(R.drawable.arrow_down);
        modelSelector.setIconButtonDrawable(R.drawable.arrow_down);

        // Each helper call tags an icon with its brand code and, for the default brand, records it
        // as current; mManufacturerId is resolved later from that current code.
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

        // The lists are created only now, which is why the year and model requests must follow
        // setup(): getYearsList() and getModelList() clear and fill these instances.
        mYearList = new ArrayList<>();
        mModelList = new ArrayList<>();
    }

    private void updateColors() {
        // Before Next has been pressed this does nothing, so a partly filled form shows no error
        // colours.
        if(finishButtonClicked) {
            String year, model;
            year = yearSelector.getEditText().getText().toString();
            model = modelSelector.getEditText().getText().toString();

            // setErrorState receives true only for an empty field; grey_4 is the colour argument
            // passed in both the error and the non-error case.
            yearSelector.setErrorState(TextUtils.isEmpty(year), R.color.grey_4);
            modelSelector.setErrorState(TextUtils.isEmpty(model), R.color.grey_4);
        }
    }

    private void iconAssignmentHelper(BrandedSelectionIconButton icon, int brand) {
        icon.setBrand(brand);
        icon.setIcon(BrandUtil.getBrandIconDrawable(brand));
        // Only the icon whose code matches the default brand is selected and stored as current;
        // every other icon is explicitly deselected, so at most one icon shows as selected.
        if(defaultSelectedBrand == brand) {
            currentlySelectedBrand = brand;
            currentlySelectedBrandViewID = icon.getId();
            icon.setSelected(true);
        }else
            icon.setSelected(false);
    }

    private void resetModelYearSelections() {
        // Hints are restored together with the cleared text, and the model selector is disabled,
        // so a model can only be picked after a new year.
        yearSelector.getEditText().setText("");
        yearSelector.setHintText("Year");
        modelSelector.getEditText().setText("");
        modelSelector.setHintText("Model");
        modelSelector.setEnabled(false);
    }

    private void showSubsectionDialog(boolean isYear) {
        if (isYear)
            showYearsDialog();
        else
            showModelDialog();
    }

    private void showYearsDialog(){
        View v = getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        final Button close = v.findViewById(R.id.dialog_frag_dismiss_btn);
        close.setOnClickListener(dismissDialogListener);

        // The list is copied into a String[] because the list dialog takes an array; a list still
        // empty (for example after a failed request) yields a dialog with no rows.
        Object[] objs = mYearList.toArray();
        String[] items = Arrays.copyOf(objs, objs.length, String[].class);

        // The result is stored in alertDialog so that the row listener can dismiss it after a
        // pick; the Cancel button dismisses through its own DialogInterface.
        alertDialog = AlertDialogUtil.showListDialog(activity,R.string.AddVehicle_YMM_Year,
                items, R.string.App_Button_Cancel, yearsListViewListener,  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    private void showModelDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_fragment_years_selector, null);
        final Button close = v.findViewById(R.id.dialog_frag_dismiss_btn);
        close.setOnClickListener(dismissDialogListener);

        Object[] objs = mModelList.toArray();
        String[] items = Arrays.copyOf(objs, objs.length, String[].class);

        alertDialog = AlertDialogUtil.showListDialog(activity,R.string.AddVehicle_YMM_Model,
                items, R.string.App_Button_Cancel, modelsListViewListener, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
    }

    @Override
    public void onStop() {
        // Cancelling every pending OSS request here keeps callbacks from calling setup() or
        // touching progress and lists after the fragment has stopped.
        mFCAOSSClient.cancelAllRequests(getContext());
        super.onStop();
    }

    private void getManufacturers(){
        // Dealer ID and pilot flag come from the host's favourite dealer; the same pair is sent
        // with the years and models requests.
        mFCAOSSClient.getManufacturer(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), new FCAAsyncCallback<ManufacturerResponseModel, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(ManufacturerResponseModel model) {
                // setup() must run before prepareManufacturerList(), because that method starts
                // the year request, whose answer fills mYearList, which setup() creates.
                setup();
                prepareManufacturerList(model);
            }

            @Override
            public void failure(FCAClientException e) {
                // An empty list still lets setup() wire the screen; no year request is made, so
                // the year dialog stays empty until a brand is clicked.
                mfList = new ArrayList<>();
                setup();
                pelvizoFragmentCallback.hideFullPageProgress();
            }

            @Override
            public void complete() {
                // Progress is hidden here as well as in success and failure, so the overlay is
                // removed whichever callback runs last.
                pelvizoFragmentCallback.hideFullPageProgress();
            }
        });
    }

    private void prepareManufacturerList(ManufacturerResponseModel model){
        mfList = new ArrayList<>();
        for (Manufacturer mf : model.manufacturers){
            // Only the five brands that have icons are kept, matched by name without regard to
            // case; every other manufacturer in the response is dropped.
            if(mf.name.equalsIgnoreCase("CHRYSLER") || mf.name.equalsIgnoreCase("DODGE")
                    || mf.name.equalsIgnoreCase("FIAT") || mf.name.equalsIgnoreCase("JEEP") || mf.name.equalsIgnoreCase("RAM")){
                mfList.add(mf);
            }
        }
        // Resolves the ID for the default or restored brand and loads its years at once, so the
        // year dialog has data without a brand click.
        mManufacturerId = getManufacturerId(currentlySelectedBrand);
        getYear(mManufacturerId);
        // When a saved selection is being restored, its models are also fetched, using the saved
        // year and the ID just resolved.
        if(mOssHostInterface.getSelectedVehicleYMMDetails()) {
            getModels(Integer.valueOf(mOssHostInterface.getYMMYear()));
        }
    }

    private void getYear(final int manufacturerId){
        mFCAOSSClient.getYears(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), manufacturerId, new FCAAsyncCallback<YearsResponseModel, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(YearsResponseModel model) {
                // mYearList is replaced only on success; a failed request leaves the previous
                // brand's years in place.
                getYearsList(model);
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

    private int getManufacturerId(int code){
        // The brand code is turned into its display name and compared with each manufacturer name
        // without regard to case, for example code 4 against a manufacturer named "JEEP".
        for(Manufacturer mf : mfList){
            if(FCABrandTools.getBrandDisplayName(PelvizoApp.getInstance(), code).toUpperCase().equalsIgnoreCase(mf.name)){
                return mf.id;
            }
        }
        // 0 is returned when nothing matches, and that value is then sent as the manufacturer ID
        // in the years and models requests.
        return 0;
    }

    private void getYearsList(YearsResponseModel model){
        ArrayList<String> year = new ArrayList<>();
        if(model!=null){
            // A null response gives an empty year list instead of keeping the old one, because the
            // clear below still runs.
            for(Year y : model.years){
                year.add(y.name);
            }
        }
        mYearList.clear();
        mYearList.addAll(year);
    }

    private void getModels(int year){
        mFCAOSSClient.getYMMModels(pelvizoApp.getFCAEnvironment(), getContext(), getLoggingTag(), mOssHostInterface.getFavDealer().getOSSDealerId(), mOssHostInterface.getFavDealer().getOssPilotFlag(), mManufacturerId, year, new FCAAsyncCallback<ModelsResponseModel, FCAClientException>() {
            @Override
            public void start() {
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(ModelsResponseModel model) {
                getModelList(model);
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

    private void getModelList(ModelsResponseModel model){
        ArrayList<String> mo = new ArrayList<>();
        if(model!=null){
            for(Model m : model.models){
                // The model's id field, upper-cased, is what the dialog shows and what Next sends
                // as the model string.
                mo.add(m.id.toUpperCase());
            }
        }
        mModelList.clear();
        mModelList.addAll(mo);
        // Sorting puts the upper-cased IDs in string order, for example "WRANGLER" and "CHEROKEE"
        // become "CHEROKEE", "WRANGLER".
        Collections.sort(mModelList);
    }
}
