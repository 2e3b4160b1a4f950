package com.jaltelix.eyeshield;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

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
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MyService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(screen, launcher);
        return controller.setup();
    }
}
