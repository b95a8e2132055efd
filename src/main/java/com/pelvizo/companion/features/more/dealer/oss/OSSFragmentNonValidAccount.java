/*
 * Shows the favorite dealer's address, phone and website, with a retry button that returns to the
 * account identify screen through OSSHost. onCreate takes the dealer from OSSHost. onViewCreated
 * binds the views, tints the phone and website text with the brand text color, and then fills them
 * from that dealer. Tapping the phone starts a call and tapping the website opens the dealer URL.
 */
package com.pelvizo.companion.features.more.dealer.oss;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.OSSFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

public class OSSFragmentNonValidAccount extends OSSFragment {

    PelvizoDealer favDealer;
    private CallToActionButton tryAgainBtn;
    private CustomFontTextView addressLineOne;
    private CustomFontTextView addressLineTwo;
    private CustomFontTextView phoneNumber;
    private CustomFontTextView website;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here; fillData and both link listeners use this dealer.
        favDealer = OSSHost.getFavDealer();
    }

    @Override
    protected OSSFragment newInstance() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_oss_nonvalidvin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pelvizoFragmentCallback.setToolbarTitle(this.getString(R.string.OSS_NonValidAccount_Header_Title), this.getString(R.string.OSS_NonValidAccount_Header_Title_Heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, this.getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        tryAgainBtn = (CallToActionButton) view.findViewById(R.id.oss_non_valid_vin_tryagain_btn);
        tryAgainBtn.setOnClickListener(tryAgainListener);
        tryAgainBtn.setButtonText(getString(R.string.App_Button_Retry));
        addressLineOne = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_address_line_1);
        addressLineTwo = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_address_line_2);
        int brand = PelvizoApp.getInstance().getCurrentBrand();
        // The phone and website text share the current brand's text color.
        int textColor = ContextCompat.getColor(getActivity(), BrandUtil.getBrandTextColor(brand));
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(textColor);
        website = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(textColor);
        fillData();
    }

    private void fillData() {
        addressLineOne.setText(favDealer.getAddress());
        // The second line joins city, state and formatted zip with two spaces before the zip, as
        // in "Springfield, IL  " followed by the zip.
        String addressLineTwoText = favDealer.getCity() + ", " + favDealer.getState() + "  " + Util.formatZipCode(favDealer.getZipCode());
        addressLineTwo.setText(addressLineTwoText);
        // The displayed number is formatted, but the call and its fallback message use the raw
        // dealer phone.
        phoneNumber.setText(formatNumber(favDealer.getPhone()));
        // The website row is hidden when the dealer has no URL, so its listener can be reached
        // only when a URL is present.
        if(!TextUtils.isEmpty(favDealer.getUrl())) {
            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());
        } else {
            website.setVisibility(View.GONE);
        }
    }

   /**
    * Formats exactly ten characters, turning "1234567890" into "(123) 456-7890"; any other length
    * is returned unchanged.
    */
   private String formatNumber(String pString) {
       if(pString.length() != 10)  {
           return pString;
       }
       return  "(" + pString.substring(0,3) + ") " + pString.substring(3,6) + "-" + pString.substring(6,10);

   }

    private View.OnClickListener tryAgainListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           OSSHost.showNonValidAccountIdentifyFragment();
        }
    };

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The formatted message inserts the dealer phone and is passed for the case where
            // placing a call is not supported.
            Util.makePhoneCallIntent(favDealer.getPhone(), getActivity(),
                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body), favDealer.getPhone()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Util.startWebActivity(getActivity(), favDealer.getUrl());
        }
    };

}
