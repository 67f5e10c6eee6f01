/*
 * Handles the page's file reads. The action picks a read mode (0 data URL, 1 text, 6 array buffer,
 * 7 binary string), and args[0] gives the path. The opened stream and a MIME type guessed from the
 * path go to ImageHelper, which answers through the callback.
 */
package org.apache.cordova.file;

import compat.CompatUtils;

import app.callback.ResultCallback;
import app.vpn.ImageHelper;
import app.webview.ImageResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads a file for the page as text, data URL, array buffer or binary string.
 */
public final class FileUtils extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, ResultCallback cb) throws JSONException {
        int mode;
        String encoding = null;
        switch (action) {
            case "readAsText":
                mode = 1;
                // Only readAsText reads args[1]; if it is missing, JSONException reaches the
                // caller.
                encoding = args.getString(1);
                break;
            case "readAsDataURL":
                mode = 0;
                break;
            case "readAsArrayBuffer":
                mode = 6;
                break;
            case "readAsBinaryString":
                mode = 7;
                break;
            // Unknown actions return false before any args are read.
            default:
                return false;
        }
        String path = args.getString(0);
        // The guess uses only the file name, e.g. "a.png" gives image/png.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        // try-with-resources closes the stream after readStream returns. A missing file answers an
        // error result instead of throwing.
        try (InputStream in = new FileInputStream(path)) {
            new ImageHelper(mode, cb, encoding).readStream(in, mimeType);
        } catch (FileNotFoundException e) {
            // 7 IO error, 1 not found.
            cb.onResult(new ImageResult(7, 1));
        } catch (IOException e) {
            // Only closing can fail here; the result was already sent.
            CompatUtils.log("FileUtils", e.getLocalizedMessage());
        }
        // True even after an error, since the error was already sent through cb.
        return true;
    }
}
