/*
 * Creates the diagnostics executor's worker thread, marked daemon so it does not hold up JVM exit.
 */
package app.diag;

import java.util.concurrent.ThreadFactory;

public final class DiagThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "DPNAndroidDiagnostic");
        thread.setDaemon(true);
        return thread;
    }
}
