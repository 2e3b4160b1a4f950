/*
 * Checks one launch end to end: the presenter gets the activity as its view, the service is
 * started and bound, a receiver and the initial hint are in place, and the service posts a
 * foreground notification that leads back to MainActivity.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import app.mvp.MainPresenter;

import com.jaltelix.eyeshield.main.MainActivity;

import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherOpensScreenStartsBindsServiceAndPostsNotification() throws Exception {
        MainActivity activity = launch().get();
        MainPresenter presenter = (MainPresenter) activity.presenter;

        assertSame(activity, presenter.view);
        // A started service keeps running after unbinding until it is stopped, as exit does.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(presenter.serviceBound);
        // The presenter holds the very instance that AppTestBase registered for binding.
        assertSame(service, presenter.service);
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("FloatingResultAction")));
        assertTrue(activity.hintView.getText().toString().startsWith(app.getString(R.string.select_hint_title)));

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(1012, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(app.getPackageName() + "_1", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.content), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Together the two flags open MainActivity in a fresh task, clearing any task it already
        // had.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags());
    }
}
