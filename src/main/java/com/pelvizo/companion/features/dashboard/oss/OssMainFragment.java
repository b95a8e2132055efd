/*
 * Shared attach logic for the booking pages. onAttach finds the OSS host once, either in a
 * MainActivity's tab list or as the host activity itself, and stores it in mOssHostInterface for
 * subclasses to use. activity is set only in the MainActivity case.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;

import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;

/**
 * Base of the booking pages (Oss*Fragment). In MainActivity the pages run in the More tab, whose
 * manager (tab 6, an OssTabManagerNew) is their OSS host; in an activity that is itself an
 * OSSHostInterface (YourDealerActivity) that activity is the host.
 */
public abstract class OssMainFragment extends PelvizoFragment {

    /** The hosting MainActivity, or null when the page runs in another OSS host activity. */
    protected MainActivity activity;
    protected OSSHostInterface mOssHostInterface;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here, before onCreate, because the pages read the host from onCreate on.
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
            // Entry 6 of getTabs is cast without a check, so the tab list must hold an
            // OSSHostInterface at that position or a ClassCastException is thrown.
            mOssHostInterface = (OSSHostInterface) activity.getTabs().get(6);
        } else if (context instanceof OSSHostInterface) {
            mOssHostInterface = (OSSHostInterface) context;
        } else {
            // Any other host fails at attach, before a page can use a missing host.
            throw new ClassCastException("Must be hosted by MainActivity or an OSSHostInterface activity");
        }
    }

    /**
     * A fresh instance of the page, or null for pages that are not recreated this way.
     */
    protected abstract OssMainFragment newInstance();
}
