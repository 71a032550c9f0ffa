/*
 * Polls every 2 seconds whether the app's own process sits at IMPORTANCE_SERVICE and, when it
 * does, runs PluginConnector.DoneFailedNotification on the main thread. onStartCommand creates the
 * Timer that drives the polling, and onDestroy cancels it. START_STICKY asks the system to
 * recreate the service after its process is killed, so the check can outlive the game's activity.
 */
package jp.rendarix;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MonitorLaunchService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        // Started service only; returning null means no client can bind to it.
        return null;
    }
    
    /**
     * Written by onStartCommand and cleared by onDestroy, which is the only place the polling
     * thread is stopped.
     */
    private Timer timer;
        
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        timer = new Timer();
        
        // The first run is immediate, then every 2000 ms. The task polls on the Timer's own thread
        // and hands the failure to the main thread, where its toast can be shown.
        timer.scheduleAtFixedRate(new TimerTask() {
            
            @Override
            public void run() {
                // DoneFailedNotification returns early unless its flag is armed, and it clears
                // that flag. A process that stays in the service state across many 2 s ticks
                // therefore produces a single failure report per arming.
                if(isInServiceState())
                {
                    new Handler(Looper.getMainLooper()).post(PluginConnector::DoneFailedNotification);
                }
            }
        }, 0, 2000);
               
        return Service.START_STICKY;
    }
    
    // 自アプリのプロセスがサービス状態(IMPORTANCE_SERVICE)にあるかを調べる
    public boolean isInServiceState()
    {
        // The service's own package is read, so a sticky restart in a fresh process works before
        // SetUpHomeButtonReceuver has set PluginConnector.m_Context.
        boolean inServiceState = false;
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> apps = activityManager.getRunningAppProcesses();
        // Every entry is checked with no early exit, so the result is true if any entry matches. A
        // process whose name equals the package name is the app's default process.
        for (ActivityManager.RunningAppProcessInfo app: apps)
        {
                Log.d("Unity", "MonitorLaunchService:" + app.processName + ":" + app.importance + ":" + getPackageName());
                boolean isAveclassic = app.processName.equals(getPackageName());
                Log.d("Unity", "isAveclassic:" + isAveclassic);
                if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                            && isAveclassic)
                {
                            Log.d("Unity", "ここに失敗処理を起動させる処理");
                            inServiceState = true;
                }
        }
        return inServiceState;
    }
    
    /**
     * Returns false for a null name without querying the system; otherwise it stops at the first
     * running service whose process name equals the argument.
     */
    private boolean isRunningService(String className) {
        boolean isRunning = false;

        if (className == null) {
            return isRunning;
        }

        ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : list) {
            if (info.process.equals(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
    
    @Override
    public void onDestroy() {
        if (timer != null)
        {
            // Timer.cancel stops future runs of the polling task; a run already in progress
            // finishes.
            timer.cancel();  // タイマーの終了
            timer = null;
        }
    }
    
}
