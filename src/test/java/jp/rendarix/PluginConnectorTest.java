/*
 * Robolectric tests that call PluginConnector's static entry points the way the Unity game does.
 * They check the toasts, the notifications in the shadow NotificationManager, the MediaPlayer
 * state and the messages to the game, which are counted from the "Unity" log tag where the
 * UnityPlayer stub writes them. setUp returns the shared static state to one baseline before every
 * test, and the helpers then raise device events. Work posted to the main looper runs when idleFor
 * advances its simulated clock, while work on the plug-in's own threads is awaited in real time
 * with waitFor.
 */
package jp.rendarix;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.takohi.unity.plugins.UnityNotification;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginConnectorTest
{
    /**
     * The log line the UnityPlayer stub writes when the game is sent
     * GameSystemManager.SendFailure, so sent(FAILURE) counts the failures that reached the game.
     */
    static final String FAILURE = "UnitySendMessage GameSystemManager.SendFailure()";
    static final UnityNotification NOTIFICATION = new UnityNotification("キャラ", "おかえり");
    Activity activity;
    ShadowNotificationManager notifications;

    @Before
    public void setUp()
    {
        // Every asset is known to the shadow player as 60000 ms long with no preparation delay, so
        // loading prepares it at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must be set before any plug-in call that posts or cancels a notification, because the
        // notification stub gets its NotificationManager from this activity.
        UnityPlayer.currentActivity = activity;
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Besides registering receivers, the tests expect this call to request
        // MonitorLaunchService and to start a watchdog that logs TimerRun.
        PluginConnector.SetUpHomeButtonReceuver(activity);
        PluginConnector.SetEnableNotification(true);
        PluginConnector.SetApplicationState(false);
        // A success time of Long.MAX_VALUE is never reached, so the watchdog leaves music playing
        // until a test lowers it.
        PluginConnector.SetSuccessUnixtime(Long.MAX_VALUE);
        PluginConnector.SetFaildCharactorMessage("行かないで", 0, NOTIFICATION);
    }

    @After
    public void tearDown()
    {
        PluginConnector.SetCurrentMediaPlayer(null);
    }

    static int sent(String message)
    {
        // Matches the whole message exactly and counts every entry logged under the tag so far, so
        // tests compare counts before and after an event.
        return (int) ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.equals(message)).count();
    }

    static void idleFor(long millis)
    {
        // Moves the paused main looper's clock forward and runs whatever falls due; idleFor(0)
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // Polls in real time for up to 1000 × 10 ms, about 10 s, and simply returns on timeout,
        // leaving the caller's next assertion to fail.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
    }

    void broadcast(String action)
    {
        activity.sendBroadcast(new Intent(action));
        idleFor(0);
    }

    void homeButton(int importance)
    {
        UnityHostExample.setImportance(activity, importance);
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        idleFor(1000);
    }

    MediaPlayer playing() throws IOException
    {
        PluginConnector.LoadMediaPlayers(new String[] {"bgm.wav"});
        MediaPlayer player = PluginConnector.mMediaPlayerList.get(0);
        player.start();
        PluginConnector.SetCurrentMediaPlayer(player);
        return player;
    }

    @Test
    public void showToastPromptsToPressAgainToExit()
    {
        PluginConnector.ShowToast();
        idleFor(0);
        assertEquals("もう一度押すとアプリを終了します", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setUpStartsTheMonitorService()
    {
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MonitorLaunchService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void screenOnTellsTheGameAndOnlySetScrrenOnStateUndoesScreenOff()
    {
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(1, sent("UnitySendMessage GameSystemManager.MakeProgress()"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        broadcast(Intent.ACTION_SCREEN_ON);
        // After a screen off, another screen-on broadcast is expected to leave m_ScreenOn false.
        assertFalse(PluginConnector.m_ScreenOn);
    }

    @Test
    public void homeButtonInTheBackgroundFailsOnceOneSecondLater() throws IOException
    {
        MediaPlayer player = playing();
        UnityHostExample.setImportance(activity, IMPORTANCE_BACKGROUND);
        broadcast(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // At 999 ms of the 1000 ms delay nothing has happened yet; one more millisecond fires the
        // failure: the player stops, the toast shows and one SendFailure is sent.
        idleFor(999);
        assertEquals(0, sent(FAILURE));
        idleFor(1);
        assertFalse(player.isPlaying());
        assertEquals("行かないで", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent(FAILURE));

        // A second home press without ActivateFaildCharactorMessage leaves the count at 1; after
        // rearming, the next press brings it to 2.
        homeButton(IMPORTANCE_BACKGROUND);
        assertEquals(1, sent(FAILURE));
        PluginConnector.ActivateFaildCharactorMessage();
        homeButton(IMPORTANCE_BACKGROUND);
        assertEquals(2, sent(FAILURE));
    }

    @Test
    public void homeButtonDoesNothingOnTheAppInTheForegroundOrCancelled()
    {
        // Three separate guards: application state true, a foreground process, and a prior
        // CancelALLNotification; none of them may fail or toast.
        PluginConnector.SetApplicationState(true);
        homeButton(IMPORTANCE_BACKGROUND);
        PluginConnector.SetApplicationState(false);
        homeButton(IMPORTANCE_FOREGROUND);
        PluginConnector.CancelALLNotification();
        homeButton(IMPORTANCE_BACKGROUND);
        assertEquals(0, sent(FAILURE));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void serviceFailsAtServiceImportanceAndStopsPollingWhenDestroyed() throws InterruptedException
    {
        UnityHostExample.setImportance(activity, IMPORTANCE_SERVICE);
        ServiceController<MonitorLaunchService> service =
                Robolectric.buildService(MonitorLaunchService.class).create().startCommand(0, 1);
        // The service polls on another thread and posts its reaction to the main looper; waiting
        // until the looper is no longer idle catches that post, and idleFor(0) runs it.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle());
        idleFor(0);
        assertEquals("行かないで", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent(FAILURE));
        // A sticky restart in a fresh process polls before the game has set the context.
        PluginConnector.m_Context = null;
        assertTrue(service.get().isInServiceState());

        service.destroy();
        PluginConnector.ActivateFaildCharactorMessage();
        // After rearming, 2.5 s of real time gives any poll that outlived destroy a chance to
        // post, so a count still at 1 shows polling stopped.
        Thread.sleep(2500);
        idleFor(0);
        assertEquals(1, sent(FAILURE));
    }

    @Test
    public void notificationsOffFailsWithoutToastAndPostsNoSuccessNotification()
    {
        PluginConnector.SetEnableNotification(false);
        homeButton(IMPORTANCE_BACKGROUND);
        assertEquals(1, sent(FAILURE));
        // With notifications disabled, the game is still told of the failure, but no toast appears
        // and a zero-delay success notification is never posted.
        assertNull(ShadowToast.getLatestToast());
        PluginConnector.SetSuccessCharactorNotification(0, NOTIFICATION);
        idleFor(1000);
        assertEquals(0, notifications.size());
    }

    @Test
    public void successNotificationIsPostedAfterItsDelayAndWithdrawn()
    {
        PluginConnector.SetSuccessCharactorNotification(10, NOTIFICATION);
        // The delay is in seconds: 10 becomes 10000 ms, so nothing is posted at 9999 ms and the
        // notification is posted at 10000 ms.
        idleFor(9999);
        assertNull(notifications.getNotification(PluginConnector.SUCSSES_NOTIFICATION_ID));
        idleFor(1);
        Notification posted = notifications.getNotification(PluginConnector.SUCSSES_NOTIFICATION_ID);
        assertEquals("おかえり", posted.extras.getString(Notification.EXTRA_TEXT));
        PluginConnector.CancelSuccessCharactorNotification();
        assertEquals(0, notifications.size());

        PluginConnector.SetSuccessCharactorNotification(0, NOTIFICATION);
        new localNotification().sendNotification("会いたい", 0, 5, NOTIFICATION);
        idleFor(0);
        assertEquals(2, notifications.size());
        PluginConnector.CancelALLNotification();
        assertEquals(0, notifications.size());
    }

    @Test
    public void characterNotificationIsPostedUnderTheCharacterId()
    {
        new localNotification().sendNotification("会いたい", 3, 7, NOTIFICATION);
        // A delay of 3 s becomes 3000 ms, and the third argument, 7, is the id the notification is
        // posted under.
        idleFor(3000);
        assertNotNull(notifications.getNotification(7));
    }

    @Test
    public void loadMediaPlayersPreparesEachAssetAndThrowsOnAMissingOne() throws IOException
    {
        PluginConnector.LoadMediaPlayers(new String[] {"bgm.wav", "voice.wav"});
        assertEquals(2, PluginConnector.mMediaPlayerList.size());
        for (MediaPlayer player : PluginConnector.mMediaPlayerList)
            assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player).getState());
        assertThrows(IOException.class, () -> PluginConnector.LoadMediaPlayers(new String[] {"none.wav"}));
    }

    @Test
    public void watchdogStopsMusicPastTheSuccessTimeAndStopMusicStopsIt() throws Exception
    {
        MediaPlayer future = playing();
        // The watchdog runs on its own thread, so a TimerRun entry beyond this baseline shows it
        // has ticked.
        int ticks = sent("TimerRun");
        PluginConnector.SetUpHomeButtonReceuver(activity);
        waitFor(() -> sent("TimerRun") > ticks);
        assertTrue(sent("TimerRun") > ticks);
        assertTrue(future.isPlaying());
        PluginConnector.StopMusic();
        assertFalse(future.isPlaying());

        MediaPlayer past = playing();
        // Seconds since the epoch minus one puts the success time just in the past, and the test
        // expects the watchdog to stop the current player.
        PluginConnector.SetSuccessUnixtime(System.currentTimeMillis() / 1000 - 1);
        PluginConnector.SetUpHomeButtonReceuver(activity);
        waitFor(() -> !past.isPlaying());
        assertFalse(past.isPlaying());
    }
}
