package com.pelvizo.companion.dealers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealersTest {

    /** Launcher -> splash -> landing -> sign in (seed account) -> terms -> main screen. */
    private MainActivity signIn() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Activity signIn = AppRun.next(landing);
        ((EditText) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((EditText) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        assertTrue(signIn.isFinishing());
        shadowOf(landing).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        AppRun.idle();
        Activity add = AppRun.next(landing);
        AppRun.idle();
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText("1C4HJXEG0KW123456");
        add.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(add);
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        return (MainActivity) AppRun.next(found);
    }

    static void dump(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (t != null && t.length() > 0) System.out.println(indent + id + ": " + t);
        } else if (view.getId() > 0 && view.hasOnClickListeners()) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }

    @Test
    public void explore() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = signIn();
        dump(main.getWindow().getDecorView(), "");
        main.findViewById(R.id.vw_nav_drawer_your_dealer).performClick();
        AppRun.idle();
        Activity dealer = AppRun.next(main);
        System.out.println("==== " + dealer);
        dump(dealer.getWindow().getDecorView(), "");
    }
}
