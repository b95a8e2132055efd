package com.pelvizo.companion.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.fiat.companion.R;
import com.pelvizo.companion.AppRun;
import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.features.offline.OfflineActivity;
import com.pelvizo.companion.components.URLPhotoFullScreenViewActivity;
import com.pelvizo.companion.features.knowledgecenter.KnowledgeTab;
import com.pelvizo.companion.features.knowledgecenter.howtovideos.HowToVideoMSXIPlayerActivity;
import com.pelvizo.companion.features.more.garage.vehicle.found.AddVehicleFoundActivityNoOwner;
import com.pelvizo.companion.pdfviewer.PdfDownloadActivity;
import com.pelvizo.companion.startup.SignInActivity;
import com.pelvizo.companion.views.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/**
 * J35-J37 from the launcher for two vehicles of different brands: Jane signs in and adds the
 * vehicle by VIN, then opens the Manual tab.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class KnowledgeCenterTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> vehicles() {
        return Arrays.asList(new Object[][]{
                {"1C4HJXEG0KW123456", "2019 Jeep Wrangler", "Removing and Installing the Doors"},
                {"2C4RC1BGXMR456789", "2021 Chrysler Pacifica", "Stow 'n Go Seating"},
        });
    }

    private final String vin;
    private final String vehicle;
    private final String modelVideo;

    public KnowledgeCenterTest(String vin, String vehicle, String modelVideo) {
        this.vin = vin;
        this.vehicle = vehicle;
        this.modelVideo = modelVideo;
    }

    /** J35: chapters -> an article's page (the vehicle's own text) -> its image full screen. */
    @Test
    public void ownersManualChapterPageAndImage() throws Exception {
        FragmentActivity main = knowledgeTab(signInWith(vin));
        main.findViewById(R.id.knowledge_center_owners_manual_explore).performClick();
        AppRun.idle();
        assertTrue(texts(main).contains("Getting To Know Your Vehicle"));

        clickRow(main, R.id.refresher_dynamic_manual, 0);          // chapter "Getting To Know Your Vehicle"
        clickRow(main, R.id.refresher_dynamic_manual, 0);          // article "Keys"
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(KnowledgeTab.TAG_FRAGMENT_MANUAL + 3));

        WebView page = visible(main, WebView.class);
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(page).getLastLoadDataWithBaseURL();
        assertTrue(html.data, html.data.contains("Your " + vehicle + " comes with two key fobs"));

        // The page's script reports a tapped image through the "Android" bridge.
        Object bridge = shadowOf(page).getJavascriptInterface("Android");
        Method selected = bridge.getClass().getDeclaredMethod("selectedImage", String.class);
        selected.setAccessible(true);
        selected.invoke(bridge, "https://manuals.tweddle.example/images/key-fob.png");
        AppRun.idle();
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(URLPhotoFullScreenViewActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("https://manuals.tweddle.example/images/key-fob.png", photo.getStringExtra("arg_url"));
    }

    /** J36: storage permission -> the PDF saved under Pictures/PELVIZO/ -> its pages -> "open with". */
    @Test
    public void manualPdfDownloadedShownAndOpenedWith() {
        FragmentActivity main = knowledgeTab(signInWith(vin));
        main.findViewById(R.id.knowledge_center_owners_manual_view_pdf).performClick();
        assertEquals(3, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(main.getApplication()).grantPermissions(storage);
        main.onRequestPermissionsResult(3, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppRun.idle();

        Activity pdf = AppRun.next(main);
        assertTrue(pdf instanceof PdfDownloadActivity);
        idleUntil(() -> ((ViewPager) pdf.findViewById(R.id.pdf_pager)).getAdapter() != null
                && ((ViewPager) pdf.findViewById(R.id.pdf_pager)).getAdapter().getCount() > 1);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PELVIZO")
                .listFiles((dir, name) -> name.startsWith(vehicle.replace(" ", "-")) && name.endsWith("-Owner's-Manual.pdf"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);

        pdf.findViewById(R.id.pelvizo_toolbar_right_button_icon_secondary).performClick();
        Intent chooser = shadowOf(pdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    /** J37: the title filter keeps matching videos (none for a filter that matches nothing) -> detail -> player. */
    @Test
    public void howToVideosFilterDetailAndPlayer() {
        FragmentActivity main = knowledgeTab(signInWith(vin));
        main.findViewById(R.id.knowledge_center_view_how_to_videos).performClick();
        AppRun.idle();
        RecyclerView list = main.findViewById(R.id.how_to_videos_recyclerview);
        EditText filter = main.findViewById(R.id.how_to_videos_search_edittext);

        filter.setText("zzz no such video");
        assertEquals(0, list.getAdapter().getItemCount());
        filter.setText(modelVideo.substring(0, 8).toLowerCase());
        AppRun.idle();
        assertEquals(1, list.getAdapter().getItemCount());

        clickRow(main, R.id.how_to_videos_recyclerview, 0);
        assertTrue(texts(main).contains(modelVideo));
        main.findViewById(R.id.how_to_video_thumbnail).performClick();
        Activity player = AppRun.next(main);
        assertTrue(player instanceof HowToVideoMSXIPlayerActivity);
        AppRun.idle();
        assertTrue(texts(player), texts(player).contains(modelVideo));
    }

    /** J39: after storage is granted the manual and tire videos are saved; offline shows them; online closes it. */
    @Test
    public void offlineModeShowsDownloadedManualsAndCloses() {
        FragmentActivity main = signInWith(vin);
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppRun.idle();

        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        AppRun.idle();
        assertTrue(PelvizoApp.getInstance().isOffline());
        Activity offline = AppRun.next(main);
        assertTrue(offline instanceof OfflineActivity);
        // The offline screen covers the others, which the device stops.
        for (Activity covered : screens) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(covered);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(covered);
        }
        idleUntil(() -> offline.findViewById(R.id.offline_owners_manual_button) != null);
        offline.findViewById(R.id.offline_owners_manual_button).performClick();
        AppRun.idle();
        assertTrue(texts(offline), texts(offline).contains(vehicle));

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(network);
        }
        AppRun.idle();
        assertTrue(offline.isFinishing());
    }

    // ---- helpers ----

    /** From the launcher: sign in as Jane, add the vehicle by VIN, Done -> MainActivity. */
    static FragmentActivity signInWith(String vin) {
        // FileProvider keeps its roots per process; each test is a fresh app process.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // On a device the public Pictures folder is inside external storage; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        Activity splash = AppRun.launch(null);
        AppRun.idleFor(3000);
        Activity landing = AppRun.next(splash);
        AppRun.idleFor(2000);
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
        AppRun.idleFor(2000);
        shadowOf(landing).receiveResult(new Intent(landing, SignInActivity.class), shadowOf(signIn).getResultCode(), null);
        Activity add = AppRun.next(landing);
        ((EditText) add.findViewById(R.id.vehicle_add_vin_edittext)).setText(vin);
        add.findViewById(R.id.vehicle_add_vin_submit_button).performClick();
        AppRun.idle();
        Activity found = AppRun.next(add);
        found.findViewById(found instanceof AddVehicleFoundActivityNoOwner
                ? R.id.garage_vehicle_no_owner_btn : R.id.garage_vehicle_vin_found_done).performClick();
        AppRun.idle();
        FragmentActivity main = (FragmentActivity) AppRun.next(found);
        screens = Arrays.asList(splash, landing, signIn, terms, add, found, main);
        return main;
    }

    /** The screens signInWith went through, the last one shown. */
    private static java.util.List<Activity> screens;

    /** The bottom bar's Manual tab, once its home has loaded. */
    static FragmentActivity knowledgeTab(FragmentActivity main) {
        find(main.getWindow().getDecorView(), NavigationBar.class).getTabs().get(5).performClick();
        idleUntil(() -> main.findViewById(R.id.knowledge_center_loading_layout).getVisibility() != View.VISIBLE);
        return main;
    }

    static void clickRow(Activity activity, int listId, int position) {
        RecyclerView list = visibleById(activity.getWindow().getDecorView(), listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        AppRun.idle();
    }

    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            AppRun.idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view of that type (an earlier page's stays in the tree, detached or hidden). */
    public static <T extends View> T visible(Activity activity, Class<T> type) {
        return visible(activity.getWindow().getDecorView(), type, -1);
    }

    public static <T extends View> T visibleById(View root, int id) {
        @SuppressWarnings("unchecked")
        T view = (T) visible(root, View.class, id);
        return view;
    }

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
