/*
 * Robolectric journeys through the garage: adding a vehicle by VIN, scan, year and model or
 * contact info, picking the current one, editing, removing it and updating the mileage. Every test
 * starts a fresh process through launch, signs in through landing, sign-in and terms, and begins
 * on the add-vehicle screen. Device parts the app calls on (barcode camera, camera app, shared
 * storage) are played through private ZXing fields and Robolectric shadows. Results are checked on
 * screen, on the session's current user and in the account object of the persisted "vadb" store,
 * re-read on every call. The tap helpers idle after each tap so the app has reacted before
 * assertions.
 */
package com.pelvizo.companion.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fiat.companion.R;
import com.google.gson.JsonArray;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.components.ActionSheetAddPhotoActivity;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.components.UpdateMileageActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.VinScannerActivity;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityYMM;
import com.pelvizo.companion.features.more.garage.vehicle.remove.MoreActivityRemoveVehicle;
import com.pelvizo.companion.features.offline.data.DownloadDataForOfflineUtil;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.FoundVehiclesActivity;
import com.pelvizo.companion.views.NavigationBar;
import com.pelvizo.stubkeystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** The garage jobs, from the launcher through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class GarageJobsTest {

    /**
     * WRANGLER and GRAND_CHEROKEE are the two vehicles the account finds by contact info. WRANGLER
     * is also added by VIN in several tests.
     */
    private static final String WRANGLER = "1C4HJXEG0KW123456";
    private static final String GRAND_CHEROKEE = "1C4RJFBG6MC234567";
    /** Registered to another owner. */
    private static final String GIULIA = "ZARFANBN4L7612345";

    @Test
    public void addsAVehicleByVin() {
        // signIn always ends on the add-vehicle screen, VIN tab first.
        Activity add = signIn();
        Activity found = submitVin(add, WRANGLER);
        // A VIN registered to this account opens the owner variant of the found screen.
        assertTrue(found instanceof AddVehicleFoundActivityVinOwner);
        assertEquals("2019 Jeep Wrangler", text(found, R.id.garage_vehicle_make_and_model));
        ((EditText) found.findViewById(R.id.garage_name_your_vehicle_edittext)).setText("Trail rig");
        // Done saves the nickname typed into the found screen's field.
        tap(found, R.id.garage_vehicle_vin_found_done);
        assertTrue(AppRun.next(found) instanceof MainActivity);
        JsonObject vehicle = garage().get(0).getAsJsonObject();
        // The store and the session must agree on the new vehicle.
        assertEquals(WRANGLER, vehicle.get("vin").getAsString());
        assertEquals("Trail rig", vehicle.get("nickName").getAsString());
        assertEquals(WRANGLER, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
    }

    @Test
    public void scansAVin() throws Exception {
        Activity add = signIn();
        // Camera permission is granted before the scan button, so the scanner opens without a
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(add, R.id.vehicle_take_pick_btn);
        Activity scanner = AppRun.next(add);
        assertTrue(scanner instanceof VinScannerActivity);
        // the camera reads a VIN barcode with its leading 'I'
        barcodeRead(scanner, "I" + GIULIA);
        // The scanner finishes after one read and returns to the add screen. The VIN field then
        // shows the value without its leading 'I'.
        assertEquals(add, AppRun.back(scanner));
        assertEquals(GIULIA, text(add, R.id.vehicle_add_vin_edittext));
        tap(add, R.id.vehicle_add_vin_submit_button);
        Activity found = AppRun.next(add);
        // The VIN registered to another owner opens the no-owner variant. It is still stored in
        // this garage.
        assertTrue(found instanceof AddVehicleFoundActivityNoOwner);
        assertEquals(GIULIA, garage().get(0).getAsJsonObject().get("vin").getAsString());
    }

    /**
     * The device's part: the camera decodes a barcode and hands it to the scanner view's callback.
     * The device is muted (its beep's sound file can't be closed on this JVM without opening java.io).
     */
    private static void barcodeRead(Activity scanner, String text) throws Exception {
        // Reads private fields by name: mCapture, beepManager and callback. If any is renamed,
        // getDeclaredField throws NoSuchFieldException.
        Field capture = VinScannerActivity.class.getDeclaredField("mCapture");
        Field beep = CaptureManager.class.getDeclaredField("beepManager");
        capture.setAccessible(true);
        beep.setAccessible(true);
        ((BeepManager) beep.get(capture.get(scanner))).setBeepEnabled(false);
        // The decorated view's inner BarcodeView holds the callback that the camera would call.
        BarcodeView camera = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner_barcode_view)).getBarcodeView();
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(camera)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.CODE_39), null));
        // Lets the app's handling of the result run before the test reads the field.
        AppRun.idle();
    }

    /** Adding by year and model with the brand the Model tab preselects (Chrysler): Finish first tells what is missing. */
    @Test
    public void addsAVehicleByYearAndModel() {
        Activity add = signIn();
        // Finish with nothing picked must show the form error inside the error container, not
        // start a screen.
        tap(add, R.id.garage_add_model_tab);
        tap(add, R.id.garage_pick_model_finish_btn);
        assertTrue(shows(add.findViewById(R.id.garage_error_container), add.getString(R.string.App_Form_Error)));
        pickYearAndModel(add, "2021", "Pacifica");
        tap(add, R.id.garage_pick_model_finish_btn);
        Activity found = AppRun.next(add);
        assertTrue(found instanceof AddVehicleFoundActivityYMM);
        // The found screen shows year, brand and model. The brand comes from the Model tab's
        // preselection.
        assertEquals("2021 Chrysler Pacifica", text(found, R.id.garage_vehicle_ymm_tv));
        tap(found, R.id.garage_vehicle_ymm_found_done);
        assertTrue(AppRun.next(found) instanceof MainActivity);
        JsonObject vehicle = garage().get(0).getAsJsonObject();
        assertEquals("2021", vehicle.get("year").getAsString());
        assertEquals("Pacifica", vehicle.get("model").getAsString());
        // A vehicle added by year and model is stored as not having a valid VIN.
        assertFalse(vehicle.get("validVINVehicle").getAsBoolean());
    }

    /** A model picked for one year is cleared when another year is picked, so Finish asks for it again. */
    @Test
    public void pickingAnotherYearClearsTheModel() {
        Activity add = signIn();
        tap(add, R.id.garage_add_model_tab);
        pickYearAndModel(add, "2021", "Pacifica");
        tap(add, R.id.garage_model_pick_year);
        // Choosing a different year must clear the model picked for 2021.
        AppRun.tapDialogItem("2016");
        tap(add, R.id.garage_pick_model_finish_btn);
        assertTrue(shows(add.findViewById(R.id.garage_error_container), add.getString(R.string.App_Form_Error)));
        // No screen is started, so Finish stopped at the error.
        assertNull(shadowOf(add).peekNextStartedActivity());
    }

    @Test
    public void findsMyVehiclesByContactInfo() {
        Activity add = signIn();
        tap(add, R.id.garage_add_contact_tab);
        // Saved without edits, so the search uses the contact fields as the form shows them.
        tap(add, R.id.update_account_information_save_button);
        Activity found = AppRun.next(add);
        assertTrue(found instanceof FoundVehiclesActivity);
        // Both found vehicles are already stored before either is chosen.
        assertEquals(2, garage().size());
        assertTrue(shows(found.findViewById(R.id.garage_vehicle_count), "WE FOUND 2 VEHICLES"));
        // Done stays disabled until a card is tapped.
        assertFalse(found.findViewById(R.id.garage_vehicle_done).isEnabled());
        AppRun.tap(card(found, GRAND_CHEROKEE).findViewById(R.id.garage_cardview));
        tap(found, R.id.garage_vehicle_done);
        assertEquals(GRAND_CHEROKEE, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
        assertTrue(AppRun.next(found) instanceof MainActivity);
    }

    /** When contact info finds one vehicle more: Done opens the dashboard on that vehicle. */
    @Test
    public void findsOneMoreVehicleByContactInfo() {
        // WRANGLER is added by VIN first, so the later contact search finds only GRAND_CHEROKEE.
        // That gives the single-vehicle found screen instead of the list.
        Activity found = submitVin(signIn(), WRANGLER);
        tap(found, R.id.garage_vehicle_vin_found_done);
        Activity garage = openGarage(AppRun.next(found));
        tap(garage, R.id.fragment_garage_add_textview);
        Activity add = AppRun.next(garage);
        tap(add, R.id.garage_add_contact_tab);
        tap(add, R.id.update_account_information_save_button);
        found = AppRun.next(add);
        assertTrue(found instanceof AddVehicleFoundActivityVinOwner);
        assertEquals("2021 Jeep Grand Cherokee", text(found, R.id.garage_vehicle_make_and_model));
        tap(found, R.id.garage_vehicle_vin_found_done);
        Activity main = AppRun.next(found);
        assertEquals(GRAND_CHEROKEE, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
        assertEquals("2021 Jeep Grand Cherokee", text(main, R.id.selected_vehicle_details_text));
    }

    @Test
    public void picksTheCurrentVehicleInTheGarage() {
        // addBothByContactInfo returns the found screen. The screen it started is main.
        Activity main = AppRun.next(addBothByContactInfo());
        assertEquals("2019 Jeep Wrangler", text(main, R.id.selected_vehicle_details_text));
        Activity garage = openGarage(main);
        assertTrue(garage instanceof YourGarageActivity);
        // the guest notice and its close button are a guest's only
        assertFalse(garage.findViewById(R.id.fragment_garage_guest_close).isShown());
        ViewPager pager = garage.findViewById(R.id.garage_peekview_pager);
        // The second argument comes from whether the first page is current, so the swipe direction
        // depends on which card shows first.
        AppRun.swipe(pager, pager.getCurrentItem() == 0);
        // Tapping the card changes the current vehicle immediately, before the garage is left.
        AppRun.tap(card(garage, GRAND_CHEROKEE).findViewById(R.id.garage_cardview));
        assertEquals(GRAND_CHEROKEE, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
        tap(garage, R.id.pelvizo_toolbar_left_button_icon);
        // The left toolbar icon closes the garage. Main then shows the newly picked vehicle.
        assertEquals(main, AppRun.back(garage));
        assertEquals("2021 Jeep Grand Cherokee", text(main, R.id.selected_vehicle_details_text));
    }

    @Test
    public void editsAVehicle() throws Exception {
        Activity garage = openGarage(AppRun.next(addBothByContactInfo()));
        // The edit button opens the edit form inside the garage activity.
        tap(card(garage, WRANGLER).findViewById(R.id.garage_vehicle_edit));
        // a nickname longer than 50 characters is cut to 50
        String tooLong = "Sahara on the trail to the lake and back again today";
        ((EditText) garage.findViewById(R.id.garage_edit_vehicle_change_name)).setText(tooLong);

        // a photo from the camera
        tap(garage, R.id.garage_edit_vehicle_change_photo);
        // The photo button starts the add-photo sheet.
        Activity sheet = AppRun.next(garage);
        assertTrue(sheet instanceof ActionSheetAddPhotoActivity);
        cameraTakesPhoto(sheet);
        assertEquals(garage, AppRun.back(sheet));
        // The stored images hold the photo as soon as the sheet returns.
        JsonArray images = garage().get(0).getAsJsonObject().getAsJsonArray("images");
        assertEquals(1, images.size());
        assertTrue(garage.findViewById(R.id.edit_image_wrapper).isShown());

        // and deleted again
        tap(garage, R.id.trashcan_iv);
        // The trash can removes the photo from the store at once.
        assertEquals(0, garage().get(0).getAsJsonObject().getAsJsonArray("images").size());

        // Saving truncates the name: the 52-character text is stored as its first 50, so the last
        // two characters are dropped, in the store and in the session.
        tap(garage, R.id.pelvizo_toolbar_right_button_text);
        assertEquals(tooLong.substring(0, 50), garage().get(0).getAsJsonObject().get("nickName").getAsString());
        assertEquals(tooLong.substring(0, 50), PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getNickname());
    }

    @Test
    public void removesAVehicleAndItsOfflineData() throws Exception {
        Activity garage = openGarage(AppRun.next(addBothByContactInfo()));
        // manuals kept for offline use earlier
        File offline = new File(DownloadDataForOfflineUtil.getOfflineFolder());
        // The offline folder is created if absent, so both manuals can be placed in it.
        offline.mkdirs();
        File wranglerManual = new File(offline, "2019-Jeep-Wrangler-Owner's-Manual.pdf");
        File cherokeeManual = new File(offline, "2021-Jeep-Grand-Cherokee-Owner's-Manual.pdf");
        // Both files must be new, so each later existence check reflects the removal and nothing
        // left over.
        assertTrue(wranglerManual.createNewFile() && cherokeeManual.createNewFile());

        tap(card(garage, WRANGLER).findViewById(R.id.garage_vehicle_edit));
        tap(garage, R.id.garage_remove_vehicle);
        Activity remove = AppRun.next(garage);
        assertTrue(remove instanceof MoreActivityRemoveVehicle);
        // One yes suffices here because another vehicle remains.
        tap(remove, R.id.activity_more_edit_remove_yes);
        assertEquals(garage, AppRun.back(remove));

        // Only GRAND_CHEROKEE remains, in the store and in the session's garage map. WRANGLER's
        // manual is deleted while the other manual stays.
        assertEquals(1, garage().size());
        assertEquals(GRAND_CHEROKEE, garage().get(0).getAsJsonObject().get("vin").getAsString());
        assertFalse(PelvizoApp.getInstance().getCurrentUser().getGarage().containsKey(WRANGLER));
        assertFalse(wranglerManual.exists());
        assertTrue(cherokeeManual.exists());
        // back on the garage page, with only the Grand Cherokee's card
        assertEquals(1, ((ViewPager) garage.findViewById(R.id.garage_peekview_pager)).getAdapter().getCount());
    }

    /** The mileage update from the maintenance tab's current mileage row, for the current vehicle (the Wrangler). */
    @Test
    public void updatesTheMileageAboveTheHighestServiceReading() {
        MainActivity main = (MainActivity) AppRun.next(addBothByContactInfo());
        // Tab index 2 is the maintenance tab.
        AppRun.tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(2));
        AppRun.idle();
        RecyclerView schedule = main.findViewById(R.id.fragment_maint_schedule_list);
        // This row helper searches by view id, not position: it finds the current-mileage row by
        // its edit button.
        tap(row(schedule, R.id.list_item_type_current_edit_button).findViewById(R.id.list_item_type_current_edit_button));
        Activity sheet = AppRun.next(main);
        assertTrue(sheet instanceof UpdateMileageActivity);
        EditText entry = sheet.findViewById(R.id.activity_update_mileage_entry);

        // below the dealer's last reading of 28,730 miles: refused
        entry.setText("28000");
        // 28,000 is below the recorded 28,730, so an error dialog shows that reading with
        // grouping. The sheet stays open and no mileage is stored.
        tap(sheet, R.id.activity_update_mileage_yes);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                main.getString(R.string.update_mileage_error_dealer_miles, "28,730")));
        assertFalse(sheet.isFinishing());
        assertFalse(mileage().has(WRANGLER));
        // Dismissing the error before the second try keeps the next dialog lookup from finding it.
        ShadowDialog.getLatestDialog().dismiss();

        entry.setText("31500");
        // 31,500 is accepted: the sheet returns RESULT_OK, stores the odometer and the row shows
        // "31,500".
        tap(sheet, R.id.activity_update_mileage_yes);
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        assertEquals(main, AppRun.back(sheet));
        assertEquals(31500, mileage().getAsJsonObject(WRANGLER).get("odometer").getAsInt());
        assertTrue(shows(row(schedule, R.id.list_item_type_current_edit_button), "31,500"));
    }

    /**
     * The device's camera: the sheet's camera button asks for a photo; the camera app writes one
     * to the file the sheet gave it and answers OK.
     */
    private static void cameraTakesPhoto(Activity sheet) throws Exception {
        ShadowPackageManager device = shadowOf(sheet.getPackageManager());
        // The camera feature is declared, so the sheet sees a camera on the device.
        device.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // the device's shared storage, with its Pictures folder inside it
        Path storage = Files.createTempDirectory("sdcard");
        // A temporary folder stands as both external and public storage, mounted, so the output
        // file can be created there.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "com.example.camera";
        cameraApp.activityInfo.name = "com.example.camera.Capture";
        // A resolver entry for ACTION_IMAGE_CAPTURE lets the capture intent resolve to an
        // activity.
        device.addResolveInfoForIntent(capture, cameraApp);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // (the main screen asked for storage earlier; that prompt is not this one's)
        while (shadowOf(sheet).peekNextStartedActivity() != null) {
            // Drains earlier started intents, so the next one read is the capture request.
            shadowOf(sheet).getNextStartedActivity();
        }
        tap(sheet, R.id.add_photo_take_photo_button);
        Intent asked = shadowOf(sheet).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        // The app names the output file through EXTRA_OUTPUT.
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the file the URI names in shared storage ("external" root)
        File photo = storage.resolve(output.getPath().substring("/external/".length())).toFile();
        // The URI path without its "/external/" prefix is resolved under the storage folder. For
        // example "/external/Pictures/a.jpg" becomes storage/Pictures/a.jpg.
        try (OutputStream out = new FileOutputStream(photo)) {
            // Writes a small 40×30 JPEG at quality 90, enough for the app to find a real image
            // file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, because the photo is already in the output file.
        shadowOf(sheet).receiveResult(asked, Activity.RESULT_OK, null);
        AppRun.idle();
    }

    /** The drawer's garage item, from the main screen: the hamburger opens the drawer. */
    private static Activity openGarage(Activity main) {
        AppRun.drawerItem(main, R.id.vw_nav_drawer_your_garage);
        // The garage screen is the activity the drawer item starts.
        return AppRun.next(main);
    }

    /** Signs in and adds both of the seed account's registered vehicles by contact info; picks the Wrangler. */
    private Activity addBothByContactInfo() {
        Activity add = signIn();
        tap(add, R.id.garage_add_contact_tab);
        tap(add, R.id.update_account_information_save_button);
        Activity found = AppRun.next(add);
        // The WRANGLER card is tapped, so it becomes the current vehicle.
        AppRun.tap(card(found, WRANGLER).findViewById(R.id.garage_cardview));
        tap(found, R.id.garage_vehicle_done);
        return found;
    }

    /** The view of the garage card of the VIN among the activity's pages. */
    private static View card(Activity activity, String vin) {
        // Searches the whole fragment tree, child managers included, for the card fragment whose
        // "vin" argument matches.
        for (Fragment page : allFragments(((FragmentActivity) activity).getSupportFragmentManager())) {
            if (page instanceof GarageVehicleCardFragment && vin.equals(page.getArguments().getString("vin"))) {
                return page.getView();
            }
        }
        throw new AssertionError("no card for " + vin);
    }

    private static List<Fragment> allFragments(FragmentManager manager) {
        // Depth-first: each fragment is listed before its children.
        List<Fragment> all = new ArrayList<>();
        for (Fragment fragment : manager.getFragments()) {
            all.add(fragment);
            all.addAll(allFragments(fragment.getChildFragmentManager()));
        }
        return all;
    }

    /** A person taps the view; the screen settles. */
    private static void tap(View view) {
        AppRun.tap(view);
        AppRun.idle();
    }

    private static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** The first row of the list holding a shown view with that id. */
    private static View row(RecyclerView list, int id) {
        // Visits positions in order. For each it scrolls there, advances 100 ms and checks the
        // holder's view for the id being present and shown. The first match is returned; otherwise
        // the error names the id's resource entry.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idleFor(100);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && holder.itemView.findViewById(id) != null && holder.itemView.findViewById(id).isShown()) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row with " + list.getResources().getResourceEntryName(id));
    }


    @Test
    public void refusesAVinOfTheWrongLengthAndOneAlreadyInTheGarage() {
        Activity garage = openGarage(AppRun.next(addBothByContactInfo()));
        tap(garage, R.id.fragment_garage_add_textview);
        Activity add = AppRun.next(garage);
        EditText vin = add.findViewById(R.id.vehicle_add_vin_edittext);
        View submit = add.findViewById(R.id.vehicle_add_vin_submit_button);

        // Sixteen characters keep submit disabled.
        vin.setText(WRANGLER.substring(1));
        assertFalse(submit.isEnabled());
        // An eighteenth character is not kept: the field holds exactly 17 and submit enables.
        vin.setText(WRANGLER + "7");
        assertEquals(WRANGLER, vin.getText().toString());
        assertTrue(submit.isEnabled());

        tap(submit);
        // A VIN already in the garage shows the exists message, disables submit and stores
        // nothing. The count stays 2 and the screen stays open.
        assertEquals(add.getString(R.string.AddVehicle_Vin_Already_Exists), text(add, R.id.vehicle_vin_not_found_error));
        assertTrue(add.findViewById(R.id.vehicle_vin_not_found_error).isShown());
        assertFalse(submit.isEnabled());
        assertEquals(2, garage().size());
        assertFalse(add.isFinishing());
    }

    @Test
    public void tellsWhenContactInfoFindsNoVehicle() {
        Activity add = signIn();
        tap(add, R.id.garage_add_contact_tab);
        ((EditText) add.findViewById(R.id.update_account_last_name_edittext)).setText("Doering");
        // The edited last name matches no vehicle, so a dialog says none were found.
        tap(add, R.id.update_account_information_save_button);
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                add.getString(R.string.AddVehicle_Contact_NoneFound_Error_Body)));
        assertEquals(0, garage().size());
        // The profile keeps the edited last name even though nothing was found.
        assertEquals("Doering", account().getAsJsonObject("profile").get("lastName").getAsString());
    }

    @Test
    public void warnsBeforeRemovingTheLastVehicle() {
        Activity add = signIn();
        Activity found = submitVin(add, WRANGLER);
        tap(found, R.id.garage_remove_vehicle);
        Activity remove = AppRun.next(found);
        // The first yes on the only vehicle only shows a reminder and keeps it.
        tap(remove, R.id.activity_more_edit_remove_yes);
        assertTrue(text(remove, R.id.activity_more_edit_subtext_tv).startsWith("Don't forget"));
        assertEquals(1, garage().size());
        // The second yes removes it and closes the screen.
        tap(remove, R.id.activity_more_edit_remove_yes);
        assertEquals(0, garage().size());
        assertTrue(remove.isFinishing());
    }

    /** On the Model tab, picks the year and then the model from their lists. */
    public static void pickYearAndModel(Activity add, String year, String model) {
        tap(add, R.id.garage_model_pick_year);
        // Year is picked before model, because the model list depends on the year.
        AppRun.tapDialogItem(year);
        tap(add, R.id.garage_model_pick_model);
        AppRun.tapDialogItem(model);
    }

    /** Types the VIN in the VIN tab and submits it; the found screen the app starts. */
    public static Activity submitVin(Activity add, String vin) {
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText(vin);
        // The screen the submit starts is returned for the caller's checks.
        tap(add, R.id.vehicle_add_vin_submit_button);
        return AppRun.next(add);
    }

    /** The seed account's garage in the vehicle service's store. */
    private static JsonArray garage() {
        return account().getAsJsonArray("garage");
    }

    /** The seed account's own odometer readings, by VIN. */
    private static JsonObject mileage() {
        return account().getAsJsonObject("mileage");
    }

    private static JsonObject account() {
        // Loads the store anew on each call, so assertions see the latest write.
        return JsonStore.load(RuntimeEnvironment.getApplication(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com");
    }

    /** Whether a shown text view in the view's tree has the text. */
    private static boolean shows(View view, String text) {
        // Depth-first over the tree. Only shown TextViews whose whole text equals the given text
        // count.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The launcher activity, as AppRun.launch starts it, without the web stand-in server (the garage
     * needs none, and other runs on this machine may hold its port).
     */
    private static Activity launch() {
        // A fresh process before the keystore is installed, so the first activity starts with it
        // in place.
        AppRun.freshProcess();
        AndroidKeyStoreStandIn.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity that answers the launcher intent for this package is the one started.
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        return AppRun.start(launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name));
    }

    /** From the launcher: Landing -> Sign in with the seed account; the app enters at its add-vehicle screen. */
    private Activity signIn() {
        Activity splash = launch();
        // Advances the clock 5000 ms, so the splash screen moves on to landing.
        AppRun.idleFor(5000);
        Activity landing = AppRun.next(splash);
        tap(landing, R.id.action_sheet_landing_sign_in);
        Activity signIn = AppRun.next(landing);
        ((EditText) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((EditText) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        tap(signIn, R.id.btn_activity_sign_in);
        Activity terms = AppRun.next(signIn);
        // The terms row is tapped before the button, as the button follows it.
        tap(terms, R.id.ll_activity_tandc);
        tap(terms, R.id.activity_tandc_button);
        // Terms may finish itself. It is then popped, so the back step below reaches sign-in.
        if (terms.isFinishing()) {
            AppRun.back(terms);
        }
        // Sign-in finishes back to landing. The add-vehicle screen is read as the next activity
        // landing started.
        assertEquals(landing, AppRun.back(signIn));
        return AppRun.next(landing);
    }
}
