/*
 * Signs in with a vehicle whose model year comes before the app's first manual, opens the Manual
 * tab, and checks that the not-supported layout and its body text replace the supported layout.
 */
package com.pelvizo.companion.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.fiat.companion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A mistake the knowledge center checks for: a vehicle older than any manual in the app. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeTooOldTest {

    @Test
    public void vehicleTooOldForAManualShowsNotSupported() {
        // A 2016 Chrysler 200: the app's manuals start with model year 2017.
        FragmentActivity main = KnowledgeCenterTest.knowledgeTab(KnowledgeCenterTest.signInWith("1C3CCCAB4GN890123"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.knowledge_center_not_supported_layout).getVisibility());
        // Both layouts are checked, because the not-supported one being visible would not by
        // itself show that the supported one was hidden.
        assertEquals(View.GONE, main.findViewById(R.id.knowledge_center_supported_layout).getVisibility());
        // The body text is looked for among the texts the screen shows, so it must be both present
        // and visible.
        assertTrue(KnowledgeCenterTest.texts(main).contains(main.getString(R.string.KnowledgeCenter_NotSupported_Body)));
    }
}
