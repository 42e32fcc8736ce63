package servers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Installs a store stand-in on the device, as the store's package would be. */
public final class Device {
    private Device() {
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
