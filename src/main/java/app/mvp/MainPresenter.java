/*
 * Connects an Activity-backed MainView to a bound overlay service. User choices such as mode,
 * strength, auto light, timing hint and auto start are first written to PrefsStore and then
 * forwarded to the service, and every service call goes through isServiceReady. The
 * serviceConnection sets service when binding succeeds and at once reapplies the stored mode. The
 * receiver turns broadcasts into view updates or permission dialogs. resultHelper is not set here
 * and must be assigned before requestOverlayPermission runs.
 */
package app.mvp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.ColorInt;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.base.AppUtils;
import app.overlay.ActivityLauncher;
import app.overlay.PrefsStore;
import app.overlay.TextItem;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.jaltelix.eyeshield.BaseApplication;
import com.jaltelix.eyeshield.MyService;
import com.jaltelix.eyeshield.R;

import java.util.Objects;

public class MainPresenter implements Presenter {

    /**
     * The view itself, cast in the constructor. It is the context for the dialogs, strings and
     * settings screens started here.
     */
    public Activity activity;
    /**
     * Null until a LocalBinder arrives in onServiceConnected, and reset to null on disconnect.
     * While it is null, isServiceReady blocks every service call.
     */
    public MyService service;
    public boolean serviceBound = false;
    public final MainView view;
    public ActivityLauncher resultHelper;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            serviceBound = true;
            // Only a LocalBinder yields a service. Any other binder leaves service as it was, so
            // the readiness check below may fail and show a toast.
            if (binder instanceof MyService.LocalBinder) {
                MyService.LocalBinder localBinder = (MyService.LocalBinder) binder;
                service = localBinder.getService();
            }
            // Pushes the stored mode, normalised by toKnownMode, together with its strength, so
            // the overlay matches preferences as soon as the binding exists.
            if (isServiceReady()) {
                String modeKey = AppUtils.toKnownMode(AppUtils.getCurrentMode());
                service.updateOverlay(modeKey, AppUtils.getModeStrength(modeKey), true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            service = null;
        }
    };

    /**
     * Dispatches on the intent's action string. A null intent or any other action is ignored.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String actionName = intent.getAction();
                if ("LightSensorChangedAction".equals(actionName)) {
                    // Falls back to 55 when the extra is absent.
                    int lightValue = intent.getIntExtra("LightSensorValueExtra", 55);
                    view.showLightValue(lightValue);
                } else if ("FloatingPermissionRequestAction".equals(actionName)) {
                    @ColorInt int colorPrimary = ContextCompat.getColor(activity, R.color.colorPrimary);
                    Drawable drawable = ContextCompat.getDrawable(activity, R.drawable.ic_not_have_permission);
                    drawable.setTint(colorPrimary);
                    // The dialog's single button leads to requestOverlayPermission. Cancelling it
                    // switches the overlay off through onDialogCancelled.
                    AppUtils.showHintDialog(activity, activity.getText(R.string.floating_permission_hint), drawable, true,
                            new TextItem[]{new TextItem(activity, colorPrimary, activity.getText(R.string.to_grant),
                                    dialog -> MainPresenter.this.requestOverlayPermission(dialog))}
                    ).setOnCancelListener(dialog -> {
                        MainPresenter.this.onDialogCancelled(dialog);
                    });
                } else if ("FloatingResultAction".equals(actionName)) {
                    // A missing extra counts as false, which resets the stored mode to NoneMode.
                    MainPresenter.this.setFloatingEnabled(intent.getBooleanExtra("FloatingResultExtra", false));
                }
            }
        }
    };

    /**
     * Throws NullPointerException for a null view and IllegalArgumentException if the view is not
     * an Activity. setPresenter is called last, once activity is assigned.
     */
    public MainPresenter(@NonNull MainView view) {
        this.view = Objects.requireNonNull(view);
        if (view instanceof Activity) {
            this.activity = ((Activity) view);
        } else {
            throw new IllegalArgumentException();
        }
        view.setPresenter(this);
    }

    public void setAutoStart(boolean boot) {
        // The hint dialog appears only when enabling on a Xiaomi device, but the preference below
        // is saved in every case.
        if (boot && AppUtils.isXiaomi()) {
            @ColorInt int colorPrimary = ContextCompat.getColor(BaseApplication.appContext, R.color.colorPrimary);
            Drawable drawable = ContextCompat.getDrawable(BaseApplication.appContext, R.drawable.ic_not_have_permission);
            drawable.setTint(colorPrimary);
            AppUtils.showHintDialog(activity, activity.getText(R.string.auto_start_hint), drawable, true,
                    new TextItem[]{new TextItem(activity, colorPrimary, activity.getText(R.string.to_check), dialog -> {
                        dialog.dismiss();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + BaseApplication.appContext.getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    })}
            );
        }
        PrefsStore.PrefsStoreHolder.INSTANCE.put("BootCompletedStartKey", boot);
    }

    /**
     * Closes the hint dialog first, then opens the system overlay permission screen for this
     * package. If building or launching the intent throws, an error hint appears instead, and both
     * its button and its cancel switch the overlay to NoneMode with strength 0.
     */
    public void requestOverlayPermission(BottomSheetDialog overlayDialog) {
        overlayDialog.dismiss();
        try {
            Intent overlayPermissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            overlayPermissionIntent.setData(Uri.parse("package:" + BaseApplication.appContext.getPackageName()));
            // The callback ignores requestCode and data. It reapplies the stored mode whether or
            // not permission was granted, and leaves the outcome to the service.
            resultHelper.launchForResult(overlayPermissionIntent, 1010, (requestCode, data) -> {
                if (isServiceReady()) {
                    String modeKey = AppUtils.toKnownMode(AppUtils.getCurrentMode());
                    service.updateOverlay(modeKey, AppUtils.getModeStrength(modeKey), true);
                }
            });
        } catch (Exception e) {
            Log.e("MainPresenter", Log.getStackTraceString(e));
            @ColorInt int colorError = ContextCompat.getColor(BaseApplication.appContext, R.color.colorGray70);
            Drawable drawableError = ContextCompat.getDrawable(BaseApplication.appContext, R.drawable.ic_fail);
            drawableError.setTint(colorError);
            AppUtils.showHintDialog(activity, activity.getText(R.string.floating_permission_grant_error_hint), drawableError, true,
                    new TextItem[]{new TextItem(activity, colorError, activity.getText(R.string.sure), dialog -> {
                        // The overlay is cleared before the app details page opens.
                        if (isServiceReady())
                            service.updateOverlay("NoneMode", 0, true);
                        dialog.dismiss();
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + BaseApplication.appContext.getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                    })}
            ).setOnCancelListener(dialog -> {
                if (isServiceReady())
                    service.updateOverlay("NoneMode", 0, true);
            });
        }
    }

    /**
     * Disabling also resets the stored mode. The view then reads the mode back from preferences,
     * so both calls reflect the saved state, and they animate only while the view is visible.
     */
    public void setFloatingEnabled(boolean enabled) {
        if (!enabled)
            PrefsStore.PrefsStoreHolder.INSTANCE.put("CurrentModeKey", AppUtils.toKnownMode("NoneMode"));
        view.showCurrentMode(AppUtils.getCurrentMode(), view.isVisible());
        view.setSwitchState(enabled, view.isVisible());
    }

    /**
     * Stored before the service call, so the preference holds even when the service is not bound.
     */
    public void setAutoLight(boolean auto) {
        PrefsStore.PrefsStoreHolder.INSTANCE.put("AutoLightKey", auto);
        if (isServiceReady())
            service.setSensorListening(auto);
    }

    /**
     * Selecting the mode that is already active toggles it off. For example, with the current mode
     * "A", setMode("A") stores and sends "NoneMode". The stored value passes through toKnownMode,
     * while the service receives mode as it is.
     */
    public void setMode(String mode) {
        if (TextUtils.equals(AppUtils.getCurrentMode(), mode))
            mode = "NoneMode";
        PrefsStore.PrefsStoreHolder.INSTANCE.put("CurrentModeKey", AppUtils.toKnownMode(mode));
        if (isServiceReady())
            service.updateOverlay(mode, AppUtils.getModeStrength(mode), true);
    }

    /**
     * As with auto light, the preference is saved first and the reminder is updated only if the
     * service is ready.
     */
    public void setTimingHint(boolean timing) {
        PrefsStore.PrefsStoreHolder.INSTANCE.put("TimingHintKey", timing);
        if (isServiceReady())
            service.setTimingReminder(timing);
    }

    /**
     * Shows an explanation dialog. Its confirm button targets the Settings usage-stats fragment
     * through an explicit component and a fragment extra. If starting that activity throws, the
     * error is logged and a toast is shown.
     */
    public void requestUsageStatsPermission() {
        @ColorInt int colorPrimary = ContextCompat.getColor(BaseApplication.appContext, R.color.colorPrimary);
        Drawable drawable = ContextCompat.getDrawable(BaseApplication.appContext, R.drawable.ic_why);
        drawable.setTint(colorPrimary);
        AppUtils.showHintDialog(activity, activity.getText(R.string.screen_usage_time_hint), drawable, true,
                new TextItem[]{new TextItem(activity, colorPrimary, activity.getText(R.string.sure), dialog -> {
                    dialog.dismiss();
                    try {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.SubSettings"));
                        intent.putExtra(":android:show_fragment", "com.android.settings.usagestats.UsageStatsMainFragment");
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        Log.e("MainPresenter", Log.getStackTraceString(e));
                        AppUtils.showToast(activity.getText(R.string.start_screen_usage_time_error_hint), true);
                    }
                })}
        );
    }

    /**
     * The current mode's name serves as the preference key for its strength, so each mode keeps
     * its own value, and only the current mode's value is changed.
     */
    public void setModeValue(int value) {
        String modeKey = AppUtils.getCurrentMode();
        PrefsStore.PrefsStoreHolder.INSTANCE.put(modeKey, value);
        if (isServiceReady())
            service.applyOverlayColor(modeKey, value);
    }

    /**
     * Joins title, line separator and hint, then styles the two parts. With title "Ab" and hint
     * "cd" on a platform using "\n", the text is "Ab\ncd": [0,2) gets the title size and colour,
     * and [2,5) gets the hint style, separator included. A null or empty title adds no prefix,
     * which leaves the title spans empty and the whole text in hint style.
     */
    public SpannableString buildHintText(@Nullable CharSequence titleText, CharSequence hintText) {
        if (titleText == null) titleText = "";
        if (titleText.length() != 0)
            hintText = titleText + System.lineSeparator() + hintText;
        // Taken from the title alone, so this length marks the boundary between the title and hint
        // spans.
        final int titleTextLength = titleText.length();
        final int hintTextLength = hintText.length();
        SpannableString spannableString = new SpannableString(hintText);
        @Dimension final int titleTextSize =
                activity.getResources().getDimensionPixelSize(R.dimen.buttonTextSize);
        @Dimension final int hintTextSize =
                activity.getResources().getDimensionPixelSize(R.dimen.subTextSize);
        spannableString.setSpan(new AbsoluteSizeSpan(titleTextSize), 0, titleTextLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(hintTextSize), titleTextLength, hintTextLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        @ColorInt final int titleTextColorInt = ContextCompat.getColor(activity, R.color.colorGray37);
        @ColorInt final int hintTextColorInt = ContextCompat.getColor(activity, R.color.colorGray7);
        spannableString.setSpan(new ForegroundColorSpan(titleTextColorInt), 0, titleTextLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(hintTextColorInt), titleTextLength, hintTextLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Any cancelled permission dialog turns the overlay off with strength 0.
     */
    public void onDialogCancelled(DialogInterface dialog) {
        if (isServiceReady())
            service.updateOverlay("NoneMode", 0, true);
    }

    /**
     * Has a side effect: whenever service is null it shows a toast, so each blocked action tells
     * the user once.
     */
    public boolean isServiceReady() {
        if (service == null) {
            AppUtils.showToast(activity.getText(R.string.try_server_hint), false);
            return false;
        }
        return true;
    }
}
