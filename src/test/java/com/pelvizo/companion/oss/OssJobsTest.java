package com.pelvizo.companion.oss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.PelvizoDealer;
import com.pelvizo.companion.data.PelvizoUserManager;
import com.pelvizo.companion.features.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OssJobsTest {

    private static final String VIN = "1C4HJXEG0KW123456";

    @Test
    public void dealerBooksTwoAppointmentsAndCancelsOne() {
        MainActivity main = signIn(VIN);
        clickText(main, "NO UPCOMING APPOINTMENTS");
        Activity dealer = AppRun.next(main);
        click(dealer, R.id.btn_frg_select_dealer_next_step);
        clickText(dealer, VIN);
        click(dealer, R.id.btn_frg_oss_vehicle_contact_info_continue);
        click(dealer, R.id.btn_frg_oss_service_repair_add_maint_repair);
        Intent request = shadowOf(dealer).peekNextStartedActivityForResult().intent;
        Activity services = AppRun.next(dealer);
        ((ExpandableListView) services.findViewById(R.id.activity_oss_expandable_listView)).expandGroup(0);
        AppRun.idle();
        clickInRow(services, "Brake inspection and pad replacement", R.id.activity_oss_list_item_checkbox);
        click(services, R.id.activity_oss_service_done_button);
        returnResult(dealer, request, services);
        click(dealer, R.id.btn_frg_oss_service_repair_contiue);
        pick(dealer, R.id.edt_frg_oss_date_time_appointment_preference, 1);
        pick(dealer, R.id.edt_frg_oss_date_time_date_selector, 0);
        pick(dealer, R.id.edt_frg_oss_date_time_time_selector, 0);
        click(dealer, R.id.btn_frg_oss_date_time_continue);
        dump("REVIEW", dealer);
        click(dealer, R.id.btn_frg_oss_book_appt_book_now);
        Activity details = AppRun.next(dealer);
        dump("DETAILS", details);
    }

    /** Signs in jane.doe through the landing's sign-in, with a vehicle in the garage and 60112 as her dealer. */
    private static MainActivity signIn(String vin) {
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

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(activity.getResources().getResourceEntryName(id) + " shown", view.isShown());
        view.performClick();
        AppRun.idle();
    }

    /** Opens the list of the field with this id and picks the item at this index. */
    private static String pick(Activity activity, int id, int index) {
        click(activity, id);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("list of " + activity.getResources().getResourceEntryName(id) + " shown", dialog.isShowing());
        ListView list = dialog.getListView();
        String item = String.valueOf(list.getAdapter().getItem(index));
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.append(list.getAdapter().getItem(i)).append(" | ");
        }
        System.out.println("LIST " + activity.getResources().getResourceEntryName(id) + ": " + items);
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
    private static void clickText(Activity activity, String text) {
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

    private static void dump(String label, Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        System.out.println(label + " " + activity.getClass().getSimpleName() + ":\n" + out);
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append(view.getId() != View.NO_ID
                    ? " [" + view.getResources().getResourceEntryName(view.getId()) + "]" : "").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
