/*
 * Shows an action sheet whose two buttons get a photo either from a camera app or from the
 * device's image picker, then re-encode it as a JPEG in the app's private files directory and set
 * that file's absolute path as the activity result under KEY_INTERNAL_PHOTO_PATH. A click checks
 * device support, then asks for permissions with a request code. onRequestPermissionsResult
 * launches the capture or pick intent for that code, and onActivityResult copies the image through
 * savePhotoToInternal when a file path is known, or through savePhotoToInternalFromBitmap for a
 * bare content URI. photoExternalPath carries the source file between these callbacks and is kept
 * across recreation. Failures show one shared dialog.
 */
package com.pelvizo.companion.components;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.ActionSheetDialogActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.DeviceFeatureUtil;
import com.pelvizo.companion.util.PermissionsManager;
import com.pelvizo.companion.views.CallToActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ActionSheetAddPhotoActivity extends ActionSheetDialogActivity {

    private static final String TAG = ActionSheetAddPhotoActivity.class.getName();

    /**
     * Each key is a Bundle key for saved instance state; the internal one is also the extra name
     * of the result Intent.
     */
    public static final String KEY_EXTERNAL_PHOTO_PATH = "key_external_photo_path";
    public static final String KEY_INTERNAL_PHOTO_PATH = "key_internal_photo_path";

    /**
     * Int extra read in onCreate; it sets the JPEG quality used by both save paths.
     */
    public static final String ARG_JPEG_QUALITY = "actionsheetaddphotoactivity_arg_jpeg_quality";
    public static final int QUALITY_MAX = 100, QUALITY_MIN = 1;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int RC_CAMERA = 1, RC_PHOTO_LIBRARY = 2;

    /**
     * Codes handed to PermissionsManager, which come back as requestCode in
     * onRequestPermissionsResult to tell the camera flow from the library flow.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 3, PERMISSION_REQUEST_PHOTO_LIBRARY = 5;

    /**
     * Clamped JPEG quality passed to Bitmap.compress by both save paths.
     */
    int jpegQuality;

    CallToActionButton cameraButton;
    CallToActionButton libraryButton;

    /**
     * Path of the source image: set to the new temp file before the camera starts, or to the
     * picker's DATA column. onActivityResult reads it after the other app returns, so it is saved
     * in onSaveInstanceState.
     */
    String photoExternalPath;
    String photoInternalPath; // Null unless set (i.e. after orientation change)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When the extra is missing the quality defaults to 40. Negatives become QUALITY_MIN and
        // values over QUALITY_MAX become QUALITY_MAX; for example 150 becomes 100 and -5 becomes
        // 1.
        Bundle arguments = (intent != null) ? intent.getExtras() : null;
        if (arguments != null && arguments.containsKey(ARG_JPEG_QUALITY)) {
            jpegQuality = intent.getIntExtra(ARG_JPEG_QUALITY, 40);
        } else {
            jpegQuality = 40;
        }
        if (jpegQuality < 0) {
            jpegQuality = QUALITY_MIN;
        } else if (jpegQuality > QUALITY_MAX) {
            jpegQuality = QUALITY_MAX;
        }

        // Restores the paths so a camera result that arrives after the activity was recreated can
        // still find the file it was told to write.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_EXTERNAL_PHOTO_PATH)) {
            photoExternalPath = savedInstanceState.getString(KEY_EXTERNAL_PHOTO_PATH);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_INTERNAL_PHOTO_PATH)) {
            photoInternalPath = savedInstanceState.getString(KEY_INTERNAL_PHOTO_PATH);
        }

        cameraButton = findViewById(R.id.add_photo_take_photo_button);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two checks give two different dialogs: a missing camera and a camera with no
                // capture support. Storage permissions are requested with CAMERA because the photo
                // is written to the public Pictures directory.
                if (DeviceFeatureUtil.hasCamera(ActionSheetAddPhotoActivity.this)) {
                    if (DeviceFeatureUtil.hasCaptureCapacity(ActionSheetAddPhotoActivity.this)) {
                        PermissionsManager.getPermission(ActionSheetAddPhotoActivity.this,
                                PERMISSION_REQUEST_CAMERA,
                                R.string.App_Permission_AndroidCamera_Title,
                                R.string.App_Permission_AndroidCamera_Body,
                                new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.CAMERA
                                });
                    } else {
                        AlertDialogUtil.showDefaultDialog(ActionSheetAddPhotoActivity.this,
                                R.string.PhotoPicker_Header_Title,
                                R.string.PhotoPicker_NotSupported_Camera_Body,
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
                } else {
                    AlertDialogUtil.showDefaultDialog(ActionSheetAddPhotoActivity.this,
                            R.string.PhotoPicker_Header_Title,
                            R.string.PhotoPicker_NotAvailable_Camera_Body,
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
            }
        });

        libraryButton = findViewById(R.id.add_photo_choose_photo_button);
        libraryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without picker access, the generic denied dialog is shown and no permissions are
                // requested.
                if (DeviceFeatureUtil.hasAccessToImagePicker(ActionSheetAddPhotoActivity.this)) {
                    PermissionsManager.getPermission(ActionSheetAddPhotoActivity.this,
                            PERMISSION_REQUEST_PHOTO_LIBRARY,
                            R.string.App_Permission_AndroidPhotoStorage_Title,
                            R.string.App_Permission_AndroidPhotoStorage_Body,
                            new String[] {
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE
                            });
                } else {
                    onPhotoAccessError();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // A result arriving while the activity is closing is ignored, so no intent is started from
        // a dying screen.
        if (isFinishing()) return;

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA:
                // If any permission in the request is denied, the sheet closes. The camera branch
                // shows no dialog here, while the library branch also shows the denied dialog.
                for (int i = 0; i < grantResults.length; i++) { // Check for grant denial
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        getActionSheet().dismiss();
                        return;
                    }
                }
                // An empty grantResults array, which can happen when the request is interrupted,
                // falls to the else branch and closes the sheet.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Granted
                    File newFile;
                    try {
                        // An IOException here clears the path so that a later save attempt does
                        // not use a stale file.
                        newFile = createImageFile();
                        photoExternalPath = newFile.getAbsolutePath();
                    } catch (IOException e) {
                        stacktrace(e);
                        photoExternalPath = null;
                        onPhotoAccessError();
                        return;
                    }
                    if (TextUtils.isEmpty(photoExternalPath)) {
                        photoAccessError("Error setting up external photo file for taking a photo.");
                        return;
                    }
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app gets a content URI rather than a file path; the authority
                    // string must match a FileProvider declared for the app, or getUriForFile
                    // throws.
                    Uri photoUri = FileProvider.getUriForFile(this,
                            "com.fiat.companion.fileprovider",
                            newFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, RC_CAMERA);
                } else {
                    getActionSheet().dismiss();
                }
                break;
            case PERMISSION_REQUEST_PHOTO_LIBRARY:
                for (int i = 0; i < grantResults.length; i++) { // Check for grant denial
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        getActionSheet().dismiss();
                        onPhotoAccessError();
                        return;
                    }
                }
                // With an empty grantResults array nothing is launched and the sheet stays open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // Granted
                    Intent libraryIntent = new Intent(Intent.ACTION_PICK);
                    libraryIntent.setType("image/*");
                    startActivityForResult(libraryIntent, RC_PHOTO_LIBRARY);
                }
                break;
            default: // No op
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFinishing()) return;

        // A cancelled or failed result does nothing, so the sheet stays open for another try.
        if (resultCode == RESULT_OK) {
            File potentialFile;
            switch (requestCode) {
                case RC_CAMERA:
                    // A camera app can return RESULT_OK without writing the file, so the copy runs
                    // only when the file exists.
                    potentialFile = new File(photoExternalPath);
                    if (potentialFile.exists()) {
                        galleryAddPic();
                        savePhotoToInternal();
                    }
                    break;
                case RC_PHOTO_LIBRARY:
                    Uri selectedImage = data.getData();
                    if (selectedImage == null) { // Source app gave no image URI
                        onPhotoAccessError();
                        break;
                    }
                    // The DATA column gives a filesystem path when the provider has one. A null or
                    // empty value sends the URI to the Glide path instead.
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    ContentResolver resolver = getContentResolver();
                    Cursor cursor = resolver.query(selectedImage, filePathColumn, null, null, null);
                    if (cursor == null) { // Source app gave no image cursor
                        photoAccessError("Error accessing the library photo");
                        break;
                    }
                    // The row is read only after moveToFirst has placed the cursor on the first
                    // row.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (columnIndex < 0) { // Source app gave no image columns
                        photoAccessError("Error accessing the library photo");
                        break;
                    }
                    photoExternalPath = cursor.getString(columnIndex);
                    cursor.close();

                    if (!TextUtils.isEmpty(photoExternalPath)) {
                        savePhotoToInternal();
                    } else {
                        savePhotoToInternalFromBitmap(selectedImage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void photoAccessError(String message) {
        log(message);
        onPhotoAccessError();
    }

    private void galleryAddPic() {
        // Broadcasts a media scan for the captured file so that it appears in gallery apps.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = FileProvider.getUriForFile(this,
                "com.fiat.companion.fileprovider",
                new File(photoExternalPath));
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void savePhotoToInternalFromBitmap(Uri imageUri) {
        // Glide loads asynchronously, so the result is set and the sheet closed inside the
        // callback rather than when this method returns. Each file gets a random UUID name, so
        // repeated picks never overwrite each other.
        String filename = UUID.randomUUID().toString() + ".jpg";
        if (imageUri.getAuthority() != null) { // Necessary since we will be resizing image to bitmap due to null path
            final File internalPhotoFile = new File(PelvizoApp.getInstance().getFilesDir(), filename);
            // fitCenter with a 1200x1200 target scales the image to fit within 1200 pixels on each
            // side and keeps its aspect ratio; a 4000x3000 photo becomes 1200x900.
            Glide.with(this).asBitmap().load(imageUri).fitCenter().into(new CustomTarget<Bitmap>(1200, 1200) {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(internalPhotoFile);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
                    } catch (FileNotFoundException e) {
                        stacktrace(e);
                    } finally {
                        try {
                            if (out != null) {
                                out.flush();
                                out.close();
                            }
                        } catch (IOException e) {
                            stacktrace(e);
                        }
                    }
                    // Whether the file exists decides between a result and the error dialog,
                    // because the write errors above are only logged.
                    if (internalPhotoFile.exists()) {
                        finishingTasks(internalPhotoFile);
                    } else {
                        photoAccessError("Error saving photo");
                    }
                    getActionSheet().dismiss();
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                    // Set to empty handler
                }
            });
        } else { // Source app gave us invalid URI
            // A URI with no authority cannot be loaded as content, so the error is shown and the
            // sheet closes right away.
            photoAccessError("Incorrect photo URI format");
            getActionSheet().dismiss();
        }
    }

    /**
     * Decodes the whole source file, turns it upright from its EXIF orientation, and writes it at
     * jpegQuality to a new UUID-named file in the private files directory. When an input or output
     * stream cannot be opened, no output file is left. Any other exception deletes the partial
     * output, so the exists check below reports the error. The sheet is closed on both outcomes.
     */
    private void savePhotoToInternal() {
        String filename = UUID.randomUUID().toString() + ".jpg";
        File internalPhotoFile = new File(PelvizoApp.getInstance().getFilesDir(), filename);
        File externalPhotoFile = new File(photoExternalPath);
        try {
            InputStream inputStream = new FileInputStream(externalPhotoFile);
            Bitmap sampledBitmap = BitmapFactory.decodeStream(inputStream);
            Bitmap uprightBitmap = rotateImageIfRequired(sampledBitmap, Uri.fromFile(externalPhotoFile));
            FileOutputStream outputStream = new FileOutputStream(internalPhotoFile);
            uprightBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, outputStream);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (FileNotFoundException e) {
            stacktrace(e);
        } catch (Exception e) {
            stacktrace(e);
            internalPhotoFile.delete();
        }
        if (internalPhotoFile.exists()) {
            finishingTasks(internalPhotoFile);
        } else {
            photoAccessError("Error saving photo");
        }
        getActionSheet().dismiss();
    }

    /**
     * Only sets the result Intent and does not finish the activity; each caller dismisses the
     * sheet afterwards.
     */
    private void finishingTasks(File internalPhotoFile) {
        Intent intent = new Intent();
        intent.putExtra(KEY_INTERNAL_PHOTO_PATH, internalPhotoFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
    }

    private void onPhotoAccessError() {
        AlertDialogUtil.showDefaultDialog(ActionSheetAddPhotoActivity.this,
                R.string.PhotoPicker_Header_Title,
                R.string.PhotoPicker_Denied_Body,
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

    /**
     * Only non-empty paths are stored, so the containsKey checks in onCreate leave the fields null
     * otherwise.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(photoExternalPath)) {
            outState.putString(KEY_EXTERNAL_PHOTO_PATH, photoExternalPath);
        }
        if (!TextUtils.isEmpty(photoInternalPath)) {
            outState.putString(KEY_INTERNAL_PHOTO_PATH, photoInternalPath);
        }
    }

    private File createImageFile() throws IOException {
        // The name starts "IMG_" plus the current time in yyyyMMdd_HHmmss form and "_".
        // createTempFile then adds a unique suffix and ".jpg", so two shots in the same second
        // still get distinct files. A null directory makes createTempFile use the system temp
        // directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getAlbumDir();
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private File getAlbumDir() {
        // mkdirs returns false both on failure and when the folder already exists, so exists()
        // tells the two cases apart. When storage is not mounted the path is still returned, and
        // creating the file later can fail with IOException.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "com.fiat.companion");
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (!storageDir.mkdirs()) {
                if (!storageDir.exists()) {
                    log("failed to create directory");
                    return null;
                }
            }
        } else {
            log("External storage is not mounted READ/WRITE.");
        }
        return storageDir;
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private static Bitmap rotateImageIfRequired(Bitmap img, Uri uri) throws IOException {
        ExifInterface exifInterface = new ExifInterface(uri.getPath());
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * A 90 or 270 degree turn swaps the dimensions, so 4000x3000 becomes 3000x4000, and filtering
     * smooths the result. The input bitmap is recycled, so callers must use only the returned one.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * The layout must contain the take-photo and choose-photo buttons that onCreate finds by id.
     */
    @Override
    public int getContentLayout() {
        return R.layout.activity_add_photo;
    }
}
