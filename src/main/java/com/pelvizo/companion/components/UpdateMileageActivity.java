/*
 * Presents an action sheet where the user types a new odometer reading for the current vehicle and
 * sends it to the backend. On start it requests the vehicle's service history and keeps in
 * minValue the highest odometer reading among records dated after the vehicle was acquired.
 * Submitting parses the entry and sends it only when it is above minValue; otherwise a dialog
 * quotes minValue as the floor. A successful save returns RESULT_OK with the server's last
 * odometer reading under ARG_CURRENT_MILEAGE, and onStop cancels any pending requests.
 */
package com.pelvizo.companion.components;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.maintenance.MaintenanceStatusData;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.ChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateMileageActivity extends ActionSheetDialogActivity {

    /**
     * Intent extra key used twice: as input it pre-fills the entry, and as the result extra it
     * carries the reading confirmed by the server.
     */
    public static final String ARG_CURRENT_MILEAGE = "updatemileage_arg_current_mileage";

    /**
     * Stays 0 when the extra is absent, which leaves the entry blank.
     */
    int currentVehicleMileage;
    /**
     * A submission must be strictly greater than this. It is 0 by Java default until the history
     * request's start() sets it to -1, and it stays -1 if the history has no usable items, so an
     * entry of 0 is then accepted.
     */
    int minValue;
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;

    CallToActionButton yes;
    CallToActionButton cancel;
    CustomFontEditText entry;
    BrandedProgressGif progress;

    /**
     * US grouping for the too-low dialog, e.g. 32000 is shown as "32,000".
     */
    NumberFormat numberFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIntent() != null && getIntent().hasExtra(UpdateMileageActivity.ARG_CURRENT_MILEAGE)) {
            currentVehicleMileage = getIntent().getIntExtra(UpdateMileageActivity.ARG_CURRENT_MILEAGE, 0);
        }

        numberFormat = NumberFormat.getNumberInstance(Locale.US);

        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();

        progress = (BrandedProgressGif) findViewById(R.id.activity_update_mileage_progress);

        yes = (CallToActionButton) findViewById(R.id.activity_update_mileage_yes);
        cancel = (CallToActionButton) findViewById(R.id.activity_update_mileage_no);
        entry = (CustomFontEditText) findViewById(R.id.activity_update_mileage_entry);
        // Numeric input without suggestions
        entry.addInputToNoSuggestions(InputType.TYPE_CLASS_NUMBER);

        // Caps the entry at 7 characters, at most 9,999,999, so Integer.parseInt cannot overflow
        // on digit-only input.
        InputFilter filterArray[] = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(7);
        entry.setFilters(filterArray);

        // A zero mileage is treated as unknown and leaves the field empty rather than showing "0".
        if(currentVehicleMileage != 0) {
            entry.setText(String.format(Locale.US, "%d", currentVehicleMileage));
        }

        getActionSheet().showCloseButton(false);
        getActionSheet().showDimple(false);

        findViewById(android.R.id.content).setOnClickListener(null);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMileage();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the sheet with no data, so the caller keeps its current mileage.
                setResult(RESULT_CANCELED);
                getActionSheet().dismiss();
            }
        });

    }

    @Override
    protected void onStart() {
        // The spinner covers the history request and is hidden in complete().
        progress.setVisibility(View.VISIBLE);
        final boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.getChryslerVehicleServiceHistory(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(), currentVehicle.getVIN(), currentUser.getUserId(), currentUser.getVADBOauthCredentials(), hasSocialState, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<ChryslerHistoryStatusData, FCAClientException>() {
            // Resetting here means every onStart recomputes the floor from fresh history instead
            // of keeping an old maximum.
            @Override
            public void start() {
                //Get the highest reading since they took ownership of the vehicle.
                minValue = -1;
            }

            @Override
            public void success(ChryslerHistoryStatusData data) {
                // A missing history object or item list leaves minValue at -1.
                if(data.getHistoryObject() != null && data.getHistoryObject().getHistoryItems() != null) {
                    Date aquired;
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // An unparseable acquisition date leaves aquired null, which makes every item
                    // count toward the maximum.
                    try { aquired = sdf.parse(currentVehicle.getDateAquired()); } catch(Exception e) { stacktrace(e); aquired = null; }
                    for(ChryslerHistoryItem item : data.getHistoryObject().getHistoryItems()) {
                        // An item counts when either date is missing or it was serviced strictly
                        // after acquisition; e.g. qualifying readings 15000 and 32000 give
                        // minValue 32000.
                        if(aquired == null || item.getServiceDate() == null || aquired.before(item.getServiceDate())) {
                            if(item.getOdometer() > minValue) {
                                minValue = item.getOdometer();
                            }
                        }
                    }
                }
            }

            @Override
            public void complete() {
                progress.setVisibility(View.GONE);
            }

            @Override
            public void failure(FCAClientException e) {

            }
        });
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cancels requests tagged with this activity's logging tag so their callbacks stop once
        // the activity is no longer visible.
        FCAVADBClient.cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    /**
     * Hides the keyboard, validates the entry against minValue, and either saves it or explains
     * the lower limit; it is also re-run by the Retry button of the save-error dialog.
     */
    private void updateMileage() {
        SoftwareKeyboardUtil.hideSoftwareKeyboard(UpdateMileageActivity.this);
        // Empty or unparseable text leaves miles at 0, which fails the check below unless minValue
        // is -1.
        int miles = 0;
        try {
            miles = Integer.parseInt(entry.getText().toString());
        } catch(NumberFormatException e) {}
        // Strict comparison: with minValue 32000, 32000 is rejected and 32001 is sent.
        if(miles > minValue) {
            final boolean hasSocialState = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
            FCAVADBClient.setVehicleMileage(pelvizoApp.getFCAEnvironment(), this, getLoggingTag(), currentVehicle.getVIN(), currentUser.getUserId(), miles, currentUser.getVADBOauthCredentials(), hasSocialState, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<MaintenanceStatusData, FCAClientException>() {
                @Override
                public void start() {
                    // Hides the inputs while saving so the same reading cannot be submitted twice.
                    yes.setVisibility(View.GONE);
                    cancel.setVisibility(View.GONE);
                    entry.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void success(MaintenanceStatusData data) {
                    // Returns the server's recorded reading, not the typed text, so the caller
                    // shows what was actually stored.
                    int lastReading = data.getMileageSchedule().getLastOdometerReading();
                    Intent i = new Intent(UpdateMileageActivity.this, MainActivity.class);
                    i.putExtra(UpdateMileageActivity.ARG_CURRENT_MILEAGE, lastReading);
                    setResult(RESULT_OK, i);
                    getActionSheet().dismiss();
                }

                @Override
                public void failure(FCAClientException e) {
                    // Restores the form so the user can edit the value or retry.
                    yes.setVisibility(View.VISIBLE);
                    cancel.setVisibility(View.VISIBLE);
                    entry.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);

                    showSaveError();
                }

                @Override
                public void complete() {

                }
            });
        } else {
            // Only an OK button is given a label; the message embeds minValue formatted with US
            // grouping.
            AlertDialogUtil.showDefaultDialog(UpdateMileageActivity.this, getString(R.string.update_mileage_error_title), getString(R.string.update_mileage_error_dealer_miles, numberFormat.format(minValue)), getString(R.string.App_Button_Ok), "", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    dialogInterface.dismiss();
                }
            }, null);
        }
    }

    /**
     * Retry re-runs updateMileage, which re-reads the entry and re-checks it against minValue
     * before sending again.
     */
    private void showSaveError() {
        AlertDialogUtil.showDefaultDialog(UpdateMileageActivity.this,
                R.string.App_Error_Title,
                R.string.App_Error_CantSaveFile_Body,
                R.string.App_Button_Retry,
                R.string.App_Button_Cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        dialogInterface.dismiss();
                        updateMileage();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int whichButton) {
                        dialogInterface.dismiss();
                    }
                });
    }

    @Override
    public int getContentLayout() {
        // Layout inflated by the action-sheet base class; it must contain every view id looked up
        // in onCreate.
        return R.layout.activity_update_mileage;
    }
}
