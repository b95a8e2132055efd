package com.pelvizo.companion.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.fiat.companion.R;
import com.google.gson.JsonArray;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.util.NavigationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OssJobsTest {

    private static final String VIN = "1C4HJXEG0KW123456";
    /** John Smith's vehicle at the dealer (oss-seed.json). */
    private static final String OTHERS_VIN = "1C4PJMCX0JD345678";
    private static final String VIN_TEXT = "VIN: " + VIN;

    /** J45 in YourDealerActivity: two bookings; the first one's time is no longer offered to the second. */
    @Test
    public void dealerBooksTwoAppointmentsAtDifferentTimes() {
        MainActivity main = signIn(VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity details = book(AppRun.next(main));
        assertEquals("We sent a confirmation email to jane.doe@example.com.", text(details, R.id.apptdetails_confirmation_message));
        assertTrue(text(details, R.id.apptdetails_date_and_time).endsWith(" 7:00 AM"));
        assertEquals("Brake inspection and pad replacement", text(details, R.id.apptdetails_service_list_name));

        // the dealer's schedule again, as the card opens it without an appointment
        Activity again = AppRun.start(new Intent(main, YourDealerActivity.class).putExtra("fragment_type", 0));
        details = book(again);
        assertTrue(text(details, R.id.apptdetails_date_and_time).endsWith(" 7:30 AM"));
        assertEquals(2, appointments(main).size());
    }

    /** J47: the dashboard card opens the booked appointment; cancelling it frees its time. */
    @Test
    public void cardOpensTheAppointmentAndCancelFreesItsTime() {
        MainActivity main = signIn(VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity booked = book(AppRun.next(main));
        booked.findViewById(R.id.pelvizo_toolbar_right_button_text).performClick();
        assertTrue(booked.isFinishing());

        // back on the dashboard, its card shows the appointment and opens it
        NavigationUtil.handleAppEntry(main);
        main = (MainActivity) AppRun.next(main);
        clickText(main, "07:00 AM");
        Activity details = AppRun.next(main);
        assertEquals(VIN_TEXT, text(details, R.id.apptdetails_vehicle_vin));
        shadowOf(details).getNextStartedActivity(); // the location permission request

        // the device's calendar app takes the event
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "com.example.calendar";
        calendarApp.activityInfo.name = "Insert";
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(insert, calendarApp);
        click(details, R.id.apptdetails_sync_to_calendar_button);
        Intent calendar = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertTrue(calendar.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("Auburn Hills Chrysler Jeep Dodge Ram"));
        click(details, R.id.apptdetails_directions_button);
        assertEquals("https://maps.google.com/maps?daddr=42.6811,-83.2345&mode=driving",
                shadowOf(details).getNextStartedActivity().getDataString());

        click(details, R.id.apptdetails_cancel_button);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());
        assertEquals(0, appointments(main).size());
    }

    /**
     * J46: the vehicle is another customer's at the dealer, so the dealer asks to confirm the
     * hinted email; three wrong answers lead to the dealer's contact card.
     */
    @Test
    public void threeWrongAnswersLeadToTheDealerCard() {
        MainActivity main = signIn(OTHERS_VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        clickText(dealer, OTHERS_VIN);
        assertEquals("j***@example.com", text(dealer, R.id.oss_non_valid_account_hidden_email));

        for (int attempt = 1; attempt <= 3; attempt++) {
            ((TextView) dealer.findViewById(R.id.oss_non_valid_account_email_edittext)).setText("jane.doe@example.com");
            click(dealer, R.id.oss_non_valid_account_submit_btn);
            if (attempt < 3) {
                dialogButton(DialogInterface.BUTTON_POSITIVE);
            }
        }
        assertEquals("2000 N Opdyke Rd", text(dealer, R.id.oss_non_valid_vin_address_line_1));
        assertEquals("(248) 555-0100", text(dealer, R.id.oss_non_valid_vin_phone_number));
        assertTrue(dealer.findViewById(R.id.oss_non_valid_vin_tryagain_btn).isShown());
    }

    /** The right answer to the hinted email lets the booking go on with that customer. */
    @Test
    public void theRightAnswerGoesOnToTheContactDetails() {
        MainActivity main = signIn(OTHERS_VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        clickText(dealer, OTHERS_VIN);
        ((TextView) dealer.findViewById(R.id.oss_non_valid_account_email_edittext)).setText("john.smith@example.com");
        click(dealer, R.id.oss_non_valid_account_submit_btn);
        assertTrue(dealer.findViewById(R.id.btn_frg_oss_vehicle_contact_info_continue).isShown());
    }

    /**
     * From the dealer page to the booked appointment's details: the garage vehicle, its mileage, a
     * brake repair, waiting at the dealership on the first day at its first free time.
     */
    private static Activity book(Activity dealer) {
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        bookVehicle(dealer, VIN);
        assertTrue(dealer.isFinishing());
        return AppRun.next(dealer);
    }

    /** In the host that shows the booking pages, from vehicle selection (the garage vehicle) to Book now. */
    public static void bookVehicle(Activity dealer, String vin) {
        clickText(dealer, vin);
        click(dealer, R.id.btn_frg_oss_vehicle_contact_info_continue);
        click(dealer, R.id.btn_frg_oss_service_repair_add_maint_repair);
        Intent request = shadowOf(dealer).peekNextStartedActivityForResult().intent;
        Activity services = AppRun.next(dealer);
        ((ExpandableListView) services.findViewById(R.id.activity_oss_expandable_listView)).expandGroup(0);
        AppRun.idle();
        clickInRow(services, "Brake inspection and pad replacement", R.id.activity_oss_list_item_checkbox);
        click(services, R.id.activity_oss_service_done_button);
        returnResult(dealer, request, services);
        assertEquals("$254.35", text(dealer, R.id.txv_oss_service_repair_estimate_total));
        click(dealer, R.id.btn_frg_oss_service_repair_contiue);
        pick(dealer, R.id.edt_frg_oss_date_time_appointment_preference, "Wait at the dealership");
        pick(dealer, R.id.edt_frg_oss_date_time_date_selector, 0);
        pick(dealer, R.id.edt_frg_oss_date_time_time_selector, 0);
        click(dealer, R.id.btn_frg_oss_date_time_continue);
        click(dealer, R.id.btn_frg_oss_book_appt_book_now);
    }

    public static void dialogButton(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        AppRun.idle();
    }

    public static JsonArray appointments(Activity activity) {
        return JsonStore.load(activity, "oss").getAsJsonArray("appointments");
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Signs in jane.doe through the landing's sign-in, with a vehicle in the garage and 60112 as her dealer. */
    public static MainActivity signIn(String vin) {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(3000);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Intent signInIntent = shadowOf(landing).peekNextStartedActivityForResult().intent;
        Activity signIn = AppRun.next(landing);
        ((TextView) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((TextView) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        assertTrue("sign-in finished", signIn.isFinishing());
        PelvizoUserManager user = (PelvizoUserManager) PelvizoApp.getInstance().getCurrentUser();
        user.addVehicleToGarage("test", vin, null);
        AppRun.idle();
        user.setPreferredDealer("test", new PelvizoDealer("60112", "001"), null);
        AppRun.idle();
        shadowOf(landing).receiveResult(signInIntent, shadowOf(signIn).getResultCode(), null);
        AppRun.idle();
        return (MainActivity) AppRun.next(landing);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", view.isShown());
        view.performClick();
        AppRun.idle();
    }

    /** Opens the list of the field with this id and picks the item with this label (or at this index). */
    public static String pick(Activity activity, int id, String label) {
        click(activity, id);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                AppRun.idle();
                return label;
            }
        }
        throw new AssertionError(label + " not offered");
    }

    public static String pick(Activity activity, int id, int index) {
        click(activity, id);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String item = String.valueOf(list.getAdapter().getItem(index));
        list.performItemClick(null, index, index);
        AppRun.idle();
        return item;
    }

    /** Clicks the view with this id in the row that shows the text. */
    private static void clickInRow(Activity activity, String text, int id) {
        View row = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", row);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(id).performClick();
        AppRun.idle();
    }

    /** Hands the finished activity's result back to the one that started it for a result. */
    private static void returnResult(Activity to, Intent request, Activity finished) {
        assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppRun.idle();
    }

    /** Clicks the shown text, or the nearest clickable view holding it. */
    public static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " shown", view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        AppRun.idle();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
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
