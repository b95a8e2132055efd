/*
 * Supplies the shop tab's page stack to TabManager: its deque key, its home tag and a
 * ShopFragmentHome home page. Navigating by name supports only the home page. Any other name is
 * logged and ignored.
 */
package com.pelvizo.companion.features.shop;

import android.os.Bundle;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.TabManager;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

/**
 * Tab 4, shop. Its one page, ShopFragmentHome, opens the shop's web pages in the browser.
 */
public class ShopTab extends TabManager {

    public static final String TAG_FRAGMENT_HOME = "tag_fragment_shop_home";
    public static final String KEY_FRAGMENT_DEQUE = "key_fragment_deque_shop";

    public ShopTab(ToolbarFragmentActivity activity) {
        super(activity);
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
        return new ShopFragmentHome();
    }

    @Override
    public Object getTab() {
        return 4;
    }

    @Override
    public void goToPage(String page) {
        if (TAG_FRAGMENT_HOME.equals(page)) {
            goBackToHome(false);
        } else {
            // Any other page name changes nothing but the log.
            log("no support for going to page " + page);
        }
    }

    @Override
    public void goToPage(String page, Bundle arguments) {
        // The Bundle is not used, because the only reachable page takes no arguments.
        goToPage(page);
    }
}
