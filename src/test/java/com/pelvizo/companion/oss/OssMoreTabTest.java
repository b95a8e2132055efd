package com.pelvizo.companion.oss;

import static com.pelvizo.companion.oss.OssJobsTest.appointments;
import static com.pelvizo.companion.oss.OssJobsTest.bookVehicle;
import static com.pelvizo.companion.oss.OssJobsTest.click;
import static com.pelvizo.companion.oss.OssJobsTest.clickText;
import static com.pelvizo.companion.oss.OssJobsTest.signIn;
import static com.pelvizo.companion.oss.OssJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online service scheduling in the More tab (OssTabManagerNew with the plain Oss* pages). */
@RunWith(RobolectricTestRunner.class)
public class OssMoreTabTest {

    private static final String VIN = "1C4HJXEG0KW123456";

    /** J45 in the More tab: My Dealer row -> the dealer's details -> schedule service -> ... -> the details. */
    @Test
    public void moreTabBooksAtMyDealer() {
        MainActivity main = signIn(VIN);
        Activity details = bookInMoreTab(main);
        assertTrue(text(details, R.id.apptdetails_date_and_time).endsWith(" 7:00 AM"));
        assertEquals("Brake inspection and pad replacement", text(details, R.id.apptdetails_service_list_name));
        assertEquals(1, appointments(main).size());
    }

    /** The My Dealer row of the More tab, with location granted, up to the booked appointment's details. */
    private static Activity bookInMoreTab(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ViewGroup container = main.findViewById(R.id.activity_toolbar_fragment_content_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof NavigationBar) {
                ((NavigationBar) container.getChildAt(i)).getTabs().get(6).performClick();
            }
        }
        AppRun.idle();
        View menu = main.findViewById(R.id.fragment_more_home_recycler);
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 4000);
        clickText(main, "Auburn Hills Chrysler Jeep Dodge Ram");
        click(main, R.id.dealer_detail_schedule_button);
        bookVehicle(main, VIN);
        return AppRun.next(main);
    }
}
