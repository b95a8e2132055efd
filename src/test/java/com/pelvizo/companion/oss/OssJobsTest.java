/*
 * Drives the app's service-booking flow end to end under Robolectric, tapping views as a user
 * would and checking both the screens and the saved "oss" store. Each test signs in with a
 * preferred dealer written into the "vadb" store, then walks vehicle selection, email
 * confirmation, services, date and time, and the review. The static helpers chain these steps in a
 * fixed order and are shared with OssMoreTabTest. Every tap is followed by AppRun.idle so queued
 * work and dialogs settle before the next lookup, and the dialog helpers act on the latest dialog,
 * so they must run right after the tap that opens it.
 */
package com.pelvizo.companion.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.fiat.companion.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.dashboard.DashboardJobsTest;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OssJobsTest {

    /**
     * Selecting this garage vehicle goes straight to the contact details page, which bookVehicle
     * relies on.
     */
    private static final String VIN = "1C4HJXEG0KW123456";
    /** John Smith's vehicle at the dealer (oss-seed.json). */
    private static final String OTHERS_VIN = "1C4PJMCX0JD345678";
    /**
     * Must match the details screen's VIN label exactly, prefix included.
     */
    private static final String VIN_TEXT = "VIN: " + VIN;
    /** The dealer's address as the appointment shows it: its zip has five digits and no dash. */
    private static final String DEALER_ADDRESS = "2000 N Opdyke Rd\nAuburn Hills, MI 48326";

    /**
     * Booking from the dashboard card in YourDealerActivity, then again from the More tab: the review
     * shows both services and the totals, and the first booking's time is not offered again.
     */
    @Test
    public void dealerBooksTwoAppointmentsAtDifferentTimes() {
        MainActivity main = signIn(VIN);
        // The card shows this text only while the store holds no appointment, so each test starts
        // from an empty booking list.
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        // Accepts the preferred dealer that signIn stored before any vehicle is chosen.
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        bookVehicle(dealer, VIN);
        Activity details = AppRun.next(dealer);
        assertEquals("We sent a confirmation email to jane.doe@example.com.", text(details, R.id.apptdetails_confirmation_message));
        // Kept so the second booking can be shown to land on a different slot.
        String first = text(details, R.id.apptdetails_date_and_time);
        // waitAtSeven stops on the first day whose first free slot is 7:00 AM, so only the date
        // part varies.
        assertTrue(first.endsWith(" 7:00 AM"));
        assertEquals(DEALER_ADDRESS, text(details, R.id.apptdetails_dealer_address));
        seen(details, "Battery test and replacement");

        // back on the dashboard; the More tab's dealer books the next free time
        click(details, R.id.pelvizo_toolbar_right_button_text);
        // The toolbar button finishes the details page, and leave also pops any finished pages
        // beneath it before returning the dashboard.
        assertEquals(main, leave(details));
        OssMoreTabTest.openScheduling(main);
        bookVehicle(main, VIN);
        details = AppRun.next(main);
        // The first 7:00 AM slot is now taken, so waitAtSeven has to settle on a later day.
        assertNotEquals(first, text(details, R.id.apptdetails_date_and_time));
        // Both bookings are kept side by side in the store; the second does not replace the first.
        assertEquals(2, appointments(main).size());
    }

    /** The dashboard card opens the booked appointment; cancelling it frees its time. */
    @Test
    public void cardOpensTheAppointmentAndCancelFreesItsTime() {
        MainActivity main = signIn(VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        bookVehicle(dealer, VIN);
        Activity booked = AppRun.next(dealer);
        click(booked, R.id.pelvizo_toolbar_right_button_text);
        assertEquals(main, leave(booked));

        // the device has a calendar app that takes events
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        // Registers a handler for the calendar insert intent, so the sync button finds an app to
        // start instead of failing to resolve.
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "com.example.calendar";
        calendarApp.activityInfo.name = "Insert";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(insert, calendarApp);

        // back on the dashboard, its card shows the appointment and opens it
        clickText(main, "07:00 AM");
        Activity details = AppRun.next(main);
        assertEquals(VIN_TEXT, text(details, R.id.apptdetails_vehicle_vin));
        // Consumes the permission request the page starts on opening, so the next started activity
        // is the calendar intent.
        shadowOf(details).getNextStartedActivity(); // the location permission request
        click(details, R.id.apptdetails_sync_to_calendar_button);
        Intent calendar = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("Auburn Hills Chrysler Jeep Dodge Ram"));
        assertEquals(DEALER_ADDRESS, calendar.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        click(details, R.id.apptdetails_directions_button);
        // The directions intent carries the dealer's coordinates and driving mode in its data
        // string.
        assertEquals("https://maps.google.com/maps?daddr=42.6811,-83.2345&mode=driving",
                shadowOf(details).getNextStartedActivity().getDataString());

        click(details, R.id.apptdetails_cancel_button);
        // Cancelling asks for confirmation, then shows a second dialog that also needs its
        // positive button.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        // The details page reports a cancelled result as it finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
        // The cancelled appointment is removed from the store, which frees its time.
        assertEquals(0, appointments(main).size());
    }

    /** An account whose profile has no name: the contact page names no "null" owner. */
    @Test
    public void aProfileWithoutANameLeavesTheOwnerBlank() {
        // Edits the stored account before sign-in, so the app reads a profile with neither name
        // field.
        JsonObject vadb = JsonStore.load(RuntimeEnvironment.getApplication(), "vadb");
        JsonObject profile = vadb.getAsJsonObject("accounts").getAsJsonObject(AccountsTest.JANE).getAsJsonObject("profile");
        profile.remove("firstName");
        profile.remove("lastName");
        JsonStore.save(RuntimeEnvironment.getApplication(), "vadb", vadb);
        // signIn loads the same store again and adds only the dealer, keeping the names removed.
        MainActivity main = signIn(VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        clickText(dealer, VIN);
        // the dealer knows her by email only
        type(dealer, R.id.oss_non_valid_account_email_edittext, AccountsTest.JANE);
        click(dealer, R.id.oss_non_valid_account_submit_btn);
        String owner = text(dealer, R.id.txv_frg_oss_vehicle_contact_info_owner_name);
        // The failing value is passed as the message, so an unexpected owner text shows in the
        // report.
        assertFalse(owner, owner.contains("null"));
    }

    /**
     * The vehicle is another customer's at the dealer, so the dealer asks to confirm the
     * hinted email; three wrong answers lead to the dealer's contact card.
     */
    @Test
    public void threeWrongAnswersLeadToTheDealerCard() {
        MainActivity main = signIn(OTHERS_VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        clickText(dealer, OTHERS_VIN);
        // The hint masks the address on record except its first character and domain.
        assertEquals("j***@example.com", text(dealer, R.id.oss_non_valid_account_hidden_email));

        // The first two wrong answers each raise a dialog that must be dismissed; the third opens
        // the dealer's card without one.
        for (int attempt = 1; attempt <= 3; attempt++) {
            type(dealer, R.id.oss_non_valid_account_email_edittext, "jane.doe@example.com");
            click(dealer, R.id.oss_non_valid_account_submit_btn);
            if (attempt < 3) {
                dialogButton(DialogInterface.BUTTON_POSITIVE);
            }
        }
        // The contact card shows the dealer's street line and phone, as on the invalid-VIN screen.
        assertEquals("2000 N Opdyke Rd", text(dealer, R.id.oss_non_valid_vin_address_line_1));
        assertEquals("(248) 555-0100", text(dealer, R.id.oss_non_valid_vin_phone_number));
        seen(dealer, "Retry");
    }

    /** The right answer to the hinted email lets the booking go on with that customer. */
    @Test
    public void theRightAnswerGoesOnToTheContactDetails() {
        MainActivity main = signIn(OTHERS_VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        clickText(dealer, OTHERS_VIN);
        // The address matching the masked hint passes on the first try, with no dialog.
        type(dealer, R.id.oss_non_valid_account_email_edittext, "john.smith@example.com");
        click(dealer, R.id.oss_non_valid_account_submit_btn);
        click(dealer, R.id.btn_frg_oss_vehicle_contact_info_continue);
        // Reaching the services page shows the contact step accepted the other customer.
        assertTrue(dealer.findViewById(R.id.btn_frg_oss_service_repair_add_maint_repair).isShown());
    }

    /**
     * In the host that shows the booking pages, from vehicle selection (the garage vehicle) to Book
     * now: its mileage, a brake and a battery repair, waiting at the dealership at 7:00 AM on the
     * first day whose first free time that is (today's may have passed). The review shows both
     * repairs and the totals.
     */
    public static void bookVehicle(Activity dealer, String vin) {
        chooseServices(dealer, vin);
        // The estimate totals the brake and battery repairs chosen in chooseServices.
        assertEquals("$429.19", text(dealer, R.id.txv_oss_service_repair_estimate_total));
        click(dealer, R.id.btn_frg_oss_service_repair_contiue);
        waitAtSeven(dealer);
        seen(dealer, "Battery test and replacement");
        seen(dealer, "$429.19");
        click(dealer, R.id.btn_frg_oss_book_appt_book_now);
        // peek, not get, leaves the started details page for the caller's AppRun.next to take.
        assertTrue(dealer.getClass().getSimpleName() + " left for the details", shadowOf(dealer).peekNextStartedActivity() != null);
    }

    /** From vehicle selection (the garage vehicle) to the services page with a brake and a battery repair. */
    static void chooseServices(Activity dealer, String vin) {
        clickText(dealer, vin);
        click(dealer, R.id.btn_frg_oss_vehicle_contact_info_continue);
        click(dealer, R.id.btn_frg_oss_service_repair_add_maint_repair);
        Activity services = AppRun.next(dealer);
        // Tapping group 0 expands it, so its service rows exist before they are looked up by text.
        AppRun.tapItem((ExpandableListView) services.findViewById(R.id.activity_oss_expandable_listView), 0);
        AppRun.idle();
        // Each repair's checkbox sits in the row holding its name, reached by climbing parents in
        // clickInRow.
        clickInRow(services, "Brake inspection and pad replacement", R.id.activity_oss_list_item_checkbox);
        clickInRow(services, "Battery test and replacement", R.id.activity_oss_list_item_checkbox);
        click(services, R.id.activity_oss_service_done_button);
        // Done finishes the services page, and going back must return the booking host.
        assertEquals(dealer, AppRun.back(services));
    }

    /** Waiting at the dealership at 7:00 AM on the first day whose first free time that is, up to the review. */
    static void waitAtSeven(Activity dealer) {
        // The preference has to be set before dates and times are offered.
        pick(dealer, R.id.edt_frg_oss_date_time_appointment_preference, "Wait at the dealership");
        // No upper bound: days are tried in order from index 0 until one offers 7:00 AM first.
        for (int day = 0; ; day++) {
            pick(dealer, R.id.edt_frg_oss_date_time_date_selector, day);
            click(dealer, R.id.edt_frg_oss_date_time_time_selector);
            ListView times = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Only the first slot is checked, so the chosen time is always that day's earliest
            // free one.
            if ("7:00 AM".equals(String.valueOf(times.getAdapter().getItem(0)))) {
                AppRun.tapItem(times, 0);
                AppRun.idle();
                break;
            }
            // Dismisses the time list so the next pass can reopen the date selector.
            dialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
        click(dealer, R.id.btn_frg_oss_date_time_continue);
    }

    public static void dialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails instead of tapping a dialog that was already dismissed and is still the latest
        // one.
        assertTrue(dialog.isShowing());
        AppRun.tap(dialog.getButton(which));
        AppRun.idle();
    }

    public static JsonArray appointments(Activity activity) {
        // Reads the saved store afresh on each call, so it reflects what the app has written so
        // far.
        return JsonStore.load(activity, "oss").getAsJsonArray("appointments");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Jane signed in from the launcher, with the vehicle added on the add-vehicle screen and 60112
     * as the preferred dealer that her account keeps.
     */
    public static MainActivity signIn(String vin) {
        JsonObject vadb = JsonStore.load(RuntimeEnvironment.getApplication(), "vadb");
        // Dealer code 60112 at location 001 becomes the account's preferred dealer before the
        // shared sign-in runs.
        JsonObject dealer = new JsonObject();
        dealer.addProperty("code", "60112");
        dealer.addProperty("location", "001");
        vadb.getAsJsonObject("accounts").getAsJsonObject(AccountsTest.JANE).add("dealer", dealer);
        // Saved before signing in so the app reads the dealer when the account loads.
        JsonStore.save(RuntimeEnvironment.getApplication(), "vadb", vadb);
        return DashboardJobsTest.signIn(vin);
    }

    /** Taps the view with this id, as a person does. */
    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // The message names the id's resource entry and the activity, so a missing view is easy to
        // trace.
        assertNotNull(activity.getResources().getResourceEntryName(id) + " on " + activity.getClass().getSimpleName(), view);
        AppRun.tap(view);
        AppRun.idle();
    }

    /** Taps the field, as a person does before typing, and types the text. */
    static void type(Activity activity, int id, String text) {
        // The tap runs first so any handler on the field fires before the text is set.
        click(activity, id);
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Opens the list of the field with this id and picks the item with this label (or at this index). */
    public static String pick(Activity activity, int id, String label) {
        click(activity, id);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared by their string form, so adapters holding non-String objects
            // still match their labels.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                AppRun.tapItem(list, i);
                AppRun.idle();
                return label;
            }
        }
        // Reached only when no item matched; the dialog stays open.
        throw new AssertionError(label + " not offered");
    }

    /**
     * The index variant returns the label it tapped, so callers learn which item was chosen.
     */
    public static String pick(Activity activity, int id, int index) {
        click(activity, id);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String item = String.valueOf(list.getAdapter().getItem(index));
        AppRun.tapItem(list, index);
        AppRun.idle();
        return item;
    }

    /** Taps the view with this id in the row that shows the text. */
    private static void clickInRow(Activity activity, String text, int id) {
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", row);
        // Climbs from the text view until an ancestor contains the target id.
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        AppRun.tap(row.findViewById(id));
        AppRun.idle();
    }

    /** Taps the shown text, or the nearest view holding it that takes taps. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", view);
        // Stops at the first clickable ancestor, or at the root when none is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        AppRun.tap(view);
        AppRun.idle();
    }

    /** The text is on the screen once its scrolling parents bring it in, as a person scrolls to it. */
    static void seen(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", view);
        // Asking with immediate set scrolls the parents straight to the view, the way a user would
        // scroll.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        // A short idle lets the scroll and layout settle before visibility is measured.
        AppRun.idleFor(100);
        Rect visible = new Rect();
        View root = view.getRootView();
        // The full-width check fails when the view is clipped at either side.
        assertTrue(text + " lies on the screen", view.getGlobalVisibleRect(visible)
                && visible.intersect(0, 0, root.getWidth(), root.getHeight()) && visible.width() == view.getWidth());
    }

    /** Leaves an activity that finished, and the ones under it that finished too; returns the one shown then. */
    static Activity leave(Activity finished) {
        Activity shown = AppRun.back(finished);
        // A page that finished on tap can leave finished pages under it, so backing continues
        // until one is still live.
        while (shown.isFinishing()) {
            shown = AppRun.back(shown);
        }
        return shown;
    }

    /**
     * Depth-first, in child order, returning the first match and skipping hidden subtrees so
     * off-screen copies are never found.
     */
    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // contentEquals compares styled text by its characters too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
