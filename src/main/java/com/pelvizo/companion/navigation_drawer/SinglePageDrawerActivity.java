/*
 * Base for drawer screens that show exactly one page. onCreate either recovers the page that the
 * fragment manager restored after recreation, or asks the subclass for a new one and adds it with
 * a slide-up animation. Either way, the page is then marked as current. Back leaves the activity
 * with the reverse animation, unless a progress overlay is showing or the page claims the press.
 * Touches outside a focused text field hide the keyboard.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.base.ToolbarFragmentActivity;

/**
 * A drawer item's screen that hosts one More page: the page slides in from below, and its back
 * button (or the device's) leaves the activity.
 */
public abstract class SinglePageDrawerActivity extends ToolbarFragmentActivity {

    /**
     * The tag the page is added under, and looked up by again after recreation.
     */
    private static final String TAG_FRAGMENT_HOME = "fragment_tag_home";

    private PelvizoFragment page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already restored the page, so adding a new
            // one would stack two copies.
            page = (PelvizoFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_HOME);
        }
        // Also covers a restored state that holds no page under the tag.
        if (page == null) {
            page = createPage();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_up_fast, R.anim.stay);
            transaction.add(R.id.activity_toolbar_fragment_fragment_container, page, TAG_FRAGMENT_HOME);
            transaction.commit();
        }
        // Runs for new and restored pages alike, so the flag is set again after every recreation.
        page.setIsCurrentFragment(true);
    }

    /** The More page that this screen hosts. */
    protected abstract PelvizoFragment createPage();

    /**
     * The page's back button leaves the activity.
     */
    @Override
    public void goBack() {
        // With no stack to pop, the page's back button always ends the activity. The call after
        // finish() swaps the default exit for the slide-down animation.
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the full-page progress overlay is visible, and when the page
        // keeps the press for itself.
        if (fullPageProgressVisible() || page.preventFragmentPop(1)) {
            return;
        }
        goBack();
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
}
