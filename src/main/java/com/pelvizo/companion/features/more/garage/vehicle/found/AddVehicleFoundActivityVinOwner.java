/*
 * Lets the owner of a VIN-matched vehicle set a nickname and an optional custom photo before
 * leaving the add-vehicle flow, or open vehicle removal. The photo path comes back through
 * onActivityResult from ActionSheetAddPhotoActivity and is only kept until DONE is tapped. DONE
 * fires whichever nickname and photo requests are needed and records them in the UploadNeeded
 * flags. Each success callback sets its Uploaded flag and calls doFinishCheck, which leaves
 * through finishSafe once every needed upload has reported back. Year, make, model, vmi and the
 * image helpers are inherited from AddVehicleFoundBaseActivity.
 */
package com.pelvizo.companion.features.more.garage.vehicle.found;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.PelvizoAsyncCallback;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontEditText;
import com.pelvizo.companion.views.CustomFontTextView;
import com.pelvizo.companion.views.FullPageBrandedProgress;

import java.util.Locale;

public class AddVehicleFoundActivityVinOwner extends AddVehicleFoundBaseActivity
{
    /**
     * Request code for the photo picker, matched in onActivityResult.
     */
    public static final int PHOTO_REQUEST = 200;
    private CallToActionButton takePhotoBtn;
    private LinearLayout removeVehicleView;
    private ImageView trashIcon;
    private CallToActionButton doneBtn;
    private CustomFontTextView ownerTab;
    private CustomFontEditText editText;
    private CustomFontTextView vehicleName;
    private CustomFontTextView removeTextView;
    private CustomFontTextView vinTextView;
    private CustomFontTextView makeModelTextView;
    /**
     * Set once a PHOTO_REQUEST result with a photo path arrives; DONE uploads only when this is
     * true and imagePath is non-null.
     */
    private boolean photoTaken;
    private String imagePath;

    /**
     * Assumes data is non-null on RESULT_OK, since hasExtra is called on it. A PHOTO_REQUEST
     * result carrying key_internal_photo_path shows the picked file through setFromPicker. Any
     * other OK result redraws the image with setImage, and results that are not OK change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == PHOTO_REQUEST && data.hasExtra("key_internal_photo_path"))
            {
                imagePath = data.getExtras().getString("key_internal_photo_path");
                if (imagePath != null)
                {
                    setFromPicker(imagePath);
                }

                // photoTaken is set even when the stored path is null, but DONE also checks
                // imagePath, so a null path never reaches makeAddImageRequest.
                photoTaken = true;
            }
            else
            {
                setImage();
            }
        }
    }
    /**
     * The Uploaded flags are set by request callbacks and the UploadNeeded flags by the DONE
     * click; doFinishCheck compares each pair. With both uploads needed and the nickname finishing
     * first, the photo pair still blocks, and the photo success then lets the screen finish.
     */
    private boolean isNickNameUploaded;
    private boolean isPhotoUploaded;
    private boolean nickNameUploadNeeded;
    private boolean photoUploadNeeded;

    private FullPageBrandedProgress progress;
    /**
     * Installed as a LengthFilter on the nickname field, so input past 50 characters is cut off at
     * 50. The filter is only installed when vmi is non-null.
     */
    public static final int NAME_MAXIMUM_INPUT_LENGTH = 50;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_garage_vehicle_found_owner);

        titleBarTV = (CustomFontTextView) findViewById(R.id.pelvizo_toolbar_title);
        titleBarTV.setText("VEHICLE FOUND");
        titleBarTV.setContentDescription(getString(R.string.vehicle_found_heading));

        vehicleImage = (ImageView) findViewById(R.id.garage_found_vehicle_image);
        vehicleName = (CustomFontTextView) findViewById(R.id.garage_vehichle_name);
        ownerTab = (CustomFontTextView) findViewById(R.id.garage_vehicle_owner_tv);
        removeTextView = (CustomFontTextView) findViewById(R.id.garage_remove_vehicle_tv);
        editText = (CustomFontEditText) findViewById(R.id.garage_name_your_vehicle_edittext);
        takePhotoBtn = (CallToActionButton) findViewById(R.id.garage_vehicle_vin_found_take_picture);
        doneBtn = (CallToActionButton) findViewById(R.id.garage_vehicle_vin_found_done);
        removeVehicleView = (LinearLayout) findViewById(R.id.garage_remove_vehicle);
        trashIcon = (ImageView) findViewById(R.id.garage_remove_vehicle_icon);
        progress = (FullPageBrandedProgress) findViewById(R.id.activity_garage_found_owner_progress);
        vinTextView = (CustomFontTextView) findViewById(R.id.garage_vehicle_vin);
        makeModelTextView = (CustomFontTextView) findViewById(R.id.garage_vehicle_make_and_model);


        takePhotoBtn.setButtonText("UPLOAD MY OWN PHOTO");
        takePhotoBtn.setButtonIcon(ContextCompat.getDrawable(this, R.drawable.icon_camera));
        takePhotoBtn.setOnClickListener(takePhotoButton);

        doneBtn.setButtonText("DONE");
        // doneListener resolves to this class's own field declared below, which hides the
        // inherited one. Its initializer has already run by the time onCreate is called.
        doneBtn.setOnClickListener(doneListener);

        // The remove tap reads vmi without a null check, so vmi must be set whenever this view can
        // be tapped.
        removeVehicleView.setOnClickListener(removeVehicleListener);

        // make the details match case
        year = year.toLowerCase();
        make = make.toLowerCase();
        model = model.toLowerCase();
        String vehicleDetails = Util.toCamelCase(year + " " + make + " " + model);

        makeModelTextView.setText(vehicleDetails);

        if (vmi != null)
        {
            if (vmi.isValidVINVehicle())
            {
                vinTextView.setText(String.format(Locale.US, getString(R.string.Garage_Vehicle_Vin), vmi.getVIN()));
            }

            vinTextView.setVisibility(vmi.isValidVINVehicle() ? View.VISIBLE : View.GONE);

            vehicleName.setText(vmi.getNickname());

            // set filter for user input
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(NAME_MAXIMUM_INPUT_LENGTH)});

            // no matter what, we need this icon
            trashIcon.setColorFilter(ContextCompat.getColor(this, BrandUtil.getBrandColorMain(vmi.getBrand())));
            removeTextView.setTextColor(ContextCompat.getColor(this, BrandUtil.getBrandTextColor(vmi.getBrand())));
            ownerTab.setVisibility(View.VISIBLE);
            // A company car takes priority over an owned vehicle; a vehicle that is neither hides
            // the owner tag.
            if (vmi.isCompanyCar())
            {
                ownerTab.setText(getString(R.string.App_Vehicle_CompanyCar));
            }
            else if (vmi.isOwnedVehicle())
            {
                ownerTab.setText(getString(R.string.App_Vehicle_Owner));
            }
            else
            {
                ownerTab.setVisibility(View.GONE);
            }
        }

        setImage();

        setToolbarTitle(getString(R.string.vehicle_found), getString(R.string.vehicle_found_heading), true);
    }
    /**
     * Opens ActionSheetAddPhotoActivity for a result with JPEG quality 90; the chosen path returns
     * in onActivityResult under PHOTO_REQUEST.
     */
    private View.OnClickListener takePhotoButton = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            final Intent intent = new Intent(AddVehicleFoundActivityVinOwner.this, ActionSheetAddPhotoActivity.class);
            intent.putExtra("actionsheetaddphotoactivity_arg_jpeg_quality", 90);
            startActivityForResult(intent, PHOTO_REQUEST);
        }
    };


    /**
     * Each UploadNeeded flag is set before its request is sent, so a callback that calls
     * doFinishCheck sees which uploads to wait for. The final doFinishCheck covers the case with
     * nothing to upload: with an empty nickname field and no photo, both flags are false and the
     * screen leaves at once. An empty field sends no nickname request.
     */
    protected View.OnClickListener doneListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            String newNickname = editText.getText().toString();

            // NICKNAME
            if (!TextUtils.isEmpty(newNickname))
            {
                nickNameUploadNeeded = true;
                makeNicknameRequest(newNickname);
            }
            else
            {
                nickNameUploadNeeded = false;
            }

            // PHOTO
            // check if an image path was set before we made the call
            if (photoTaken && imagePath != null)
            {
                photoUploadNeeded = true;
                makeAddImageRequest(imagePath);
            }
            else
            {
                photoUploadNeeded = false;
            }

            doFinishCheck();
        }
    };

    /**
     * Passes the VIN and the year-make-model display name to MoreActivityRemoveVehicle under
     * vin_key and ymm_key, without finishing this screen.
     */
    private View.OnClickListener removeVehicleListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent(AddVehicleFoundActivityVinOwner.this, MoreActivityRemoveVehicle.class);
            intent.putExtra("vin_key", vmi.getVIN());
            intent.putExtra("ymm_key", vmi.getYMMDisplayName());
            startActivity(intent);
        }
    };

    /**
     * Cancels the callbacks registered under getLoggingTag, the same tag both upload requests
     * pass, so an upload that returns after the screen stops may not reach doFinishCheck. The null
     * check covers there being no current user.
     */
    @Override
    protected void onStop()
    {
        if (PelvizoApp.getInstance().getCurrentUser() != null)
        {
            PelvizoApp.getInstance().getCurrentUser().cancelAllRequestCallbacks(getLoggingTag());
        }

        super.onStop();
    }

    /**
     * Make request to add nickname
     *
     * @param nickName String
     */
    private void makeNicknameRequest(String nickName)
    {
        // start shows the full-page progress; when both uploads run it is shown twice, and
        // doFinishCheck hides it once both have reported back.
        PelvizoApp.getInstance().getCurrentUser().setVehicleNickname(getLoggingTag(), vmi.getVIN(), nickName, new PelvizoAsyncCallback<Void, Exception>()
        {
            @Override
            public void start()
            {
                showFullPageProgress();
            }

            @Override
            public void success(final Void result)
            {
                isNickNameUploaded = true;
                doFinishCheck();
            }

            // The progress is hidden and an OK-only dialog is shown, but isNickNameUploaded stays
            // false. A needed nickname upload therefore keeps doFinishCheck from finishing, and
            // the user stays on this screen.
            @Override
            public void failure(final Exception e)
            {
                hideFullPageProgress(new FullPageBrandedProgress.HideListener()
                {
                    @Override
                    public void onTryHideSuccessful()
                    {
                        AlertDialogUtil.showDefaultDialog(AddVehicleFoundActivityVinOwner.this,
                                getString(R.string.Garage_EditVehicle_VehicleNickname).toUpperCase(),
                                getString(R.string.App_Error_TryingToSaveData_Body),
                                getString(R.string.App_Button_Ok), null, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        dialog.dismiss();
                                    }
                                }, null);
                    }
                });
            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Add image request
     *
     * @param path String image path
     */
    private void makeAddImageRequest(final String path)
    {
        PelvizoApp.getInstance().getCurrentUser().addCustomVehicleImage(getLoggingTag(), vmi.getVIN(), path, new PelvizoAsyncCallback<Void, Exception>()
        {
            @Override
            public void start()
            {
                showFullPageProgress();
            }

            @Override
            public void success(final Void result)
            {
                isPhotoUploaded = true;
                doFinishCheck();
            }

            // Unlike the nickname failure, dismissing this dialog marks the photo as handled and
            // reruns doFinishCheck. A failed photo upload therefore still lets the screen finish
            // once any needed nickname upload is done.
            @Override
            public void failure(final Exception e)
            {
                hideFullPageProgress(new FullPageBrandedProgress.HideListener()
                {
                    @Override
                    public void onTryHideSuccessful()
                    {
                        AlertDialogUtil.showDefaultDialog(AddVehicleFoundActivityVinOwner.this,
                                R.string.Garage_EditVehicle_AddImage,
                                R.string.Garage_EditVehicle_AddImage_Error,
                                R.string.App_Button_Ok,
                                0,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which)
                                    {
                                        dialog.dismiss();
                                        isPhotoUploaded = true;
                                        doFinishCheck();
                                    }
                                },
                                null);
                    }
                });
            }

            @Override
            public void complete()
            {

            }
        });
    }

    /**
     * Returns early while any needed upload has not reported back. Otherwise it hides the progress
     * and calls finishSafe only from the hide listener's onTryHideSuccessful.
     */
    private void doFinishCheck()
    {
        // check photo upload (if needed)
        if (photoUploadNeeded && !isPhotoUploaded)
        {
            return;
        }

        // check nickname upload (if needed)
        if (nickNameUploadNeeded && !isNickNameUploaded)
        {
            return;
        }

        // we've gotten here, lets finish
        hideFullPageProgress(new FullPageBrandedProgress.HideListener()
        {
            @Override
            public void onTryHideSuccessful()
            {
                AddVehicleFoundActivityVinOwner.this.finishSafe();
            }
        });
    }

    /**
     * Call this method at the end of a step to finish
     * with a proper path.
     */
    private void finishSafe()
    {
        NavigationUtil.handleAppEntry(this);
    }
}
