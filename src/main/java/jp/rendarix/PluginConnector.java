/*
 * Static bridge that the Unity side calls to manage a character's failure and success
 * notifications and its sound. SetUpHomeButtonReceuver stores the context, registers home-button
 * and screen receivers, starts MonitorLaunchService and starts a 4 s playback timer.
 * SetFaildCharactorMessage or ActivateFaildCharactorMessage arm the failure path.
 * DoneFailedNotification fires it and disarms it, whether it is reached from the home-button
 * receiver or from the monitor service. All state is static and shared by these paths, so setup
 * must run before any method that reads m_Context.
 */
package jp.rendarix;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.takohi.unity.plugins.UnityNotification;
import com.takohi.unity.plugins.UnityNotificationManager;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PluginConnector
{
    static HomeButtonReceive m_HomeButtonReceive = new HomeButtonReceive();
    static ScreenOffReceive m_ScreenOffReceive = new ScreenOffReceive();
    static ScreenOnReceive m_ScreenOnReceive = new ScreenOnReceive();
    
    static boolean m_ScreenOn = true;
    static boolean m_EnableNotification = true;
    static boolean m_OnApplication = true;
    static int m_AppVolime = 0;
    //サウンデデータ
    static MediaPlayer mMediaPlayer = null;
    
    
    public static void ShowToast()
    {
        // Toast must be created on a thread with a Looper, so the double-press exit prompt is
        // posted to the activity's UI thread.
        final Activity actUnity = UnityPlayer.currentActivity;
        actUnity.runOnUiThread(new Runnable()
          {
              public void run()
              {
                  Toast.makeText(actUnity, "もう一度押すとアプリを終了します", Toast.LENGTH_SHORT).show();
              }
          });
    }
    
    public static void SetUpHomeButtonReceuver(Context m_Context)
    {
        // m_Context must be assigned first, because the receivers, isInBackground and
        // DoneFailedNotification all read it.
        PluginConnector.m_Context = m_Context;
        //スクリーン消灯、再点灯時の処理
        SetScreenOffReceuver(m_Context);
        SetScreenOnReceuver(m_Context);

        //ホームボタン押下(システムダイアログを閉じる通知)を受け取る
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // The context that registers a receiver owns it and must be the one that unregisters it.
        m_Context.registerReceiver(m_HomeButtonReceive, filter);
        //プロセスがサービス状態になったかを監視する
        m_Context.startService(new Intent(m_Context, MonitorLaunchService.class));

        onStartTimer();
    }
    
    static final int SUCSSES_NOTIFICATION_ID = 1;
    private static Timer timer;
    /**
     * Each tick runs on the Timer's own thread, not the main thread. With mSuccessNotificationTime
     * still 0, any playing sound is stopped on the next tick, because the current time in seconds
     * always exceeds 0.
     */
    private static void onStartTimer()
    {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            
            @Override
            public void run() {
                if (mMediaPlayer == null)
                    return;
                boolean isPlaying = mMediaPlayer.isPlaying();
                // The value is in seconds, to match the unit of SetSuccessUnixtime. For example,
                // 1,001,500 ms becomes 1001 s, which is past a success time of 1000, so a playing
                // sound is stopped.
                long currentTime =  System.currentTimeMillis() / 1000;

                Log.d("Unity", "TimerRun");
                //成功通知の時刻を過ぎても再生中なら再生を終了させる
                if (isPlaying == true && currentTime > mSuccessNotificationTime)
                {
                    Log.d("Unity", "mMediaPlayer.stop" + mSuccessNotificationTime);
                    mMediaPlayer.stop();
                }
            }
        }, 0, 4000);
    }

     public static void StopMusic()
     {
         if (mMediaPlayer != null)
             mMediaPlayer.stop();
     }
    
    /**
     * Only this player is watched by the timer and stopped by StopMusic; the players in
     * mMediaPlayerList are not affected until one is passed here.
     */
    public static void SetCurrentMediaPlayer(MediaPlayer mp)
    {
        mMediaPlayer = mp;
    }
    
    public static void SetApplicationState(boolean OnApplication)
    {
        m_OnApplication = OnApplication;
    }
    
    public static void SetEnableNotification(boolean EnableNotification)
    {
        m_EnableNotification = EnableNotification;
    }
    
    static List<MediaPlayer> mMediaPlayerList;

    public static Context m_Context;
    /**
     * Replaces the list on every call. If an asset is missing, openFd throws and the method exits
     * with only the players before it in the list. Each player is prepared synchronously, so the
     * call blocks until every file is ready.
     */
    public static void LoadMediaPlayers(String[] FileNames) throws IOException
    {
        mMediaPlayerList = new ArrayList<MediaPlayer>();
        for (String FileName : FileNames)
        {
            // The descriptor may be closed once setDataSource has returned.
            try (AssetFileDescriptor assetFd = m_Context.getResources().getAssets().openFd(FileName))
            {
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(assetFd.getFileDescriptor(), assetFd.getStartOffset(), assetFd.getLength());
                mp.prepare();
                mMediaPlayerList.add(mp);
            }
        }
        // Lets the hardware volume keys adjust the music stream these players use.
        UnityPlayer.currentActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
     }
    
    static void SetScreenOffReceuver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(m_ScreenOffReceive, filter);
    }
    static void SetScreenOnReceuver(Context context)
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(m_ScreenOnReceive, filter);
    }
    
    /**
     * Storing a message also arms the failure path, so the next DoneFailedNotification shows this
     * text.
     */
    public static void SetFaildCharactorMessage(String charaMessage, long mCurrrentUnixTime, UnityNotification unityNotification)
    {
        Log.d("Unity", "SetFaildCharactorMessage!!!");
        m_HomeButtonReceive.charaMessage = charaMessage;
        m_HomeButtonReceive.unixCurrentTime = mCurrrentUnixTime;
        m_HomeButtonReceive.unityNotification = unityNotification;
        m_HomeButtonReceive.CanBeSentNotification = true;
    }
    static long mSuccessNotificationTime = 0;
    public static void SetSuccessUnixtime(long SuccessUnixTime)
    {
        mSuccessNotificationTime = SuccessUnixTime;
    } 
    public static void ActivateFaildCharactorMessage()
    {
        m_HomeButtonReceive.CanBeSentNotification = true;
    }
    
    /**
     * The fixed ID 1 is what CancelSuccessCharactorNotification uses to remove it. When
     * notifications are disabled, nothing is scheduled.
     */
    public static void SetSuccessCharactorNotification(long mDelayFireStart, UnityNotification unityNotification)
    {
        Log.d("Unity", "SetSuccessCharactorNotification!!!");
        //通知が無効の場合
        if (m_EnableNotification == false)
            return;
        
        UnityNotificationManager.showNotification(SUCSSES_NOTIFICATION_ID, unityNotification, mDelayFireStart, -1);
    }
    public static void CancelSuccessCharactorNotification()
    {
        UnityNotificationManager.cancel(SUCSSES_NOTIFICATION_ID);
    }
    public static void SetScrrenOnState()
    {
        m_ScreenOn = true;
    }
    /**
     * Clearing the flag makes DoneFailedNotification return early. Nulling unityNotification keeps
     * the home-button check from passing until SetFaildCharactorMessage runs again.
     */
    public static void CancelALLNotification()
    {
        UnityNotificationManager.cancelAll();
        m_HomeButtonReceive.charaMessage = "";
		m_HomeButtonReceive.unityNotification = null;
        m_HomeButtonReceive.CanBeSentNotification = false;
    }
    
    static int FAILD_NOTIFICATION_ID = 0;
    
    // 自アプリのプロセスがバックグラウンド状態(IMPORTANCE_BACKGROUND)にあるかを調べる
    static boolean isInBackground()
    {
        boolean inBackground = false;
        // Reads the static m_Context, so this throws if called before SetUpHomeButtonReceuver.
        ActivityManager activityManager = (ActivityManager)m_Context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app: apps)
        {
                Log.d("Unity", "MonitorLaunchService:" + app.processName + ":" + app.importance + ":" + m_Context.getPackageName());
                boolean isAveclassic = app.processName.equals(m_Context.getPackageName());
                Log.d("Unity", "isAveclassic:" + isAveclassic);
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND
                            && isAveclassic)
                {
                            Log.d("Unity", "ここに失敗処理を起動させる処理");
                            inBackground = true;
                }
        }
        return inBackground;
    }
    
    /**
     * Both callers post this to the main thread, which Toast needs. The notification switch only
     * suppresses the toast: Unity still receives SendFailure, and the flag is still cleared.
     */
    public static void DoneFailedNotification()
    {
        //多重でメッセージが出ないための処理
        if(m_HomeButtonReceive.CanBeSentNotification == false)
        	return;

        Log.d("Unity", "DoneFailedNotification!!!" + m_Context.getPackageName());
        //通知が無効の場合表示しない
        if (m_EnableNotification == true)
        {
            Toast.makeText(m_Context, m_HomeButtonReceive.charaMessage, Toast.LENGTH_SHORT).show();
            FAILD_NOTIFICATION_ID++;
        }
        UnityPlayer.UnitySendMessage("GameSystemManager", "SendFailure", "");
        m_HomeButtonReceive.CanBeSentNotification = false;
    }
    
    /**
     * Holds the armed failure message, so its fields act as shared state for the static methods
     * above rather than being used by onReceive itself.
     */
    static class HomeButtonReceive extends BroadcastReceiver
    {
        public String charaMessage = "";
        public UnityNotification unityNotification = null;
        public long unixCurrentTime = 0;
        /**
         * Allows one DoneFailedNotification at a time; set by the arming methods and cleared on
         * firing or CancelALLNotification.
         */
        public boolean CanBeSentNotification = false;
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //ホームボタン押下時
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    boolean isAveclassicInBackground = isInBackground();
                    Log.d("Unity", "HomeButtonReceive:");
                    // All three must hold: the process is in the background, Unity has reported it
                    // is not in the application, and a failure notification has been set.
                    if (isAveclassicInBackground == true && m_OnApplication == false && m_HomeButtonReceive.unityNotification != null)
                    {
                        Log.d("Unity", "DoneHomeButtonReceive!!!");

                        //残っていたら音声を消す
                        StopMusic();
                        //失敗した通知を飛ばす
                        PluginConnector.DoneFailedNotification();
                    }
                }
            }, 1000);
        }
    }
    
    static class ScreenOffReceive extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("Unity", "ScreenOff!!!");
            // m_ScreenOn goes back to true only through SetScrrenOnState; ScreenOnReceive does not
            // reset it.
            m_ScreenOn = false;
        }
    }
    
    static class ScreenOnReceive extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("Unity", "ScreenOn!!!");
            // On screen-on, the GameSystemManager object's MakeProgress method is called.
            UnityPlayer.UnitySendMessage("GameSystemManager", "MakeProgress", "");
        }
    }
}
