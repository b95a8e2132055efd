/*
 * Walks the app from its launcher activity the way a device would. It resolves the MAIN/LAUNCHER
 * intent through the package manager and builds that activity. It then lets three seconds of
 * main-looper time pass and takes the next started intent as the next screen, stopping when none
 * is started. Each screen's visible text is printed by the recursive print. save lays out the last
 * screen at a fixed size and draws it over several looper-advanced frames so that animations
 * settle. It then writes the final frame as a PNG.
 */
package com.pelvizo.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The start (README): runs the launcher activity as a device would, from the manifest's
 * MAIN/LAUNCHER intent, lets the splash delay pass, follows each activity started, prints what
 * each screen shows and saves a PNG of the last screen under target/. The default test run leaves
 * it out; `mvn -Pstart test` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // found.get(0) below throws IndexOutOfBoundsException if the manifest declares no launcher
        // activity for this package.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // Setting the class name gives the intent a component, which the loop reads through
        // getComponent() to load the activity class.
        Intent next = launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity activity = null;
        // The cap of ten screens ends the walk even if screens keep starting one another; a screen
        // that starts nothing gives a null next and also ends it.
        for (int screen = 0; screen < 10 && next != null; screen++) {
            // setup() drives the activity through create, start and resume, so its views exist
            // before they are printed.
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("== screen " + screen + ": " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "  ");
            // the splash delay and animations pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // The shadow hands back the first intent this activity started and removes it from the
            // queue; null means the walk stays on this screen.
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("== last screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView(), "  ");
        save(activity, new File("target/start-last-screen.png"));
    }

    public static void print(View view, String indent) {
        // isShown is false when the view or any ancestor is not visible, so whole hidden subtrees
        // are skipped without visiting their children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Non-empty text wins. Only an empty EditText falls back to its hint, printed in
            // brackets to set it apart from real text.
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            } else if (view instanceof EditText && hint != null) {
                System.out.println(indent + "[" + hint + "]");
            }
        }
        // Children are printed with the same indent, so the output is a flat list in drawing
        // order, not a tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    public static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The fixed 1080 by 1920 size gives every saved screen the same frame, whatever the
        // emulated display.
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // the display's frames: view animations advance only while the window is drawn
        for (int frame = 0; frame < 40; frame++) {
            root.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Clearing to fully transparent stops the final draw from layering over what the warm-up
        // frames left in the bitmap.
        bitmap.eraseColor(0);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory; mkdirs creates target/ when it
        // is missing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
