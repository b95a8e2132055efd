package com.pelvizo.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

/** Runs the app in a test as a device would: from the launcher, following each activity started. */
public final class AppRun {

    private AppRun() {
    }

    /** Starts the host's stand-ins (keystore, web services) once, and gives the device its usual apps. */
    public static void standIns() {
        try {
            StandIns.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        deviceApp("dialer", Intent.ACTION_DIAL, "tel", null);
        deviceApp("browser", Intent.ACTION_VIEW, "http", null);
        deviceApp("browser", Intent.ACTION_VIEW, "https", null);
        deviceApp("mail", Intent.ACTION_SENDTO, "mailto", null);
        deviceApp("mail", Intent.ACTION_SEND, null, "*/*");
        deviceApp("mail", Intent.ACTION_SEND_MULTIPLE, null, "*/*");
    }

    /** An app of the device that handles the intent (the dialer, a browser, a mail app). */
    private static void deviceApp(String name, String action, String scheme, String type) {
        android.content.ComponentName app = new android.content.ComponentName(
                "com.example.device." + name, "com.example.device." + name + ".Main");
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        if (type != null) {
            try {
                filter.addDataType(type);
            } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
                throw new IllegalStateException(e);
            }
        }
        org.robolectric.shadows.ShadowPackageManager device =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        device.addActivityIfNotPresent(app);
        device.addIntentFilterForActivity(app, filter);
    }

    /**
     * Robolectric gives each test a new application and storage but keeps the classes, so the
     * state that a real new process would not have is dropped here: the app's user, buses and
     * sign-in helper held in static fields.
     */
    public static void freshProcess() {
        reset(PelvizoApp.class, "currentUser", "guestUser", "lastVIN", "brandEventBus", "userEventBus",
                "currentVehicleEventBus", "garageEventBus", "credentialsExpiredEventBus", "currentVehicleLostEventBus");
        reset(com.pelvizo.companion.startup.SignInUtil.class, "instance");
        reset(com.pelvizo.companion.startup.TermsAndConditionsActivity.class, "callback");
        reset(com.pelvizo.companion.startup.ActionSheetSignBackIn.class, "showingActionSheet");
        // FileProvider keeps the roots it read per process
        org.robolectric.util.ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(
                androidx.core.content.FileProvider.class, "sCache").clear();
        // on a device the public folders (Pictures) lie inside the external storage; Robolectric keeps them apart
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    private static void reset(Class<?> type, String... fields) {
        try {
            for (String name : fields) {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new process's launcher activity, from the manifest's MAIN/LAUNCHER intent, with the given extras. */
    public static Activity launch(Intent extras) {
        freshProcess();
        return launchAgain(extras);
    }

    /** The launcher activity of the process that runs already (a push link or the launcher icon tapped again). */
    public static Activity launchAgain(Intent extras) {
        standIns();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        if (extras != null) {
            launcher.putExtras(extras);
        }
        return start(launcher);
    }

    /** Builds and shows the activity that the intent names, then lets the main looper run. */
    public static Activity start(Intent intent) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            Activity activity = controller.setup().get();
            CONTROLLERS.put(activity, controller);
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final java.util.Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
            new java.util.WeakHashMap<>();

    /** The phone is turned: the shown activity is made again for the new configuration. */
    public static Activity turn(Activity activity) {
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity);
        return shown(activity, controller, controller.recreate().get());
    }

    /**
     * The system ends a shown activity and makes it again from its saved state, as when it was
     * ended in the background: the state goes through a parcel. Returns the new activity.
     */
    public static Activity recreate(Activity activity) {
        android.os.Bundle saved = new android.os.Bundle();
        CONTROLLERS.remove(activity).pause().stop().saveInstanceState(saved).destroy();
        android.os.Parcel parcel = android.os.Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle kept = android.os.Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent());
        return shown(activity, controller, controller.setup(kept).get());
    }

    /** The activity made again takes the place of the old one. */
    private static Activity shown(Activity old, ActivityController<? extends Activity> controller, Activity made) {
        CONTROLLERS.put(made, controller);
        if (COVERED.containsKey(old)) {
            COVERED.put(made, COVERED.remove(old));
        }
        idle();
        return made;
    }

    /**
     * The activity that the given one started last, shown; fails when it started none. An intent
     * for the activity's own class with FLAG_ACTIVITY_SINGLE_TOP reaches the running activity
     * through onNewIntent, as on a device. As on a device, the activity that the new one covers
     * pauses, and stops unless the new one is translucent; one that finished itself is destroyed.
     */
    public static Activity next(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        if (started == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        if (started.getComponent() != null && from.getClass().getName().equals(started.getComponent().getClassName())
                && (started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && CONTROLLERS.containsKey(from)) {
            CONTROLLERS.get(from).newIntent(started);
            idle();
            return from;
        }
        ActivityController<? extends Activity> covered = CONTROLLERS.get(from);
        if (covered != null && isAtLeast(from, Lifecycle.State.RESUMED)) {
            covered.pause();
        }
        Activity shown = start(started);
        if (covered != null) {
            COVERED.put(shown, from);
            if (from.isFinishing()) {
                leave(from);
            } else if (!isTranslucent(shown) && isAtLeast(from, Lifecycle.State.STARTED)) {
                covered.stop();
            }
            idle();
        }
        return shown;
    }

    /**
     * The person leaves an activity that finished: it is destroyed, and the activity it covered
     * gets its result, when it asked for one, and resumes, as on a device. Returns that activity.
     */
    public static Activity back(Activity finished) {
        if (!finished.isFinishing()) {
            throw new AssertionError(finished.getClass().getSimpleName() + " did not finish");
        }
        Activity under = COVERED.remove(finished);
        ActivityController<? extends Activity> gone = CONTROLLERS.get(finished);
        if (gone != null && isAtLeast(finished, Lifecycle.State.RESUMED)) {
            gone.pause();
        }
        ActivityController<? extends Activity> shown = under == null ? null : CONTROLLERS.get(under);
        if (shown != null && !under.isFinishing()) {
            if (!isAtLeast(under, Lifecycle.State.STARTED)) {
                shown.restart();
            }
            try {
                shadowOf(under).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                        shadowOf(finished).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started with startActivity: no result to hand back
                if (!String.valueOf(notForResult.getMessage()).startsWith("No intent matches")) {
                    throw notForResult;
                }
            }
            if (!isAtLeast(under, Lifecycle.State.RESUMED)) {
                shown.resume();
            }
        }
        leave(finished);
        idle();
        return under;
    }

    /** Stops and destroys an activity that finished. */
    private static void leave(Activity finished) {
        ActivityController<? extends Activity> gone = CONTROLLERS.remove(finished);
        if (gone == null || finished.isDestroyed()) {
            return;
        }
        if (isAtLeast(finished, Lifecycle.State.RESUMED)) {
            gone.pause();
        }
        if (isAtLeast(finished, Lifecycle.State.STARTED)) {
            gone.stop();
        }
        gone.destroy();
    }

    private static boolean isAtLeast(Activity activity, Lifecycle.State state) {
        return activity instanceof LifecycleOwner
                && ((LifecycleOwner) activity).getLifecycle().getCurrentState().isAtLeast(state);
    }

    private static boolean isTranslucent(Activity activity) {
        android.content.res.TypedArray theme = activity.getTheme().obtainStyledAttributes(
                new int[] {android.R.attr.windowIsTranslucent});
        try {
            return theme.getBoolean(0, false);
        } finally {
            theme.recycle();
        }
    }

    private static final java.util.Map<Activity, Activity> COVERED = new java.util.WeakHashMap<>();

    /**
     * Taps a view as a person would: it must be shown, enabled, have a size and lie inside its
     * window once its scrolling parents have brought it in, and a touch at some point of it must
     * reach it rather than a view drawn above it or inside it. Fails naming the view otherwise. A
     * view that listens to touches rather than clicks gets a finger's press and lift at that point.
     */
    public static void tap(View view) {
        float[] point = reach(view);
        if (view.isClickable()) {
            view.performClick();
            return;
        }
        finger(view.getRootView(), point[0], point[1]);
    }

    /**
     * Taps a text's link where it is drawn, as a person's finger would: the first link, or the one
     * on the given words. The text must take a tap; the test needs native graphics, which measure
     * text, so that the finger lands on the link.
     */
    public static void tapLink(android.widget.TextView text, String words) {
        reach(text);
        android.text.Spanned spanned = (android.text.Spanned) text.getText();
        int from = words == null ? 0 : spanned.toString().indexOf(words);
        android.text.style.ClickableSpan[] links = spanned.getSpans(from, words == null ? spanned.length() : from + words.length(),
                android.text.style.ClickableSpan.class);
        if (from < 0 || links.length == 0) {
            throw new AssertionError(name(text) + " holds no link" + (words == null ? "" : " on " + words));
        }
        int offset = (Math.max(from, spanned.getSpanStart(links[0])) + spanned.getSpanEnd(links[0])) / 2;
        android.text.Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        int[] at = new int[2];
        text.getLocationInWindow(at);
        float x = at[0] + text.getTotalPaddingLeft() - text.getScrollX() + layout.getPrimaryHorizontal(offset);
        float y = at[1] + text.getTotalPaddingTop() - text.getScrollY() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        finger(text.getRootView(), x, y);
    }

    /** Where a touch on the view reaches it, in its window; fails naming what the touch reaches instead. */
    private static float[] reach(View view) {
        float[] point = new float[2];
        View reached = reachable(view, point);
        if (reached != view) {
            throw new AssertionError(name(view) + " can't be tapped: a touch on it reaches "
                    + (reached == null ? "nothing that takes it" : name(reached)));
        }
        return point;
    }

    /** A finger pressed at the point of the window and lifted. */
    private static void finger(View root, float x, float y) {
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of a list at the position, as a person would: the list brings it in and it must show. */
    public static void tapItem(android.widget.AdapterView<?> list, int position) {
        list.setSelection(position);
        layout(list);
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        if (item == null) {
            throw new AssertionError("item " + position + " of " + name(list) + " is not shown");
        }
        View reached = reachable(item, new float[2]);
        if (reached != list && reached != item) {
            throw new AssertionError("item " + position + " of " + name(list) + " can't be tapped: a touch on it reaches "
                    + (reached == null ? "nothing that takes it" : name(reached)));
        }
        if (reached == item) {
            item.performClick();
        } else {
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        }
    }

    /**
     * The view that takes a touch on the given one: the view itself when some point of it reaches
     * it (that point, in its window, goes in point), else what the first point reaches.
     */
    private static View reachable(View view, float[] point) {
        layout(view);
        if (!view.isShown()) {
            throw new AssertionError(name(view) + " is not shown");
        }
        if (!view.isEnabled()) {
            throw new AssertionError(name(view) + " is not enabled");
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError(name(view) + " has no size (" + view.getWidth() + "x" + view.getHeight() + ")");
        }
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        layout(view);
        Rect visible = new Rect();
        View root = view.getRootView();
        if (!view.getGlobalVisibleRect(visible) || !visible.intersect(0, 0, root.getWidth(), root.getHeight())) {
            throw new AssertionError(name(view) + " lies outside its window");
        }
        View first = null;
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 5; column++) {
                float x = visible.left + (column + 0.5f) * visible.width() / 5f;
                float y = visible.top + (row + 0.5f) * visible.height() / 5f;
                View taker = touched(root, x, y);
                if (taker == view) {
                    point[0] = x;
                    point[1] = y;
                    return view;
                }
                if (first == null) {
                    first = taker;
                }
            }
        }
        return first;
    }

    /** The view that a touch at (x, y), in the view's own coordinates, reaches: drawn last first, as a ViewGroup hands it on. */
    private static View touched(View view, float x, float y) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            List<View> children = new java.util.ArrayList<>();
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(group.getChildAt(i));
            }
            java.util.Collections.reverse(children);
            children.sort((a, b) -> Float.compare(b.getZ(), a.getZ()));
            if (group instanceof androidx.drawerlayout.widget.DrawerLayout && !inOpenDrawer(
                    (androidx.drawerlayout.widget.DrawerLayout) group, x + group.getScrollX(), y + group.getScrollY())) {
                // an open drawer's layout takes a touch beside the drawer: it closes the drawer
                return group;
            }
            for (View child : children) {
                if (child.getVisibility() != View.VISIBLE && child.getAnimation() == null) {
                    continue;
                }
                float[] point = {x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop()};
                if (!child.getMatrix().isIdentity()) {
                    android.graphics.Matrix inverse = new android.graphics.Matrix();
                    child.getMatrix().invert(inverse);
                    inverse.mapPoints(point);
                }
                if (point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight()) {
                    View taker = touched(child, point[0], point[1]);
                    if (taker != null) {
                        return taker;
                    }
                }
            }
        }
        return view.isClickable() || view.isLongClickable() || listensToTouches(view) ? view : null;
    }

    /** Whether no drawer is open, or the point lies in the drawer that is. */
    private static boolean inOpenDrawer(androidx.drawerlayout.widget.DrawerLayout layout, float x, float y) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (((androidx.drawerlayout.widget.DrawerLayout.LayoutParams) child.getLayoutParams()).gravity
                    != android.view.Gravity.NO_GRAVITY && layout.isDrawerVisible(child)) {
                return x >= child.getLeft() + child.getTranslationX() && x < child.getRight() + child.getTranslationX()
                        && y >= child.getTop() && y < child.getBottom();
            }
        }
        return true;
    }

    private static boolean listensToTouches(View view) {
        Object listeners = org.robolectric.util.ReflectionHelpers.getField(view, "mListenerInfo");
        return listeners != null && org.robolectric.util.ReflectionHelpers.getField(listeners, "mOnTouchListener") != null;
    }

    /** Lets pending layout passes run, as the display's frames would, without running anything else early. */
    private static void layout(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int frame = 0; frame < 5 && view.getRootView().isLayoutRequested(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    private static String name(View view) {
        String id = "";
        try {
            id = view.getId() == View.NO_ID ? "" : "#" + view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException generated) {
            id = "#" + view.getId();
        }
        return view.getClass().getSimpleName() + id;
    }

    /** Lets the main looper run for the given time: delays, animations and backend answers. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The display's frame: as when a device draws each window, every view shown computes its
     * scroll, so that what a scroller moves (a drawer's slide, a pager's settle, a fling) goes on.
     */
    private static void frame() {
        List<View> roots = new java.util.ArrayList<>(org.robolectric.util.ReflectionHelpers.<List<View>>getField(
                android.view.WindowManagerGlobal.getInstance(), "mViews"));
        for (View root : roots) {
            if (root.isAttachedToWindow()) {
                computeScroll(root);
            }
        }
    }

    private static void computeScroll(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                computeScroll(group.getChildAt(i));
            }
        }
    }

    /** Lets queued work run, including answers from the stand-in server (Volley, other threads). */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            frame();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The first view of the type in the tree, or null. */
    public static <T> T find(View view, Class<T> type) {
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

    /** Taps the row with that text in the list dialog showing. */
    public static void tapDialogItem(String item) {
        android.widget.ListView list = ((androidx.appcompat.app.AlertDialog)
                org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                tapItem(list, i);
                idle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** A finger swipes across the pager to the next page (towards the end when forward). */
    public static void swipe(View pager, boolean forward) {
        long down = android.os.SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float from = pager.getWidth() * (forward ? 0.8f : 0.2f);
        float to = pager.getWidth() * (forward ? 0.2f : 0.8f);
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, from, y, 0));
        for (int step = 1; step <= 10; step++) {
            pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + step * 16, android.view.MotionEvent.ACTION_MOVE,
                    from + (to - from) * step / 10, y, 0));
        }
        pager.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + 176, android.view.MotionEvent.ACTION_UP, to, y, 0));
        idleFor(1000);
    }

    /** The toolbar's menu icon opens the drawer, and its item is tapped; the drawer's slides run their course. */
    public static void drawerItem(Activity main, int item) {
        tap(main.findViewById(com.fiat.companion.R.id.pelvizo_toolbar_left_button_icon));
        idle();
        tap(main.findViewById(item));
        idle();
    }
}
