/*
 * Drives the app's knowledge-center screens under Robolectric, once for each row of vehicles().
 * Each test signs in and adds that row's vehicle through signInWith, usually opens the manual tab
 * with knowledgeTab, then taps through the screens and asserts on what they show. The helpers
 * tapRow, texts, visible and visibleById only walk views that are shown, so a page left in the
 * tree behind the current one is ignored. idleUntil repeats AppRun.idle until a condition holds.
 * The @Config shadows stand in for PDF rendering, so the manual's pages can be counted.
 */
package com.pelvizo.companion.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.accounts.AccountsTest;
import com.pelvizo.companion.components.URLPhotoFullScreenViewActivity;
import com.pelvizo.companion.features.knowledgecenter.KnowledgeFragmentHome;
import com.pelvizo.companion.features.knowledgecenter.KnowledgeTab;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIPlayerActivity;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.features.offline.OfflineActivity;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The owner's manual, its PDF, the how-to videos and offline mode, from the launcher for two
 * vehicles of different brands: Jane signs in and adds the vehicle by VIN, then opens the Manual
 * tab (or goes offline).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class KnowledgeCenterTest {

    // "{1}" names each run after the row's second column, the vehicle name, so a failure report
    // says which vehicle failed.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> vehicles() {
        // Each row is VIN, vehicle name and the title of one of that vehicle's how-to videos, in
        // the constructor's parameter order.
        return Arrays.asList(new Object[][]{
                {"1C4HJXEG0KW123456", "2019 Jeep Wrangler", "Removing and Installing the Doors"},
                {"2C4RC1BGXMR456789", "2021 Chrysler Pacifica", "Stow 'n Go Seating"},
        });
    }

    private final String vin;
    private final String vehicle;
    // Used twice: its first 8 characters, lowercased, become the search filter, and the full title
    // is looked for on the detail and player screens.
    private final String modelVideo;

    public KnowledgeCenterTest(String vin, String vehicle, String modelVideo) {
        this.vin = vin;
        this.vehicle = vehicle;
        this.modelVideo = modelVideo;
    }

    /** Chapters -> an article's page (the vehicle's own text) -> its image full screen -> closed. */
    @Test
    public void ownersManualChapterPageAndImage() throws Exception {
        FragmentActivity main = knowledgeTab(signInWith(vin));
        AppRun.tap(main.findViewById(R.id.knowledge_center_owners_manual_explore));
        AppRun.idle();
        assertTrue(texts(main).contains("Getting To Know Your Vehicle"));

        // Chapters and articles share this RecyclerView id, so the second tapRow at position 0
        // lands on the first article once the list has been refilled.
        tapRow(main, R.id.refresher_dynamic_manual, 0);          // chapter "Getting To Know Your Vehicle"
        assertTrue(texts(main).contains("Keys"));
        tapRow(main, R.id.refresher_dynamic_manual, 0);          // article "Keys"
        // The tag is built from TAG_FRAGMENT_MANUAL and 3; finding a fragment under it shows that
        // the article page was pushed.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(KnowledgeTab.TAG_FRAGMENT_MANUAL + 3));

        // Earlier pages may still hold WebViews, so this takes the last shown one in tree order.
        WebView page = visible(main, WebView.class);
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(page).getLastLoadDataWithBaseURL();
        // Passing html.data as the message prints the whole page on failure; putting the vehicle
        // name in the expected sentence proves the text is specific to that vehicle.
        assertTrue(html.data, html.data.contains("Your " + vehicle + " comes with two key fobs"));
        // Group 1 captures the src of the first image wired to selectImage, for example "keys.png"
        // from src="keys.png", and is later sent to the bridge as if that image had been tapped.
        Matcher image = Pattern.compile("<img onClick=\"selectImage\\(this.src\\)\" src=\"([^\"]+)\"").matcher(html.data);
        assertTrue(html.data, image.find());
        // the WebView has loaded the page (the device's part)
        shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/");
        AppRun.idle();

        // A tap on the image runs the page's script, which reports it through the "Android" bridge (the WebView's part).
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        // The bridge object's class and method need not be public, so the method is looked up as
        // declared and made accessible before invoke.
        Method selected = bridge.getClass().getDeclaredMethod("selectedImage", String.class);
        selected.setAccessible(true);
        selected.invoke(bridge, image.group(1));
        AppRun.idle();
        Activity photo = AppRun.next(main);
        assertTrue(photo instanceof URLPhotoFullScreenViewActivity);
        // The image is fetched in the background; once the loading layout is GONE, a non-null
        // drawable proves it arrived.
        idleUntil(() -> photo.findViewById(R.id.activity_photo_fullscreen_photo_loading_layout).getVisibility() == View.GONE);
        assertNotNull(((ImageView) photo.findViewById(R.id.activity_url_photo_fullscreen_photo)).getDrawable());

        AppRun.tap(photo.findViewById(R.id.activity_url_photo_fullscreen_close));
        // AppRun.back is expected to return the activity now in front, which must be the main one
        // again.
        assertEquals(main, AppRun.back(photo));
    }

    /** Storage permission -> the PDF saved under Pictures/PELVIZO/ -> its pages -> "open with" -> closed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured: the toolbar title has its real width
    public void manualPdfDownloadedShownAndOpenedWith() {
        FragmentActivity main = knowledgeTab(signInWith(vin));
        AppRun.tap(main.findViewById(R.id.knowledge_center_owners_manual_view_pdf));
        // the device asks for storage access and she allows it
        assertEquals(KnowledgeFragmentHome.STORAGE_PERMISSIONS_REQUEST, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Granting on the application comes before the callback, so a later permission check in
        // the app also sees both granted.
        shadowOf(main.getApplication()).grantPermissions(storage);
        main.onRequestPermissionsResult(KnowledgeFragmentHome.STORAGE_PERMISSIONS_REQUEST, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppRun.idle();

        Activity pdf = AppRun.next(main);
        assertTrue(pdf instanceof PdfDownloadActivity);
        // More than one page is required, so a one-page placeholder or error page does not count
        // as the manual.
        idleUntil(() -> ((ViewPager) pdf.findViewById(R.id.pdf_pager)).getAdapter() != null
                && ((ViewPager) pdf.findViewById(R.id.pdf_pager)).getAdapter().getCount() > 1);
        // The file name begins with the vehicle name with spaces turned into hyphens, e.g. "2019
        // Some Model" gives "2019-Some-Model", and ends "-Owner's-Manual.pdf".
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PELVIZO")
                .listFiles((dir, name) -> name.startsWith(vehicle.replace(" ", "-")) && name.endsWith("-Owner's-Manual.pdf"));
        // Exactly one match, and it must be non-empty, so the download was written once and not
        // left as an empty file.
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        // Under native graphics the title has its measured width, so this catches a long vehicle
        // title running under the secondary toolbar icon.
        assertTrue(apart(pdf.findViewById(R.id.pelvizo_toolbar_title), pdf.findViewById(R.id.pelvizo_toolbar_right_button_icon_secondary)));
        AppRun.tap(pdf.findViewById(R.id.pelvizo_toolbar_right_button_icon_secondary));
        // getNextStartedActivity takes the intent off the shadow's queue; the secondary icon must
        // have started a chooser.
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // A content URI, not a file path, is what gets shared with the other app.
        assertEquals("content", view.getData().getScheme());

        AppRun.tap(pdf.findViewById(R.id.pelvizo_toolbar_right_button_icon));
        assertEquals(main, AppRun.back(pdf));
    }

    /** The title filter keeps matching videos (none for a filter that matches nothing) -> detail -> player. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is measured: the toolbar title has its real width
    public void howToVideosFilterDetailAndPlayer() {
        FragmentActivity main = knowledgeTab(signInWith(vin));
        AppRun.tap(main.findViewById(R.id.knowledge_center_view_how_to_videos));
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.how_to_videos_recyclerview);
        EditText filter = main.findViewById(R.id.how_to_videos_search_edittext);

        AppRun.tap(filter);
        // The count is checked without idling, so a non-matching filter is expected to empty the
        // list at once.
        filter.setText("zzz no such video");
        assertEquals(0, list.getAdapter().getItemCount());
        // For example "Removing and Installing the Doors" becomes "removing"; lowercasing the
        // prefix checks that matching ignores case, and exactly one video must match.
        filter.setText(modelVideo.substring(0, 8).toLowerCase());
        AppRun.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        tapRow(main, R.id.how_to_videos_recyclerview, 0);
        assertTrue(texts(main).contains(modelVideo));
        // Checks that the detail page's title does not overlap the back icon.
        assertTrue(apart(main.findViewById(R.id.pelvizo_toolbar_title), main.findViewById(R.id.pelvizo_toolbar_left_button_icon)));
        // The thumbnail id can also exist on hidden pages, so the shown one is looked up from the
        // decor view.
        AppRun.tap(visibleById(main.getWindow().getDecorView(), R.id.how_to_video_thumbnail));
        Activity player = AppRun.next(main);
        assertTrue(player instanceof HowToVideoMSXIPlayerActivity);
        AppRun.idle();
        assertTrue(texts(player), texts(player).contains(modelVideo));
    }

    /**
     * After storage is granted the owner's manual is saved for offline use (and nothing that
     * the offline screens don't show); offline, her vehicle is the one vehicle listed and its
     * manual opens; online closes the offline screen.
     */
    @Test
    public void offlineModeShowsDownloadedManualsAndCloses() {
        // The manual tab is never opened: signing in alone must lead to a storage request, which
        // is read back as the last one asked.
        FragmentActivity main = signInWith(vin);
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant array assumes exactly two permissions were asked.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppRun.idle();
        // The offline download reports failures to the log, so any message starting with this text
        // fails the test.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
            assertFalse(log.msg, log.msg.startsWith("offline download failed"));
        }

        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // The Network is kept before the info is cleared, so the same object goes to onLost now
        // and to onAvailable later.
        Network network = connectivity.getActiveNetwork();
        // No active network info means no connection; callbacks are not fired by this, so each
        // registered one gets onLost by hand.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        AppRun.idle();
        assertTrue(PelvizoApp.getInstance().isOffline());
        Activity offline = AppRun.next(main);
        assertTrue(offline instanceof OfflineActivity);
        // The offline screen builds its buttons after starting, so this waits until the button
        // exists.
        idleUntil(() -> offline.findViewById(R.id.offline_owners_manual_button) != null);
        AppRun.tap(offline.findViewById(R.id.offline_owners_manual_button));
        AppRun.idle();
        RecyclerView vehicles = visibleById(offline.getWindow().getDecorView(), R.id.offline_manuals_scroll);
        // Only the one vehicle added in this run may be listed.
        assertEquals(1, vehicles.getAdapter().getItemCount());
        // texts ends every TextView with a newline, so this matches a shown text ending in the
        // vehicle name.
        assertTrue(texts(offline), texts(offline).contains(vehicle + "\n"));

        tapRow(offline, R.id.offline_manuals_scroll, 0);           // her one manual opens
        Activity pdf = AppRun.next(offline);
        idleUntil(() -> ((ViewPager) pdf.findViewById(R.id.pdf_pager)).getAdapter() != null
                && ((ViewPager) pdf.findViewById(R.id.pdf_pager)).getAdapter().getCount() > 1);
        AppRun.tap(pdf.findViewById(R.id.pelvizo_toolbar_right_button_icon));
        assertEquals(offline, AppRun.back(pdf));

        // Connected Wi-Fi info goes back before onAvailable, so the app sees the network as up
        // when the callback runs.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        AppRun.idle();
        // Coming back online must close the offline screen.
        assertTrue(offline.isFinishing());
    }

    // ---- helpers ----

    /**
     * From the launcher: sign in as Jane, add the vehicle by VIN, Done -> MainActivity. Landing
     * finished when it opened the app's entry, so the device destroys it.
     */
    static FragmentActivity signInWith(String vin) {
        // The landing activity is kept so back can be pressed on it after sign-in moves on.
        Activity landing = AccountsTest.landing();
        Activity add = AppRun.start(AccountsTest.signIn(landing, AccountsTest.JANE, AccountsTest.JANE_PASSWORD));
        AppRun.back(landing);
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText(vin);
        AppRun.tap(add.findViewById(R.id.vehicle_add_vin_submit_button));
        AppRun.idle();
        Activity found = AppRun.next(add);
        // Which screen follows depends on the vehicle; the no-owner variant has its own confirm
        // button id.
        AppRun.tap(found.findViewById(found instanceof AddVehicleFoundActivityNoOwner
                ? R.id.garage_vehicle_no_owner_btn : R.id.garage_vehicle_vin_found_done));
        AppRun.idle();
        // The cast assumes the screen after confirming is a FragmentActivity, which the tests need
        // for fragment lookups.
        FragmentActivity main = (FragmentActivity) AppRun.next(found);
        AppRun.idle();
        return main;
    }

    /** The bottom bar's Manual tab, once its home has loaded. */
    static FragmentActivity knowledgeTab(FragmentActivity main) {
        // Index 5 is the sixth tab of the bar.
        AppRun.tap(AppRun.find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(5));
        // Waits until the loading layout is no longer VISIBLE, whether it became GONE or
        // INVISIBLE.
        idleUntil(() -> main.findViewById(R.id.knowledge_center_loading_layout).getVisibility() != View.VISIBLE);
        return main;
    }

    /** Taps the row at the position of the shown list. */
    static void tapRow(Activity activity, int listId, int position) {
        RecyclerView list = visibleById(activity.getWindow().getDecorView(), listId);
        // findViewHolderForAdapterPosition gives null for rows that are not laid out, so the list
        // scrolls first and idles 100 ms to lay them out.
        list.scrollToPosition(position);
        AppRun.idleFor(100);
        AppRun.tap(list.findViewHolderForAdapterPosition(position).itemView);
        AppRun.idle();
    }

    /** Whether the two views, where they are drawn, don't overlap. */
    static boolean apart(View one, View other) {
        // Each rectangle is the view's visible part in window coordinates; apart is true only when
        // the two do not intersect.
        Rect first = new Rect();
        Rect second = new Rect();
        one.getGlobalVisibleRect(first);
        other.getGlobalVisibleRect(second);
        return !Rect.intersects(first, second);
    }

    // At most 30 idle rounds, stopping early once done holds; the final check fails with "timed
    // out" if it never does.
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            AppRun.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // Gathers the text of every shown TextView in depth-first order, one per line, so tests can
    // search one string.
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not shown hides its whole subtree, so nothing under it is read.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too, so their text is included.
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }


    /** The shown view of that type (an earlier page's stays in the tree, detached or hidden). */
    public static <T extends View> T visible(Activity activity, Class<T> type) {
        // An id of -1 means any id matches.
        return visible(activity.getWindow().getDecorView(), type, -1);
    }

    public static <T extends View> T visibleById(View root, int id) {
        @SuppressWarnings("unchecked")
        T view = (T) visible(root, View.class, id);
        return view;
    }

    // Returns the last match in depth-first pre-order, so a later sibling or deeper child wins
    // over its parent; that picks the newest page when older ones are still shown. Returns null if
    // nothing matches or the root is not shown.
    private static <T extends View> T visible(View view, Class<T> type, int id) {
        if (!view.isShown()) {
            return null;
        }
        T last = null;
        if (type.isInstance(view) && (id == -1 || view.getId() == id)) {
            last = type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = visible(((ViewGroup) view).getChildAt(i), type, id);
                if (found != null) {
                    last = found;
                }
            }
        }
        return last;
    }
}
