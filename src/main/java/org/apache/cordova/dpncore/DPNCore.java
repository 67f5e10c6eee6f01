package org.apache.cordova.dpncore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Environment;
import android.os.RemoteException;

import dpncore.Dpncore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.dpncore.vpn.VpnTunnelService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResultCallback;
import app.diag.ActionTask;
import app.diag.Diagnostics;
import app.diag.ExitReasonQuery;
import app.diag.LocalStorage;
import app.diag.PendingCall;
import app.diag.PhysicalNetworkMonitor;
import app.diag.PowerMonitor;
import app.diag.ToastTask;
import app.diag.VpnServiceConnection;
import app.vpn.ServiceCallback;
import compat.CompatUtils;

/**
 * The main plugin: runs the page's actions in the background, starts and stops the VPN through
 * the bound tunnel service and passes all other actions to the native core.
 */
public class DPNCore extends CordovaPlugin {
    /** Request code of the VPN consent screen. */
    private static final int VPN_CONSENT_REQUEST = 1;

    /** The bound tunnel service, or null while it is not connected. */
    public ServiceCallback g;

    /** StartVpn calls waiting for the tunnel service to connect. */
    private final List<PendingCall> pending = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private VpnServiceConnection connection;
    /** Set once process_start has been sent: once per process, whatever the activities. */
    public static boolean processStartLogged;

    @Override
    protected void pluginInitialize() {
        Context ctx = activity.getApplicationContext();
        if (!processStartLogged) {
            processStartLogged = true;
            Diagnostics.submit("process_start", new ExitReasonQuery(ctx, System.currentTimeMillis()));
        }
        if (LocalStorage.prepareStorage(ctx) != null) {
            activity.startActivity(new Intent(activity, StorageResetActivity.class));
        } else {
            copyAssets(ctx);
        }
        PowerMonitor.register(ctx);
        PhysicalNetworkMonitor.start(ctx);
        connection = new VpnServiceConnection(this);
        ctx.bindService(new Intent(ctx, VpnTunnelService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /** The activity is destroyed: lets the tunnel service go and ends the action executor. */
    @Override
    public void onDestroy() {
        activity.getApplicationContext().unbindService(connection);
        executor.shutdown();
    }

    /** Copies each data file from the assets when its copy in storage is missing or differs. */
    static void copyAssets(Context ctx) {
        for (String name : PowerMonitor.assetFiles) {
            File target = new File(LocalStorage.getStorageDir(ctx), name);
            try {
                byte[] hash;
                try (InputStream in = ctx.getAssets().open(name)) {
                    hash = PowerMonitor.sha256(in);
                }
                if (target.isFile()) {
                    try (InputStream in = new FileInputStream(target)) {
                        if (Arrays.equals(PowerMonitor.sha256(in), hash)) continue;
                    }
                }
                try (InputStream in = ctx.getAssets().open(name)) {
                    write(in, target);
                }
            } catch (IOException e) {
                CompatUtils.log("DPNCore", "asset copy failed: " + name);
            }
        }
    }

    /** Writes the stream into the file, creating its folder. */
    private static void write(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, ResultCallback cb) {
        executor.execute(new ActionTask(this, action, cb, activity, args));
        return true;
    }

    /** Language tag of the device's first locale, e.g. "en-US". */
    public static String B(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toLanguageTag();
    }

    /** Answers the installed packages as a JSON array of {packageName, label}. */
    public static void E(Context context, ResultCallback cb) throws JSONException {
        PackageManager pm = context.getPackageManager();
        JSONArray packages = new JSONArray();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            JSONObject item = new JSONObject();
            item.put("packageName", info.packageName);
            item.put("label", pm.getApplicationLabel(info.applicationInfo).toString());
            packages.put(item);
        }
        cb.success(packages.toString());
    }

    /** The activity the plugin runs in. */
    public Activity z() {
        return activity;
    }

    /** Logs a tunnel service event; once connected, starts the VPN for the waiting calls. */
    public void I(String reason) {
        Diagnostics.logEvent("activity_service", "reason=" + reason);
        if (!reason.equals("activity_service_connected")) return;
        List<PendingCall> calls;
        ServiceCallback service;
        synchronized (pending) {
            service = g;
            // A null binder connects without a service; the calls keep waiting.
            if (service == null || pending.isEmpty()) return;
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        boolean started;
        try {
            service.start();
            started = true;
        } catch (RemoteException e) {
            CompatUtils.log("DPNCore", "VPN start failed");
            started = false;
        }
        for (PendingCall call : calls) {
            if (started) call.callback.success("success");
            else call.callback.error("execError");
        }
    }

    /** Runs one BACKENDACTION call: args[0] the action, args[1] its JSON payload. */
    public void D(JSONArray args, ResultCallback cb) throws JSONException, IOException, RemoteException {
        String action = args.getString(0);
        String payload = args.optString(1, "{}");
        String storageError = LocalStorage.prepareStorage(activity);
        if (storageError != null) {
            cb.error(storageError);
            activity.startActivity(new Intent(activity, StorageResetActivity.class));
            return;
        }
        switch (action) {
            case "StartVpn": {
                Intent consent = VpnService.prepare(activity);
                if (consent != null) {
                    activity.startActivityForResult(consent, VPN_CONSENT_REQUEST);
                    cb.error(LocalStorage.errorJson("VPN_CONSENT_REQUIRED"));
                    return;
                }
                ServiceCallback service;
                synchronized (pending) {
                    service = g;
                    if (service == null) {
                        pending.add(new PendingCall(cb, true));
                        return;
                    }
                }
                service.start();
                cb.success("success");
                break;
            }
            case "StopVpn": {
                ServiceCallback service;
                List<PendingCall> dropped = new ArrayList<>();
                synchronized (pending) {
                    service = g;
                    // The waiting StartVpn calls fail as a failed start does, also when the service
                    // has just connected and not yet started them.
                    dropped.addAll(pending);
                    pending.clear();
                }
                if (service != null) service.stop();
                for (PendingCall call : dropped) call.callback.error("execError");
                cb.success("success");
                break;
            }
            case "SaveToDownloads": {
                JSONObject file = new JSONObject(payload);
                String name = new File(file.getString("name")).getName(); // kept inside the folder
                byte[] content = file.getString("content").getBytes(StandardCharsets.UTF_8);
                File target = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), name);
                int mode = 1;
                try {
                    write(new ByteArrayInputStream(content), target);
                } catch (IOException e) {
                    // Downloads can't be written (e.g. scoped storage): keep it in the app's folder.
                    File dir = activity.getExternalFilesDir(null);
                    target = new File(dir != null ? dir : activity.getFilesDir(), name);
                    write(new ByteArrayInputStream(content), target);
                    mode = 0;
                }
                activity.runOnUiThread(new ToastTask(this, name, mode));
                cb.success(target.getAbsolutePath());
                break;
            }
            default: {
                String raw = Dpncore.backendAction(action, payload);
                String answer = LocalStorage.mapStorageError(raw);
                if (new JSONObject(answer).optBoolean("error")) cb.error(answer);
                else cb.success(answer);
                // A storage error shows the reset screen at once, as prepareStorage's does.
                if (!answer.equals(raw)) activity.startActivity(new Intent(activity, StorageResetActivity.class));
                break;
            }
        }
    }
}
