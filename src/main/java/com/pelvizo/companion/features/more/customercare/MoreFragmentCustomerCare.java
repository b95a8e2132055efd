/*
 * Shows the customer care screen: a phone prompt whose number is a bold, brand-colored, tappable
 * span, plus contact, Twitter and Facebook buttons. The contact button forwards to the host's
 * onEnterForm. The social buttons first try the native app URI and fall back to a brand web URL.
 * The prompt is rebuilt on brand change events, so both the number and its color follow the
 * current brand. pelvizoApp is set in onCreate, which must run before onCreateView, because
 * onCreateView calls setPhoneTextColor, which reads it.
 */
package com.pelvizo.companion.features.more.customercare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CallToActionButton;
import com.pelvizo.companion.views.SocialButtonForCustomerCare;

public class MoreFragmentCustomerCare extends PelvizoFragment
{
    /**
     * Set in onAttach and used as the Callback, the Context for intents and the package manager
     * for resolving handlers.
     */
    private CustomerCareActivity activity;
    private View                    rootview;
    private TextView                customerCarePhoneText;
    private CallToActionButton      contactButton;
    private SocialButtonForCustomerCare twitterButton;
    private SocialButtonForCustomerCare facebookButton;
    PelvizoApp                        pelvizoApp;
    /**
     * Recomputed each time setPhoneTextColor runs, so it always reflects the brand at that moment.
     */
    private String                  brandColorHex;

    /**
     * Assigned in onCreateView and used only by the contact button.
     */
    private Callback                callback;

    public interface Callback
    {
        void onEnterForm();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // Any failed cast is rethrown as ClassCastException, so only CustomerCareActivity can
            // host this fragment.
            activity = (CustomerCareActivity) context;
        } catch (Exception e)
        {
            throw new ClassCastException("Must be hosted by CustomerCareActivity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        pelvizoApp = PelvizoApp.getInstance();
    }

    @Override
    protected void onReceiveBrandChangeEvent(int newBrand)
    {
        super.onReceiveBrandChangeEvent(newBrand);

        // Rebuilds the whole prompt, not only its color, because the phone number is also looked
        // up per brand.
        setPhoneTextColor();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle)
    {
        // adobe tag
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "sectionOptions");
        data.put("subsection", "subSectionCustomerCare");
        AnalyticsUtil.adobeTrackAction("subsection", data);


        // This compiles only because CustomerCareActivity implements Callback.
        callback = activity;

        // inflate the customer care layout
        rootview = layoutInflater.inflate(R.layout.fragment_customer_care, container, false);

        // initialize the phone number text
        customerCarePhoneText = rootview.findViewById(R.id.cust_care_phone_prompt_text);
        // actually initialize UI elements, based on brand.
        setPhoneTextColor();

        // return the root view.
        return rootview;
    }

    /**
     * Sets up the toolbar and the contact, Twitter and Facebook buttons.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Set the Toolbar title.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.CustomerCare_Header_Title), getString(R.string.CustomerCare_Header_Title_Heading), true);

        // Set the back button.
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Back is handed to the host's own back handling, not to the fragment callback.
                activity.onBackPressed();
            }
        });

        // Hides the right toolbar button in both its icon and text forms, so neither stays visible
        // on this page.
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarRightButtonText(false, null, null);

        contactButton = view.findViewById(R.id.customer_care_contact_us_btn);
        contactButton.setOnClickListener(contactButtonListener);

        twitterButton = view.findViewById(R.id.customercare_twitter_icon);
        twitterButton.setOnClickListener(twitterButtonListener);

        facebookButton = view.findViewById(R.id.customercare_facebook_icon);
        facebookButton.setOnClickListener(facebookButtonListener);
    }

    private View.OnClickListener contactButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The form itself is opened by the host, not by this fragment.
            callback.onEnterForm();
        }
    };


    private View.OnClickListener twitterButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent twitterIntent;
            // launch Twitter with intent
            try
            {
                String twitterId = BrandUtil.getTwitterIdByBrand();
                // getPackageInfo throws NameNotFoundException when the Twitter app is missing,
                // which sends control to the catch block and the web URL.
                activity.getPackageManager().getPackageInfo("com.twitter.android", 0);
                twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=" + twitterId));
                // NEW_TASK is added only on the app route; the browser fallback intent is sent
                // without it.
                twitterIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (
                    Exception e)
            // if Twitter app fails, try using Mobile Site / Browser Intent
            {
                String url = BrandUtil.getTwitterUrlByBrand();
                twitterIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
            }
            // The resolveActivity check covers both routes, so startActivity is never called when
            // nothing can handle the intent; in that case the tap does nothing.
            if (twitterIntent.resolveActivity(activity.getPackageManager()) != null)
            {
                startActivity(twitterIntent);
            }
        }
    };

    private View.OnClickListener facebookButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + BrandUtil.getFacebookProfileIdByCurrentBrand()));
                startActivity(facebookIntent);
            } catch (
                    Exception e)
            // if Facebook app fails, try using Mobile Site / Browser Intent
            {
                String url = BrandUtil.getFacebookUrlByBrand();
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW);
                facebookIntent.setData(Uri.parse(url));
                if (facebookIntent.resolveActivity(activity.getPackageManager()) != null)
                {
                    startActivity(facebookIntent);
                }
            }
        }
    };

    /**
     * Builds the phone prompt with the brand-colored, clickable customer care number.
     */
    private void setPhoneTextColor()
    {
        // Example: the ARGB color 0xFF1A2B3C becomes "ff1a2b3c" from toHexString, so this line
        // yields "#ff1a2b3c" and the next line yields "#1a2b3c".
        brandColorHex = "#" + Integer.toHexString(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        // Only a fully opaque alpha prefix is stripped; any other alpha keeps all eight hex
        // digits.
        brandColorHex = brandColorHex.replace("#ff", "#");

        //prepare the phone prompt with the brand's customer care number
        final String phoneNumber = BrandUtil.getCustomerCareBrandNumber();
        // The spaces keep the number apart from the prefix and suffix text, and the font and b
        // tags color and bold the number in the parsed text.
        String phoneNumberText = " <b><font color=" + brandColorHex + ">" + phoneNumber + "</font></b> ";
        String completePhoneText = getString(R.string.CustomerCare_Layout_PhoneTextPrefix) + phoneNumberText + getString(R.string.CustomerCare_Layout_PhoneTextSuffix);

        // The cast lets setSpan be called on the parsed result, so the click and bold spans can be
        // added after parsing.
        Spannable spans = (Spannable) Html.fromHtml(completePhoneText);
        // The indexes refer to the rendered text with tags stripped, not the HTML source. They are
        // taken from where the number lands for the current strings.
        final int phoneCallStartIndex = spans.toString().indexOf(phoneNumber);
        // The end index is exclusive. Example: a 14-character number found at index 30 gives the
        // range 30 to 44.
        final int phoneCallEndIndex = phoneCallStartIndex + phoneNumber.length();
        // A tap dials the number. The not-supported message is formatted with the same number and
        // passed to Util for devices that cannot place calls.
        spans.setSpan(new NoUnderlineClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                Util.makePhoneCallIntent(phoneNumber, activity, String.format(getString(R.string.PhoneCall_NotSupported_CustomerCare_Body), phoneNumber), null);
            }

            @Override
            public void updateDrawState(TextPaint ds)
            {
                // Only removes the underline; the number's color comes from the font tag in the
                // HTML.
                ds.setUnderlineText(false);
            }
        }, phoneCallStartIndex, phoneCallEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Bold is applied again as a span over the exact click range, in addition to the b tag.
        spans.setSpan(new StyleSpan(Typeface.BOLD), phoneCallStartIndex, phoneCallEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        customerCarePhoneText.setClickable(true);
        customerCarePhoneText.setText(spans);
        customerCarePhoneText.setLinkTextColor(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(pelvizoApp.getCurrentBrand())));
        // Without LinkMovementMethod, taps would not reach the ClickableSpan.
        customerCarePhoneText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private String getColoredSpanned(String text, String color)
    {
        return "<font color=" + color + ">" + text + "</font>";
    }
}
