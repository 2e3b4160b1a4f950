/*
 * Checks the service's background behaviour: light readings averaged into the stored red strength,
 * screen and unlock broadcasts that start and stop the sensor and the reminder, the reminder's
 * schedule, toast and vibration, and the start at boot. launchInRedModeAt prepares a run before
 * launch, granting the overlay permission, adding a light sensor and storing RedMode with a
 * strength, so the service shows that overlay once connected. light() feeds one reading to every
 * sensor listener and can age the current window first, so windows end without real time passing.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import app.overlay.PrefsStore;
import app.overlay.SensorBuffer;

import com.jaltelix.eyeshield.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

public class BackgroundTest extends AppTestBase {
    /**
     * Android's part: a text toast from Toast.makeText has a view holding android.R.id.message.
     */
    @Implements(Toast.class)
    public static class ToastWithMessageView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // Delegating keeps Robolectric's record of the toast, which getTextOfLatestToast and
            // getLatestToast read.
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            toast.setView(message);
            return toast;
        }
    }

    public ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    public void light(float lux, boolean windowEnds) {
        // 6400 ms pass before a reading that ends a window.
        if (windowEnds) SensorBuffer.SensorBufferHolder.INSTANCE.startTime -= 6400;
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor finds the sensor only after addSensor, as launchInRedModeAt does; the
        // event goes to every listener registered at that moment.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(manager.getDefaultSensor(Sensor.TYPE_LIGHT), new float[]{lux}).setTimestamp(1).build());
    }

    public MainActivity launchInRedModeAt(int strength) throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Added before launch, so the sensor already exists when the service starts to listen.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        PrefsStore.PrefsStoreHolder.INSTANCE.put("CurrentModeKey", "RedMode");
        PrefsStore.PrefsStoreHolder.INSTANCE.put("RedMode", strength);
        MainActivity activity = launch().get();
        // Runs what launch posted on the main looper, so the stored mode is shown before the test
        // goes on.
        idle();
        return activity;
    }

    @Test
    public void autoLightAveragesLightIntoStrengthOverlayAndBar() throws Exception {
        MainActivity activity = launchInRedModeAt(40);
        SwitchCompat autoLight = activity.findViewById(R.id.switch_auto_light);
        // Toggling the switch stores AutoLightKey and registers the service as a listener, both
        // checked next.
        autoLight.setChecked(true);
        assertTrue(PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("AutoLightKey", false));
        assertTrue(sensors().hasListener(service));

        // Starts the window now, so the next reading, sent without aging, falls inside it and
        // leaves the strength at 40.
        SensorBuffer.SensorBufferHolder.INSTANCE.startTime = System.currentTimeMillis();
        light(0, false);
        assertEquals(40, strength("RedMode"));
        // The first window averages the stored 40 with its samples 81 and 9: (80 + 90) / 4.
        light(255, true);
        idle();
        // 170 / 4 is 42.5 and 42 is expected, so the average drops its fraction.
        assertEquals(42, strength("RedMode"));
        assertEquals(filterColor("RedMode", 42), overlayColor(service));
        // The same value reaches the stored strength, the overlay colour and the strength bar.
        assertEquals(42, activity.dimSeekBar.getProgress());

        autoLight.setChecked(false);
        assertFalse(sensors().hasListener(service));
        // Turning the switch off also empties the samples, so a later start averages from scratch.
        assertTrue(SensorBuffer.SensorBufferHolder.INSTANCE.yValues.isEmpty());
    }

    @Test
    public void laterLightWindowsAverageWithThePreviousWindow() throws Exception {
        launchInRedModeAt(40);
        PrefsStore.PrefsStoreHolder.INSTANCE.put("AutoLightKey", true);
        // Stores the flag and starts listening on the service directly, without the switch.
        service.setSensorListening(true);
        SensorBuffer.SensorBufferHolder.INSTANCE.startTime = System.currentTimeMillis();
        light(0, false);
        light(255, true);
        // Samples 81 and 9 of the previous window and 45 of this one: 135 / 3.
        light(127.5f, true);
        assertEquals(45, strength("RedMode"));
        // Light above 255 lux counts as 255 lux, sample 9: (45 + 9) / 2.
        light(500, true);
        assertEquals(27, strength("RedMode"));
    }

    @Test
    public void screenOnStartsSensorAndReminderUserPresentRestartsReminderScreenOffStopsBoth() throws Exception {
        launchInRedModeAt(40);
        PrefsStore.PrefsStoreHolder.INSTANCE.put("AutoLightKey", true);
        PrefsStore.PrefsStoreHolder.INSTANCE.put("TimingHintKey", true);

        // Robolectric hands the broadcast to the receivers registered for it; idle runs what they
        // post.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertTrue(sensors().hasListener(service));
        assertNotNull(service.timingTask);

        Object before = service.timingTask;
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        // A different task object shows the reminder was scheduled anew rather than kept.
        assertNotSame(before, service.timingTask);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(sensors().hasListener(service));
        // Screen off clears the task field as well as the sensor listener.
        assertNull(service.timingTask);
    }

    @Test
    @Config(shadows = ToastWithMessageView.class)
    public void reminderSwitchSchedulesEvery45MinutesAndRemindsWithCentredToastAndVibration() throws Exception {
        MainActivity activity = launch().get();
        SwitchCompat timingHint = activity.findViewById(R.id.switch_timing_hint);
        timingHint.setChecked(true);
        assertTrue(PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("TimingHintKey", false));
        // The one-minute delta absorbs getDelay's truncation: 44 minutes 59 seconds reads as 44.
        assertEquals(45, service.timingTask.getDelay(TimeUnit.MINUTES), 1);

        // What the scheduled task hands to the main thread every 45 minutes.
        service.timingHandler.sendEmptyMessage(18);
        idle();
        assertEquals(app.getString(R.string.timing_hint_content), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // In Vibrator's pattern the first value is the wait before the first pulse, here none; a
        // repeat of -1 plays the pattern once.
        assertArrayEquals(new long[]{0, 382, 236, 382}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        timingHint.setChecked(false);
        assertNull(service.timingTask);
    }

    @Test
    public void bootStartsServiceThatRestoresStoredModeOnlyWhenSwitchedOn() throws Exception {
        // With this manufacturer, turning the boot switch on also shows a dialog whose to_check
        // button opens the app's details page.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity activity = launchInRedModeAt(70);
        // Forgets the start made by launch, so only a start caused by the broadcast can be seen
        // next.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(shadowOf(app).getNextStartedService());

        ((SwitchCompat) activity.findViewById(R.id.switch_boot_completed_start)).setChecked(true);
        assertTrue(PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("BootCompletedStartKey", false));
        // The button is found by its text among the newest dialog's views and clicked as a user
        // would.
        findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.to_check)).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), details.getData());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("BootCompletedExtra", false));
        // Builds a separate service from the broadcast's intent and runs its start command, as the
        // system would after boot, with no activity launched.
        MyService booted = Robolectric.buildService(MyService.class, started).create().startCommand(0, 1).get();
        assertEquals(filterColor("RedMode", 70), overlayColor(booted));
    }
}
