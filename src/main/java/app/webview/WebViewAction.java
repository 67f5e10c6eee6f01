/*
 * Runs one WebView operation for the plugin, chosen by the action code: 0 calls f on plugin.a.a
 * with "stop" and "spinner", 1 clears the cache, 2 clears history, and any other value goes back a
 * page.
 */
package app.webview;

import android.webkit.WebView;

import org.apache.cordova.CoreAndroid;

public final class WebViewAction implements Runnable {
    public final int action;
    public final CoreAndroid plugin;

    public WebViewAction(CoreAndroid coreAndroid, int action) {
        this.action = action;
        this.plugin = coreAndroid;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                this.plugin.a.a.f("stop", "spinner");
                return;
            case 1:
                // The true argument also deletes the cache's disk files.
                this.plugin.a.b.a.clearCache(true);
                return;
            case 2:
                this.plugin.a.b.a.clearHistory();
                return;
            default:
                WebView webView = this.plugin.a.b.a;
                // Does nothing when there is no history to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                return;
        }
    }
}
