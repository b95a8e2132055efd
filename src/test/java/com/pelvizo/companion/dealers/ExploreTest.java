package com.pelvizo.companion.dealers;

import android.app.Activity;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {
    @Test
    public void pudoAndCollision() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = DealersTest.signIn(); org.robolectric.shadows.ShadowLog.stream = System.out;
        androidx.recyclerview.widget.RecyclerView cards = main.findViewById(R.id.dashboard_card_recyclerview);
        cards.measure(android.view.View.MeasureSpec.makeMeasureSpec(8000, android.view.View.MeasureSpec.EXACTLY), android.view.View.MeasureSpec.makeMeasureSpec(600, android.view.View.MeasureSpec.EXACTLY));
        cards.layout(0, 0, 8000, 600);
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            System.out.println("card " + i); DealersTest.dump(cards.findViewHolderForAdapterPosition(i).itemView, " ");
        }
        main.findViewById(R.id.pelvizo_toolbar_right_button_icon).performClick();
        AppRun.idle();
        System.out.println("==== road " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        DealersTest.dump(main.getWindow().getDecorView(), "");
    }

    @Test
    public void offers() {
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = DealersTest.signIn(); org.robolectric.shadows.ShadowLog.stream = System.out;
        android.view.ViewGroup container = main.findViewById(R.id.activity_toolbar_fragment_content_container);
        com.pelvizo.companion.views.NavigationBar bar = null;
        for (int i = 0; i < container.getChildCount(); i++) if (container.getChildAt(i) instanceof com.pelvizo.companion.views.NavigationBar) bar = (com.pelvizo.companion.views.NavigationBar) container.getChildAt(i);
        bar.getTabs().get(3).performClick();
        AppRun.idle();
        System.out.println("==== offers");
        DealersTest.dump(main.getWindow().getDecorView(), "");
        DealersTest.pickPlace(main, "Los Angeles");
        androidx.recyclerview.widget.RecyclerView list = main.findViewById(R.id.location_search_list);
        DealersTest.row(list, 0).findViewById(R.id.btn_adaper_coupon_dealer_list_view_coupon).performClick();
        DealersTest.settle();
        System.out.println("==== coupons");
        DealersTest.dump(main.findViewById(R.id.action_sheet_dealer_detail_for_coupon), "");
        androidx.recyclerview.widget.RecyclerView coupons = main.findViewById(R.id.rl_frg_dealer_coupon_list);
        DealersTest.row(coupons, 0).performClick();
        AppRun.idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("==== dialog " + d);
        DealersTest.dump(d.getWindow().getDecorView(), "");
    }
}
