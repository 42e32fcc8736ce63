/*
 * Checks IabHelper's purchase signature check with a freshly generated RSA key pair, and checks
 * IabResult's message text. The helper gets the public key Base64-encoded with NO_WRAP, and
 * SecurityTest.sign signs the purchase data with the private key.
 */
package jp.co.dalbenia.iab.library2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import jp.co.dalbenia.iab.library.SecurityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

    @Test
    public void purchaseCheckAcceptsOnlyTheGamesKeyAndResultsDescribeTheirCode() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(),
                Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP));
        String data = "{\"productId\":\"gem100\"}";
        assertTrue(helper.verifyPurchase(data, SecurityTest.sign(key, data)));
        // A trailing space changes the signed data, so the same signature fails; an empty
        // signature fails, and a helper built with an empty key refuses even a correct signature.
        assertFalse(helper.verifyPurchase(data + " ", SecurityTest.sign(key, data)));
        assertFalse(helper.verifyPurchase(data, ""));
        assertFalse(new IabHelper(RuntimeEnvironment.getApplication(), "").verifyPurchase(data, SecurityTest.sign(key, data)));

        // getMessage puts the code before the standard description and adds the given text on a
        // new line. Blank or null text is left out, and a code with no known description, such as
        // 42, reads Unknown.
        assertEquals("7:Item Already Owned\nowned", new IabResult(7, "owned").getMessage());
        assertEquals("-1003:Purchase signature verification failed", new IabResult(-1003, " ").getMessage());
        assertEquals("42:Unknown", new IabResult(42, null).getMessage());
    }
}
