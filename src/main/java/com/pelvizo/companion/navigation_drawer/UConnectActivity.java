package com.pelvizo.companion.navigation_drawer;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;
import com.pelvizo.companion.features.more.uconnect.MoreActivityUConnectDisclaimer;
import com.pelvizo.companion.features.more.uconnect.MoreFragmentUConnect;
import com.pelvizo.companion.util.Util;

/**
 * Uconnect, from the drawer (item 8): hosts MoreFragmentUConnect and opens its disclaimer and
 * vehicle list.
 */
public class UConnectActivity extends ToolbarFragmentActivity
        implements MoreFragmentUConnect.Callback {

    private static final String TAG_FRAGMENT_HOME = "fragment_tag_home";
    private static final String UCONNECT_VEHICLE_LIST_URL = "https://www.driveuconnect.com/uconnectaccess.html#vehicles";

    private PelvizoFragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new MoreFragmentUConnect();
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

    /* -------------------- MoreFragmentUConnect CALLBACK ---------------------- */

    @Override
    public void openDisclaimer() {
        startActivity(new Intent(this, MoreActivityUConnectDisclaimer.class));
        overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
    }

    /**
     * The vehicles that Uconnect Access is available for, on the Uconnect web site.
     */
    @Override
    public void openViewList() {
        Util.startWebActivity(this, UCONNECT_VEHICLE_LIST_URL);
    }
}
