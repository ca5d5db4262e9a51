// Stand-in for the Unity player (the Unity engine is not available here). UnitySendMessage logs
// one line under the tag "Unity" holding the game object, the method and the message, so that
// what the game would receive can be read.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
