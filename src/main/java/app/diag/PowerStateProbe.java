/*
 * Reads one PowerManager boolean chosen by kind: 0 is interactive, 1 is device idle mode, and
 * every other value reads power save mode.
 */
package app.diag;

import android.os.PowerManager;

public final class PowerStateProbe implements StateProbe {
    public final int kind;
    public final PowerManager powerManager;

    public PowerStateProbe(PowerManager powerManager, int kind) {
        this.kind = kind;
        this.powerManager = powerManager;
    }

    @Override // app.diag.StateProbe
    public final boolean isEnabled() {
        switch (this.kind) {
            case 0:
                return this.powerManager.isInteractive();
            case 1:
                return this.powerManager.isDeviceIdleMode();
            // PowerMonitor passes 2 for this branch.
            default:
                return this.powerManager.isPowerSaveMode();
        }
    }
}
