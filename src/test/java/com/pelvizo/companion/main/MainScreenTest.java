package com.pelvizo.companion.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.accounts.SessionTest;
import com.pelvizo.companion.dashboard.DashboardJobsTest;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.recalls.MaintenanceRecallsFragmentSectionTab;
import com.pelvizo.companion.features.more.garage.vehicle.add.AddVehicleActivity;
import com.pelvizo.companion.features.rating.RatingPromptDialog;
import com.pelvizo.companion.features.roadassist.ActionSheetRoadAssistActivity;
import com.pelvizo.companion.garage.GarageJobsTest;
import com.pelvizo.companion.navigation_drawer.CompanyCarActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.startup.EstoreBannerActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.util.InAppNotificationDialog;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String WRANGLER = "1C4HJXEG0KW123456";
    /** The registry's company car (not one of Jane's). */
    public static final String COMPANY_CAR = "ZACCJBBB7HPE12345";

    /** Launcher -> splash -> landing -> guest -> terms -> app entry. */
    private Activity enterAsGuest(Intent launchExtras) {
        Activity splash = AppRun.launch(launchExtras);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        assertTrue(landing instanceof LandingActivity);
        AppRun.tap(landing.findViewById(R.id.action_sheet_landing_guest_wrapper));
        Activity terms = AppRun.next(landing);
        AppRun.tap(terms.findViewById(R.id.ll_activity_tandc));
        AppRun.tap(terms.findViewById(R.id.activity_tandc_button));
        AppRun.idle();
        return AppRun.next(landing);
    }

    /** A guest with a vehicle, on the main screen as the app entry opens it, past its roadside intro. */
    private MainActivity guestMain(Intent launchExtras) {
        Activity entry = enterAsGuest(launchExtras);
        // a guest without a vehicle is asked for one first: by brand, year and model
        assertTrue(entry instanceof AddVehicleActivity);
        AppRun.tap(entry.findViewById(R.id.garage_jeep_icon));
        GarageJobsTest.pickYearAndModel(entry, "2019", "Wrangler");
        AppRun.tap(entry.findViewById(R.id.garage_pick_model_finish_btn));
        AppRun.idle();
        Activity found = AppRun.next(entry);
        AppRun.tap(found.findViewById(R.id.garage_vehicle_ymm_found_done));
        AppRun.idle();
        MainActivity main = (MainActivity) AppRun.next(found);
        // the storage permission request for offline downloads
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        closeIntro(main);
        return main;
    }

    /** The first entry to Main tells of roadside assistance; its close control takes it away. */
    private static void closeIntro(MainActivity main) {
        DialogFragment intro = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog");
        assertNotNull(intro);
        View overlay = intro.getDialog().getWindow().getDecorView();
        assertTrue(texts(overlay).contains(main.getString(R.string.main_takeover_body)));
        AppRun.tap(intro.getView().findViewById(R.id.img_frg_assit_accident_intro_close));
        AppRun.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog"));
    }

    /** Each tab of the bottom bar, labelled, opens its home. */
    @Test
    public void guestEntersAndEachTabOpensItsHome() {
        MainActivity main = guestMain(null);

        String[] homes = {null, "tag_fragment_dashboard_home", "tag_fragment_maintenance_home",
                "tag_fragment_offers_home", "tag_fragment_shop_home", "tag_fragment_knowledge_home",
                "tag_fragment_more_home"};
        String[] titles = {null, "Dashboard", "Maintenance", "Offers", "Shop", "Manual", "More"};
        NavigationBar bar = AppRun.find(main.getWindow().getDecorView(), NavigationBar.class);
        assertEquals(6, bar.getTabs().size());
        for (int tab = 1; tab <= 6; tab++) {
            TextView title = bar.getTabs().get(tab).getTitle();
            assertEquals(titles[tab], title.getText().toString());
            // the whole title shows inside the bar
            android.graphics.Rect shown = new android.graphics.Rect();
            assertTrue(titles[tab], title.getGlobalVisibleRect(shown));
            assertEquals(titles[tab], title.getHeight(), shown.height());
            assertEquals(titles[tab], 0, title.getLayout().getEllipsisCount(0));
            AppRun.tap(bar.getTabs().get(tab));
            if (tab == 3) {
                // the Offers tab asks for the location first
                allow(main);
            }
            AppRun.idle();
            Fragment home = main.getSupportFragmentManager().findFragmentByTag(homes[tab]);
            assertNotNull(homes[tab], home);
            assertTrue(homes[tab], home.isVisible());
        }
    }

    /** The hamburger opens the drawer; each item opens its screen; Company Car only for a company car. */
    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity main = janeMain();
        int[] items = {R.id.vw_nav_drawer_your_garage, R.id.vw_nav_drawer_your_account,
                R.id.vw_nav_drawer_faq, R.id.vw_nav_drawer_customer_care,
                R.id.vw_nav_drawer_document_an_accident, R.id.vw_nav_drawer_uconnect, R.id.vw_nav_drawer_legal_info,
                R.id.vw_nav_drawer_privacy};
        Class<?>[] screens = {YourGarageActivity.class, YourAccountActivity.class,
                FAQActivity.class, CustomerCareActivity.class, DocumentAccidentActivity.class, UConnectActivity.class,
                LegalInfoActivity.class, LegalInfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            openDrawer(main);
            if (i == 0) {
                // no company car, no fingerprint sensor: neither item shows
                assertFalse(main.findViewById(R.id.vw_nav_drawer_company_car_resources).isShown());
                assertFalse(main.findViewById(R.id.vw_nav_drawer_fingerprint_authentication).isShown());
            }
            AppRun.tap(main.findViewById(items[i]));
            AppRun.idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
        // item 1, the dealer, asks for location first and then opens the dealer search
        openDrawer(main);
        AppRun.tap(main.findViewById(R.id.vw_nav_drawer_your_dealer));
        AppRun.idle();
        allow(main);
        Intent dealer = shadowOf(main).getNextStartedActivity();
        assertEquals(YourDealerActivity.class.getName(), dealer.getComponent().getClassName());
        assertEquals(2, dealer.getIntExtra("fragment_type", 0));
    }

    /**
     * The company car, added by its VIN, shows the Company Car pill on its garage card, the
     * dashboard's Company Car card and the drawer's Company Car item, each opening Company Car;
     * once a vehicle that isn't one is current, the drawer item is gone.
     */
    @Test
    public void companyCarShowsItsPillCardAndDrawerItem() {
        MainActivity main = DashboardJobsTest.signIn(COMPANY_CAR);
        DashboardJobsTest.clickCard(main, "COMPANY CAR");
        assertNotNull(started(main, CompanyCarActivity.class));
        AppRun.drawerItem(main, R.id.vw_nav_drawer_company_car_resources);
        assertNotNull(started(main, CompanyCarActivity.class));
        AppRun.drawerItem(main, R.id.vw_nav_drawer_your_garage);
        Activity garage = AppRun.next(main);
        assertTrue(garage.findViewById(R.id.garage_vehicle_owner_tab).isShown());
        assertEquals("Company Car", ((TextView) garage.findViewById(R.id.garage_vehicle_owner_tab)).getText().toString());

        // Jane adds her own Wrangler, which becomes the current vehicle
        AppRun.tap(garage.findViewById(R.id.fragment_garage_add_textview));
        AppRun.idle();
        Activity found = GarageJobsTest.submitVin(AppRun.next(garage), WRANGLER);
        AppRun.tap(found.findViewById(R.id.garage_vehicle_vin_found_done));
        AppRun.idle();
        main = (MainActivity) AppRun.next(found);
        openDrawer(main);
        assertFalse(main.findViewById(R.id.vw_nav_drawer_company_car_resources).isShown());
    }

    /** The tow icon, its intro overlay once, then the roadside sheet: call, accident, collision shop. */
    @Test
    public void roadsideAssistanceSheetCallsDocumentsAndFindsShops() {
        MainActivity main = guestMain(null);
        AppRun.tap(main.findViewById(R.id.pelvizo_toolbar_right_button_icon));
        AppRun.idle();
        DialogFragment intro = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog");
        AppRun.tap(intro.getView().findViewById(R.id.continue_button));
        AppRun.idle();
        Activity sheet = AppRun.next(main);
        assertEquals(ActionSheetRoadAssistActivity.class, sheet.getClass());
        TextView details = sheet.findViewById(R.id.document_details);
        assertTrue(details.getText().toString().startsWith("After an accident:"));
        AppRun.tap(sheet.findViewById(R.id.roadside_assistance_call_button));
        AppRun.idle();
        assertEquals(Intent.ACTION_DIAL, shadowOf(sheet).getNextStartedActivity().getAction());

        AppRun.tap(sheet.findViewById(R.id.roadside_assistance_accident_button));
        AppRun.idle();
        assertTrue(sheet.isFinishing());
        assertEquals(main, AppRun.back(sheet));
        assertEquals(DocumentAccidentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // the second time there is no intro; the collision shop asks for location
        AppRun.tap(main.findViewById(R.id.pelvizo_toolbar_right_button_icon));
        AppRun.idle();
        sheet = AppRun.next(main);
        AppRun.tap(sheet.findViewById(R.id.roadside_assistance_repair_button));
        allow(sheet);
        AppRun.idle();
        AppRun.back(sheet);
        Intent shops = shadowOf(main).getNextStartedActivity();
        assertEquals(YourDealerActivity.class.getName(), shops.getComponent().getClassName());
        assertEquals(5, shops.getIntExtra("fragment_type", 0));
        assertTrue(shops.getBooleanExtra("location_search_arg_location_permissions_granted", false));
    }

    /** Jane, whose Wrangler was added to her account elsewhere, signed in from the launcher, past the roadside intro. */
    private static MainActivity janeMain() {
        MainActivity main = (MainActivity) SessionTest.dashboardOfJane();
        closeIntro(main);
        return main;
    }

    /** The recall push link goes through the splash and the main screen to the recalls. */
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

    /** After three launches, a saved vehicle nickname brings the rating prompt: "No" leads to the feedback form. */
    @Test
    public void ratingPromptAfterThreeLaunchesLeadsToFeedbackOrTheStore() {
        MainActivity main = janeMain();
        AppRun.launchAgain(null);
        AppRun.launchAgain(null);
        Activity garage = editedNickname(main, "Trail Rig");
        RatingPromptDialog prompt = (RatingPromptDialog) garage.getFragmentManager().findFragmentByTag("rating_prompt");
        AppRun.tap(prompt.getDialog().findViewById(R.id.rating_prompt_no_wrapper));
        AppRun.idle();
        AppRun.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.idle();
        Intent feedback = started(garage, CustomerCareActivity.class);
        assertEquals(CustomerCareActivity.LAUNCH_TYPE_FEEDBACK_FORM, feedback.getIntExtra(CustomerCareActivity.ARG_LAUNCH_TYPE, CustomerCareActivity.LAUNCH_TYPE_HOME));
        // it doesn't ask again right away
        for (int i = 0; i < 3 && !garage.isFinishing(); i++) {
            garage.onBackPressed();
            AppRun.idle();
        }
        assertEquals(main, AppRun.back(garage));
        garage = editedNickname(main, "Weekend Rig");
        assertNull(garage.getFragmentManager().findFragmentByTag("rating_prompt"));
    }

    /**
     * The garage, ended and made again by the system and then turned while the rating prompt
     * shows over the edit page: the prompt closes, the edit page stays on top, and back leads to
     * the garage list.
     */
    @Test
    public void garageMadeAgainUnderThePromptKeepsItsPages() {
        MainActivity main = janeMain();
        AppRun.launchAgain(null);
        AppRun.launchAgain(null);
        Activity garage = AppRun.recreate(editedNickname(main, "Trail Rig"));
        assertNull(garage.getFragmentManager().findFragmentByTag("rating_prompt"));
        garage = AppRun.turn(garage);
        assertTrue(garage.findViewById(R.id.garage_edit_vehicle_change_name).isShown());
        garage.onBackPressed();
        AppRun.idle();
        assertFalse(garage.isFinishing());
        assertNull(garage.findViewById(R.id.garage_edit_vehicle_change_name));
        assertTrue(garage.findViewById(R.id.garage_vehicle_edit).isShown());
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
        openDrawer(main);
        AppRun.tap(main.findViewById(R.id.vw_nav_drawer_your_garage));
        AppRun.idle();
        Activity garage = AppRun.next(main);
        AppRun.tap(garage.findViewById(R.id.garage_vehicle_edit));
        AppRun.idle();
        EditText name = garage.findViewById(R.id.garage_edit_vehicle_change_name);
        AppRun.tap(name);
        name.setText(nickname);
        // the keyboard's Done saves the nickname and stays on the page
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppRun.idle();
        assertEquals(nickname, PelvizoApp.getInstance().getCurrentUser().getCurrentVehicle().getNickname());
        return garage;
    }

    /** Each Shop tab row opens its store in the browser. */
    @Test
    public void shopRowsOpenTheBrowser() {
        MainActivity main = guestMain(null);
        AppRun.tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(4));
        AppRun.idle();
        int[] rows = {R.id.ll_frg_shop_home_parts_store, R.id.ll_frg_shop_home_accessories_store,
                R.id.ll_frg_shop_home_amazon_store};
        for (int row : rows) {
            AppRun.tap(main.findViewById(row));
            Intent browser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("http"));
        }
    }

    /** The update prompt; "remind me later" leads on to the e-store banner, whose offer opens the Shop tab. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void updatePromptThenEstoreBannerOpensTheShop() {
        MainActivity main = guestMain(null);
        AppRun.idleFor(1500);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof InAppNotificationDialog);
        assertTrue(update.isShowing());
        AppRun.tap(update.findViewById(R.id.btn_dialog_app_update_remind_me_later));
        AppRun.idleFor(1500);
        Activity offer = AppRun.next(main);
        assertEquals(EstoreBannerActivity.class, offer.getClass());
        assertEquals("Buy 3, Get 1", ((TextView) offer.findViewById(R.id.txv_act_estore_banner_heading1)).getText().toString());
        assertEquals("Buy three select tires online and get the fourth for $1*.",
                ((TextView) offer.findViewById(R.id.txv_act_estore_banner_description1)).getText().toString());

        AppRun.tapLink(offer.findViewById(R.id.txv_act_estore_banner_get_started), null);
        AppRun.idle();
        assertTrue(offer.isFinishing());
        AppRun.back(offer);
        AppRun.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("tag_fragment_shop_home").isVisible());
    }

    /** The person allows what the device's permission prompt asks for. */
    private static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull("no permission was asked", asked);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        AppRun.idle();
    }

    /** Taps the hamburger and lets the drawer slide open. */
    private static void openDrawer(MainActivity main) {
        AppRun.tap(main.findViewById(R.id.pelvizo_toolbar_left_button_icon));
        AppRun.idle();
        assertTrue(main.<DrawerLayout>findViewById(R.id.act_toolbar_frg_drawer).isDrawerOpen(GravityCompat.START));
    }

    /** The texts a view shows. */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view.isShown() && view instanceof TextView) {
            all.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
