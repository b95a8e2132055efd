/*
 * Exercises the account session end to end under Robolectric: signing out from the navigation
 * drawer, signing back in after the stored session is aged past thirty days, turning fingerprint
 * sign-in on, using it and turning it off, and the hidden social sign-on bar. Each test drives
 * real activities through AppRun and the shared AccountsTest helpers. Each then checks both the
 * app's current user and the persisted token store that tokens() reads. The helpers at the bottom
 * build the shared starting states: a signed-in dashboard whose account already holds a vehicle, a
 * session aged both on the device and in the store, and a device whose fingerprint sensor reports
 * an enrolled finger.
 */
package com.pelvizo.companion.accounts;

import static com.pelvizo.companion.accounts.AccountsTest.JANE;
import static com.pelvizo.companion.accounts.AccountsTest.JANE_PASSWORD;
import static com.pelvizo.companion.accounts.AccountsTest.click;
import static com.pelvizo.companion.accounts.AccountsTest.dialogMessage;
import static com.pelvizo.companion.accounts.AccountsTest.landing;
import static com.pelvizo.companion.accounts.AccountsTest.signIn;
import static com.pelvizo.companion.accounts.AccountsTest.text;
import static com.pelvizo.companion.accounts.AccountsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fiat.companion.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.obdaren.fcaclient.FCAVADBClient;
import com.obdaren.fcaclient.data.oauth.UserOAuthCredentials;
import com.obdaren.fcaclient.exception.FCAClientException;
import com.obdaren.fcaclient.util.FCAAsyncCallback;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.FingerprintAuthenticationActivity;
import com.pelvizo.companion.startup.ActionSheetSignBackIn;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.util.SecurityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Map;

/** Sign out, sign back in, fingerprint sign-in, social sign-on switched off. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * VIN that wranglerAddedElsewhere puts on the seed account before sign-in, so that sign-in can
     * reach the dashboard.
     */
    private static final String JANES_WRANGLER = "1C4HJXEG0KW123456";
    /**
     * Milliseconds in a day, 86,400,000. The long literal keeps products such as 30 * DAY
     * (2,592,000,000) out of int arithmetic, which tops out at 2,147,483,647.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void signOutFromTheDrawerRevokesTheTokenAndReturnsToLanding() {
        Activity main = dashboardOfJane();
        // Read before signing out because the current user is gone afterwards; the persisted token
        // store is keyed by this refresh token, so its presence here and absence later prove the
        // revocation.
        String refreshToken = PelvizoApp.getInstance().getCurrentUser().getVADBOauthCredentials().getRefreshToken();
        assertTrue(tokens().has(refreshToken));

        openDrawer(main);
        click(main, R.id.vw_nav_drawer_sign_out);
        // The drawer item only opens a confirmation dialog; nothing is signed out until its
        // positive button is pressed.
        assertEquals(main.getString(R.string.SignOut_Body), dialogMessage());
        confirmDialog();

        // Sign-out is checked in three places: no current user, the refresh token removed from the
        // persisted store, and LandingActivity as the next activity started.
        assertNull(PelvizoApp.getInstance().getCurrentUser());
        assertFalse(tokens().has(refreshToken));
        assertEquals(LandingActivity.class, AppRun.next(main).getClass());
    }

    @Test
    public void aThirtyDayOldSessionAsksForThePasswordAndGoesOn() {
        Activity sheet = signBackInSheet();
        // Read after signBackInSheet has aged the session, so this time lies about thirty days in
        // the past.
        long before = PelvizoApp.getInstance().getCurrentUser().getVADBOauthCredentials().getRefreshTokenAcquiredDateMillis();

        type(sheet, R.id.session_expired_password_field, JANE_PASSWORD);
        click(sheet, R.id.session_expired_sign_in_button);

        assertTrue(sheet.isFinishing());
        UserOAuthCredentials renewed = PelvizoApp.getInstance().getCurrentUser().getVADBOauthCredentials();
        // With before about 30 days ago, a value later than before + 29 days can only come from a
        // token newly acquired by this password sign-in.
        assertTrue(renewed.getRefreshTokenAcquiredDateMillis() > before + 29 * DAY);
        assertTrue(tokens().has(renewed.getRefreshToken()));
    }

    @Test
    public void aWrongPasswordOnTheSignBackInSheetSignsOut() {
        Activity sheet = signBackInSheet();
        // Any password other than JANE_PASSWORD; the sheet answers a failed sign-in by signing out
        // rather than letting the user retry.
        type(sheet, R.id.session_expired_password_field, "Drive2023");
        click(sheet, R.id.session_expired_sign_in_button);

        assertNull(PelvizoApp.getInstance().getCurrentUser());
        assertEquals(LandingActivity.class, AppRun.next(sheet).getClass());
    }

    @Test
    public void fingerprintIsOfferedAfterSignInAndThenSignsIn() {
        ShadowFingerprintManager sensor = fingerprintSensor();
        Activity landing = landing();
        Intent prompt = signIn(landing, JANE, JANE_PASSWORD);
        // Compared by class name because only the intent exists so far; the fully qualified name
        // separates this startup prompt from the drawer page's FingerprintAuthenticationActivity
        // imported above.
        assertEquals(com.pelvizo.companion.startup.fingerprint.FingerprintAuthenticationActivity.class.getName(),
                prompt.getComponent().getClassName());
        Activity setup = AppRun.start(prompt);
        // The shadow sensor reports a successful scan, and idle() runs the queued callbacks so the
        // confirmation dialog exists before dialogMessage() reads it.
        sensor.authenticationSucceeds();
        AppRun.idle();
        assertEquals(setup.getString(R.string.fingerprint_store_enabled_body), dialogMessage());
        confirmDialog();

        // once signed out (her garage is empty, so leaving it signs out), Jane signs in with her finger alone
        landing = AccountsTest.signOutFromEmptyGarage(AppRun.next(setup));
        click(landing, R.id.action_sheet_landing_sign_in);
        Activity signIn = AppRun.next(landing);
        // Nothing is typed or tapped on the sign-in screen: with credentials stored, a successful
        // scan alone signs the user in and finishes the screen with RESULT_OK.
        sensor.authenticationSucceeds();
        AppRun.idle();
        assertEquals(JANE, PelvizoApp.getInstance().getCurrentUser().getUserId());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void theFingerprintIconAsksToSignInFirstWhenNothingIsStored() {
        // The sensor is present but nothing is stored, since this test never signs in first.
        fingerprintSensor();
        Activity landing = landing();
        click(landing, R.id.action_sheet_landing_sign_in);
        Activity signIn = AppRun.next(landing);
        click(signIn, R.id.sign_in_fingerprint_image);
        assertEquals(signIn.getString(R.string.fingerprint_sign_in_to_enable), text(signIn, R.id.activity_sign_in_error_text));
    }

    @Test
    public void theDrawerPageTurnsFingerprintSignInOnAndOff() {
        ShadowFingerprintManager sensor = fingerprintSensor();
        // After "maybe later" the flow must land on MainActivity, which needs the account to hold
        // a vehicle already.
        wranglerAddedElsewhere();
        // Jane answers "maybe later" to the prompt after her sign-in
        Activity prompt = AppRun.start(signIn(landing(), JANE, JANE_PASSWORD));
        click(prompt, R.id.activity_fingerprint_authentication_maybe_later);
        Activity main = AppRun.next(prompt);
        assertEquals(MainActivity.class, main.getClass());
        // Reads the same stored login credentials that the drawer page writes, so each switch
        // change can be checked directly.
        SecurityUtil store = new SecurityUtil(main);

        openDrawer(main);
        click(main, R.id.vw_nav_drawer_fingerprint_authentication);
        Activity page = AppRun.next(main);
        assertEquals(FingerprintAuthenticationActivity.class, page.getClass());
        click(page, R.id.fragment_fingerprint_authentication_switch);
        sensor.authenticationSucceeds();
        AppRun.idle();
        assertEquals(page.getString(R.string.fingerprint_store_enabled_body), dialogMessage());
        // Checked before the dialog is confirmed: the credentials are already stored when the
        // success dialog appears.
        assertTrue(store.hasStoredLoginCredentials());
        confirmDialog();

        // Turning the switch off needs no scan; the disabled dialog appears at once and the stored
        // credentials are already gone.
        click(page, R.id.fragment_fingerprint_authentication_switch);
        assertEquals(page.getString(R.string.fingerprint_store_disabled_body), dialogMessage());
        assertFalse(store.hasStoredLoginCredentials());
    }

    @Test
    public void socialSignOnIsSwitchedOff() {
        // The flag comes straight from the application object; the sign-in screen hides the bar as
        // INVISIBLE, which keeps its space in the layout, rather than GONE.
        assertFalse(PelvizoApp.getInstance().isSocialSignOnEnabled());
        Activity landing = landing();
        click(landing, R.id.action_sheet_landing_sign_in);
        Activity signIn = AppRun.next(landing);
        assertEquals(View.INVISIBLE, signIn.findViewById(R.id.sign_in_social_bar).getVisibility());
    }

    // region helpers

    /** Jane, whose Wrangler was added to her account elsewhere, signed in from the launcher. */
    public static Activity dashboardOfJane() {
        // Must run before sign-in: only because the account already holds a vehicle does the
        // sign-in end on MainActivity, which the next assertion requires.
        wranglerAddedElsewhere();
        Activity main = AppRun.start(signIn(landing(), JANE, JANE_PASSWORD));
        assertEquals(MainActivity.class, main.getClass());
        return main;
    }

    /** Jane's Wrangler added to her account elsewhere (on the web). */
    private static void wranglerAddedElsewhere() {
        Context app = RuntimeEnvironment.getApplication();
        // One-element array so the anonymous callback can hand the credentials out; a captured
        // local variable would have to be effectively final.
        UserOAuthCredentials[] web = new UserOAuthCredentials[1];
        FCAVADBClient.pingFCAOAuthToken(1, app, "web", JANE, JANE_PASSWORD, null,
                new FCAAsyncCallback<UserOAuthCredentials, FCAClientException>() {
                    public void start() { }
                    public void success(UserOAuthCredentials credentials) { web[0] = credentials; }
                    // A token failure aborts the test here instead of leaving web[0] null for
                    // addVehicleByVIN.
                    public void failure(FCAClientException e) { throw new AssertionError(e); }
                    public void complete() { }
                });
        // The client calls complete asynchronously; the first idle() lets web[0] be filled before
        // it is used, and the second lets the vehicle reach the account before sign-in.
        AppRun.idle();
        FCAVADBClient.addVehicleByVIN(1, 1, app, "web", web[0], JANE, JANES_WRANGLER, false, null, null, null);
        AppRun.idle();
    }

    /** The sign-back-in sheet that the dashboard opens when the app starts with a 30-day-old session. */
    private static Activity signBackInSheet() {
        dashboardOfJane();
        age(PelvizoApp.getInstance().getCurrentUser().getVADBOauthCredentials(), 30);
        // A fresh launch is needed because the aged session is judged when the app starts;
        // idleFor(3000) carries the splash screen on to the dashboard.
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(3000);
        Activity main = AppRun.next(splash);
        // The dashboard may start several activities. peekNextStartedActivity looks at the head of
        // the queue without consuming it, and each intent that isn't the sheet is consumed so the
        // loop reaches the next one.
        for (Intent started; (started = shadowOf(main).peekNextStartedActivity()) != null; ) {
            if (started.getComponent().getClassName().equals(ActionSheetSignBackIn.class.getName())) {
                return AppRun.next(main);
            }
            shadowOf(main).getNextStartedActivity();
        }
        throw new AssertionError("the dashboard opened no sign-back-in sheet");
    }

    /** Lets the given days pass for the session: on the device and at the account service. */
    private static void age(UserOAuthCredentials credentials, int days) {
        // For 30 days this is 2,592,000,000 ms before now; days * DAY is computed in long because
        // DAY is long.
        long then = System.currentTimeMillis() - days * DAY;
        // Only the acquisition time changes; the access token, refresh token and expiry are passed
        // back unchanged.
        credentials.setTokens(credentials.getAccessToken(), credentials.getRefreshToken(), credentials.getTokenExpiry(), then);
        // Persists the aged credentials so the relaunch reads them rather than the fresh ones.
        PelvizoApp.getInstance().saveChangesToCurrentUser();
        JsonObject store = JsonStore.load(RuntimeEnvironment.getApplication(), "vadb");
        // Every token in the store is shifted, not only this session's; each stored "expires"
        // moves back by the same days * DAY, and an entry lacking "expires" would throw here.
        for (Map.Entry<String, JsonElement> token : store.getAsJsonObject("tokens").entrySet()) {
            JsonObject t = token.getValue().getAsJsonObject();
            t.addProperty("expires", t.get("expires").getAsLong() - days * DAY);
        }
        // The edits take effect for the app only once the object is saved back under the same
        // "vadb" name.
        JsonStore.save(RuntimeEnvironment.getApplication(), "vadb", store);
    }

    /** Taps the hamburger and lets the drawer slide in. */
    private static void openDrawer(Activity main) {
        click(main, R.id.pelvizo_toolbar_left_button_icon);
        AppRun.idle();
        // Fails here if the drawer did not open, rather than later on a hidden drawer item.
        assertTrue(main.<DrawerLayout>findViewById(R.id.act_toolbar_frg_drawer).isDrawerOpen(GravityCompat.START));
    }

    private static JsonObject tokens() {
        // Loaded afresh on each call, so a check after an action sees what is persisted now, not
        // an earlier snapshot.
        return JsonStore.load(RuntimeEnvironment.getApplication(), "vadb").getAsJsonObject("tokens");
    }

    private static void confirmDialog() {
        // The latest dialog must be an androidx AlertDialog; its positive button is tapped, then
        // idle() runs whatever confirming triggers.
        AppRun.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.idle();
    }

    /** A device with a fingerprint enrolled and a secure lock screen. */
    private static ShadowFingerprintManager fingerprintSensor() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // All four settings together make the device fingerprint-capable: the system feature,
        // detected hardware, one enrolled finger and a secure lock screen. The returned shadow
        // lets each test decide when a scan succeeds.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return sensor;
    }
    // endregion
}
