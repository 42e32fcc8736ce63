package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** What the game received, read back from the stand-in player's log. */
public final class UnityLog {
    private UnityLog() {
    }

    public static List<String> messages() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Starts the engine's activity, as the game does before any plug-in call. */
    public static UnityPlayerActivity startPlayer() {
        ShadowLog.clear();
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }
}
