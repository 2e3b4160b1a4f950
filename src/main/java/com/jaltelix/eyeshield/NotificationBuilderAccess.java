/*
 * Exposes one static helper by subclassing, because a protected static method can be reached from
 * a subclass.
 */
package com.jaltelix.eyeshield;

import androidx.core.app.NotificationCompat;

/**
 * Reaches NotificationCompat.Builder's protected limit on the length of a notification's text.
 */
public class NotificationBuilderAccess extends NotificationCompat.Builder {
    /**
     * Private, so no instance is ever made.
     */
    private NotificationBuilderAccess() {
        super(null, null);
    }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        return NotificationCompat.Builder.limitCharSequenceLength(text);
    }
}
