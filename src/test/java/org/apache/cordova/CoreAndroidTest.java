/*
 * Runs four CoreAndroid actions through the started activity's plugin manager. It checks their
 * effects on the web view and the spinner, and that each call queued one answer.
 */
package org.apache.cordova;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.MainActivity;
import app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The page's web view actions. */
@RunWith(RobolectricTestRunner.class)
public class CoreAndroidTest {
    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void actionsHideSpinnerAndActOnTheWebView() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView sw = shadowOf(act.webView);
        // canGoBack is set first so backHistory has a page to return to and calls goBack once.
        sw.setCanGoBack(true);
        assertEquals(View.VISIBLE, act.spinner.getVisibility());
        for (String a : new String[] {"show", "clearCache", "clearHistory", "backHistory"}) {
            act.appView.a.exec("CoreAndroid", a, a, "[]");
        }
        // The looper is drained so any work the actions posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, act.spinner.getVisibility());
        assertTrue(sw.wasClearCacheCalled());
        assertTrue(sw.wasClearHistoryCalled());
        assertEquals(1, sw.getGoBackInvocations());
        assertEquals(4, act.bridge.b.e(false).split("\n").length);
    }
}
