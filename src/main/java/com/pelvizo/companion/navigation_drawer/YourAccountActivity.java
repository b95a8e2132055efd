/*
 * Supplies MoreFragmentAccountTabs as the single page. Adding, restoring, back handling and
 * keyboard hiding all come from SinglePageDrawerActivity.
 */
package com.pelvizo.companion.navigation_drawer;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.account.MoreFragmentAccountTabs;

/**
 * The account profile and password, from the drawer (item 2): hosts
 * MoreFragmentAccountTabs.
 */
public class YourAccountActivity extends SinglePageDrawerActivity {

    @Override
    protected PelvizoFragment createPage() {
        return new MoreFragmentAccountTabs();
    }
}
