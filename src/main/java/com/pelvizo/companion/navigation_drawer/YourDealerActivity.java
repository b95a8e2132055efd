/*
 * Opens one of several dealer-related flows, chosen by the int extra fragment_type. Types 0, 1, 2
 * and 5 push a page directly, and 2 and 5 first copy intent flags into the page's arguments. Types
 * 3 and 4 post a task that runs 100 ms later and calls the inherited appointment methods with the
 * appointment_object string extra. Both dealer-selection callbacks start scheduling for the chosen
 * dealer with no appointment. Back and touch handling match the other activities here.
 */
package com.pelvizo.companion.navigation_drawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fiat.companion.R;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.features.dashboard.oss.OssLocationSearchFragmentNew;
import com.pelvizo.companion.features.dashboard.oss.OssManager;
import com.pelvizo.companion.features.dashboard.oss.OssSearchDealerFragmentNew;
import com.pelvizo.companion.features.dashboard.oss.OssSelectDealerFragmentNew;
import com.pelvizo.companion.features.more.dealer.CollisionShopFragment;
import com.pelvizo.companion.features.more.pickuup_dropoff.PickUpDropOffFragmentNew;

public class YourDealerActivity extends OssManager
        implements OssLocationSearchFragmentNew.OssLocationSearchListener,
        OssManager.Listener,
        OssSearchDealerFragmentNew.OssSearchDealerListener {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // A missing extra reads as 0, which opens dealer selection. Values outside 0–5 add no
        // page. CompanyCarActivity sends 0 and DocumentAccidentActivity sends 5.
        int frag_type = intent.getIntExtra("fragment_type", 0);

        if (frag_type == 0) {
            goForwardToPage(new OssSelectDealerFragmentNew(), "fragment_tag_home", false);
        } else if (frag_type == 1) {
            goForwardToPage(new PickUpDropOffFragmentNew(), "fragment_tag_home", false);
        } else if (frag_type == 2) {
            // The flag is read under location_permission_granted but stored in the arguments under
            // location_search_arg_location_permissions_granted.
            boolean location_permissions_granted =
                    intent.getBooleanExtra("location_permission_granted", false);
            boolean start_dealer_searching =
                    intent.getBooleanExtra("start_dealer_searching", false);
            boolean pudo_filter = intent.getBooleanExtra("enable_pudo_filter", false);
            Bundle bundle = new Bundle();
            bundle.putBoolean("location_search_arg_location_permissions_granted", location_permissions_granted);
            bundle.putBoolean("start_dealer_searching", start_dealer_searching);
            bundle.putBoolean("pudo_filter", pudo_filter);
            OssSearchDealerFragmentNew osdfn = new OssSearchDealerFragmentNew();
            osdfn.setArguments(bundle);
            goForwardToPage(osdfn, "fragment_tag_home", true);
        } else if (frag_type == 3) {
            // This Handler is bound to the looper of the thread running onCreate. The intent is
            // final so the Runnable can read it when it runs.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getStringExtra yields null when appointment_object is absent, and that value
                    // is passed on as is.
                    openVehicleContactInfoForEditAppointment(intent.getStringExtra("appointment_object"), "fragment_tag_home");
                }
            }, 100);
        } else if (frag_type == 4) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dealer comes from the current user's preferred dealer at the moment the
                    // task runs, not when onCreate started.
                    scheduleOSS(intent.getStringExtra("appointment_object"), "fragment_tag_home", pelvizoApp.getCurrentUser().getPreferredDealer());
                }
            }, 100);
        } else if (frag_type == 5) {
            Bundle bundle = new Bundle();
            // Forwards the grant flag sent by DocumentAccidentActivity under the same key. This
            // page is tagged fragment_certified_shop rather than the home tag.
            bundle.putBoolean("location_search_arg_location_permissions_granted",
                    intent.getBooleanExtra("location_search_arg_location_permissions_granted", false));
            CollisionShopFragment osnf = new CollisionShopFragment();
            osnf.setArguments(bundle);
            goForwardToPage(osnf, "fragment_certified_shop", true);
        }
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
        // A down-press outside the focused EditText's visible rect hides the keyboard before
        // normal dispatch.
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

    @Override
    public void openSelectVehicleViaDealerDetail(PelvizoDealer dealer) {
        // Both dealer paths call scheduleOSS the same way: a null appointment, the select-vehicle
        // tag and the dealer.
        scheduleOSS(null, "oss_fragment_select_vehicle", dealer);
    }

    @Override
    public void openSelectVehicleViaDealerListing(PelvizoDealer dealer) {
        scheduleOSS(null, "oss_fragment_select_vehicle", dealer);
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
