/*
 * Robolectric tests of the main activity's web view: hardware keys, which go to a custom view,
 * page history or the script, and alert and confirm dialogs, which settle the page's JsResult.
 * press() sends a key's down and up events and returns any script queued on the bridge, null when
 * none is queued.
 */
package webview.bridge;

import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import app.MainActivity;
import app.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Hardware keys and script dialogs in the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class HybridWebViewTest {
    private MainActivity act;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String press(int key) {
        for (int a : new int[] {ACTION_DOWN, ACTION_UP}) act.webView.dispatchKeyEvent(new KeyEvent(a, key));
        return act.bridge.b.e(false);
    }

    @Test
    public void keysGoBackCloseCustomViewOrReachScript() {
        ShadowWebView sw = shadowOf(act.webView);
        sw.setCanGoBack(true);
        boolean[] hidden = {false};
        View video = new View(act);
        // The custom view's callback only sets a flag, so the test can see that the view was told
        // to hide.
        sw.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertNull(press(KEYCODE_BACK));
        assertTrue(hidden[0]);
        // The first Back closes the custom view and detaches it, and does not navigate.
        assertNull(video.getParent());
        assertEquals(0, sw.getGoBackInvocations());
        assertNull(press(KEYCODE_BACK));
        // With no custom view left, Back goes back in history.
        assertEquals(1, sw.getGoBackInvocations());

        act.appView.a.exec("CoreAndroid", "overrideBackbutton", "a", "[true]");
        act.appView.a.exec("CoreAndroid", "overrideButton", "b", "[\"volumeup\", true]");
        act.appView.a.exec("CoreAndroid", "overrideButton", "c", "[\"menu\", true]");
        // Discards the answers to the three override calls, so each press below returns only its
        // event script.
        act.bridge.b.e(false);
        assertEquals("cordova.fireDocumentEvent('backbutton');", press(KEYCODE_BACK));
        // While Back is overridden, the page gets the event and history is left alone.
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals("cordova.fireDocumentEvent('volumeupbutton');", press(KEYCODE_VOLUME_UP));
        for (int a : new int[] {ACTION_DOWN, ACTION_UP}) assertTrue(act.dispatchKeyEvent(new KeyEvent(a, KEYCODE_MENU)));
        assertEquals("cordova.fireDocumentEvent('menubutton');", act.bridge.b.e(false)); // bound: not the panel
        // Because the menu key is bound, the activity's options panel stays closed.
        assertFalse(act.delegate.getPanelState(0).isOpen);
        // Volume down was never bound, so no script is produced.
        assertNull(press(KEYCODE_VOLUME_DOWN));
        act.appView.a.exec("CoreAndroid", "overrideButton", "d", "[\"volumeup\", false]");
        act.bridge.b.e(false);
        assertNull(press(KEYCODE_VOLUME_UP));
        act.appView.a.exec("CoreAndroid", "overrideBackbutton", "e", "[false]");
        sw.setCanGoBack(false);
        // Without the override and with no history, the web view reports Back as not handled.
        assertFalse(act.webView.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_BACK)));
    }

    @Test
    public void alertAndConfirmSettleThePageResult() {
        WebChromeClient cc = shadowOf(act.webView).getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();
        JsResult[] r = new JsResult[4];
        // Results 0 and 1 come from alerts, 2 and 3 from confirms; alert 1 is cancelled, confirm 2
        // gets Cancel and the others get OK.
        for (int i = 0; i < 4; i++) {
            // Only results that end confirmed are expected to land in the list.
            r[i] = new JsResult(confirmed::add);
            if (i < 2) cc.onJsAlert(act.webView, "", "M" + i, r[i]);
            else cc.onJsConfirm(act.webView, "", "M" + i, r[i]);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("M" + i, shadowOf(d).getMessage());
            if (i == 1) d.cancel();
            else d.getButton(i == 2 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the dialog's click and cancel handlers before the next dialog opens.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(r[0], r[3]), confirmed);
        // Cancelling an alert and pressing Cancel on a confirm both settle the result as
        // cancelled.
        assertTrue(shadowOf(r[1]).wasCancelled() && shadowOf(r[2]).wasCancelled());
        assertFalse(shadowOf(r[0]).wasCancelled() || shadowOf(r[3]).wasCancelled());
    }
}
