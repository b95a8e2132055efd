/*
 * Renders a More-menu page inside UConnectActivity, with a toolbar, a brand-coloured view-list row
 * and several tappable texts. Three of the texts open fixed web addresses through
 * Util.startWebActivity. The disclaimer and view-list taps log an analytics click and then hand
 * off to the host through Callback. The listener fields are created along with the fragment, but
 * they read activity and mCallback only when tapped, which is after onAttach and onViewCreated
 * have set them.
 */
package com.pelvizo.companion.features.more.uconnect;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.MainActivityFragment;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreFragmentUConnect extends PelvizoFragment implements MainActivityFragment.MainActivityTabHomeFragmentInterface
{
    /**
     * Set in onAttach. It is used as the Context for colours, drawables and web screens, and it is
     * also the Callback target.
     */
    UConnectActivity activity;
    Callback mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A wrong host fails at attach with a ClassCastException that names the required activity.
        try {
            activity = (UConnectActivity) context;
        }
        catch (Exception e) {
            throw new ClassCastException("Must be hosted by UConnectActivity");
        }
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // This analytics event is sent each time onCreateView runs.
        ArrayMap<String,String> onClickSection = new ArrayMap<>();
        onClickSection.put("section", "sectionOptions");
        onClickSection.put("subsection", "subSectionUconnect");
        AnalyticsUtil.adobeTrackAction("subsection", onClickSection);
        return inflater.inflate(R.layout.fragment_uconnect_from_moremenu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(getResources().getString(R.string.Uconnect_Access_Header),getString(R.string.Uconnect_Page_Title_Heading), false);

        pelvizoFragmentCallback.showToolbarBackButton(true,getString(R.string.back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back goes through the base fragment callback's goBack rather than the activity
                // directly.
                pelvizoFragmentCallback.goBack();
            }
        });

        // Assigned here rather than in onAttach. Only the disclaimer and view-list listeners read
        // it, and they do so when tapped.
        mCallback = activity;

        CustomFontTextView downloadAppText = view.findViewById(R.id.uconnect_download_app_text);
        CustomFontTextView guardianText = view.findViewById(R.id.learn_about_siriusxm_guardian);
        CustomFontTextView accessText = view.findViewById(R.id.learn_about_uconnect_access);
        CustomFontTextView disclaimerText = view.findViewById(R.id.txv_frg_uconnect_more_menu_show_disclaimer);
        LinearLayout viewListLayout = view.findViewById(R.id.ll_frg_uconnect_more_menu_view_list);
        CustomFontTextView viewList = view.findViewById(R.id.txv_frg_uconnect_more_menu_view_list);
        // The text colour and icon follow the current brand, and they are read once each time the
        // view is created.
        viewList.setTextColor(ContextCompat.getColor(activity, BrandUtil.getBrandColorMain(PelvizoApp.getInstance().getCurrentBrand())));
        ImageView imgViewList = view.findViewById(R.id.img_frg_uconnect_more_menu_view_list);
        imgViewList.setImageDrawable(ContextCompat.getDrawable(activity, BrandUtil.getBrandShareIcon(PelvizoApp.getInstance().getCurrentBrand())));

        // Each view gets its listener here, so no tap is handled before onViewCreated has run and
        // set mCallback.
        downloadAppText.setOnClickListener(uconnectListener);
        guardianText.setOnClickListener(uConnectSiriusxmGuardian);
        accessText.setOnClickListener(UConnectAccess);
        viewListLayout.setOnClickListener(viewListListener);
        disclaimerText.setOnClickListener(showDisClaimerListener);
    }

    /**
     * These listener fields are initialized at construction, before onAttach. They dereference
     * activity only inside onClick, so the field being null at creation does not matter.
     */
    private View.OnClickListener uconnectListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Util.startWebActivity(activity, "https://play.google.com/store/apps/details?id=com.fcagroup.us.uconnect&hl=en_US");
        }
    };

    private View.OnClickListener siriusListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Util.startWebActivity(activity, "https://play.google.com/store/apps/details?id=com.siriusxm.fca");
        }
    };

    private View.OnClickListener uConnectSiriusxmGuardian = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Util.startWebActivity(activity, "https://www.driveuconnect.com/sirius-xm-guardian.html");
        }
    };
    private View.OnClickListener UConnectAccess = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Util.startWebActivity(activity, "https://www.driveuconnect.com/uconnectaccess.html");
        }
    };

    private View.OnClickListener showDisClaimerListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The click is logged before handing off, so it is recorded even if the host then
            // navigates away.
            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick" , getString(R.string.show_disclaimer), getString(R.string.Uconnect_Access_Header));
            mCallback.openDisclaimer();
        }
    };

    private View.OnClickListener viewListListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            AnalyticsUtil.adobeTrackAction("ctaClick", true, "ctaClick" , getString(R.string.view_list), getString(R.string.Uconnect_Access_Header));
            mCallback.openViewList();
        }
    };

    /**
     * Implemented by the host activity, which opens the disclaimer and list screens when asked.
     */
    public interface Callback {
        void openDisclaimer();

        void openViewList();
    }
}
