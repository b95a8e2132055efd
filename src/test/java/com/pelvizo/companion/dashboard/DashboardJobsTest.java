package com.pelvizo.companion.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourGarageActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.startup.LandingActivity;
import com.pelvizo.companion.startup.TermsAndConditionsActivity;
import com.pelvizo.companion.util.NavigationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard jobs J25-J28 from the launcher: the seed account (Jane Doe, whose Wrangler and Grand
 * Cherokee arrive through vehicle discovery) and a guest.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    private static final String WRANGLER = "1C4HJXEG0KW123456";
    private static final String GRAND_CHEROKEE = "1C4RJFBG6MC234567";
    /** A registered Chrysler 200 that isn't Jane's: no recalls, no contract. */
    private static final String CHRYSLER_200 = "1C3CCCAB4GN890123";

    /** J25: the cards follow the current vehicle's recalls, contract, Jeep Wave and mileage. */
    @Test
    public void homeCardsShowEachVehiclesData() {
        MainActivity main = signIn(GRAND_CHEROKEE, WRANGLER);
        List<String> cards = cards(main);
        assertTrue(cards.toString(), cards.contains("SAFETY RECALLS / 2 OPEN RECALLS / VIEW RECALLS"));
        assertTrue(cards.toString(), cards.contains("SERVICE CONTRACT EXPIRES / FEBRUARY 2029 / OR AT 125,000 MILES"));
        // a known mileage offers the maintenance schedule rather than asking for the mileage
        assertTrue(cards.toString(), cards.contains("MAINTENANCE / SEE RECOMMENDED MAINTENANCE FOR YOUR VEHICLE / SCHEDULE SERVICE"));
        assertTrue(cards.toString(), cards.contains("WARRANTY / VIEW YOUR WARRANTY COVERAGE / "));
        assertTrue(cards.toString(), cards.contains("YOUR VEHICLES / GARAGE / "));
        assertFalse(cards.toString(), cards.toString().contains("OWNER LOYALTY PROGRAM"));

        PelvizoApp.getInstance().getCurrentUser().switchCurrentlySelectedVehicleTo(WRANGLER);
        AppRun.idle();
        assertTrue(texts(main).contains("2019 Jeep Wrangler Unlimited Sahara"));
        cards = cards(main);
        // of its two recalls one is repaired
        assertTrue(cards.toString(), cards.contains("SAFETY RECALLS / 1 OPEN RECALL / VIEW RECALLS"));
        assertTrue(cards.toString(), cards.contains("OWNER LOYALTY PROGRAM / ENJOY EXCLUSIVE OWNER BENEFITS / VIEW BENEFITS"));
        // the nearer of its two contracts has run out
        assertTrue(cards.toString(), cards.contains("SERVICE CONTRACT EXPIRED / APRIL 2024 / "));
    }

    /** J25, guest: no account cards, but the garage (to add a vehicle) and sign-in cards. */
    @Test
    public void guestDashboardOffersGarageAndSignIn() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_guest_wrapper).performClick();
        acceptTerms(AppRun.next(landing));
        Activity entry = AppRun.next(landing);
        ((PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser()).addVehicleToGarage("test", "2019", "Wrangler", 4, null);
        AppRun.idle();
        NavigationUtil.handleAppEntry(entry);
        MainActivity main = (MainActivity) AppRun.next(entry);
        AppRun.idle();

        List<String> cards = cards(main);
        assertTrue(cards.toString(), cards.contains("GUEST VEHICLE / GARAGE / "));
        assertTrue(cards.toString(), cards.contains("GET THE FULL EXPERIENCE / SIGN IN TO SAVE YOUR VEHICLES AND APPOINTMENTS / "));
        assertFalse(cards.toString(), cards.toString().contains("RECALL"));
        assertFalse(cards.toString(), cards.toString().contains("SERVICE CONTRACT"));

        clickCard(main, "GUEST VEHICLE");
        assertEquals(YourGarageActivity.class.getName(), started(main, YourGarageActivity.class).getComponent().getClassName());
        clickCard(main, "GET THE FULL EXPERIENCE");
        assertNotNull(started(main, LandingActivity.class));
    }

    /** J26: warranty card -> coverages from the in-service date and mileage -> the full warranty PDF. */
    @Test
    public void warrantyShowsCoveragesAndOpensTheBooklet() {
        MainActivity main = signIn(GRAND_CHEROKEE);
        clickCard(main, "WARRANTY");
        open(main, R.id.basic_collapsable_view);
        open(main, R.id.powertrain_collapsable_view);
        String page = texts(main);
        assertTrue(page, page.contains("Basic Limited Warranty\nOriginal Coverage\n3 Years / 36,000 Miles\nVIN\n"
                + GRAND_CHEROKEE + "\nExpires\n02/20/2024 or 36,000 miles\nRemaining\nExpired"));
        assertTrue(page, page.contains("Powertrain Limited Warranty\nOriginal Coverage\n5 Years / 60,000 Miles"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main.findViewById(R.id.view_full_warranty_button).performClick();
        Intent pdf = started(main, PdfDownloadActivity.class);
        assertEquals("2021-Jeep-Grand-Cherokee-Limited-4x4-warranty.pdf", pdf.getStringExtra("asset_name"));
        assertTrue(pdf.getStringExtra("url"), pdf.getStringExtra("url").endsWith(".pdf"));
    }

    /** J27: contract card -> the nearest-expiring contract, the picker for the other, the help numbers. */
    @Test
    public void serviceContractShowsDetailsPickerAndCallNumbers() {
        MainActivity main = signIn(WRANGLER);
        clickCard(main, "SERVICE CONTRACT EXPIRED");
        assertEquals("MVP-4409931", text(main, R.id.dashboard_mvp_number_body));
        assertEquals("Tire and Wheel Protection 5 Years", text(main, R.id.dashboard_mvp_desc_body));

        main.findViewById(R.id.dashboard_mvp_selector).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, picker.getListView().getCount());
        shadowOf(picker.getListView()).performItemClick(0);
        AppRun.idle();
        assertEquals("MVP-4401287", text(main, R.id.dashboard_mvp_number_body));
        assertEquals("Maximum Care 7 Years / 100,000 Miles", text(main, R.id.dashboard_mvp_desc_body));
        assertEquals("2026-04-12", text(main, R.id.dashboard_mvp_expires_body));
        assertEquals("$100", text(main, R.id.dashboard_mvp_deductible_body));
        assertEquals("$35 per day, up to $175 per claim", text(main, R.id.dashboard_mvp_rental_body));

        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new android.content.pm.ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        TextView assistance = main.findViewById(R.id.dashboard_mvp_assistance);
        ClickableSpan[] numbers = ((Spanned) assistance.getText()).getSpans(0, assistance.length(), ClickableSpan.class);
        numbers[1].onClick(assistance);
        assertEquals(Uri.parse("tel:1-800-555-0141"), started(main, null).getData());
    }

    /** J28: specs card -> the vehicle's equipment and its paint. */
    @Test
    public void vehicleSpecsShowEquipmentAndPaint() {
        MainActivity main = signIn(WRANGLER);
        clickCard(main, "VEHICLE SPECS");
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
        MainActivity main = signIn(CHRYSLER_200, WRANGLER);
        assertTrue(texts(main).contains("2016 Chrysler 200 Limited"));
        String cards = cards(main).toString();
        assertFalse(cards, cards.contains("RECALL"));
        assertFalse(cards, cards.contains("SERVICE CONTRACT"));
        assertFalse(cards, cards.contains("OWNER LOYALTY PROGRAM"));
        assertFalse(cards, cards.contains("VEHICLE SPECS"));
        assertFalse(cards, cards.contains("MAINTENANCE"));
        assertTrue(cards, cards.contains("WARRANTY / VIEW YOUR WARRANTY COVERAGE / "));
        assertTrue(cards, cards.contains("YOUR VEHICLES / GARAGE / "));
    }

    /**
     * Launcher -> landing -> sign in as the seed account -> terms -> add the vehicles by VIN -> the
     * app's entry -> main, on the dashboard of the first vehicle.
     */
    public static MainActivity signIn(String... vins) {
        Activity entry = AppRun.start(AccountsTest.signIn(AccountsTest.landing(), AccountsTest.JANE, AccountsTest.JANE_PASSWORD));
        PelvizoUserManager user = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        for (String vin : vins) {
            user.addVehicleToGarage("test", vin, null);
            AppRun.idle();
        }
        user.switchCurrentlySelectedVehicleTo(vins[0]);
        AppRun.idle();
        NavigationUtil.handleAppEntry(entry);
        MainActivity main = (MainActivity) AppRun.next(entry);
        AppRun.idle();
        return main;
    }

    private static void acceptTerms(Activity terms) {
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
    }

    /** The cards of the dashboard row, each as "INTRO / MAIN / FOOTER". */
    private static List<String> cards(MainActivity main) {
        RecyclerView row = main.findViewById(R.id.dashboard_card_recyclerview);
        List<String> cards = new ArrayList<>();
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
            if (text(card, R.id.basic_intro_text).equals(intro)) {
                card.findViewById(R.id.card_individual_container).performClick();
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no card " + intro);
    }

    /** The card at that position, scrolled into the row. */
    private static View card(RecyclerView row, int position) {
        row.scrollToPosition(position);
        AppRun.idleFor(100);
        return row.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a collapsed section by its header. */
    private static void open(Activity activity, int section) {
        activity.findViewById(section).findViewById(R.id.collapsable_header_container).performClick();
        AppRun.idle();
    }

    /** The next started activity of that class (others started meanwhile, like the e-store banner, are passed over). */
    private static Intent started(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type == null || intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type);
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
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
        if (!view.isShown()) {
            return;
        }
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
