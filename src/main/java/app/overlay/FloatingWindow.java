/*
 * Shows and hides one full-screen translucent overlay view through the window manager and reports
 * state changes by broadcast. The view is created on the first show and reused afterwards; it
 * counts as showing while it is attached to a parent. showOverlay checks the draw-over-other-apps
 * permission first. With permission, it adds the view if it is not yet attached. Without it, the
 * code either broadcasts a permission request or shows a toast and detaches the view. The update
 * flag decides whether any broadcast is sent.
 */
package app.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jaltelix.eyeshield.BaseApplication;
import com.jaltelix.eyeshield.R;

public class FloatingWindow {
    public View overlayView;

    /**
     * Looked up from the application context on each call rather than held in a field.
     */
    public final WindowManager getWindowManager() {
        return (WindowManager) BaseApplication.appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public void hideOverlay(boolean update) {
        // When the view is not attached, removeView is skipped, so repeated calls do not remove it
        // twice.
        boolean changed = this.isOverlayShowing();

        if (changed) {
            // The reused view returns transparent on its next show unless a color is set again.
            this.overlayView.setBackgroundColor(Color.TRANSPARENT);
            this.getWindowManager()
                    .removeView(overlayView);
        }

        // The false extra reports the overlay as off; it is sent even when nothing was removed.
        if (update) {
            Intent intent = new Intent()
                    .setAction("FloatingResultAction")
                    .putExtra("FloatingResultExtra", false);
            BaseApplication.appContext.sendBroadcast(intent);
        }
    }

    public void showOverlay(boolean update) {
        if (Settings.canDrawOverlays(BaseApplication.appContext)) {
            // An already attached view is left as it is, so repeated calls add it only once, while
            // the broadcast below still goes out.
            if (!this.isOverlayShowing()) {
                if (this.overlayView == null) {
                    this.overlayView = new View(BaseApplication.appContext);
                }

                WindowManager windowManager = this.getWindowManager();

                View overlayView = this.overlayView;
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

                // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; from API 28,
                // short-edges cutout mode lets the window extend into a display cutout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                } else {
                    lp.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                }

                // A translucent format lets the alpha of the view's background color show the apps
                // beneath.
                lp.format = PixelFormat.TRANSLUCENT;
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // Not focusable and not touchable, so input passes through to the windows
                // underneath.
                lp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                // No-limits layout lets the oversized window extend past the screen and system
                // bars.
                lp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                lp.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

                Display display = this.getWindowManager()
                        .getDefaultDisplay();

                Point point = new Point();

                // getRealSize includes the system bar areas that getSize leaves out.
                display.getRealSize(point);

                // Square of twice the longer screen side, centered
                lp.width = lp.height = Math.max(point.x, point.y) << 1;
                // A 1080x2400 display gives a 4800x4800 window centered on the screen, larger than
                // both sides in either orientation.
                lp.gravity = Gravity.CENTER;

                windowManager.addView(
                        overlayView, lp);
            }

            if (update) {
                Intent intent = new Intent()
                        .setAction("FloatingResultAction")
                        .putExtra("FloatingResultExtra", true);
                BaseApplication.appContext.sendBroadcast(intent);
            }

        } else {
            // With update, the permission request is left to whatever receives the broadcast;
            // without it, the user sees a toast instead.
            if (update) {
                Intent intent = new Intent()
                        .setAction("FloatingPermissionRequestAction");
                BaseApplication.appContext.sendBroadcast(intent);
            } else {
                Toast.makeText(BaseApplication.appContext,
                        BaseApplication.appContext.getText(R.string.floating_permission_error_hint),
                        Toast.LENGTH_LONG
                ).show();

                // Detaches a view that is still attached after the permission was lost, without
                // sending a broadcast.
                this.hideOverlay(false);
            }
        }
    }

    /**
     * True when the view exists and is attached, even before its first layout pass.
     */
    public final boolean isOverlayShowing() {
        return this.overlayView != null
                && this.overlayView.getParent() != null;
    }
}
