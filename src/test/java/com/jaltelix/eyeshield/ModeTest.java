/*
 * Checks choosing a filter mode on the main screen: the choice is stored, the service shows the
 * overlay in the filter's colour, the hint and the strength card follow, and a second click on the
 * same card turns filtering off. Without the overlay permission a dialog leads to the system's
 * permission page and the mode is applied again on return, while cancelling the dialog turns
 * filtering off. A lost service connection still stores the choice but tells the user with a
 * toast.
 */
package com.jaltelix.eyeshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.mvp.MainPresenter;
import app.overlay.PrefsStore;

import com.jaltelix.eyeshield.main.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class ModeTest extends AppTestBase {
    @Test
    public void choosingModeShowsItsOverlayLayoutAndStrengthCardAndAgainTurnsItOff() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch().get();

        activity.findViewById(R.id.cv_red_mode).performClick();
        idle();
        assertEquals("RedMode", storedMode());
        // No strength is stored for RedMode, so the default 55 is used.
        assertEquals(filterColor("RedMode", 55), overlayColor(service));
        assertTrue(hint(activity).startsWith(app.getString(R.string.title_eye_red)));
        assertTrue(hint(activity).endsWith(app.getString(R.string.subtitle_eye_red)));
        assertEquals(View.VISIBLE, activity.progressCard.getVisibility());
        // The chosen card is laid out taller than an unchosen one.
        assertTrue(activity.findViewById(R.id.cv_red_mode).getHeight() > activity.findViewById(R.id.cv_green_mode).getHeight());

        activity.findViewById(R.id.cv_universal_mode).performClick();
        idle();
        assertEquals(filterColor("UniversalMode", 55), overlayColor(service));
        assertTrue(hint(activity).startsWith(app.getString(R.string.title_eye_universal)));

        // Clicking the card already chosen turns filtering off rather than choosing it again.
        activity.findViewById(R.id.cv_universal_mode).performClick();
        idle();
        assertEquals("NoneMode", storedMode());
        assertNull(service.overlayController.overlayView.getParent());
        assertTrue(hint(activity).startsWith(app.getString(R.string.select_hint_title)));
        assertEquals(View.GONE, activity.progressCard.getVisibility());

        // On, off and on again before the overlay's first layout pass.
        for (int click = 0; click < 3; click++) activity.findViewById(R.id.cv_green_mode).performClick();
        // Three clicks leave GreenMode on, and the overlay must show its colour although it was
        // removed and added back before being laid out.
        idle();
        assertEquals(filterColor("GreenMode", 55), overlayColor(service));
    }

    @Test
    public void strengthBarSavesUnderModeAndRecolours() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch().get();
        activity.findViewById(R.id.cv_yellow_mode).performClick();
        idle();

        // Calls the bar's listener directly with fromUser true, as a drag by the user would.
        shadowOf(activity.dimSeekBar).getOnSeekBarChangeListener().onProgressChanged(activity.dimSeekBar, 80, true);
        // The value is stored under the mode's own name, the same key getModeStrength reads.
        assertEquals(80, strength("YellowMode"));
        assertEquals(filterColor("YellowMode", 80), overlayColor(service));
    }

    @Test
    public void withoutPermissionDialogOpensSettingsForResultAndReappliesMode() throws Exception {
        Intent permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.getPackageName()));
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        filter.addDataScheme("package");
        // A settings activity answering the permission action for package URIs, so the app's
        // intent resolves to it.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, filter);
        MainActivity activity = launch().get();

        activity.findViewById(R.id.cv_green_mode).performClick();
        idle();
        TextView grant = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.to_grant));
        grant.performClick();
        idle();
        // Granting closes the dialog before the settings page opens.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(permission.getAction(), started.getAction());
        assertEquals(permission.getData(), started.getData());

        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted first and the result comes back after, as on a device once the
        // user has allowed it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        assertEquals(filterColor("GreenMode", 55), overlayColor(service));
        // The callback is removed once it has run, so repeated requests leave no stale entries.
        assertTrue(((MainPresenter) activity.presenter).resultHelper.resultCallbacks.isEmpty());
    }

    @Test
    public void cancellingPermissionDialogTurnsFilterOff() throws Exception {
        // The overlay permission is not granted here, so choosing a mode shows the permission
        // dialog.
        MainActivity activity = launch().get();
        activity.findViewById(R.id.cv_red_mode).performClick();
        idle();
        // The choice is stored before the permission is known.
        assertEquals("RedMode", storedMode());
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals("NoneMode", storedMode());
    }

    @Test
    public void reconnectReappliesStoredModeAndNoServiceShowsHintButSaves() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PrefsStore.PrefsStoreHolder.INSTANCE.put("CurrentModeKey", "RedMode");
        MainActivity activity = launch().get();
        idle();
        assertEquals(filterColor("RedMode", 55), overlayColor(service));

        MainPresenter presenter = (MainPresenter) activity.presenter;
        // Tells the presenter the service is gone, as the system would when the service dies.
        presenter.serviceConnection.onServiceDisconnected(null);
        activity.findViewById(R.id.cv_green_mode).performClick();
        assertEquals("GreenMode", storedMode());
        // With no service, the choice is still stored and the user sees try_server_hint.
        assertEquals(app.getString(R.string.try_server_hint), ShadowToast.getTextOfLatestToast());
    }
}
