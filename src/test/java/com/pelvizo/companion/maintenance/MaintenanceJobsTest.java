package com.pelvizo.companion.maintenance;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {

    /** Jane's two vehicles (backend/vehicles.json): a 2019 Wrangler and a 2021 Grand Cherokee. */
    private static final String WRANGLER = "1C4HJXEG0KW123456";
    private static final String GRAND_CHEROKEE = "1C4RJFBG6MC234567";

    @Test
    public void recommendedSchedule() {
        MainActivity main = maintenance();
        System.out.println("TEXTS: " + texts(main.getWindow().getDecorView()));
    }

    /** Launcher -> landing -> sign in as the seed account -> main, then the bottom bar's maintenance tab. */
    private static MainActivity maintenance() {
        return maintenance(WRANGLER);
    }

    /**
     * Signs in the seed account (empty garage), finds her vehicles by her contact information,
     * picks the found vehicle at the given card and opens the maintenance tab.
     */
    private static MainActivity maintenance(String vin) {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(3000);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Intent signInIntent = shadowOf(landing).peekNextStartedActivityForResult().intent;
        Activity signIn = AppRun.next(landing);
        ((TextView) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((TextView) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        // first sign-in on this device: the terms, accepted
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        AppRun.idleFor(2000);
        assertTrue("sign-in finished", signIn.isFinishing());
        shadowOf(landing).receiveResult(signInIntent, Activity.RESULT_OK, null);
        AppRun.idle();
        Activity addVehicle = AppRun.next(landing);
        ((TextView) addVehicle.findViewById(R.id.vehicle_add_vin_edittext)).setText(vin);
        addVehicle.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(addVehicle);
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        MainActivity main = (MainActivity) AppRun.next(found);
        find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(2).performClick();
        AppRun.idle();
        return main;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts the visible views show, in order. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
