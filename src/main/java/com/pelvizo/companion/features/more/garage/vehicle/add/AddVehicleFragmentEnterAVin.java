/*
 * Lets the user add a vehicle to the garage by typing or scanning a 17-character VIN. The camera
 * button opens VinScannerActivity for a result, and onActivityResult copies the returned VIN into
 * the edit text. The text watcher enables submit only when the field holds exactly 17 characters.
 * Submit stores the uppercased VIN in vinToAdd and passes it, with enterVinCallback, to the
 * current user's addVehicleToGarage. On success the VIN is looked up in the garage to pick the
 * next screen and an analytics action is sent; on failure an error message is shown under the
 * field.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.obdaren.fcaclient.exception.FCAClientException;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class AddVehicleFragmentEnterAVin extends PelvizoFragment
{
    /**
     * Used as the cap for the length filter and as the exact length the text watcher requires
     * before it enables submit.
     */
    public static final int VIN_MAXIMUM_INPUT_LENGTH = 17;
    /**
     * A failed add whose API error code equals this value shows the "already exists" message
     * instead of the generic scan error.
     */
    private static final String VEHICLE_ALREADY_EXISTS_CODE = "165";

    private View mRoot;
    private CallToActionButton scanVinButton;
    private CallToActionButton submit;
    private CustomFontTextView errorTV;
    private CustomFontTextView mainText;
    private CustomFontTextView questionTV;
    private CustomFontEditText enterVinEditText;
    private FullPageBrandedProgress progressGif;

    /**
     * Fetched in onCreate, so it is set before any listener or callback here uses it.
     */
    UserManagerInterface currentUser;
    /**
     * Set on each submit and read again in enterVinCallback.success, which uses it as the key into
     * the user's garage.
     */
    String vinToAdd;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentUser = PelvizoApp.getInstance().getCurrentUser();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //If someone navigates backward after cancelling out from a vin scan, the data intent will be null.
        if(null == data){
            return;
        }

        // Only the "vin_results_key" extra is read and the request code is not checked, so any
        // result carrying that extra fills the field.
        if(data.hasExtra("vin_results_key")) {
            String scannedVIN = data.getStringExtra("vin_results_key");
            // setText runs editTextListener, which hides the error and sets submit from the text
            // length; the next line then enables submit whatever that length is.
            enterVinEditText.setText(scannedVIN);
            submit.setEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRoot = inflater.inflate(R.layout.fragment_more_vehicles_add_vin, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        scanVinButton = (CallToActionButton)mRoot.findViewById(R.id.vehicle_take_pick_btn);
        mainText = (CustomFontTextView)mRoot.findViewById(R.id.garage_vehicle_vin_main_text);
        enterVinEditText = (CustomFontEditText)mRoot.findViewById(R.id.vehicle_add_vin_edittext);
        errorTV = (CustomFontTextView)mRoot.findViewById(R.id.vehicle_vin_not_found_error);
        errorTV.setVisibility(View.GONE);
        questionTV = (CustomFontTextView)mRoot.findViewById(R.id.vehicle_find_vin_question);
        submit = (CallToActionButton)mRoot.findViewById(R.id.vehicle_add_vin_submit_button);
        progressGif = (FullPageBrandedProgress)mRoot.findViewById(R.id.progress);

        // The colour of the "where is my VIN" link follows the current brand's text colour
        // resource.
        questionTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand())));
        questionTV.setOnClickListener(findVinListener);
        scanVinButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_camera));
        scanVinButton.setButtonText(getString(R.string.AddVehicle_VIN_Scan_Button));
        scanVinButton.setOnClickListener(cameraIconListener);
        // Starts disabled; editTextListener and onActivityResult are the only places here that
        // enable it.
        submit.setEnabled(false);
        submit.setOnClickListener(submitListner);
        submit.setButtonText(getString(R.string.AddVehicle_VIN_Submit_Button));
        enterVinEditText.addTextChangedListener(editTextListener);
        // LengthFilter rejects input past 17 characters and AllCaps uppercases letters as they are
        // entered; for example, a pasted 18-character string keeps only its first 17.
        enterVinEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(VIN_MAXIMUM_INPUT_LENGTH), new InputFilter.AllCaps()});
        mainText.setText(R.string.AddVehicle_VIN_Body);

    }

    @Override
    public void onStop()
    {
        // Drops pending add-vehicle callbacks for this tag, so enterVinCallback does not touch
        // this fragment's views after it stops. Its complete() will not run, so the overlay it
        // showed is hidden here.
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        pelvizoFragmentCallback.hideFullPageProgress();
        super.onStop();
    }

    private View.OnClickListener cameraIconListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(getActivity(), VinScannerActivity.class);
            //This tells the VinScanner the user wants to receive the scanned vin back as a result
            intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
            // The scanned VIN comes back through this fragment's onActivityResult.
            startActivityForResult(intent, AddVehicleActivity.VIN_SCANNER_CODE);
        }
    };

    private View.OnClickListener submitListner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Uppercasing keeps vinToAdd in the same form the AllCaps filter gives typed input,
            // because success() looks up the garage by this exact string.
            vinToAdd = enterVinEditText.getText().toString().toUpperCase();

            log("VIN submitted: " + vinToAdd);

            // The request is tagged with getLoggingTag() so that onStop can cancel its callbacks
            // by the same tag.
            currentUser.addVehicleToGarage(getLoggingTag(), vinToAdd, enterVinCallback);
        }
    };

    private View.OnClickListener findVinListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ((AddVehicleActivity)getActivity()).goToFindVinFragment();
        }
    };

    private TextWatcher editTextListener = new TextWatcher()
    {
        public void afterTextChanged(Editable s)
        {
            // Any edit hides the error from an earlier failed submit.
            errorTV.setVisibility(View.GONE);

            // Example: 16 characters leaves submit disabled and 17 enables it; the length filter
            // stops the text from growing past 17.
            if(s.length() == VIN_MAXIMUM_INPUT_LENGTH)
            {
                submit.setEnabled(true);
            }
            else
            {
                submit.setEnabled(false);
            }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        public void onTextChanged(CharSequence s, int start, int before, int count){}
    };

    private PelvizoAsyncCallback enterVinCallback = new PelvizoAsyncCallback()
    {
        @Override
        public void start()
        {
            // The overlay shown here is hidden again by success, failure, complete or onStop.
            pelvizoFragmentCallback.showFullPageProgress();
        }

        @Override
        public void success(Object data)
        {
            // Routing runs first; the tracking below still runs in this same call even when
            // routing has already finished the activity.
            handleWhichVehicleFoundPage(vinToAdd);
            ArrayMap<String, String> adobeTrackingData = new ArrayMap<>();
            adobeTrackingData.put("addVehicle", "default");
            adobeTrackingData.put("addVehicleBy", "vin");
            adobeTrackingData.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));
            AnalyticsUtil.adobeTrackAction("addVehicle", adobeTrackingData);
            pelvizoFragmentCallback.hideFullPageProgress(null);
        }

        @Override
        public void failure(Object data)
        {
            FCAClientException clientException = null;
            try
            {
                // A null data casts to null, and any other type throws ClassCastException, which
                // is logged; both cases leave clientException null and fall through to the generic
                // message.
                clientException = (FCAClientException)data;
            }
            catch(Exception e)
            {
                stacktrace(e);
            }

            if(clientException != null && (VEHICLE_ALREADY_EXISTS_CODE.equals(clientException.getApiErrorCode())))
            {
                errorTV.setText(getString(R.string.AddVehicle_Vin_Already_Exists));
            }
            else
            {
                errorTV.setText(getString(R.string.AddVehicle_Vin_Scan_Error));
            }

            errorTV.setVisibility(View.VISIBLE);
            // Submit stays disabled until the user edits the field again, because editTextListener
            // re-enables it only at 17 characters.
            submit.setEnabled(false);
            progressGif.hide();
            pelvizoFragmentCallback.hideFullPageProgress();
        }

        @Override
        public void complete()
        {
            pelvizoFragmentCallback.hideFullPageProgress();
        }
    };

    /**
     * Routes after a successful add, using the garage entry for the VIN; if the garage has no
     * entry, nothing happens. The entry becomes the selected vehicle. A vehicle that is not a
     * valid-VIN vehicle goes through NavigationUtil.handleAppEntry, an owned one opens
     * AddVehicleFoundActivityVinOwner, and any other opens AddVehicleFoundActivityNoOwner. Only
     * the two found screens receive the VIN under vin_key and finish this activity.
     */
    private void handleWhichVehicleFoundPage(String vin)
    {
        VehicleManagerInterface vehicleManager = currentUser.getGarage().get(vin);
        if(vehicleManager != null)
        {
            currentUser.switchCurrentlySelectedVehicleTo(vehicleManager.getVIN());
            Intent vinFound = null;
            if (!vehicleManager.isValidVINVehicle())
            {
                NavigationUtil.handleAppEntry(getActivity());
            }
            else if (vehicleManager.isOwnedVehicle())
            {
                vinFound = new Intent(getActivity(), AddVehicleFoundActivityVinOwner.class);
            }
            else if (vehicleManager.isValidVINVehicle() && !vehicleManager.isOwnedVehicle())
            {
                vinFound = new Intent(getActivity(), AddVehicleFoundActivityNoOwner.class);
            }

            if(vinFound != null)
            {
                vinFound.putExtra("vin_key", vin);
                // SINGLE_TOP reuses an instance of the found screen that is already on top instead
                // of stacking a second one.
                vinFound.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(vinFound);
                getActivity().finish();
            }
        }
    }
}
