/*
 * Records power-related device state as rate-limited diagnostic events. register stores the
 * application context and subscribes a ScreenStateReceiver to screen and power broadcasts. Each
 * broadcast and each registration outcome calls logPowerSnapshot, which reads PowerManager through
 * StateProbe objects via appendState and passes the text to Diagnostics.logRateLimited, keyed by
 * event name. sha256 is a standalone stream digest helper.
 */
package app.diag;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.dpncore.vpn.VpnTunnelService;

public abstract class PowerMonitor {
    public static final String[] assetFiles = {"dp/app_relocator.yaml.enc", "smart_config/region/cn/config.json", "smart_config/region/cn/direct_domain.db", "smart_config/region/cn/direct_ip.db", "smart_config/rule_group/common.cfg", "smart_config/rule_group/local/cn.cfg", "tp/buildin-rule.json.enc"};
    /**
     * Set by register and read by logPowerSnapshot on broadcast threads; volatile so those readers
     * see the stored context.
     */
    public static volatile Context appContext;
    /**
     * Guarded by the class lock of the synchronized register, and set only after the receiver is
     * registered, so failed attempts can be retried.
     */
    public static boolean registered;

    /**
     * Appends " key=value"; below minSdk it writes, for example, " deviceIdle=unknown
     * deviceIdleReason=unsupported_api", and a probe exception becomes "key=unknown keyException="
     * followed by the class name.
     */
    public static void appendState(StringBuilder sb, String key, int minSdk, StateProbe stateProbe) {
        sb.append(' ');
        sb.append(key);
        sb.append('=');
        if (Build.VERSION.SDK_INT < minSdk) {
            sb.append("unknown ");
            sb.append(key);
            sb.append("Reason=unsupported_api");
            return;
        }
        try {
            sb.append(stateProbe.isEnabled());
        } catch (RuntimeException e) {
            sb.append("unknown ");
            sb.append(key);
            sb.append("Exception=");
            sb.append(e.getClass().getSimpleName());
        }
    }

    public static void logPowerSnapshot(String event, String detail) {
        String status;
        PowerManager powerManager;
        StringBuilder sb = new StringBuilder();
        Context context = appContext;
        if (context == null) {
            status = "context_missing";
            powerManager = null;
        } else {
            try {
                powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // This reason text is used only if getSystemService returned null; with a live
                // manager it is ignored.
                status = "service_missing";
            } catch (RuntimeException e) {
                status = "exception powerException=".concat(e.getClass().getSimpleName());
                powerManager = null;
            }
        }
        if (powerManager == null) {
            // Without a manager, all four states read unknown and powerSnapshot names the cause.
            sb.append("interactive=unknown deviceIdle=unknown powerSave=unknown batteryOptimizationExempt=unknown powerSnapshot=");
            sb.append(status);
        } else {
            // Probe kinds 0, 1 and 2 select isInteractive, isDeviceIdleMode and isPowerSaveMode,
            // each gated by the API level it needs.
            appendState(sb, "interactive", Build.VERSION_CODES.KITKAT_WATCH, new PowerStateProbe(powerManager, 0));
            appendState(sb, "deviceIdle", Build.VERSION_CODES.M, new PowerStateProbe(powerManager, 1));
            appendState(sb, "powerSave", Build.VERSION_CODES.LOLLIPOP, new PowerStateProbe(powerManager, 2));
            appendState(sb, "batteryOptimizationExempt", Build.VERSION_CODES.M, new BatteryOptimizationProbe(powerManager, context));
        }
        sb.append(" tunnelActive=");
        sb.append(VpnTunnelService.tunnelActive);
        if (detail != null && !detail.isEmpty()) {
            sb.append(' ');
            sb.append(detail);
        }
        // The event name is the rate-limit key, so a snapshot within a second of the previous one
        // with the same name is only counted.
        Diagnostics.logRateLimited(event, sb.toString());
    }

    /**
     * Reads the stream in 8 KB chunks until end of stream and returns the 32-byte digest; the
     * stream is left open for the caller.
     */
    public static byte[] sha256(InputStream inputStream) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        byte[] buffer = new byte[8192];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return digest.digest();
            }
            digest.update(buffer, 0, read);
        }
    }

    /**
     * Returns at once after a success; a null context or null application context logs a snapshot
     * and returns without marking the monitor registered.
     */
    public static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        Context applicationContext = null;
        ScreenStateReceiver receiver = null;
        try {
            if (context != null) {
                applicationContext = context.getApplicationContext();
            }
            if (applicationContext == null) {
                logPowerSnapshot("power_monitor_registration", "result=context_missing");
                return;
            }
            // Stored before registering so that broadcasts arriving right away can build full
            // snapshots.
            appContext = applicationContext;
            receiver = new ScreenStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.USER_PRESENT");
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
            filter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            // RECEIVER_NOT_EXPORTED exists only from API 33. Not exported keeps other apps from
            // delivering to this receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                applicationContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                applicationContext.registerReceiver(receiver, filter);
            }
            registered = true;
        } catch (RuntimeException e) {
            // Undo a possibly half-done registration before reporting the failure
            String cleanup = "";
            if (applicationContext != null && receiver != null) {
                try {
                    applicationContext.unregisterReceiver(receiver);
                } catch (RuntimeException cleanupError) {
                    cleanup = " cleanupException=".concat(cleanupError.getClass().getSimpleName());
                }
            }
            logPowerSnapshot("power_monitor_registration", "result=failed exception=" + e.getClass().getSimpleName() + cleanup);
            return;
        }
        // Logged outside the try, so an error here is not reported as a registration failure.
        logPowerSnapshot("power_monitor_start", "result=registered");
    }
}
