package com.pelvizo.companion.dealers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.dashboard.oss.OssSelectVehicleFragmentNew;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** J40, a harmless mistake: a zip with no dealer within the search radius shows "no results". */
    @Test
    public void zipWithNoDealerNearShowsNoResults() {
        Activity dealers = openDealerSearch();
        pickPlace(dealers, "59701");

        assertEquals(View.VISIBLE, dealers.findViewById(R.id.location_search_no_results_found_wrapper).getVisibility());
        assertEquals(View.GONE, dealers.findViewById(R.id.location_search_list).getVisibility());
        assertEquals("0 Dealer Near", text(dealers, R.id.txv_oss_search_dealer_list_header_dealer_count));
    }

    /** J41: tab 3 (offers) -> map search for another place -> dealer -> coupons -> coupon: copy its id, share it. */
    @Test
    public void findsOffersOfADealerInAnotherPlace() {
        grantLocation();
        MainActivity main = signIn();
        navigationBar(main).getTabs().get(3).performClick();
        AppRun.idle();
        pickPlace(main, "Los Angeles");

        RecyclerView list = main.findViewById(R.id.location_search_list);
        assertEquals("1 . Downtown LA Chrysler Dodge Jeep Ram", rowText(list, 0, R.id.txv_adapter_coupon_dealer_list_dealer_name));
        row(list, 0).findViewById(R.id.btn_adaper_coupon_dealer_list_view_coupon).performClick();
        settle();
        RecyclerView coupons = main.findViewById(R.id.rl_frg_dealer_coupon_list);
        assertEquals(2, coupons.getAdapter().getItemCount());
        assertEquals("Starting at $49.95 plus tax", rowText(coupons, 0, R.id.txv_vw_coupon_list_price_header));

        row(coupons, 0).performClick();
        AppRun.idle();
        Dialog coupon = ShadowDialog.getLatestDialog();
        coupon.findViewById(R.id.txv_dialog_coupon_coupon_id).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("OC-1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        coupon.findViewById(R.id.btn_dialog_coupon_share_email).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("dealerCode=44103&fuel=gasoline&couponId=OC-1001"));
    }

    /** J42: roadside sheet -> find a collision shop -> YourDealerActivity type 5 -> zip -> certified shops. */
    @Test
    public void findsCollisionShopsFromTheRoadsideSheet() {
        grantLocation();
        MainActivity main = signIn();
        main.findViewById(R.id.pelvizo_toolbar_right_button_icon).performClick();
        AppRun.idle();
        // the accident assistance intro shows once, then the roadside sheet opens
        ShadowDialog.getLatestDialog().findViewById(R.id.continue_button).performClick();
        AppRun.idle();
        Activity sheet = AppRun.next(main);
        sheet.findViewById(R.id.roadside_assistance_repair_button).performClick();
        AppRun.idle();
        assertTrue(sheet.isFinishing());
        shadowOf(main).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
        AppRun.idle();
        Activity shops = AppRun.next(main);
        assertTrue(shops instanceof YourDealerActivity);

        pickPlace(shops, "48084");
        RecyclerView list = shops.findViewById(R.id.location_search_list);
        assertEquals("1 . Big Beaver Collision", rowText(list, 0, R.id.locations_list_title));
        assertEquals("0.9 mi", rowText(list, 0, R.id.locations_list_distance));
        row(list, 0).findViewById(R.id.btn_adaper_oss_search_dealer_get_estimate).performClick();
        Intent estimate = shadowOf(shops).getNextStartedActivity();
        assertEquals("www.bodyshop.systems", estimate.getData().getHost());
        assertEquals("B-3342", estimate.getData().getQueryParameter("BodyShopID"));
    }

    /** J43: dashboard pick-up card -> YourDealerActivity type 1 -> nearest dealer to the device -> Book now -> OSS. */
    @Test
    public void booksPickUpAtTheDealerNearestTheDevice() {
        grantLocation();
        deviceAt(34.0614, -118.2385);
        MainActivity main = signIn();
        RecyclerView cards = main.findViewById(R.id.dashboard_card_recyclerview);
        row(cards, 2).findViewById(R.id.card_individual_container).performClick();
        AppRun.idle();
        Activity pudo = AppRun.next(main);
        settle();
        assertEquals("Downtown LA Chrysler Dodge Jeep Ram", text(pudo, R.id.txv_frg_dashboard_pickup_dropoff_dealer_name));
        pudo.findViewById(R.id.btn_frg_dashboard_pickup_dropoff_book_now).performClick();
        settle();

        assertEquals("44103", PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getDealerCode());
        assertTrue(((YourDealerActivity) pudo).getSupportFragmentManager()
                .findFragmentByTag("Oss_fragment_select_vehicle") instanceof OssSelectVehicleFragmentNew);
    }

    /** J44: drawer item 3 -> CompanyCarActivity -> tire repair -> state, city, dealer -> the dealer's details. */
    @Test
    public void companyCarTireRepairShowsTheChosenDealer() {
        MainActivity main = signIn();
        main.findViewById(R.id.vw_nav_drawer_company_car_resources).performClick();
        AppRun.idle();
        Activity car = AppRun.next(main);
        RecyclerView items = car.findViewById(R.id.fragment_company_car_home_recycler_view);
        assertEquals("Tire Repair and Replacement", rowText(items, 2, R.id.list_item_company_car_title));
        row(items, 2).performClick();
        AppRun.idle();
        car.findViewById(R.id.company_car_tire_replacement_dealer_state_picker).performClick();
        pickFromList(0);
        car.findViewById(R.id.company_car_tire_replacement_dealer_city_picker).performClick();
        pickFromList(0);
        car.findViewById(R.id.company_car_tire_replacement_dealer_dealer_picker).performClick();
        pickFromList(0);
        settle();
        assertEquals("Auburn Hills Chrysler Jeep Dodge Ram", text(car, R.id.company_car_tire_selected_dealer_name));
        assertEquals("Auburn Hills, MI 48326", text(car, R.id.company_car_tire_selected_dealer_city_zip));
        assertEquals("(248) 555-0100", text(car, R.id.company_car_tire_selected_dealer_phone));
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Launcher -> splash -> landing -> sign in (seed account) -> terms -> add a VIN -> main screen. */
    static MainActivity signIn() {
        // the seed account's garage is empty: the app asks for a vehicle first
        Activity add = AppRun.start(AccountsTest.signIn(AccountsTest.landing(), AccountsTest.JANE, AccountsTest.JANE_PASSWORD));
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText(VIN);
        add.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(add);
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        return (MainActivity) AppRun.next(found);
    }

    /** The user grants location when the app asks. */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device's GPS fix. */
    static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    static NavigationBar navigationBar(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.activity_toolbar_fragment_content_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof NavigationBar) {
                return (NavigationBar) container.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation bar");
    }

    /** Signed in, the user grants location and taps the drawer's dealer item. */
    static Activity openDealerSearch() {
        grantLocation();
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

    /** Taps an item of the list dialog on screen. */
    static void pickFromList(int position) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppRun.idle();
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
}
