/*
 * Hosts the company-car pages in one activity and pushes each page into the container from
 * getFragmentContainer through the inherited goForwardToPage. On first creation the home page
 * slides up, and each home callback pushes a fresh page under its own tag. Back presses do nothing
 * while the full-page progress shows. Otherwise they step back a page, or finish the activity with
 * a slide-out once goBackHardware returns false. A tap outside a focused EditText hides the
 * keyboard, and the event is still dispatched.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fiat.companion.R;
import com.pelvizo.companion.features.more.companycar.CompanyCarManager;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarContact;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarGlassReplacement;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarHome;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarScheduleService;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompanyCarTireRepair;
import com.pelvizo.companion.features.more.companycar.MoreFragmentCompayCarAccidentReporting;

public class CompanyCarActivity extends CompanyCarManager
        implements CompanyCarManager.Listener,
        MoreFragmentCompanyCarHome.Callback,
        MoreFragmentCompanyCarScheduleService.Callback,
        MoreFragmentCompayCarAccidentReporting.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has its pages back (pageStack), so the first page is added
        // only once.
        if (savedInstanceState != null) {
            return;
        }
        // Uses the same tag that getHomeFragmentTag returns, with a slide-in-up enter and a still
        // exit.
        goForwardToPage(new MoreFragmentCompanyCarHome(), "fragment_tag_home", false, R.anim.slide_in_up_fast, R.anim.stay);
    }

    @Override
    public void onBackPressed() {
        // While the full-page progress is visible, back is swallowed and the page stack is left as
        // it is.
        if (fullPageProgressVisible()) {
            return;
        }
        // Back Stack
        if (!goBackHardware(false)) {
            // The check runs again after goBackHardware returns false, so the activity finishes
            // only if no progress shows at that moment.
            if (fullPageProgressVisible()) {
                return;
            }
            finish();
            // The exit animation mirrors the entry at the first page: the background stays and the
            // page slides out upward.
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only the initial touch is checked. Raw coordinates are screen-based, like the global
        // visible rect. For example, if the EditText shows at y 100–250, a tap at rawY 600 hides
        // the keyboard, while a tap at y 150 leaves it open.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is always passed on, so the tap that hides the keyboard still reaches the view
        // under it.
        return super.dispatchTouchEvent(event);
    }

    /* -------------------- MoreFragmentCompanyCarHome	CALLBACK ---------------------- */

    @Override
    public void companyCarScheduleServiceClicked() {
        goForwardToPage(new MoreFragmentCompanyCarScheduleService(), "tag_fragment_company_car_schedule_service", false);
    }

    @Override
    public void companyCarAccidentReportingClicked() {
        goForwardToPage(new MoreFragmentCompayCarAccidentReporting(), "tag_fragment_company_car_accident_reporting", false);
    }

    @Override
    public void companyCarTireRepairClicked() {
        goForwardToPage(new MoreFragmentCompanyCarTireRepair(), "tag_fragment_company_car_tire_repair", false);
    }

    @Override
    public void companyCarWindshieldRepairClicked() {
        goForwardToPage(new MoreFragmentCompanyCarGlassReplacement(), "tag_fragment_company_car_glass_repair", false);
    }

    @Override
    public void companyCarContactInfoClicked() {
        goForwardToPage(new MoreFragmentCompanyCarContact(), "tag_fragment_company_car_contact", false);
    }


    @Override
    public void openFindDealer() {
        // Fragment type 0 makes YourDealerActivity open its dealer-selection page as the first
        // page.
        Intent intent = new Intent(activity, YourDealerActivity.class);
        intent.putExtra("fragment_type", 0);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.page_transition_enter_from_right, R.anim.page_transition_exit_to_left);
    }

    @Override
    public void clickedSeeDetails() {
        // This opens the same tire-repair page type as companyCarTireRepairClicked, but under a
        // different tag, so the two stack entries differ by tag.
        goForwardToPage(new MoreFragmentCompanyCarTireRepair(), "tag_fragment_company_car_tire_repair_details", false);
    }

    @Override
    public int getFragmentContainer() {
        return R.id.activity_toolbar_fragment_fragment_container;
    }

    @Override
    public String getHomeFragmentTag() {
        return "fragment_tag_home";
    }
}
