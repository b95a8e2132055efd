/*
 * Shows the company car contact screen, with a set of fixed phone numbers and one email address in
 * the current brand's text colour, each tappable to dial or to compose a message. onCreateView
 * only logs the analytics event and inflates the layout. onViewCreated sets the toolbar and back
 * button, then fills each contact row: phone rows go through setUpPhoneText, which formats the
 * label and hands the raw digits to setClickForPhone.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

public class MoreFragmentCompanyCarContact extends PelvizoFragment {

    /**
     * Numbers are stored as bare digits; only the label is formatted, and the click handler dials
     * the unformatted string.
     */
    private static final String LAPEER_PHONE = "5550100002";
    private static final String PRODUCT_QUALITY_PHONE = "5550100003";
    private static final String ROADSIDE_ASSIST_PHONE = "5550100004";
    private static final String CEI_PHONE = "5550100006";
    private static final String SAFELITE_PHONE = "5550100005";

    /**
     * Used both as the shown text and in the mailto URI, so the address on screen and the one the
     * mail app receives always match.
     */
    private static final String COMPANY_CAR_EMAIL = "fleet@company.example";
    private static final String COMPANY_CAR_PHONE = "5550100001";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This runs on every view creation, so a return to this page from the back stack recreates
        // the view and logs the subsection again.
        ArrayMap<String, String> contextData = new ArrayMap<>();
        contextData.put("section", "subSectionCompanyCar");
        contextData.put("subsection", "subSectionContacts");
        AnalyticsUtil.adobeTrackAction("subsection", contextData);

        return inflater.inflate(R.layout.fragment_company_car_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The back arrow leaves through the host callback's goBack, the same stack handling the
        // other company car pages use.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.company_car_contact_info), getString(R.string.company_car_contact_info_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // Resolved once from the app's current brand and applied to every row below.
        final int textColor = ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));

        CustomFontTextView tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_company_car_phone);
        setUpPhoneText(tv, COMPANY_CAR_PHONE, textColor);

        tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_company_car_email);
        tv.setText(COMPANY_CAR_EMAIL);
        tv.setTextColor(textColor);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI is matched only by email apps, and the chooser
                // lets the user pick one each time.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + COMPANY_CAR_EMAIL));
                startActivity(Intent.createChooser(emailIntent, "Send email"));
            }
        });

        tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_lapeer_phone);
        setUpPhoneText(tv, LAPEER_PHONE, textColor);

        tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_product_quality_phone);
        setUpPhoneText(tv, PRODUCT_QUALITY_PHONE, textColor);

        tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_roadside_assist_phone);
        setUpPhoneText(tv, ROADSIDE_ASSIST_PHONE, textColor);

        tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_safelite_phone);
        setUpPhoneText(tv, SAFELITE_PHONE, textColor);

        tv = (CustomFontTextView) view.findViewById(R.id.company_car_contacts_cei_phone);
        setUpPhoneText(tv, CEI_PHONE, textColor);

    }

    /**
     * Shared by all six phone rows: sets the formatted label and brand colour, then wires the tap
     * to the raw number.
     */
    private void setUpPhoneText(CustomFontTextView tv, String number, int textColor)
    {
        tv.setText(Util.formatPhoneNumber(number));
        tv.setTextColor(textColor);
        setClickForPhone(tv, number);
    }

    private void setClickForPhone(CustomFontTextView tv, final String phoneNum)
    {
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each listener keeps the number it was built with, so every row dials its own
                // number rather than the last one set.
                Util.makePhoneCallIntent(phoneNum, getActivity(), "Could not make phone call. Please try again.", null);
            }
        });
    }
}
