/*
 * Exercises the push plugin from registration through message delivery, the banner and dialog
 * screens it opens, and its stored settings. start installs the push service package before
 * building the plugin, because the constructor refuses a device without it. Init gives the sender
 * id and the game object, Push, that the callbacks go to. deliver replays the delivery chain: a
 * broadcast to the app's receiver, then the intent service it queues, polled until it stops
 * itself. The plugin's setters are static, and the last test reads them back from preferences.
 */
package jp.co.melvinor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.unity3d.player.UnityLog;

import java.time.Duration;
import java.util.Arrays;

import jp.co.dalbenia.player.UnityPlayerProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationServicesPluginTest {
    /**
     * Action used for the registration, unregistration and error answers.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private Application app;
    private NotificationServicesPlugin plugin;

    @Before
    public void start() {
        UnityLog.startPlayer();
        app = RuntimeEnvironment.getApplication();
        PackageInfo pushService = new PackageInfo();
        pushService.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(pushService);
        plugin = new NotificationServicesPlugin();
        plugin.Init("123456", "Push");
    }

    @After
    public void end() {
        plugin.Destroy();
    }

    /** The push service's broadcast, delivered as Android would: receiver, then intent service. */
    private void deliver(Intent push) throws InterruptedException {
        // The broadcast is limited to this app's package and carries the package name as its
        // category.
        app.sendBroadcast(push.setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        // Running the main looper delivers the broadcast, and the receiver then queues the intent
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<UnityPluginGCMIntentService> service = Robolectric.buildService(
                UnityPluginGCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        // Runs what the service posted to the main looper before the test checks the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent message(String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", text);
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void registrationAnswersReachTheGameObject() throws Exception {
        plugin.register();
        Intent request = shadowOf(app).getNextStartedService();
        // register asks for registration by a REGISTER service intent carrying the sender id from
        // Init.
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("123456", request.getStringExtra("sender"));
        deliver(new Intent(REGISTRATION).putExtra("registration_id", "reg-1"));

        plugin.setRegisteredOnServer(true);
        // Once marked registered on the server, register starts no request; the second
        // onRegistered(reg-1) in the list below comes from this call.
        plugin.register();
        assertNull(shadowOf(app).getNextStartedService());

        plugin.unregister();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        // The unregistered answer reports the id registered earlier, and the error answer passes
        // its error text on.
        deliver(new Intent(REGISTRATION).putExtra("unregistered", app.getPackageName()));
        deliver(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        assertEquals(Arrays.asList("Push.onRegistered(reg-1)", "Push.onRegistered(reg-1)",
                "Push.onUnregistered(reg-1)", "Push.onError(ACCOUNT_MISSING)"), UnityLog.messages());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void deviceWithoutPushServiceIsRefused() {
        shadowOf(app.getPackageManager()).removePackage("com.google.android.gsf");
        // With the push service package removed, the constructor throws.
        new NotificationServicesPlugin();
    }

    @Test
    public void messageRaisesStatusEntryPopupAndCallbackUnlessDisabled() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // History 2 limits the status entries; the Banner pattern opens BannerActivity with the
        // message text.
        NotificationServicesPlugin.setNotifyHistory(2);
        NotificationServicesPlugin.setNotifyPattern(NotificationServicesPlugin.NotifyPattern.Banner.ordinal());
        deliver(message("Hello"));
        Intent banner = nextActivity();
        assertEquals(BannerActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("Hello", banner.getStringExtra("message"));
        // KeyguardLock is true unless setKeyLockDisable(true) has been called.
        assertTrue(banner.getBooleanExtra("KeyguardLock", false));

        NotificationServicesPlugin.setNotifyPattern(NotificationServicesPlugin.NotifyPattern.Dialog.ordinal());
        NotificationServicesPlugin.setPositiveButton("Open");
        NotificationServicesPlugin.setKeyLockDisable(true);
        deliver(message("Sale"));
        Intent dialog = nextActivity();
        assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("Open", dialog.getStringExtra("PositiveButton"));
        // NegativeButton was never set here, so the dialog gets No.
        assertEquals("No", dialog.getStringExtra("NegativeButton"));
        assertFalse(dialog.getBooleanExtra("KeyguardLock", true));

        NotificationServicesPlugin.setNotifyPattern(NotificationServicesPlugin.NotifyPattern.None.ordinal());
        deliver(message("Third"));
        assertNull(nextActivity());
        // Three messages under a history of 2 leave two status entries, and the None pattern opens
        // no screen.
        assertEquals(2, shadowOf(notifications).size());

        NotificationServicesPlugin.setNotifyDisable(true);
        notifications.cancelAll();
        deliver(message("Quiet"));
        // With notifications disabled, a message raises no status entry and, as the list below
        // shows, no onMessage callback.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(Arrays.asList("Push.onMessage(Hello)", "Push.onMessage(Sale)", "Push.onMessage(Third)"),
                UnityLog.messages());
    }

    private static MotionEvent touch(int action, float y) {
        // A touch at x 10 and the given y, timed at the current uptime.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0);
    }

    @Test
    public void bannerOpensGameOnTouchInsideAndClosesItselfAfterThreeSeconds() {
        Intent shown = new Intent(app, BannerActivity.class).putExtra("message", "Hello").putExtra("KeyguardLock", true);
        BannerActivity banner = Robolectric.buildActivity(BannerActivity.class, shown).setup().get();
        // KeyguardLock true makes the banner show over the lock screen.
        assertTrue((banner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // A touch at y 200 lies outside the banner and isn't consumed. A down and up at y 10 opens
        // the game through the launcher and closes the banner.
        assertFalse(banner.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200)));
        banner.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        banner.onTouchEvent(touch(MotionEvent.ACTION_UP, 10));
        assertEquals(UnityPlayerProxyActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(banner.isFinishing());

        BannerActivity untouched = Robolectric.buildActivity(BannerActivity.class, shown).setup().get();
        // The banner closes itself after about three seconds: it is still open at 2900 ms and
        // finishing by 3100 ms, and without a touch it opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(untouched.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(untouched.isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void dialogPositiveOpensGameAndNegativeOnlyCloses() {
        Intent shown = new Intent(app, DialogActivity.class).putExtra("message", "Sale")
                .putExtra("PositiveButton", "Open").putExtra("NegativeButton", "Later");
        for (int i = 0; i < 2; i++) {
            Activity dialog = Robolectric.buildActivity(DialogActivity.class, shown).setup().get();
            // The buttons sit in the second child of the content layout, negative first and
            // positive second; pass 0 clicks Later and pass 1 clicks Open.
            ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            Button button = (Button) ((ViewGroup) layout.getChildAt(1)).getChildAt(i == 0 ? 0 : 1);
            assertEquals(i == 0 ? "Later" : "Open", button.getText().toString());
            button.performClick();
            assertTrue(dialog.isFinishing());
            Intent opened = nextActivity();
            // Only the positive button starts the launcher; both buttons close the dialog.
            assertEquals(i == 0 ? null : UnityPlayerProxyActivity.class.getName(),
                    opened == null ? null : opened.getComponent().getClassName());
        }
    }

    @Test
    public void settingsAreKeptInThePreferences() {
        // Each setter stores its value in preferences, so the getters read it back through a
        // Context.
        NotificationServicesPlugin.setNotifyDisableVibrate(true);
        NotificationServicesPlugin.setNotifyDisableSound(true);
        NotificationServicesPlugin.setNegativeButton("Later");
        Context context = app.getApplicationContext();
        assertTrue(NotificationServicesPlugin.getNotifyDisableVibrate(context));
        assertTrue(NotificationServicesPlugin.getNotifyDisableSound(context));
        assertEquals("Later", NotificationServicesPlugin.getNegativeButton(context));
        // Values never set read their defaults: 5 for the history and false for notify disable.
        assertEquals(5, NotificationServicesPlugin.getNotifyHistory(context));
        assertFalse(NotificationServicesPlugin.getNotifyDisable(context));
    }
}
