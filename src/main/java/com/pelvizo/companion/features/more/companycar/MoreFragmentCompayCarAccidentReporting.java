/*
 * Shows the company car accident reporting screen. It logs an analytics action when the view is
 * built, sets the toolbar title and back button, and turns fixed character ranges of three string
 * resources into tappable spans. The two claims spans dial a fixed number through
 * Util.makePhoneCallIntent. The see-details span forwards to the hosting activity's
 * clickedSeeDetails. The host is cast in onAttach and serves both as the context for building
 * spans and as the Callback, so onAttach must run before onViewCreated.
 */
package com.pelvizo.companion.features.more.companycar;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;

import com.fiat.companion.R;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.components.NoUnderlineClickableSpan;
import com.pelvizo.companion.data.ClickableSpanData;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.CustomFontTextView;

import java.util.ArrayList;

public class MoreFragmentCompayCarAccidentReporting extends PelvizoFragment {
    /**
     * Assigned in onViewCreated and read only when the see-details span is tapped.
     */
    private Callback callback;

    public interface Callback {
        void clickedSeeDetails();
    }

    private CompanyCarActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any failed cast is rethrown as ClassCastException with a clear message, so this
            // fragment cannot attach to any other host.
            activity = (CompanyCarActivity) context;
        } catch (Exception e) {
            throw new ClassCastException("Must be hosted by CompanyCarActivity");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle bundle) {
        ArrayMap<String, String> data = new ArrayMap<>();
        data.put("section", "subSectionCompanyCar");
        data.put("subsection", "subSectionAccidentDamageReporting");
        // This runs on every view creation, so re-creating the view records another action.
        AnalyticsUtil.adobeTrackAction("subsection", data);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return layoutInflater.inflate(R.layout.fragment_company_car_accident_reporting, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        pelvizoFragmentCallback.setToolbarTitle(getString(R.string.company_car_accident_reporting_title), getString(R.string.company_car_accident_reporting_title_heading), true);
        pelvizoFragmentCallback.showToolbarBackButton(true, getString(R.string.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pelvizoFragmentCallback.goBack();
            }
        });

        // This assignment compiles only because CompanyCarActivity implements Callback, so the
        // host from onAttach doubles as the see-details listener.
        callback = activity;

        CustomFontTextView fcaAccidentProcedureText = view.findViewById(R.id.company_car_call_fca_claims_procedure);
        // Characters 27 up to 41 of the resource text become the link. These are fixed offsets, so
        // rewording or translating the string moves the link unless the offsets are changed with
        // it.
        Spanned fcaAccidentProcedureSpanned = getFCAClaimsProcedure(getString(R.string.company_car_call_fca_procedure_content), 27,
                41);
        // Without LinkMovementMethod, ClickableSpan taps are not delivered to the span.
        fcaAccidentProcedureText.setMovementMethod(LinkMovementMethod.getInstance());
        fcaAccidentProcedureText.setText(fcaAccidentProcedureSpanned);

        CustomFontTextView fcaAccidentCompleteText = view.findViewById(R.id.company_car_call_fca_claims_with_complete_information);
        // The same 27 to 41 range is reused on a different string, so both strings need the number
        // text at those offsets.
        Spanned fcaAccidentCompleteTextDesc = getFCAClaimsProcedure(getString(R.string.company_car_call_fca_claims_with_complete_information), 27,
                41);
        fcaAccidentCompleteText.setMovementMethod(LinkMovementMethod.getInstance());
        fcaAccidentCompleteText.setText(fcaAccidentCompleteTextDesc);

        CustomFontTextView seeDetailsText = view.findViewById(R.id.company_car_see_tire_details);
        Spanned seeDetailsTextDesc = getSeeDetails(getString(R.string.company_car_tire_alignments_see_details));
        seeDetailsText.setMovementMethod(LinkMovementMethod.getInstance());
        seeDetailsText.setText(seeDetailsTextDesc);
    }

    /**
     * Created when the fragment is constructed, but it reads callback only at click time, after
     * onViewCreated has set it.
     */
    private NoUnderlineClickableSpan seeDetailsListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            callback.clickedSeeDetails();
        }
    };

    private NoUnderlineClickableSpan fcaClaimsListener = new NoUnderlineClickableSpan() {
        @Override
        public void onClick(View widget) {
            // getString runs at tap time, so the fragment must still be attached when the span is
            // clicked.
            Util.makePhoneCallIntent("1-800-555-0100", activity, getString(R.string.company_car_accident_reporting_header), null);
        }
    };


    /**
     * Marks characters 27 up to 38 of body as the see-details link and passes the current brand to
     * the shared span builder.
     */
    private Spanned getSeeDetails(String body) {
        ArrayList<ClickableSpanData> clickLinksList = new ArrayList<>();
        clickLinksList.add(new ClickableSpanData(27 /* start position */, 38 /* end position */, seeDetailsListener));
        return Util.createSpannableString(activity, body, clickLinksList, PelvizoApp.getInstance().getCurrentBrand());
    }

    /**
     * Same as getSeeDetails, but the caller supplies the range and the span dials the claims
     * number.
     */
    private Spanned getFCAClaimsProcedure(String body, int start, int end) {
        ArrayList<ClickableSpanData> clickLinksList = new ArrayList<>();
        clickLinksList.add(new ClickableSpanData(start /* start position */, end /* end position */, fcaClaimsListener));
        return Util.createSpannableString(activity, body, clickLinksList, PelvizoApp.getInstance().getCurrentBrand());
    }
}
