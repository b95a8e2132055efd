/*
 * Lets the user edit one vehicle from the current user's garage: rename it, add or delete a custom
 * photo, or start removing it. The VIN comes in the fragment arguments, and onCreate uses it to
 * look the vehicle up in the garage. onViewCreated then wires the toolbar, colours the views for
 * the vehicle's brand and picks a layout based on whether the vehicle has a valid VIN and is
 * owned. Nickname edits collect in newNickname and are saved by the Done button or when the field
 * is deactivated. Photo and removal flows start other activities, and onActivityResult tells them
 * apart by request code. Each server call shows the full-page progress on start, hides it on its
 * outcome, and does nothing once the fragment is detached.
 */
package com.pelvizo.companion.features.more.garage.vehicle.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class MoreFragmentEditVehicleNew extends PelvizoFragment {

    /**
     * Applied as a LengthFilter on the nickname field, so typed or pasted text is cut to 50
     * characters before the watcher copies it into newNickname.
     */
    public static final int NAME_MAXIMUM_INPUT_LENGTH = 50;
    /**
     * Request codes that onActivityResult uses to tell the removal flow from the photo picker;
     * only RESULT_OK results are acted on.
     */
    public static final int REQUEST_REMOVE_VEHICLE = 9;
    /**
     * Key for the VIN both in this fragment's arguments and in the extras handed to the removal
     * activity.
     */
    public static final String VIN_KEY = "vin_key";
    public static final int PHOTO_REQUEST = 1;

    /**
     * Null when the VIN is not in the current user's garage; onViewCreated then skips all branding
     * and listener setup.
     */
    protected VehicleManagerInterface vehicle;
    protected String vin;
    protected ImageView vehicleImage;
    /**
     * Holds the most recent internal photo path returned by the photo picker.
     */
    protected String newPhotoFile;

    private View mRoot;
    private CustomFontEditText editTextSelector;
    private LinearLayout removeVehicleWrapper;
    private FrameLayout trashCanWrapper;
    private ImageView circleBG;

    private ImageView removeImageTrashIcon, removeVehicleTrashIcon;
    private CustomFontTextView vehicleNicknameTv;
    private CustomFontTextView makeAndModelTv;
    private CustomFontTextView pillTV;
    private CustomFontTextView removeVehicleTV;
    private CustomFontTextView vinTv;

    private CallToActionButton changePhotoButton;
    PelvizoApp pelvizoApp;
    UserManagerInterface currentUser;
    /**
     * Latest text of the nickname field. As a fragment field it outlives the view, so a rebuilt
     * view shows the pending edit instead of the saved name.
     */
    String newNickname;
    /**
     * Last nickname known to be saved. Done and deactivation compare it with newNickname to skip
     * unchanged saves, and a successful save updates it.
     */
    String currentNickname;

    /**
     * Set to the host activity in onViewCreated; the boolean passed back says whether the vehicle
     * details screen should be shown.
     */
    Callback callback;

    private YourGarageActivity activity;

    public interface Callback {
        void onEditVehicleGoBack(boolean shouldShowVehicleDetailsScreen);
    }

    public MoreFragmentEditVehicleNew() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host other than YourGarageActivity fails here, and the error is rethrown as a
        // ClassCastException with a clear message.
        try {
            activity = (YourGarageActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by YourGarageActivity");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen on while the fragment is started; onStop clears the same flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();

        Bundle bundle = getArguments();
        // The arguments are expected to carry VIN_KEY, and the vehicle lookup returns null for an
        // unknown VIN.
        vin = bundle.getString(VIN_KEY);
        vehicle = currentUser.getGarage().get(vin);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = inflater.inflate(R.layout.fragment_edit_vehicle_main, container, false);
        return mRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assigned here from the activity captured in onAttach, so the listeners below depend on
        // the view having been created.
        callback = activity;

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.edit_vehicle), getString(R.string.edit_vehicle_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), backButtonListener);
        // The right toolbar button saves a changed nickname or simply goes back; see
        // onDoneListener.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, "DONE", onDoneListener);

        vehicleImage = (ImageView) mRoot.findViewById(R.id.garage_edit_vehicle_image);
        editTextSelector = (CustomFontEditText) mRoot.findViewById(R.id.garage_edit_vehicle_change_name);
        changePhotoButton = (CallToActionButton) mRoot.findViewById(R.id.garage_edit_vehicle_change_photo);
        removeVehicleWrapper = (LinearLayout) mRoot.findViewById(R.id.garage_remove_vehicle);
        vehicleNicknameTv = (CustomFontTextView) mRoot.findViewById(R.id.garage_edit_vehichle_name);
        makeAndModelTv = (CustomFontTextView) mRoot.findViewById(R.id.garage_edit_vehicle_make_and_model);
        pillTV = (CustomFontTextView) mRoot.findViewById(R.id.garage_vehicle_owner_tv);
        removeVehicleTV = (CustomFontTextView) mRoot.findViewById(R.id.garage_remove_vehicle_tv);
        removeVehicleTrashIcon = (ImageView) mRoot.findViewById(R.id.garage_remove_vehicle_icon);
        vinTv = (CustomFontTextView) mRoot.findViewById(R.id.garage_vehicle_vin);

        removeImageTrashIcon = (ImageView) mRoot.findViewById(R.id.trashcan_iv);

        editTextSelector.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_MAXIMUM_INPUT_LENGTH)});
        // Deactivating the field saves the nickname without leaving the screen, unlike Done.
        editTextSelector.setOnDeactivatedListener(nicknameDeactivationListener);

        //Get current nickname
        currentNickname = vehicle != null ? vehicle.getNickname() : null;

        // Prefers an unsaved edit over the stored name. For example, if the user typed "Weekend"
        // and the view was then rebuilt, the field shows "Weekend" rather than the old nickname.
        if(!TextUtils.isEmpty(newNickname)){
            editTextSelector.setText(newNickname, TextView.BufferType.EDITABLE);
        } else if (!TextUtils.isEmpty(currentNickname)) {
            editTextSelector.setText(currentNickname, TextView.BufferType.EDITABLE);
        }

        editTextSelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole field on every change. Clearing the field leaves an empty
                // string, which Done and deactivation treat as no change.
                newNickname = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Keeps the soft keyboard hidden when the screen opens, so the nickname field is not
        // edited until the user taps it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        trashCanWrapper = (FrameLayout) mRoot.findViewById(R.id.edit_image_wrapper);
        circleBG = (ImageView) mRoot.findViewById(R.id.circle_bg_iv);

        if (vehicle != null) {

            // All colours come from the vehicle's brand: the main brand colour for the circle and
            // the remove icon, and foreground or text colours for the trash icon and the remove
            // label.
            circleBG.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(vehicle.getBrand())));

            removeImageTrashIcon.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));

            // Set the onClick Listener for the trash can button
            removeImageTrashIcon.setOnClickListener(removeImageListener);

            // Brand the TextView
            removeVehicleTV.setTextColor(ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(vehicle.getBrand())));
            removeVehicleTrashIcon.setColorFilter(ContextCompat.getColor(getActivity(), BrandUtil.getBrandColorMain(vehicle.getBrand())));

            changePhotoButton.setButtonText(getString(R.string.Garage_EditVehicle_AddImage));
            changePhotoButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_camera));
            changePhotoButton.setOnClickListener(changePhotoListener);
            changePhotoButton.setBrand(PelvizoApp.getInstance().getCurrentBrand());

            removeVehicleWrapper.setOnClickListener(removeVehicleListener);

            makeAndModelTv.setText(vehicle.getYMMDisplayName());
            vehicleNicknameTv.setText(vehicle.getNickname());

            String vinVehicle = vehicle.getVIN();
            // The VIN text is filled only when a VIN exists and is valid; visibility is set
            // separately on the next line, so an invalid VIN hides the row.
            if (vinVehicle != null && vehicle.isValidVINVehicle()) {
                vinTv.setText(String.format(Locale.US, getString(R.string.Garage_Vehicle_Vin), vinVehicle));
            }
            vinTv.setVisibility(vehicle.isValidVINVehicle() ? View.VISIBLE : View.GONE);

            // The pill shows for company cars and owned vehicles. When a vehicle is both, the
            // company car label wins.
            pillTV.setVisibility((vehicle.isCompanyCar() || vehicle.isOwnedVehicle()) ?  View.VISIBLE : View.GONE);
            pillTV.setText(getString(vehicle.isCompanyCar() ? R.string.App_Vehicle_CompanyCar : R.string.App_Vehicle_Owner));

            // A vehicle without a valid VIN, or one that is not owned, cannot be renamed. Its
            // remove row is hidden and the photo button becomes a remove button that opens the
            // removal activity.
            if (!vehicle.isValidVINVehicle() || !vehicle.isOwnedVehicle()) {
                removeVehicleWrapper.setVisibility(View.GONE);
                editTextSelector.setVisibility(View.GONE);

                changePhotoButton.setButtonText("REMOVE THIS VEHICLE");
                changePhotoButton.setButtonIcon(ContextCompat.getDrawable(getActivity(), R.drawable.icon_trash_large));
                changePhotoButton.setOnClickListener(removeVehicleListener);
            }

            vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);

            // The trash can over the image is only for deleting a custom image, so it stays hidden
            // for a default image.
            if (!vehicle.isVehicleImageCustom()) {
                trashCanWrapper.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onStop() {
        // Drops pending callbacks registered under this fragment's logging tag. Any that still
        // arrive are stopped by the isAdded checks. Their progress overlay is hidden here, since
        // their callbacks no longer will.
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        pelvizoFragmentCallback.hideFullPageProgress();
        // Hides the keyboard and drops the keep-screen-on flag from onStart, so neither outlasts
        // the visible screen.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }

    /**
     * On done button click OR when the nickname field is deactivated
     * sends request to update nickname
     *
     */

    private void makeNicknameRequest(final String newName, final boolean dismiss ){

        // Tagged with the logging tag so that onStop can cancel its callbacks. dismiss is true
        // from Done and false from field deactivation.
        currentUser.setVehicleNickname(getLoggingTag(), vehicle.getVIN(), newName, new PelvizoAsyncCallback<Void, Exception>() {

            @Override
            public void start() {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            public void success(Void aVoid) {

                if (!isAdded()) {
                    return;
                }

                // Recording the saved name means a later Done with the same text goes straight
                // back without sending another request.
                currentNickname = newName;

                // UI follow-up runs only once the progress overlay has actually been hidden.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        FragmentActivity activity = getActivity();

                        if (activity != null) {
                            RatePrompter ratePrompter = RatePrompter.getInstance();
                            ratePrompter.showPromptIfNecessary(activity);
                        }

                        // Done goes back and asks for the details screen. Deactivation stays here
                        // and updates the name heading to the saved value.
                        if (dismiss){
                            callback.onEditVehicleGoBack(true);
                        }else{
                            vehicleNicknameTv.setText(newName);
                        }
                    }
                });
            }

            @Override
            public void failure(Exception e) {
                if (!isAdded()) {
                    return;
                }

                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // currentNickname is left unchanged on failure, so pressing Done again
                        // with the same text sends the request again.
                        AlertDialogUtil.showDefaultDialog(
                                getActivity(),
                                getString(R.string.Garage_EditVehicle_VehicleNickname).toUpperCase(),
                                getString(R.string.App_Error_TryingToSaveData_Body),
                                getString(R.string.App_Button_Ok),
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                },
                                null);
                    }
                });
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * Hides the trash can only when the flag is true; false leaves the view untouched.
     */
    public void handlePhotoError(boolean shouldSetTrashCanVisibilityToASingleEntityBecauseTheLanguageIsOkButThisWaySuX){
        if (shouldSetTrashCanVisibilityToASingleEntityBecauseTheLanguageIsOkButThisWaySuX) {
            trashCanWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Triggered when remove vehicle is successful or if there is a new photo to be uploaded
     *
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results fall through, so nothing is reloaded.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_REMOVE_VEHICLE) {
                // Posted through a Handler with a 5 ms delay, so going back runs after
                // onActivityResult has returned rather than inside it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callback.onEditVehicleGoBack(false);
                    }
                }, 5L);
            }else if (requestCode == PHOTO_REQUEST && data.hasExtra("key_internal_photo_path")) {
                log("coming back from add photo request");
                Bundle extras = data.getExtras();
                String photoFile = extras.getString("key_internal_photo_path");
                if (photoFile != null) {
                    newPhotoFile = photoFile;
                    makeAddImageRequest(newPhotoFile);
                }
            } else if (vehicle != null) { //load the vehicle image again
                vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
            }
        }
    }

    /**
     * On image ready to be uploaded - send request to upload it
     *
     * @param photoFilePath - The image's file
     */

    private void makeAddImageRequest(String photoFilePath){
        Log.d("Add Vehicle", "Request hit");
        // Uploads the file for this vehicle's VIN under the logging tag, and follows the same
        // progress and isAdded pattern as the nickname request.
        currentUser.addCustomVehicleImage(
                getLoggingTag(),
                vehicle.getVIN(),
                photoFilePath,
                new PelvizoAsyncCallback<Void, Exception>() {
                    @Override
                    public void start() {
                        if (!isAdded()) {
                            return;
                        }

                        pelvizoFragmentCallback.showFullPageProgress();
                    }

                    @Override
                    public void success(Void aVoid) {

                        if (!isAdded()) {
                            return;
                        }
                        Log.d("Add Vehicle", "Success Received");

                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                FragmentActivity activity = getActivity();
                                // Reads the vehicle again from the garage after the upload so the
                                // refreshed image data is shown. If the VIN is gone, vehicle
                                // becomes null and nothing is redrawn.
                                vehicle = currentUser.getGarage().get(vin);

                                if (activity != null && vehicle != null) {

                                    RatePrompter ratePrompter = RatePrompter.getInstance();
                                    ratePrompter.showPromptIfNecessary(activity);

                                    if (vehicle != null) {
                                        vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
                                        // The vehicle now has a custom image, so the trash can is
                                        // shown to allow deleting it.
                                        trashCanWrapper.setVisibility(View.VISIBLE);
                                    }
                                }

                            }
                        });
                    }

                    @Override
                    public void failure(Exception e) {
                        if (!isAdded()) {
                            return;
                        }
                        // On failure the image and trash can stay as they were; only an error
                        // dialog is shown.
                        Log.d("Add Vehicle", "Failure Received");

                        pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                            @Override
                            public void onTryHideSuccessful() {
                                AlertDialogUtil.showDefaultDialog(
                                        getActivity(),
                                        R.string.Garage_EditVehicle_AddImage,
                                        R.string.Garage_EditVehicle_AddImage_Error,
                                        R.string.App_Button_Ok,
                                        0,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        },
                                        null);
                            }
                        });
                    }

                    @Override
                    public void complete() {

                    }
                });
    }

    // Photo picking handler
    public void handlePhotoPicker() {
        // Opens the photo action sheet and asks for JPEG quality 90. Its result returns to
        // onActivityResult under PHOTO_REQUEST.
        Intent intent = new Intent(getActivity(), ActionSheetAddPhotoActivity.class);
        intent.putExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 90);
        startActivityForResult(intent, PHOTO_REQUEST);
    }

    /**
     * Listener that goes to get the image from the user
     */

    private View.OnClickListener changePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handlePhotoPicker();
        }
    };

    /**
     * Listener that launches the remove vehicle activity
     */

    private View.OnClickListener removeVehicleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), MoreActivityRemoveVehicle.class);
            // The removal activity gets the VIN and the display name. Its OK result makes
            // onActivityResult go back without the details screen.
            intent.putExtra(VIN_KEY, vehicle.getVIN());
            intent.putExtra("ymm_key", vehicle.getYMMDisplayName());
            startActivityForResult(intent, REQUEST_REMOVE_VEHICLE);
        }
    };

    /**
     * Listener to go back through the callback
     */

    private View.OnClickListener backButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back always asks the host to show the vehicle details screen, and any unsaved
            // nickname edit is dropped.
            callback.onEditVehicleGoBack(true);
        }
    };

    /**
     * Listener that submits the new nickname if it is valid, otherwise goes back
     */

    private View.OnClickListener onDoneListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or unchanged nickname just goes back. For example, with a saved name
                // "Daily", a field reading "Daily" goes back at once, while "Daily 2" sends a
                // request and goes back only after it succeeds.
                if ((TextUtils.isEmpty(newNickname) || newNickname.equals(currentNickname))) {
                    callback.onEditVehicleGoBack(true);
                } else {
                    makeNicknameRequest(newNickname, true);
                }
            }
    };

    /**
     * Listener that submits the new nickname when the edit text is deactivated
     */

    private CustomFontEditText.DeactivationListener nicknameDeactivationListener = new CustomFontEditText.DeactivationListener() {
        @Override
        public void onDeactivate(int reason) {
            // Same test as Done but never navigates. An empty or unchanged name does nothing, and
            // a changed one is saved while the screen stays open.
            if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(currentNickname)) {
                makeNicknameRequest(newNickname, false);
                // Focus is cleared right after the request starts, while it is still running.
                editTextSelector.clearFocus();
            }
        }
    };

    /**
     * Listener that removes the custom vehicle image
     */

    private View.OnClickListener removeImageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Captured as a final local, shadowing the field, so the success callback can read the
            // vehicle again by this VIN.
            final String vin = vehicle.getVIN();

            currentUser.deleteCustomVehicleImage(getLoggingTag(), vehicle.getVIN(), new PelvizoAsyncCallback<Void ,Exception>() {
                @Override
                public void start() {
                    if (!isAdded()) {
                        return;
                    }

                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Void aVoid) {

                    if (!isAdded()) {
                        return;
                    }

                    Log.d("Delete vehicle :" , "SUCCESS response reached");
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            if(vehicle != null ) {
                                // Reads the vehicle again so showVehicleImage draws the default
                                // image now that the custom one is gone.
                                vehicle = currentUser.getGarage().get(vin);

                                Log.d("Show vehicle :" , "Image Now");
                                vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
                                // No custom image remains, so the trash can is hidden again.
                                trashCanWrapper.setVisibility(View.GONE);
                            }
                        }
                    });

                }

                @Override
                public void failure(Exception e) {
                    if (!isAdded()) {
                        return;
                    }

                    Log.d("Delete vehicle :" , "FAILURE response reached");
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            Log.d("Show vehicle :" , "FAILURE DIALOG");

                            // On failure the custom image and trash can stay in place, and the
                            // dialog reuses the remove-vehicle title with the generic save error
                            // text.
                            AlertDialogUtil.showDefaultDialog(
                                    getActivity(),
                                    getString(R.string.Garage_EditVehicle_RemoveVehicle).toUpperCase(),
                                    getString(R.string.App_Error_TryingToSaveData_Body),
                                    getString(R.string.App_Button_Ok),
                                    null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    null);
                        }
                    });
                }

                @Override
                public void complete() {

                }
            });
        }
    };
}
