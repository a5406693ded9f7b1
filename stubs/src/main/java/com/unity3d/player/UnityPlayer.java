// Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): it holds the
// game's activity and, for each message sent to Unity, prints the call and logs it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = "UnitySendMessage " + gameObject + "." + method + "(" + message + ")";
        System.out.println(line);
        Log.i("UnityPlayer", line);
    }
}
