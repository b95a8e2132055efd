/*
 * Only supplies the page. SinglePageDrawerActivity creates MoreFragmentFingerprintAuthNew on first
 * creation, finds it again after recreation, and finishes the activity on back.
 */
package com.pelvizo.companion.navigation_drawer;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.fingerprint.MoreFragmentFingerprintAuthNew;

/**
 * Turns fingerprint sign-in on or off, from the drawer (item 4): hosts
 * MoreFragmentFingerprintAuthNew. (The enrolment prompt after sign-in is
 * startup.fingerprint.FingerprintAuthenticationActivity.)
 */
public class FingerprintAuthenticationActivity extends SinglePageDrawerActivity {

    @Override
    protected PelvizoFragment createPage() {
        return new MoreFragmentFingerprintAuthNew();
    }
}
