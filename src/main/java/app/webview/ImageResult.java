package app.webview;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A plugin result: its status (2 OK, 7 IO error, 10 error) and its value written as a
 * JavaScript expression.
 */
public final class ImageResult {
    public final int status;
    public final String message;

    public ImageResult(int status, String message) {
        this.status = status;
        this.message = JSONObject.quote(message);
    }

    public ImageResult(int status, int message) {
        this.status = status;
        this.message = Integer.toString(message);
    }

    public ImageResult(int status, JSONObject message) {
        this.status = status;
        this.message = message.toString();
    }

    /** Binary data: a binary string, or else an array buffer decoded from Base64 by the page. */
    public ImageResult(byte[] data, boolean binaryString) {
        this.status = 2;
        this.message = binaryString
                ? JSONObject.quote(new String(data, StandardCharsets.ISO_8859_1))
                : "cordova.base64ToArrayBuffer(\"" + Base64.encodeToString(data, Base64.NO_WRAP) + "\")";
    }
}
