/*
 * Gives every test the same start: before each one the static preference, sensor and window
 * holders are emptied. launch then creates the service first, registers its binder for bindService
 * on MyService's component, and sets up the manifest's launcher activity. The helpers read back
 * what tests assert on: the stored mode and strength with their own defaults, the overlay's
 * colour, the filter's expected colour and the hint text. findText locates a text view, such as a
 * dialog button, by its words.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.filter.FilterManager;

import app.overlay.PrefsStore;
import app.overlay.SensorBuffer;
import app.overlay.WindowRegistry;

import com.jaltelix.eyeshield.main.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Does Android's part for a run: creates MyService as the system would for MainActivity's start
 * and bind, hands its binder to the binding and starts the manifest's launcher activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public Application app;
    public MyService service;

    @Before
    public void resetProcessState() {
        app = RuntimeEnvironment.getApplication();
        // The holders are static and outlive each test's application, as a process outlives none.
        PrefsStore.PrefsStoreHolder.INSTANCE.prefs.edit().clear().commit();
        SensorBuffer.SensorBufferHolder.INSTANCE.clear();
        WindowRegistry.windows.clear();
    }

    public ActivityController<MainActivity> launch() throws ClassNotFoundException {
        service = Robolectric.buildService(MyService.class).create().get();
        // Done before setup, because the activity binds while it starts; the binder comes from
        // onBind called with a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the launch intent, so the run follows whatever activity the
        // manifest marks as launcher; the unchecked cast below holds only while that is
        // MainActivity.
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(screen, launcher);
        return controller.setup();
    }

    public static void idle() {
        idleFor(2000);
    }

    public static void idleFor(long millis) {
        // Advances the paused main looper's clock by the given time, running every task that falls
        // due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public String storedMode() {
        // Null when unset, unlike getCurrentMode's "NoneMode", so a test can tell an unset mode
        // from a stored "NoneMode".
        return PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getString("CurrentModeKey", null);
    }

    public int strength(String mode) {
        // -1 when unset, unlike getModeStrength's default 55, and the key is the mode name exactly
        // as given.
        return PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getInt(mode, -1);
    }

    public static int overlayColor(MyService service) {
        View overlay = service.overlayController.overlayView;
        assertTrue("overlay added", overlay != null && overlay.getParent() != null);
        return ((ColorDrawable) overlay.getBackground()).getColor();
    }

    public int filterColor(String mode, int level) {
        return FilterManager.FilterManagerHolder.INSTANCE.getFilter(mode).colorAt(level);
    }

    public String hint(MainActivity activity) {
        return activity.hintView.getText().toString();
    }

    public static TextView findText(View view, String text) {
        // Depth-first, parent before children; contentEquals compares only the characters, so a
        // styled text still matches, and null comes back when nothing matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
