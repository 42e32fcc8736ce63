/*
 * Checks that WebViewPlugin, after Init with game object "Browser" and LoadURL, shows its WebView
 * as the last child of the content view and loads the URL there. It also checks that page start,
 * finish, error and the page's "Unity" JavaScript call reach that game object in order, as read
 * back through UnityLog.
 */
package net.talveren.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityLog;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewPluginTest {

    @Test
    public void pageEventsAndThePageCallReachTheGameObject() throws Exception {
        Activity activity = UnityLog.startPlayer();
        WebViewPlugin plugin = new WebViewPlugin();
        plugin.Init("Browser");
        plugin.LoadURL("http://game.test/news");
        // The messages logged so far are read and discarded here, so the final list holds only
        // those from the callbacks below.
        UnityLog.messages();

        ViewGroup content = activity.findViewById(android.R.id.content);
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("http://game.test/news", shadowOf(view).getLastLoadedUrl());

        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, "http://game.test/news", null);
        client.onPageFinished(view, "http://game.test/news");
        // ERROR_HOST_LOOKUP is -2, and the plugin forwards that code as the message.
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "http://game.test/news");
        Object page = shadowOf(view).getJavascriptInterface("Unity");
        // The call is made by reflection through call(String), as page JavaScript would call it.
        page.getClass().getMethod("call", String.class).invoke(page, "close");

        assertEquals(Arrays.asList(
                "Browser.CallPageStarted(http://game.test/news)",
                "Browser.CallPageFinished(http://game.test/news)",
                "Browser.CallReceivedError(-2)",
                "Browser.Call(close)"), UnityLog.messages());
    }
}
