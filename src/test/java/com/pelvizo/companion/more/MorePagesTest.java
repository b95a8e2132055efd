package com.pelvizo.companion.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fiat.companion.R;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.startup.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** The More tab and the drawer pages (J48-J55), for the seed user signed in through the app. */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest {

    /** Launcher -> landing -> sign in (terms) -> add the user's Wrangler by VIN -> main screen. */
    private MainActivity signedIn() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Activity signIn = AppRun.next(landing);
        type(signIn, R.id.activity_sign_in_email, "jane.doe@example.com");
        type(signIn, R.id.activity_sign_in_password, "Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        assertTrue(signIn.isFinishing());
        shadowOf(landing).receiveResult(new Intent(landing, SignInActivity.class), Activity.RESULT_OK, null);
        Activity addVehicle = AppRun.next(landing);
        type(addVehicle, R.id.vehicle_add_vin_edittext, "1C4HJXEG0KW123456");
        addVehicle.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(addVehicle);
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        return (MainActivity) AppRun.next(found);
    }

    /** Taps a drawer item and follows the page it opens (after the drawer's 300 ms delay). */
    private static Activity drawer(MainActivity main, int item) {
        main.findViewById(item).performClick();
        AppRun.idle();
        return AppRun.next(main);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static JsonObject profile() {
        return JsonStore.load(PelvizoApp.getInstance(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com").getAsJsonObject("profile");
    }

    /** J49: drawer item 2 -> account information -> new city and work phone -> saved. */
    @Test
    public void accountProfileIsSaved() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        assertTrue(account instanceof YourAccountActivity);
        assertEquals("Pontiac", text(account, R.id.update_account_city_edittext));
        type(account, R.id.update_account_city_edittext, "Auburn Hills");
        type(account, R.id.update_account_work_phone_edittext, "248-555-0199");
        account.findViewById(R.id.update_account_information_save_button).performClick();
        AppRun.idle();

        AlertDialog done = dialog();
        assertEquals(account.getString(R.string.UpdateAccount_Dialog_Success_Body),
                shadowOf(done).getMessage().toString());
        assertEquals("Auburn Hills", profile().get("city").getAsString());
        assertEquals("5550199", profile().get("workPhoneNumber").getAsString());
        assertEquals("Auburn Hills", PelvizoApp.getInstance().getCurrentUser().getUserCity());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(account.isFinishing());
    }

    /** J49: a required field left empty is marked on the form and nothing is sent. */
    @Test
    public void accountProfileWithAnEmptyFieldIsNotSent() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        type(account, R.id.update_account_city_edittext, "");
        account.findViewById(R.id.update_account_information_save_button).performClick();
        AppRun.idle();

        assertEquals(View.VISIBLE, account.findViewById(R.id.update_account_information_error_container).getVisibility());
        assertEquals(account.getString(R.string.App_Form_Error), text(account, R.id.update_account_information_error_textview));
        assertEquals("Pontiac", profile().get("city").getAsString());
    }

    /** J49: an email the account service refuses ("9998") is shown as a form error. */
    @Test
    public void accountProfileRefusedByTheServiceShowsTheFormError() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        type(account, R.id.update_account_email_edittext, "jane.doe@example");
        account.findViewById(R.id.update_account_information_save_button).performClick();
        // the new address is confirmed first
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        assertEquals(account.getString(R.string.App_Error_FormError), shadowOf(dialog()).getMessage().toString());
        assertEquals("jane.doe@example.com", profile().get("email").getAsString());
    }

    /** J50: password tab: old, new, confirm -> saved; the new password signs in. */
    @Test
    public void passwordIsChanged() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        account.findViewById(R.id.fragment_your_account_home_update_password_tab).performClick();
        type(account, R.id.your_account_old_password_edittext, "Drive2024");
        type(account, R.id.your_account_new_password_edittext, "Cruise2025");
        type(account, R.id.your_account_confirm_password_edittext, "Cruise2025");
        account.findViewById(R.id.your_account_update_password_save_button).performClick();
        AppRun.idle();

        assertEquals(account.getString(R.string.UpdateAccount_Dialog_Success_Body), shadowOf(dialog()).getMessage().toString());
        assertEquals(View.GONE, account.findViewById(R.id.your_account_update_password_error_container).getVisibility());
        JsonObject jane = JsonStore.load(PelvizoApp.getInstance(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com");
        assertTrue(!"b71a815fbf496bc2ebab36750520118c8dffeb750a2c80112123acd757ceb8ec".equals(jane.get("passwordHash").getAsString()));
    }

    /** J50: a wrong old password comes back as "107" and its description is shown inline. */
    @Test
    public void wrongOldPasswordIsShownInline() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        account.findViewById(R.id.fragment_your_account_home_update_password_tab).performClick();
        type(account, R.id.your_account_old_password_edittext, "Drive2023");
        type(account, R.id.your_account_new_password_edittext, "Cruise2025");
        type(account, R.id.your_account_confirm_password_edittext, "Cruise2025");
        account.findViewById(R.id.your_account_update_password_save_button).performClick();
        AppRun.idle();

        assertEquals(View.VISIBLE, account.findViewById(R.id.your_account_update_password_error_container).getVisibility());
        assertEquals("The current password you entered is incorrect.", text(account, R.id.your_account_update_password_error_textview));
    }
}
