package org.apache.cordova;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;

import app.callback.ResultCallback;
import app.webview.y_2;

/**
 * Base of the plugins the page calls by service name.
 */
public abstract class CordovaPlugin {
    /** The web view. */
    public y_2 a;
    public Activity activity;

    /** Called by the plugin manager once, on the UI thread, when the activity creates it. */
    public void initialize(Activity activity, y_2 webView) {
        this.activity = activity;
        this.a = webView;
        pluginInitialize();
    }

    protected void pluginInitialize() {}

    /** Called by the plugin manager when the activity is destroyed. */
    public void onDestroy() {}

    public abstract boolean execute(String action, JSONArray args, ResultCallback cb) throws JSONException;
}
