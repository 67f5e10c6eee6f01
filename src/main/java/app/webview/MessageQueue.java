package app.webview;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Script statements waiting for the page. The page polls them; in any mode other than -1 each new
 * message is also pushed with evaluateJavascript.
 */
public final class MessageQueue {
    public final WebView webView;
    private final List<String> pending = new ArrayList<>();
    private int mode = -1;

    public MessageQueue(WebView webView) {
        this.webView = webView;
    }

    /** Queues the result for the page's callback with the id. */
    public void addPluginResult(ImageResult result, String callbackId) {
        addJavaScript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ", "
                + (result.status == 2) + ", " + result.status + ", [" + result.message + "], false);");
    }

    public void addJavaScript(String statement) {
        synchronized (this) {
            this.pending.add(statement);
            if (this.mode == -1) {
                return;
            }
        }
        // Push: the UI thread takes whatever is pending, so nothing runs twice.
        this.webView.post(() -> {
            String js = e(false);
            if (js != null) {
                this.webView.evaluateJavascript(js, null);
            }
        });
    }

    /** Removes and returns all queued statements, one per line; null when none. */
    public synchronized String e(boolean fromOnlineEvent) {
        if (this.pending.isEmpty()) {
            return null;
        }
        String js = String.join("\n", this.pending);
        this.pending.clear();
        return js;
    }

    /** Sets the delivery mode: -1 polling only. */
    public synchronized void g(int mode) {
        this.mode = mode;
    }
}
