package androidx.activity;

import app.diag.PhysicalNetworkMonitor;

/**
 * Runnable chosen by kind. Kind 8 refreshes the monitor's network report.
 */
public final class d_2 implements Runnable {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.kind == 8) {
            ((PhysicalNetworkMonitor) this.target).reportNetwork();
        }
    }
}
