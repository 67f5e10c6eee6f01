package app.task;

import app.diag.PhysicalNetworkMonitor;

/**
 * Runs one logging job on the monitor's handler thread. Kind 5 logs a startup STUN event and always
 * gives back the permit its poster took.
 */
public final class MonitorLogTask implements Runnable {
    public final PhysicalNetworkMonitor monitor;
    public final int kind;
    public final String event;

    public MonitorLogTask(PhysicalNetworkMonitor monitor, int kind, String event) {
        this.monitor = monitor;
        this.kind = kind;
        this.event = event;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.kind == 5) {
            try {
                this.monitor.logStartupStun(this.event);
            } finally {
                this.monitor.lookupPermits.release();
            }
        }
    }
}
