package app.diag;

import app.vpn.NetworkChangeEvent;

/**
 * Installs the path listener and sends it the first path report, unless a transition happens
 * meanwhile.
 */
public final class StartupPathTask implements Runnable {
            public final PhysicalNetworkMonitor owner;
            public final NetworkChangeEvent callback;
            public final long generation;

            public StartupPathTask(final PhysicalNetworkMonitor owner, final NetworkChangeEvent callback, final long generation) {
                this.owner = owner;
                this.callback = callback;
                this.generation = generation;
            }

            @Override
            public final void run() {
                // Taken before reportNetwork. A transition counted during that call ends the task
                // without a baseline.
                final long expectedEvent = owner.transitionCount;
                owner.pathListener = callback;
                owner.reportNetwork();
                if (owner.transitionCount != expectedEvent) return;
                if (owner.hasUsableAddress) {
                    // generation is the pathRevision captured when the task was made. A different
                    // revision means the path changed in between, so a transition is sent instead
                    // of a baseline.
                    if (owner.pathRevision != generation) {
                        owner.pendingAvailable = false;
                        owner.notifyPathTransition(true, true, false, "startup_path_changed");
                    } else {
                        // Passes owner.generation, not the revision held by this task.
                        callback.onNetworkChanged(owner.generation, false, true, false, "initial_baseline");
                    }
                } else {
                    // No usable address: the task reports no path and marks availability as
                    // pending.
                    owner.pendingAvailable = true;
                    owner.notifyPathTransition(true, false, false, "initial_no_path");
                }
            }
}
