/*
 * Checks the main screen's entries into system pages and the exit path. The usage time entry,
 * shown only when isXiaomi holds, starts a settings fragment or reports failure with a toast, and
 * the display entry opens display settings. Exit from the menu unbinds, stops the service and
 * finishes the activity, and destroying the service removes its receiver, sensor listener,
 * reminder and overlay.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.view.View;

import app.mvp.MainPresenter;
import app.overlay.PrefsStore;

import com.jaltelix.eyeshield.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class EntriesTest extends AppTestBase {
    public void clickSure() {
        // Confirms the newest dialog by clicking its sure text; a dialog without one gives a
        // NullPointerException.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.sure)).performClick();
    }

    @Test
    public void usageTimeEntryOpensUsageStatisticsOrShowsErrorToast() throws Exception {
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity activity = launch().get();
        View entry = activity.findViewById(R.id.tv_screen_usage_time);
        assertEquals(View.VISIBLE, entry.getVisibility());

        ComponentName usage = new ComponentName("com.android.settings", "com.android.settings.SubSettings");
        // The explicit component has to be known to the package manager for the start to resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(usage);
        entry.performClick();
        clickSure();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(usage, started.getComponent());
        assertEquals("com.android.settings.usagestats.UsageStatsMainFragment", started.getStringExtra(":android:show_fragment"));

        shadowOf(app.getPackageManager()).removeActivity(usage);
        // With the activity removed and checking on, starting it throws instead of being recorded,
        // and the app answers with the error toast.
        shadowOf(app).checkActivities(true);
        entry.performClick();
        clickSure();
        assertEquals(app.getString(R.string.start_screen_usage_time_error_hint), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void displayEntryOpensDisplaySettings() throws Exception {
        MainActivity activity = launch().get();
        // Robolectric's default manufacturer fails isXiaomi, so the usage entry stays hidden here.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_screen_usage_time).getVisibility());
        activity.findViewById(R.id.tv_display).performClick();
        assertEquals(Settings.ACTION_DISPLAY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exitUnbindsStopsServiceAndFinishesActivitiesAndServiceTearsDown() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        PrefsStore.PrefsStoreHolder.INSTANCE.put("CurrentModeKey", "GreenMode");
        PrefsStore.PrefsStoreHolder.INSTANCE.put("AutoLightKey", true);
        // Every background part is on before launch, so the teardown below has a receiver, a
        // listener, a task and an overlay to remove.
        PrefsStore.PrefsStoreHolder.INSTANCE.put("TimingHintKey", true);
        MainActivity activity = launch().get();
        idle();
        MainPresenter presenter = (MainPresenter) activity.presenter;

        shadowOf(activity).clickMenuItem(R.id.menu_item_exit);
        // The connection unbound is the presenter's own.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(presenter.serviceConnection));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Android's part: the stopped, unbound service is destroyed.
        service.onDestroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
        assertFalse(shadowOf(sensors).hasListener(service));
        assertNull(service.timingTask);
        // The overlay view object stays; it is only detached from the window.
        assertNull(service.overlayController.overlayView.getParent());
    }
}
