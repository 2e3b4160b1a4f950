/*
 * Runs a foreground service that keeps a colour filter overlay on screen, adjusts the filter
 * strength from the ambient light sensor, and posts a periodic rest reminder. onCreate posts a
 * low-importance notification through startForeground, then creates the overlay, registers a
 * receiver for screen events, and starts sensor listening and the reminder when their settings are
 * on. The screen receiver turns both on again at screen on or unlock and off at screen off. Light
 * readings collect in the shared SensorBuffer singleton and are averaged about every 6.4 seconds;
 * a changed strength is saved to PrefsStore, applied to the overlay and broadcast. The reminder
 * runs on a one-thread scheduler that posts message 18 to a Handler, which shows a toast and
 * vibrates.
 */
package com.jaltelix.eyeshield;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.jaltelix.eyeshield.main.MainActivity;

import app.base.AppUtils;
import app.filter.ColorProvider;
import app.filter.FilterManager;
import app.overlay.FloatingWindow;
import app.overlay.PrefsStore;
import app.overlay.SensorBuffer;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own SensorEventListener, so registering and unregistering in
 * setSensorListening both pass this.
 */
public class MyService extends Service implements SensorEventListener {

    /**
     * onBind returns this binder, and getService hands bound clients in the same process the
     * running instance, so they can call updateOverlay directly.
     */
    public MyService.LocalBinder binder = new MyService.LocalBinder();

    /**
     * Created in onCreate; updateOverlay, applyOverlayColor and onDestroy all read it and expect
     * onCreate to have run.
     */
    public FloatingWindow overlayController;

    public SensorManager sensorManager;
    /**
     * Created with the no-argument Handler constructor during service creation, so it uses the
     * main thread's Looper; messages posted from the scheduler thread are therefore handled on the
     * main thread, where a Toast can be shown.
     */
    public MyService.TimingHintHandler timingHandler = new MyService.TimingHintHandler();
    public MyService.ScreenStateReceiver screenReceiver;

    /**
     * Replaced on every call to setTimingReminder and left null while the reminder is off.
     */
    public ScheduledExecutorService scheduler;
    public ScheduledFuture timingTask;

    @Override
    public void onCreate() {
        super.onCreate();

        // Drops any foreground state and notification left from earlier before a new one is posted
        // below.
        stopForeground(true);

        // The channel id is built from the package name; it is used for the channel, the builder
        // and the non-empty check that clears sound and lights on API 26 and up.
        final String channelId = this.getPackageName() + "_1";
        Context applicationContext = BaseApplication.appContext;
        // Request code 812 with FLAG_UPDATE_CURRENT means each creation updates the same
        // PendingIntent instead of adding another one.
        PendingIntent contentIntent = PendingIntent.getActivity(applicationContext, 812, MainActivity.createIntent(applicationContext), PendingIntent.FLAG_UPDATE_CURRENT);

        // decodeResource returns null for resources that are not bitmaps, such as vector or
        // adaptive icons; the branch below then draws the drawable into a new bitmap.
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        if (icon == null) {
            Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.ic_launcher);

            if (drawable == null) {
                icon = null;
            } else if (drawable instanceof BitmapDrawable && (icon = ((BitmapDrawable) drawable).getBitmap()) != null) {
            } else {
                int width = drawable.getIntrinsicWidth();
                int height = drawable.getIntrinsicHeight();
                // Intrinsic sizes can be -1 for drawables that have none, and createBitmap rejects
                // sizes of zero or less, so both are clamped to 1. Opaque drawables use RGB_565 to
                // save memory; all others use ARGB_8888 to keep alpha.
                icon = Bitmap.createBitmap(width <= 0 ? 1 : width, height <= 0 ? 1 : height, drawable.getOpacity() == PixelFormat.OPAQUE ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }

        final CharSequence channelName = getResources().getString(R.string.app_name);
        final CharSequence channelDescription = getResources().getString(R.string.content);

        final Context mContext = BaseApplication.appContext;
        final PendingIntent mContentIntent = contentIntent;
        Bitmap mLargeIcon = icon;

        final ArrayList<NotificationCompat.Action> mActions = new ArrayList<>();
        final ArrayList<NotificationCompat.Action> mInvisibleActions = new ArrayList<>();

        // This Notification only holds default field values for the builder calls below. Its flags
        // stay 0, so ongoing, only-alert-once, auto-cancel and full-screen priority are all passed
        // as false.
        final Notification mNotification = new Notification();
        mNotification.when = System.currentTimeMillis();
        mNotification.audioStreamType = -1;
        final ArrayList<String> mPeople = new ArrayList<>();

        mNotification.icon = R.drawable.ic_launcher;
        // Below API 27 the large icon is scaled to fit the compat maximum size while keeping its
        // aspect ratio. For example, 192x96 with a 64x64 limit gives scale min(64/192, 64/96) =
        // 0.333, so 64x32. Math.max(1, ...) keeps a zero size from dividing by zero.
        if (mLargeIcon != null && Build.VERSION.SDK_INT < 27) {
            Resources res = mContext.getResources();
            int maxWidth = res.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = res.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_height);
            if (mLargeIcon.getWidth() > maxWidth || mLargeIcon.getHeight() > maxHeight) {
                double scale = Math.min((double) maxWidth / (double) Math.max(1, mLargeIcon.getWidth()), (double) maxHeight / (double) Math.max(1, mLargeIcon.getHeight()));
                mLargeIcon = Bitmap.createScaledBitmap(mLargeIcon,
                        (int) Math.ceil((double) mLargeIcon.getWidth() * scale),
                        (int) Math.ceil((double) mLargeIcon.getHeight() * scale),
                        true);
            }
        }

        // Title and text go through limitCharSequenceLength before the builder receives them.
        final CharSequence limitedContentTitle = NotificationBuilderAccess.limitCharSequenceLength(channelName);
        final CharSequence limitedContentText = NotificationBuilderAccess.limitCharSequenceLength(channelDescription);

        mNotification.sound = null;
        mNotification.audioStreamType = -1;
        mNotification.audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // On API 26 and up the channel decides how the notification behaves: low importance means
        // no sound, and lights, vibration and the badge are switched off.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                final NotificationChannel channel = new NotificationChannel(channelId, "eye", NotificationManager.IMPORTANCE_LOW);
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setShowBadge(false);
                channel.setVibrationPattern(new long[]{0});
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }

        final Bundle extras = new Bundle();

        final Notification.Builder builder;
        // From API 26 a notification has to name its channel, so the builder takes channelId
        // there.
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(mContext, channelId);
        } else {
            builder = new Notification.Builder(mContext);
        }

        builder.setWhen(mNotification.when)
                .setSmallIcon(mNotification.icon, mNotification.iconLevel)
                .setContent(mNotification.contentView)
                .setTicker(mNotification.tickerText, null)
                .setVibrate(mNotification.vibrate)
                .setLights(mNotification.ledARGB, mNotification.ledOnMS, mNotification.ledOffMS)
                .setOngoing((mNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                .setOnlyAlertOnce((mNotification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                .setAutoCancel((mNotification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
                .setDefaults(mNotification.defaults)
                .setContentTitle(limitedContentTitle)
                .setContentText(limitedContentText)
                .setContentInfo(null)
                .setContentIntent(mContentIntent)
                .setDeleteIntent(mNotification.deleteIntent)
                .setFullScreenIntent(null, (mNotification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
                .setLargeIcon(mLargeIcon)
                .setNumber(0)
                .setProgress(0, 0, false);

        // PRIORITY_HIGH only counts below API 26; from API 26 the channel's low importance applies
        // instead.
        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(Notification.PRIORITY_HIGH);

        for (NotificationCompat.Action action : mActions) {
            final Notification.Action.Builder actionBuilder = new Notification.Action.Builder(action.icon, action.title, action.actionIntent);

            final androidx.core.app.RemoteInput[] remoteInputs = action.getRemoteInputs();
            if (remoteInputs != null) {
                final RemoteInput[] inputs = new RemoteInput[remoteInputs.length];
                if (remoteInputs.length > 0) {
                    // any remote input ends in a NullPointerException
                    throw null;
                }

                for (RemoteInput input : inputs) {
                    actionBuilder.addRemoteInput(input);
                }
            }

            Bundle cameraExtras = action.getExtras() != null ? new Bundle(action.getExtras()) : new Bundle();
            cameraExtras.putBoolean("android.support.allowGeneratedReplies", action.getAllowGeneratedReplies());

            if (Build.VERSION.SDK_INT >= 24) {
                actionBuilder.setAllowGeneratedReplies(action.getAllowGeneratedReplies());
            }

            cameraExtras.putInt("android.support.action.semanticAction", action.getSemanticAction());

            if (Build.VERSION.SDK_INT >= 28) {
                actionBuilder.setSemanticAction(action.getSemanticAction());
            }

            cameraExtras.putBoolean("android.support.action.showsUserInterface", action.getShowsUserInterface());
            actionBuilder.addExtras(cameraExtras);
            builder.addAction(actionBuilder.build());
        }

        // The time is hidden even though "when" is set above.
        builder.setShowWhen(false);

        builder.setLocalOnly(false)
                .setGroup(null)
                .setGroupSummary(false)
                .setSortKey(null);

        builder.setCategory(null)
                .setColor(0)
                .setVisibility(0)
                .setPublicVersion(null)
                .setSound(mNotification.sound, mNotification.audioAttributes);

        for (String person : mPeople) {
            builder.addPerson(person);
        }

        final Bundle triplet;
        if (mInvisibleActions.size() > 0) {
            triplet = new Bundle();
            final Bundle existingCarExtensions = triplet.getBundle("android.car.EXTENSIONS");
            final Bundle carExtensions = existingCarExtensions == null ? new Bundle() : existingCarExtensions;
            final Bundle invisibleActions = new Bundle();

            for (int index = 0; index < mInvisibleActions.size(); ++index) {
                invisibleActions.putBundle(Integer.toString(index), NotificationActionBundle.getBundleForAction(mInvisibleActions.get(index)));
            }

            carExtensions.putBundle("invisible_actions", invisibleActions);
            triplet.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensions);
        } else {
            triplet = null;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            builder.setExtras(triplet).setRemoteInputHistory((CharSequence[])null);
        }

        // On API 26 and up, sound, defaults, lights and vibration are cleared on the notification
        // itself, leaving these behaviours to the channel settings.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setBadgeIconType(0)
                    .setShortcutId(null)
                    .setTimeoutAfter(0L)
                    .setGroupAlertBehavior(0);

            if (!TextUtils.isEmpty(channelId)) {
                builder.setSound(null)
                        .setDefaults(0)
                        .setLights(0, 0, 0)
                        .setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT < 26 && Build.VERSION.SDK_INT < 24) {
            builder.setExtras(extras);
        }

        final Notification notification = builder.build();

        // The service has to call startForeground soon after launch starts it with
        // startForegroundService, or the system stops it. That is why the notification is built
        // before the overlay, the receiver and the sensor are set up. The id must be non-zero.
        startForeground(1012, notification);

        this.overlayController = new FloatingWindow();

        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        this.screenReceiver = new MyService.ScreenStateReceiver();
        // Registered once per onCreate and unregistered in onDestroy.
        this.screenReceiver.register();

        // The setting is checked here and again inside setSensorListening, so an off setting never
        // registers the listener.
        if (AppUtils.isAutoLightOn()) {
            setSensorListening(true);
        }

        if (AppUtils.isTimingHintOn()) {
            setTimingReminder(true);
        }
    }

    /**
     * setPackage limits the intent to this app. From API 26 startForegroundService is required to
     * start a service while the app is in the background, and onCreate meets its startForeground
     * condition.
     */
    public static void launch(Intent intent) {
        intent.setPackage(BaseApplication.appContext.getPackageName());
        if (Build.VERSION.SDK_INT >= 26) {
            BaseApplication.appContext.startForegroundService(intent);
        } else {
            BaseApplication.appContext.startService(intent);
        }

    }

    /**
     * Explicit intent for this service, typically passed to launch.
     */
    public static Intent createIntent() {
        return new Intent(BaseApplication.appContext, MyService.class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The boot path restores the overlay from the saved mode and strength without an animated
        // show or hide. Any other intent, or a null intent after the system restarts the service,
        // only reaches the super call.
        if (intent != null && intent.getBooleanExtra("BootCompletedExtra", false)) {
            String scheme = AppUtils.toKnownMode(AppUtils.getCurrentMode());
            int filterAlpha = AppUtils.getModeStrength(scheme);

            updateOverlay(scheme, filterAlpha, false);
        }

        // The default Service result is START_STICKY, so the system may restart the service with a
        // null intent, which the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This matches the registration in onCreate.
        unregisterReceiver(screenReceiver);

        // The sensor and the scheduler are stopped before the overlay is hidden so that no new
        // readings or reminders arrive afterwards. Messages the scheduler thread already posted
        // are then removed from the handler.
        setSensorListening(false);

        setTimingReminder(false);

        overlayController.hideOverlay(false);

        timingHandler.removeCallbacksAndMessages(null);

        stopForeground(true);
    }

    /**
     * Schemes that count as overlay modes show the floating window and then recolour it; any other
     * scheme hides it. showHide is passed to FloatingWindow unchanged.
     */
    public void updateOverlay(String scheme, int filterAlpha, boolean showHide) {
        if (AppUtils.isOverlayMode(scheme)) {
            this.overlayController.showOverlay(showHide);

            applyOverlayColor(scheme, filterAlpha);
        } else {
            this.overlayController.hideOverlay(showHide);
        }
    }

    /**
     * With no provider for the scheme the colour is 0, which is fully transparent in ARGB. If the
     * overlay view does not exist yet, the colour is not applied.
     */
    public void applyOverlayColor(String scheme, int filterAlpha) {
        ColorProvider colorProvider = FilterManager.FilterManagerHolder.INSTANCE.getFilter(scheme);
        int overlayColor = colorProvider == null ? 0 : colorProvider.colorAt(filterAlpha);

        View overlayView = overlayController.overlayView;
        if (overlayView != null) {
            overlayView.setBackgroundColor(overlayColor);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Only light sensor events that carry at least one value are handled; any other event type
        // is ignored without clearing the buffer.
        if (Sensor.TYPE_LIGHT == sensorEvent.sensor.getType() && sensorEvent.values != null && sensorEvent.values.length > 0) {
            if (AppUtils.isAutoLightOn()) {
                String scheme = AppUtils.getCurrentMode();
                if (AppUtils.isOverlayMode(scheme)) {
                    int filterAlpha = AppUtils.getModeStrength(scheme);
                    SensorBuffer sensorSaver = SensorBuffer.SensorBufferHolder.INSTANCE;

                    // 根据传感器的值推算filterAlpha的值
                    float lux = Math.min(sensorEvent.values[0], 0xff);
                    // Maps the lux reading onto a filter strength. 0 lux gives 81, 127.5 lux gives
                    // 45 and 255 lux or more gives 9, so darker surroundings get a stronger filter.
                    float sampleAlpha = (1.0f - lux / 0xff) * 72.0f + 9.0f;
                    // The average starts as the stored strength, so an event that does not close a
                    // 6.4 second window leaves newAlpha equal to filterAlpha and changes nothing.
                    float averageAlpha = filterAlpha;

                    // 放入队列
                    sensorSaver.xValues.add(sampleAlpha);

                    // 每隔6400毫秒汇总一次
                    long deltaTime = 6400L;
                    long now = System.currentTimeMillis();
                    // startTime lives in the singleton buffer. The first event after a window has
                    // passed restarts the window and summarises every sample queued since the last
                    // summary.
                    if (now - sensorSaver.startTime >= deltaTime) {
                        sensorSaver.startTime = now;

                        // xValues already holds the sample added above, so this test passes
                        // whenever a window closes.
                        if (!sensorSaver.xValues.isEmpty() || !sensorSaver.yValues.isEmpty()) {
                            float sum = 0.0f;
                            for (int x = 0; x < sensorSaver.xValues.size(); x++) {
                                sum += sensorSaver.xValues.get(x);
                            }

                            if (sensorSaver.yValues.isEmpty()) {
                                // With no previous window the stored strength and the mean of the
                                // new samples get equal weight: (alpha*n + sum)/(2n). For example,
                                // a stored 45 and samples 81, 81 give (90 + 162)/4 = 63.
                                averageAlpha = (averageAlpha * sensorSaver.xValues.size() + sum) / (2.0f * sensorSaver.xValues.size());
                            } else {
                                for (int y = 0; y < sensorSaver.yValues.size(); y++) {
                                    sum += sensorSaver.yValues.get(y);
                                }

                                // Once a previous window exists the result is the plain mean of
                                // both windows. For example, previous [45, 45] and current [81]
                                // give 171/3 = 57.
                                averageAlpha = sum / (1.0f * (sensorSaver.xValues.size() + sensorSaver.yValues.size()));
                            }

                            // The current samples become the previous window, which smooths the
                            // next summary.
                            sensorSaver.yValues.clear();
                            sensorSaver.yValues.addAll(sensorSaver.xValues);
                            sensorSaver.xValues.clear();
                        }
                    }

                    // 更新数据
                    int newAlpha = (int) averageAlpha;
                    // The cast truncates, so 57.9 gives 57. Only a real change saves the value,
                    // recolours the overlay and sends the broadcast.
                    if (newAlpha != filterAlpha) {
                        PrefsStore.PrefsStoreHolder.INSTANCE.put(scheme, newAlpha);

                        // 更新覆盖层颜色
                        applyOverlayColor(scheme, newAlpha);

                        // 发送广播
                        Intent broadcast = new Intent("LightSensorChangedAction");
                        broadcast.putExtra("LightSensorValueExtra", newAlpha);
                        sendBroadcast(broadcast);
                    }
                    return;
                }
            }
            // Reached when auto light is off or the scheme is not shown. Dropping the buffered
            // samples keeps stale readings out of the next average.
            SensorBuffer.SensorBufferHolder.INSTANCE.clear();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    /**
     * Returns the service object itself, so it only works for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public MyService getService() {
            return MyService.this;
        }
    }

    /**
     * Screen on and off actions are only delivered to receivers registered at runtime, so this
     * receiver is registered from code in register.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        public void register() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            MyService.this.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!TextUtils.isEmpty(action)) {
                byte type = -1;
                // The hash code picks a case and equals confirms the action, so a different string
                // with the same hash leaves type at -1 and no branch runs.
                switch (action.hashCode()) {
                    case -2128145023:
                        if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                            type = 2;
                        }
                        break;
                    case -1454123155:
                        if (action.equals(Intent.ACTION_SCREEN_ON)) {
                            type = 0;
                        }
                        break;
                    case 823795052:
                        if (action.equals(Intent.ACTION_USER_PRESENT)) {
                            type = 1;
                        }
                }

                // screen on falls through to the user-present handling
                switch (type) {
                    case 0:
                        if (AppUtils.isAutoLightOn()) {
                            MyService.this.setSensorListening(true);
                        }
                    case 1:
                        if (AppUtils.isTimingHintOn()) {
                            MyService.this.setTimingReminder(true);
                        }
                        break;
                    case 2:
                        // Screen off stops both the sensor and the timer. Because
                        // setTimingReminder cancels and reschedules, each screen on or unlock
                        // starts the 45-minute countdown again, and an unlock right after screen
                        // on restarts it a second time.
                        MyService.this.setSensorListening(false);
                        MyService.this.setTimingReminder(false);
                }
            }
        }
    }

    /**
     * A static nested class, so it holds no reference to the service and reaches resources through
     * BaseApplication.appContext.
     */
    public static class TimingHintHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message code 18 is the one setTimingReminder posts; any other message is ignored.
            if (msg.what == 18) {
                Context appContext = BaseApplication.appContext;

                // 显示Toast
                final Toast hintToast = Toast.makeText(appContext, "", Toast.LENGTH_LONG);
                hintToast.setText(R.string.timing_hint_content);
                hintToast.setGravity(Gravity.CENTER, 0, 0);

                // 提示框样式
                View toastView = hintToast.getView();
                // The message view is only restyled when the toast view has one; otherwise the
                // toast keeps its default style.
                TextView message = toastView.findViewById(android.R.id.message);
                if (message != null) {
                    int dimension = appContext.getResources().getDimensionPixelSize(R.dimen.card_margin);
                    message.setPadding(dimension, dimension, dimension, dimension);
                    message.setTextSize(14);
                }

                hintToast.show();

                final Vibrator vibrator = ((Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE));
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Waits 0 ms, vibrates 382 ms, pauses 236 ms and vibrates 382 ms; a repeat
                    // index of -1 plays the pattern once.
                    long[] pattern = new long[]{0L, 382L, 236L, 382L};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        vibrator.vibrate(pattern, -1);
                    }

                }
            }
        }
    }

    /**
     * Turning listening off also clears the shared buffer, so a later registration starts with no
     * old samples.
     */
    public void setSensorListening(boolean listening) {
        if (this.sensorManager != null) {
            // Passing true while auto light is off unregisters instead, so callers need not check it
            // themselves.
            if (listening && AppUtils.isAutoLightOn()) {
                // SENSOR_DELAY_GAME asks for frequent readings, and each one is added to the
                // buffer.
                sensorManager.registerListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_GAME);
            } else {
                sensorManager.unregisterListener(this,
                        sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT));
                // No event reaches onSensorChanged once unregistered, so its samples are dropped here.
                SensorBuffer.SensorBufferHolder.INSTANCE.clear();
            }
        }

    }

    /**
     * The method always tears down first, so calling it with true twice restarts the schedule
     * instead of adding a second task. Removing message 18 also drops a hint that is posted but
     * not yet shown.
     */
    public void setTimingReminder(boolean start) {
        this.timingHandler.removeMessages(18);

        if (this.timingTask != null && !this.timingTask.isCancelled() && !this.timingTask.isDone()) {
            this.timingTask.cancel(true);

            this.timingTask = null;
        }

        if (this.scheduler != null && !this.scheduler.isShutdown()) {
            // shutdown lets a running task finish but accepts no new ones; a fresh scheduler is
            // created when the reminder starts again.
            this.scheduler.shutdown();

            this.scheduler = null;
        }

        if (start && AppUtils.isTimingHintOn()) {
            if (this.scheduler == null) {
                this.scheduler = Executors.newScheduledThreadPool(1);
            }

            // remind every 45 minutes
            this.timingTask = this.scheduler.scheduleAtFixedRate(() -> {
                // Runs on the scheduler thread and hands the hint to the handler's thread.
                // Removing first keeps at most one reminder waiting. With an initial delay equal
                // to the period, the first hint comes 45 minutes after start.
                MyService.this.timingHandler.removeMessages(18);

                // Setting the target and calling sendToTarget queues the message on timingHandler,
                // the same as timingHandler.sendMessage.
                Message reminder = new Message();
                reminder.what = 18;
                reminder.setTarget(MyService.this.timingHandler);
                reminder.sendToTarget();
            }, 45L, 45L, TimeUnit.MINUTES);
        }
    }

}
