/*
 * Shows a fallback screen when the OSS account cannot be matched. In onCreate it picks a dealer
 * from the inherited OSS host. In onViewCreated it sets up the toolbar, looks up the layout's
 * views and fills them with that dealer's address, phone and website. The retry button hands
 * control back to the host's identify screen, and taps on the phone number and website start a
 * call or browser through Util. favDealer must be set before onViewCreated runs, because fillData
 * dereferences it directly.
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

public class OssNonValidAccountFragment extends OssMainFragment
{
    private CallToActionButton tryAgainBtn;
    private CustomFontTextView addressLineOne;
    private CustomFontTextView addressLineTwo;
    private CustomFontTextView phoneNumber;
    private CustomFontTextView website;
    /**
     * Dealer whose contact details fill the screen; set once in onCreate and read again by the
     * phone and website click listeners.
     */
    PelvizoDealer favDealer;

    public OssNonValidAccountFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prefers the host's favourite dealer and falls back to the nearest dealer only when
        // getFavDealer returns null.
        favDealer = (mOssHostInterface.getFavDealer() == null ? mOssHostInterface.getNearestDealer() :
                mOssHostInterface.getFavDealer());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_nonvalidvin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.OSS_NonValidAccount_Header_Title),
                getString(R.string.OSS_NonValidAccount_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pelvizoFragmentCallback.goBack();
            }
        });

        tryAgainBtn = (CallToActionButton) view.findViewById(R.id.oss_non_valid_vin_tryagain_btn);
        tryAgainBtn.setOnClickListener(tryAgainListener);
        tryAgainBtn.setButtonText(getString(R.string.App_Button_Retry));
        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_address_line_1);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_address_line_2);

        // Resolves the current brand's text colour resource once and applies it to both tappable
        // links below.
        int color = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(color);
        website = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(color);

        // Runs last so that every view it writes to has already been looked up.
        fillData();
    }

    protected OssMainFragment newInstance()
    {
        return null;
    }

    private void fillData() {
        // The second line reads "City, ST  zip", with two spaces before the zip as returned by
        // Util.formatZipCode.
        addressLineOne.setText(favDealer.getAddress());
        addressLineTwo.setText(
                favDealer.getCity() + ", " + favDealer.getState() + "  "
                        + Util.formatZipCode(favDealer.getZipCode()));
        phoneNumber.setText(formatNumber(favDealer.getPhone()));

        // TextUtils.isEmpty treats null and "" alike, so a dealer without a URL has the website
        // row removed from the layout instead of showing blank text.
        if (!TextUtils.isEmpty(favDealer.getUrl()))
        {
            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());
        }
        else
            website.setVisibility(View.GONE);
    }

    /**
     * Formats exactly ten characters as (AAA) BBB-CCCC, e.g. "5551234567" becomes "(555)
     * 123-4567"; any other length is returned unchanged. The argument must be non-null because
     * length() is called on it.
     */
    private String formatNumber(String phoneNumber)
    {
        if(phoneNumber.length() != 10)
            return phoneNumber;

        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(phoneNumber.substring(0, 3));
        sb.append(") ");
        sb.append(phoneNumber.substring(3, 6));
        sb.append("-");
        sb.append(phoneNumber.substring(6, 10));

        return sb.toString();
    }

    private View.OnClickListener tryAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Hands navigation back to the host, which shows the identify screen again.
            mOssHostInterface.showNonValidAccountIdentifyFragment();
        }

    };

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the raw dealer phone, not the formatted text on screen, plus a message built
            // from a string resource filled with that same number.
            Util.makePhoneCallIntent(favDealer.getPhone(), getActivity(),
                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body),
                            favDealer.getPhone()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only reachable when fillData made the row visible, i.e. the dealer URL is non-empty.
            Util.startWebActivity(getActivity(), favDealer.getUrl());
        }
    };
}
