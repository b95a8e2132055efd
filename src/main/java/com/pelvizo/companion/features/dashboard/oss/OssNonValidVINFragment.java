/*
 * Contact page for a dealer that cannot match the VIN. onCreate takes the dealer from the OSS
 * host, and onViewCreated sets up the toolbar, the Retry button and the tappable phone and
 * website. fillData then writes the dealer's details and hides the phone or website row when that
 * value is empty. Both the toolbar back and Retry pop exactly one page.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Shown when the dealer cannot match the vehicle's VIN. It gives the dealer's address, phone and
 * website so the customer can book by phone, and Retry goes back to pick or enter the vehicle
 * again.
 */
public class OssNonValidVINFragment extends OssMainFragment {

    /**
     * Set in onCreate and read by fillData and both click handlers. If the host has neither a
     * favourite nor a nearest dealer, it stays null.
     */
    private PelvizoDealer dealer;
    private CustomFontTextView addressLineOne;
    private CustomFontTextView addressLineTwo;
    private CustomFontTextView phoneNumber;
    private CustomFontTextView website;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The favourite dealer when there is one, otherwise the nearest one.
        dealer = mOssHostInterface.getFavDealer() != null ? mOssHostInterface.getFavDealer() : mOssHostInterface.getNearestDealer();
    }

    @Override
    protected OssMainFragment newInstance() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_oss_nonvalidvin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each part of the toolbar is set explicitly, with the right button hidden, so nothing
        // from the previous page carries over.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_NonValidVIN_Header_Title),
                getString(R.string.OSS_NonValidVIN_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        CallToActionButton tryAgainBtn = view.findViewById(R.id.oss_non_valid_vin_tryagain_btn);
        tryAgainBtn.setButtonText(getString(R.string.App_Button_Retry));
        tryAgainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back to the vehicle page, where another vehicle or VIN can be given.
                pelvizoFragmentCallback.goBack();
            }
        });

        addressLineOne = view.findViewById(R.id.oss_non_valid_vin_address_line_1);
        addressLineTwo = view.findViewById(R.id.oss_non_valid_vin_address_line_2);
        // The brand text color is looked up once from the current brand and applied to both the
        // phone and the website text.
        int color = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        phoneNumber = view.findViewById(R.id.oss_non_valid_vin_phone_number);
        phoneNumber.setTextColor(color);
        phoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is passed twice: raw for the call, and formatted into the
                // not-supported message string.
                Util.makePhoneCallIntent(dealer.getPhone(), getActivity(),
                        String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), dealer.getPhone()), null);
            }
        });
        website = view.findViewById(R.id.oss_non_valid_vin_website);
        website.setTextColor(color);
        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is opened as stored. fillData hides this row when the URL is empty, so a
                // visible, tappable row has one.
                Util.startWebActivity(getActivity(), dealer.getUrl());
            }
        });

        // Called last, after all four view fields are assigned, because fillData writes to each of
        // them.
        fillData();
    }

    private void fillData() {
        addressLineOne.setText(dealer.getAddress());
        // City, state and zip on one line with two spaces before the zip, e.g. city Austin, state
        // TX and a zip that formatZipCode returns as 78701 give "Austin, TX  78701".
        addressLineTwo.setText(dealer.getCity() + ", " + dealer.getState() + "  " + Util.formatZipCode(dealer.getZipCode()));
        // The text is set even when the phone is empty; the next line then hides the row.
        phoneNumber.setText(Util.formatPhoneNumber(dealer.getPhone()));
        phoneNumber.setVisibility(TextUtils.isEmpty(dealer.getPhone()) ? View.GONE : View.VISIBLE);
        website.setText(dealer.getUrl());
        website.setVisibility(TextUtils.isEmpty(dealer.getUrl()) ? View.GONE : View.VISIBLE);
    }
}
