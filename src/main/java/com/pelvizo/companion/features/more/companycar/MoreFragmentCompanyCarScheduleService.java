/*
 * Shows the company-car service scheduling screen inside CompanyCarActivity and sends each tap to
 * a web page, a call dialog or the host. onAttach keeps the host activity, and onCreate then
 * stores that same object as the Callback, so onAttach must run first. onViewCreated sets up the
 * toolbar, colors and underlines part of both heading texts in the brand color, sets the brand
 * icons, and registers this fragment as the click listener for five views. onClick picks the
 * action by view id: three booking URLs, a call confirmation dialog, or the host's dealer finder.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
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
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.AlertDialogUtil;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.Locale;

public class MoreFragmentCompanyCarScheduleService extends PelvizoFragment implements View.OnClickListener
{
    /**
     * Used twice in callTo: as the dialog message and as the number passed to the call intent.
     */
    private static final String PHONE_NUMBER = "(555)555-0100";
    /**
     * Each booking URL is opened by exactly one row in onClick.
     */
    private static final String EXPRESS_SERVICE_URL = "https://www.timehighway.com/Appointments/AppointmentBook.aspx?vendorId=2237&resourceId=1000865";
    private static final String FULL_SERVICE_URL = "https://www.timehighway.com/Appointments/AppointmentBook.aspx?vendorId=2237&resourceId=1000866";
    private static final String TIRE_WHEEL_SERVICE_URL = "https://www.timehighway.com/Appointments/AppointmentBook.aspx?vendorId=2237&resourceId=1001526";

    /**
     * Read in onViewCreated and reused for span colors, row icons and the styling argument of the
     * call dialog.
     */
    private int mBrandType;
    private CompanyCarActivity activity;
    /**
     * Valid only after onCreate; onClick uses it when the first heading is tapped.
     */
    Callback callback;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // A host of any other type is rejected here, so later code can use activity without
        // checks.
        try
        {
            activity = (CompanyCarActivity) context;
        } catch (Exception e)
        {
            // The original exception is not chained, so only this message reaches the crash log.
            throw new ClassCastException("Must be hosted by CompanyCarActivity");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // onAttach has already set activity. This assignment compiles only because
        // CompanyCarActivity implements Callback.
        callback = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // This analytics event fires every time the view is created, including when the view is
        // recreated from the back stack.
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("section", "subSectionCompanyCar");
        map.put("subsection", "subSectionAccidentDamageReporting");
        AnalyticsUtil.adobeTrackAction("subsection", map);
        return inflater.inflate(R.layout.fragment_company_car_schedule_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The base fragment's callback sets the title and heading, hides the right toolbar icon,
        // and adds a back button that calls goBack.
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.company_car_schedule_service_title), getString(R.string.company_car_schedule_service_title_heading), true);
        pelvizoFragmentCallback.showToolbarRightButtonIcon(false, false, null, null, null);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener()
                {
            @Override
            public void onClick(View v)
                    {
                            pelvizoFragmentCallback.goBack();
                    }
                });

        mBrandType = PelvizoApp.getInstance().getCurrentBrand();

        CustomFontTextView txvHeading1 = view.findViewById(R.id.txv_frg_company_car_schedule_service_heading1);
        String headingText = getString(R.string.company_car_schedule_service_body1);
        SpannableString headingSp = new SpannableString(headingText);
        // The range 58 to 91 is a fixed character position in the string resource. Editing or
        // translating that text moves the colored, underlined part, and a string shorter than 91
        // characters makes setSpan throw IndexOutOfBoundsException.
        headingSp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(mBrandType))), 58, 91, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headingSp.setSpan(new UnderlineSpan(),58, 91, 0);
        txvHeading1.setText(headingSp);

        CustomFontTextView txvHeading2 = view.findViewById(R.id.txv_frg_company_car_schedule_service_heading2);
        String headingText2 = getString(R.string.company_car_schedule_service_body2);
        SpannableString headingSp2 = new SpannableString(headingText2);
        // The same fixed-offset rule applies here to the first 13 characters of body2.
        headingSp2.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), BrandUtil.getBrandTextColor(mBrandType))), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        headingSp2.setSpan(new UnderlineSpan(), 0, 13, 0);
        txvHeading2.setText(headingSp2);

        LinearLayout linearLayout = view.findViewById(R.id.ll_frg_company_car_schedule_service_express_service);
        ImageView imageView = view.findViewById(R.id.img_frag_company_car_schedule_service_express_service);
        // All three rows get the same brand share icon.
        imageView.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(mBrandType)));

        LinearLayout linearLayout1 = view.findViewById(R.id.ll_frg_company_car_schedule_service_full_service);
        ImageView imageView1 = view.findViewById(R.id.img_frag_company_car_schedule_service_full_service);
        imageView1.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(mBrandType)));

        LinearLayout linearLayout2 = view.findViewById(R.id.ll_frg_company_car_schedule_service_tire_wheel_service);
        ImageView imageView2 = view.findViewById(R.id.img_frag_company_car_schedule_service_tire_service);
        imageView2.setImageDrawable(ContextCompat.getDrawable(getContext(), BrandUtil.getBrandShareIcon(mBrandType)));

        // One listener serves all five views, and onClick tells them apart by id.
        linearLayout.setOnClickListener(this);
        linearLayout1.setOnClickListener(this);
        linearLayout2.setOnClickListener(this);
        // The whole text view is clickable, not only its styled span.
        txvHeading2.setOnClickListener(this);
        txvHeading1.setOnClickListener(this);

    }

    @Override
    public void onClick(View v)
    {
        // A view id that no case lists does nothing.
        switch (v.getId())
        {
            case R.id.ll_frg_company_car_schedule_service_express_service:
                // The host activity is the context used to start the web screen.
                Util.startWebActivity(activity, EXPRESS_SERVICE_URL);
                break;
            case R.id.ll_frg_company_car_schedule_service_full_service:
                Util.startWebActivity(activity, FULL_SERVICE_URL);
                break;
            case R.id.ll_frg_company_car_schedule_service_tire_wheel_service:
                Util.startWebActivity(activity, TIRE_WHEEL_SERVICE_URL);
                break;
            case R.id.txv_frg_company_car_schedule_service_heading2:
                callTo();
                break;
            case R.id.txv_frg_company_car_schedule_service_heading1:
                callback.openFindDealer();
                break;
        }
    }

    private void callTo()
    {
        // The dialog has no title and shows the number as its message. Cancel only dismisses it,
        // and Call tries to dial.
        AlertDialogUtil.showDefaultDialog(activity, null, PHONE_NUMBER, "Cancel", "Call", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        }
                ,new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The not-supported message gets the number through Locale.US
                                // formatting, so digits format the same in every locale. The
                                // dialog closes after the call attempt.
                                Util.makePhoneCallIntent(PHONE_NUMBER, activity, String.format(Locale.US, getString(R.string.OSS_ApptDetails_Call_NotSupported), PHONE_NUMBER), null);
                                dialog.dismiss();
                            }
                        }
        , mBrandType, true);
    }

    /**
     * The contract the host must implement; onCreate assigns CompanyCarActivity to it directly.
     */
    public interface Callback
    {
        void openFindDealer();
    }
}
