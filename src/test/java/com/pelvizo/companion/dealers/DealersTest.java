/*
 * Robolectric journeys through the dealer screens: searching dealers by zip, filtering them,
 * choosing a preferred dealer, opening a dealer's appointment, the Offers tab's coupons, collision
 * shops, pickup booking and the company-car dealer picker. Each test signs in through
 * DashboardJobsTest or OssJobsTest, then drives views only through the static helpers. Those
 * helpers always idle the main looper after a tap, so results are read after the app has reacted.
 * Location permission is granted on the application shadow, and must be granted before the screen
 * that checks it opens. Outcomes are read from views, from the in-memory current user and from the
 * persisted "vadb" store.
 */
package com.pelvizo.companion.dealers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.dashboard.DashboardJobsTest;
import com.pelvizo.companion.features.dashboard.oss.OssActivityApptDetailsNew;
import com.pelvizo.companion.features.dashboard.oss.OssSelectVehicleFragmentNew;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.features.more.dealer.MoreActivityDealerFilter;
import com.pelvizo.companion.main.MainScreenTest;
import com.pelvizo.companion.navigation_drawer.YourDealerActivity;
import com.pelvizo.companion.oss.OssJobsTest;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DealersTest {

    /**
     * The VIN signed in with. The appointment test also expects the details screen to echo this
     * same constant.
     */
    private static final String VIN = "1C4HJXEG0KW123456";

    /**
     * Drawer "Find a Dealer" -> location permission -> zip -> dealers by distance -> details;
     * Book Now on a dealer that isn't hers asks to make it her dealer first -> Make My Dealer.
     */
    @Test
    public void findsDealersByZipAndMakesOneMyDealer() {
        // openDealerSearch grants both location permissions before signing in, so the permission
        // is already held when the dealer screen opens.
        Activity dealers = openDealerSearch();
        pickPlace(dealers, "48326");

        // The header counts the dealers found for the zip. Rows carry an "n . " ordinal prefix, so
        // row 0 reads "1 . …".
        assertEquals("3 Dealer Near", text(dealers, R.id.txv_oss_search_dealer_list_header_dealer_count));
        RecyclerView list = dealers.findViewById(R.id.location_search_list);
        assertEquals("1 . Auburn Hills Chrysler Jeep Dodge Ram", rowText(list, 0, R.id.locations_list_title));
        assertEquals("2 . Lakeside Jeep of Rochester Hills", rowText(list, 1, R.id.locations_list_title));
        // The list's width is compared with its root view's width, so the list must span the whole
        // window.
        assertEquals("the list fills the sheet", list.getRootView().getWidth(), list.getWidth());

        // Row 1 is the second dealer. Its details title must match that row's name.
        tap(row(list, 1));
        assertEquals("Lakeside Jeep of Rochester Hills", text(dealers, R.id.action_sheet_location_details_title));
        tap(dealers, R.id.dealer_detail_schedule_button);
        // Book Now on a dealer that isn't preferred shows a toast instead of booking. The toast is
        // checked both against the string resource and for the word "first".
        assertEquals(dealers.getString(R.string.make_dealer_as_preferred_dealer), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("first"));
        tap(dealers, R.id.dealer_detail_my_dealer_button);

        // The preferred dealer is checked in two places: the session's current user and the
        // persisted account. Make My Dealer must update both.
        assertEquals("60127", PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getDealerCode());
        assertEquals("60127", JsonStore.load(dealers, "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com").getAsJsonObject("dealer").get("code").getAsString());
    }

    /** The filter (toolbar icon) keeps the dealers that offer the service picked there. */
    @Test
    public void filterKeepsTheDealersWithTheServicePicked() {
        Activity dealers = openDealerSearch();
        pickPlace(dealers, "48326");
        tap(dealers, R.id.pelvizo_toolbar_right_button_icon);
        // AppRun.next yields the activity that the given one started, here the filter screen.
        Activity filter = AppRun.next(dealers);
        assertTrue(filter instanceof MoreActivityDealerFilter);

        // withText picks the service row by its label, because the container's rows have no fixed
        // order in this test.
        tap(withText(filter.findViewById(R.id.dealer_filter_services_container), "Spanish-Speaking Staff"));
        tap(filter, R.id.pelvizo_toolbar_right_button_text);
        // Leaving the filter screen returns to the dealer list. settle then lets the refiltered
        // dealer answers arrive before the count is read.
        AppRun.back(filter);
        settle();

        // Of the three dealers, only the second offers the chosen service. It becomes row 0 with
        // ordinal 1.
        assertEquals("1 Dealer Near", text(dealers, R.id.txv_oss_search_dealer_list_header_dealer_count));
        RecyclerView list = dealers.findViewById(R.id.location_search_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1 . Lakeside Jeep of Rochester Hills", rowText(list, 0, R.id.locations_list_title));
    }

    /** Her dealer's details list her appointment there; its row opens the appointment. */
    @Test
    public void myDealerListsMyAppointmentThatOpensItsDetails() {
        // An appointment is booked first, so that the dealer's details have an existing
        // appointment to list.
        MainActivity main = OssJobsTest.signIn(VIN);
        DashboardJobsTest.clickCard(main, "SERVICE APPOINTMENTS");
        Activity booking = AppRun.next(main);
        OssJobsTest.click(booking, R.id.btn_frg_select_dealer_next_step);
        OssJobsTest.bookVehicle(booking, VIN);
        Activity booked = AppRun.next(booking);
        tap(booked, R.id.pelvizo_toolbar_right_button_text);
        // Two back steps from the confirmation leave the main screen on top, where the drawer is
        // opened.
        AppRun.back(AppRun.back(booked));

        grantLocation();
        AppRun.drawerItem(main, R.id.vw_nav_drawer_your_dealer);
        Activity dealers = AppRun.next(main);
        settle();
        // Once a preferred dealer exists, the drawer item lands on that dealer's details and not
        // on a search.
        assertEquals("Auburn Hills Chrysler Jeep Dodge Ram", text(dealers, R.id.action_sheet_location_details_title));
        ViewGroup appointments = dealers.findViewById(R.id.dealer_detail_existing_appointment_container);
        // Exactly one child: the appointment booked above.
        assertEquals(1, appointments.getChildCount());
        tap(appointments.getChildAt(0));

        Activity details = AppRun.next(dealers);
        assertTrue(details instanceof OssActivityApptDetailsNew);
        settle();
        assertEquals("VIN: " + VIN, text(details, R.id.apptdetails_vehicle_vin));
    }

    /** A harmless mistake: a zip with no dealer within the search radius shows "no results". */
    @Test
    public void zipWithNoDealerNearShowsNoResults() {
        Activity dealers = openDealerSearch();
        // This zip has no dealer inside the search radius, so the empty state is expected.
        pickPlace(dealers, "59701");

        // The empty-state wrapper shows while the list is GONE. The header still renders with a
        // count of 0.
        assertEquals(View.VISIBLE, dealers.findViewById(R.id.location_search_no_results_found_wrapper).getVisibility());
        assertEquals(View.GONE, dealers.findViewById(R.id.location_search_list).getVisibility());
        assertEquals("0 Dealer Near", text(dealers, R.id.txv_oss_search_dealer_list_header_dealer_count));
    }

    /** Tab 3 (offers) -> map search for another place -> dealer -> coupons -> coupon: copy its id, share it. */
    @Test
    public void findsOffersOfADealerInAnotherPlace() {
        grantLocation();
        MainActivity main = signIn();
        // Tabs are zero-based, so index 3 is the fourth tab, the Offers tab.
        tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(3));
        // The search entry and list live inside the main activity's tab, so pickPlace works on
        // main itself.
        pickPlace(main, "Los Angeles");

        RecyclerView list = main.findViewById(R.id.location_search_list);
        // Offers rows use their own title id, not the dealer search's locations_list_title.
        assertEquals("1 . Downtown LA Chrysler Dodge Jeep Ram", rowText(list, 0, R.id.txv_adapter_coupon_dealer_list_dealer_name));
        tap(row(list, 0).findViewById(R.id.btn_adaper_coupon_dealer_list_view_coupon));
        settle();
        RecyclerView coupons = main.findViewById(R.id.rl_frg_dealer_coupon_list);
        assertEquals(2, coupons.getAdapter().getItemCount());
        assertEquals("Starting at $49.95 plus tax", rowText(coupons, 0, R.id.txv_vw_coupon_list_price_header));

        tap(row(coupons, 0));
        // The latest dialog is the coupon dialog that the row tap opened.
        Dialog coupon = ShadowDialog.getLatestDialog();
        tap(coupon.findViewById(R.id.txv_dialog_coupon_coupon_id));
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the coupon id puts it on the clipboard, read back as item 0 of the primary clip.
        assertEquals("OC-1001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        tap(coupon.findViewById(R.id.btn_dialog_coupon_share_email));
        // Share starts a chooser. The actual share intent is wrapped inside it under EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text must end with the query naming the dealer code, the fuel and the coupon
        // id.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("dealerCode=44103&fuel=gasoline&couponId=OC-1001"));
    }

    /** Location denied on the first visit of the Offers tab and allowed on the next one: one map. */
    @Test
    public void offersDeniedThenAllowedShowOneMap() {
        // No grantLocation here, so opening the tab raises the prompt that answerLocationPrompt
        // replies to.
        MainActivity main = signIn();
        tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(3));
        answerLocationPrompt(main, PackageManager.PERMISSION_DENIED);
        // After a denial, one map child is already present.
        assertEquals(1, maps(main));
        // Switching to tab 1 and back re-enters Offers, which asks again.
        tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(1));
        tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(3));
        answerLocationPrompt(main, PackageManager.PERMISSION_GRANTED);

        // Still one map after the grant: the second visit must not add another map beside the
        // first.
        assertEquals(1, maps(main));
        pickPlace(main, "Los Angeles");
        RecyclerView list = main.findViewById(R.id.location_search_list);
        assertEquals("1 . Downtown LA Chrysler Dodge Jeep Ram", rowText(list, 0, R.id.txv_adapter_coupon_dealer_list_dealer_name));
    }

    /** Roadside sheet -> find a collision shop -> YourDealerActivity type 5 -> zip -> certified shops. */
    @Test
    public void findsCollisionShopsFromTheRoadsideSheet() {
        // Granted before sign-in, so the collision-shop search can use location without a prompt.
        grantLocation();
        MainActivity main = signIn();
        tap(main, R.id.pelvizo_toolbar_right_button_icon);
        // the accident assistance intro shows once, then the roadside sheet opens
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.continue_button));
        // The repair button finishes the sheet and starts the shops screen from main. Popping the
        // sheet first lets AppRun.next(main) see that new screen.
        Activity sheet = AppRun.next(main);
        tap(sheet, R.id.roadside_assistance_repair_button);
        assertTrue(sheet.isFinishing());
        AppRun.back(sheet);
        Activity shops = AppRun.next(main);
        assertTrue(shops instanceof YourDealerActivity);

        pickPlace(shops, "48084");
        RecyclerView list = shops.findViewById(R.id.location_search_list);
        assertEquals("1 . Big Beaver Collision", rowText(list, 0, R.id.locations_list_title));
        // The distance is formatted with one decimal and " mi".
        assertEquals("0.9 mi", rowText(list, 0, R.id.locations_list_distance));
        // Get estimate leaves the app through an intent whose URI host and BodyShopID query
        // parameter are checked.
        tap(row(list, 0).findViewById(R.id.btn_adaper_oss_search_dealer_get_estimate));
        Intent estimate = shadowOf(shops).getNextStartedActivity();
        assertEquals("www.bodyshop.systems", estimate.getData().getHost());
        assertEquals("B-3342", estimate.getData().getQueryParameter("BodyShopID"));
    }

    /** Dashboard pick-up card -> YourDealerActivity type 1 -> nearest dealer to the device -> Book now -> OSS. */
    @Test
    public void booksPickUpAtTheDealerNearestTheDevice() {
        grantLocation();
        // The location reading is set before sign-in, so it is available when the pickup card
        // looks for the nearest dealer.
        deviceAt(34.0614, -118.2385);
        MainActivity main = signIn();
        DashboardJobsTest.clickCard(main, "PICKUP AND DELIVERY");
        Activity pudo = AppRun.next(main);
        settle();
        assertEquals("Downtown LA Chrysler Dodge Jeep Ram", text(pudo, R.id.txv_frg_dashboard_pickup_dropoff_dealer_name));
        tap(pudo, R.id.btn_frg_dashboard_pickup_dropoff_book_now);
        settle();

        // Book now makes the shown dealer preferred. It then shows the OSS vehicle step, found by
        // its fragment tag.
        assertEquals("44103", PelvizoApp.getInstance().getCurrentUser().getPreferredDealer().getDealerCode());
        assertTrue(((YourDealerActivity) pudo).getSupportFragmentManager()
                .findFragmentByTag("Oss_fragment_select_vehicle") instanceof OssSelectVehicleFragmentNew);
    }

    /**
     * The company car's dashboard card -> CompanyCarActivity -> tire repair -> state, city,
     * dealer -> the dealer's details; city and dealer can't be picked before the choice they depend on.
     */
    @Test
    public void companyCarTireRepairShowsTheChosenDealer() {
        // A different account, one whose vehicle is a company car.
        MainActivity main = DashboardJobsTest.signIn(MainScreenTest.COMPANY_CAR);
        DashboardJobsTest.clickCard(main, "COMPANY CAR");
        Activity car = AppRun.next(main);
        RecyclerView items = car.findViewById(R.id.fragment_company_car_home_recycler_view);
        assertEquals("Tire Repair and Replacement", rowText(items, 2, R.id.list_item_company_car_title));
        tap(row(items, 2));
        // City and dealer stay disabled until the choice each depends on is made.
        assertFalse(car.findViewById(R.id.company_car_tire_replacement_dealer_city_picker).isEnabled());
        assertFalse(car.findViewById(R.id.company_car_tire_replacement_dealer_dealer_picker).isEnabled());
        tap(car, R.id.company_car_tire_replacement_dealer_state_picker);
        // Each picker opens a list dialog. Item 0 is taken at every level.
        pickFromList(0);
        tap(car, R.id.company_car_tire_replacement_dealer_city_picker);
        pickFromList(0);
        tap(car, R.id.company_car_tire_replacement_dealer_dealer_picker);
        pickFromList(0);
        settle();
        assertEquals("Auburn Hills Chrysler Jeep Dodge Ram", text(car, R.id.company_car_tire_selected_dealer_name));
        assertEquals("Auburn Hills, MI 48326", text(car, R.id.company_car_tire_selected_dealer_city_zip));
        assertEquals("(248) 555-0100", text(car, R.id.company_car_tire_selected_dealer_phone));
        // isShown is checked too, because a view with text may still sit in a hidden parent.
        assertTrue(car.findViewById(R.id.company_car_tire_selected_dealer_name).isShown());
    }

    // --- helpers -------------------------------------------------------------------------------

    /** Launcher -> splash -> landing -> sign in (seed account) -> terms -> add a VIN -> main screen. */
    static MainActivity signIn() {
        return DashboardJobsTest.signIn(VIN);
    }

    /** The user grants location when the app asks. */
    static void grantLocation() {
        // Granted on the application shadow, so every later permission check in any activity sees
        // both as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The device's location prompt that the app opened, answered for both location permissions. */
    static void answerLocationPrompt(Activity activity, int answer) {
        // The activity must already have asked. The last request is read twice, so no other
        // request may come between those two reads.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The permissions are granted only on GRANTED, so later permission checks agree with
            // the callback. A denial leaves them ungranted.
            shadowOf(activity.getApplication()).grantPermissions(asked);
        }
        // One result per requested permission, all the same. Two permissions denied give {-1, -1}.
        int[] answers = new int[asked.length];
        java.util.Arrays.fill(answers, answer);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, answers);
        // Lets the activity's reaction to the callback run.
        AppRun.idle();
    }

    /** The device's GPS fix. */
    static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are enabled first, so the simulated location is delivered
        // through an enabled provider.
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the current clock, so the location is a current one.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The maps on the Offers page. */
    static int maps(MainActivity main) {
        // Counts the map container's children. Each map added there is one child.
        return ((ViewGroup) main.findViewById(R.id.location_search_map_fragment)).getChildCount();
    }

    /** Signed in, the user grants location and taps the drawer's dealer item. */
    static Activity openDealerSearch() {
        grantLocation();
        MainActivity main = signIn();
        AppRun.drawerItem(main, R.id.vw_nav_drawer_your_dealer);
        Activity dealers = AppRun.next(main);
        assertTrue(dealers instanceof YourDealerActivity);
        return dealers;
    }

    /** Taps the search entry, types and picks the first place suggested. */
    static void pickPlace(Activity activity, String typed) {
        // The same list id holds the place suggestions and, after a pick, the results.
        EditText search = activity.findViewById(R.id.location_search_edit_text);
        tap(search);
        search.setText(typed);
        // Typing produces suggestions, and this idle lets them arrive before row 0 is tapped.
        AppRun.idle();
        tap(row(activity.<RecyclerView>findViewById(R.id.location_search_list), 0));
        settle();
    }

    /** Lets the place, geocode and dealer answers (each a round trip to the stand-ins) arrive. */
    static void settle() {
        // Three passes, one for each chained answer: place, geocode, then dealers. Fewer passes
        // may leave the dealer list unfilled.
        for (int i = 0; i < 3; i++) {
            AppRun.idle();
        }
    }

    /** Taps a view as a person would and lets what it starts run. */
    static void tap(View view) {
        AppRun.tap(view);
        AppRun.idle();
    }

    static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps an item of the list dialog on screen. */
    static void pickFromList(int position) {
        // Assumes the latest dialog is an AlertDialog with a list. Any other dialog fails the
        // cast.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        AppRun.tapItem(items, position);
        AppRun.idle();
    }

    /** The row at the position, brought into the list. */
    static View row(RecyclerView list, int position) {
        // Polls up to five times. Each attempt scrolls to the position, advances the clock 100 ms
        // and looks up the holder, then idles again if the holder is still missing. The worst case
        // is 500 ms of simulated time before the assertion fails with, for example, "row 1 shown".
        RecyclerView.ViewHolder holder = null;
        // answers from the stand-in server may still be on their way
        for (int wait = 0; wait < 5 && holder == null; wait++) {
            list.scrollToPosition(position);
            AppRun.idleFor(100);
            holder = list.findViewHolderForAdapterPosition(position);
            if (holder == null) {
                AppRun.idle();
            }
        }
        assertNotNull("row " + position + " shown", holder);
        return holder.itemView;
    }

    /** The child of the container that shows the text. */
    static View withText(ViewGroup container, String shown) {
        // Only children holding the multiple-selection text view are compared. The first
        // whole-text match wins, otherwise an AssertionError names the label.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.findViewById(R.id.list_item_multiple_selection_text) != null
                    && shown.contentEquals(((TextView) child.findViewById(R.id.list_item_multiple_selection_text)).getText())) {
                return child;
            }
        }
        throw new AssertionError("no row " + shown);
    }

    static String rowText(RecyclerView list, int position, int id) {
        // Goes through row, so it inherits row's waiting and fails if the row never appears.
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
