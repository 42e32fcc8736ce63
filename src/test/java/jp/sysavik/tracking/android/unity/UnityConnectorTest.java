/*
 * Runs UnityConnector under Robolectric with a tracking server and a Unity player activity, both
 * created afresh before each test, and a fixed IMEI on the shadow telephony service. The tests
 * check four things. First, how init picks the device id type and whether it is hashed. Second,
 * that track posts a launch and opens a browser only on the first launch or when metadata forces
 * it. Third, which paths events and course calls post to. Fourth, how the browser URL encodes the
 * access code.
 */
package jp.sysavik.tracking.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityLog;

import java.util.ArrayList;
import java.util.List;

import jp.sysavik.tracking.android.code.MetaData;
import jp.sysavik.tracking.android.utils.Crypto;
import jp.sysavik.tracking.android.utils.MetaDataProxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class UnityConnectorTest {
    private Activity activity;
    private TrackingServer server;

    @Before
    public void start() throws Exception {
        server = TrackingServer.start();
        activity = UnityLog.startPlayer();
        // A fixed IMEI lets the imei cases compare the exact value.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
    }

    /** The browser pages opened until the launch request reached the server. */
    private List<String> browsersOpened() {
        List<String> urls = new ArrayList<String>();
        // Each getNextStartedActivity call removes one activity from the shadow's queue, so a
        // later call sees only activities started since the last drain.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Only VIEW intents count as browser pages; other started activities are skipped.
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                urls.add(intent.getDataString());
            }
        }
        return urls;
    }

    @Test
    public void deviceIdFollowsTypeAndHashSetByInit() {
        UnityConnector.init(activity, "uuid", "false");
        String uuid = UnityConnector.getDeviceId(activity);
        // The uuid must stay the same across calls, so it is kept rather than regenerated.
        assertEquals(uuid, UnityConnector.getDeviceId(activity));
        // 36 characters is a UUID string with hyphens: 8-4-4-4-12.
        assertEquals(36, uuid.length());
        // Type and hash flag are matched regardless of case, so "TRUE" turns hashing on.
        UnityConnector.init(activity, "UUID", "TRUE");
        assertEquals(Crypto.encryptMd5(uuid), UnityConnector.getDeviceId(activity));

        // "no" leaves the IMEI unhashed.
        UnityConnector.init(activity, "imei", "no");
        assertEquals("356938035643809", UnityConnector.getDeviceId(activity));
        // An unrecognised type falls back to the IMEI, here hashed.
        UnityConnector.init(activity, "unknown", "true");
        assertEquals(Crypto.encryptMd5("356938035643809"), UnityConnector.getDeviceId(activity));
        // The hash outputs are lowercase hex: 32 characters for MD5 and 40 for SHA-1.
        assertEquals("cfcd208495d565ef66e7dff9f98764da", Crypto.encryptMd5("0"));
        assertEquals("b6589fc6ab0dc82cf12099d1c2d40ab994e8410c", Crypto.encryptSha("0"));
    }

    @Test
    public void trackSendsLaunchAndOpensBrowserOnFirstLaunchOnly() throws Exception {
        UnityConnector.init(activity, "imei", "false");
        UnityConnector.track(activity, "AC001", null);
        // The prefix ac=AC00 matches both AC001 and AC002, so the same pattern serves all three
        // launches.
        String launch = server.take("POST /track ac=AC00");
        assertTrue(launch, launch.contains("ac=AC001&did=356938035643809&pkg=jp.co.dalbenia.player"));
        List<String> opened = browsersOpened();
        assertEquals(1, opened.size());
        assertTrue(opened.get(0).startsWith("http://log.tracking.example/browser?ac=AC001&did=356938035643809"));

        // A repeat launch still posts but opens no browser, because the earlier drain left nothing
        // new.
        UnityConnector.track(activity, "AC001", null);
        assertTrue(server.take("POST /track ac=AC00") != null);
        assertEquals(0, browsersOpened().size());

        // With openBrowserByForce set, even a repeat launch opens the browser, here for a new
        // access code.
        MetaDataProxy.putBoolean(activity, MetaData.openBrowserByForce, true);
        UnityConnector.track(activity, "AC002", null);
        assertEquals(1, browsersOpened().size());
        assertTrue(server.take("POST /track ac=AC00").contains("ac=AC002"));
    }

    @Test
    public void eventsAndCoursesReachTheServerWithCodeAndMember() throws Exception {
        UnityConnector.event(activity, "AC001", "tutorial");
        // endsWith shows the event name comes last, and the member comes after it only when one is
        // given.
        assertTrue(server.take("POST /event").endsWith("&event=tutorial"));
        UnityConnector.event(activity, "AC001", "buy", "m7");
        assertTrue(server.take("POST /event").endsWith("&event=buy&member=m7"));
        UnityConnector.addCourse(activity, "AC001", "gold", "m7");
        assertTrue(server.take("POST /course/add").endsWith("&course=gold&member=m7"));
        UnityConnector.changeCourse(activity, "AC001", "silver", "m7");
        assertTrue(server.take("POST /course/change").endsWith("&course=silver&member=m7"));
        UnityConnector.removeCourse(activity, "AC001", "silver", "m7");
        assertTrue(server.take("POST /course/remove").endsWith("&course=silver&member=m7"));
    }

    @Test
    public void browserUrlCarriesTheAccessCode() {
        String url = UnityConnector.getBrowserUrl(activity, "AC 9");
        // The space in "AC 9" is form-encoded as "+".
        assertTrue(url, url.startsWith("http://log.tracking.example/browser?ac=AC+9&did="));
        // The package parameter only has to appear somewhere after the device id.
        assertNotEquals(-1, url.indexOf("&pkg=jp.co.dalbenia.player"));
    }
}
