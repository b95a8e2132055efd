package com.pelvizo.companion.dashboard;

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
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @Test
    public void homeCards() {
        MainActivity main = signIn();
        AppRun.idleFor(2000);
        AppRun.idle();
        System.out.println("USER: " + PelvizoApp.getInstance().getCurrentUser().getGarage().keySet()
                + " current " + PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle());
        System.out.println("TEXTS: " + texts(main.getWindow().getDecorView()));
    }

    private static MainActivity signIn() {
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
        Intent next = shadowOf(signIn).peekNextStartedActivity();
        System.out.println("AFTER SIGNIN: " + next);
        if (next != null) {
            Activity terms = AppRun.next(signIn);
            terms.findViewById(R.id.ll_activity_tandc).performClick();
            terms.findViewById(R.id.activity_tandc_button).performClick();
            AppRun.idle();
        }
        AppRun.idleFor(2000);
        assertTrue("sign-in finished", signIn.isFinishing());
        shadowOf(landing).receiveResult(signInIntent, Activity.RESULT_OK, null);
        AppRun.idle();
        Activity entry = AppRun.next(landing);
        System.out.println("ENTRY: " + entry);
        ((com.pelvizo.companion.data.PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser())
                .addVehicleToGarage("test", "1C4HJXEG0KW123456", null);
        AppRun.idle();
        com.pelvizo.companion.util.NavigationUtil.handleAppEntry(entry);
        return (MainActivity) AppRun.next(entry);
    }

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
