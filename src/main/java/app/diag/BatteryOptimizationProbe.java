/*
 * Reports whether this app's own package is exempt from battery optimizations, as a StateProbe
 * that PowerMonitor reads only on API 23 or later.
 */
package app.diag;

import android.content.Context;
import android.os.PowerManager;

public final class BatteryOptimizationProbe implements StateProbe {
    public final PowerManager powerManager;
    public final Context context;

    public BatteryOptimizationProbe(PowerManager powerManager, Context context) {
        this.powerManager = powerManager;
        this.context = context;
    }

    @Override // app.diag.StateProbe
    public final boolean isEnabled() {
        return this.powerManager.isIgnoringBatteryOptimizations(this.context.getPackageName());
    }
}
