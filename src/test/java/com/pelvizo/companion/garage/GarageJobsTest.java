package com.pelvizo.companion.garage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fiat.companion.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityVinOwner;
import com.pelvizo.companion.startup.SignInActivity;
import com.pelvizo.stubkeystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The garage jobs J10-J17, from the launcher through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class GarageJobsTest {

    private static final String WRANGLER = "1C4HJXEG0KW123456";

    @Test
    public void addsAVehicleByVin() {
        Activity add = signIn();
        Activity found = submitVin(add, WRANGLER);
        assertTrue(found instanceof AddVehicleFoundActivityVinOwner);
        assertEquals("2019 Jeep Wrangler Unlimited Sahara", text(found, R.id.garage_vehicle_make_and_model));
        ((EditText) found.findViewById(R.id.garage_name_your_vehicle_edittext)).setText("Trail rig");
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        assertEquals(MainActivity.class.getName(), shadowOf(found).getNextStartedActivity().getComponent().getClassName());
        JsonObject vehicle = garage().get(0).getAsJsonObject();
        assertEquals(WRANGLER, vehicle.get("vin").getAsString());
        assertEquals("Trail rig", vehicle.get("nickName").getAsString());
        assertEquals(WRANGLER, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getVIN());
    }

    /** Types the VIN in the VIN tab and submits it; the found screen the app starts. */
    private static Activity submitVin(Activity add, String vin) {
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText(vin);
        add.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        return AppRun.next(add);
    }

    /** The seed account's garage in the vehicle service's store. */
    private static JsonArray garage() {
        return JsonStore.load(RuntimeEnvironment.getApplication(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com").getAsJsonArray("garage");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The launcher activity, as AppRun.launch starts it, without the web stand-in server (the garage
     * needs none, and other runs on this machine may hold its port).
     */
    private static Activity launch() {
        AndroidKeyStoreStandIn.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        return AppRun.start(launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name));
    }

    /** From the launcher: Landing -> Sign in with the seed account; the app enters at its add-vehicle screen. */
    private Activity signIn() {
        Activity splash = launch();
        AppRun.idleFor(5000);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Activity signIn = AppRun.next(landing);
        ((EditText) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((EditText) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        assertTrue(signIn.isFinishing());
        shadowOf(landing).receiveResult(new Intent(landing, SignInActivity.class), Activity.RESULT_OK, null);
        return AppRun.next(landing);
    }
}
