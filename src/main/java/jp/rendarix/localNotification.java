/*
 * Schedules a notification for the given time, with the character ID used as its notification ID.
 */
package jp.rendarix;

import android.util.Log;

import com.takohi.unity.plugins.UnityNotification;
import com.takohi.unity.plugins.UnityNotificationManager;

public class localNotification
{
    public void sendNotification(String message, long mMessageUnixTime, int CharactorID, UnityNotification mUnityNotification)
    {
        Log.i("Unity", "SendNotificationStart" + "=" + mMessageUnixTime + ":" + message);

        UnityNotificationManager.showNotification(CharactorID, mUnityNotification, mMessageUnixTime, -1);
    }
}
