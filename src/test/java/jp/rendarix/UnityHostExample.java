/*
 * Runs one scripted session from start to finish and prints what it produces. It makes the game's
 * set-up calls, then presses the home button with the process in the background and turns the
 * screen off and on. It then starts the monitor service at service importance and waits a minute
 * so the delayed notifications fall due. Simulated time is advanced on the paused main looper,
 * while the service's thread is awaited in real time. setImportance is also the helper
 * PluginConnectorTest uses to fake process importance.
 */
package jp.rendarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.takohi.unity.plugins.UnityNotification;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the Unity game's part, the host that calls this plug-in, and the device's
 * events, under Robolectric as the Android host. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void play() throws Exception
    {
        // Echoes all Log output to the console, including the stub's UnitySendMessage lines, so
        // the run shows what the game was sent.
        ShadowLog.stream = System.out;
        // The device's part: what its media framework knows of the game's audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // What the game does.
        UnityPlayer.currentActivity = activity;
        PluginConnector.SetUpHomeButtonReceuver(activity);
        PluginConnector.ShowToast();
        see("toast");
        PluginConnector.LoadMediaPlayers(new String[] {"bgm.wav", "voice.wav"});
        long now = System.currentTimeMillis() / 1000;
        PluginConnector.SetFaildCharactorMessage("置いていかないで…", now, new UnityNotification("失敗", "置いていかないで…"));
        PluginConnector.SetApplicationState(false);
        PluginConnector.SetSuccessCharactorNotification(60, new UnityNotification("成功", "おかえりなさい！"));
        // Due after 30 s under id 2; like the 60 s success notification, it is due by the end of
        // the one-minute wait below.
        new localNotification().sendNotification("会いに来てね", 30, 2, new UnityNotification("キャラクター", "会いに来てね"));

        // The device: the home button with the app's process in the background.
        System.out.println("-- home button");
        setImportance(activity, RunningAppProcessInfo.IMPORTANCE_BACKGROUND);
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // One simulated second covers the 1000 ms delay before the home-button failure runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        see("toast");
        System.out.println("-- screen off and on");
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();

        // Android starts the service that set-up asked for; the process goes to service importance.
        System.out.println("-- service");
        // Rearms the failure message that the home-button failure used up, so the service's poll
        // can fail again.
        PluginConnector.ActivateFaildCharactorMessage();
        setImportance(activity, RunningAppProcessInfo.IMPORTANCE_SERVICE);
        // Starts the service from the very intent that set-up asked for.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        ServiceController<MonitorLaunchService> service =
                Robolectric.buildService(MonitorLaunchService.class, started).create().startCommand(0, 1);
        // Waits up to 500 × 10 ms of real time for the service's thread to post to the main
        // looper, then runs what it posted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        see("toast");

        System.out.println("-- a minute later");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            see("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
    }

    static void setImportance(Context context, int importance)
    {
        // Replaces the shadow ActivityManager's process list with one entry for this package, so
        // getRunningAppProcesses reports only this process at the given importance.
        RunningAppProcessInfo info = new RunningAppProcessInfo(context.getPackageName(), 1, null);
        info.importance = importance;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setProcesses(Collections.singletonList(info));
    }

    private static void see(String what)
    {
        // Runs due main-looper work first so that a toast just posted is the latest one; "toast"
        // prints that toast's text, and anything else is printed as given.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("PLAYER SEES " + (what.equals("toast") ? "toast: " + ShadowToast.getTextOfLatestToast() : what));
    }
}
