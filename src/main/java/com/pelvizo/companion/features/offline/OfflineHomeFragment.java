/*
 * Offline home screen that sets the toolbar and wires three buttons. The roadside button starts a
 * phone call to the current brand's roadside number, and the manuals and videos buttons report to
 * the host activity through Callback.
 */
package com.pelvizo.companion.features.offline;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;

/**
 * This is the first entry point to offline features.  This fragment lets users go to owner's manuals or videos, or call roadside assistance
 */
public class OfflineHomeFragment extends PelvizoFragment {

    private Callback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_home, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.offline_toolbar_text), getString(R.string.offline_toolbar_text_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(false, null, null);
        // The host activity must implement Callback (OfflineActivity does); otherwise this cast
        // throws ClassCastException.
        callback = (Callback) getActivity();

        CallToActionButton roadsideButton = view.findViewById(R.id.offline_roadside_assistance_button);
        roadsideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The brand and its roadside number are looked up when the button is tapped, not
                // when the view is built.
                Util.makePhoneCallIntent(BrandUtil.getBrandRoadsideAssistancePhoneNumber(PelvizoApp.getInstance().getCurrentBrand()), getActivity(), getString(R.string.offline_toolbar_text), null);
            }
        });

        CallToActionButton ownersManualButton = view.findViewById(R.id.offline_owners_manual_button);
        ownersManualButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickedManuals();
            }
        });

        CallToActionButton videoButton = view.findViewById(R.id.offline_video_button);
        // The video button is set to GONE here, so its listener can only fire if other code makes
        // it visible.
        videoButton.setVisibility(View.GONE);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.clickedVideos();
            }
        });
    }

    public interface Callback {
        void clickedManuals();
        void clickedVideos();
    }
}
