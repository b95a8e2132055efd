package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fiat.companion.R;
import com.pelvizo.companion.features.more.customercare.CustomerCareManager;
import com.pelvizo.companion.features.more.customercare.MoreFragmentContactCustomerCare;
import com.pelvizo.companion.features.more.customercare.MoreFragmentCustomerCare;

/**
 * Customer care, from the drawer and from the rating prompt. The extra
 * "fragment_customer_care_launch_type" picks the first page: 0 (or none) the customer care page,
 * 1 the contact form on its own.
 */
public class CustomerCareActivity extends CustomerCareManager
        implements CustomerCareManager.Listener,
        MoreFragmentCustomerCare.Callback {

    public static final String ARG_LAUNCH_TYPE = "fragment_customer_care_launch_type";
    public static final int LAUNCH_TYPE_HOME = 0;
    public static final int LAUNCH_TYPE_FEEDBACK_FORM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has its pages back (pageStack), so the first page is added
        // only once.
        if (savedInstanceState != null) {
            return;
        }
        if (getIntent().getIntExtra(ARG_LAUNCH_TYPE, LAUNCH_TYPE_HOME) == LAUNCH_TYPE_FEEDBACK_FORM) {
            goForwardToPage(new MoreFragmentContactCustomerCare(), TAG_FRAGMENT_HOME, false, R.anim.slide_in_up_fast, R.anim.stay);
        } else {
            goForwardToPage(new MoreFragmentCustomerCare(), TAG_FRAGMENT_HOME, false, R.anim.slide_in_up_fast, R.anim.stay);
        }
    }

    /**
     * Going back from the first page leaves the activity.
     */
    @Override
    public void goBack() {
        if (!goBack(false)) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the full-page progress overlay is visible.
        if (fullPageProgressVisible()) {
            return;
        }
        if (!goBackHardware(false)) {
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press outside the focused field hides the keyboard; the event is still dispatched.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /* -------------------- MoreFragmentCustomerCare CALLBACK ---------------------- */

    @Override
    public void onEnterForm() {
        goForwardToPage(new MoreFragmentContactCustomerCare(), TAG_FRAGMENT_CUSTOMERCARE_FORM, false);
    }

    @Override
    public int getFragmentContainer() {
        return R.id.activity_toolbar_fragment_fragment_container;
    }

    @Override
    public String getHomeFragmentTag() {
        return TAG_FRAGMENT_HOME;
    }
}
