package com.pelvizo.companion.dealers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DealersTest {

    private static final String VIN = "1C4HJXEG0KW123456";

    /** J40: drawer "Find a Dealer" -> location permission -> zip -> dealers by distance -> details -> make my dealer. */
    @Test
    public void findsDealersByZipAndMakesOneMyDealer() {
        Activity dealers = openDealerSearch();
        pickPlace(dealers, "48326");

        assertEquals("3 Dealer Near", text(dealers, R.id.txv_oss_search_dealer_list_header_dealer_count));
        RecyclerView list = dealers.findViewById(R.id.location_search_list);
        assertEquals("1 . Auburn Hills Chrysler Jeep Dodge Ram", rowText(list, 0, R.id.locations_list_title));
        assertEquals("2 . Lakeside Jeep of Rochester Hills", rowText(list, 1, R.id.locations_list_title));

        row(list, 1).performClick();
        AppRun.idle();
        assertEquals("Lakeside Jeep of Rochester Hills", text(dealers, R.id.action_sheet_location_details_title));
        dealers.findViewById(R.id.dealer_detail_my_dealer_button).performClick();
        AppRun.idle();

        assertEquals("60127", PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getDealerCode());
        assertEquals("60127", JsonStore.load(dealers, "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com").getAsJsonObject("dealer").get("code").getAsString());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Launcher -> splash -> landing -> sign in (seed account) -> terms -> add a VIN -> main screen. */
    static MainActivity signIn() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Activity signIn = AppRun.next(landing);
        ((EditText) signIn.findViewById(R.id.activity_sign_in_email)).setText("jane.doe@example.com");
        ((EditText) signIn.findViewById(R.id.activity_sign_in_password)).setText("Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        shadowOf(landing).receiveResult(signIn.getIntent(), Activity.RESULT_OK, null);
        AppRun.idle();
        // the seed account's garage is empty: the app asks for a vehicle first
        Activity add = AppRun.next(landing);
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText(VIN);
        add.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(add);
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        return (MainActivity) AppRun.next(found);
    }

    /** Signed in, the user grants location and taps the drawer's dealer item. */
    static Activity openDealerSearch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = signIn();
        main.findViewById(R.id.vw_nav_drawer_your_dealer).performClick();
        AppRun.idle();
        Activity dealers = AppRun.next(main);
        assertTrue(dealers instanceof YourDealerActivity);
        return dealers;
    }

    /** Types into the search entry and picks the first place suggested. */
    static void pickPlace(Activity activity, String typed) {
        EditText search = activity.findViewById(R.id.location_search_edit_text);
        search.performClick();
        search.setText(typed);
        AppRun.idle();
        row(activity.<RecyclerView>findViewById(R.id.location_search_list), 0).performClick();
        settle();
    }

    /** Lets the place, geocode and dealer answers (each a round trip to the stand-ins) arrive. */
    static void settle() {
        for (int i = 0; i < 3; i++) {
            AppRun.idle();
        }
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void dump(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            if (t != null && t.length() > 0) System.out.println(indent + id + ": " + t);
        } else if (view.getId() > 0 && view.hasOnClickListeners()) {
            System.out.println(indent + "[" + view.getResources().getResourceEntryName(view.getId()) + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }
}
