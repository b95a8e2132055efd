/*
 * Supplies MoreFragmentFAQ to SinglePageDrawerActivity, which adds it once, animates it in and
 * handles back.
 */
package com.pelvizo.companion.navigation_drawer;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.faqs.MoreFragmentFAQ;

/**
 * Frequently asked questions, from the drawer (item 5): hosts MoreFragmentFAQ.
 */
public class FAQActivity extends SinglePageDrawerActivity {

    @Override
    protected PelvizoFragment createPage() {
        return new MoreFragmentFAQ();
    }
}
