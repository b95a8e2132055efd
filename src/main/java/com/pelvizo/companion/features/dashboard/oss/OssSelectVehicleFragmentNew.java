/*
 * Drives a vehicle-selection step hosted by YourDealerActivity. The user can pick a garage vehicle
 * that has a valid VIN, type or scan a 17-character VIN for a remote lookup, or leave for the YMM
 * or find-VIN screens. onAttach and onCreate bind the host as OSSHostInterface and Callback and
 * read its favourite dealer, which every VIN lookup needs. onViewCreated styles the step header,
 * wires the inputs and fills up to two garage slots through getVinVehicleList. Every exit goes
 * through Callback: directly on a click, after a successful fcaossClient lookup, or from
 * onActivityResult when the scanner or the full garage list returns.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.OssSelectVehicleView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OssSelectVehicleFragmentNew extends PelvizoFragment implements View.OnClickListener, OssSelectVehicleView.OssSelectVehicleViewListener {

    /**
     * Extra key under which the scanner's result carries the VIN that onActivityResult reads.
     */
    public static final String FETCH_VEHICLE_DATA = "fetch_vehicle_data";
    /**
     * Extra key for the vehicle returned by the full garage list; both garage activities write
     * under it and onActivityResult reads it.
     */
    public static final String SELECT_VEHICLE_FROM_GARAGE_DATA = "vehicle_data";
    /**
     * Request code for the full garage list; it differs from SELECT_VEHICLE_USING_SCAN_BARCODE
     * (1001), so onActivityResult can tell the two results apart.
     */
    public static final int SELECT_VEHICLE_FROM_GARAGE = 1111;
    /**
     * A standard VIN has 17 characters; the field is capped at this length, and the lookup button
     * is enabled only when exactly this many are entered.
     */
    public static final int VIN_MAXIMUM_INPUT_LENGTH = 17;
    /**
     * Same object as activity, assigned in onCreate; it receives every navigation out of this
     * step.
     */
    Callback mCallback;
    /**
     * Last VIN submitted for lookup, upper-cased.
     */
    String mVehicleVIN;
    protected PelvizoApp pelvizoApp;
    protected OSSHostInterface mOssHostInterface;
    private static final int SELECT_VEHICLE_USING_SCAN_BARCODE = 1001;
    private YourDealerActivity activity;
    private FCAOSSClient fcaossClient;
    private CustomFontEditText mEdtVIN;
    private CustomFontTextView mTxvVINError;
    private CallToActionButton mBtnLookUpVIN, mBtnScanVinBarcode, mBtnAddVehicleYMM;
    private CustomFontTextView mTxvOption1, mTxvOption2, mTxvHelpToFindVin;
    private OssSelectVehicleView mVehicleView;
    /**
     * Garage vehicles with a valid VIN, after filtering, with the currently selected one moved to
     * index 0; it feeds both slots and the full list screen.
     */
    private ArrayList<VehicleManagerInterface> mVehicleList;
    private RelativeLayout mRlOrView;
    /**
     * Host's favourite dealer as read in onCreate; its OSS dealer id and pilot flag are sent with
     * each VIN lookup, so it must be set before the lookup button is used.
     */
    private PelvizoDealer favDealer;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that is not a YourDealerActivity makes the cast fail, and the failure is
        // rethrown as a ClassCastException with a readable message.
        try {
            activity = (YourDealerActivity) context;
            mOssHostInterface = activity;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        // onAttach has already run, so activity is set; the host therefore also serves as
        // Callback.
        mCallback = activity;
        fcaossClient = FCAOSSClient.getInstance();
        // Read once at creation and reused for every lookup.
        favDealer = mOssHostInterface.getFavDealer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_oss_select_vehicle, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports reaching step 2 each time the view is built.
        PropsAndEvars infoProps = new PropsAndEvars();
        infoProps.addBothEvarAndProp("OssStep", "Step 2");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", infoProps);

        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Pops back within the host while it holds more than one fragment; with
                        // only this one left, it falls back to the activity's own back handling.
                        if (activity.fragments.size() > 1) {
                            pelvizoFragmentCallback.goBack();
                        } else {
                            activity.onBackPressed();
                        }

                    }
                });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        // hide select dealer text
        CustomFontTextView select_dealer_text = view.findViewById(R.id.account_details_icon_left_text);
        select_dealer_text.setVisibility(View.GONE);
        // show select dealer icon
        ImageView select_dealer_icon = view.findViewById(R.id.account_details_icon_left_check);
        select_dealer_icon.setVisibility(View.VISIBLE);

        // show select vehicle icon
        ImageView select_vehicle_icon = view.findViewById(R.id.icon2);
        select_vehicle_icon.setVisibility(View.VISIBLE);
        select_vehicle_icon.setColorFilter(BrandUtil.getCurrentBrandColor(getActivity()));
        // select vehicle text
        CustomFontTextView select_vehicle_text = view.findViewById(R.id.subsection_account_service_text);
        select_vehicle_text.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        // center step text uses the brand foreground text color
        CustomFontTextView displayTitle = view.findViewById(R.id.account_details_icon_center_text);
        displayTitle.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mEdtVIN = view.findViewById(R.id.edt_frg_oss_select_vehicle_vin);
        mEdtVIN.addTextChangedListener(editTextListener);
        // LengthFilter stops input at 17 characters and AllCaps upper-cases each typed character,
        // so the watcher's length check never sees more than 17.
        mEdtVIN.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VIN_MAXIMUM_INPUT_LENGTH), new InputFilter.AllCaps()});

        mTxvVINError = view.findViewById(R.id.txv_frg_oss_select_vehicle_vin_not_found_error);
        mTxvVINError.setVisibility(View.GONE);

        mBtnLookUpVIN = view.findViewById(R.id.btn_frg_oss_select_vehicle_garage_look_up_vin);
        // Starts disabled; editTextListener enables it once the field holds a full VIN.
        mBtnLookUpVIN.setEnabled(false);
        mBtnLookUpVIN.setPageName(getString(R.string.select_vehicle));
        // Select from garage text
        mTxvOption1 = view.findViewById(R.id.txv_frg_oss_select_vehicle_option1);
        mTxvOption1.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        // Or Text
        mTxvOption2 = view.findViewById(R.id.txv_frg_oss_select_vehicle_option2);
        mTxvOption2.setTextColor(ContextCompat.getColor(getActivity(),BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));

        mBtnScanVinBarcode = view.findViewById(R.id.btn_frg_oss_select_vehicle_scan_barcode);
        mBtnScanVinBarcode.setButtonIcon(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandCameraIcon(PelvizoApp.getInstance().getCurrentBrand())));
        mBtnScanVinBarcode.setButtonText(getString(R.string.AddVehicle_VIN_Scan_Barcode));
        mBtnScanVinBarcode.setPageName(getString(R.string.select_vehicle));
        // Find my VIN
        mTxvHelpToFindVin = view.findViewById(R.id.txv_frg_oss_select_vehicle_find_vin);
        mTxvHelpToFindVin.setTextColor(ContextCompat.getColor(getActivity(),BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mTxvHelpToFindVin.setOnClickListener(this);
        mBtnAddVehicleYMM = view.findViewById(R.id.btn_frg_oss_select_vehicle__ymm);
        mBtnAddVehicleYMM.setPageName(getString(R.string.select_vehicle));
        mRlOrView = view.findViewById(R.id.rl_frg_oss_select_vehicle_or);

        mVehicleView = view.findViewById(R.id.vw_frg_oss_select_vehicle);
        // This fragment receives the slot clicks and the show-all click.
        mVehicleView.setOssSelectVehicleViewListener(this);

        mBtnLookUpVIN.setOnClickListener(this);
        mBtnAddVehicleYMM.setOnClickListener(this);
        mTxvHelpToFindVin.setOnClickListener(this);
        mBtnScanVinBarcode.setOnClickListener(this);
        // Runs after all views are found, because it writes into mVehicleView and mRlOrView.
        getVinVehicleList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_frg_oss_select_vehicle__ymm:
                mCallback.openSelectVehicleYMMFragment();
                break;
            case R.id.txv_frg_oss_select_vehicle_find_vin:
                mCallback.openFindMyVin();
                break;
            case R.id.btn_frg_oss_select_vehicle_garage_look_up_vin:
                // Read upper-cased and kept in mVehicleVIN before the remote lookup.
                mVehicleVIN = mEdtVIN.getText().toString().toUpperCase();
                getVehicleInfoByVIN(mVehicleVIN);
                break;
            case R.id.btn_frg_oss_select_vehicle_scan_barcode:
                // The scanner returns the VIN under FETCH_VEHICLE_DATA, and onActivityResult
                // handles it under SELECT_VEHICLE_USING_SCAN_BARCODE.
                Intent intent = new Intent(getActivity(), ScanVinActivityNew.class);
                intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
                startActivityForResult(intent, SELECT_VEHICLE_USING_SCAN_BARCODE);
                break;
        }
    }

    /**
     * Builds mVehicleList from the current user's garage in the map's iteration order, keeping
     * vehicles with a valid VIN whose display name lacks the checked string, then moves the
     * selected vehicle to the front. Example: entries A (valid), B (no VIN), C (valid, selected),
     * D (valid) give [A, C, D], then [C, A, D]; C fills slot one, A fills slot two, and the
     * show-all button appears because the size 3 exceeds 2.
     */
    private void getVinVehicleList() {
        Map<String, VehicleManagerInterface> vehiclesMap = new LinkedHashMap<>();

        //only show vehicle's with VIN
        vehiclesMap = pelvizoApp.getCurrentUser().getGarage();
        Set<Map.Entry<String, VehicleManagerInterface>> s = vehiclesMap.entrySet();
        mVehicleList = new ArrayList<>();
        for (Map.Entry m : s) {
            if (((VehicleManagerInterface) m.getValue()).isValidVINVehicle()
                    && !((VehicleManagerInterface) m.getValue()).getYMMDisplayName().contains("Alfa")) {
                mVehicleList.add((VehicleManagerInterface) m.getValue());
            }
        }
        // -1 means none of the kept vehicles is currently selected, and the order is left as is.
        int currentlySelectedVehicleIndex = -1;
        for (int i = 0; i < mVehicleList.size(); i++) {
            if (mVehicleList.get(i).isCurrentlySelectedVehicle()) {
                currentlySelectedVehicleIndex = i;
                break;
            }
        }
        if (currentlySelectedVehicleIndex != -1) {
            VehicleManagerInterface tempVehicleList = mVehicleList.get(currentlySelectedVehicleIndex);
            // Removing by index and then inserting at 0 shifts the earlier entries down by one
            // without losing any.
            mVehicleList.remove(currentlySelectedVehicleIndex);
            mVehicleList.add(0, tempVehicleList);
        }
        if (mVehicleList.size() > 0) {
            mVehicleView.setVehicles1Data(mVehicleList.get(0), getActivity());
        } else {
            // With no vehicle kept, the garage card and the divider between the two options are
            // both hidden, leaving only the VIN options.
            mVehicleView.showVehicleView(View.GONE);
            mRlOrView.setVisibility(View.GONE);
        }

        // The second slot shows only when there are at least two vehicles; otherwise its info is
        // hidden.
        if (mVehicleList.size() > 1 && !mVehicleList.get(1).getYMMDisplayName().contains("Alfa")) {
            mVehicleView.setVehicles2Data(mVehicleList.get(1), getActivity());
        } else {
            mVehicleView.hideVehicle2Info(View.GONE);
        }

        // The show-all button is made visible only when a third vehicle exists; nothing here hides
        // it for shorter lists.
        if (mVehicleList.size() > 2) {
            mVehicleView.isShowAllVehicleBtn(View.VISIBLE);
        }
    }

    private TextWatcher editTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit clears an earlier error message. The button is enabled exactly at 17
            // characters, so typing the 17th enables it and deleting one disables it again.
            mTxvVINError.setVisibility(View.GONE);
            if (editable.length() == VIN_MAXIMUM_INPUT_LENGTH) {
                mBtnLookUpVIN.setEnabled(true);
            } else
                mBtnLookUpVIN.setEnabled(false);
        }
    };

    @Override
    public void onStop() {
        // Cancels pending fcaossClient requests for the host context when the fragment stops;
        // getContext() is the same host activity used to issue the lookup.
        fcaossClient.cancelAllRequests(getContext());
        super.onStop();
    }

    @Override
    public void onVehicle1Click(VehicleManagerInterface vehicleData) {
        // Both slots take the same garage path, passing the tapped vehicle.
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleData);
    }

    @Override
    public void onVehicle2Click(VehicleManagerInterface vehicleData) {
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleData);
    }

    @Override
    public void onShowAllVehicleClick() {
        // Launches the full garage list with mVehicleList as a Serializable extra; a pick comes
        // back with RESULT_OK in onActivityResult.
        Intent intent = new Intent(activity, OssSelectVehicleFromGarageActivityNew.class);
        intent.putExtra(OssSelectVehicleFromGarageActivityNew.ITEM_VEHICLE_LIST, mVehicleList);
        startActivityForResult(intent, SELECT_VEHICLE_FROM_GARAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent is ignored for both request codes.
        if (data == null) {
            return;
        }
        if (requestCode == SELECT_VEHICLE_USING_SCAN_BARCODE) {
            // The scanner signals success with 1, the value of Activity.RESULT_FIRST_USER, not
            // RESULT_OK.
            if (resultCode == 1) {
                String vinNumber = data.getStringExtra(FETCH_VEHICLE_DATA);
                // setText runs editTextListener, which enables the button only at 17 characters;
                // the next line then enables it for a scanned value of any length.
                mEdtVIN.setText(vinNumber);
                mBtnLookUpVIN.setEnabled(true);
            }
        } else if (requestCode == SELECT_VEHICLE_FROM_GARAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen vehicle reaches Callback 500 ms later through a Handler on the
                // calling thread's looper, not inside onActivityResult itself.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.openVehicleContactInfoFragmentFromGarage((VehicleManagerInterface) data.getSerializableExtra(SELECT_VEHICLE_FROM_GARAGE_DATA));
                    }
                }, 500);
            }
        }
    }

    private void getVehicleInfoByVIN(String vin) {

        // Looks up the VIN for the favourite dealer, with the host as context and logging tag; the
        // outcome arrives through the FCAAsyncCallback methods below.
        fcaossClient.getVehicleInfoByVIN(pelvizoApp.getFCAEnvironment(), activity, activity.getLoggingTag(), favDealer.getOSSDealerId(),
                favDealer.getOssPilotFlag(), vin, new FCAAsyncCallback<OSSVehicle, FCAClientException>() {
                    @Override
                    public void start() {
                        // Full-page progress covers the screen while the request runs.
                        activity.showFullPageProgress();
                    }

                    @Override
                    public void success(OSSVehicle vehicle) {
                        // Progress is hidden in success, failure and complete alike, so it clears
                        // whichever of them runs.
                        activity.hideFullPageProgress();

                        // A vehicle whose make name matches the checked string, ignoring case, is
                        // refused with a toast, and the flow stays on this step.
                        if (vehicle.getMake().getName().equalsIgnoreCase("ALFA ROMEO")) {
                            Toast.makeText(getContext(), getResources().getString(R.string.oss_not_available_for_vehicle), Toast.LENGTH_LONG).show();
                        } else {
                            // The vehicle is stored on the host and its VehicleType is set to 2,
                            // after which only its VIN is passed to Callback.
                            mOssHostInterface.setOssCurrentVehicle(vehicle);
                            mOssHostInterface.getOssCurrentVehicle().VehicleType = 2;
                            mCallback.openVehicleContactInfoFragmentFromScan(vehicle.getVin());
                        }

                    }

                    @Override
                    public void failure(FCAClientException error) {
                        activity.hideFullPageProgress();
                        // Any lookup error shows the same not-available message as a refused make.
                        Toast.makeText(getContext(), getResources().getString(R.string.oss_not_available_for_vehicle), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void complete() {
                        activity.hideFullPageProgress();
                    }
                });
    }

    /**
     * Implemented by the host. Its four methods are the exits from this step: a looked-up VIN, a
     * garage vehicle, find-VIN help, or YMM entry.
     */
    public interface Callback {
        public void openVehicleContactInfoFragmentFromScan(String vin);

        public void openVehicleContactInfoFragmentFromGarage(VehicleManagerInterface vehicle);

        public void openFindMyVin();

        public void openSelectVehicleYMMFragment();
    }
}
