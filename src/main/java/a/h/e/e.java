package a.h.e;

import androidx.core.app.NotificationCompat;

/**
 * Reaches NotificationCompat.Builder's protected limit on the length of a notification's text.
 */
public class e extends NotificationCompat.Builder {
    private e() {
        super(null, null);
    }

    public static CharSequence a(CharSequence text) {
        return limitCharSequenceLength(text);
    }
}
