/*
 * Runs the account flows end to end through the real screens. Each test starts at the splash,
 * waits past its delay to reach Landing, and moves between activities by taking the intent the
 * current one started. Results are checked on screen text, on the app's current user, and on the
 * last message in the stored outbox. The helpers wrap taps, typing and idling, and they share one
 * rule: acceptTerms peeks rather than takes the started intent, so callers can still read it.
 * signIn and returnTo finish by returning to Landing and reading what it starts next.
 */
package com.pelvizo.companion.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fiat.companion.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.startup.ForgotPasswordActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.RegisterActivity;
import com.pelvizo.companion.startup.TermsAndConditionsActivity;
import com.pelvizo.companion.util.BrandUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Register, sign in, forgot password and guest entry, from the launcher through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Registering with this email is refused as in use, and signing in with it succeeds, so the
     * backend store the tests run against must already hold this account.
     */
    public static final String JANE = "jane.doe@example.com";
    /**
     * The password that store accepts for JANE; signInShowsTheTermsOnceThenEntersTheApp enters the
     * app with it.
     */
    public static final String JANE_PASSWORD = "Drive2024";

    @Test
    public void registerMailsTheTemporaryPasswordThatTheConfirmationTellsOf() {
        Activity register = fromLanding(R.id.action_sheet_landing_register);
        assertEquals(RegisterActivity.class, register.getClass());

        type(register, R.id.fragment_register_edittext, "new.driver@example.com");
        click(register, R.id.fragment_register_button);

        // The confirmation appears inside the register activity itself, with no new activity
        // started.
        assertEquals("new.driver@example.com", text(register, R.id.fragment_confirmation_email));
        assertEquals(register.getString(R.string.Login_Register_Confirmation_Body2),
                text(register, R.id.fragment_confirmation_type_text));
        JsonObject mail = lastMail();
        assertEquals("new.driver@example.com", mail.get("to").getAsString());
        // The body is passed as the assertion message, so a failure shows the whole mail.
        assertTrue(mail.get("body").getAsString(), mail.get("body").getAsString().contains("temporary password: "));
    }

    @Test
    public void registerRefusesAMalformedEmailAndAnEmailInUse() {
        Activity register = fromLanding(R.id.action_sheet_landing_register);

        type(register, R.id.fragment_register_edittext, "jane.doe@");
        click(register, R.id.fragment_register_button);
        // A malformed address is refused with the same text that the forgot-password screen shows
        // for an empty field.
        assertEquals(register.getString(R.string.Login_Register_Error), text(register, R.id.fragment_register_error));

        type(register, R.id.fragment_register_edittext, JANE);
        click(register, R.id.fragment_register_button);
        assertEquals(register.getString(R.string.Login_Register_ServerError_Email_Body),
                text(register, R.id.fragment_register_error));
        // Neither refusal may leave anything in the outbox.
        assertNull(lastMail());
    }

    @Test
    public void signInShowsTheTermsOnceThenEntersTheApp() {
        Activity landing = landing();
        click(landing, R.id.action_sheet_landing_sign_in);
        Activity signIn = AppRun.next(landing);
        type(signIn, R.id.activity_sign_in_email, JANE);
        type(signIn, R.id.activity_sign_in_password, JANE_PASSWORD);
        click(signIn, R.id.btn_activity_sign_in);
        Activity terms = AppRun.next(signIn);
        assertEquals(TermsAndConditionsActivity.class, terms.getClass());
        // The box must be ticked before Continue; guestAcceptsTheTermsAndEntersTheApp shows that
        // Continue alone only opens a dialog.
        click(terms, R.id.ll_activity_tandc);
        click(terms, R.id.activity_tandc_button);
        AppRun.back(terms);
        assertEquals(JANE, PelvizoApp.getInstance().getCurrentUser().getUserId());

        // Landing hears the result and enters the app: Jane's garage is empty
        Intent entry = returnTo(landing, signIn);
        assertEquals(AddVehicleActivity.class.getName(), entry.getComponent().getClassName());

        // once signed out, the next sign-in goes straight on, without the terms
        landing = signOutFromEmptyGarage(AppRun.start(entry));
        click(landing, R.id.action_sheet_landing_sign_in);
        Activity again = AppRun.next(landing);
        type(again, R.id.activity_sign_in_email, JANE);
        type(again, R.id.activity_sign_in_password, JANE_PASSWORD);
        click(again, R.id.btn_activity_sign_in);
        // The second sign-in starts no terms screen and sets RESULT_OK directly, which shows the
        // terms are asked for once per account, not per sign-in.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    @Test
    public void aWrongPasswordShowsItsMessageAndFiveLockTheAccount() {
        Activity signIn = fromLanding(R.id.action_sheet_landing_sign_in);
        type(signIn, R.id.activity_sign_in_email, JANE);
        type(signIn, R.id.activity_sign_in_password, "Drive2023");
        click(signIn, R.id.btn_activity_sign_in);
        // Whether the terms show before a failed attempt is left open; acceptTerms handles both
        // cases.
        acceptTerms(signIn);

        assertEquals(signIn.getString(R.string.Login_InvalidUserNameOrPassword_Body),
                text(signIn, R.id.activity_sign_in_error_text));
        assertNull(PelvizoApp.getInstance().getCurrentUser());

        // The fields keep their text, so each click resubmits the same wrong password: one attempt
        // above plus four here makes five.
        for (int i = 0; i < 4; i++) {
            click(signIn, R.id.btn_activity_sign_in);
            acceptTerms(signIn);
        }
        // The lock text is the resource message, one space, then the customer care number for the
        // current brand.
        assertEquals(signIn.getString(R.string.account_locked_msg) + " " + BrandUtil.getCustomerCareBrandNumberUsingBrandCode(),
                text(signIn, R.id.activity_sign_in_error_text));
    }

    @Test
    public void forgotPasswordMailsTheTemporaryPasswordThatTheConfirmationTellsOf() {
        Activity signIn = fromLanding(R.id.action_sheet_landing_sign_in);
        click(signIn, R.id.activity_sign_in_forgot_password);
        Activity forgot = AppRun.next(signIn);
        assertEquals(ForgotPasswordActivity.class, forgot.getClass());

        // With the field still empty, the button shows the error instead of a confirmation.
        click(forgot, R.id.fragment_forgotpassword_button);
        assertEquals(forgot.getString(R.string.Login_Register_Error), text(forgot, R.id.fragment_forgotpassword_error));

        type(forgot, R.id.fragment_forgotpassword_edittext, JANE);
        click(forgot, R.id.fragment_forgotpassword_button);
        assertEquals(JANE, text(forgot, R.id.fragment_confirmation_email));
        assertEquals(forgot.getString(R.string.Login_ForgotPassword_Confirmation_Body2),
                text(forgot, R.id.fragment_confirmation_type_text));

        JsonObject mail = lastMail();
        assertEquals(JANE, mail.get("to").getAsString());
        String body = mail.get("body").getAsString();
        // The password is taken as everything after the body's last space: for a body ending in
        // "temporary password: X", it yields X. This relies on the password being the final word.
        String password = body.substring(body.lastIndexOf(' ') + 1);

        // Done leads back to the sign-in, where the mailed password works
        click(forgot, R.id.fragment_confirmation_button);
        // Going back from the forgot screen returns to the sign-in activity still held here, so
        // its fields can be filled again.
        AppRun.back(forgot);
        type(signIn, R.id.activity_sign_in_email, JANE);
        type(signIn, R.id.activity_sign_in_password, password);
        click(signIn, R.id.btn_activity_sign_in);
        acceptTerms(signIn);
        assertEquals(JANE, PelvizoApp.getInstance().getCurrentUser().getUserId());
    }

    @Test
    public void guestAcceptsTheTermsAndEntersTheApp() {
        Activity landing = landing();
        click(landing, R.id.action_sheet_landing_guest_wrapper);
        Activity terms = AppRun.next(landing);
        assertEquals(TermsAndConditionsActivity.class, terms.getClass());

        // continuing without ticking the box only explains that the terms are required
        click(terms, R.id.activity_tandc_button);
        assertNull(PelvizoApp.getInstance().getCurrentUser());
        assertEquals(terms.getString(R.string.Login_TermsAndConditions_Required_Body), dialogMessage());

        dismissDialog();
        click(terms, R.id.ll_activity_tandc);
        click(terms, R.id.activity_tandc_button);
        // The terms were started by Landing for the guest path, so going back from them must land
        // there.
        assertEquals(landing, AppRun.back(terms));
        assertEquals("moparguestuser", PelvizoApp.getInstance().getCurrentUser().getUserId());
        assertTrue(PelvizoApp.getInstance().getCurrentUser().isGuestUser());
        Intent entry = shadowOf(landing).getNextStartedActivity();
        // Either entry screen is accepted; the class name is the failure message.
        assertTrue(entry.getComponent().getClassName(),
                entry.getComponent().getClassName().endsWith("AddVehicleActivity")
                        || entry.getComponent().getClassName().endsWith("MainActivity"));
    }

    // region helpers

    /** The landing screen, reached from the launcher after the splash. */
    public static Activity landing() {
        // The splash is the launcher activity; waiting 3000 ms lets its delay pass, after which it
        // has started Landing.
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(3000);
        Activity landing = AppRun.next(splash);
        assertEquals(LandingActivity.class, landing.getClass());
        return landing;
    }

    private static Activity fromLanding(int button) {
        Activity landing = landing();
        click(landing, button);
        return AppRun.next(landing);
    }

    /**
     * Signs in from the landing screen with the given email and password, through the terms when
     * they show, and returns the screen that Landing starts once it hears the result.
     */
    public static Intent signIn(Activity landing, String email, String password) {
        click(landing, R.id.action_sheet_landing_sign_in);
        Activity signIn = AppRun.next(landing);
        type(signIn, R.id.activity_sign_in_email, email);
        type(signIn, R.id.activity_sign_in_password, password);
        click(signIn, R.id.btn_activity_sign_in);
        acceptTerms(signIn);
        // returnTo expects the sign-in to finish back to this same Landing instance.
        return returnTo(landing, signIn);
    }

    /** Hands the sign-in screen's result to Landing; returns the screen Landing starts then. */
    static Intent returnTo(Activity landing, Activity signIn) {
        // AppRun.back must land on this Landing; only then is the activity Landing started read.
        assertEquals(landing, AppRun.back(signIn));
        return shadowOf(landing).getNextStartedActivity();
    }

    /** Ticks and accepts the terms when the sign-in showed them. */
    static void acceptTerms(Activity signIn) {
        // Peeking leaves the intent queued. If it is not the terms screen, the caller can still
        // take it, for example the screen that follows a sign-in.
        Intent started = shadowOf(signIn).peekNextStartedActivity();
        // No intent is queued after a failed sign-in, so the null check keeps this a no-op then.
        if (started != null && started.getComponent().getClassName().equals(TermsAndConditionsActivity.class.getName())) {
            Activity terms = AppRun.next(signIn);
            click(terms, R.id.ll_activity_tandc);
            click(terms, R.id.activity_tandc_button);
            AppRun.back(terms);
        }
    }

    /** Leaves the empty garage that the app entry opens: Close, then Continue signs out to the landing screen. */
    static Activity signOutFromEmptyGarage(Activity garage) {
        assertEquals(AddVehicleActivity.class, garage.getClass());
        click(garage, R.id.pelvizo_toolbar_right_button_icon);
        // The dialog's negative button carries Continue; pressing it clears the current user and
        // opens Landing.
        AppRun.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        AppRun.idle();
        assertNull(PelvizoApp.getInstance().getCurrentUser());
        Activity landing = AppRun.next(garage);
        assertEquals(LandingActivity.class, landing.getClass());
        return landing;
    }

    /** Taps the field, as a person does before typing, and types the text. */
    static void type(Activity activity, int id, String text) {
        // The tap runs first so any focus or click handling on the field happens before the text
        // changes, as it would for a person.
        AppRun.tap(activity.findViewById(id));
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        AppRun.tap(activity.findViewById(id));
        // Idling after the tap runs the work the click posted to the main looper before the test
        // reads the result.
        AppRun.idle();
    }

    static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // The entry name in the message says which view was hidden; text of hidden views is never
        // returned.
        assertTrue(activity.getResources().getResourceEntryName(id) + " is not shown", view.isShown());
        return view.getText().toString();
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The message view is looked up by the platform's android.R.id.message id inside the
        // latest dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the shown dialog's button (OK, or the positive one of two). */
    static void dismissDialog() {
        AppRun.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.idle();
    }

    static JsonObject lastMail() {
        // The outbox is read from the app's store under the name "outbox", the same store the
        // backend code writes mails into.
        JsonObject outbox = JsonStore.load(RuntimeEnvironment.getApplication(), "outbox");
        JsonArray messages = outbox.getAsJsonArray("messages");
        // It returns null when the outbox has no messages array or an empty one. Otherwise it
        // returns the array's final element, which these tests treat as the newest mail.
        return messages == null || messages.size() == 0 ? null
                : messages.get(messages.size() - 1).getAsJsonObject();
    }
    // endregion
}
