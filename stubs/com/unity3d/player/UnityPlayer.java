package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Plain stand-in for the Unity engine's player (the engine is a host that is not rebuilt here):
 * each message for a script is logged as one line, "gameObject.method(message)" under the tag
 * "Unity", where a caller or a test reads it.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity delivers this to the named object's method; this stub only logs it.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
