/*
 * Drives the dashboard from app launch and checks which cards appear for vehicles with and without
 * recalls, contracts or known mileage and for a guest. It then checks the warranty, service
 * contract and specs pages behind those cards. signIn builds the signed-in state through the real
 * sign-in and add-vehicle screens and is shared with other tests. cards and clickCard read the
 * card row by scrolling each position into the RecyclerView, and texts flattens every shown
 * TextView of a window into newline-separated text that the assertions search. Activities that are
 * only started, such as the PDF screen or the dialer, are checked through the intents that
 * started() pulls from the shadow's queue.
 */
package com.pelvizo.companion.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.components.GarageVehicleCardFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.garage.GarageJobsTest;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.startup.LandingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard jobs from the launcher: the seed account (Jane Doe, whose Wrangler and Grand
 * Cherokee arrive through vehicle discovery) and a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * VINs entered through the add-vehicle screens; passing several to signIn goes through the
     * contact-information search instead.
     */
    private static final String WRANGLER = "1C4HJXEG0KW123456";
    private static final String GRAND_CHEROKEE = "1C4RJFBG6MC234567";
    /** A registered Chrysler 200 that isn't Jane's: no recalls, no contract. */
    private static final String CHRYSLER_200 = "1C3CCCAB4GN890123";

    /** The cards follow the current vehicle's recalls, contract, Jeep Wave and mileage. */
    @Test
    public void homeCardsShowEachVehiclesData() {
        // Two VINs take signIn's contact-search path; the first, GRAND_CHEROKEE, becomes the
        // current vehicle, so the first cards describe it.
        MainActivity main = signIn(GRAND_CHEROKEE, WRANGLER);
        List<String> cards = cards(main);
        // Each card reads "INTRO / MAIN / FOOTER"; a hidden or empty footer leaves the string
        // ending in "/ ".
        assertTrue(cards.toString(), cards.contains("SAFETY RECALLS / 2 OPEN RECALLS / VIEW RECALLS"));
        assertTrue(cards.toString(), cards.contains("SERVICE CONTRACT EXPIRES / FEBRUARY 2029 / OR AT 125,000 MILES"));
        // a known mileage offers the maintenance schedule rather than asking for the mileage
        assertTrue(cards.toString(), cards.contains("MAINTENANCE / SEE RECOMMENDED MAINTENANCE FOR YOUR VEHICLE / SCHEDULE SERVICE"));
        assertTrue(cards.toString(), cards.contains("WARRANTY / VIEW YOUR WARRANTY COVERAGE / "));
        assertTrue(cards.toString(), cards.contains("YOUR VEHICLES / GARAGE / "));
        assertFalse(cards.toString(), cards.toString().contains("OWNER LOYALTY PROGRAM"));

        // the garage card: swipe to the Wrangler, tap it, back to the dashboard
        clickCard(main, "YOUR VEHICLES");
        Activity garage = AppRun.next(main);
        ViewPager pager = garage.findViewById(R.id.garage_peekview_pager);
        // The swipe argument is derived from the current page, so the test works whichever of the
        // two cards the pager shows first.
        AppRun.swipe(pager, pager.getCurrentItem() == 0);
        AppRun.tap(garageCard(garage, WRANGLER).findViewById(R.id.garage_cardview));
        // The back press and AppRun.back return to main; the tapped card made WRANGLER the current
        // vehicle, as the dashboard text then shows.
        garage.onBackPressed();
        AppRun.back(garage);
        assertTrue(texts(main).contains("2019 Jeep Wrangler"));
        // Read again after the switch, so these cards describe WRANGLER.
        cards = cards(main);
        // of its two recalls one is repaired
        assertTrue(cards.toString(), cards.contains("SAFETY RECALLS / 1 OPEN RECALL / VIEW RECALLS"));
        assertTrue(cards.toString(), cards.contains("OWNER LOYALTY PROGRAM / ENJOY EXCLUSIVE OWNER BENEFITS / VIEW BENEFITS"));
        // the nearer of its two contracts has run out
        assertTrue(cards.toString(), cards.contains("SERVICE CONTRACT EXPIRED / APRIL 2024 / "));
    }

    /** Guest: no account cards, but the garage (to add a vehicle) and sign-in cards. */
    @Test
    public void guestDashboardOffersGarageAndSignIn() {
        Activity splash = AppRun.launch(null);
        // 2500 ms of idle time carries the splash screen on to landing.
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        // Guest path: the terms screen opened from landing must be accepted, after which the
        // add-vehicle screen is the next activity that landing started.
        AppRun.tap(landing.findViewById(R.id.action_sheet_landing_guest_wrapper));
        acceptTerms(AppRun.next(landing));
        Activity add = AppRun.next(landing);
        // Adds the vehicle by brand, year and model instead of a VIN.
        tap(add, R.id.garage_jeep_icon);
        GarageJobsTest.pickYearAndModel(add, "2019", "Wrangler");
        tap(add, R.id.garage_pick_model_finish_btn);
        Activity found = AppRun.next(add);
        tap(found, R.id.garage_vehicle_ymm_found_done);
        MainActivity main = (MainActivity) AppRun.next(found);
        AppRun.idle();

        List<String> cards = cards(main);
        assertTrue(cards.toString(), cards.contains("GUEST VEHICLE / GARAGE / "));
        assertTrue(cards.toString(), cards.contains("GET THE FULL EXPERIENCE / SIGN IN TO SAVE YOUR VEHICLES AND APPOINTMENTS / "));
        // Searching the joined list catches any card that contains the word, wherever it sits.
        assertFalse(cards.toString(), cards.toString().contains("RECALL"));
        assertFalse(cards.toString(), cards.toString().contains("SERVICE CONTRACT"));

        clickCard(main, "GUEST VEHICLE");
        assertEquals(YourGarageActivity.class.getName(), started(main, YourGarageActivity.class).getComponent().getClassName());
        clickCard(main, "GET THE FULL EXPERIENCE");
        assertNotNull(started(main, LandingActivity.class));
    }

    /** Warranty card -> coverages from the in-service date and mileage -> the full warranty PDF. */
    @Test
    public void warrantyShowsCoveragesAndOpensTheBooklet() {
        MainActivity main = signIn(GRAND_CHEROKEE);
        clickCard(main, "WARRANTY");
        // Sections start collapsed and texts() skips hidden views, so each section is opened
        // before the page is read.
        open(main, R.id.basic_collapsable_view);
        open(main, R.id.powertrain_collapsable_view);
        String page = texts(main);
        // Collected text puts each shown TextView on its own line, so labels and values alternate:
        // "VIN\n<vin>\nExpires\n…".
        assertTrue(page, page.contains("Basic Limited Warranty\nOriginal Coverage\n3 Years / 36,000 Miles\nVIN\n"
                + GRAND_CHEROKEE + "\nExpires\n02/20/2024 or 36,000 miles\nRemaining\nExpired"));
        assertTrue(page, page.contains("Powertrain Limited Warranty\nOriginal Coverage\n5 Years / 60,000 Miles"));

        // Storage permissions are granted on the application shadow before the full warranty
        // button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(main, R.id.view_full_warranty_button);
        Intent pdf = started(main, PdfDownloadActivity.class);
        // The PDF screen receives the file name and the download address as the "asset_name" and
        // "url" extras.
        assertEquals("2021-Jeep-Grand-Cherokee-warranty.pdf", pdf.getStringExtra("asset_name"));
        assertTrue(pdf.getStringExtra("url"), pdf.getStringExtra("url").endsWith(".pdf"));
    }

    /** Contract card -> the nearest-expiring contract, the picker for the other, the help numbers. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void serviceContractShowsDetailsPickerAndCallNumbers() {
        MainActivity main = signIn(WRANGLER);
        // WRANGLER's nearer contract has run out, so its card is titled EXPIRED rather than
        // EXPIRES.
        clickCard(main, "SERVICE CONTRACT EXPIRED");
        assertEquals("MVP-4409931", text(main, R.id.dashboard_mvp_number_body));
        assertEquals("Tire and Wheel Protection 5 Years", text(main, R.id.dashboard_mvp_desc_body));

        tap(main, R.id.dashboard_mvp_selector);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // This vehicle has two contracts; item 0 switches the page to the one the card did not
        // show first.
        assertEquals(2, picker.getListView().getCount());
        AppRun.tapItem(picker.getListView(), 0);
        AppRun.idle();
        assertEquals("MVP-4401287", text(main, R.id.dashboard_mvp_number_body));
        assertEquals("Maximum Care 7 Years / 100,000 Miles", text(main, R.id.dashboard_mvp_desc_body));
        assertEquals("2026-04-12", text(main, R.id.dashboard_mvp_expires_body));
        assertEquals("$100", text(main, R.id.dashboard_mvp_deductible_body));
        assertEquals("$35 per day, up to $175 per claim", text(main, R.id.dashboard_mvp_rental_body));

        // tapLink taps the number within the assistance text, and the resulting dial intent
        // carries it as a tel: URI.
        AppRun.tapLink(main.findViewById(R.id.dashboard_mvp_assistance), "1-800-555-0141");
        AppRun.idle();
        assertEquals(Uri.parse("tel:1-800-555-0141"), started(main, Intent.ACTION_DIAL).getData());
    }

    /** Specs card -> the vehicle's equipment and its paint. */
    @Test
    public void vehicleSpecsShowEquipmentAndPaint() {
        MainActivity main = signIn(WRANGLER);
        clickCard(main, "VEHICLE SPECS");
        // All three sections are opened because texts() would skip their collapsed content.
        open(main, R.id.paint_collapsable_view);
        open(main, R.id.standard_collapsable_view);
        open(main, R.id.other_collapsable_view);
        String page = texts(main);
        assertTrue(page, page.contains("Exterior Color\nFirecracker Red\nPaint Code\nPAU\nFinish\nClear Coat"));
        assertTrue(page, page.contains("• 3.6L V6 24V VVT Engine\n• 8-Speed Automatic Transmission"));
        assertTrue(page, page.contains("• Cloth Low-Back Bucket Seats"));
    }

    /** A vehicle the user doesn't own, with no recalls: no recall, contract, Jeep Wave or specs card. */
    @Test
    public void vehicleWithoutRecallsOrContractGetsNoSuchCards() {
        // A vehicle the account doesn't own takes signIn's no-owner branch.
        MainActivity main = signIn(CHRYSLER_200);
        assertTrue(texts(main).contains("2016 Chrysler 200"));
        String cards = cards(main).toString();
        assertFalse(cards, cards.contains("RECALL"));
        assertFalse(cards, cards.contains("SERVICE CONTRACT"));
        assertFalse(cards, cards.contains("OWNER LOYALTY PROGRAM"));
        assertFalse(cards, cards.contains("VEHICLE SPECS"));
        assertFalse(cards, cards.contains("MAINTENANCE"));
        // Only the warranty card and the garage card remain; with a single vehicle the garage card
        // reads YOUR VEHICLE.
        assertTrue(cards, cards.contains("WARRANTY / VIEW YOUR WARRANTY COVERAGE / "));
        // her only vehicle
        assertTrue(cards, cards.contains("YOUR VEHICLE / GARAGE / "));
    }

    /**
     * Launcher -> landing -> sign in as the seed account -> terms -> the add-vehicle screen: one VIN
     * typed on its VIN tab, or several of her own found by her contact information -> Done -> main,
     * on the dashboard of the first vehicle.
     */
    public static MainActivity signIn(String... vins) {
        // AppRun.start follows the sign-in result to the next screen, here the add-vehicle screen.
        Activity add = AppRun.start(AccountsTest.signIn(AccountsTest.landing(), AccountsTest.JANE, AccountsTest.JANE_PASSWORD));
        Activity found;
        // Exactly one VIN is typed on the VIN tab; any other count takes the contact-search path,
        // and a call with no VIN fails at vins[0].
        if (vins.length == 1) {
            found = GarageJobsTest.submitVin(add, vins[0]);
            // A VIN registered to someone else opens AddVehicleFoundActivityNoOwner, whose
            // confirming button differs from the ordinary found screen's Done.
            tap(found, found instanceof AddVehicleFoundActivityNoOwner ? R.id.garage_vehicle_no_owner_btn : R.id.garage_vehicle_vin_found_done);
        } else {
            // The contact tab's save button runs the search; the found screen lists the matches,
            // and the card for vins[0] is tapped before Done.
            tap(add, R.id.garage_add_contact_tab);
            tap(add, R.id.update_account_information_save_button);
            found = AppRun.next(add);
            AppRun.tap(garageCard(found, vins[0]).findViewById(R.id.garage_cardview));
            tap(found, R.id.garage_vehicle_done);
        }
        MainActivity main = (MainActivity) AppRun.next(found);
        AppRun.idle();
        // Every requested VIN must be a key of the garage map; their order is not checked.
        assertTrue(PelvizoApp.getInstance().getCurrentUser().getGarage().keySet().containsAll(java.util.Arrays.asList(vins)));
        return main;
    }

    /** The garage card of the VIN among the activity's pages. */
    private static View garageCard(Activity activity, String vin) {
        // Copied into an ArrayList so child fragments can be appended while the index loop walks
        // it, giving a breadth-first search through nested fragment managers that stops when no
        // unvisited fragment remains.
        List<Fragment> pages = new ArrayList<>(((FragmentActivity) activity).getSupportFragmentManager().getFragments());
        for (int i = 0; i < pages.size(); i++) {
            Fragment page = pages.get(i);
            // Cards are matched by their "vin" argument; a GarageVehicleCardFragment without
            // arguments would throw here.
            if (page instanceof GarageVehicleCardFragment && vin.equals(page.getArguments().getString("vin"))) {
                return page.getView();
            }
            pages.addAll(page.getChildFragmentManager().getFragments());
        }
        throw new AssertionError("no card for " + vin);
    }

    private static void tap(Activity activity, int id) {
        // Unlike BluetoothPairingTest.click, this taps the view without checking that it is shown.
        AppRun.tap(activity.findViewById(id));
        AppRun.idle();
    }

    private static void acceptTerms(Activity terms) {
        // The terms row is tapped before the accept button, and one idle() follows both taps.
        AppRun.tap(terms.findViewById(R.id.ll_activity_tandc));
        AppRun.tap(terms.findViewById(R.id.activity_tandc_button));
        AppRun.idle();
    }

    /** The cards of the dashboard row, each as "INTRO / MAIN / FOOTER". */
    private static List<String> cards(MainActivity main) {
        RecyclerView row = main.findViewById(R.id.dashboard_card_recyclerview);
        List<String> cards = new ArrayList<>();
        // The count comes from the adapter, not from the laid-out children, so cards off screen
        // are included.
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            View card = card(row, i);
            cards.add(text(card, R.id.basic_intro_text) + " / " + text(card, R.id.basic_main_text) + " / "
                    + text(card, R.id.basic_footer_text));
        }
        return cards;
    }

    public static void clickCard(MainActivity main, String intro) {
        RecyclerView row = main.findViewById(R.id.dashboard_card_recyclerview);
        for (int i = 0; i < row.getAdapter().getItemCount(); i++) {
            View card = card(row, i);
            // Matches the intro text exactly; tapping the card's container opens its page.
            if (text(card, R.id.basic_intro_text).equals(intro)) {
                AppRun.tap(card.findViewById(R.id.card_individual_container));
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no card " + intro);
    }

    /** The card at that position, scrolled into the row. */
    private static View card(RecyclerView row, int position) {
        // RecyclerView only holds views for laid-out positions; scrolling and 100 ms of idle time
        // lay this one out so findViewHolderForAdapterPosition returns a holder instead of null.
        row.scrollToPosition(position);
        AppRun.idleFor(100);
        return row.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a collapsed section by its header. */
    private static void open(Activity activity, int section) {
        // Tapping the section's header container expands it.
        AppRun.tap(activity.findViewById(section).findViewById(R.id.collapsable_header_container));
        AppRun.idle();
    }

    /** The next started activity of that class (others started meanwhile, like the e-store banner, are passed over). */
    private static Intent started(Activity activity, Class<?> type) {
        return started(activity, type.getName());
    }

    /** The next started activity of that class name or action (others started meanwhile are passed over). */
    private static Intent started(Activity activity, String classOrAction) {
        Intent intent;
        // Every intent ahead of the match is consumed, so a later call only sees activities
        // started after it.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Matches either the action, as for ACTION_DIAL, or the component's class name;
            // intents without a component only match by action.
            if (classOrAction.equals(intent.getAction())
                    || intent.getComponent() != null && intent.getComponent().getClassName().equals(classOrAction)) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + classOrAction);
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden text counts as empty, which is why the warranty card's entry ends in "/ ".
        return text.isShown() ? text.getText().toString() : "";
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Empty text views add nothing; the others add their text and a newline, in depth-first
        // order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
