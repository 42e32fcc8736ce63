package jp.co.dalbenia.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import servers.TrackingServer;

/**
 * Starts the game under Robolectric (README): the launcher as Android starts it, then the game
 * activity it asks for, with the tracking stand-in running. The Android log, with what the game
 * receives under the tag Unity, goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        TrackingServer server = TrackingServer.start();
        Activity launcher = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        Robolectric.buildActivity(UnityActivity.class,
                shadowOf(launcher).getNextStartedActivityForResult().intent).setup();
        System.out.println("Launch track received: " + server.take("POST /track"));
    }
}
