/*
 * A parameterized walk through Bluetooth pairing, one run per row. Each row supplies a VIN, the
 * vehicle label the vehicle step should show, the head unit to pick (null when only one is
 * offered), the phone maker, model and OS, and two fragments expected among the instructions. The
 * test goes from the dashboard card through the vehicle, head unit and phone steps, then checks
 * the instructions, features and help tabs and the body of the shared email. The static helpers
 * are shared with BluetoothPairingMistakesTest: they tap only views that are shown, pick selector
 * items by their text and read started activities from the Robolectric shadow.
 */
package com.pelvizo.companion.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.dashboard.DashboardJobsTest;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingInstructionsActivity;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingSelectDifferentVehicleActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.knowledge.KnowledgeCenterTest;
import com.pelvizo.companion.views.CallToActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * Bluetooth pairing from the launcher for two vehicles of different brands: Jane signs in with the vehicle, opens
 * the dashboard's Bluetooth card, picks the head unit and her phone, reads the pairing steps and the
 * features, and emails them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class BluetoothPairingTest {

    /**
     * The name pattern {1} uses each row's vehicle label as the run's display name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> vehicles() {
        return Arrays.asList(new Object[][]{
                // two head units to choose from, no rear seat unit
                {"1C4HJXEG0KW123456", "2019 Jeep Wrangler", "Uconnect 4 with 7-inch Display", "Apple", "iPhone 12", "17.2",
                        "1.\nPress the Phone button on the touchscreen of the Uconnect 4 with 7-inch Display.",
                        "1.\nOn the Apple iPhone 12, open Settings, then Bluetooth, and turn Bluetooth on."},
                // one head unit (chosen for her) and the rear seat screens
                {"2C4RC1BGXMR456789", "2021 Chrysler Pacifica", null, "Samsung", "Galaxy S21", "13",
                        "1.\nPress the Phone button on the touchscreen of the Uconnect 4C NAV with 8.4-inch Display.",
                        "Phone Mirroring\nVehicle Step 1\n1.\nOn the rear screen of the Uconnect Theater, press Settings."},
        });
    }

    /**
     * Constructor arguments in row order: system may be null, systemStep is the first vehicle step
     * and otherStep is a further fragment the instructions must contain.
     */
    private final String vin;
    private final String vehicle;
    private final String system;
    private final String maker;
    private final String phone;
    private final String software;
    private final String systemStep;
    private final String otherStep;

    public BluetoothPairingTest(String vin, String vehicle, String system, String maker, String phone, String software,
                                String systemStep, String otherStep) {
        this.vin = vin;
        this.vehicle = vehicle;
        this.system = system;
        this.maker = maker;
        this.phone = phone;
        this.software = software;
        this.systemStep = systemStep;
        this.otherStep = otherStep;
    }

    /** Card -> her vehicle, recognised -> system -> phone -> instructions, features, help -> the steps by email. */
    @Test
    public void pairingStepsShownAndEmailed() {
        MainActivity main = vehicleStep(vin);
        // A recognised VIN must not open the chooser; opened() also consumes everything started so
        // far.
        assertFalse("the vehicle chooser opened", opened(main, BluetoothPairingSelectDifferentVehicleActivity.class));
        assertTrue(KnowledgeCenterTest.texts(main), KnowledgeCenterTest.texts(main).contains(vehicle + "\n"));
        click(main, R.id.bt_pair_next_button);
        // With a single head unit the app chooses it, so the row passes null and only Next is
        // pressed.
        if (system != null) {
            clickSystem(main, system);
        }
        click(main, R.id.bt_pair_next_button);

        // Preset from the network operator name that vehicleStep gives the telephony shadow.
        assertEquals("Verizon", selected(main, R.id.uconnect_pair_phone_pick_carrier));
        pick(main, R.id.uconnect_pair_phone_pick_brand, maker);
        pick(main, R.id.uconnect_pair_phone_pick_model, phone);
        pick(main, R.id.uconnect_pair_phone_pick_os, software);
        click(main, R.id.bt_pair_done_button);
        Activity instructions = AppRun.next(main);
        assertTrue(instructions instanceof BluetoothPairingInstructionsActivity);

        String steps = KnowledgeCenterTest.texts(instructions);
        // The first vehicle step must follow the section headings directly, with no other text
        // between them.
        assertTrue(steps, steps.contains("Bluetooth Pairing\nVehicle Step 1\n" + systemStep));
        assertTrue(steps, steps.contains(otherStep));

        click(instructions, R.id.activity_bt_pairing_instructions_features_tab);
        String features = KnowledgeCenterTest.texts(instructions);
        assertTrue(features, features.contains("Phone Calls\nMake and receive hands-free calls\n"));

        click(instructions, R.id.activity_bt_pairing_instructions_help_tab);
        assertTrue(KnowledgeCenterTest.texts(instructions).contains("Connected Services Care\n1-800-555-0150\n"));
        // Back on the features tab before sharing, so the share button found by mailBody is the
        // one shown there.
        click(instructions, R.id.activity_bt_pairing_instructions_features_tab);

        String body = mailBody(instructions);
        assertTrue(body, body.startsWith("Hi Jane,"));
        // The mail puts each numbered step on one line: "1.\nPress the Phone button…" becomes "1.
        // Press the Phone button…".
        assertTrue(body, body.contains(systemStep.replace(".\n", ". ")));
        assertTrue(body, body.contains("[X] Make and receive hands-free calls"));
    }

    // ---- helpers ----

    /**
     * From the launcher: Jane signs in with the vehicle, on a phone of the Verizon network; the
     * dashboard's Bluetooth card -> Get Started -> the vehicle step, which shows her vehicle when
     * the pairing service knows it, else opens the vehicle chooser.
     */
    static MainActivity vehicleStep(String vin) {
        MainActivity main = DashboardJobsTest.signIn(vin);
        // Set before the phone step is reached, so the carrier selector can be prefilled from it.
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Verizon");
        DashboardJobsTest.clickCard(main, "BLUETOOTH PAIRING");
        click(main, R.id.btn_dashboard_frg_bluetooth_pairing_get_started);
        return main;
    }

    /** In the vehicle chooser: picks the brand, year and model ("2019 Dodge Durango"), Done -> back to the vehicle step. */
    static void chooseVehicle(Activity chooser, int brandIcon, String vehicle) {
        click(chooser, brandIcon);
        // The year is the first four characters and the model is the last word: a label such as
        // "2019 Make Model" gives "2019" and "Model", so a model name of several words would not
        // be found.
        pick(chooser, R.id.uconnect_pair_pick_year, vehicle.substring(0, 4));
        pick(chooser, R.id.uconnect_pair_pick_model, vehicle.substring(vehicle.lastIndexOf(' ') + 1));
        click(chooser, R.id.uconnect_pair_pick_finish_btn);
        // Returns to the vehicle step, which must now show the chosen label.
        Activity step = AppRun.back(chooser);
        assertTrue(KnowledgeCenterTest.texts(step), KnowledgeCenterTest.texts(step).contains(vehicle + "\n"));
    }

    /** Whether the activity started one of that class (reading all it started so far). */
    static boolean opened(Activity activity, Class<?> type) {
        boolean found = false;
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            // |= keeps the loop running after a match so every started intent is consumed; intents
            // without a component are skipped rather than dereferenced.
            found |= started.getComponent() != null && started.getComponent().getClassName().equals(type.getName());
        }
        return found;
    }

    /** The mail that sharing the instructions hands to the mail app, as the user would see it. */
    static String mailBody(Activity instructions) {
        // The shown call-to-action button shares the instructions; idle() lets the share intent be
        // started before it is read.
        AppRun.tap(KnowledgeCenterTest.visible(instructions, CallToActionButton.class));
        AppRun.idle();
        Intent mail = shadowOf(instructions).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("Your bluetooth pairing instructions", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text extra is read as a CharSequence and converted, so styled text comes back as its
        // plain characters.
        return mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
    }

    /** Taps the shown view of that id. */
    static void click(Activity activity, int id) {
        // Searches shown views only, so a view that exists but is hidden fails with its resource
        // entry name, e.g. "bt_pair_next_button is not shown".
        View view = KnowledgeCenterTest.visibleById(activity.getWindow().getDecorView(), id);
        if (view == null) {
            throw new AssertionError(activity.getResources().getResourceEntryName(id) + " is not shown");
        }
        AppRun.tap(view);
        AppRun.idle();
    }

    /** Picks the head unit row by its name. */
    static void clickSystem(Activity activity, String name) {
        View list = KnowledgeCenterTest.visibleById(activity.getWindow().getDecorView(), R.id.bt_pair_select_system_systems_container);
        // Only direct children of the container count as rows, and each row's name must equal the
        // given name exactly.
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) list).getChildAt(i);
            if (((TextView) row.findViewById(R.id.list_item_bt_pairing_system_name)).getText().toString().equals(name)) {
                // No idle() follows this tap, unlike click; callers press Next afterwards, and
                // that click idles.
                AppRun.tap(row);
                return;
            }
        }
        throw new AssertionError("no head unit " + name);
    }

    /** Opens the selector's list and picks the item. */
    static void pick(Activity activity, int selector, String item) {
        click(activity, selector);
        // Clicking the selector opens a list dialog, which must be the latest dialog and an
        // androidx AlertDialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared through String.valueOf, so the adapter's objects match by their
            // toString text.
            if (item.equals(String.valueOf(items.getItem(i)))) {
                AppRun.tapItem(list, i);
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no " + item);
    }

    /** The choice a selector shows. */
    static String selected(Activity activity, int selector) {
        View view = KnowledgeCenterTest.visibleById(activity.getWindow().getDecorView(), selector);
        // The selector must be an UnbrandedEditTextSelector; its text field holds the current
        // choice.
        return ((com.pelvizo.companion.views.UnbrandedEditTextSelector) view).getEditText().getText().toString();
    }
}
