/*
 * Checks the application object that Robolectric builds from the manifest. The first test checks
 * that its brand and environment come from the resources. The second test checks that
 * setCurrentUser writes the user into shared preferences. It then clears the in-memory user and
 * checks that getCurrentUser rebuilds the same guest from those preferences.
 */
package com.pelvizo.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fiat.companion.R;
import com.pelvizo.companion.data.PelvizoUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The application as Android starts it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PelvizoAppTest {

    @Test
    public void readsItsDefaultBrandAndEnvironmentFromTheResources() {
        PelvizoApp app = (PelvizoApp) RuntimeEnvironment.getApplication();
        assertEquals(app.getResources().getInteger(R.integer.BRAND), app.getAppFlavorBrand());
        // app_environment "prod" is environment 1
        assertEquals("prod", app.getString(R.string.app_environment));
        assertEquals(1, app.getEnvironment());
    }

    @Test
    public void keepsTheUserInItsPreferencesAndRestoresIt() throws Exception {
        AppRun.freshProcess();
        PelvizoApp app = (PelvizoApp) RuntimeEnvironment.getApplication();
        // AppRun.freshProcess() runs first so that this assertion can hold: no user is in memory
        // or in preferences yet.
        assertNull(app.getCurrentUser());
        app.setCurrentUser(PelvizoUserManager.generateDefaultGuestUser());
        // The user is stored as a string under user_key. The "" default makes the check fail
        // cleanly, rather than throw, when nothing was written.
        assertTrue(app.getSharedPreferences("app_state_shared_preferences", Context.MODE_PRIVATE)
                .getString("user_key", "").contains("moparguestuser"));

        // a new process starts with no user in memory
        Field current = PelvizoApp.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        // Passing null as the target works only because currentUser is static; for an instance
        // field, Field.set would throw NullPointerException.
        current.set(null, null);
        // With the field cleared, the user can only come from the preferences written above, so
        // this proves the restore path.
        assertEquals("moparguestuser", app.getCurrentUser().getUserId());
        assertTrue(app.getCurrentUser().isGuestUser());
    }
}
