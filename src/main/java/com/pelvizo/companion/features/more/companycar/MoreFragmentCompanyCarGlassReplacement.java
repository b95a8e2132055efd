/*
 * Shows the windshield and glass replacement page: on view creation it logs an analytics event,
 * sets the toolbar and back button, then makes part of two string resources tappable. One span
 * dials a fixed phone number and the other opens a web claim page, both through helpers in Util.
 * The spans are built by Util.createSpannableString using the app's current brand.
 */
package com.pelvizo.companion.features.more.companycar;

import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MoreFragmentCompanyCarGlassReplacement extends PelvizoFragment {

    /**
     * Created with the fragment and reused on each view creation; it calls getActivity only when
     * tapped, so the fragment must still be attached at that moment.
     */
    private NoUnderlineClickableSpan safeliteOnlineSchedulerListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            String url = "https://submit.glassclaim.com/SelfService/Default.aspx?ClientTag=YOUR_CLIENT_TAG";
            Util.startWebActivity(getActivity(), url);
        }
    };

    private NoUnderlineClickableSpan callSafeliteListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            Util.makePhoneCallIntent("1-555-010-0005", getActivity(), getString(R.string.company_car_accident_reporting_header), null);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "subSectionCompanyCar");
        contextData.put("subsection", "subSectionWindshieldGlassReplacement");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.fragment_company_car_windshield, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back arrow delegates to the host's goBack, so this page leaves through the same
        // stack handling as the other company car pages.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.company_car_windshield_title), getString(R.string.company_car_windshield_title_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        String resourceAccount = getString(R.string.company_car_call_safelite_with_account);
        CustomFontTextView phone = (CustomFontTextView) view.findViewById(R.id.company_car_call_safelite);
        Spanned colored = getSafeliteColored(resourceAccount);
        // Without a LinkMovementMethod on the text view, taps never reach the ClickableSpan
        // callbacks, so it is set before the spanned text.
        phone.setMovementMethod(LinkMovementMethod.getInstance());
        phone.setText(colored);

        String resourceOnline = getString(R.string.company_car_safelite_online_scheduler);
        CustomFontTextView online = (CustomFontTextView) view.findViewById(R.id.company_car_safelite_online_scheduler);
        Spanned coloredOnline = getSafeliteOnlineSchedulerColored(resourceOnline);
        online.setMovementMethod(LinkMovementMethod.getInstance());
        online.setText(coloredOnline);


    }


    private Spanned getSafeliteOnlineSchedulerColored(String source) {
        ArrayList<ClickableSpanData> dataSpans = new ArrayList<>();
        // The numbers 0 and 25 mark which part of the scheduler string carries the link, so they
        // must follow any change to that string's wording, including translations of a different
        // length.
        ClickableSpanData schedulerSpan = new ClickableSpanData(0, 25, safeliteOnlineSchedulerListener);
        dataSpans.add(schedulerSpan);
        return Util.createSpannableString(getActivity(), source, dataSpans, PelvizoApp.getInstance().getCurrentBrand());
    }

    private Spanned getSafeliteColored(String source) {
        ArrayList<ClickableSpanData> dataSpans = new ArrayList<>();
        // Same rule as the scheduler span: the range 15 to 30 is tied to the wording of the
        // account string and must be moved whenever that text changes.
        ClickableSpanData phoneSpan = new ClickableSpanData(15, 30, callSafeliteListener);
        dataSpans.add(phoneSpan);
        return Util.createSpannableString(getActivity(), source, dataSpans, PelvizoApp.getInstance().getCurrentBrand());
    }

}
