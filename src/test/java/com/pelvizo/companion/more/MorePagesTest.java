package com.pelvizo.companion.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.Manifest;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fiat.companion.R;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.NavigationBar;
import com.pelvizo.companion.startup.SignInActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The More tab and the drawer pages (J48-J55), for the seed user signed in through the app. */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest {

    /** Launcher -> landing -> sign in (terms) -> add the user's Wrangler by VIN -> main screen. */
    private MainActivity signedIn() {
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(2500);
        Activity landing = AppRun.next(splash);
        landing.findViewById(R.id.action_sheet_landing_sign_in).performClick();
        Activity signIn = AppRun.next(landing);
        type(signIn, R.id.activity_sign_in_email, "jane.doe@example.com");
        type(signIn, R.id.activity_sign_in_password, "Drive2024");
        signIn.findViewById(R.id.btn_activity_sign_in).performClick();
        AppRun.idle();
        Activity terms = AppRun.next(signIn);
        terms.findViewById(R.id.ll_activity_tandc).performClick();
        terms.findViewById(R.id.activity_tandc_button).performClick();
        AppRun.idle();
        assertTrue(signIn.isFinishing());
        shadowOf(landing).receiveResult(new Intent(landing, SignInActivity.class), Activity.RESULT_OK, null);
        Activity addVehicle = AppRun.next(landing);
        type(addVehicle, R.id.vehicle_add_vin_edittext, "1C4HJXEG0KW123456");
        addVehicle.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(addVehicle);
        found.findViewById(R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        return (MainActivity) AppRun.next(found);
    }

    /** Taps a drawer item and follows the page it opens (after the drawer's 300 ms delay). */
    private static Activity drawer(MainActivity main, int item) {
        main.findViewById(item).performClick();
        AppRun.idle();
        return AppRun.next(main);
    }

    /** The More tab (6), opened from the navigation bar. */
    private static RecyclerView moreMenu(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.activity_toolbar_fragment_content_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof NavigationBar) {
                ((NavigationBar) container.getChildAt(i)).getTabs().get(6).performClick();
            }
        }
        AppRun.idle();
        RecyclerView menu = main.findViewById(R.id.fragment_more_home_recycler);
        // every row laid out at once
        menu.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 1080, 4000);
        return menu;
    }

    /** Taps the More menu row with the given title. */
    private static void tapRow(RecyclerView menu, String title) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView rowTitle = menu.getChildAt(i).findViewById(R.id.list_item_more_menu_title);
            if (rowTitle != null && title.contentEquals(rowTitle.getText())) {
                menu.getChildAt(i).performClick();
                AppRun.idle();
                return;
            }
        }
        throw new AssertionError("no More row " + title);
    }

    /** An app on the device that handles the action and scheme (a dialer, a browser, a mail app). */
    private static void deviceApp(String packageName, String action, String scheme) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        packages.addIntentFilterForActivity(component, filter);
    }

    /** Lays the view out tall enough for every row of its lists to exist. */
    private static void layOutTall(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 6000);
        // item animations end
        AppRun.idle();
        view.layout(0, 0, 1080, 6000);
    }

    /** The texts of the TextViews (with the given id) under the view, in order. */
    private static java.util.List<String> texts(View view, int id) {
        java.util.List<String> found = new java.util.ArrayList<>();
        if (view instanceof TextView && view.getId() == id) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** Taps the first link span of a text view. */
    private static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static JsonObject profile() {
        return JsonStore.load(PelvizoApp.getInstance(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com").getAsJsonObject("profile");
    }

    /** J49: drawer item 2 -> account information -> new city and work phone -> saved. */
    @Test
    public void accountProfileIsSaved() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        assertTrue(account instanceof YourAccountActivity);
        assertEquals("Pontiac", text(account, R.id.update_account_city_edittext));
        type(account, R.id.update_account_city_edittext, "Auburn Hills");
        type(account, R.id.update_account_work_phone_edittext, "248-555-0199");
        account.findViewById(R.id.update_account_information_save_button).performClick();
        AppRun.idle();

        AlertDialog done = dialog();
        assertEquals(account.getString(R.string.UpdateAccount_Dialog_Success_Body),
                message(done));
        assertEquals("Auburn Hills", profile().get("city").getAsString());
        assertEquals("5550199", profile().get("workPhoneNumber").getAsString());
        assertEquals("Auburn Hills", PelvizoApp.getInstance().getCurrentUser().getUserCity());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();
        assertTrue(account.isFinishing());
    }

    /** J49: a required field left empty is marked on the form and nothing is sent. */
    @Test
    public void accountProfileWithAnEmptyFieldIsNotSent() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        type(account, R.id.update_account_city_edittext, "");
        account.findViewById(R.id.update_account_information_save_button).performClick();
        AppRun.idle();

        assertEquals(View.VISIBLE, account.findViewById(R.id.update_account_information_error_container).getVisibility());
        assertEquals(account.getString(R.string.App_Form_Error), text(account, R.id.update_account_information_error_textview));
        assertEquals("Pontiac", profile().get("city").getAsString());
    }

    /** J49: an email the account service refuses ("9998") is shown as a form error. */
    @Test
    public void accountProfileRefusedByTheServiceShowsTheFormError() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        type(account, R.id.update_account_email_edittext, "jane.doe@example");
        account.findViewById(R.id.update_account_information_save_button).performClick();
        // the new address is confirmed first
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle();

        assertEquals(account.getString(R.string.App_Error_FormError), message(dialog()));
        assertEquals("jane.doe@example.com", profile().get("email").getAsString());
    }

    /** J50: password tab: old, new, confirm -> saved; the new password signs in. */
    @Test
    public void passwordIsChanged() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        account.findViewById(R.id.fragment_your_account_home_update_password_tab).performClick();
        type(account, R.id.your_account_old_password_edittext, "Drive2024");
        type(account, R.id.your_account_new_password_edittext, "Cruise2025");
        type(account, R.id.your_account_confirm_password_edittext, "Cruise2025");
        account.findViewById(R.id.your_account_update_password_save_button).performClick();
        AppRun.idle();

        assertEquals(account.getString(R.string.UpdateAccount_Dialog_Success_Body), message(dialog()));
        assertEquals(View.GONE, account.findViewById(R.id.your_account_update_password_error_container).getVisibility());
        JsonObject jane = JsonStore.load(PelvizoApp.getInstance(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com");
        assertTrue(!"b71a815fbf496bc2ebab36750520118c8dffeb750a2c80112123acd757ceb8ec".equals(jane.get("passwordHash").getAsString()));
    }

    /** J50: a wrong old password comes back as "107" and its description is shown inline. */
    @Test
    public void wrongOldPasswordIsShownInline() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        account.findViewById(R.id.fragment_your_account_home_update_password_tab).performClick();
        type(account, R.id.your_account_old_password_edittext, "Drive2023");
        type(account, R.id.your_account_new_password_edittext, "Cruise2025");
        type(account, R.id.your_account_confirm_password_edittext, "Cruise2025");
        account.findViewById(R.id.your_account_update_password_save_button).performClick();
        AppRun.idle();

        assertEquals(View.VISIBLE, account.findViewById(R.id.your_account_update_password_error_container).getVisibility());
        assertEquals("The current password you entered is incorrect.", text(account, R.id.your_account_update_password_error_textview));
    }

    /** J48: the More tab's rows open their pages (the drawer activities that host them). */
    @Test
    public void moreMenuRowsOpenTheirPages() {
        MainActivity main = signedIn();
        RecyclerView menu = moreMenu(main);
        Object[][] rows = {
                {R.string.MoreMenu_Item_FAQ_Title, FAQActivity.class},
                {R.string.MoreMenu_Item_ContactCustomerCare_Title, CustomerCareActivity.class},
                {R.string.MoreMenu_Item_UConnect_Title, UConnectActivity.class},
                {R.string.MoreMenu_Item_Legal_Title, LegalInfoActivity.class},
                {R.string.LegalInfo_Item_Privacy_Title, LegalInfoActivity.class}};
        for (Object[] row : rows) {
            tapRow(menu, main.getString((Integer) row[0]));
            Activity page = AppRun.next(main);
            assertEquals(row[1], page.getClass());
            assertTrue(page.findViewById(R.id.activity_toolbar_fragment_fragment_container) != null);
        }
        // the account page opens inside the tab
        tapRow(menu, main.getString(R.string.MoreMenu_Item_Account_Title));
        assertEquals("Pontiac", text(main, R.id.update_account_city_edittext));
    }

    /** J51: drawer item 6 -> customer care: call, social links, contact form -> sent to the outbox. */
    @Test
    public void customerCareCallsLinksAndSendsTheForm() {
        deviceApp("com.example.dialer", Intent.ACTION_DIAL, "tel");
        deviceApp("com.example.browser", Intent.ACTION_VIEW, "https");
        MainActivity main = signedIn();
        Activity care = drawer(main, R.id.vw_nav_drawer_customer_care);
        assertTrue(care instanceof CustomerCareActivity);

        TextView prompt = care.findViewById(R.id.cust_care_phone_prompt_text);
        Spanned spanned = (Spanned) prompt.getText();
        ClickableSpan call = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        // the brand of the selected vehicle (Jeep)
        String number = BrandUtil.getCustomerCareBrandNumber();
        assertEquals(number, spanned.subSequence(spanned.getSpanStart(call), spanned.getSpanEnd(call)).toString());
        call.onClick(prompt);
        assertEquals("tel:" + number, shadowOf(care).getNextStartedActivity().getDataString());
        care.findViewById(R.id.customercare_twitter_icon).performClick();
        assertTrue(shadowOf(care).getNextStartedActivity().getDataString().startsWith("https://twitter.com/"));
        care.findViewById(R.id.customercare_facebook_icon).performClick();
        assertTrue(shadowOf(care).getNextStartedActivity().getDataString().startsWith("fb://page/"));

        care.findViewById(R.id.customer_care_contact_us_btn).performClick();
        AppRun.idle();
        // the form comes filled from the profile
        assertEquals("jane.doe@example.com", text(care, R.id.contact_customer_care_email));
        assertEquals("1C4HJXEG0KW123456", text(care, R.id.contact_customer_care_vin));
        care.findViewById(R.id.contact_customer_care_reason_selector).performClick();
        ListView reasons = dialog().getListView();
        reasons.performItemClick(reasons.getChildAt(2), 2, 2);
        AppRun.idle();
        assertEquals("Vehicle Issue", text(care, R.id.contact_customer_care_reason_selector));
        type(care, R.id.contact_customer_care_description, "The check engine light stays on.");
        care.findViewById(R.id.contact_customer_care_submit_button).performClick();
        AppRun.idle();

        assertEquals(care.getString(R.string.contact_customer_care_success_body_response_needed), message(dialog()));
        JsonObject sent = JsonStore.load(care, "outbox").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("support@care.pelvizo.example", sent.get("to").getAsString());
        assertEquals("jane.doe@example.com", sent.get("from").getAsString());
        assertTrue(sent.get("body").getAsString().contains("comments: The check engine light stays on."));
    }

    /** J51: the form with its message left empty marks the error and sends nothing. */
    @Test
    public void customerCareFormWithAnEmptyMessageIsNotSent() {
        Activity care = drawer(signedIn(), R.id.vw_nav_drawer_customer_care);
        care.findViewById(R.id.customer_care_contact_us_btn).performClick();
        AppRun.idle();
        care.findViewById(R.id.contact_customer_care_reason_selector).performClick();
        ListView reasons = dialog().getListView();
        reasons.performItemClick(reasons.getChildAt(3), 3, 3);
        AppRun.idle();
        care.findViewById(R.id.contact_customer_care_submit_button).performClick();
        AppRun.idle();

        assertEquals(View.VISIBLE, care.findViewById(R.id.contact_customer_care_error_container).getVisibility());
        assertTrue(!JsonStore.load(care, "outbox").has("messages"));
    }

    /** J52: drawer item 5 -> FAQ: sections from json/faq.json, search, an answer's link. */
    @Test
    public void faqShowsSectionsSearchesAndOpensAnswerLinks() {
        deviceApp("com.example.browser", Intent.ACTION_VIEW, "https");
        Activity faq = drawer(signedIn(), R.id.vw_nav_drawer_faq);
        assertTrue(faq instanceof FAQActivity);
        RecyclerView list = faq.findViewById(R.id.faq_recycler);
        layOutTall(list);
        assertEquals(java.util.Arrays.asList("Getting Started", "Maintenance and Recalls", "Dealers and Service", "Help"),
                texts(list, R.id.faq_toc_section_link));
        // placeholders are filled with the app's name
        assertTrue(texts(list, R.id.faq_question_text).get(0).startsWith("What can I do with " + BrandUtil.getBrandedAppName()));

        type(faq, R.id.faq_search_edit_text, "recall");
        layOutTall(list);
        java.util.List<String> questions = texts(list, R.id.faq_question_text);
        assertTrue(questions.contains("How do I find out about recalls?"));
        assertTrue(!questions.contains("How do I add a vehicle?"));

        View question = list.getChildAt(questions.indexOf("How do I find out about recalls?"));
        question.findViewById(R.id.faq_question_wrapper).performClick();
        AppRun.idle();
        layOutTall(list);
        question = list.getChildAt(questions.indexOf("How do I find out about recalls?"));
        assertEquals(View.VISIBLE, question.findViewById(R.id.faq_answer_wrapper).getVisibility());
        tapLink(question.findViewById(R.id.faq_answer_text));
        assertEquals("https://www.nhtsa.gov/recalls", shadowOf(faq).getNextStartedActivity().getDataString());
    }

    /** J53: drawer items 9 and 10 -> legal info: about and terms from its menu, and privacy. */
    @Test
    public void legalPagesShowAboutTermsAndPrivacy() {
        MainActivity main = signedIn();
        Activity legal = drawer(main, R.id.vw_nav_drawer_legal_info);
        RecyclerView menu = legal.findViewById(R.id.fragment_legal_info_recycler);
        layOutTall(menu);
        assertEquals(java.util.Arrays.asList(legal.getString(R.string.LegalInfo_Item_About_Title), legal.getString(R.string.LegalInfo_Item_Terms_Title)),
                texts(menu, R.id.list_item_legal_info_title));
        menu.getChildAt(0).performClick();
        AppRun.idle();
        assertEquals("About This App", texts(legal.findViewById(R.id.legal_container), R.id.generic_json_item_header).get(0));
        legal.onBackPressed();
        AppRun.idle();
        layOutTall(menu);
        menu.getChildAt(1).performClick();
        AppRun.idle();
        assertEquals("Terms of Use", texts(legal.findViewById(R.id.legal_container), R.id.generic_json_item_header).get(0));

        Activity privacy = drawer(main, R.id.vw_nav_drawer_privacy);
        View page = privacy.findViewById(R.id.legal_container);
        assertEquals("Privacy Policy", texts(page, R.id.generic_json_item_header).get(0));
        // a list section: its items with bullets
        assertTrue(texts(page, R.id.generic_json_item_body).toString().contains("\u2022 "));
    }

    /** J54: drawer item 8 -> Uconnect: its links, and the disclaimer with its own link. */
    @Test
    public void uconnectOpensItsLinksAndTheDisclaimer() {
        deviceApp("com.example.browser", Intent.ACTION_VIEW, "https");
        Activity uconnect = drawer(signedIn(), R.id.vw_nav_drawer_uconnect);
        assertTrue(uconnect instanceof UConnectActivity);
        uconnect.findViewById(R.id.learn_about_uconnect_access).performClick();
        assertEquals("https://www.driveuconnect.com/uconnectaccess.html", shadowOf(uconnect).getNextStartedActivity().getDataString());
        uconnect.findViewById(R.id.ll_frg_uconnect_more_menu_view_list).performClick();
        assertEquals("https://www.example.com/connected-services/vehicles", shadowOf(uconnect).getNextStartedActivity().getDataString());

        uconnect.findViewById(R.id.txv_frg_uconnect_more_menu_show_disclaimer).performClick();
        Activity disclaimer = AppRun.next(uconnect);
        TextView text = disclaimer.findViewById(R.id.uconnect_extra_text);
        assertTrue(text.getText().toString().startsWith(disclaimer.getString(R.string.Uconnect_Extra_Text_Part_One)));
        tapLink(text);
        assertEquals(disclaimer.getString(R.string.Uconnect_Extra_Text_Part_Two), shadowOf(disclaimer).getNextStartedActivity().getDataString());
        disclaimer.findViewById(R.id.img_act_more_uconnect_disclaimer_close).performClick();
        assertTrue(disclaimer.isFinishing());
    }

    /**
     * J55: drawer item 7 -> accident reports: a first report (driver, damage and location notes, a
     * camera photo, the map pin's address by reverse geocode), a second one from the list, edit the
     * first and email it (HTML and photo), delete the second.
     */
    @Test
    public void accidentReportsAreWrittenEditedEmailedAndDeleted() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the phone stands near Auburn Hills, with a camera and a mail app
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.6870);
        fix.setLongitude(-83.2330);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric keeps the public directories apart from the external storage root; on a
        // device they lie under it (which the app's file provider relies on)
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        deviceApp("com.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        deviceMailApp();

        MainActivity main = signedIn();
        Activity accident = drawer(main, R.id.vw_nav_drawer_document_an_accident);
        assertTrue(accident instanceof DocumentAccidentActivity);
        // no report yet: the editor opens at once
        type(accident, R.id.accident_create_edit_driver_text_entry, "Other driver: John Smith, 248-555-0123");
        type(accident, R.id.accident_create_edit_damage_text_entry, "Rear bumper dented");
        type(accident, R.id.accident_create_edit_location_text_entry, "Parking lot exit");
        AppRun.idle();
        assertEquals("Auburn Hills\nMI 48326, USA", text(accident, R.id.accident_create_edit_location_map_address));
        accident.findViewById(R.id.accident_create_edit_damage_photos_button).performClick();
        addCameraPhoto(accident);
        accident.findViewById(R.id.accident_create_edit_done_button).performClick();
        AppRun.idle();

        ArrayList<AccidentReport> reports = PelvizoApp.getInstance().getCurrentUser().getAccidentReports();
        assertEquals(1, reports.size());
        AccidentReport first = reports.get(0);
        assertEquals("Rear bumper dented", first.getDamageInfo());
        assertEquals("Auburn Hills\nMI 48326, USA", first.getAddress());
        assertEquals(42.6870, first.getLatitude(), 1e-6);
        assertEquals(1, first.getDamageImages().size());
        assertTrue(new java.io.File(first.getDamageImages().get(0)).isFile());

        // a second report from the list, a little later
        Thread.sleep(1100);
        RecyclerView list = accident.findViewById(R.id.accident_list_recycler);
        layOutTall(list);
        list.findViewById(R.id.list_header_accident_new).performClick();
        AppRun.idle();
        type(accident, R.id.accident_create_edit_driver_text_entry, "Other driver: Emily Davis");
        accident.findViewById(R.id.accident_create_edit_done_button).performClick();
        AppRun.idle();
        assertEquals(2, reports.size());
        layOutTall(list);
        assertEquals(2, texts(list, R.id.list_item_accident_date).size());

        // edit the first and email it
        reportRow(list, first).performClick();
        AppRun.idle();
        assertEquals("Rear bumper dented", text(accident, R.id.accident_create_edit_damage_text_entry));
        type(accident, R.id.accident_create_edit_damage_text_entry, "Rear bumper and tail light");
        accident.findViewById(R.id.accident_create_edit_email_report_button).performClick();
        AppRun.idle();
        Intent mail = shadowOf(accident).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Your Accident Report from "));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Rear bumper and tail light"));
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("Rear bumper and tail light", first.getDamageInfo());

        // delete the second
        accident.onBackPressed();
        AppRun.idle();
        accident.findViewById(R.id.pelvizo_toolbar_right_button_text).performClick();
        layOutTall(list);
        AccidentReport second = reports.get(0) == first ? reports.get(1) : reports.get(0);
        reportRow(list, second).findViewById(R.id.list_item_accident_delete).performClick();
        AppRun.idle();
        assertEquals(java.util.Collections.singletonList(first), reports);
        assertEquals(1, new java.io.File(app.getFilesDir(), "accident_reports").list().length);
    }

    /** A device mail app that sends text and attachments. */
    private static void deviceMailApp() throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName("com.example.mail", "com.example.mail.Compose");
        packages.addActivityIfNotPresent(component);
        for (String action : new String[]{Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    /** The photo sheet that the page opened: "Take a Photo", the camera app writes a JPEG, and back. */
    private static void addCameraPhoto(Activity page) throws Exception {
        Intent sheetIntent = shadowOf(page).getNextStartedActivity();
        Activity sheet = AppRun.start(sheetIntent);
        sheet.findViewById(R.id.add_photo_take_photo_button).performClick();
        Intent capture = shadowOf(sheet).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        java.io.File shot = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "com.fiat.companion").listFiles()[0];
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(image, "jpg", shot);
        shadowOf(sheet).receiveResult(capture, Activity.RESULT_OK, null);
        AppRun.idle();
        assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
        shadowOf(page).receiveResult(sheetIntent, Activity.RESULT_OK, shadowOf(sheet).getResultIntent());
        AppRun.idle();
    }

    /** The list row of the report: after the head, the user's reports in their order. */
    private static View reportRow(RecyclerView list, AccidentReport report) {
        View row = list.getChildAt(1 + PelvizoApp.getInstance().getCurrentUser().getAccidentReports().indexOf(report));
        assertEquals(Util.getAccidentReportDateFormat().format(report.getDate()), text(row, R.id.list_item_accident_date));
        return row;
    }
}
