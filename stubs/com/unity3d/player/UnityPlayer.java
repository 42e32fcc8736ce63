/*
 * Stand-in for the Unity engine's player (the engine is a host and is not rebuilt here).
 * It keeps the current activity and writes every message that the plug-ins send to the game
 * to the Android log (tag "Unity"), so that a run shows what the game receives.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    public void pause() {
        Log.i("UnityPlayer", "paused");
    }

    public void resume() {
        Log.i("UnityPlayer", "resumed");
    }
}
