/*
 * Installs a path listener on the monitor and gives it one initial report based on the current
 * path: a transition or a plain baseline call.
 */
package app.diag;

import app.vpn.NetworkChangeEvent;

public final class StartupPathTask implements Runnable {
            public final PhysicalNetworkMonitor owner;
            public final NetworkChangeEvent callback;
            public final long pathRevision;

            public StartupPathTask(final PhysicalNetworkMonitor owner, final NetworkChangeEvent callback, final long pathRevision) {
                this.owner = owner;
                this.callback = callback;
                this.pathRevision = pathRevision;
            }

            @Override
            public final void run() {
                final long transitionsBefore = owner.transitionCount;
                owner.pathListener = callback;
                owner.reportNetwork();
                // If transitionCount changed during reportNetwork, the task returns without
                // sending anything else.
                if (owner.transitionCount != transitionsBefore) return;
                if (owner.hasUsableAddress) {
                    // pathRevision was captured when the task was made. A different revision means
                    // the path changed in between, so a transition is sent instead of a baseline.
                    if (owner.pathRevision != pathRevision) {
                        owner.pendingAvailable = false;
                        owner.notifyPathTransition(true, true, false, "startup_path_changed");
                    } else {
                        // With the same revision and a usable address, the listener gets a plain
                        // "initial_baseline" call with the current generation.
                        callback.onNetworkChanged(owner.generation, false, true, false, "initial_baseline");
                    }
                } else {
                    // With no usable address, pendingAvailable is set and an "initial_no_path"
                    // transition is sent.
                    owner.pendingAvailable = true;
                    owner.notifyPathTransition(true, false, false, "initial_no_path");
                }
            }
}
