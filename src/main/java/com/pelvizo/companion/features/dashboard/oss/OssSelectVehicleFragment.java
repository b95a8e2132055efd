/*
 * Lets the user choose the vehicle to book service for, in one of three ways: entering or scanning
 * a 17-character VIN and looking it up remotely, picking one of up to two garage vehicles shown
 * inline (or a full list on another screen), or switching to year/make/model entry. onCreate
 * gathers the host callback, the OSS client and the favourite dealer, and onViewCreated binds the
 * views and builds the garage list. Each path ends in a call on the nested Callback interface.
 * Results from the scanner and garage-list screens return through onActivityResult, and onStop
 * cancels pending client requests.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.FCAOSSClient;
import com.obdaren.fcaclient.data.oss.OSSVehicle;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.analytics.PropsAndEvars;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.OssSelectVehicleView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class OssSelectVehicleFragment extends OssMainFragment
        implements View.OnClickListener, OssSelectVehicleView.OssSelectVehicleViewListener {

    // --- User Interface ---
    public static final int VIN_MAXIMUM_INPUT_LENGTH = 17;
    private CustomFontTextView mTxvOption1;
    private CustomFontTextView mTxvOption2;
    private CustomFontEditText mEdtVIN;
    private CustomFontTextView mTxvVINError;
    private CallToActionButton mBtnLookUpVIN;
    private RelativeLayout mRlOrView;
    private CallToActionButton mBtnAddVehicleYMM;
    private OssSelectVehicleView mVehicleView;
    private CallToActionButton mBtnScanVinBarcode;
    private CustomFontTextView mTxvHelpToFindVin;
    // --- Interfaces ---
    Callback mCallback;

    // --- Extra Variables ---
    private static final int SELECT_VEHICLE_USING_SCAN_BARCODE = 1001;
    /**
     * Extra key under which the scanner returns the scanned VIN.
     */
    public static final String FETCH_VEHICLE_DATA = "fetch_vehicle_data";
    public static final String SELECT_VEHICLE_FROM_GARAGE_DATA = "vehicle_data";
    /**
     * Request code for the garage-list activity, whose result holds the chosen vehicle under
     * SELECT_VEHICLE_FROM_GARAGE_DATA.
     */
    public static final int SELECT_VEHICLE_FROM_GARAGE = 1111;
    /**
     * Filtered and reordered garage, built by getVinVehicleList and handed whole to the
     * garage-list screen.
     */
    private ArrayList<VehicleManagerInterface> mVehicleList;
    /**
     * Supplies the dealer id and pilot flag that every VIN lookup sends.
     */
    private PelvizoDealer favDealer;
    /**
     * The VIN most recently sent for lookup, upper-cased.
     */
    String mVehicleVIN;
    private FCAOSSClient fcaossClient;
    VehicleManagerInterface vehicle;
   protected PelvizoApp pelvizoApp;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        mCallback = (Callback) activity.getTabs().get(6);
        fcaossClient = FCAOSSClient.getInstance();
        favDealer = mOssHostInterface.getFavDealer();
    }

    @Override
    protected OssSelectVehicleFragment newInstance() {
        return new OssSelectVehicleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_select_vehicle, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PropsAndEvars propsAndEvars = new PropsAndEvars();
        propsAndEvars.addBothEvarAndProp("OssStep", "Step 2");
        AnalyticsUtil.adobeTrackActionWithGlobals("OssStep", propsAndEvars);

        // The toolbar back button delegates to the host's goBack.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.schedule_service), getString(R.string.schedule_service_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        mEdtVIN = view.findViewById(R.id.edt_frg_oss_select_vehicle_vin);
        mEdtVIN.addTextChangedListener(editTextListener);
        // LengthFilter rejects characters beyond 17, and AllCaps upper-cases input as it is typed
        // or set.
        mEdtVIN.setFilters(new InputFilter[]{new InputFilter.LengthFilter(VIN_MAXIMUM_INPUT_LENGTH), new InputFilter.AllCaps()});
        mTxvVINError = view.findViewById(R.id.txv_frg_oss_select_vehicle_vin_not_found_error);
        mTxvVINError.setVisibility(View.GONE);
        mBtnLookUpVIN = view.findViewById(R.id.btn_frg_oss_select_vehicle_garage_look_up_vin);
        // Stays disabled until the watcher sees exactly 17 characters or a scan result arrives.
        mBtnLookUpVIN.setEnabled(false);
        mBtnLookUpVIN.setPageName(getString(R.string.select_vehicle));

        mTxvOption1 = view.findViewById(R.id.txv_frg_oss_select_vehicle_option1);
        mTxvOption1.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mTxvOption2 = view.findViewById(R.id.txv_frg_oss_select_vehicle_option2);
        mTxvOption2.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mBtnScanVinBarcode = view.findViewById(R.id.btn_frg_oss_select_vehicle_scan_barcode);
        mBtnScanVinBarcode.setButtonIcon(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandCameraIcon(PelvizoApp.getInstance().getCurrentBrand())));
        mBtnScanVinBarcode.setButtonText(getString(R.string.AddVehicle_VIN_Scan_Barcode));
        mBtnScanVinBarcode.setPageName(getString(R.string.select_vehicle));
        mTxvHelpToFindVin = view.findViewById(R.id.txv_frg_oss_select_vehicle_find_vin);
        mTxvHelpToFindVin.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        mTxvHelpToFindVin.setOnClickListener(this);
        mBtnAddVehicleYMM = view.findViewById(R.id.btn_frg_oss_select_vehicle__ymm);
        mBtnAddVehicleYMM.setPageName(getString(R.string.select_vehicle));
        mRlOrView = view.findViewById(R.id.rl_frg_oss_select_vehicle_or);
        mVehicleView = view.findViewById(R.id.vw_frg_oss_select_vehicle);
        mVehicleView.setOssSelectVehicleViewListener(this);

        mBtnLookUpVIN.setOnClickListener(this);
        mBtnAddVehicleYMM.setOnClickListener(this);
        mTxvHelpToFindVin.setOnClickListener(this);
        mBtnScanVinBarcode.setOnClickListener(this);

        // Runs after every view is bound, because it may hide mVehicleView and mRlOrView.
        getVinVehicleList();
    }


    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id. Vehicle-slot and show-all taps arrive through the
        // listener methods instead.
        int v_id = v.getId();
        if (v_id == R.id.btn_frg_oss_select_vehicle__ymm) {
            mCallback.openSelectVehicleYMMFragment();
        } else if (v_id == R.id.txv_frg_oss_select_vehicle_find_vin) {
            mCallback.openFindMyVin();
        } else  if (v_id == R.id.btn_frg_oss_select_vehicle_garage_look_up_vin){

            mVehicleVIN = mEdtVIN.getText().toString().toUpperCase();
        getVehicleInfoByVIN(mVehicleVIN);
        }else if (v_id == R.id.btn_frg_oss_select_vehicle_scan_barcode) {
            Intent intent = new Intent(getActivity(), ScanVinActivity.class);
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            // Starts the scanner with a mode extra; the VIN comes back in onActivityResult.
            startActivityForResult(intent, SELECT_VEHICLE_USING_SCAN_BARCODE);
        }
    }
    /**
     * Reads the current user's garage map and keeps, in iteration order, each vehicle that is a
     * valid VIN vehicle and whose display name lacks the excluded make. The first currently
     * selected vehicle is then moved to the front, for example [A, B, C] with C selected gives
     * index 2, then [C, A, B].
     */
    private void getVinVehicleList(){

        Map vehicleMap = new LinkedHashMap<>();
        vehicleMap = pelvizoApp.getCurrentUser().getGarage();

       Set entries = vehicleMap.entrySet();
        Iterator iterator = entries.iterator();
        mVehicleList = new ArrayList<>();

        // Only VIN vehicles that are not Alfa Romeo are offered
        while (iterator.hasNext()) {

            Map.Entry mapping = (Map.Entry) iterator.next();

            if((((VehicleManagerInterface) mapping.getValue()).isValidVINVehicle()) &&!(((VehicleManagerInterface) mapping.getValue()).getYMMDisplayName().contains("Alfa")))
            {
                mVehicleList.add((VehicleManagerInterface) mapping.getValue());
            }

        }
        int currentVehIndex = -1 ;

        // Vehicle User has selected should appear at the top
        for (int i=0; i<mVehicleList.size(); i++){
            if (mVehicleList.get(i).isCurrentlySelectedVehicle()){
                currentVehIndex = i ;
                break;
            }
        }
        if (currentVehIndex != -1 ){
            VehicleManagerInterface vmi = mVehicleList.get(currentVehIndex);
            mVehicleList.remove(currentVehIndex);
            mVehicleList.add(0,vmi);
        }


        // With no eligible vehicles, both the garage view and the "or" divider row are hidden,
        // leaving only VIN and year/make/model entry.
        if (mVehicleList.size() >0){
            mVehicleView.setVehicles1Data(mVehicleList.get(0),getActivity());
        }else {
            mVehicleView.showVehicleView(View.GONE);
            mRlOrView.setVisibility(View.GONE);
        }

        // The second slot is filled only when at least two vehicles remain; otherwise it is
        // hidden.
        if (mVehicleList.size() >1 && !mVehicleList.get(1).getYMMDisplayName().contains("Alfa")){
            mVehicleView.setVehicles2Data(mVehicleList.get(1),getActivity());
        }else {
            mVehicleView.hideVehicle2Info(View.GONE);
        }
        // The show-all control is requested only with three or more vehicles; the 0 passed equals
        // View.VISIBLE.
        if (mVehicleList.size() > 2){
            mVehicleView.isShowAllVehicleBtn(0);
        }

    }

    @Override
    public void onStop() {
        // Cancels this context's pending client requests before the fragment stops, including an
        // unfinished VIN lookup.
        fcaossClient.cancelAllRequests(getContext());
        super.onStop();
    }

    @Override
    public void onVehicle1Click(VehicleManagerInterface vehicleInfo) {
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleInfo);
    }

    @Override
    public void onVehicle2Click(VehicleManagerInterface vehicleInfo) {
        mCallback.openVehicleContactInfoFragmentFromGarage(vehicleInfo);
    }

    @Override
    public void onShowAllVehicleClick() {

        // Sends the full filtered list, including the two vehicles already shown inline.
        Intent intent = new Intent(activity, OssSelectVehicleFromGarageActivity.class);
        intent.putExtra("oss_select_vehicle_from_garage", mVehicleList);
        startActivityForResult(intent, SELECT_VEHICLE_FROM_GARAGE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // A null result intent returns early, so a cancelled screen with no data changes nothing.
        if (data == null) {
            return;
        }
        // The scanner reports success with code 1. setText fires the watcher, which hides the
        // error and sets the button by length, and the next line then forces the button enabled.
        if (requestCode == SELECT_VEHICLE_USING_SCAN_BARCODE && resultCode == 1) {
            mEdtVIN.setText(data.getStringExtra(FETCH_VEHICLE_DATA));
            mBtnLookUpVIN.setEnabled(true);
        } else if (requestCode == SELECT_VEHICLE_FROM_GARAGE && resultCode == Activity.RESULT_OK) {
            // Navigates to contact info after a 500 ms delay on a Handler; data is final so the
            // Runnable can read the chosen vehicle.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCallback.openVehicleContactInfoFragmentFromGarage((VehicleManagerInterface) data.getSerializableExtra(SELECT_VEHICLE_FROM_GARAGE_DATA));
                }
            }, 500);

        }
    }
    /**
     * Only afterTextChanged acts. The watcher is created at field initialisation, so it exists
     * before onViewCreated attaches it.
     */
    private TextWatcher editTextListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mTxvVINError.setVisibility(View.GONE);
            // For example, 16 characters leave lookup disabled and 17 enable it; the length filter
            // prevents an 18th.
            if (s.length() == VIN_MAXIMUM_INPUT_LENGTH) {
                mBtnLookUpVIN.setEnabled(true);
            } else {
                mBtnLookUpVIN.setEnabled(false);
            }
        }

    };
    private void getVehicleInfoByVIN(String vin){
        // Sends the environment, activity, logging tag, dealer id, pilot flag and VIN. start shows
        // the full-page progress, and success, failure and complete each hide it.
        fcaossClient.getVehicleInfoByVIN(pelvizoApp.getFCAEnvironment(), activity, activity. getLoggingTag(), favDealer.getOSSDealerId(), favDealer.getOssPilotFlag(), vin, new FCAAsyncCallback<OSSVehicle, FCAClientException>() {
            @Override
            public void start() {
                activity.showFullPageProgress();
            }

            @Override
            public void success(OSSVehicle result) {
                activity.hideFullPageProgress();
                // A result of the excluded make shows the same not-available toast as a failure
                // and does not move on.
                if( result.getMake().getName().equalsIgnoreCase("ALFA ROMEO")){
                    Toast.makeText(getContext(), getResources().getString(R.string.oss_not_available_for_vehicle), Toast.LENGTH_LONG).show();
                }else {

                    // The looked-up vehicle is stored on the host first, because the callback
                    // below receives only its VIN.
                    mOssHostInterface.setOssCurrentVehicle(result); // FCAOSS VIN  Vehicle Information
                    // Marks the stored vehicle with type 2 before navigation.
                    mOssHostInterface.getOssCurrentVehicle().VehicleType = 2;
                    mCallback.openVehicleContactInfoFragmentFromScan(result.getVin());
                }
            }



            @Override
            public void failure(FCAClientException error) {
                activity.hideFullPageProgress();
                Toast.makeText(getContext(), getResources().getString(R.string.oss_not_available_for_vehicle), Toast.LENGTH_LONG).show();
            }


            @Override
            public void complete() {
                activity.hideFullPageProgress();
            }
        });
    }

    /**
     * Navigation the host implements. Garage choices pass the vehicle object, while the VIN path
     * passes only the VIN string because the vehicle is already stored on the host.
     */
    public interface Callback {
        void openSelectVehicleYMMFragment();

        void openVehicleContactInfoFragmentFromScan(String vin);
        void openVehicleContactInfoFragmentFromGarage(VehicleManagerInterface vehicle);

        void openFindMyVin();
    }

}
