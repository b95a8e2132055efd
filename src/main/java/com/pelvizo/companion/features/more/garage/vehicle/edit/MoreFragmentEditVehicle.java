/*
 * Edits one vehicle from the current user's garage, found by a VIN passed in the fragment
 * arguments: the user can rename it, add or delete a custom photo, or start removing it. onCreate
 * resolves the vehicle, onViewCreated binds the views, applies brand colours and chooses which
 * controls appear, and the listeners either launch the photo picker and removal activities or send
 * user-manager requests. Each request callback shows the full-page progress overlay on start and
 * does its follow-up work only after the overlay has hidden. Activity results come back through
 * onActivityResult, keyed by request code, and leaving the screen is handed to a Callback taken
 * from the host activity's tabs.
 */
package com.pelvizo.companion.features.more.garage.vehicle.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView.BufferType;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.data.RatePrompter;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.statemanagement.VehicleManagerInterface;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.SoftwareKeyboardUtil;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontEditText.DeactivationListener;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class MoreFragmentEditVehicle extends MainActivityFragment {

    /**
     * Request code for the removal activity; an OK result leaves the screen with isShowPopup
     * false.
     */
    public static final int REQUEST_REMOVE_VEHICLE = 9;
    /**
     * Character cap that the LengthFilter puts on the nickname field, so a pasted 60-character
     * name is cut to 50.
     */
    public static final int NAME_MAXIMUM_INPUT_LENGTH = 50;
    /**
     * Path most recently returned by the photo picker, stored just before it is uploaded.
     */
    @Nullable protected String newPhotoFile;
    /**
     * Request code for the photo picker; onActivityResult also needs the internal photo path extra
     * before it uploads anything.
     */
    public static final int PHOTO_REQUEST = 1;
    /**
     * Argument key for the VIN that onCreate reads; the same literal key carries the VIN to the
     * removal activity.
     */
    public static final String VIN_KEY = "vin_key";

    private View mRoot;
    private CustomFontEditText editTextSelector;
    private ImageView circleBG;
    protected ImageView vehicleImage;
    private LinearLayout removeVehicleWrapper;
    private CallToActionButton changePhotoButton;
    private CustomFontTextView vehicleNicknameTv;
    private CustomFontTextView makeAndModelTv;
    private CustomFontTextView removeVehicleTV;
    private CustomFontTextView vinTv;
    private CustomFontTextView pillTV;
    private FrameLayout trashCanWrapper;
    private ImageView removeVehicleTrashIcon;
    private ImageView removeImageTrashIcon;
    UserManagerInterface currentUser;
    /**
     * Null when the garage has no entry for the VIN; onViewCreated then skips binding, branding
     * and listeners.
     */
    @Nullable protected VehicleManagerInterface vehicle;
    /**
     * Nickname last known to be saved; a successful rename updates it, and it is compared with
     * newNickname to decide whether a request is needed.
     */
    @Nullable String currentNickname;
    @Nullable PelvizoApp pelvizoApp;
    @Nullable Callback callback;
    @Nullable protected String vin;
    /**
     * Latest text typed in the nickname field, or null until the user edits it; it lives on the
     * fragment, so onViewCreated prefers it over the saved nickname when the view is rebuilt.
     */
    @Nullable String newNickname;
    /**
     * Navigation hook for the host: back, Done and a dismissing rename pass true, while a
     * completed removal passes false.
     */
    public interface Callback {
        @AnyThread void onEditVehicleGoBack(boolean isShowPopup);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
        currentUser = pelvizoApp.getCurrentUser();
        // Arguments must be present with the VIN; the garage lookup can still return null, which
        // vehicle allows for.
        vin = getArguments().getString(VIN_KEY);
        this.vehicle = currentUser.getGarage().get(vin);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRoot = inflater.inflate(R.layout.fragment_edit_vehicle_main, container, false);

        return mRoot;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tab at index 6 of the host activity is cast to Callback, so it must implement the
        // interface or a ClassCastException is thrown here.
        callback = (Callback) activity.getTabs().get(6);

        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.edit_vehicle),
                getString(R.string.edit_vehicle_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), backButtonListener);
        // The right toolbar button is the Done action, which saves a changed nickname before
        // leaving.
        pelvizoFragmentCallback.showToolbarRightButtonText(true, "DONE", onDoneListener);

        final Context context;

        vehicleImage = mRoot.findViewById(R.id.garage_edit_vehicle_image);
        editTextSelector = mRoot.findViewById(R.id.garage_edit_vehicle_change_name);
        removeVehicleWrapper = mRoot.findViewById(R.id.garage_remove_vehicle);
        changePhotoButton = mRoot.findViewById(R.id.garage_edit_vehicle_change_photo);
        vehicleNicknameTv = mRoot.findViewById(R.id.garage_edit_vehichle_name);
        makeAndModelTv = mRoot.findViewById(R.id.garage_edit_vehicle_make_and_model);
        pillTV = mRoot.findViewById(R.id.garage_vehicle_owner_tv);
        removeVehicleTV = mRoot.findViewById(R.id.garage_remove_vehicle_tv);
        removeVehicleTrashIcon = mRoot.findViewById(R.id.garage_remove_vehicle_icon);
        vinTv = mRoot.findViewById(R.id.garage_vehicle_vin);
        removeImageTrashIcon = mRoot.findViewById(R.id.trashcan_iv);

        editTextSelector.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(NAME_MAXIMUM_INPUT_LENGTH)});
        // Losing focus on the nickname field saves a changed name while staying on the screen.
        editTextSelector.setOnDeactivatedListener(nicknameDeactivationListener);

        currentNickname = vehicle != null ? vehicle.getNickname() : null;
        // Unsaved typed text wins over the stored nickname; if both are empty, the field keeps its
        // layout default.
        if (!TextUtils.isEmpty(newNickname)) {
            editTextSelector.setText(newNickname, BufferType.EDITABLE);
        } else if (!TextUtils.isEmpty(currentNickname)) {
            editTextSelector.setText(currentNickname, BufferType.EDITABLE);
        }
        // The watcher is added after setText, so pre-filling does not set newNickname; until the
        // user types, Done just goes back.
        editTextSelector.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every edit, so newNickname always mirrors the field, including an empty
                // string once it is cleared.
                MoreFragmentEditVehicle.this.newNickname = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Keeps the software keyboard hidden when the screen opens, until the user taps the field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        trashCanWrapper = mRoot.findViewById(R.id.edit_image_wrapper);
        circleBG = mRoot.findViewById(R.id.circle_bg_iv);
        context = getActivity();
        if (vehicle != null) {
            // branded images
            circleBG.setColorFilter(ContextCompat.getColor(context, BrandUtil.getBrandColorMain(vehicle.getBrand())));
            removeImageTrashIcon.setColorFilter(ContextCompat.getColor(context, BrandUtil.getBrandForegroundTextColor(vehicle.getBrand())));
            removeImageTrashIcon.setOnClickListener(removeImageListener);

            removeVehicleTV.setTextColor(ContextCompat.getColor(context, BrandUtil.getBrandTextColor(vehicle.getBrand())));
            removeVehicleTrashIcon.setColorFilter(ContextCompat.getColor(context, BrandUtil.getBrandColorMain(vehicle.getBrand())));
            changePhotoButton.setButtonText(getString(R.string.Garage_EditVehicle_AddImage));
            changePhotoButton.setButtonIcon(ContextCompat.getDrawable(context, R.drawable.icon_camera));
            changePhotoButton.setOnClickListener(changePhotoListener);
            changePhotoButton.setBrand(PelvizoApp.getInstance().getCurrentBrand());
            removeVehicleWrapper.setOnClickListener(removeVehicleListener);
            // end branded images

            makeAndModelTv.setText(vehicle.getYMMDisplayName());
            vehicleNicknameTv.setText(vehicle.getNickname());

            String vin = vehicle.getVIN();
            // The VIN label is filled only for vehicles with a valid VIN, and is formatted with
            // the US locale.
            if (vin != null && vehicle.isValidVINVehicle()) {
                vinTv.setText(String.format(Locale.US, getString(R.string.Garage_Vehicle_Vin), vin));
            }

            vinTv.setVisibility(vehicle.isValidVINVehicle() ? View.VISIBLE : View.GONE);
            // The pill shows for company cars or owned vehicles; when both are true, the
            // company-car text wins.
            pillTV.setVisibility(vehicle.isCompanyCar() || vehicle.isOwnedVehicle() ? View.VISIBLE : View.GONE);
            pillTV.setText(getString(vehicle.isCompanyCar() ? R.string.App_Vehicle_CompanyCar : R.string.App_Vehicle_Owner));

            // Unless the vehicle has a valid VIN and is owned, the rename field and removal row
            // are hidden and the photo button becomes a remove button; for example, an owned car
            // with an invalid VIN can only be removed.
            if (!(vehicle.isValidVINVehicle() && vehicle.isOwnedVehicle())) {
                removeVehicleWrapper.setVisibility(View.GONE);
                editTextSelector.setVisibility(View.GONE);
                changePhotoButton.setButtonText("REMOVE THIS VEHICLE");
                changePhotoButton.setButtonIcon(ContextCompat.getDrawable(context, R.drawable.icon_trash_large));
                changePhotoButton.setOnClickListener(removeVehicleListener);
            }

            // Draws the vehicle's current image, custom or default.
            vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
            // The delete-image trash can appears only while a custom image is set.
            if (!vehicle.isVehicleImageCustom()) {
                trashCanWrapper.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the display awake while the screen is visible; onStop clears the flag.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        // Drops pending callbacks registered under this fragment's tag, so requests still in
        // flight do not report back to a stopped screen. Their progress overlay is hidden here,
        // since their callbacks no longer will.
        currentUser.cancelAllRequestCallbacks(getLoggingTag());
        pelvizoFragmentCallback.hideFullPageProgress();
        // Also hides the keyboard and clears the keep-screen-on flag set in onStart, restoring the
        // shared activity window.
        SoftwareKeyboardUtil.hideSoftwareKeyboard(getActivity());
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
    }


    /**
     * Sends the rename under this fragment's tag; dismiss picks the success path, leaving the
     * screen when true (Done) or only updating the heading when false (focus loss). Reads
     * vehicle's VIN, so vehicle must be non-null.
     */
    private void makeNicknameRequest(final String newName, final boolean dismiss) {
        currentUser.setVehicleNickname(getLoggingTag(), vehicle.getVIN(), newName, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            @UiThread
            public void start() {
                // Results may arrive after the fragment is detached; each step then returns
                // without touching views or the host.
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            @UiThread
            public void success(Void result) {
                if (!isAdded()) {
                    return;
                }
                // Recording the saved name means pressing Done again with the same text goes
                // straight back without a second request.
                currentNickname = newName;
                // Follow-up work runs only from the hide listener, after the overlay reports that
                // it has hidden.
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // rate my app
                        FragmentActivity parentActivity = getActivity();
                        if (parentActivity != null) {
                            // A rating prompt may appear after a successful save, when a parent
                            // activity is still attached.
                            RatePrompter.getInstance().showPromptIfNecessary(parentActivity);
                        }

                        if (dismiss) {
                            callback.onEditVehicleGoBack(true);
                        } else {
                            vehicleNicknameTv.setText(newName);
                        }
                    }
                });
            }

            @Override
            @UiThread
            public void failure(Exception error) {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // Shows an error dialog titled with the upper-cased nickname label; OK
                        // only dismisses it, and since currentNickname is unchanged, a later Done
                        // retries the same name.
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                            getString(R.string.Garage_EditVehicle_VehicleNickname).toUpperCase(),
                            getString(R.string.App_Error_TryingToSaveData_Body),
                            getString(R.string.App_Button_Ok), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }, null);
                    }
                });
            }

            @Override
            @UiThread
            public void complete() {
            }
        });
    }

    /**
     * Hides the custom-image trash can only when hide is true; false changes nothing.
     */
    public void handlePhotoError(final boolean hide) {
        if (hide) {
            trashCanWrapper.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results are handled, so a cancelled picker or removal leaves the screen as it
        // was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_REMOVE_VEHICLE) {
                callback.onEditVehicleGoBack(false);
            } else if (requestCode == PHOTO_REQUEST && data.hasExtra("key_internal_photo_path")) {
                log("coming back from add photo request");
                final String photoFilePath = data.getExtras().getString("key_internal_photo_path");
                if (photoFilePath != null) {
                    newPhotoFile = photoFilePath;
                    makeAddImageRequest(newPhotoFile);
                }
            } else if (vehicle != null) {
                vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
            }
        }
    }

    /**
     * Uploads the file at photoFilePath as the vehicle's custom image under this fragment's tag,
     * reusing the same progress and hide-listener pattern as a rename.
     */
    private void makeAddImageRequest(final String photoFilePath) {
        Log.d("Add Vehicle", "Request hit");
        currentUser.addCustomVehicleImage(getLoggingTag(), vehicle.getVIN(), photoFilePath, new PelvizoAsyncCallback<Void, Exception>() {
            @Override
            @UiThread
            public void start() {
                if (!isAdded()) {
                    return;
                }
                pelvizoFragmentCallback.showFullPageProgress();
            }

            @Override
            @UiThread
            public void success(Void result) {
                if (!isAdded()) {
                    return;
                }
                Log.d("Add Vehicle", "Success Received");
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        FragmentActivity parentActivity = getActivity();
                        // Re-reads the vehicle from the garage by the stored VIN, so the redraw
                        // uses the state after the upload; the field becomes null if the vehicle
                        // is gone.
                        vehicle = currentUser.getGarage().get(vin);
                        if (parentActivity == null || vehicle == null) {
                            return;
                        }
                        // rate my app
                        RatePrompter.getInstance().showPromptIfNecessary(parentActivity);
                        // add photo showing now
                        if (vehicle != null) {
                            vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
                            // A custom image now exists, so the trash can for deleting it is
                            // shown.
                            trashCanWrapper.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }

            @Override
            @UiThread
            public void failure(Exception error) {
                if (!isAdded()) {
                    return;
                }
                Log.d("Add Vehicle", "Failure Received");
                pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                    @Override
                    public void onTryHideSuccessful() {
                        // Uses the resource-id overload of the dialog helper, passing 0 for the
                        // unused negative button.
                        AlertDialogUtil.showDefaultDialog(getActivity(),
                                R.string.Garage_EditVehicle_AddImage, R.string.Garage_EditVehicle_AddImage_Error,
                                R.string.App_Button_Ok, 0, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, null);
                    }
                });
            }

            @Override
            @UiThread
            public void complete() {

            }
        });
    }


    // listeners
    public void handlePhotoPicker() {
        // Opens the action-sheet photo activity with JPEG quality 90; its result returns under
        // PHOTO_REQUEST.
        Intent intent = new Intent(getActivity(), ActionSheetAddPhotoActivity.class);
        intent.putExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 90);
        startActivityForResult(intent, PHOTO_REQUEST);
    }

    private OnClickListener changePhotoListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            handlePhotoPicker();
        }
    };

    private OnClickListener removeVehicleListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent removeVehicleIntent = new Intent(getActivity(), MoreActivityRemoveVehicle.class);
            // Passes the VIN and display name to the removal activity; an OK result is handled in
            // onActivityResult.
            removeVehicleIntent.putExtra("vin_key", vehicle.getVIN());
            removeVehicleIntent.putExtra("ymm_key", vehicle.getYMMDisplayName());
            startActivityForResult(removeVehicleIntent, REQUEST_REMOVE_VEHICLE);
        }
    };

    private OnClickListener backButtonListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Leaves without saving, so any typed nickname not yet committed by focus loss is
            // discarded.
            callback.onEditVehicleGoBack(true);
        }
    };

    private OnClickListener onDoneListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saves only non-empty text that differs from the saved name. For example, with
            // "Daily" saved, typing "Daily" or clearing the field just goes back, while "Work" is
            // sent and the screen leaves after success.
            if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(currentNickname)) {
                makeNicknameRequest(newNickname, true);
            } else {
                callback.onEditVehicleGoBack(true);
            }
        }
    };

    private DeactivationListener nicknameDeactivationListener = new DeactivationListener() {
        @Override
        public void onDeactivate(int forId) {
            // Same check as Done, but with dismiss false so the screen stays open; focus is
            // cleared after the request is sent.
            if (!TextUtils.isEmpty(newNickname) && !newNickname.equals(currentNickname)) {
                makeNicknameRequest(newNickname, false);
                editTextSelector.clearFocus();
            }
        }
    };

    private OnClickListener removeImageListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The VIN is captured so the success path can re-read the vehicle from the garage
            // after the delete.
            final String thisVIN = vehicle.getVIN();
            currentUser.deleteCustomVehicleImage(getLoggingTag(), vehicle.getVIN(), new PelvizoAsyncCallback<Void, Exception>() {

                @Override
                public void start() {
                    if (!isAdded()) {
                        return;
                    }
                    pelvizoFragmentCallback.showFullPageProgress();
                }

                @Override
                public void success(Void result) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d("Delete vehicle :", "SUCCESS response reached");
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            if (vehicle != null) {
                                // Re-reads the vehicle by VIN so the default image is drawn from
                                // the updated garage state; the trash can is then hidden, since no
                                // custom image remains.
                                vehicle = currentUser.getGarage().get(thisVIN);
                                Log.d("Show vehicle :", "Image Now");
                                vehicle.showVehicleImage(getActivity(), vehicleImage, null, null);
                                trashCanWrapper.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                @Override
                public void failure(Exception error) {
                    if (!isAdded()) {
                        return;
                    }
                    Log.d("Delete vehicle :", "FAILURE response reached");
                    pelvizoFragmentCallback.hideFullPageProgress(new FullPageBrandedProgress.HideListener() {
                        @Override
                        public void onTryHideSuccessful() {
                            // Show failure dialog.
                            Log.d("Show vehicle :", "FAILURE DIALOG");
                            // The failure dialog is titled with the upper-cased remove-vehicle
                            // label, and OK only dismisses it.
                            AlertDialogUtil.showDefaultDialog(getActivity(),
                                    getString(R.string.Garage_EditVehicle_RemoveVehicle).toUpperCase(),
                                    getString(R.string.App_Error_TryingToSaveData_Body),
                                    getString(R.string.App_Button_Ok), null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }, null);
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
