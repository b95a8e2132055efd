/*
 * Checks the maintenance screens end to end under Robolectric: the recommended schedule with its
 * chart picker, service history records (list, detail, add, edit, delete) and recalls with their
 * detail page. Every test first calls maintenance(vin), which signs in the seed account, discovers
 * both vehicles from the profile's contact details, selects one and opens the maintenance tab. The
 * list helpers scroll each row into view and flatten its visible texts into one newline-separated
 * string, so assertions compare substrings and their indexOf positions. Each tap is followed by an
 * idle so posted work finishes before anything is read, and the signed-in user held by PelvizoApp
 * is the shared state.
 */
package com.pelvizo.companion.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.maintenance.records.MaintenanceRecordsActivityRemoveItem;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.statemanagement.UserManagerInterface;
import com.pelvizo.companion.views.NavigationBar;
import com.pelvizo.companion.views.PeekViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Maintenance tab, for Jane's two vehicles, reached from the launcher: sign in, find
 * her vehicles by contact information, pick one, then the bottom bar's maintenance tab.
 */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceJobsTest {

    /** Jane's vehicles (backend/vehicles.json): a 2019 Wrangler and a 2021 Grand Cherokee. */
    private static final String WRANGLER = "1C4HJXEG0KW123456";
    /**
     * maintenance() matches the card label only against WRANGLER, so any other VIN selects the
     * other card; the final VIN assertion there then fails unless the value equals GRAND_CHEROKEE.
     */
    private static final String GRAND_CHEROKEE = "1C4RJFBG6MC234567";

    /** Intervals, the current mileage row, and the chart picker (two charts for a Jeep). */
    @Test
    public void recommendedScheduleShowsIntervalsMileageAndChartPicker() {
        MainActivity main = maintenance(WRANGLER);
        RecyclerView list = main.findViewById(R.id.fragment_maint_schedule_list);
        // rows() joins every adapter row, including rows off screen, into one string, so the
        // indexOf comparisons below order rows across the whole list.
        String rows = rows(list);
        assertTrue(rows, rows.contains("10,000 Miles or 1 Year"));
        assertTrue(rows, rows.contains("30,000 Miles or 3 Years"));
        // This passes only when the two texts come from consecutive visible TextViews, because
        // texts() ends each text with a newline.
        assertTrue(rows, rows.contains("Current Mileage\n31,250"));
        // Ordering by position: 31,250 falls between the 30,000 and 40,000 intervals, so the
        // current mileage row must sit between those two rows.
        assertTrue(rows, rows.indexOf("30,000 Miles") < rows.indexOf("31,250")
                && rows.indexOf("31,250") < rows.indexOf("40,000 Miles"));

        // row(list, id) returns the first row whose selector is shown; the selector inside that
        // row is the view tapped, which opens the chart list dialog.
        AppRun.tap(row(list, R.id.list_item_schedule_options_selector).findViewById(R.id.list_item_schedule_options_selector));
        // Index 1 is the second chart; the assertions below show that it replaces the 10,000-mile
        // intervals with 5,000-mile ones.
        pick(1);
        rows = rows(list);
        assertTrue(rows, rows.contains("5,000 Miles or 6 Months"));
        assertFalse(rows, rows.contains("10,000 Miles or 1 Year"));
        // the current mileage row moves to its place in the severe duty chart; each interval shows once
        int at = -1;
        // The labels are checked in list order against the single rows string.
        for (String row : new String[] {"15,000 Miles", "20,000 Miles", "25,000 Miles", "30,000 Miles", "31,250", "35,000 Miles", "40,000 Miles"}) {
            // Each label must appear after the previous one and exactly once. at starts at -1, so
            // the first label only has to be present. If "25,000 Miles" were at 300 and "30,000
            // Miles" at 250, the check would fail.
            assertTrue(rows, rows.indexOf(row) > at && rows.indexOf(row) == rows.lastIndexOf(row));
            at = rows.indexOf(row);
        }
    }

    /** An interval's services, then "Schedule service" opens dealer selection. */
    @Test
    public void intervalDetailListsItsServicesAndSchedulesService() {
        MainActivity main = maintenance(GRAND_CHEROKEE);
        // row(list, text) scrolls rows in until one contains the label, and the following idle
        // lets the interval page replace the list.
        AppRun.tap(row(main.findViewById(R.id.fragment_maint_schedule_list), "20,000 Miles or 2 Years"));
        AppRun.idle();
        assertEquals("20,000 Miles or 2 Years", text(main, R.id.pelvizo_toolbar_title));
        String services = rows(main.findViewById(R.id.fragment_maint_schedule_view_item_list));
        assertTrue(services, services.contains("Change engine oil and engine oil filter."));
        assertTrue(services, services.contains("Replace cabin air filter."));
        // An engine air filter service that is absent shows that the page lists only this
        // interval's services, not every service in the chart.
        assertFalse(services, services.contains("Replace engine air filter."));

        AppRun.tap(main.findViewById(R.id.main_schedule_schedule_button));
        // getNextStartedActivity takes the intent the button started. No activity is launched, so
        // main stays the screen under test.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(YourDealerActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Dealer records newest first; one opens with its details. */
    @Test
    public void serviceHistoryListsDealerRecordsAndOpensOne() {
        MainActivity main = maintenance(WRANGLER);
        RecyclerView list = records(main);
        String rows = rows(list);
        // Newest first shows as falling odometer values: 28,730 before 15,420 before 7,950.
        assertTrue(rows, rows.indexOf("28,730 miles") < rows.indexOf("15,420 miles")
                && rows.indexOf("15,420 miles") < rows.indexOf("7,950 miles"));

        AppRun.tap(row(list, "28,730 miles"));
        AppRun.idle();
        // The container's texts cover the whole record page, whichever fragment now fills it.
        String page = texts(main.findViewById(R.id.activity_toolbar_fragment_fragment_container));
        assertTrue(page, page.contains("Recall W12 inspection, brake inspection"));
        assertTrue(page, page.contains("Lakeside Chrysler Jeep"));
        assertTrue(page, page.contains("Auburn Hills, MI"));
    }

    /** A record added, then edited; the list and the record page show what was saved. */
    @Test
    public void addAndEditRecord() {
        MainActivity main = maintenance(GRAND_CHEROKEE);
        RecyclerView list = records(main);
        // addRecord looks the list up again by id after Done, so later reads use the list now on
        // screen rather than the one passed in.
        list = addRecord(main, list, "19200", "Wiper blades", "Brakes");
        // The odometer typed as "19200" is expected with grouping and a unit, "19,200 miles".
        assertTrue(rows(list), rows(list).contains("19,200 miles"));

        AppRun.tap(row(list, "19,200 miles"));
        AppRun.idle();
        // The first right-button tap on the record page opens the editor; the second tap, after
        // the description changes, saves.
        tap(main, R.id.pelvizo_toolbar_right_button_text);
        ((TextView) main.findViewById(R.id.fragment_maint_history_add_edit_description)).setText("Wiper blades and washer fluid");
        tap(main, R.id.pelvizo_toolbar_right_button_text);
        String page = texts(main.findViewById(R.id.activity_toolbar_fragment_fragment_container));
        assertTrue(page, page.contains("Wiper blades and washer fluid"));
        assertTrue(page, page.contains("Brakes"));
    }

    /** A harmless mistake when adding a record: no service chosen, so the editor asks for it and saves nothing. */
    @Test
    public void recordWithoutServiceIsRefused() {
        MainActivity main = maintenance(GRAND_CHEROKEE);
        RecyclerView list = records(main);
        // A null service ticks no category, which is the case the editor refuses.
        addRecord(main, list, "19200", "Wiper blades", null);
        // The refusal shows twice: as the latest AlertDialog and as the inline error container
        // made visible.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_maint_history_add_edit_error_container).getVisibility());

        // Dismiss the dialog, leave the editor with the left toolbar button, then confirm the
        // dialog that leaving raises, so the form is dropped.
        AppRun.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        tap(main, R.id.pelvizo_toolbar_left_button_icon);
        AppRun.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        AppRun.idle();
        // The list is found again after leaving the editor, and the unsaved odometer must not be
        // in it.
        list = main.findViewById(R.id.fragment_maint_history_list);
        assertFalse(rows(list), rows(list).contains("19,200 miles"));
    }

    /** Remove on a record's edit page, confirmed in the action sheet: the record is gone. */
    @Test
    public void deleteRecord() {
        MainActivity main = maintenance(WRANGLER);
        RecyclerView list = records(main);
        // The added record is the one deleted. The seeded 28,730 record checked at the end proves
        // that only this one was removed.
        list = addRecord(main, list, "32000", "New battery", "Battery");
        AppRun.tap(row(list, "32,000 miles"));
        AppRun.idle();
        tap(main, R.id.pelvizo_toolbar_right_button_text);
        // Delete opens a separate activity sheet. Its yes button, followed by back, returns to
        // main.
        tap(main, R.id.fragment_maint_history_add_edit_delete);
        Activity sheet = AppRun.next(main);
        assertTrue(sheet instanceof MaintenanceRecordsActivityRemoveItem);
        tap(sheet, R.id.activity_maint_history_remove_yes);
        AppRun.back(sheet);
        String rows = rows(main.findViewById(R.id.fragment_maint_history_list));
        assertFalse(rows, rows.contains("32,000 miles"));
        assertTrue(rows, rows.contains("28,730 miles"));
    }

    /**
     * The VIN's recalls; details with status, numbers and the nearest dealer by location,
     * the recall PDF, and the FAQ.
     */
    @Test
    public void recallsDetailsNearestDealerPdfAndFaq() {
        MainActivity main = maintenance(GRAND_CHEROKEE);
        // Location permissions, an enabled GPS provider and a simulated fix are all in place
        // before the recalls tab opens, so the detail page can look up the nearest dealer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.64);    // Rochester Hills, MI
        here.setLongitude(-83.14);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(here);

        tap(main, R.id.fragment_maintenance_home_recalls_tab);
        RecyclerView list = main.findViewById(R.id.fragment_maint_recalls_list);
        String rows = rows(list);
        assertTrue(rows, rows.contains("Rear Brake Hose"));
        assertTrue(rows, rows.contains("Radio Software Update"));
        // A recall that does not belong to this VIN must not be listed.
        assertFalse(rows, rows.contains("Steering Damper Bracket"));

        AppRun.tap(row(list, "Rear Brake Hose"));
        AppRun.idle();
        String page = texts(main.findViewById(R.id.activity_toolbar_fragment_fragment_container));
        // The detail page shows the status and both recall numbers, and the dealer chosen for the
        // simulated position.
        assertTrue(page, page.contains("INCOMPLETE"));
        assertTrue(page, page.contains("Z04"));
        assertTrue(page, page.contains("22V-118"));
        assertTrue(page, page.contains("Lakeside Jeep of Rochester Hills"));

        tap(main, R.id.txv_vw_schedule_recall_service_dealer__phone_number);
        // The dealer's phone number starts a dial intent; only its action is checked.
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        tap(main, R.id.recall_details_reimb_request_button);
        // The reimbursement button opens a web address; only the scheme is checked.
        assertEquals("https", shadowOf(main).getNextStartedActivity().getData().getScheme());

        // the recall's PDF: the download screen, told which recall
        tap(main, R.id.recall_number_wrapper);
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfDownloadActivity.class.getName(), pdf.getComponent().getClassName());
        // The "recall_number" extra carries the number of the recall shown.
        assertEquals("Z04", pdf.getStringExtra("recall_number"));

        // Back to the recalls list first, because the about row belongs to that list.
        tap(main, R.id.pelvizo_toolbar_left_button_icon);
        tap(main, R.id.fragment_maint_recalls_about);
        page = texts(main.findViewById(R.id.activity_toolbar_fragment_fragment_container));
        assertTrue(page, page.contains("What is a safety recall?"));
    }

    /** Opens the records section and waits for its answers. */
    private static RecyclerView records(MainActivity main) {
        // tap() idles after the tap, so the records list is loaded before it is returned.
        tap(main, R.id.fragment_maintenance_home_records_tab);
        return main.findViewById(R.id.fragment_maint_history_list);
    }

    /**
     * From the records list's current mileage row: Add Record, fill the form, tick the service
     * (none when null), Done. The records list shown then.
     */
    private static RecyclerView addRecord(MainActivity main, RecyclerView list, String odometer, String description, String service) {
        // The add button lives in the current mileage row, so the row holding a shown button is
        // found first.
        AppRun.tap(row(list, R.id.list_item_type_current_add_item_button).findViewById(R.id.list_item_type_current_add_item_button));
        AppRun.idle();
        ((TextView) main.findViewById(R.id.fragment_maint_history_add_edit_odometer)).setText(odometer);
        ((TextView) main.findViewById(R.id.fragment_maint_history_add_edit_description)).setText(description);
        ((TextView) main.findViewById(R.id.fragment_maint_history_add_edit_provider)).setText("Quick Lube");
        ((TextView) main.findViewById(R.id.fragment_maint_history_add_edit_location)).setText("Pontiac, MI");
        if (service != null) {
            ViewGroup categories = main.findViewById(R.id.fragment_maint_history_add_edit_categories_container);
            for (int i = 0; i < categories.getChildCount(); i++) {
                // The match is on a substring of the row's texts, so every category row containing
                // the service name is tapped.
                if (texts(categories.getChildAt(i)).contains(service)) {
                    AppRun.tap(categories.getChildAt(i));
                }
            }
        }
        // Done saves the record, or raises the refusal when no category is ticked.
        tap(main, R.id.pelvizo_toolbar_right_button_text);
        return main.findViewById(R.id.fragment_maint_history_list);
    }

    /** Taps the item at that index of the list dialog showing. */
    private static void pick(int index) {
        // A list dialog must already be showing, for example the chart picker opened by the
        // selector.
        AppRun.tapItem(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), index);
        AppRun.idle();
    }

    /**
     * Signs in the seed account (garage empty), finds her two vehicles by contact information,
     * picks the one with that VIN and opens the maintenance tab from the bottom bar.
     */
    private static MainActivity maintenance(String vin) {
        // her garage is empty: find her vehicles by her contact information (the profile's)
        Activity addVehicle = AppRun.start(AccountsTest.signIn(AccountsTest.landing(), AccountsTest.JANE, AccountsTest.JANE_PASSWORD));
        // The contact tab uses the profile's details, and saving them searches for the account's
        // vehicles; the found screen comes next.
        tap(addVehicle, R.id.garage_add_contact_tab);
        tap(addVehicle, R.id.update_account_information_save_button);
        Activity found = AppRun.next(addVehicle);
        PeekViewPager cards = AppRun.find(found.getWindow().getDecorView(), PeekViewPager.class);
        for (int i = 0; i < cards.getChildCount(); i++) {
            // Cards are matched by the model name shown on them, and each matching card is tapped
            // to select it.
            if (texts(cards.getChildAt(i)).contains(WRANGLER.equals(vin) ? "Wrangler" : "Grand Cherokee")) {
                AppRun.tap(cards.getChildAt(i).findViewById(R.id.garage_cardview));
                AppRun.idle();
            }
        }
        tap(found, R.id.garage_vehicle_done);
        MainActivity main = (MainActivity) AppRun.next(found);
        // Tab 2 of the bottom bar is the maintenance tab.
        AppRun.tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(2));
        AppRun.idle();
        UserManagerInterface user = PelvizoApp.getInstance().getCurrentUser();
        // The selected vehicle must be the one asked for, and both vehicles must now be in the
        // garage.
        assertEquals(vin, user.getCurrentVehicle().getVIN());
        assertTrue("the other vehicle discovered", user.getGarage().containsKey(WRANGLER) && user.getGarage().containsKey(GRAND_CHEROKEE));
        return main;
    }

    private static void tap(Activity activity, int id) {
        // Every tap is followed by an idle, so handlers and posted work finish before the next
        // read.
        AppRun.tap(activity.findViewById(id));
        AppRun.idle();
    }

    /** The texts of every row of the list, scrolling through it, one row a paragraph. */
    private static String rows(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        // The loop uses the adapter's item count, not the child count, so rows that are not laid
        // out are scrolled in and included.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.append(texts(rowAt(list, i))).append('\n');
        }
        return out.toString();
    }

    /** The first row showing that text. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        // On failure the message lists every row's texts, so a missing label can be seen against
        // what is actually shown.
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    /** The first row holding a visible view with that id. */
    private static View row(RecyclerView list, int id) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = rowAt(list, i);
            View view = row.findViewById(id);
            // isShown also requires every ancestor to be visible, so a button hidden in a row that
            // is otherwise on screen does not count.
            if (view != null && view.isShown()) {
                return row;
            }
        }
        throw new AssertionError("no row with " + id + " in\n" + rows(list));
    }

    private static View rowAt(RecyclerView list, int position) {
        // Scroll first, then idle, because findViewHolderForAdapterPosition returns null for a
        // position that has not been laid out.
        list.scrollToPosition(position);
        AppRun.idleFor(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A null holder fails here with the position, rather than as a NullPointerException later.
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /** The texts the visible views show, one a line. */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // An invisible or gone view and its whole subtree are skipped, so hidden text never
        // satisfies a contains check.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add nothing, so no blank lines appear between texts.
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
