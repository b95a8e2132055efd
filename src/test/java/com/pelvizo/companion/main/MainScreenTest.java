package com.pelvizo.companion.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.accounts.SessionTest;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentSectionTab;
import com.pelvizo.companion.features.more.accident.InfoOverlayDialog;
import com.pelvizo.companion.features.rating.RatingPromptDialog;
import com.pelvizo.companion.features.roadassist.ActionSheetRoadAssistActivity;
import com.pelvizo.companion.startup.EstoreBannerActivity;
import com.pelvizo.companion.util.InAppNotificationDialog;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.util.NavigationUtil;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String WRANGLER = "1C4HJXEG0KW123456";

    /** J1: launcher -> splash -> landing -> guest -> terms -> app entry. */
    private Activity enterAsGuest(Intent launchExtras) {
        Activity splash = AppRun.launch(launchExtras);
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

    /** A guest with a vehicle, on the main screen as the app entry opens it. */
    private MainActivity guestMain(Intent launchExtras) {
        Activity entry = enterAsGuest(launchExtras);
        // a guest without a vehicle is asked for one first
        assertTrue(entry instanceof AddVehicleActivity);
        PelvizoUserManager guest = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        assertTrue(guest.isGuestUser());
        guest.addVehicleToGarage("test", "2019", "Wrangler", 4, null);
        AppRun.idle();
        NavigationUtil.handleAppEntry(entry);
        MainActivity main = (MainActivity) AppRun.next(entry);
        // the storage permission request for offline downloads
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        return main;
    }

    @Test
    public void guestEntersAndEachTabOpensItsHome() {
        MainActivity main = guestMain(null);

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

    /** J19: the hamburger opens the drawer; each item opens its screen. */
    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = guestMain(null);
        DrawerLayout drawer = main.findViewById(R.id.act_toolbar_frg_drawer);
        int[] items = {R.id.vw_nav_drawer_your_garage, R.id.vw_nav_drawer_your_account,
                R.id.vw_nav_drawer_company_car_resources, R.id.vw_nav_drawer_faq, R.id.vw_nav_drawer_customer_care,
                R.id.vw_nav_drawer_document_an_accident, R.id.vw_nav_drawer_uconnect, R.id.vw_nav_drawer_legal_info,
                R.id.vw_nav_drawer_privacy};
        Class<?>[] screens = {YourGarageActivity.class, YourAccountActivity.class, CompanyCarActivity.class,
                FAQActivity.class, CustomerCareActivity.class, DocumentAccidentActivity.class, UConnectActivity.class,
                LegalInfoActivity.class, LegalInfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.pelvizo_toolbar_left_button_icon).performClick();
            settle(drawer);
            assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            main.findViewById(items[i]).performClick();
            AppRun.idle();
            settle(drawer);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // item 1, the dealer, asks for location first and then opens the dealer search
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.pelvizo_toolbar_left_button_icon).performClick();
        main.findViewById(R.id.vw_nav_drawer_your_dealer).performClick();
        AppRun.idle();
        Intent dealer = shadowOf(main).getNextStartedActivity();
        assertEquals(YourDealerActivity.class.getName(), dealer.getComponent().getClassName());
        assertEquals(2, dealer.getIntExtra("fragment_type", 0));
    }

    /** J20: the tow icon, its intro overlay once, then the roadside sheet: call, accident, collision shop. */
    @Test
    public void roadsideAssistanceSheetCallsDocumentsAndFindsShops() {
        MainActivity main = guestMain(null);
        main.findViewById(R.id.pelvizo_toolbar_right_button_icon).performClick();
        AppRun.idle();
        InfoOverlayDialog intro = (InfoOverlayDialog) main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog");
        assertNotNull(intro);
        intro.getView().findViewById(R.id.continue_button).performClick();
        AppRun.idle();
        Intent sheetIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ActionSheetRoadAssistActivity.class.getName(), sheetIntent.getComponent().getClassName());

        Activity sheet = AppRun.start(sheetIntent);
        sheet.findViewById(R.id.roadside_assistance_call_button).performClick();
        AppRun.idle();
        assertEquals(Intent.ACTION_DIAL, shadowOf(sheet).getNextStartedActivity().getAction());

        sheet.findViewById(R.id.roadside_assistance_accident_button).performClick();
        AppRun.idle();
        assertTrue(sheet.isFinishing());
        shadowOf(main).receiveResult(sheetIntent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());
        assertEquals(DocumentAccidentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the second time there is no intro; the collision shop asks for location
        main.findViewById(R.id.pelvizo_toolbar_right_button_icon).performClick();
        AppRun.idle();
        sheetIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        sheet = AppRun.start(sheetIntent);
        shadowOf(sheet.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        sheet.findViewById(R.id.roadside_assistance_repair_button).performClick();
        AppRun.idle();
        shadowOf(main).receiveResult(sheetIntent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());
        Intent shops = shadowOf(main).getNextStartedActivity();
        assertEquals(YourDealerActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals(5, shops.getIntExtra("fragment_type", 0));
        assertTrue(shops.getBooleanExtra("location_search_arg_location_permissions_granted", false));
    }

    /** Jane, whose Wrangler was added to her account elsewhere, signed in from the launcher. */
    private static MainActivity janeMain() {
        return (MainActivity) SessionTest.dashboardOfJane();
    }

    /** J22: the recall push link goes through the splash and the main screen to the recalls. */
    @Test
    public void recallPushLinkOpensTheRecalls() {
        janeMain();
        // the push arrives while the app runs: the launcher activity gets it
        Intent push = new Intent().putExtra("arg_recalls_pn_vin", WRANGLER);
        Activity splash = AppRun.launchAgain(push);
        AppRun.idleFor(2500);
        MainActivity main = (MainActivity) AppRun.next(splash);
        // the main screen passes the link on to itself
        assertTrue(AppRun.next(main) == main);
        Fragment maintenance = main.getSupportFragmentManager().findFragmentByTag("tag_fragment_maintenance_home");
        assertTrue(maintenance.isVisible());
        boolean recalls = false;
        for (Fragment section : maintenance.getChildFragmentManager().getFragments()) {
            recalls |= section instanceof MaintenanceRecallsFragmentSectionTab && section.isVisible();
        }
        assertTrue(recalls);
    }

    /** J23: after three launches, a saved vehicle nickname brings the rating prompt: "No" leads to the feedback form. */
    @Test
    public void ratingPromptAfterThreeLaunchesLeadsToFeedbackOrTheStore() {
        MainActivity main = janeMain();
        AppRun.launchAgain(null);
        AppRun.launchAgain(null);
        Activity garage = editedNickname(main, "Trail Rig");
        RatingPromptDialog prompt = (RatingPromptDialog) garage.getFragmentManager().findFragmentByTag("rating_prompt");
        prompt.getDialog().findViewById(R.id.rating_prompt_no_wrapper).performClick();
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        Intent feedback = started(garage, CustomerCareActivity.class);
        assertEquals(1, feedback.getIntExtra("fragment_customer_care_launch_type", 0));
        // it doesn't ask again right away
        editedNickname(main, "Weekend Rig");
        assertNull(garage.getFragmentManager().findFragmentByTag("rating_prompt"));
    }

    /** The last activity of that class that the given one started. */
    private static Intent started(Activity from, Class<?> type) {
        Intent found = null;
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                found = i;
            }
        }
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    /** Saves a new nickname for the current vehicle in the garage opened from the drawer. */
    private static Activity editedNickname(MainActivity main, String nickname) {
        main.findViewById(R.id.pelvizo_toolbar_left_button_icon).performClick();
        settle(main.findViewById(R.id.act_toolbar_frg_drawer));
        main.findViewById(R.id.vw_nav_drawer_your_garage).performClick();
        AppRun.idle();
        settle(main.findViewById(R.id.act_toolbar_frg_drawer));
        Activity garage = AppRun.next(main);
        garage.findViewById(R.id.garage_vehicle_edit).performClick();
        AppRun.idle();
        EditText name = garage.findViewById(R.id.garage_edit_vehicle_change_name);
        name.setText(nickname);
        // the keyboard's Done saves the nickname and stays on the page
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.idle();
        assertEquals(nickname, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getNickname());
        return garage;
    }

    /** J21: each Shop tab row opens its store in the browser. */
    @Test
    public void shopRowsOpenTheBrowser() {
        MainActivity main = guestMain(null);
        findNavigationBar(main).getTabs().get(4).performClick();
        AppRun.idle();
        int[] rows = {R.id.ll_frg_shop_home_parts_store, R.id.ll_frg_shop_home_accessories_store,
                R.id.ll_frg_shop_home_amazon_store};
        for (int row : rows) {
            main.findViewById(row).performClick();
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("http"));
        }
    }

    /** J24: the update prompt; "remind me later" leads on to the e-store banner, whose offer opens the Shop tab. */
    @Test
    public void updatePromptThenEstoreBannerOpensTheShop() {
        MainActivity main = guestMain(null);
        AppRun.idleFor(1500);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof InAppNotificationDialog);
        assertTrue(update.isShowing());
        update.findViewById(R.id.btn_dialog_app_update_remind_me_later).performClick();
        AppRun.idleFor(1500);
        ShadowActivity.IntentForResult banner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(EstoreBannerActivity.class.getName(), banner.intent.getComponent().getClassName());
        assertEquals("Buy 3, Get 1", banner.intent.getStringExtra("buy3_banner_heading"));

        Activity offer = AppRun.start(banner.intent);
        TextView getStarted = offer.findViewById(R.id.txv_act_estore_banner_get_started);
        Spanned link = (Spanned) getStarted.getText();
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(getStarted);
        AppRun.idle();
        assertTrue(offer.isFinishing());
        shadowOf(main).receiveResult(banner.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        AppRun.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_fragment_shop_home").isVisible());
    }

    /** Lets the drawer's slide run to its end, as the display's frames would. */
    private static void settle(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            AppRun.idleFor(50);
            drawer.computeScroll();
        }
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
