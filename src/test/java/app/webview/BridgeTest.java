/*
 * Drives the JavaScript bridge of a started MainActivity. The first test gets the secret through
 * the gap_init prompt, calls a plugin with it and polls for the answer. It then checks that a
 * wrong secret is refused and that setNativeToJsBridgeMode switches delivery between the polled
 * queue and evaluated JavaScript. The second test feeds PluginManager.exec a bad service, action,
 * argument and JSON, then reads the four error callbacks from the queue in order.
 */
package app.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import app.MainActivity;
import app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import webview.bridge.JsBridge;

/** The page's bridge: secret, calls, answers and their delivery. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private MainActivity act;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void pageCallsPluginsWithTheSecretAndGetsAnswers() throws Exception {
        ShadowWebView sw = shadowOf(act.webView);
        JsBridge js = (JsBridge) sw.getJavascriptInterface("_cordovaNative");
        JsPromptResult prompt = new JsPromptResult(r -> { });
        // The prompt is answered with the secret as text, and the rest of the test passes that
        // secret on every call.
        assertTrue(sw.getWebChromeClient().onJsPrompt(act.webView, "", "", "gap_init:", prompt));
        assertTrue(prompt.getResult());
        int secret = Integer.parseInt(prompt.getStringResult());

        String got = js.exec(secret, "DPNCore", "CHECKNETWORK", "DPNCore0", "[]");
        String want = "cordova.callbackFromNative(\"DPNCore0\", true, 2, [\"true\"], false);";
        // exec can return null before the answer is ready, so the loop polls the queue every 10 ms
        // for up to five seconds.
        for (long end = System.currentTimeMillis() + 5000; got == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            got = js.retrieveJsMessages(secret, false);
        }
        assertEquals(want, got);

        try {
            // A wrong secret throws IllegalAccessException, and the action never reaches the web
            // view.
            js.exec(secret + 1, "CoreAndroid", "clearCache", "c", "[]");
            fail();
        } catch (IllegalAccessException expected) {
        }
        assertFalse(sw.wasClearCacheCalled());
        act.appView.e("resume");
        // With the wrong secret, retrieve returns null and the mode change has no effect, so the
        // resume event stays queued instead of being evaluated.
        assertNull(js.retrieveJsMessages(secret + 1, false));
        js.setNativeToJsBridgeMode(secret + 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(sw.getLastEvaluatedJavascript());
        assertEquals("cordova.fireDocumentEvent('resume');", js.retrieveJsMessages(secret, false));

        // Mode 1 delivers by evaluating JavaScript on the web view, and mode -1 puts messages back
        // on the polled queue.
        js.setNativeToJsBridgeMode(secret, 1);
        act.appView.e("pause");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cordova.fireDocumentEvent('pause');", sw.getLastEvaluatedJavascript());
        assertNull(js.retrieveJsMessages(secret, false));
        js.setNativeToJsBridgeMode(secret, -1);
        act.appView.e("resume");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cordova.fireDocumentEvent('pause');", sw.getLastEvaluatedJavascript());
        assertEquals("cordova.fireDocumentEvent('resume');", js.retrieveJsMessages(secret, false));
    }

    @Test
    public void queueKeepsOrderAndPluginErrorsAreAnswered() {
        PluginManager pm = act.appView.a;
        MessageQueue q = act.bridge.b;
        // null means the queue is empty, so the four lines read below come from these calls alone.
        assertNull(q.e(false));
        pm.exec("Nope", "show", "a", "[]");
        pm.exec("CoreAndroid", "nope", "b", "[]");
        pm.exec("CoreAndroid", "overrideButton", "c", "[\"home\", true]");
        pm.exec("File", "readAsText", "d", "[");
        String[] got = q.e(false).split("\n");
        assertEquals("cordova.callbackFromNative(\"a\", false, 10, [\"Unknown service: Nope\"], false);", got[0]);
        assertEquals("cordova.callbackFromNative(\"b\", false, 10, [\"Unknown action: nope\"], false);", got[1]);
        assertEquals("cordova.callbackFromNative(\"c\", false, 10, [\"Unknown button: home\"], false);", got[2]);
        assertTrue(got[3].startsWith("cordova.callbackFromNative(\"d\", false, 10, "));
        assertEquals(4, got.length);
        assertNull(q.e(false));
    }
}
