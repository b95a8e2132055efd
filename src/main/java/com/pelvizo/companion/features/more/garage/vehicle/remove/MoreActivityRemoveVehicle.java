/*
 * Shows an action sheet that asks whether to remove the vehicle whose VIN arrives in the intent,
 * and removes it from the current user's garage when the user confirms. The yes listener counts
 * the garage entries. When only one is left, it shows a warning and swaps in a second listener, so
 * a second tap is needed to confirm. removeFromList sends the request under this screen's logging
 * tag with the shared callback. That callback shows full-page progress and blocks back presses
 * while the request runs. On success it clears the vehicle's offline data, sends an analytics
 * action and dismisses with RESULT_OK; on failure it offers a retry. onDestroy cancels everything
 * sent under the tag.
 */
package com.pelvizo.companion.features.more.garage.vehicle.remove;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.features.offline.data.RemoveVehicleOfflineDataUtil;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.views.BrandedProgressGif;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

public class MoreActivityRemoveVehicle extends ActionSheetDialogActivity {

    /**
     * Intent extra keys. The VIN is the key used to look up the garage entry and to remove the
     * vehicle. The YMM value only feeds the analytics payload on success.
     */
    public static final String VIN_KEY = "vin_key";
    public static final String YMM_KEY = "ymm_key";

    private String vin;
    private String ymm;

    /**
     * Garage entry for vin, looked up once in onCreate before any removal. It stays null without a
     * current user or a matching entry, and then success skips the offline-data cleanup.
     */
    private VehicleManagerInterface vmi;

    /**
     * Set in the callback's start and cleared in complete. onBackPressed ignores back presses
     * while it is true.
     */
    boolean removeRequestActive;  //Record if a remove request is in progress

    private CallToActionButton yes;
    private CallToActionButton no;
    private BrandedProgressGif progress;
    private CustomFontTextView subText;

    private View.OnClickListener yesListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Counts the garage entries at the moment of the tap. With 2 vehicles the removal
            // starts at once; with 1, the first tap only shows the warning.
            if(PelvizoApp.getInstance().getCurrentUser().getGarage().entrySet().size() > 1) {
                removeFromList();
            }
            else{
                //Don't remove the vehicle yet, update the sub text with a warning that they have only one vehicle left if they delete it
                subText.setText("Don't forget - you need to have at least one vehicle in your garage to have full access to this app.");

                // After the swap, the next tap on the same button goes straight to removeFromList.
                // Nothing here restores the text or the first listener.
                yes.setOnClickListener(doubleCheckAnswerListener);
            }
        }
    };

    /**
     * For the case where a user is removing their only vehicle.
     */
    private View.OnClickListener doubleCheckAnswerListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            removeFromList();
        }
    };

    private View.OnClickListener noListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // RESULT_CANCELED tells the caller that nothing was removed.
            setResult(RESULT_CANCELED);

            finish();
        }
    };

    /**
     * Every removeFromList call passes this same callback, including retries from the failure
     * dialog, so each attempt runs start, success or failure, and complete again.
     */
    private PelvizoAsyncCallback pelvizoCallbackListener = new PelvizoAsyncCallback() {

        @Override
        public void start() {
            getFullPageProgress().show();

            removeRequestActive = true;
        }

        @Override
        public void success(Object callbackObject) {
            // The offline cleanup needs the entry captured in onCreate, because the vehicle may no
            // longer be in the garage by now.
            if (vmi != null) {
                //Remove the offline data of the vehicle
                new RemoveVehicleOfflineDataUtil(MoreActivityRemoveVehicle.this, new VehicleManagerInterface[]{vmi});
            }

            //Tracking
            if (ymm != null) {
                ArrayMap<String, String> data = new ArrayMap<>();
                // The vehicle is reported by its upper-cased YMM. carParc is built from the
                // current user's garage as it is when success runs.
                data.put("removeVehicle", ymm.toUpperCase());
                data.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));
                AnalyticsUtil.adobeTrackAction("removeVehicle", data);
            }

            // The result is set and the sheet dismissed only inside the hide listener, so both
            // happen after the overlay has hidden.
            getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    setResult(RESULT_OK);

                    getActionSheet().dismiss();
                }
            });
        }

        @Override
        public void failure(Object callbackObject) {
            getFullPageProgress().hide(new FullPageBrandedProgress.HideListener() {
                @Override
                public void onTryHideSuccessful() {
                    // Retry closes the dialog and calls removeFromList again with the same vin.
                    // Cancel only closes the dialog and leaves the sheet open, with the yes button
                    // on whichever listener it had.
                    AlertDialogUtil.showDefaultDialog(MoreActivityRemoveVehicle.this,
                            R.string.App_Error_Title,
                            R.string.App_Error_CantDeleteFile_Body,
                            R.string.App_Button_Retry,
                            R.string.App_Button_Cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();

                                    removeFromList();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                }
            });
        }

        @Override
        public void complete() {
            // Clearing the flag lets back presses dismiss the sheet again.
            removeRequestActive = false;
        }
    };

    @Override
    protected void onDestroy() {
        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();

        // Unsubscribe callbacks
        if (currentUser != null) {
            // Callbacks tagged with this activity's logging tag are cancelled only when the screen
            // is destroyed, so a removal still running while it is stopped can finish the sheet.
            currentUser.cancelAllRequestCallbacks(this.getLoggingTag());
        }

        // Requests sent through this client under the same tag are cancelled as well.
        FCAVADBClient.cancelAllRequests(this, this.getLoggingTag());

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras, vin and ymm stay null.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            vin = extras.getString(VIN_KEY);
            ymm = extras.getString(YMM_KEY);
        }

        UserManagerInterface currentUser = PelvizoApp.getInstance().getCurrentUser();
        if (currentUser != null) {
            vmi = currentUser.getGarage().get(vin);
        }

        // Hides the sheet's close button and dimple, leaving the yes and no buttons and back as
        // the exits this class wires up.
        getActionSheet().showCloseButton(false);
        getActionSheet().showDimple(false);

        progress = (BrandedProgressGif) findViewById(R.id.activity_more_edit_remove_progress);

        subText = (CustomFontTextView) findViewById(R.id.activity_more_edit_subtext_tv);

        yes = (CallToActionButton) findViewById(R.id.activity_more_edit_remove_yes);
        yes.setOnClickListener(yesListener);

        no = (CallToActionButton) findViewById(R.id.activity_more_edit_remove_no);
        no.setOnClickListener(noListener);
    }

    @Override
    public int getContentLayout() {
        return R.layout.activity_more_remove_vehicle;
    }

    /**
     * Remove the vehicle from the user's garage
     */
    private void removeFromList(){
        progress.setVisibility(View.VISIBLE);

        // The logging tag lets onDestroy cancel this request's callbacks.
        PelvizoApp.getInstance().getCurrentUser().removeVehicleFromGarage(this.getLoggingTag(), vin, pelvizoCallbackListener);
    }

    @Override
    public void onBackPressed() {
        // When no request is running, back dismisses the sheet without setting a result. While one
        // runs, back is ignored.
        if (!removeRequestActive) {
            getActionSheet().dismiss();
        }
    }
}
