/*
 * Drives the billing proxy's static calls against a Robolectric activity. It checks Setup with and
 * without a registered billing store, the Buy path through the store's buy page, and the answer
 * handed back as an activity result. Setup has to come before Buy, and Destroy undoes Setup. Each
 * test builds UnityPlayerActivityIAB in start. The end method resets both the proxy and the
 * store's paid flag, so the static state does not carry into the next test.
 */
package jp.co.dalbenia.iab.library2.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.unity3d.player.UnityLog;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import servers.Device;
import servers.InAppBillingStore;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyDalbeniaIABTest {
    /**
     * Activity the proxy works in; buyPageAnswer reads the intent-sender requests and started
     * activities recorded on it.
     */
    private UnityPlayerActivityIAB activity;
    private String gameKey;

    @Before
    public void start() throws Exception {
        UnityLog.startPlayer();
        activity = Robolectric.buildActivity(UnityPlayerActivityIAB.class).setup().get();
        gameKey = Device.gameKey();
    }

    @After
    public void end() {
        // Destroy clears the proxy's static state. answerPaid(false) puts the store back to its
        // unpaid answer, which one test changes to paid.
        UnityProxyDalbeniaIAB.Destroy();
        InAppBillingStore.answerPaid(false);
    }

    /**
     * Without this call the proxy finds no billing service for that bind action, which the first
     * test relies on to get Billing Unavailable.
     */
    private static void registerStore() {
        Device.installStore(InAppBillingStore.class, "com.android.vending.billing.InAppBillingService.BIND");
    }

    /** Opens the store's buy page that Buy started and gives back what it answers. */
    private Intent buyPageAnswer(int[] resultCode) {
        // Robolectric records the intent sender that Buy launched instead of running it. 10001 is
        // the request code the tests expect Buy to use.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(10001, request.requestCode);
        // send() turns the request into an ordinary started activity, which is then built and run
        // so its result code and intent can be read.
        request.send();
        Intent page = shadowOf(activity).getNextStartedActivity();
        Activity buyPage = Robolectric.buildActivity(InAppBillingStore.BuyPage.class, page).setup().get();
        // The result code goes out through the one-element array because the method already
        // returns the result intent.
        resultCode[0] = shadowOf(buyPage).getResultCode();
        return shadowOf(buyPage).getResultIntent();
    }

    private static String alert() {
        UnityLog.messages();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withoutStoreSetupFailsAndBuyReportsUnavailable() {
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        // With no store installed, Buy still returns true; the failure shows only as the code 3
        // alert and as no open transaction key.
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
        assertFalse(UnityProxyDalbeniaIAB.UserTransactionKey());
        assertTrue(alert().startsWith("3:Billing Unavailable"));
        assertEquals(Collections.emptyList(), UnityLog.messages());
    }

    @Test
    public void unpaidAnswerThroughActivityClearsKeyAndReportsFailure() {
        registerStore();
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
        assertTrue(UnityProxyDalbeniaIAB.UserTransactionKey());

        int[] resultCode = new int[1];
        Intent answer = buyPageAnswer(resultCode);
        // With the paid flag left false, the buy page answers RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, resultCode[0]);
        // The result goes through the activity, which hands it to the proxy; that closes the
        // transaction and raises the User Canceled alert.
        shadowOf(activity).callOnActivityResult(10001, resultCode[0], answer);
        assertFalse(UnityProxyDalbeniaIAB.UserTransactionKey());
        assertTrue(alert().startsWith("1:User Canceled"));
        assertEquals(Collections.emptyList(), UnityLog.messages());
        // Handing the same answer to the proxy a second time returns false once the transaction is
        // closed.
        assertFalse(UnityProxyDalbeniaIAB.HandleActivityResult(10001, resultCode[0], answer));
    }

    @Test
    public void paidAnswerThatFailsTheSignatureCheckIsNotBought() {
        registerStore();
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        // From here the buy page answers RESULT_OK with a paid answer, which the proxy's signature
        // check against the game key then refuses with -1003.
        InAppBillingStore.answerPaid(true);
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100", "user7"));
        int[] resultCode = new int[1];
        Intent answer = buyPageAnswer(resultCode);
        assertEquals(Activity.RESULT_OK, resultCode[0]);
        // Called directly, HandleActivityResult returns true: the proxy took the answer even
        // though the purchase is not accepted.
        assertTrue(UnityProxyDalbeniaIAB.HandleActivityResult(10001, resultCode[0], answer));
        assertFalse(UnityProxyDalbeniaIAB.UserTransactionKey());
        assertTrue(alert().startsWith("-1003:Purchase signature verification failed"));
        assertEquals(Collections.emptyList(), UnityLog.messages());
    }

    @Test
    public void buyNeedsSetupAndDestroyLetsSetupStartAfresh() {
        registerStore();
        // Before Setup, both Buy and HandleActivityResult return false, even with a null result
        // intent.
        assertFalse(UnityProxyDalbeniaIAB.Buy("gem100"));
        assertFalse(UnityProxyDalbeniaIAB.HandleActivityResult(10001, Activity.RESULT_OK, null));
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        // Destroy after Setup turns in-app billing off, and Buy is refused again until a fresh
        // Setup.
        UnityProxyDalbeniaIAB.Destroy();
        assertFalse(UnityProxyDalbeniaIAB.IsUseInAppBilling());
        assertFalse(UnityProxyDalbeniaIAB.Buy("gem100"));
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        // After the second Setup, Buy works and a transaction key is open, so Destroy leaves
        // nothing behind that blocks a restart.
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
        assertTrue(UnityProxyDalbeniaIAB.UserTransactionKey());
    }
}
