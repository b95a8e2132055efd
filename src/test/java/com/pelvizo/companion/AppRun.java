package com.pelvizo.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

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

    /**
     * The activity that the given one started last, shown; fails when it started none. An intent
     * for the activity's own class with FLAG_ACTIVITY_SINGLE_TOP reaches the running activity
     * through onNewIntent, as on a device.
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
        return start(started);
    }

    /** Lets the main looper run for the given time: delays, animations and backend answers. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets queued work run, including answers from the stand-in server (Volley, other threads). */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
