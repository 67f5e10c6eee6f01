/*
 * Pairs a callback id with the message queue so a plugin can answer one script call with text,
 * JSON or an error; each answer becomes an ImageResult queued for the page.
 */
package app.callback;

import org.json.JSONObject;

import app.webview.ImageResult;
import app.webview.MessageQueue;

/**
 * Answers one script call: every result is queued for the page under the call's id.
 */
public class ResultCallback {
    public final String callbackId;
    public final MessageQueue queue;

    public ResultCallback(String callbackId, MessageQueue queue) {
        this.callbackId = callbackId;
        this.queue = queue;
    }

    public void onResult(ImageResult result) {
        queue.addPluginResult(result, callbackId);
    }

    public void success(String message) {
        onResult(new ImageResult(2, message));
    }

    public void successJson(JSONObject message) {
        onResult(new ImageResult(2, message));
    }

    public void error(String message) {
        // Status 10 makes the page's callback treat the result as failed.
        onResult(new ImageResult(10, message));
    }
}
