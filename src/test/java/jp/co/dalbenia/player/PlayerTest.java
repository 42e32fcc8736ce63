/*
 * Runs the player activities as Android would. It checks the launch tracking call, reboot and
 * restart handling, and the routing of activity results to the billing proxy. The launcher
 * UnityPlayerProxyActivity starts UnityActivity for a result, and gameStartedBy takes that request
 * so the game can be built from it. The game's result code drives the launcher: RESULT_OK makes it
 * start the game again, and RESULT_CANCELED makes it finish.
 */
package jp.co.dalbenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityLog;
import com.unity3d.player.UnityPlayer;


import jp.co.dalbenia.iab.library2.proxy.UnityProxyDalbeniaIAB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import servers.Device;
import servers.InAppBillingStore;
import servers.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** Runs the game that the launcher started for a result, as Android would. */
    private static Intent gameStartedBy(Activity launcher) {
        // Fails the test unless the launcher's next request for a result targets UnityActivity.
        ShadowActivity.IntentForResult started = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(UnityActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    @Test
    public void launcherStartsGameWhichTracksAndRebootStartsItAgain() throws Exception {
        // Started before the launcher so that the game's POST /track at startup finds the server
        // listening.
        TrackingServer server = TrackingServer.start();
        Activity launcher = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        Intent request = gameStartedBy(launcher);
        UnityActivity game = Robolectric.buildActivity(UnityActivity.class, request).setup().get();
        // Building the game makes it UnityPlayer.currentActivity.
        assertSame(game, UnityPlayer.currentActivity);
        assertNotNull(server.take("POST /track"));

        // rebootRequest finishes the game with RESULT_OK, and the launcher stays open so it can
        // start the game again.
        game.rebootRequest();
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        shadowOf(launcher).receiveResult(request, Activity.RESULT_OK, null);
        assertFalse(launcher.isFinishing());

        UnityActivity again = Robolectric.buildActivity(UnityActivity.class, gameStartedBy(launcher)).setup().get();
        // onActivityRestart(true) sets RESULT_OK, even after finish. onActivityRestart(false) sets
        // the result back to RESULT_CANCELED, which the launcher treats as the end.
        again.onActivityRestart(true);
        again.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        again.onActivityRestart(false);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        shadowOf(launcher).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void nativeActivityRebootsAndRestartsTheSameWay() {
        // Built without a launcher intent, the native activity records itself in instance_ and
        // starts with RESULT_CANCELED.
        UnityNativeActivity game = Robolectric.buildActivity(UnityNativeActivity.class).setup().get();
        assertSame(game, UnityNativeActivity.instance_);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
        game.onActivityRestart(true);
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
        game.onActivityRestart(false);
        // rebootRequest sets RESULT_OK again after onActivityRestart(false) cleared it.
        game.rebootRequest();
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    }

    @Test
    public void activityResultsReachTheBillingProxyFirst() throws Exception {
        Device.installStore(InAppBillingStore.class, "com.android.vending.billing.InAppBillingService.BIND");
        org.robolectric.android.controller.ActivityController<UnityActivity> controller =
                Robolectric.buildActivity(UnityActivity.class).setup();
        UnityActivity game = controller.get();
        UnityProxyDalbeniaIAB.Setup(Device.gameKey(), "Shop");
        UnityLog.messages();
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
        // Same buy path as the proxy tests, but the result goes through UnityActivity's
        // onActivityResult; the closed transaction key shows that the proxy received it.
        shadowOf(game).getLastIntentSenderRequest().send();
        Activity buyPage = Robolectric.buildActivity(InAppBillingStore.BuyPage.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(game).callOnActivityResult(10001, shadowOf(buyPage).getResultCode(),
                shadowOf(buyPage).getResultIntent());
        assertFalse(UnityProxyDalbeniaIAB.UserTransactionKey());

        // Destroying the game clears instance_ and turns billing off, so this test needs no
        // Destroy call of its own.
        controller.pause().stop().destroy();
        assertNull(UnityActivity.instance_);
        assertFalse(UnityProxyDalbeniaIAB.IsUseInAppBilling());
    }
}
