/*
 * Every change to the screen list goes through the class lock, either through the static
 * synchronized methods or the synchronized block on ActivityUtil.class, so they all exclude each
 * other. The finish helpers take a screen off the list before finishing it, so getCurrActivity
 * never returns a screen that is already closing. The remaining helpers wrap platform calls for
 * starting screens, hiding the system bars and posting notifications on an activity.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the stack of open SDK screens (each adds itself in onCreate and removes itself in
 * onDestroy) and offers the screen, full-screen and notification helpers built on it.
 */
public class ActivityUtil {
    /**
     * Kept in the order screens were added, so the last element is the newest one.
     */
    private static final List<Activity> sActivities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        // The contains check keeps each screen in the list once, so a single remove takes it out
        // completely.
        if (activity != null && !sActivities.contains(activity)) {
            sActivities.add(activity);
        }
    }

    public static synchronized void removeActivity(Activity activity) {
        // Removing a screen that is not in the list, or null, changes nothing.
        sActivities.remove(activity);
    }

    /** Finishes the screen and takes it off the stack. */
    public static void finishActivity(Activity activity) {
        if (activity == null) return;
        removeActivity(activity);
        // Skips finish when the screen is already closing, so it is not finished twice.
        if (!activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Same as finishActivity; used by the QCBaseActivity screens. */
    public static void finishBaseActivity(Activity activity) {
        finishActivity(activity);
    }

    public static void finishAllActivities() {
        List<Activity> all;
        synchronized (ActivityUtil.class) {
            // The copy and the clear happen under the class lock. The screens are then finished
            // outside the lock, so removeActivity calls made while they close cannot change the
            // list being walked.
            all = new ArrayList<>(sActivities);
            sActivities.clear();
        }
        for (Activity activity : all) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /** The top of the stack, or null when no SDK screen is open. */
    public static synchronized Activity getCurrActivity() {
        // For example, if screen A was added and then screen B, this returns B until B is removed.
        return sActivities.isEmpty() ? null : sActivities.get(sActivities.size() - 1);
    }

    public static void openActivity(Activity activity, Class<?> cls) {
        // Builds an explicit Intent for cls in activity's app.
        openActivity(activity, new Intent(activity, cls));
    }

    public static void openActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /** startActivityForResult when requestCode is not 0, else a plain startActivity. */
    public static void startBaseActivity(Activity activity, Intent intent, int requestCode) {
        // For example, requestCode 3 later calls the opener's onActivityResult with 3, while 0
        // starts the screen with no result.
        if (requestCode != 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    /** Hides the status and navigation bars (immersive sticky) on the window's decor view. */
    public static void fullScreenMode(Activity activity) {
        if (activity == null) return;
        Window window = activity.getWindow();
        if (window == null) return;
        // With the sticky flag, a swipe shows the bars for a moment and they hide again by
        // themselves.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Posts a notification that opens intent when tapped. */
    @SuppressWarnings("deprecation")
    public static void sendNotification(Activity activity, String channelId, String channelName, String title,
                                        String desc, Intent intent, int requestCode, int notificationId) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a notification needs a channel; creating a channel whose id
            // already exists does not make a second one.
            nm.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(activity, channelId);
        } else {
            builder = new Notification.Builder(activity);
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // requestCode, and FLAG_IMMUTABLE keeps the receiving app from changing the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getActivity(activity, requestCode, intent, flags);

        int icon = activity.getApplicationInfo().icon;
        // An app icon id of 0 means the app has no icon, so the platform info icon is used.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(desc)
                .setContentIntent(pi)
                .setAutoCancel(true);
        // Posting again with the same notificationId replaces the shown notification;
        // removeNotification cancels it by that id.
        nm.notify(notificationId, builder.build());
    }

    public static void removeNotification(Activity activity, int id) {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }
}
