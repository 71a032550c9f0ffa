// Small replacement for the third-party Unity notification plug-in, which no registry serves,
// written from this plug-in's callers: posts real Android notifications for
// UnityPlayer.currentActivity after a delay in seconds, and withdraws them pending or shown.
package com.takohi.unity.plugins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityNotificationManager
{
    private static final String CHANNEL_ID = "unity";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Map<Integer, Runnable> pending = new HashMap<Integer, Runnable>();

    /** Only -1 (fire once) is passed as repeat. */
    public static synchronized void showNotification(final int id, final UnityNotification notification, long delay, int repeat)
    {
        cancelPending(id);
        Runnable post = new Runnable()
        {
            public void run()
            {
                Context context = UnityPlayer.currentActivity;
                NotificationManager manager = manager();
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Unity", NotificationManager.IMPORTANCE_DEFAULT));
                manager.notify(id, new Notification.Builder(context, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(notification.title)
                        .setContentText(notification.text)
                        .build());
            }
        };
        pending.put(id, post);
        handler.postDelayed(post, delay * 1000);
    }

    public static synchronized void cancel(int id)
    {
        cancelPending(id);
        manager().cancel(id);
    }

    public static synchronized void cancelAll()
    {
        handler.removeCallbacksAndMessages(null);
        pending.clear();
        manager().cancelAll();
    }

    private static void cancelPending(int id)
    {
        Runnable post = pending.remove(id);
        if (post != null)
            handler.removeCallbacks(post);
    }

    private static NotificationManager manager()
    {
        return (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
