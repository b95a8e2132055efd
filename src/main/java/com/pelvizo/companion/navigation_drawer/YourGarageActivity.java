/*
 * Hosts the garage pages. On first creation the garage list slides up as the home page. Its edit
 * callback pushes a vehicle editor that receives the VIN under vin_key. The editor's go-back
 * callback pops the page, with default animations or with both animation resources 0 depending on
 * its flag. Back and touch handling match the other activities here.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fiat.companion.R;
import com.pelvizo.companion.base.PelvizoFragment;
import com.pelvizo.companion.features.more.garage.MoreFragmentGarageNew;
import com.pelvizo.companion.features.more.garage.YourGarageManager;
import com.pelvizo.companion.features.more.garage.vehicle.edit.MoreFragmentEditVehicleNew;

public class YourGarageActivity extends YourGarageManager
        implements MoreFragmentGarageNew.Callback,
        YourGarageManager.Listener,
        MoreFragmentEditVehicleNew.Callback{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has its pages back (pageStack), so the first page is added
        // only once.
        if (savedInstanceState != null) {
            return;
        }
        // The tag matches getHomeFragmentTag.
        goForwardToPage(new MoreFragmentGarageNew(), "fragment_tag_home", false, R.anim.slide_in_up_fast, R.anim.stay);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed during full-page progress. When goBackHardware returns false, the
        // activity finishes with an upward slide-out.
        if (fullPageProgressVisible()) {
            return;
        }
        // Back Stack
        if (!goBackHardware(false)) {
            if (fullPageProgressVisible()) {
                return;
            }
            finish();
            overridePendingTransition(R.anim.stay, R.anim.slide_out_up_fast);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A down-press outside the focused EditText's visible rect hides the keyboard, and the
        // touch is still dispatched.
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
        return super.dispatchTouchEvent(event);
    }

    /* -------------------- MoreFragmentGarageNew	CALLBACK ---------------------- */

    @Override
    public void onGarageEditVehicle(String vehicleVIN) {
        PelvizoFragment fragmentEditVehicle = new MoreFragmentEditVehicleNew();
        Bundle bundle = new Bundle();
        // The VIN is passed as received, null included.
        bundle.putString("vin_key", vehicleVIN);
        fragmentEditVehicle.setArguments(bundle);
        goForwardToPage(fragmentEditVehicle, "fragment_edit_garage_vehicle", true);
    }

    @Override
    public void onEditVehicleGoBack(boolean setSelectedVehicle) {

        // When true, this pops with default animations. When false, it pops with 0 for both
        // animation resources.
        if (setSelectedVehicle) {
            goBack(false);
        } else {
            goBack(false, 0, 0);
        }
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
