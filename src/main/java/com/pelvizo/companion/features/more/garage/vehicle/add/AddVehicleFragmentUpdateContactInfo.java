/*
 * Adds vehicles by having the user update their contact details. The garage's VINs are recorded in
 * onCreate, and any VIN that appears after saving counts as added. saveProfile calls
 * updateProfile; its success calls updateBackend, whose success hands off to syncProfile with the
 * caller's callback, while a profile error ends in an alert dialog. When the save callback
 * succeeds, the garage is compared with the recorded set: one new VIN opens the matching
 * found-vehicle screen, several open FoundVehiclesActivity, and none falls back to handleFailure.
 * The base fragment's header text and save button get add-vehicle strings.
 */
package com.pelvizo.companion.features.more.garage.vehicle.add;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;

import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.vadb.UpdateProfileRequest;
import com.obdaren.fcaclient.data.vadb.VADBUpdateResponse;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;
import com.pelvizo.companion.features.more.account.UpdateAccountInformationBaseFragment;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.startup.FoundVehiclesActivity;
import com.pelvizo.companion.startup.SignInUtil;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.HashSet;
import java.util.Set;

public class AddVehicleFragmentUpdateContactInfo extends UpdateAccountInformationBaseFragment
{
    /**
     * Holds the garage keys taken once in onCreate; getAddedVINs subtracts them from the garage
     * after saving.
     */
    protected Set<String> preAddVINs;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        preAddVINs = buildVINList();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Both views come from the base fragment's layout, and each is relabelled only if it is
        // found.
        CustomFontTextView headerBody = (CustomFontTextView) view.findViewById(R.id.update_account_information_header_textview);
        if (headerBody != null)
        {
            headerBody.setText(this.getString(R.string.AddVehicle_Contact_Header_Body));
        }

        CallToActionButton saveButton = (CallToActionButton) view.findViewById(R.id.update_account_information_save_button);
        if (saveButton != null)
        {
            saveButton.setButtonText(this.getString(R.string.AddVehicle_Contact_SaveButton_Title));
        }
    }


    @Override
    protected void updateProfile(final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback)
    {
        UpdateProfileRequest.Request.UpdateProfileVADBUser user = buildVADBUser();

        // Social state counts as false when there is no current user.
        boolean hasSocial = (pelvizoApp.getCurrentUser() != null) && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.updateProfile(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(), getLoggingTag(),
                currentUser.getVADBOauthCredentials(), user, hasSocial, SignInUtil.getEncodedGigyaToken(), SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>()
        {
            @Override
            public void start()
            {
                if(callback != null)
                {
                    callback.start();
                }
            }

            @Override
            public void success(VADBUpdateResponse response)
            {
                DebugLoggingActivity pelvizo = (DebugLoggingActivity) getActivity();
                // If the activity is gone, the chain stops here and the callback never
                // gets success or complete.
                if(pelvizo == null)
                {
                    return;
                }

                // an update profile is followed by a call that triggers a backend sync
                updateBackend(response, callback);
            }

            @Override
            public void failure(final FCAClientException finalError)
            {
                DebugLoggingActivity pelvizo = (DebugLoggingActivity) getActivity();
                if(pelvizo == null)
                {
                    return;
                }

                String message = null;

                if(finalError != null)
                {
                    // This one API error code shows only the form-error text. Every other error
                    // shows the submission-error text, followed by the exception message when it
                    // has one; for example, a message "timeout" gives the submission error, a
                    // blank line, then "timeout".
                    if("9998".equalsIgnoreCase(finalError.getApiErrorCode()))
                    {
                        message = getString(R.string.App_Error_FormError);
                    }
                    else
                    {
                        message = getString(R.string.App_Error_SubmissionError);

                        String errorMessage = finalError.getMessage();
                        if(!TextUtils.isEmpty(errorMessage))
                        {
                            message = message + "\n\n" + errorMessage;
                        }
                    }
                }

                // Covers a null error, where nothing above has set a message.
                if(TextUtils.isEmpty(message))
                {
                    message = getString(R.string.App_Error_SubmissionError);
                }

                // The caller's callback gets failure and complete only after the user taps OK, so
                // saveProfile's progress indicator stays visible until then.
                AlertDialogUtil.showDefaultDialog(getActivity(), null, message, getString(R.string.App_Button_Ok), null, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        if(callback != null)
                        {
                            callback.failure(finalError);
                            callback.complete();
                        }
                    }
                }, null);
            }

            // Nothing is forwarded here; the dialog handlers above and in handleFailure send
            // complete themselves.
            @Override
            public void complete()
            {
            }
        });
    }

    @Override
    protected void updateBackend(final VADBUpdateResponse updateProfileResponse, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback)
    {
        boolean hasSocial = (pelvizoApp.getCurrentUser() != null) && pelvizoApp.getCurrentUser().hasSocialState();
        FCAVADBClient.triggerUserBackendUpdate(pelvizoApp.getFCAEnvironment(), pelvizoApp.getAppFlavorBrand(), getActivity(), getLoggingTag(),
                pelvizoApp.getCurrentUser().getUserId(), pelvizoApp.getCurrentUser().getVADBOauthCredentials(), hasSocial, SignInUtil.getEncodedGigyaToken(),
                SignInUtil.getEncodedGigyaSecret(), new FCAAsyncCallback<VADBUpdateResponse, FCAClientException>()
        {
            @Override
            public void start()
            {
            }

            @Override
            public void success(VADBUpdateResponse response)
            {
                // The profile response from updateProfile, not this backend response, is passed to
                // syncProfile along with the caller's callback.
                syncProfile(updateProfileResponse, callback);
            }

            @Override
            public void failure(final FCAClientException finalError)
            {
                // A backend failure does not always fail the save: handleFailure reports success
                // when the garage already holds vehicles.
                handleFailure(finalError, callback);
            }

            @Override
            public void complete()
            {
            }
        });
    }

    /**
     * Decides the outcome when the backend step fails or no new VIN is found. With a null or empty
     * garage it shows the none-found dialog and returns false, and it reports failure and complete
     * to the callback only after OK is tapped. Otherwise it reports success(null) and complete at
     * once and returns true. A null callback skips the reporting, which saveProfile uses when it
     * needs only the boolean.
     */
    private boolean handleFailure(FCAClientException finalError, final PelvizoAsyncCallback<VADBUpdateResponse, Exception> callback)
    {
        if(currentUser.getGarage() == null || currentUser.getGarage().size() == 0)
        {
            // No vehicles found
            AlertDialogUtil.showDefaultDialog(getActivity(), 0, R.string.AddVehicle_Contact_NoneFound_Error_Body, R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    if(callback != null)
                    {
                        callback.failure(finalError);
                        callback.complete();
                    }
                }
            }, null);

            return false;
        }

        if(callback != null)
        {
            callback.success(null);
            callback.complete();
        }

        return true;
    }

    @Override
    protected void saveProfile()
    {
        updateProfile(new PelvizoAsyncCallback<VADBUpdateResponse, Exception>()
        {
            @Override
            public void start()
            {
                // progress comes from the base fragment and may be absent.
                if(progress != null)
                {
                    progress.show();
                }
            }

            @Override
            public void success(VADBUpdateResponse data)
            {
                if(progress != null)
                {
                    progress.hide();
                }

                // Example: recorded {A, B} and a garage now holding {A, B, C} gives {C}; a garage
                // still holding {A, B} gives null, not an empty set.
                Set<String> addedVINs = getAddedVINs();

                Intent resultsIntent = null;
                if(addedVINs != null)
                {
                    // track one analytics event per added vehicle
                    for (String vin : addedVINs) {
                        ArrayMap<String, String> adobeTrackingData = new ArrayMap<>();
                        adobeTrackingData.put("addVehicle", "default");
                        adobeTrackingData.put("addVehicleBy", "contact");
                        adobeTrackingData.put("carParc", AnalyticsUtil.getAllVehicles(PelvizoApp.getInstance().getCurrentUser()));
                        AnalyticsUtil.adobeTrackAction("addVehicle", adobeTrackingData);
                    }

                    //check if the set is empty
                    if(addedVINs.isEmpty())
                    {
                        // True means the garage has vehicles, so the activity is finished; false
                        // leaves it open behind the none-found dialog.
                        if(handleFailure(null, null))
                        {
                            getActivity().finish();
                        }
                    }
                    else if(addedVINs.size() == 1) // go to the appropriate just added vehicle
                    {
                        // The set holds one element, so the first array element is the added VIN.
                        String addedVIN = (String) addedVINs.toArray()[0];
                        VehicleManagerInterface vehicleManager = currentUser.getGarage().get(addedVIN);
                        currentUser.switchCurrentlySelectedVehicleTo(addedVIN);
                        // Uses the same routing as the VIN entry screen: handleAppEntry for a
                        // vehicle that is not a valid-VIN vehicle, otherwise the owner or no-owner
                        // found screen. Unlike the multiple-VIN case, this branch does not finish
                        // the activity.
                        if (!vehicleManager.isValidVINVehicle())
                        {
                            if(getActivity() != null)
                            {
                                NavigationUtil.handleAppEntry(getActivity());
                            }
                        }
                        else if (vehicleManager.isOwnedVehicle())
                        {
                            resultsIntent = new Intent(getActivity(), AddVehicleFoundActivityVinOwner.class);
                        }
                        else if (vehicleManager.isValidVINVehicle() && !vehicleManager.isOwnedVehicle())
                        {
                            resultsIntent = new Intent(getActivity(), AddVehicleFoundActivityNoOwner.class);
                        }

                        if(resultsIntent != null && getActivity() != null)
                        {
                            resultsIntent.putExtra("vin_key", addedVIN);
                            // SINGLE_TOP reuses an instance of the found screen that is already on
                            // top instead of stacking a second one.
                            resultsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(resultsIntent);
                        }
                    }
                    else //multiple found from the update, go to found vehicles screen to give user a choice
                    {
                        // No extras are passed, and this activity is finished so that Back does
                        // not return to the contact form.
                        resultsIntent = new Intent(getActivity(), FoundVehiclesActivity.class);
                        startActivity(resultsIntent);
                        getActivity().finish();
                    }
                }
                else // no new vehicles were added to the garage
                {
                    // getAddedVINs returns null whenever nothing new was found, so this branch
                    // handles the no-new-VIN case. A non-empty garage finishes the activity; an
                    // empty one leaves the none-found dialog up.
                    if(handleFailure(null, null) && getActivity() != null)
                    {
                        getActivity().finish();
                    }
                }

            }

            @Override
            public void failure(Exception data)
            {
                // Only the indicator is hidden, because updateProfile or handleFailure has already
                // shown the error in a dialog.
                if(progress != null)
                {
                    progress.hide();
                }
            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Copies the keys into a new HashSet so that removeAll in getAddedVINs cannot remove entries
     * from the garage map through its key view; with no current user or garage the set is empty.
     */
    private Set<String> buildVINList()
    {
        HashSet<String> results = new HashSet<String>();

        if(pelvizoApp.getCurrentUser() != null && pelvizoApp.getCurrentUser().getGarage() != null)
        {
            Set<String> keys = pelvizoApp.getCurrentUser().getGarage().keySet();
            for(String key : keys)
            {
                results.add(key);
            }
        }

        return results;
    }

    private Set<String> getAddedVINs()
    {
        Set<String> vins = buildVINList();

        vins.removeAll(preAddVINs);
        if(vins.size() > 0)
        {
            return vins;
        }

        return null;
    }
}
