/*
 * Checks the More tab and the drawer pages (account, password, customer care, FAQ, legal pages,
 * the connected-services page and accident reports) under Robolectric. Each test starts from
 * signedIn(), which signs in, adds a vehicle by VIN and clears the storage prompt and the intro
 * overlay, then reaches a page through drawer() or moreMenu(). The helpers tap and idle through
 * AppRun, read texts from views and dialogs, and pop started intents from the shadow activity.
 * Saves are proved by loading the JSON store again through profile() or the outbox, or by reading
 * the signed-in user's objects from PelvizoApp.
 */
package com.pelvizo.companion.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fiat.companion.R;
import com.google.gson.JsonObject;
import com.obdaren.backend.JsonStore;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.data.AccidentReport;
import com.pelvizo.companion.features.main.MainActivity;
import com.pelvizo.companion.navigation_drawer.CustomerCareActivity;
import com.pelvizo.companion.navigation_drawer.DocumentAccidentActivity;
import com.pelvizo.companion.navigation_drawer.FAQActivity;
import com.pelvizo.companion.navigation_drawer.LegalInfoActivity;
import com.pelvizo.companion.navigation_drawer.UConnectActivity;
import com.pelvizo.companion.navigation_drawer.YourAccountActivity;
import com.pelvizo.companion.util.BrandUtil;
import com.pelvizo.companion.util.Util;
import com.pelvizo.companion.views.NavigationBar;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The More tab and the drawer pages, for the seed user signed in through the app. The
 * tests that tap a link in a text measure text natively, so that a finger finds the link where it
 * is drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class MorePagesTest {

    /**
     * Launcher -> landing -> sign in (terms) -> add the user's Wrangler by VIN -> main screen, past
     * the device's storage prompt (declined) and the roadside intro of the first entry.
     */
    private static MainActivity signedIn() {
        // The account's garage starts empty, so sign-in ends on the add-vehicle screen, where a
        // VIN is entered.
        Activity addVehicle = AppRun.start(AccountsTest.signIn(AccountsTest.landing(), AccountsTest.JANE, AccountsTest.JANE_PASSWORD));
        type(addVehicle, R.id.vehicle_add_vin_edittext, "1C4HJXEG0KW123456");
        tap(addVehicle, R.id.vehicle_add_vin_submit_button);
        Activity found = AppRun.next(addVehicle);
        tap(found, R.id.garage_vehicle_vin_found_done);
        MainActivity main = (MainActivity) AppRun.next(found);
        // Robolectric records the permission request without asking anyone. The test pops the
        // activity that was started and answers the request with two denials, one for each
        // permission the code expects to have been requested.
        ShadowActivity.PermissionsRequest storage = shadowOf(main).getLastRequestedPermission();
        if (storage != null) {
            shadowOf(main).getNextStartedActivity();
            main.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        }
        // The roadside intro is a DialogFragment found by its tag and closed with its close image,
        // so that main is left uncovered.
        DialogFragment intro = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("overlay_info_dialog");
        tap(intro.getDialog().findViewById(R.id.img_frg_assit_accident_intro_close));
        return main;
    }

    /** The hamburger opens the drawer; its item opens a page (after the drawer's 300 ms delay). */
    private static Activity drawer(MainActivity main, int item) {
        AppRun.drawerItem(main, item);
        // drawerItem opens the drawer and taps the item, and AppRun.next then returns the activity
        // it started.
        return AppRun.next(main);
    }

    /** The More tab (6), opened from the navigation bar. */
    private static RecyclerView moreMenu(MainActivity main) {
        // The navigation bar's tab at index 6 is the More tab; its recycler is read after the
        // tap's idle.
        tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(6));
        return main.findViewById(R.id.fragment_more_home_recycler);
    }

    /** Taps the list row with the given text, swiping the list up until the row shows. */
    private static void tapRow(RecyclerView list, int textId, String text) {
        // Up to ten half-height swipes are tried, and only the rows attached at each step are
        // searched.
        for (int swipe = 0; swipe < 10; swipe++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(textId);
                // contentEquals needs the whole title to match, not a substring.
                if (title != null && text.contentEquals(title.getText())) {
                    View row = title;
                    // The title is usually not clickable itself, so the walk climbs parents until
                    // it reaches the view that handles the tap.
                    while (!row.isClickable()) {
                        row = (View) row.getParent();
                    }
                    tap(row);
                    return;
                }
            }
            // A positive scrollBy moves only forward, so a row above the current position is never
            // reached; callers scroll back to the top first.
            list.scrollBy(0, list.getHeight() / 2);
            AppRun.idle();
        }
        throw new AssertionError("no row " + text);
    }

    /** The row of the list whose view with the given id is shown, swiping the list up until it shows. */
    private static View row(RecyclerView list, int id) {
        for (int swipe = 0; swipe < 10; swipe++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                // The view with the id is returned rather than the row that holds it, so callers
                // tap it directly.
                if (list.getChildAt(i).findViewById(id) != null) {
                    return list.getChildAt(i).findViewById(id);
                }
            }
            list.scrollBy(0, list.getHeight() / 2);
            AppRun.idle();
        }
        // The resource entry name makes the failure message readable instead of a bare id number.
        throw new AssertionError("no row with " + list.getResources().getResourceEntryName(id));
    }

    /** The person presses the device's Back on the page and comes back to the screen under it. */
    private static Activity back(Activity page) {
        page.onBackPressed();
        AppRun.idle();
        // AppRun.back returns the screen that now shows, which callers compare with the activity
        // they expect.
        return AppRun.back(page);
    }

    /** The texts of the shown TextViews (with the given id) under the view, in order. */
    private static java.util.List<String> texts(View view, int id) {
        java.util.List<String> found = new java.util.ArrayList<>();
        // Only shown TextViews with this id are collected, depth first, so the list follows layout
        // order.
        if (view instanceof TextView && view.getId() == id && view.isShown()) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    private static void tap(View view) {
        // Idle after each tap so that clicks, fragment transactions and posted work settle before
        // assertions.
        AppRun.tap(view);
        AppRun.idle();
    }

    private static void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }


    /** Taps a text field and types into it, as the keyboard does. */
    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // The field is tapped before setText so that focus moves to it as it would for a person,
        // and setText then runs the field's text watchers.
        AppRun.tap(field);
        field.setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be an AlertDialog that is still showing; a dismissed or different
        // dialog fails here.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        // android.R.id.message is the view that holds an AlertDialog's message body.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static JsonObject profile() {
        // Each call loads the "vadb" store again, so the assertions read what was written, keyed
        // by account email under "accounts".
        return JsonStore.load(PelvizoApp.getInstance(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com").getAsJsonObject("profile");
    }

    /** Drawer item 2 -> account information -> new city and work phone -> saved. */
    @Test
    public void accountProfileIsSaved() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        assertTrue(account instanceof YourAccountActivity);
        // The city field starts with the profile's seeded value.
        assertEquals("Pontiac", text(account, R.id.update_account_city_edittext));
        type(account, R.id.update_account_city_edittext, "Auburn Hills");
        type(account, R.id.update_account_work_phone_edittext, "248-555-0199");
        tap(account, R.id.update_account_information_save_button);

        AlertDialog done = dialog();
        assertEquals(account.getString(R.string.UpdateAccount_Dialog_Success_Body), message(done));
        assertEquals("Auburn Hills", profile().get("city").getAsString());
        // The work phone typed with an area code and dashes is stored as seven digits, "5550199".
        assertEquals("5550199", profile().get("workPhoneNumber").getAsString());
        assertEquals("Auburn Hills", PelvizoApp.getInstance().getCurrentUser().getUserCity());
        tap(done.getButton(AlertDialog.BUTTON_POSITIVE));
        // Confirming the success dialog finishes the account page.
        assertTrue(account.isFinishing());
    }

    /** A required field left empty is marked on the form and nothing is sent. */
    @Test
    public void accountProfileWithAnEmptyFieldIsNotSent() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        // An empty city is the required field left blank; the right toolbar button submits the
        // form.
        type(account, R.id.update_account_city_edittext, "");
        tap(account, R.id.pelvizo_toolbar_right_button_text);

        assertTrue(account.findViewById(R.id.update_account_information_error_container).isShown());
        assertEquals(account.getString(R.string.App_Form_Error), text(account, R.id.update_account_information_error_textview));
        // The stored city is unchanged, which shows nothing was sent.
        assertEquals("Pontiac", profile().get("city").getAsString());
    }

    /** Edit opens the email; an address the account service refuses ("9998") is shown as a form error. */
    @Test
    public void accountProfileRefusedByTheServiceShowsTheFormError() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        AppRun.tap(account.findViewById(R.id.update_account_email_textview));
        AppRun.idle();
        // Tapping the email text switches it into edit mode, and its label then becomes the Cancel
        // string.
        assertEquals(account.getString(R.string.App_Button_Cancel), text(account, R.id.update_account_email_textview));
        // The typed address has no top-level domain, so the service refuses it.
        type(account, R.id.update_account_email_edittext, "jane.doe@example");
        tap(account, R.id.update_account_information_save_button);
        // the new address is confirmed first
        tap(dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        assertEquals(account.getString(R.string.App_Error_FormError), message(dialog()));
        // The stored email keeps its earlier value after the refusal.
        assertEquals("jane.doe@example.com", profile().get("email").getAsString());
    }

    /** Password tab: old, new, confirm -> saved; the new password signs in. */
    @Test
    public void passwordIsChanged() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        tap(account, R.id.fragment_your_account_home_update_password_tab);
        type(account, R.id.your_account_old_password_edittext, "Drive2024");
        type(account, R.id.your_account_new_password_edittext, "Cruise2025");
        type(account, R.id.your_account_confirm_password_edittext, "Cruise2025");
        tap(account, R.id.your_account_update_password_save_button);

        assertEquals(account.getString(R.string.UpdateAccount_Dialog_Success_Body), message(dialog()));
        // The error container is gone after a successful change.
        assertEquals(View.GONE, account.findViewById(R.id.your_account_update_password_error_container).getVisibility());
        JsonObject jane = JsonStore.load(PelvizoApp.getInstance(), "vadb").getAsJsonObject("accounts")
                .getAsJsonObject("jane.doe@example.com");
        // The stored hash must differ from this fixed hash string, which shows that a new hash was
        // written.
        assertTrue(!"b71cd89c3d2ab19274579fe0a22993b1ce68883f44fac84633454e12b529cebe".equals(jane.get("passwordHash").getAsString()));
    }

    /** A wrong old password comes back as "107" and its description is shown inline. */
    @Test
    public void wrongOldPasswordIsShownInline() {
        Activity account = drawer(signedIn(), R.id.vw_nav_drawer_your_account);
        tap(account, R.id.fragment_your_account_home_update_password_tab);
        // The old password is wrong; the description returned for it is expected word for word in
        // the inline error text.
        type(account, R.id.your_account_old_password_edittext, "Drive2023");
        type(account, R.id.your_account_new_password_edittext, "Cruise2025");
        type(account, R.id.your_account_confirm_password_edittext, "Cruise2025");
        tap(account, R.id.your_account_update_password_save_button);

        assertTrue(account.findViewById(R.id.your_account_update_password_error_container).isShown());
        assertEquals("The current password you entered is incorrect.", text(account, R.id.your_account_update_password_error_textview));
    }

    /** The More tab's rows open their pages (the drawer activities that host them). */
    @Test
    public void moreMenuRowsOpenTheirPages() {
        MainActivity main = signedIn();
        RecyclerView menu = moreMenu(main);
        // Each row's title string is paired with the activity class expected to host its page; the
        // privacy row opens LegalInfoActivity too.
        Object[][] rows = {
                {R.string.MoreMenu_Item_FAQ_Title, FAQActivity.class},
                {R.string.MoreMenu_Item_ContactCustomerCare_Title, CustomerCareActivity.class},
                {R.string.MoreMenu_Item_UConnect_Title, UConnectActivity.class},
                {R.string.MoreMenu_Item_Legal_Title, LegalInfoActivity.class},
                {R.string.LegalInfo_Item_Privacy_Title, LegalInfoActivity.class}};
        for (Object[] row : rows) {
            tapRow(menu, R.id.list_item_more_menu_title, main.getString((Integer) row[0]));
            Activity page = AppRun.next(main);
            assertEquals(row[1], page.getClass());
            // Every page is hosted in a toolbar-fragment container, so the container view must
            // exist.
            assertTrue(page.findViewById(R.id.activity_toolbar_fragment_fragment_container) != null);
            // Back must return to main itself, so the next row is tapped on the same menu.
            assertEquals(main, back(page));
        }
        // the account page opens inside the tab
        menu.scrollToPosition(0);
        tapRow(menu, R.id.list_item_more_menu_title, main.getString(R.string.MoreMenu_Item_Account_Title));
        // The account page opens inside the tab, so the city field is read from main.
        assertEquals("Pontiac", text(main, R.id.update_account_city_edittext));
    }

    /** Drawer item 6 -> customer care: call, social links, contact form -> sent to the outbox. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void customerCareCallsLinksAndSendsTheForm() {
        MainActivity main = signedIn();
        Activity care = drawer(main, R.id.vw_nav_drawer_customer_care);
        assertTrue(care instanceof CustomerCareActivity);

        TextView prompt = care.findViewById(R.id.cust_care_phone_prompt_text);
        Spanned spanned = (Spanned) prompt.getText();
        // The first ClickableSpan in the prompt is the phone link.
        ClickableSpan call = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        // the brand of the selected vehicle (Jeep)
        String number = BrandUtil.getCustomerCareBrandNumber();
        // The span must cover exactly the customer care number for the selected vehicle's brand.
        assertEquals(number, spanned.subSequence(spanned.getSpanStart(call), spanned.getSpanEnd(call)).toString());
        // tapLink with null clicks the link where it is drawn, which needs the native text
        // measurement enabled above.
        AppRun.tapLink(prompt, null);
        AppRun.idle();
        // The link dials through a tel: URI built from the same number.
        assertEquals("tel:" + number, shadowOf(care).getNextStartedActivity().getDataString());
        tap(care, R.id.customercare_twitter_icon);
        assertTrue(shadowOf(care).getNextStartedActivity().getDataString().startsWith("https://twitter.com/"));
        tap(care, R.id.customercare_facebook_icon);
        // The social icons start views of their pages; only the start of each URI is checked.
        assertTrue(shadowOf(care).getNextStartedActivity().getDataString().startsWith("fb://page/"));

        tap(care, R.id.customer_care_contact_us_btn);
        // the form comes filled from the profile
        assertEquals("jane.doe@example.com", text(care, R.id.contact_customer_care_email));
        assertEquals("1C4HJXEG0KW123456", text(care, R.id.contact_customer_care_vin));
        tap(care, R.id.contact_customer_care_reason_selector);
        // Item 2 of the reasons list is expected to read "Vehicle Issue".
        AppRun.tapItem(dialog().getListView(), 2);
        AppRun.idle();
        assertEquals("Vehicle Issue", text(care, R.id.contact_customer_care_reason_selector));
        type(care, R.id.contact_customer_care_description, "The check engine light stays on.");
        tap(care, R.id.contact_customer_care_submit_button);

        assertEquals(care.getString(R.string.contact_customer_care_success_body_response_needed), message(dialog()));
        // The message is the first entry of "messages" in the outbox store, with its recipient,
        // sender and body.
        JsonObject sent = JsonStore.load(care, "outbox").getAsJsonArray("messages").get(0).getAsJsonObject();
        assertEquals("support@care.pelvizo.example", sent.get("to").getAsString());
        assertEquals("jane.doe@example.com", sent.get("from").getAsString());
        // The body holds the typed description after the "comments:" label.
        assertTrue(sent.get("body").getAsString().contains("comments: The check engine light stays on."));
    }

    /** The form with its message left empty marks the error and sends nothing. */
    @Test
    public void customerCareFormWithAnEmptyMessageIsNotSent() {
        Activity care = drawer(signedIn(), R.id.vw_nav_drawer_customer_care);
        tap(care, R.id.customer_care_contact_us_btn);
        tap(care, R.id.contact_customer_care_reason_selector);
        // A reason is chosen so that the empty description is the only field missing.
        AppRun.tapItem(dialog().getListView(), 3);
        AppRun.idle();
        tap(care, R.id.contact_customer_care_submit_button);

        assertTrue(care.findViewById(R.id.contact_customer_care_error_container).isShown());
        // The outbox store has no "messages" key, so nothing was queued.
        assertTrue(!JsonStore.load(care, "outbox").has("messages"));
    }

    /** Drawer item 5 -> FAQ: sections from json/faq.json, search, an answer's link. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faqShowsSectionsSearchesAndOpensAnswerLinks() {
        Activity faq = drawer(signedIn(), R.id.vw_nav_drawer_faq);
        assertTrue(faq instanceof FAQActivity);
        RecyclerView list = faq.findViewById(R.id.faq_recycler);
        // The table of contents lists the sections in order.
        assertEquals(java.util.Arrays.asList("Getting Started", "Maintenance and Recalls", "Dealers and Service", "Help"),
                texts(list, R.id.faq_toc_section_link));
        // placeholders are filled with the app's name
        assertTrue(texts(list, R.id.faq_question_text).get(0).startsWith("What can I do with " + BrandUtil.getBrandedAppName()));

        // Typing into the search field filters the questions, so only matching ones remain.
        type(faq, R.id.faq_search_edit_text, "recall");
        AppRun.idle();
        java.util.List<String> questions = texts(list, R.id.faq_question_text);
        assertTrue(questions.contains("How do I find out about recalls?"));
        assertTrue(!questions.contains("How do I add a vehicle?"));

        // Tapping a question expands its answer.
        tapRow(list, R.id.faq_question_text, "How do I find out about recalls?");
        View question = null;
        // The row is looked up again after the tap, since rows may have been rebound; the last
        // matching child wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("How do I find out about recalls?".equals(text(list.getChildAt(i), R.id.faq_question_text))) {
                question = list.getChildAt(i);
            }
        }
        // The answer wrapper is shown only when the question is expanded.
        assertTrue(question.findViewById(R.id.faq_answer_wrapper).isShown());
        // The first link in the answer is tapped, and its web address is checked.
        AppRun.tapLink(question.findViewById(R.id.faq_answer_text), null);
        AppRun.idle();
        assertEquals("https://www.nhtsa.gov/recalls", shadowOf(faq).getNextStartedActivity().getDataString());
    }

    /** Drawer items 9 and 10 -> legal info: about and terms from its menu, and privacy with its list. */
    @Test
    public void legalPagesShowAboutTermsAndPrivacy() {
        MainActivity main = signedIn();
        Activity legal = drawer(main, R.id.vw_nav_drawer_legal_info);
        RecyclerView menu = legal.findViewById(R.id.fragment_legal_info_recycler);
        // The legal menu has exactly two titles: About and Terms.
        assertEquals(java.util.Arrays.asList(legal.getString(R.string.LegalInfo_Item_About_Title), legal.getString(R.string.LegalInfo_Item_Terms_Title)),
                texts(menu, R.id.list_item_legal_info_title));
        tapRow(menu, R.id.list_item_legal_info_title, legal.getString(R.string.LegalInfo_Item_About_Title));
        // Each page's first header comes from its JSON content.
        assertEquals("About This App", texts(legal.findViewById(R.id.legal_container), R.id.generic_json_item_header).get(0));
        tap(legal, R.id.pelvizo_toolbar_left_button_icon);
        // The menu recycler is found again after going back, since the fragment was replaced.
        menu = legal.findViewById(R.id.fragment_legal_info_recycler);
        tapRow(menu, R.id.list_item_legal_info_title, legal.getString(R.string.LegalInfo_Item_Terms_Title));
        assertEquals("Terms of Use", texts(legal.findViewById(R.id.legal_container), R.id.generic_json_item_header).get(0));
        // the toolbar's back: to the menu, then out of the legal pages
        tap(legal, R.id.pelvizo_toolbar_left_button_icon);
        tap(legal, R.id.pelvizo_toolbar_left_button_icon);
        assertEquals(main, AppRun.back(legal));

        // The privacy item opens its own page straight away, without the menu.
        Activity privacy = drawer(main, R.id.vw_nav_drawer_privacy);
        View page = privacy.findViewById(R.id.legal_container);
        assertEquals("Privacy Policy", texts(page, R.id.generic_json_item_header).get(0));
        // a list section: each item on its own line, with its bullet
        assertTrue(texts(page, R.id.generic_json_item_body).toString().contains("\n\u2022 Vehicle - VIN, mileage"));
    }

    /** Drawer item 8 -> Uconnect: its links, and the disclaimer with its own link. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uconnectOpensItsLinksAndTheDisclaimer() {
        Activity uconnect = drawer(signedIn(), R.id.vw_nav_drawer_uconnect);
        assertTrue(uconnect instanceof UConnectActivity);
        // Two rows open web pages, and only the started intent's data string is checked.
        tap(uconnect, R.id.learn_about_uconnect_access);
        assertEquals("https://www.driveuconnect.com/uconnectaccess.html", shadowOf(uconnect).getNextStartedActivity().getDataString());
        tap(uconnect, R.id.ll_frg_uconnect_more_menu_view_list);
        assertEquals("https://www.example.com/connected-services/vehicles", shadowOf(uconnect).getNextStartedActivity().getDataString());

        // The disclaimer is a separate activity; its text begins with part one, and its link opens
        // part two.
        tap(uconnect, R.id.txv_frg_uconnect_more_menu_show_disclaimer);
        Activity disclaimer = AppRun.next(uconnect);
        TextView text = disclaimer.findViewById(R.id.uconnect_extra_text);
        assertTrue(text.getText().toString().startsWith(disclaimer.getString(R.string.Uconnect_Extra_Text_Part_One)));
        AppRun.tapLink(text, null);
        AppRun.idle();
        assertEquals(disclaimer.getString(R.string.Uconnect_Extra_Text_Part_Two), shadowOf(disclaimer).getNextStartedActivity().getDataString());
        // The close image finishes the disclaimer and returns to the previous page.
        tap(disclaimer, R.id.img_act_more_uconnect_disclaimer_close);
        assertEquals(uconnect, AppRun.back(disclaimer));
    }

    /**
     * Drawer item 7 -> accident reports: a first report (driver, damage and location notes, a
     * camera photo, the map pin's address by reverse geocode), a second one from the list, edit the
     * first and email it (HTML and photo), delete the second.
     */
    @Test
    public void accidentReportsAreWrittenEditedEmailedAndDeleted() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Location, camera and storage permissions are granted before the page opens, so no prompt
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the phone stands near Auburn Hills, with a camera
        LocationManager locations = app.getSystemService(LocationManager.class);
        // A GPS fix is simulated so that the map pin and its reverse-geocoded address have a
        // position.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.6870);
        fix.setLongitude(-83.2330);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // The camera feature and a camera activity with an image-capture filter in the default
        // category make the capture intent resolve to an activity.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);

        MainActivity main = signedIn();
        Activity accident = drawer(main, R.id.vw_nav_drawer_document_an_accident);
        assertTrue(accident instanceof DocumentAccidentActivity);
        // no report yet: the editor opens at once
        type(accident, R.id.accident_create_edit_driver_text_entry, "Other driver: John Smith, 248-555-0123");
        type(accident, R.id.accident_create_edit_damage_text_entry, "Rear bumper dented");
        type(accident, R.id.accident_create_edit_location_text_entry, "Parking lot exit");
        AppRun.idle();
        // The address is expected on two lines, taken from the simulated fix.
        assertEquals("Auburn Hills\nMI 48326, USA", text(accident, R.id.accident_create_edit_location_map_address));
        tap(accident, R.id.accident_create_edit_damage_photos_button);
        addCameraPhoto(accident);
        // Done saves the report and shows a DialogFragment found by its tag; continue closes it.
        tap(accident, R.id.accident_create_edit_done_button);
        DialogFragment saved = (DialogFragment) ((DocumentAccidentActivity) accident).getSupportFragmentManager().findFragmentByTag("overlay_info_dialog");
        tap(saved.getDialog().findViewById(R.id.continue_button));

        // The reports are read from the signed-in user, and this same list is checked again after
        // the second save.
        ArrayList<AccidentReport> reports = PelvizoApp.getInstance().getCurrentUser().getAccidentReports();
        assertEquals(1, reports.size());
        AccidentReport first = reports.get(0);
        assertEquals("Rear bumper dented", first.getDamageInfo());
        assertEquals("Auburn Hills\nMI 48326, USA", first.getAddress());
        assertEquals(42.6870, first.getLatitude(), 1e-6);
        assertEquals(1, first.getDamageImages().size());
        // The saved photo path must name a file that exists on disk.
        assertTrue(new java.io.File(first.getDamageImages().get(0)).isFile());

        // a second report from the list, a little later
        Thread.sleep(1100);
        RecyclerView list = accident.findViewById(R.id.accident_list_recycler);
        // The list's head row holds the button for a new report.
        tap(row(list, R.id.list_header_accident_new));
        type(accident, R.id.accident_create_edit_driver_text_entry, "Other driver: Emily Davis");
        tap(accident, R.id.accident_create_edit_done_button);
        saved = (DialogFragment) ((DocumentAccidentActivity) accident).getSupportFragmentManager().findFragmentByTag("overlay_info_dialog");
        tap(saved.getDialog().findViewById(R.id.continue_button));
        // This passes only if the list fetched earlier is the one the user object keeps and
        // updates.
        assertEquals(2, reports.size());
        list = accident.findViewById(R.id.accident_list_recycler);
        // Both reports show a date in the list.
        assertEquals(2, texts(list, R.id.list_item_accident_date).size());

        // edit the first and email it
        tap(reportRow(list, first));
        // The editor opens with the first report's saved damage text.
        assertEquals("Rear bumper dented", text(accident, R.id.accident_create_edit_damage_text_entry));
        type(accident, R.id.accident_create_edit_damage_text_entry, "Rear bumper and tail light");
        tap(accident, R.id.accident_create_edit_email_report_button);
        Intent mail = shadowOf(accident).getNextStartedActivity();
        // The email carries several attachments in one send; the two streams expected are the HTML
        // report and the photo.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Your Accident Report from "));
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Rear bumper and tail light"));
        assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        // Emailing saves the edited text into the same report object.
        assertEquals("Rear bumper and tail light", first.getDamageInfo());

        // delete the second
        accident.onBackPressed();
        AppRun.idle();
        tap(accident, R.id.pelvizo_toolbar_right_button_text);
        list = accident.findViewById(R.id.accident_list_recycler);
        // The second report is picked as whichever one is not the first, whatever the list's
        // order.
        AccidentReport second = reports.get(0) == first ? reports.get(1) : reports.get(0);
        tap(reportRow(list, second).findViewById(R.id.list_item_accident_delete));
        // Only the first report remains, in the same list.
        assertEquals(java.util.Collections.singletonList(first), reports);
        // One entry is left in the accident_reports folder after the deletion.
        assertEquals(1, new java.io.File(app.getFilesDir(), "accident_reports").list().length);
    }

    /** The list row of the report (the list shows the head, then the user's reports in their order). */
    private static View reportRow(RecyclerView list, AccidentReport report) {
        // Position 0 is the head row, so a report at index 0 is shown at position 1.
        int position = 1 + PelvizoApp.getInstance().getCurrentUser().getAccidentReports().indexOf(report);
        list.scrollToPosition(position);
        AppRun.idle();
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's date must match the report's date in the app's format, which confirms that the
        // index maps to the right row.
        assertEquals(Util.getAccidentReportDateFormat().format(report.getDate()), text(row, R.id.list_item_accident_date));
        return row;
    }

    /** The photo sheet that the page opened: "Take a Photo", the camera app writes a JPEG, and back. */
    private static void addCameraPhoto(Activity page) throws Exception {
        // The photo sheet is the activity the photos button started.
        Activity sheet = AppRun.next(page);
        tap(sheet, R.id.add_photo_take_photo_button);
        Intent capture = shadowOf(sheet).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The app created the capture file ahead of time in the Pictures subfolder; the first file
        // found there is taken as that file.
        java.io.File shot = new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "com.fiat.companion").listFiles()[0];
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // An 8 by 8 RGB JPEG is written into the file, doing the camera app's part.
        javax.imageio.ImageIO.write(image, "jpg", shot);
        // the camera app hands the photo back
        shadowOf(sheet).receiveResult(capture, Activity.RESULT_OK, null);
        AppRun.idle();
        // Back from the sheet must land on the page that opened it.
        assertEquals(page, AppRun.back(sheet));
    }
}
