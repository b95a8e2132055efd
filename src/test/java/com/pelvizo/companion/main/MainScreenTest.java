package com.pelvizo.companion.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** J1: launcher -> splash -> landing -> guest -> terms -> app entry. */
    private Activity enterAsGuest() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        assertTrue(landing instanceof LandingActivity);
        landing.findViewById(R.id.action_sheet_landing_guest_wrapper).performClick();
        Activity terms = AppRun.next(landing);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        return AppRun.next(landing);
    }

    @Test
    public void guestEntersAndEachTabOpensItsHome() {
        Activity entry = enterAsGuest();
        // a guest without a vehicle is asked for one first
        assertTrue(entry instanceof AddVehicleActivity);
        PelvizoUserManager guest = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        assertTrue(guest.isGuestUser());
        guest.addVehicleToGarage("test", "2019", "Wrangler", 4, null);
        AppRun.idle();
        NavigationUtil.handleAppEntry(entry);
        MainActivity main = (MainActivity) AppRun.next(entry);

        String[] homes = {null, "tag_fragment_dashboard_home", "tag_fragment_maintenance_home",
                "tag_fragment_offers_home", "tag_fragment_shop_home", "tag_fragment_knowledge_home",
                "tag_fragment_more_home"};
        NavigationBar bar = findNavigationBar(main);
        for (int tab = 1; tab <= 6; tab++) {
            bar.getTabs().get(tab).performClick();
            AppRun.idle();
            Fragment home = main.getSupportFragmentManager().findFragmentByTag(homes[tab]);
            assertNotNull(homes[tab], home);
            assertTrue(homes[tab], home.isVisible());
        }
        assertEquals(6, bar.getTabs().size());
    }

    private static NavigationBar findNavigationBar(FragmentActivity main) {
        android.view.ViewGroup container = main.findViewById(R.id.activity_toolbar_fragment_content_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof NavigationBar) {
                return (NavigationBar) container.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation bar");
    }
}
