/*
 * Drives the main screen of the eye-shield app and forwards every user action to a MainPresenter.
 * onCreate builds the presenter, registers its broadcast receiver, starts MyService if no running
 * instance is found, binds to it, and then calls refreshView to wire up the widgets. The presenter
 * calls back into showCurrentMode, setSwitchState and showLightValue to move the mode cards
 * between constraint sets and to reveal or hide the dim slider card. The presenter's serviceBound
 * flag and the ActivityLauncher callback maps are shared across onCreate, the exit menu, onDestroy
 * and the result callbacks, so they must be read and reset in a matching order.
 */
package com.jaltelix.eyeshield.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.transition.TransitionManager;

import app.base.AppUtils;
import app.base.BaseActivity;
import app.mvp.MainPresenter;
import app.mvp.MainView;
import app.mvp.Presenter;
import app.overlay.ActivityLauncher;
import app.overlay.PrefsStore;
import app.overlay.WindowRegistry;

import com.google.android.material.circularreveal.CircularRevealCompat;
import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.circularreveal.cardview.CircularRevealCardView;
import com.jaltelix.eyeshield.BaseApplication;
import com.jaltelix.eyeshield.MyService;
import com.jaltelix.eyeshield.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class MainActivity extends BaseActivity implements MainView {
    public TextView hintView;
    public CircularRevealCardView progressCard;
    /**
     * Set by setPresenter during the MainPresenter constructor call in onCreate; every handler in
     * this class casts it to MainPresenter.
     */
    public Presenter presenter;

    /**
     * True only between onResume and onPause; isVisible reports it to the presenter.
     */
    public boolean resumed = false;

    public ConstraintLayout eyeModeLayout;
    /**
     * One constraint set per mode, all filled in by refreshView; showCurrentMode applies one of
     * them to eyeModeLayout.
     */
    public ConstraintSet noneModeSet;
    public ConstraintSet universalModeSet;
    public ConstraintSet redModeSet;
    public ConstraintSet yellowModeSet;
    public ConstraintSet greenModeSet;
    public AppCompatSeekBar dimSeekBar;

    /**
     * NEW_TASK together with CLEAR_TASK removes the existing task and starts this activity as its
     * root, so the intent also works from a non-activity context.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void setPresenter(Presenter presenter) {
        this.presenter = Objects.requireNonNull(presenter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // the presenter hands itself to this view through setPresenter
        new MainPresenter(this);
        // This cast only works because the constructor call on the previous line has already
        // stored the presenter through setPresenter.
        MainPresenter mainPresenter = (MainPresenter) presenter;
        //<editor-fold desc="Presenter初始化">
        Activity activity = mainPresenter.activity;
        mainPresenter.resultHelper = new ActivityLauncher(activity);
        // The three custom actions are delivered to the presenter's receiver; the matching
        // unregisterReceiver call is in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("FloatingPermissionRequestAction");
        filter.addAction("FloatingResultAction");
        filter.addAction("LightSensorChangedAction");
        mainPresenter.activity.registerReceiver(mainPresenter.receiver, filter);
        Intent intent = MyService.createIntent();
        // start the service only if it is not running yet
        String name = MyService.class.getName();
        boolean running = false;
        // Each running service is matched against MyService by its class name. If there is no
        // ActivityManager or the list comes back null or empty, running stays false and the
        // service is launched.
        if (!TextUtils.isEmpty(name)) {
            ActivityManager activityManager = (ActivityManager) BaseApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                if (runningServices != null && !runningServices.isEmpty()) {
                    for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                        if (serviceInfo.service.getClassName().equals(name)) {
                            running = true;
                            break;
                        }
                    }
                }
            }
        }
        if (!running) {
            MyService.launch(intent);
        }
        // The binding is made whether or not the service was just launched, because
        // BIND_AUTO_CREATE creates it if needed. The returned flag tells the exit menu and
        // onDestroy whether an unbind is still owed.
        mainPresenter.serviceBound = mainPresenter.activity.bindService(intent, mainPresenter.serviceConnection, Context.BIND_AUTO_CREATE);
        //</editor-fold>
        mainPresenter.view.refreshView();
    }

    @Override
    public void refreshView() {
        // Must run before any showCurrentMode call, since the constraint sets and view fields that
        // method uses are only assigned here.
        setSupportActionBar(findViewById(R.id.toolbar));
        //<editor-fold desc="模式布局初始化">
        eyeModeLayout = findViewById(R.id.cl_eye_mode);
        hintView = findViewById(R.id.tv_hint);
        progressCard = findViewById(R.id.cv_progress);
        dimSeekBar = findViewById(R.id.sb_dim);
        noneModeSet = new ConstraintSet();
        universalModeSet = new ConstraintSet();
        redModeSet = new ConstraintSet();
        yellowModeSet = new ConstraintSet();
        greenModeSet = new ConstraintSet();
        // The none-mode set is copied from the layout as it was inflated, so it has to be cloned
        // before any other set has been applied to eyeModeLayout.
        noneModeSet.clone(eyeModeLayout);
        universalModeSet.clone(this, R.layout.layout_shield_mode_universal);
        redModeSet.clone(this, R.layout.layout_shield_mode_red);
        yellowModeSet.clone(this, R.layout.layout_shield_mode_yellow);
        greenModeSet.clone(this, R.layout.layout_shield_mode_green);
        // These mode strings must match the cases in showCurrentMode's first switch.
        findViewById(R.id.cv_universal_mode).setOnClickListener(view -> ((MainPresenter) presenter).setMode("UniversalMode"));
        findViewById(R.id.cv_red_mode).setOnClickListener(view -> ((MainPresenter) presenter).setMode("RedMode"));
        findViewById(R.id.cv_yellow_mode).setOnClickListener(view -> ((MainPresenter) presenter).setMode("YellowMode"));
        findViewById(R.id.cv_green_mode).setOnClickListener(view -> ((MainPresenter) presenter).setMode("GreenMode"));
        dimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code by showLightValue arrives with fromUser false, so it does
                // not loop back into setModeValue.
                if (fromUser)
                    ((MainPresenter) presenter).setModeValue(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        //</editor-fold>
        //<editor-fold desc="SwitchCompat初始化">
        SwitchCompat autoLightSwitch = findViewById(R.id.switch_auto_light);
        // Each switch gets its stored state before its listener is attached, so the initial
        // setChecked call does not reach the presenter.
        autoLightSwitch.setText(((MainPresenter) presenter).buildHintText(getText(R.string.auto_light), getText(R.string.my_progress_hint)));
        autoLightSwitch.setChecked(AppUtils.isAutoLightOn());
        autoLightSwitch.setOnCheckedChangeListener((compoundButton, check) -> ((MainPresenter) presenter).setAutoLight(check));
        SwitchCompat timingHintSwitch = findViewById(R.id.switch_timing_hint);
        timingHintSwitch.setText(((MainPresenter) presenter).buildHintText(getText(R.string.timing_hint), getText(R.string.timing_hint_sub)));
        timingHintSwitch.setChecked(AppUtils.isTimingHintOn());
        timingHintSwitch.setOnCheckedChangeListener((compoundButton, check) -> ((MainPresenter) presenter).setTimingHint(check));
        SwitchCompat bootCompletedStartSwitch = findViewById(R.id.switch_boot_completed_start);
        // The boot-start state is read straight from shared preferences under this key, and
        // defaults to off when nothing is stored.
        bootCompletedStartSwitch.setChecked(PrefsStore.PrefsStoreHolder.INSTANCE.prefs.getBoolean("BootCompletedStartKey", false));
        bootCompletedStartSwitch.setOnCheckedChangeListener((compoundButton, check) -> ((MainPresenter) presenter).setAutoStart(check));
        //</editor-fold>
        View screenUsageTime = findViewById(R.id.tv_screen_usage_time);
        // The usage-time entry appears and becomes clickable only when this AppUtils check passes;
        // otherwise it keeps its layout visibility.
        if (AppUtils.isXiaomi()) {
            screenUsageTime.setVisibility(View.VISIBLE);
            screenUsageTime.setOnClickListener(view -> ((MainPresenter) presenter).requestUsageStatsPermission());
        }
        // Opens the system display settings screen.
        findViewById(R.id.tv_display).setOnClickListener(view ->
                startActivity(new Intent(Settings.ACTION_DISPLAY_SETTINGS)));
    }

    @Override
    public void showCurrentMode(String mode, boolean animate) {
        // The mode string is mapped to a code first, and the code then picks the constraint set
        // and texts. For example "RedMode" gives 1, which selects redModeSet and the red title.
        // Any unknown string gives -1 and falls through to the none-mode set and the selection
        // hint.
        int code = 0;
        switch (mode) {
            case "UniversalMode":
                code = 0;
                break;
            case "RedMode":
                code = 1;
                break;
            case "YellowMode":
                code = 2;
                break;
            case "GreenMode":
                code = 3;
                break;
            case "NoneMode":
                code = 4;
                break;
            default:
                code = -1;
        }
        ConstraintSet aimLayout;
        CharSequence title, subtitle;
        switch (code) {
            case 0:
                aimLayout = universalModeSet;
                title = getText(R.string.title_eye_universal);
                subtitle = getText(R.string.subtitle_eye_universal);
                break;
            case 1:
                aimLayout = redModeSet;
                title = getText(R.string.title_eye_red);
                subtitle = getText(R.string.subtitle_eye_red);
                break;
            case 2:
                aimLayout = yellowModeSet;
                title = getText(R.string.title_eye_yellow);
                subtitle = getText(R.string.subtitle_eye_yellow);
                break;
            case 3:
                aimLayout = greenModeSet;
                title = getText(R.string.title_eye_green);
                subtitle = getText(R.string.subtitle_eye_green);
                break;
            case 4:
            default:
                aimLayout = noneModeSet;
                title = getText(R.string.select_hint_title);
                subtitle = getText(R.string.select_hint_subtitle);
                break;
        }
        // A delayed transition started before applyTo animates the views from their old
        // constraints to the new ones; without it they jump.
        if (animate)
            TransitionManager.beginDelayedTransition(eyeModeLayout, null);
        aimLayout.applyTo(eyeModeLayout);
        eyeModeLayout.setConstraintSet(null);
        hintView.setText(((MainPresenter) presenter).buildHintText(title, subtitle));
    }

    @Override
    public void setSwitchState(boolean visible, boolean isAnimation) {
        if (visible) {
            // The card is made INVISIBLE rather than left GONE so that it is laid out with a real
            // size for revealProgress to measure. Once the reveal starts, the non-animated call
            // makes the card VISIBLE and shows the current mode strength.
            if (isAnimation && progressCard.getVisibility() != View.VISIBLE) {
                progressCard.setVisibility(View.INVISIBLE);
                revealProgress(true, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        setSwitchState(true, false);
                    }
                });
            } else {
                if (progressCard.getVisibility() != View.VISIBLE)
                    progressCard.setVisibility(View.VISIBLE);
                showLightValue(AppUtils.getModeStrength(AppUtils.getCurrentMode()));
            }
        } else {
            // When hiding, the card stays visible during the shrinking reveal; the non-animated
            // call in onAnimationEnd then sets it to GONE.
            if (isAnimation && progressCard.getVisibility() != View.GONE) {
                revealProgress(false, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setSwitchState(false, false);
                    }
                });
            } else {
                if (progressCard.getVisibility() != View.GONE)
                    progressCard.setVisibility(View.GONE);
                showLightValue(0);
            }
        }
    }

    @Override
    public void showLightValue(int i) {
        // The slider is updated only while its card is shown. From API 24 the two-argument
        // setProgress animates the thumb.
        if (progressCard.getVisibility() == View.VISIBLE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dimSeekBar.setProgress(i, true);
            else
                dimSeekBar.setProgress(i);
        }
    }

    public void revealProgress(boolean show, AnimatorListenerAdapter animatorListenerAdapter) {
        // Posting waits for the next layout pass, so getWidth and getHeight are real sizes and not
        // zero. For a 400 by 200 card the centre is (200, 100) and the radius is max(200, 100) =
        // 200.
        progressCard.post(() -> {
            int centerX = progressCard.getWidth() >> 1, centerY = progressCard.getHeight() >> 1;
            CircularRevealWidget.RevealInfo revealInfo = new CircularRevealWidget.RevealInfo(centerX, centerY, Math.max(centerX, centerY));
            progressCard.setRevealInfo(revealInfo);
            Animator animator;
            // A show grows the circle from radius 0 to the full radius; a hide shrinks it from the
            // full radius back to 0.
            if (show) {
                animator = AppUtils.createCircularReveal(progressCard, revealInfo.centerX, revealInfo.centerY, 0, revealInfo.radius);
            } else {
                animator = AppUtils.createCircularReveal(progressCard, revealInfo.centerX, revealInfo.centerY, revealInfo.radius, 0);
            }
            // The widget's own reveal listener is added before the caller's listener, so the
            // caller's onAnimationStart and onAnimationEnd run after the card's reveal state has
            // been set up or cleared.
            animator.addListener(CircularRevealCompat.createCircularRevealListener(progressCard));
            if (animatorListenerAdapter != null) {
                animator.addListener(animatorListenerAdapter);
            }
            animator.start();
        });
    }

    @Override
    public boolean isVisible() {
        return resumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_exit) {
            MainPresenter mainPresenter = (MainPresenter) presenter;
            // The flag is cleared after unbinding so that onDestroy, which checks the same flag,
            // does not unbind a second time.
            if (mainPresenter.serviceBound) {
                mainPresenter.activity.unbindService(mainPresenter.serviceConnection);
                mainPresenter.serviceBound = false;
            }
            // The service is stopped through an explicit intent tied to this package, after the
            // unbind, so no binding is left to keep it alive.
            Intent intent = new Intent(mainPresenter.activity.getApplicationContext(), MyService.class);
            intent.setPackage(mainPresenter.activity.getPackageName());
            mainPresenter.activity.stopService(intent);
            // finish every open activity that is still alive
            Iterator<BaseActivity> iterator = WindowRegistry.windows.iterator();
            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                // Activities in the registry that are null, already destroyed or already finishing
                // are skipped, so finish is called at most once on each.
                if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                    activity.finish();
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainPresenter mainPresenter = (MainPresenter) presenter;
        // Both callback maps are emptied and set to null on destroy, so no pending callback keeps
        // a reference after the activity is gone.
        ActivityLauncher resultHelper = mainPresenter.resultHelper;
        HashMap<Integer, ActivityLauncher.ResultCallback> resultCallbacks = resultHelper.resultCallbacks;
        if (resultCallbacks != null) {
            resultCallbacks.clear();
            resultHelper.resultCallbacks = null;
        }
        HashMap<Integer, ActivityLauncher.PermissionCallback> permissionCallbacks = resultHelper.permissionCallbacks;
        if (permissionCallbacks != null) {
            permissionCallbacks.clear();
            resultHelper.permissionCallbacks = null;
        }
        // Undoes the registerReceiver call made in onCreate; the unbind that follows happens only
        // if a binding is still recorded.
        mainPresenter.activity.unregisterReceiver(mainPresenter.receiver);
        if (mainPresenter.serviceBound) {
            mainPresenter.activity.unbindService(mainPresenter.serviceConnection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityLauncher resultHelper = ((MainPresenter) presenter).resultHelper;
        // remove both fetches the callback and drops it, so each request code is answered only
        // once. requireNonNull fails fast if the key maps to null.
        if (resultHelper.resultCallbacks.containsKey(requestCode)) {
            Objects.requireNonNull(resultHelper.resultCallbacks.remove(requestCode)).onResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ActivityLauncher resultHelper = ((MainPresenter) presenter).resultHelper;
        // The permission callback is also removed before it is called. With grants of [GRANTED,
        // DENIED] the loop stops at DENIED, allGranted becomes false, and onDenied runs.
        if (resultHelper.permissionCallbacks.containsKey(requestCode)) {
            ActivityLauncher.PermissionCallback callback = Objects.requireNonNull(resultHelper.permissionCallbacks.remove(requestCode));
            // An empty grantResults, from a cancelled request, counts as denied.
            boolean allGranted = grantResults.length > 0;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                callback.onGranted();
                return;
            }
            callback.onDenied();
        }
    }
}
