package com.pelvizo.companion.knowledge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KnowledgeExploreTest {

    @Test
    public void explore() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(4000);
        Activity landing = AppRun.next(splash);
        AppRun.idleFor(2000);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Activity signIn = AppRun.next(landing);
        ((EditText) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((EditText) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        Activity terms = AppRun.next(signIn);
        System.out.println("terms: " + terms);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        AppRun.idleFor(3000);
        System.out.println("signIn finishing " + signIn.isFinishing());
        shadowOf(landing).receiveResult(new android.content.Intent(landing, com.pelvizo.companion.startup.SignInActivity.class), shadowOf(signIn).getResultCode(), null);
        AppRun.idle();
        Activity next = AppRun.next(landing);
        System.out.println("next: " + next);
        AppRun.idleFor(3000);
        next.findViewById(R.id.garage_add_contact_tab).performClick();
        AppRun.idle();
        print(next.getWindow().getDecorView(), "  ");
        next.findViewById(R.id.update_account_information_save_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(next);
        System.out.println("found: " + found);
        print(found.getWindow().getDecorView(), "  ");
        found.findViewById(R.id.garage_vehicle_done).performClick();
        Activity main = AppRun.next(found);
        AppRun.idleFor(3000);
        System.out.println("main: " + main);
        print(main.getWindow().getDecorView(), "  ");
    }

    static void print(View view, String indent) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
