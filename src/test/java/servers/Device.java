package servers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.util.Base64;

import java.security.KeyPairGenerator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Installs a store stand-in on the device, as the store's package would be. */
public final class Device {
    private Device() {
    }

    /** A public key of the game's own (base64), as the game passes it to the billing Setup. */
    public static String gameKey() throws Exception {
        return Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(),
                Base64.NO_WRAP);
    }

    public static void installStore(Class<? extends Service> store, String bindAction) {
        ComponentName name = new ComponentName("com.android.vending", store.getName());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(name, new IntentFilter(bindAction));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                Robolectric.setupService(store).onBind(null));
    }
}
