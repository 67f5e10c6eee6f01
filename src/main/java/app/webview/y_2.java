package app.webview;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * The web view object: plugin manager, engine, full-screen custom view and the key codes the page
 * handles itself.
 */
public class y_2 implements u_2 {
    public PluginManager a;
    public SystemWebViewEngine b;
    /** Custom full-screen view shown over the web view, or null. */
    public View l;
    /** Key codes whose presses become document events for the page. */
    public Set<Integer> n = new HashSet<>();

    /** Hides the custom view. */
    public void b() {
        this.b.a.chromeClient.onHideCustomView();
    }

    /** Queues a document event for the page. */
    public void e(String event) {
        this.b.bridge.b.addJavaScript("cordova.fireDocumentEvent('" + event + "');");
    }
}
