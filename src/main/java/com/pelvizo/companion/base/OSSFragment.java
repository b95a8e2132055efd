/*
 * Gives the scheduling pages their host when they attach, by taking MainActivity's More tab
 * manager as an OSSHostInterface.
 */
package com.pelvizo.companion.base;

import android.content.Context;

import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;

/**
 * A page of the service scheduling flow in the More tab. Its host, which keeps the appointment
 * being made, is the More tab's manager (tab 6 of MainActivity).
 */
public abstract class OSSFragment extends MainActivityFragment {

    /** Tab of MainActivity whose manager hosts the scheduling flow. */
    private static final int MORE_TAB = 6;

    protected OSSHostInterface OSSHost;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity is set by MainActivityFragment's onAttach, so super must run first. The entry
        // at MORE_TAB must implement OSSHostInterface, or the cast throws ClassCastException.
        OSSHost = (OSSHostInterface) activity.getTabs().get(MORE_TAB);
    }

    /** A new page of the same kind, for the flow to show again. */
    protected abstract OSSFragment newInstance();
}
