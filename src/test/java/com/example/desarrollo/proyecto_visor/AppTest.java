/*
 * Base for Robolectric tests that drive the screens on the main looper without a real socket. send
 * builds each command through ServerUDP.command and broadcasts it; show and child start activities
 * and keep one controller per activity; finishChild hands a result back to the parent. Screens
 * register their receivers only while resumed. For that reason child pauses the parent before
 * showing the child, and finishChild pauses the child before resuming the parent, so only one
 * screen reacts to each command.
 */
package com.example.desarrollo.proyecto_visor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

/** Runs the app's screens as Android would join them: commands as SEND broadcasts, children for result. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keeps each shown activity's controller, so pause, resume and destroy can later be driven
     * from the activity alone.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void newProcess() {
        // Makes overlay-permission checks report the permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        // The galleries and the url list are static, so they outlive a single test; they are
        // emptied before each test.
        Utilities.urlGuardadas.clear();
        Utilities.galleryDrawableBase.clear();
        Utilities.galleryDrawable.clear();
        Utilities.galleryDrawablePantallaCompleta.clear();
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : controllers.values()) {
            if (!controller.get().isDestroyed()) {
                controller.destroy();
            }
        }
    }

    protected <T extends Activity> T show(Class<T> screen, Intent intent) {
        // setup runs the activity through to resumed, so its receiver is already registered.
        // Idling then runs any work it posted, such as a first slide.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.put(controller.get(), controller);
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    /** A display as MainActivity opens it. */
    protected <T extends Activity> T display(Class<T> screen) {
        // The intent has no ACTIVITY extra, so a screen that checks for that extra behaves as a
        // standalone display.
        return show(screen, new Intent().putExtra("util", new Utilities()));
    }

    /** The activity leaves the screen: it stops receiving commands. */
    protected void pause(Activity activity) {
        controllers.get(activity).pause();
    }

    /** The activity that parent started for result, shown over it. */
    protected <T extends Activity> T child(Activity parent, Class<T> screen, int requestCode) {
        // Takes the parent's next launch for result and fails unless it targets the given screen
        // with the given requestCode.
        ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
        assertEquals(screen.getName(), next.intent.getComponent().getClassName());
        assertEquals(requestCode, next.requestCode);
        // The parent is paused first so it unregisters and does not also react to commands meant
        // for the child.
        pause(parent);
        return show(screen, next.intent);
    }

    /** Hands a finished child's result back to its parent, which comes back on show. */
    protected void finishChild(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        pause(child);
        // The result is delivered with the child's own intent, result code and data, as the
        // parent's onActivityResult would receive them.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Resuming registers the parent's receiver again.
        controllers.get(parent).resume();
        shadowOf(getMainLooper()).idle();
    }

    /** A POS command as the server hands it to the screen on show. */
    protected void send(String command) {
        // This is the same intent the server would build, including the preferences it writes, but
        // without a datagram.
        context.sendBroadcast(ServerUDP.command(context, command));
        shadowOf(getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms each, about 10 seconds in all, idling the main looper
        // between tries so posted work can run, then fails if the condition is still false.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static ListView order(Activity display) {
        return (ListView) display.findViewById(R.id.lvOrder);
    }
}
