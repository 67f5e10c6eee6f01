/*
 * Prepares the app's on-disk storage by asking Dpncore to run a backend storage action, and
 * remembers the outcome in two static fields. prepareStorage chooses a reset when a marker file
 * exists and a normal prepare otherwise. runStorageAction runs that work under a file lock.
 * mapStorageError turns two known database messages into a stored JSON error code. A null result
 * means success; any other string is a JSON error body.
 */
package app.diag;

import android.content.Context;

import dpncore.Dpncore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

import org.json.JSONObject;

public abstract class LocalStorage {
    /**
     * Set true only by a successful prepareStorage; while it is set, prepareStorage returns null
     * at once.
     */
    public static boolean blocked;
    /**
     * Holds the last error JSON; once non-null, prepareStorage returns it without trying again.
     */
    public static String errorCode;

    public static synchronized String mapStorageError(String message) {
        // Messages containing neither phrase pass through unchanged; a null message throws
        // NullPointerException.
        boolean readOnly = message.contains("attempt to write a readonly database");
        boolean keyMissing =
                message.contains("database encryption key is missing");
        if (!readOnly && !keyMissing) return message;
        blocked = false;
        return errorCode = errorJson(
                message.contains("key is missing")
                        ? "LOCAL_STORAGE_KEY_MISSING"
                        : "LOCAL_STORAGE_READ_ONLY");
    }

    public static File getStorageDir(Context context) {
        return new File(context.getNoBackupFilesDir(), "dpn");
    }

    public static File getResetMarker(Context context) {
        return new File(context.getNoBackupFilesDir(),
                "dpn-storage-reset.pending");
    }

    /**
     * The code is inserted unescaped, so it must not contain quotes or backslashes if the JSON is
     * to stay valid.
     */
    public static String errorJson(String code) {
        return "{\"error\":true,\"message\":\"" + code
                + "\",\"data\":{\"code\":\"" + code + "\"}}";
    }

    public static synchronized boolean isBlocked() {
        return blocked;
    }

    public static synchronized String prepareStorage(Context context) {
        if (blocked) return null;
        String existing = errorCode;
        if (existing != null) return existing;

        boolean reset = getResetMarker(context).isFile();
        String result = runStorageAction(context,
                reset ? "ResetAndroidStorage" : "PrepareAndroidStorage");
        errorCode = result;
        blocked = result == null;
        return result;
    }

    public static String runStorageAction(Context context, String action) {
        File lockFile = new File(context.getNoBackupFilesDir(),
                "dpn-storage.lock");
        // The file lock keeps storage preparation from running twice at once.
        try (RandomAccessFile file = new RandomAccessFile(lockFile, "rw");
             FileLock ignored = file.getChannel().lock()) {
            // The marker is checked again under the lock, so if another holder already finished
            // the reset and deleted it, this call returns success without repeating the reset.
            if (action.equals("ResetAndroidStorage")
                    && !getResetMarker(context).isFile())
                return null;
            JSONObject input = new JSONObject();
            input.put("legacy", context.getCacheDir().getAbsolutePath());
            input.put("target", getStorageDir(context).getAbsolutePath());
            String result = Dpncore.backendAction(action, input.toString());
            JSONObject json = new JSONObject(result);
            // A reply without an "error" field counts as an error, so only an explicit false lets
            // the action continue.
            if (json.optBoolean("error", true)) return result;
            File marker = getResetMarker(context);
            // A successful reset still fails here if the marker exists but cannot be deleted,
            // because a kept marker would make a later prepareStorage choose the reset again.
            if (action.equals("ResetAndroidStorage") && marker.exists()
                    && !marker.delete())
                return errorJson("LOCAL_STORAGE_RESET_FAILED");
            return null;
        } catch (Exception e) {
            // Any exception, whether from locking, building the input or parsing the backend
            // reply, maps to this one code.
            return errorJson("LOCAL_STORAGE_MIGRATION_FAILED");
        }
    }
}
