/*
 * Turns the five screen and power broadcasts that PowerMonitor registers into named power
 * snapshots; for example, SCREEN_OFF becomes a screen_off event. A null intent or any other action
 * logs nothing.
 */
package app.diag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if ("android.intent.action.SCREEN_OFF".equals(action)) {
            // Each event name is its own rate-limit key, so screen_on and screen_off are throttled
            // separately; the empty detail adds no extra text.
            PowerMonitor.logPowerSnapshot("screen_off", "");
            return;
        }
        if ("android.intent.action.SCREEN_ON".equals(action)) {
            PowerMonitor.logPowerSnapshot("screen_on", "");
        } else if ("android.intent.action.USER_PRESENT".equals(action)) {
            PowerMonitor.logPowerSnapshot("user_present", "");
        } else if ("android.os.action.DEVICE_IDLE_MODE_CHANGED".equals(action)) {
            PowerMonitor.logPowerSnapshot("device_idle_changed", "");
        } else if ("android.os.action.POWER_SAVE_MODE_CHANGED".equals(action)) {
            PowerMonitor.logPowerSnapshot("power_save_changed", "");
        }
    }
}
