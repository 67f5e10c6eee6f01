/*
 * Handles the page's web view and key actions. Four actions are posted to the UI thread as
 * WebViewAction codes 0 to 3, and the two button overrides add or remove key codes on the web
 * view. Each handled action answers through the callback and returns true, while unknown actions
 * return false.
 */
package org.apache.cordova;

import android.view.KeyEvent;

import app.callback.ResultCallback;
import app.webview.WebViewAction;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Web view actions for the page and the keys it takes over.
 */
public final class CoreAndroid extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, ResultCallback cb) throws JSONException {
        switch (action) {
            case "show":
                return post(0, cb);
            case "clearCache":
                return post(1, cb);
            case "clearHistory":
                return post(2, cb);
            case "backHistory":
                return post(3, cb);
            // Args are [buttonName, bound], e.g. ["menu", true] binds KEYCODE_MENU. An unlisted
            // name answers an error but still returns true, because the action itself was
            // recognized.
            case "overrideButton": {
                int keyCode;
                switch (args.getString(0)) {
                    case "volumeup": keyCode = KeyEvent.KEYCODE_VOLUME_UP; break;
                    case "volumedown": keyCode = KeyEvent.KEYCODE_VOLUME_DOWN; break;
                    case "menu": keyCode = KeyEvent.KEYCODE_MENU; break;
                    case "search": keyCode = KeyEvent.KEYCODE_SEARCH; break;
                    default:
                        cb.error("Unknown button: " + args.getString(0));
                        return true;
                }
                bindKey(keyCode, args.getBoolean(1));
                cb.success("success");
                return true;
            }
            // Args are just [bound]: the back key needs no name lookup.
            case "overrideBackbutton":
                bindKey(KeyEvent.KEYCODE_BACK, args.getBoolean(0));
                cb.success("success");
                return true;
            // False tells the caller this plugin does not handle the action.
            default:
                return false;
        }
    }

    /**
     * Success is sent once the action is handed to the UI thread, without waiting for it, so it
     * does not report the action's outcome.
     */
    private boolean post(int code, ResultCallback cb) {
        this.activity.runOnUiThread(new WebViewAction(this, code));
        cb.success("success");
        return true;
    }

    /** Bound keys become document events for the page instead of their default handling. */
    private void bindKey(int keyCode, boolean bound) {
        if (bound) {
            this.a.n.add(keyCode);
        } else {
            this.a.n.remove(keyCode);
        }
    }
}
