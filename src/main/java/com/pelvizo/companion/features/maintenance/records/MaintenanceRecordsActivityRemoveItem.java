/*
 * Action-sheet activity that asks the user to confirm deleting a non-Chrysler service history
 * entry passed in its intent. Yes sends a delete request through FCAVADBClient, built from the
 * current vehicle's VIN, the user id and the item's non-Chrysler id. On success it sets RESULT_OK
 * and dismisses; on failure it restores the buttons and offers a retry that runs the same request
 * again. No sets RESULT_CANCELED and dismisses. Requests started under this activity's logging tag
 * are cancelled in onStop.
 */
package com.pelvizo.companion.features.maintenance.records;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.CombinedHistoryItem;
import com.obdaren.fcaclient.data.b2c.vehiclehistory.NonChryslerHistoryStatusData;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;

public class MaintenanceRecordsActivityRemoveItem extends ActionSheetDialogActivity {

    /**
     * Intent extra key that carries the Parcelable CombinedHistoryItem to delete.
     */
    public static final String ARG_HISTORY_ITEM = "activity_maint_history_remove_item";

    /**
     * Callers start this activity for a result with this code and match it when handling the
     * result.
     */
    public static final int REQUEST_CODE_REMOVE_HISTORY_ITEM = 8;

    BrandedProgressGif progress;
    CallToActionButton yes;
    CallToActionButton no;

    UserManagerInterface currentUser;
    VehicleManagerInterface currentVehicle;
    PelvizoApp pelvizoApp;

    CombinedHistoryItem itemToRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sheet is dismissed if the extras are absent or lack the item.
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey(ARG_HISTORY_ITEM)) {
            log("No item to remove!");
            getActionSheet().dismiss();
        } else {
            itemToRemove = getIntent().getExtras().getParcelable(ARG_HISTORY_ITEM);
            // An empty non-Chrysler id also dismisses the sheet, since that id is what the delete
            // request names.
            if(TextUtils.isEmpty(itemToRemove.getNonChryslerId())) {
                log("Item to remove missing service id!");
                getActionSheet().dismiss();
            }
        }

        // The user and vehicle are captured once here, and deleteItem reuses them on every retry.
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        currentVehicle = currentUser.getCurrentVehicle();

        progress = (BrandedProgressGif) findViewById(R.id.activity_maint_history_remove_progress);
        yes = (CallToActionButton) findViewById(R.id.activity_maint_history_remove_yes);
        no = (CallToActionButton) findViewById(R.id.activity_maint_history_remove_no);

        getActionSheet().showCloseButton(false);
        getActionSheet().showDimple(false);

        // Removes any click listener on the content root, so taps there do nothing.
        findViewById(android.R.id.content).setOnClickListener(null);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteItem();
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED lets the caller tell a refusal apart from a successful deletion.
                setResult(RESULT_CANCELED);
                getActionSheet().dismiss();
            }
        });
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_maint_history_remove_item;
    }

    @Override
    protected void onStop() {
        // Cancels the requests started with this context and logging tag before the activity
        // stops.
        FCAVADBClient.cancelAllRequests(this, getLoggingTag());
        super.onStop();
    }

    /**
     * Attempt to delete item; if successful, sets result OK and dismisses.
     * If unsuccessful, displays error/retry prompt
     */
    private void deleteItem() {
        // Gigya headers are requested only when a current user exists and has social state. The
        // encoded token and secret are passed either way.
        boolean includeGigyaHeaders = pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.deleteNonChryslerServiceHistoryItem(pelvizoApp.getFCAEnvironment(),
                this,
                getLoggingTag(),
                currentVehicle.getVIN(),
                currentUser.getUserId(),
                itemToRemove.getNonChryslerId(),
                currentUser.getVADBOauthCredentials(),
                includeGigyaHeaders,
                SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(),
                new FCAAsyncCallback<NonChryslerHistoryStatusData, FCAClientException>() {
                    @Override
                    public void start() {
                        // Hides both buttons while the request runs, so no second delete can be
                        // started from the sheet.
                        yes.setVisibility(View.GONE);
                        no.setVisibility(View.GONE);
                        progress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void success(NonChryslerHistoryStatusData nonChryslerHistoryStatusData) {
                        // RESULT_OK tells the caller the item was deleted before the sheet closes.
                        setResult(RESULT_OK);
                        getActionSheet().dismiss();
                    }

                    @Override
                    public void complete() {
                        // Do Nothing
                    }

                    @Override
                    public void failure(FCAClientException e) {
                        // Restores the buttons and hides the progress so the user can choose again
                        // after the dialog.
                        yes.setVisibility(View.VISIBLE);
                        no.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);

                        AlertDialogUtil.showDefaultDialog(MaintenanceRecordsActivityRemoveItem.this,
                                R.string.App_Error_Title,
                                R.string.App_Error_CantDeleteFile_Body,
                                R.string.App_Button_Retry,
                                R.string.App_Button_Cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Retry calls deleteItem again with the same item, which
                                        // runs start once more and hides the buttons.
                                        deleteItem();
                                    }
                                },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancel closes only the dialog; the sheet stays open with
                                        // yes and no visible.
                                        dialog.dismiss();
                                    }
                                }
                        );
                    }
                });
    }
}
