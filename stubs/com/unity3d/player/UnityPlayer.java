// Stand-in for the Unity engine's player (com.unity3d.player), which no registry serves: only what
// this plug-in uses. The game sets currentActivity; UnitySendMessage logs what the game was sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Unity's own UnitySendMessage calls the named method on the named GameObject, but this stub
     * only logs it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
