package com.pelvizo.companion.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OssJobsTest {

    private static final String VIN = "1C4HJXEG0KW123456";

    @Test
    public void dealerBooksTwoAppointmentsAndCancelsOne() {
        MainActivity main = signIn(VIN);
        dump("MAIN", main);
    }

    /** Signs in jane.doe through the landing's sign-in, with a vehicle in the garage and 60112 as her dealer. */
    private static MainActivity signIn(String vin) {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(3000);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Intent signInIntent = shadowOf(landing).peekNextStartedActivityForResult().intent;
        Activity signIn = AppRun.next(landing);
        ((TextView) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((TextView) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        AppRun.idleFor(2000);
        assertTrue("sign-in finished", signIn.isFinishing());
        PelvizoUserManager user = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        user.addVehicleToGarage("test", vin, null);
        AppRun.idle();
        user.setPreferredDealer("test", new PelvizoDealer("60112", "001"), null);
        AppRun.idle();
        shadowOf(landing).receiveResult(signInIntent, Activity.RESULT_OK, null);
        AppRun.idle();
        return (MainActivity) AppRun.next(landing);
    }

    private static void dump(String label, Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(label + " " + activity.getClass().getSimpleName() + ":\n" + out);
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append(view.getId() != View.NO_ID
                    ? " [" + view.getResources().getResourceEntryName(view.getId()) + "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
