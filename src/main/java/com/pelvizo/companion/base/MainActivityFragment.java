/*
 * Base for fragments that must be hosted by MainActivity. onAttach keeps a typed reference to the
 * host and fails for any other host. Fragments that also implement the empty
 * MainActivityTabHomeFragmentInterface get a home-tab toolbar with no back button and a
 * roadside-assistance icon. Tapping the icon logs an analytics action and then, depending on
 * PelvizoApp.showAccidentDialog(), either shows an intro overlay first or opens the road-assist
 * action sheet directly.
 */
package com.pelvizo.companion.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.roadassist.ActionSheetRoadAssistActivity;

public abstract class MainActivityFragment extends PelvizoFragment {

    protected MainActivity activity;
    /**
     * Non-null only when this fragment implements the marker interface. onViewCreated uses it to
     * decide whether to set up the toolbar.
     */
    protected MainActivityTabHomeFragmentInterface thisMainActivityTabHomeFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the required host. The original exception is not
            // chained.
            throw new ClassCastException("Must be hosted by MainActivity");
        }
        if (this instanceof MainActivityTabHomeFragmentInterface) {
            thisMainActivityTabHomeFragment = (MainActivityTabHomeFragmentInterface) this;
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (thisMainActivityTabHomeFragment != null) {
            pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
            pelvizoFragmentCallback.showToolbarRightButtonIcon(true, true,
                    getString(R.string.accessibility_roadside_assistance),
                    ContextCompat.getDrawable(getActivity(), R.drawable.ic_tow_truck),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsUtil.adobeTrackAction("AccAssistAlert", "AccAssistAlert", "default", null);
                            // When the overlay is shown, the sheet opens only through
                            // overlayContinue. Dismissing the overlay sets
                            // accidentAssistIntroShown to false and opens nothing.
                            if (PelvizoApp.getInstance().showAccidentDialog()) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                InfoOverlayDialog dialog = InfoOverlayDialog.newInstance(R.layout.fragment_assistance_accident_intro, -232839117);
                                dialog.setCallback(new InfoOverlayDialog.InfoOverlayCallback() {
                                    @Override
                                    public void overlayDismissed() {
                                        PelvizoApp.getInstance().accidentAssistIntroShown = false;
                                    }

                                    @Override
                                    public void overlayContinue() {
                                        PelvizoApp.getInstance().accidentAssistIntroShown = true;
                                        showAccidentAssistSheet();
                                    }
                                });
                                dialog.show(fm, "overlay_info_dialog");
                            } else {
                                showAccidentAssistSheet();
                            }
                        }
                    });
        }
    }

    private void showAccidentAssistSheet() {
        Intent intent = new Intent(getActivity(), ActionSheetRoadAssistActivity.class);
        // SINGLE_TOP means no second road-assist activity is created if one is already at the top
        // of the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started from the activity, so the result for OPEN_COLLISION_FRAGMENT goes to MainActivity's
        // onActivityResult, not this fragment's.
        activity.startActivityForResult(intent, MainActivity.OPEN_COLLISION_FRAGMENT);
        activity.overridePendingTransition(R.anim.slide_in_up_fast, R.anim.stay);
    }

    /**
     * Marker with no methods: implementing it is all a fragment needs to get the home-tab toolbar
     * set up in onViewCreated.
     */
    public interface MainActivityTabHomeFragmentInterface {

    }
}
