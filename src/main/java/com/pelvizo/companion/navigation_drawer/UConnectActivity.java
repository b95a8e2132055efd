/*
 * Hosts MoreFragmentUConnect through SinglePageDrawerActivity and answers its two callbacks. The
 * disclaimer opens as its own activity sliding up over this one, and the vehicle list opens a web
 * page through Util.startWebActivity.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Intent;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.uconnect.MoreActivityUConnectDisclaimer;
import com.pelvizo.companion.features.more.uconnect.MoreFragmentUConnect;
import com.pelvizo.companion.util.Util;

/**
 * Uconnect, from the drawer (item 8): hosts MoreFragmentUConnect and opens its disclaimer and
 * vehicle list.
 */
public class UConnectActivity extends SinglePageDrawerActivity
        implements MoreFragmentUConnect.Callback {

    @Override
    protected PelvizoFragment createPage() {
        return new MoreFragmentUConnect();
    }

    /**
     * A fixed address, read only by openViewList.
     */
    private static final String UCONNECT_VEHICLE_LIST_URL = "https://www.example.com/connected-services/vehicles";

    /* -------------------- MoreFragmentUConnect CALLBACK ---------------------- */

    @Override
    public void openDisclaimer() {
        startActivity(new Intent(this, MoreActivityUConnectDisclaimer.class));
        // Matches the slide-up entry that this screen's own page uses.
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
