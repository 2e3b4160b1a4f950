/*
 * Flattens a NotificationCompat.Action into a Bundle under fixed keys, one call per action,
 * keeping no state.
 */
package com.jaltelix.eyeshield;

import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * The Bundle that describes a notification action; NotificationCompat keeps its own maker of it
 * package-private.
 */
public class NotificationActionBundle {
    public static Bundle getBundleForAction(NotificationCompat.Action action) {
        // new Bundle(Bundle) copies the mapping, so the putBoolean below leaves the action's own
        // extras untouched; an action with no extras gets an empty Bundle.
        Bundle extras = action.getExtras() != null ? new Bundle(action.getExtras()) : new Bundle();
        extras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());
        Bundle bundle = new Bundle();
        bundle.putInt("icon", action.icon);
        bundle.putCharSequence("title", action.title);
        bundle.putParcelable("actionIntent", action.actionIntent);
        bundle.putBundle("extras", extras);
        bundle.putBoolean("showsUserInterface", action.getShowsUserInterface());
        bundle.putInt("semanticAction", action.getSemanticAction());
        return bundle;
    }
}
