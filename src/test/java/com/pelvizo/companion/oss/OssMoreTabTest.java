/*
 * Books through the More tab's dealer entry instead of the dashboard card, reusing OssJobsTest's
 * helpers and its checks on the saved "oss" store. openScheduling grants location, opens a
 * navigation bar tab, picks the dealer and its schedule button, and the booking pages then live
 * inside MainActivity itself, so the helpers receive main as the host. The tests cover moving a
 * booking, VIN input mistakes, and a repair note surviving the removal of another repair.
 */
package com.pelvizo.companion.oss;

import static com.pelvizo.companion.oss.OssJobsTest.appointments;
import static com.pelvizo.companion.oss.OssJobsTest.bookVehicle;
import static com.pelvizo.companion.oss.OssJobsTest.click;
import static com.pelvizo.companion.oss.OssJobsTest.clickText;
import static com.pelvizo.companion.oss.OssJobsTest.pick;
import static com.pelvizo.companion.oss.OssJobsTest.signIn;
import static com.pelvizo.companion.oss.OssJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fiat.companion.R;
import com.google.gson.JsonArray;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.features.dashboard.oss.OssNonValidVINFragment;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online service scheduling in the More tab (OssTabManagerNew with the plain Oss* pages). */
@RunWith(RobolectricTestRunner.class)
public class OssMoreTabTest {

    private static final String VIN = "1C4HJXEG0KW123456";
    /** A 2024 Wrangler, newer than the dealer's service catalogue (oss.json). */
    private static final String UNKNOWN_TO_DEALER = "1C4HJXEGXRW654321";

    /** The booked appointment's edit reopens the flow with it and ends in an update to another time. */
    @Test
    public void editMovesTheAppointmentToAnotherTime() {
        MainActivity main = signIn(VIN);
        Activity details = bookInMoreTab(main);
        String booked = scheduledTime(main);
        // Edit finishes the details page and starts a new booking host preloaded with the
        // appointment.
        click(details, R.id.apptdetails_edit_button);
        assertTrue(details.isFinishing());
        Activity edit = AppRun.next(details);
        click(edit, R.id.btn_frg_oss_vehicle_contact_info_continue);
        click(edit, R.id.btn_frg_oss_service_repair_contiue);
        // Index 1 is the day's second slot, which the details then show as 7:30 AM.
        pick(edit, R.id.edt_frg_oss_date_time_time_selector, 1);
        click(edit, R.id.btn_frg_oss_date_time_continue);
        click(edit, R.id.btn_frg_oss_book_appt_book_now);
        details = AppRun.next(edit);
        assertTrue(text(details, R.id.apptdetails_date_and_time).endsWith(" 7:30 AM"));
        // The edit updates the stored appointment in place rather than adding a second.
        assertEquals(1, appointments(main).size());
        assertNotEquals(booked, scheduledTime(main));
    }

    /**
     * Harmless mistakes: a typed VIN one character short can't be looked up; a garage vehicle
     * the dealer can't match leads to the invalid-VIN screen with the dealer's contact card.
     */
    @Test
    public void shortVinWaitsAndAVinTheDealerCantMatchShowsTheInvalidVinScreen() {
        MainActivity main = signIn(UNKNOWN_TO_DEALER);
        openScheduling(main);
        // Fifteen characters, one short of a VIN, so the look-up button must stay disabled.
        OssJobsTest.type(main, R.id.edt_frg_oss_select_vehicle_vin, VIN.substring(1));
        assertFalse(main.findViewById(R.id.btn_frg_oss_select_vehicle_garage_look_up_vin).isEnabled());
        clickText(main, UNKNOWN_TO_DEALER);
        // The invalid-VIN page is identified by its fragment tag in the main activity.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("oss_fragment_tag_non_valid_vin")
                instanceof OssNonValidVINFragment);
        assertEquals("2000 N Opdyke Rd", text(main, R.id.oss_non_valid_vin_address_line_1));
        assertEquals("(248) 555-0100", text(main, R.id.oss_non_valid_vin_phone_number));
    }

    /** A note typed on a repair after the repair above it is removed is booked with that repair. */
    @Test
    public void aNoteStaysWithItsRepairAfterAnotherIsRemoved() {
        MainActivity main = signIn(VIN);
        openScheduling(main);
        OssJobsTest.chooseServices(main, VIN);
        ViewGroup rows = main.findViewById(R.id.ll_frg_oss_service_repair_detail_container);
        // Removes the first row, the brake repair, so the battery row moves up to index 0.
        AppRun.tap(rows.getChildAt(0).findViewById(R.id.oss_selected_item_trash_can));
        AppRun.idle();
        View battery = rows.getChildAt(0);
        // Tapping add-notes brings up the row's note field before text is set.
        AppRun.tap(battery.findViewById(R.id.oss_selected_item_add_notes_tv));
        ((EditText) battery.findViewById(R.id.oss_selected_item_edittext)).setText("Slow to start when cold");
        click(main, R.id.btn_frg_oss_service_repair_contiue);
        OssJobsTest.waitAtSeven(main);
        click(main, R.id.btn_frg_oss_book_appt_book_now);
        // Each stored appointment keeps its chosen repairs under info, services, repairs.
        JsonArray repairs = appointments(main).get(0).getAsJsonObject().getAsJsonObject("info")
                .getAsJsonObject("services").getAsJsonArray("repairs");
        assertEquals(1, repairs.size());
        assertEquals("Battery test and replacement", repairs.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Slow to start when cold", repairs.get(0).getAsJsonObject().get("comment").getAsString());
    }

    /** The My Dealer row of the More tab, with location granted, up to the booked appointment's details. */
    private static Activity bookInMoreTab(MainActivity main) {
        openScheduling(main);
        bookVehicle(main, VIN);
        return AppRun.next(main);
    }

    /** The More tab's My Dealer row (location granted) -> the dealer's details -> schedule service. */
    static void openScheduling(MainActivity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Tab 6 of the navigation bar is the More tab.
        AppRun.tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(6));
        AppRun.idle();
        clickText(main, "Auburn Hills Chrysler Jeep Dodge Ram");
        click(main, R.id.dealer_detail_schedule_button);
    }

    private static String scheduledTime(Activity activity) {
        // toString keeps the JSON form of the value, which is enough for comparing before and
        // after an edit.
        return appointments(activity).get(0).getAsJsonObject().getAsJsonObject("info").get("scheduledTime").toString();
    }
}
