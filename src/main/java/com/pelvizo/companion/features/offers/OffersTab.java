/*
 * Supplies the offers tab's page stack to TabManager: its deque key, its home tag and a
 * DealerDetailAndCouponListFragment home page whose arguments carry the location-permission flag.
 * The flag only reaches a home page created after setLocationPermissionGranted has been called.
 * The only page that can be reached by name is home.
 */
package com.pelvizo.companion.features.offers;

import android.os.Bundle;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

/**
 * Tab 3, offers: the preferred dealer's coupons, or a dealer search to find coupons. MainActivity
 * asks for location before it switches here and passes the answer in with
 * setLocationPermissionGranted, which the home page reads from its arguments.
 */
public class OffersTab extends TabManager {

    public static final String TAG_FRAGMENT_HOME = "tag_fragment_offers_home";
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_offers";

    /**
     * Defaults to false, so a home page created before any call is told that permission was not
     * granted.
     */
    private boolean locationPermissionGranted;

    public OffersTab(ToolbarFragmentActivity activity) {
        super(activity);
    }

    /**
     * Takes effect for the home page created next, i.e. the first time the tab is shown.
     */
    public void setLocationPermissionGranted(boolean locationPermissionGranted) {
        this.locationPermissionGranted = locationPermissionGranted;
    }

    @Override
    public String getFragmentDequeKey() {
        return KEY_FRAGMENT_DEQUE;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }

    @Override
    public PelvizoFragment createHomeFragment() {
        PelvizoFragment fragment = new DealerDetailAndCouponListFragment();
        Bundle args = new Bundle();
        // The flag is stored under SearchDealerListForCouponFragment's key, so whichever fragment
        // reads it must use that same name.
        args.putBoolean(SearchDealerListForCouponFragment.ARG_LOCATION_PERMISSIONS_GRANTED, locationPermissionGranted);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Object getTab() {
        return 3;
    }

    @Override
    public void goToPage(String page) {
        // Any other page name is only logged, and the stack stays where it is.
        if (TAG_FRAGMENT_HOME.equals(page)) {
            goBackToHome(false);
        } else {
            log("no support for going to page " + page);
        }
    }

    @Override
    public void goToPage(String page, Bundle arguments) {
        // Delegates to the one-argument form, so the Bundle is not used by any page this tab
        // supports.
        goToPage(page);
    }
}
