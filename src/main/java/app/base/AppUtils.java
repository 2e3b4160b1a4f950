/*
 * Reads the app's stored settings from PrefsStore's shared preferences under fixed keys, each with
 * its own default, and checks mode names against one list of four overlay modes. A mode's name is
 * both a mode value and the key of its strength, so getModeStrength first maps the name through
 * toKnownMode. The other helpers build UI in code: a toast on the application context, a bottom
 * sheet assembled from views, and a circular reveal animator.
 */
package app.base;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.overlay.PrefsStore;
import app.overlay.TextItem;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.circularreveal.CircularRevealCompat;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.jaltelix.eyeshield.BaseApplication;
import com.jaltelix.eyeshield.R;

import java.util.Arrays;
import java.util.List;

/**
 * The app's helpers for the stored settings, toasts, hint dialogs and the reveal animation.
 */
public class AppUtils {
    /**
     * The only names treated as modes; toKnownMode and isOverlayMode both test membership here,
     * and "NoneMode" is not in the list, so adding a name changes both at once.
     */
    private static final List<String> MODES = Arrays.asList("UniversalMode", "RedMode", "YellowMode", "GreenMode");

    /**
     * The stored mode, "NoneMode" when none is stored.
     */
    public static String getCurrentMode() {
        // The stored string comes back unchecked, so pass it through toKnownMode when only a
        // listed mode will do.
        return PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getString("CurrentModeKey", "NoneMode");
    }

    /**
     * The mode's own name, or "NoneMode" for anything that names no mode, null too.
     */
    public static String toKnownMode(String mode) {
        // Matching is exact and case-sensitive, so "redmode" gives "NoneMode"; the list holds no
        // null, so null gives "NoneMode" as well.
        return MODES.contains(mode) ? mode : "NoneMode";
    }

    public static boolean isAutoLightOn() {
        return PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("AutoLightKey", false);
    }

    /**
     * Devices whose system keeps its own auto start list and screen usage page.
     */
    public static boolean isXiaomi() {
        // Case is ignored, so the name matches in any casing; with the literal as receiver, a null
        // manufacturer gives false instead of throwing.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isTimingHintOn() {
        return PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("TimingHintKey", false);
    }

    /**
     * The strength stored under the mode's own key, 55 when none is stored.
     */
    public static int getModeStrength(String mode) {
        // Every unknown name reads the "NoneMode" key, so getModeStrength("Blue") and
        // getModeStrength(null) return the same value.
        return PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getInt(toKnownMode(mode), 55);
    }

    /**
     * Whether the mode lays a coloured overlay over the screen.
     */
    public static boolean isOverlayMode(String mode) {
        // True exactly when toKnownMode(mode) returns mode itself.
        return MODES.contains(mode);
    }

    public static void showToast(CharSequence text, boolean isLong) {
        Toast.makeText(BaseApplication.appContext, text, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a bottom sheet with the icon, the message and the items; a click on an item hands the
     * dialog to the item's listener.
     */
    public static BottomSheetDialog showHintDialog(Activity activity, CharSequence message, Drawable icon, boolean cancelable, TextItem[] items) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.card_margin);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        ImageView iconView = new ImageView(activity);
        iconView.setImageDrawable(icon);
        layout.addView(iconView);
        TextView messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setText(message);
        layout.addView(messageView);
        // Items follow the message in array order, and each textView is attached as it is, so it
        // can sit in only one shown dialog at a time, because adding a view that already has a
        // parent throws. An empty array leaves just the icon and the message.
        for (TextItem item : items) {
            item.textView.setOnClickListener(view -> item.listener.onItemClick(dialog));
            layout.addView(item.textView);
        }
        dialog.setContentView(layout);
        // With false, back presses and touches outside leave the sheet open, so an item's listener
        // has to dismiss it.
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    /**
     * Returns the animator without starting it; the caller starts it.
     */
    public static Animator createCircularReveal(CircularRevealWidget widget, float centerX, float centerY, float startRadius, float endRadius) {
        return CircularRevealCompat.createCircularReveal(widget, centerX, centerY, startRadius, endRadius);
    }
}
