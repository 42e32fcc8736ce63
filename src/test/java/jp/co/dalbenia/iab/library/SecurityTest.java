/*
 * Tests purchase verification with a fresh RSA key pair registered through Security.Setup. Data
 * signed with another key, altered data, an order from another package and a reused nonce must
 * each be rejected or filtered out, while the one valid order is returned with its state.
 */
package jp.co.dalbenia.iab.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    public static String sign(KeyPair key, String data) throws Exception {
        // Signs the UTF-8 bytes with SHA1withRSA and Base64 without line breaks, the form in which
        // the test passes signatures to verifyPurchase.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void onlyDataSignedWithTheAppsKeyForAKnownNonceIsKept() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Security.Setup("jp.co.dalbenia.player", Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        String data = "{\"nonce\":" + Security.generateNonce() + ",\"orders\":[{\"packageName\":\"jp.co.dalbenia.player\","
                + "\"productId\":\"gem100\",\"orderId\":\"o1\",\"purchaseTime\":5,\"purchaseState\":2},"
                + "{\"packageName\":\"other.app\",\"productId\":\"x\",\"purchaseTime\":5,\"purchaseState\":0}]}";

        // Signed by a second key pair that was never registered, so verification returns null.
        assertNull(Security.verifyPurchase(data, sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), data)));
        // The signature covers the original data, so changing one product ID makes the check fail.
        assertNull(Security.verifyPurchase(data.replace("gem100", "gem999"), sign(key, data)));
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(data, sign(key, data));
        // Only one of the two orders carries this app's package name, so the other order is
        // dropped.
        assertEquals(1, purchases.size());
        assertEquals("gem100", purchases.get(0).productId);
        // purchaseState 2 in the JSON comes back as REFUNDED.
        assertEquals(Consts.PurchaseState.REFUNDED, purchases.get(0).purchaseState);
        // The same nonce used a second time is refused, even with a valid signature.
        assertNull("a nonce serves once", Security.verifyPurchase(data, sign(key, data)));
    }
}
