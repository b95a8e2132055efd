/*
 * Shows the non-valid-account dealer-contact screen, taking its OSS host from the attaching
 * context instead of a base class. The lifecycle order matters. onAttach stores the activity as
 * both host and context. onCreate then picks the favourite or nearest dealer from that host.
 * onViewCreated looks up the views and fills them from that dealer. The retry button returns to
 * the host's identify screen, and the phone and website links start a call or browser through Util
 * using the stored activity.
 */
package com.pelvizo.companion.features.dashboard.oss;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.more.dealer.oss.OSSHostInterface;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.CustomFontTextView;

/**
 * Same screen as OssNonValidAccountFragment, but built on a plain PelvizoFragment that takes its OSS
 * host from YourDealerActivity instead of inheriting it.
 */
public class OssNonValidAccountFragmentNew extends PelvizoFragment
{
    private CallToActionButton tryAgainBtn;
    private CustomFontTextView addressLineOne;
    private CustomFontTextView addressLineTwo;
    private CustomFontTextView phoneNumber;
    private CustomFontTextView website;
    /**
     * Dealer shown on screen, chosen once in onCreate and read again by the click listeners.
     */
    PelvizoDealer favDealer;
    /**
     * Host used for dealer lookup and navigation; holds the same object as activity, both assigned
     * in onAttach.
     */
    protected OSSHostInterface mOssHostInterface;
    /**
     * Typed reference to the host activity, used as the Context for colour lookup, calls and the
     * web launch.
     */
    private YourDealerActivity activity;

    public OssNonValidAccountFragmentNew()
    {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            // Any failure of the cast is rethrown as a ClassCastException with a readable message.
            // Attaching to a different activity therefore fails at attach time, not later when the
            // host is first used.
            activity = (YourDealerActivity) context;
            mOssHostInterface = activity;
        }
        catch (Exception e)
        {
            throw new ClassCastException("Must be hosted by YourDealerActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after onAttach, so mOssHostInterface is already set; a null favourite falls back to
        // the nearest dealer.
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
        // Back navigation is delegated to the shared fragment callback.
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

        // Uses the stored activity rather than getActivity(); both links below take the current
        // brand's text colour.
        int color = ContextCompat.getColor(activity, BrandUtil.getBrandTextColor(PelvizoApp.getInstance().getCurrentBrand()));
        phoneNumber = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_phone_number);
        phoneNumber.setOnClickListener(phoneNumberListener);
        phoneNumber.setTextColor(color);
        website = (CustomFontTextView) view.findViewById(R.id.oss_non_valid_vin_website);
        website.setOnClickListener(websiteListener);
        website.setTextColor(color);

        // Must run after the lookups above, since it writes to addressLineOne, addressLineTwo,
        // phoneNumber and website.
        fillData();
    }

    private void fillData() {
        addressLineOne.setText(favDealer.getAddress());
        // Builds "City, ST  zip", with two spaces before the formatted zip.
        addressLineTwo.setText(
                favDealer.getCity() + ", " + favDealer.getState() + "  "
                        + Util.formatZipCode(favDealer.getZipCode()));
        phoneNumber.setText(formatNumber(favDealer.getPhone()));

        // A null or empty URL hides the website row with GONE, so it takes no space in the layout.
        if (!TextUtils.isEmpty(favDealer.getUrl()))
        {
            website.setVisibility(View.VISIBLE);
            website.setText(favDealer.getUrl());
        }
        else
            website.setVisibility(View.GONE);
    }

    /**
     * Exactly ten characters become (AAA) BBB-CCCC, e.g. "5551234567" becomes "(555) 123-4567";
     * other lengths pass through unchanged, and the argument must be non-null since length() is
     * read first.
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
            // Returns to the host's identify screen.
            mOssHostInterface.showNonValidAccountIdentifyFragment();
        }

    };

    private View.OnClickListener phoneNumberListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calls the unformatted dealer phone, passing the activity and a message filled from a
            // string resource with the same number.
            Util.makePhoneCallIntent(favDealer.getPhone(), activity,
                    String.format(getString(R.string.PhoneCall_NotSupported_FindADealer_Body),
                            favDealer.getPhone()), null);
        }
    };

    private View.OnClickListener websiteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only reachable when fillData made the row visible, i.e. the URL is non-empty.
            Util.startWebActivity(activity, favDealer.getUrl());
        }
    };
}
