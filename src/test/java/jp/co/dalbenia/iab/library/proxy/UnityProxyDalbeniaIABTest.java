/*
 * Drives UnityProxyDalbeniaIAB under Robolectric, using the test's Device and MarketBillingStore
 * helpers. Each test starts the engine activity and the IAB activity, installs the market service
 * if the test needs it, then steps the billing flow by hand. Pending service starts are run as
 * BillingService commands, the buy page is opened from the recorded intent sender, and the
 * messages the game received are read back. After each test the proxy is destroyed and the store
 * is reset to unpaid answers, so no state carries into the next test.
 */
package jp.co.dalbenia.iab.library.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.unity3d.player.UnityLog;

import java.util.Collections;

import jp.co.dalbenia.iab.library.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servers.Device;
import servers.MarketBillingStore;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyDalbeniaIABTest {
    /**
     * The toast text shown while a restore runs; the restore test compares against it.
     */
    private static final String RESTORING = "購入済み履歴をリストアしています。";
    private Application app;
    private UnityPlayerActivityIAB activity;
    private String gameKey;

    @Before
    public void start() throws Exception {
        UnityLog.startPlayer();
        activity = Robolectric.buildActivity(UnityPlayerActivityIAB.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        gameKey = Device.gameKey();
    }

    @After
    public void end() {
        // Destroy runs first, so a billing connection bound in one test is released before the
        // next begins.
        UnityProxyDalbeniaIAB.Destroy();
        MarketBillingStore.answerPaid(false);
    }

    private void setupWithMarket() {
        // Registers the store under the bind action so Setup can bind it; without this, Setup
        // finds no market.
        Device.installStore(MarketBillingStore.class, "com.android.vending.billing.MarketBillingService.BIND");
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        // Idles the main looper so the work Setup posted has run before the test goes on.
        UnityLog.messages();
    }

    /** Delivers the market's broadcasts until none is left, running BillingService as Android would
     *  (the market's own bind requests are passed over). */
    private void deliverMarketAnswers() {
        UnityLog.messages();
        // Each pass idles the main looper again, so broadcasts caused by one command can queue
        // further service starts before the next one is read.
        for (Intent command; (command = shadowOf(app).getNextStartedService()) != null; UnityLog.messages()) {
            // Intents without an explicit component are skipped; only explicit BillingService
            // starts are run, with no flags and start ID 1.
            if (command.getComponent() != null) {
                Robolectric.buildService(BillingService.class, command).create().startCommand(0, 1);
            }
        }
    }

    /** Opens the market's buy page that Buy asked for. */
    private Intent openBuyPage() {
        // Firing the pending intent that Buy stored is what launches the buy page.
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Runs the buy page through its create, start and resume steps.
        Robolectric.buildActivity(MarketBillingStore.BuyPage.class, page).setup();
        return page;
    }

    @Test
    public void withoutMarketSetupShowsCannotConnect() {
        // No store is installed here, so Setup cannot connect: it shows the alert and Buy refuses.
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        assertEquals("Android Marketに接続できません。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(UnityProxyDalbeniaIAB.Buy("gem100"));
    }

    @Test
    public void setupRestoresOnceUntilARestoreSucceeds() {
        // The first Setup shows the restore toast, and an explicit restore before any answer
        // arrives shows it again.
        setupWithMarket();
        assertEquals(RESTORING, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        UnityProxyDalbeniaIAB.RestoreTransactions();
        UnityLog.messages();
        assertEquals(RESTORING, ShadowToast.getTextOfLatestToast());

        // Once the market has answered, the restore counts as done, so neither RestoreTransactions
        // nor a fresh Setup after Destroy shows the toast.
        deliverMarketAnswers();
        ShadowToast.reset();
        UnityProxyDalbeniaIAB.RestoreTransactions();
        UnityProxyDalbeniaIAB.Destroy();
        UnityProxyDalbeniaIAB.Setup(gameKey, "Shop");
        UnityLog.messages();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidAnswerIsACancelAndAnErrorClearsTheKey() {
        setupWithMarket();
        // A successful Buy leaves UserTransactionKey true.
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
        assertTrue(UnityProxyDalbeniaIAB.UserTransactionKey());
        assertEquals("gem100", openBuyPage().getStringExtra("itemId"));
        deliverMarketAnswers();
        // With unpaid answers delivered, the key is still set after the purchase ends.
        assertTrue(UnityProxyDalbeniaIAB.UserTransactionKey());

        assertTrue(UnityProxyDalbeniaIAB.Buy("gem500", "subs", "user7"));
        shadowOf(activity).getLastIntentSenderRequest().send();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // The third argument reaches the buy page as its payload extra.
        assertEquals("user7", page.getStringExtra("payload"));
        // Response code 6 for this request's ID is broadcast straight to the app's package,
        // without going through the buy page.
        app.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(app.getPackageName())
                .putExtra("request_id", page.getLongExtra("requestId", 0)).putExtra("response_code", 6));
        deliverMarketAnswers();
        assertFalse(UnityProxyDalbeniaIAB.UserTransactionKey());
        // After that answer the key is cleared and the game has received no message.
        assertEquals(Collections.emptyList(), UnityLog.messages());
    }

    @Test
    public void paidPurchaseThatFailsTheSignatureCheckIsDropped() {
        setupWithMarket();
        // This delivery finishes the restore started by Setup before paid answers are turned on.
        deliverMarketAnswers();
        MarketBillingStore.answerPaid(true);
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
        openBuyPage();
        // After the paid answer is delivered, the key is still set and the game has received no
        // message.
        deliverMarketAnswers();
        assertTrue(UnityProxyDalbeniaIAB.UserTransactionKey());
        assertEquals(Collections.emptyList(), UnityLog.messages());
    }

    @Test
    public void buyNeedsSetupAndDestroyUnbinds() {
        // Before Setup, both forms of Buy refuse.
        assertFalse(UnityProxyDalbeniaIAB.Buy("gem100"));
        assertFalse(UnityProxyDalbeniaIAB.Buy("gem100", "inapp", ""));
        setupWithMarket();
        UnityProxyDalbeniaIAB.Destroy();
        // Destroy unbinds exactly one service connection, and Buy refuses again afterwards.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(UnityProxyDalbeniaIAB.Buy("gem100"));
        setupWithMarket();
        // A second Setup after Destroy makes Buy work again.
        assertTrue(UnityProxyDalbeniaIAB.Buy("gem100"));
    }
}
