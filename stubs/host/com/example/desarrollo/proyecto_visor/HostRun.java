/*
 * Runs the app under Robolectric as a host loop. Each 50 ms pass runs due main-looper work, builds
 * the activities that the screen on show started, ends finished ones and returns their results,
 * then redraws when the screen's texts change.
 */
package com.example.desarrollo.proyecto_visor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the Android device: Robolectric hosts the app for -Dseconds (default 60).
 * It does only the host's part: the user grants the overlay permission, the main looper runs in
 * real time, each activity the app starts is created over the one on show, and a finished
 * activity's result goes back to the one that started it. Whenever the screen on show changes it
 * prints the activity and its texts and writes target/screen.png. Not part of the test suite:
 * mvn -q test -Dtest=HostRun -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HostRun {
    private final List<ActivityController<?>> stack = new ArrayList<>();//The last one is on show
    private final Map<Activity, Integer> requestCodes = new HashMap<>();
    private String screen = "";

    /** The app ending its process with System.exit ends the run, not the JVM. */
    private static class ProcessEnd extends SecurityManager {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("System.exit(" + status + ")");
        }
    }

    @Test
    public void run() throws Exception {
        // The overlay permission is always granted here, whereas on a device the user may refuse
        // it in settings.
        ShadowSettings.setCanDrawOverlays(true);
        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
        System.setSecurityManager(new ProcessEnd());
        try {
            stack.add(Robolectric.buildActivity(MainActivity.class).setup());
            while (System.currentTimeMillis() < end && !stack.isEmpty()
                    && !ShadowProcess.wasKilled(android.os.Process.myPid())) {
                Thread.sleep(50);
                // The main looper runs only in these 50 ms steps of emulated time, not
                // continuously as on a device.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                startActivities();
                endFinishedActivities();
                showScreen();
            }
        } catch (SecurityException exit) {
            System.out.println("The app ended: " + exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        System.out.println("Run over");
    }

    private ActivityController<?> onShow() {
        return stack.get(stack.size() - 1);
    }

    private void startActivities() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started;
        while (!stack.isEmpty() && (started = shadowOf(onShow().get()).getNextStartedActivityForResult()) != null) {
            // An intent with no component is dropped here, whereas Android would resolve such an
            // implicit intent against the installed activities.
            if (started.intent.getComponent() == null) {
                continue;
            }
            ActivityController<?> parent = onShow();
            parent.pause();
            Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<?> child = Robolectric.buildActivity(screenClass, started.intent).setup();
            requestCodes.put(child.get(), started.requestCode);
            stack.add(child);
            parent.stop();
        }
    }

    private void endFinishedActivities() throws ClassNotFoundException {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = stack.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasOnShow = i == stack.size() - 1;
            stack.remove(i);
            if (wasOnShow) {
                controller.pause().stop();
            }
            controller.destroy();
            if (wasOnShow && !stack.isEmpty()) {
                ActivityController<?> parent = onShow();
                parent.restart();
                if (requestCodes.get(activity) >= 0) {
                    shadowOf(parent.get()).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                }
                parent.resume();
                startActivities();//Those started on getting the result, before the parent may end
            }
        }
    }

    private void showScreen() throws Exception {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = onShow().get();
        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName()).append(":");
        collectTexts(decor, texts);
        if (texts.toString().equals(screen) || decor.getWidth() == 0) {
            return;
        }
        screen = texts.toString();
        System.out.println(screen);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
