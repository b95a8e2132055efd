/*
 * Walks the pairing flow for a VIN the pairing service does not recognise, pressing Done or Next
 * at each step before the needed choice is made and checking that only a message appears. After
 * the vehicle, head unit and phone are chosen by hand, it checks the pairing steps, the message
 * that no mirroring instructions exist, and which features the emailed body marks as supported.
 */
package com.pelvizo.companion.bluetooth;

import static com.pelvizo.companion.bluetooth.BluetoothPairingTest.click;
import static com.pelvizo.companion.bluetooth.BluetoothPairingTest.clickSystem;
import static com.pelvizo.companion.bluetooth.BluetoothPairingTest.opened;
import static com.pelvizo.companion.bluetooth.BluetoothPairingTest.pick;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.features.knowledgecenter.bluetoothpairing.BluetoothPairingInstructionsActivity;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.knowledge.KnowledgeCenterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bluetooth pairing's harmless mistakes, which the pairing steps check for. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingMistakesTest {

    /** A 2016 Chrysler 200, a vehicle that the pairing service doesn't know. */
    private static final String CHRYSLER_200 = "1C3CCCAB4GN890123";

    /**
     * For a vehicle the pairing service doesn't know, the chooser opens, and Done without a year
     * and model only says what is missing; she picks a 2019 Durango (two head units and the rear
     * seat screens). Next without a head unit and Done without a phone only say what is missing; a
     * phone never tested with the rear screens gets its pairing steps and, for mirroring, the
     * message.
     */
    @Test
    public void missingChoicesAndAPhoneNotTestedWithTheRearScreens() {
        MainActivity main = BluetoothPairingTest.vehicleStep(CHRYSLER_200);
        Activity chooser = AppRun.next(main);
        // Done before any choice: the chooser stays open and shows what is missing.
        click(chooser, R.id.uconnect_pair_pick_finish_btn);
        assertFalse(chooser.isFinishing());
        assertTrue(KnowledgeCenterTest.texts(chooser).contains("Please select your vehicle's year and model."));
        BluetoothPairingTest.chooseVehicle(chooser, R.id.uconnect_pair_dodge_icon, "2019 Dodge Durango");

        // The first Next moves from the vehicle step to the head unit list; the second, with no
        // unit picked, only shows the message.
        click(main, R.id.bt_pair_next_button);
        click(main, R.id.bt_pair_next_button);
        assertTrue(KnowledgeCenterTest.texts(main).contains("Please select your vehicle's system."));
        clickSystem(main, "Uconnect 4 with 7-inch Display");
        click(main, R.id.bt_pair_next_button);

        pick(main, R.id.uconnect_pair_phone_pick_brand, "Google");
        click(main, R.id.bt_pair_done_button);
        // opened() reads and discards every activity started so far, so it proves that this Done,
        // with only a brand chosen, started no instructions screen.
        assertFalse(opened(main, BluetoothPairingInstructionsActivity.class));
        assertTrue(KnowledgeCenterTest.texts(main).contains(
                "Please select your phone's carrier, brand, model and operating system."));
        // Model and OS complete the phone; the carrier is preset from the network name that
        // vehicleStep sets, and the brand was picked above.
        pick(main, R.id.uconnect_pair_phone_pick_model, "Pixel 6");
        pick(main, R.id.uconnect_pair_phone_pick_os, "14");
        click(main, R.id.bt_pair_done_button);

        Activity instructions = AppRun.next(main);
        String steps = KnowledgeCenterTest.texts(instructions);
        assertTrue(steps, steps.contains("Bluetooth Pairing\nVehicle Step 1\n1.\n"
                + "Press the Phone button on the touchscreen of the Uconnect 4 with 7-inch Display."));
        assertTrue(steps, steps.contains("Phone Mirroring\nPhone mirroring instructions aren't available for this phone.\n"));

        String body = BluetoothPairingTest.mailBody(instructions);
        // In the mail body "[X]" marks a supported feature and "[ ]" an unsupported one: calls
        // work here while rear-screen audio does not.
        assertTrue(body, body.contains("[X] Make and receive hands-free calls"));
        assertTrue(body, body.contains("[ ] Stream phone audio to the rear screens"));
    }
}
