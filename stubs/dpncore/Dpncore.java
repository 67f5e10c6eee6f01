/*
 * Stand-in for the app's native core, which can't be had here. It does: keep the core's settings
 * (HTTPS bypass list, SSL bypass flag, network type) in memory and, once storage is prepared, as
 * plain JSON text in core.db in the target folder beside its key file core.key; move those two
 * files out of the legacy folder; write log lines to android.util.Log; track the tunnel's state
 * and report a STUN "round_start" to the observer at each start. It does not: encrypt anything
 * (the key is random bytes that only have to exist), open a tunnel, move traffic or run STUN.
 */
package dpncore;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The core's entry points: settings, storage, log lines and the tunnel's actions. */
public final class Dpncore {
    private static final String STATE_FILE = "core.db";
    private static final String KEY_FILE = "core.key";
    private static final String READ_ONLY = "attempt to write a readonly database";
    private static final String KEY_MISSING = "database encryption key is missing";

    private static AndroidStartupSTUNObserver observer;
    /** The prepared storage folder; null until PrepareAndroidStorage succeeds. */
    private static File target;
    private static String byPassList = "";
    private static boolean sslByPass;
    private static String networkType;
    private static boolean networkChanged;
    private static boolean tunnelStarted;
    private static int tunnelFd;
    private static long tunnelRuns;
    private static long reconnects;

    private Dpncore() {
    }

    public static synchronized void setStartupSTUNObserver(AndroidStartupSTUNObserver o) {
        observer = o;
    }

    public static synchronized void updateHttpsProxyByPass(String list) {
        save(list, sslByPass, networkType, networkChanged);
    }

    public static synchronized String getHttpsProxyByPassList() {
        return byPassList;
    }

    public static synchronized void enalbeSSLByPass() {
        save(byPassList, true, networkType, networkChanged);
    }

    public static synchronized void disableSSLByPass() {
        save(byPassList, false, networkType, networkChanged);
    }

    public static synchronized boolean getSSLByPassStatus() {
        return sslByPass;
    }

    /** Runs one action; the answer is always a JSON object with a boolean "error". */
    public static String backendAction(String action, String json) {
        AndroidStartupSTUNObserver notify = null;
        long run = 0;
        synchronized (Dpncore.class) {
            try {
                JSONObject in = new JSONObject(json);
                switch (action) {
                    case "LogMessage":
                        Log.i(in.optString("module"), in.optString("message"));
                        break;
                    case "SetNetworkType":
                        save(byPassList, sslByPass, in.getString("type"), in.optBoolean("networkChanged"));
                        break;
                    case "PrepareAndroidStorage":
                    case "ResetAndroidStorage":
                        prepare(new File(in.getString("legacy")), new File(in.getString("target")),
                                action.equals("ResetAndroidStorage"));
                        break;
                    case "StartTunnel":
                        tunnelFd = in.getInt("fd");
                        tunnelStarted = true;
                        run = ++tunnelRuns;
                        notify = observer;
                        break;
                    case "StopTunnel":
                        tunnelStarted = false;
                        break;
                    case "ReconnectTunnel":
                        if (!tunnelStarted) return error("tunnel is not started");
                        reconnects++;
                        break;
                    default:
                        return error("Unknown action: " + action);
                }
            } catch (Exception e) {
                return error(String.valueOf(e.getMessage()));
            }
        }
        // Reported outside the lock, as the core does from its own thread.
        if (notify != null) notify.observeStartupSTUN(run, "round_start", System.currentTimeMillis());
        return "{\"error\":false}";
    }

    private static String error(String message) {
        return "{\"error\":true,\"message\":" + JSONObject.quote(message) + "}";
    }

    /** Makes dir the storage folder: a reset empties it first, a prepare takes the legacy files. */
    private static void prepare(File legacy, File dir, boolean reset) throws Exception {
        File[] old = reset ? dir.listFiles() : null;
        if (old != null) {
            for (File f : old) {
                if (f.isFile() && !f.delete()) throw new IllegalStateException(READ_ONLY);
            }
        }
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException(READ_ONLY);
        File key = new File(dir, KEY_FILE);
        File db = new File(dir, STATE_FILE);
        try {
            for (String name : new String[] {STATE_FILE, KEY_FILE}) {
                File from = new File(legacy, name);
                File to = new File(dir, name);
                if (!reset && from.isFile() && !to.exists()) Files.move(from.toPath(), to.toPath());
            }
            if (!key.isFile()) {
                // Stored state can't be read without its key.
                if (db.isFile()) throw new IllegalStateException(KEY_MISSING);
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                Files.write(key.toPath(), bytes);
            }
        } catch (IOException e) {
            throw new IllegalStateException(READ_ONLY);
        }
        target = dir;
        if (!db.isFile()) {
            // Nothing stored yet: a reset starts empty, a prepare saves what is held in memory.
            if (reset) save("", false, null, false);
            else save(byPassList, sslByPass, networkType, networkChanged);
            return;
        }
        JSONObject s = new JSONObject(new String(Files.readAllBytes(db.toPath()), StandardCharsets.UTF_8));
        byPassList = s.optString("byPassList", "");
        sslByPass = s.optBoolean("sslByPass");
        networkType = s.optString("networkType", null);
        networkChanged = s.optBoolean("networkChanged");
    }

    /** Writes the state to the prepared folder (if any), then keeps it; a failed write keeps nothing. */
    private static void save(String list, boolean ssl, String type, boolean changed) {
        if (target != null) {
            if (!new File(target, KEY_FILE).isFile()) throw new IllegalStateException(KEY_MISSING);
            Map<String, Object> state = new HashMap<>();
            state.put("byPassList", list);
            state.put("sslByPass", ssl);
            if (type != null) state.put("networkType", type);
            state.put("networkChanged", changed);
            try {
                Files.write(new File(target, STATE_FILE).toPath(),
                        new JSONObject(state).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException(READ_ONLY);
            }
        }
        byPassList = list;
        sslByPass = ssl;
        networkType = type;
        networkChanged = changed;
    }
}
