/*
 * Acts only when the stored boot-start switch is true, default false, and then starts MyService
 * with the boot extra set; the service's own start does the rest.
 */
package com.jaltelix.eyeshield;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.overlay.PrefsStore;

/**
 * Registered for BOOT_COMPLETED: with start at boot on, MyService starts and restores the stored
 * mode.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("BootCompletedStartKey", false)) {
            MyService.launch(MyService.createIntent().putExtra("BootCompletedExtra", true));
        }
    }
}
