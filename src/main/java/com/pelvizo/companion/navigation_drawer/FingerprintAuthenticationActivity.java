package com.pelvizo.companion.navigation_drawer;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.more.fingerprint.MoreFragmentFingerprintAuthNew;

/**
 * Turns fingerprint sign-in on or off, from the drawer (item 4): hosts
 * MoreFragmentFingerprintAuthNew. (The enrolment prompt after sign-in is
 * startup.fingerprint.FingerprintAuthenticationActivity.)
 */
public class FingerprintAuthenticationActivity extends ToolbarFragmentActivity {

    private static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    private PelvizoFragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new MoreFragmentFingerprintAuthNew();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_up_fast, R.anim.stay);
        transaction.add(R.id.activity_toolbar_fragment_fragment_container, page, TAG_FRAGMENT_HOME);
        transaction.commit();
        page.setIsCurrentFragment(true);
    }

    /**
     * The page's back button leaves the activity.
     */
    @Override
    public void goBack() {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the full-page progress overlay is visible, and when the page
        // keeps the press for itself.
        if (fullPageProgressVisible() || page.preventFragmentPop(1)) {
            return;
        }
        goBack();
    }
}
