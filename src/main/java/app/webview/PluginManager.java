package app.webview;

import app.MainActivity;
import app.callback.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the plugins by service name and runs their actions for the page.
 */
public final class PluginManager {
    public final MainActivity activity;
    public final y_2 webView;
    public final MessageQueue queue;
    private final Map<String, CordovaPlugin> plugins = new HashMap<>();

    public PluginManager(MainActivity activity, y_2 webView, MessageQueue queue) {
        this.activity = activity;
        this.webView = webView;
        this.queue = queue;
    }

    /** Registers and initializes a plugin. */
    public void add(String service, CordovaPlugin plugin) {
        this.plugins.put(service, plugin);
        plugin.initialize(this.activity, this.webView);
    }

    /** Runs an action; its answer goes to the queue under callbackId. */
    public void exec(String service, String action, String callbackId, String args) {
        ResultCallback cb = new ResultCallback(callbackId, this.queue);
        CordovaPlugin plugin = this.plugins.get(service);
        if (plugin == null) {
            cb.error("Unknown service: " + service);
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(args), cb)) {
                cb.error("Unknown action: " + action);
            }
        } catch (JSONException e) {
            cb.error(e.getMessage());
        }
    }

    /** The activity is destroyed: tells each plugin. */
    public void onDestroy() {
        for (CordovaPlugin plugin : this.plugins.values()) plugin.onDestroy();
    }

    /** Posts a message to the activity on the UI thread. */
    public void f(Object data, String id) {
        this.activity.runOnUiThread(() -> this.activity.onMessage(id, data));
    }
}
