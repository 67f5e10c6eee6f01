/*
 * Finds why this app's process exited at or before a given wall-clock time and returns it as
 * key=value text for a diagnostic event, built only when the worker calls get. The result tag
 * tells apart recorded, no_matching_record, unsupported and query_failed.
 */
package app.diag;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;

import java.util.function.Supplier;

import compat.ExitInfoReader;

public final class ExitReasonQuery implements Supplier {
    public final Context context;
    public final long notAfterMs;

    public ExitReasonQuery(Context context, long notAfterMs) {
        this.context = context;
        this.notAfterMs = notAfterMs;
    }

    @Override // java.util.function.Supplier
    public final Object get() {
        // Exit records need API 30; older devices get a fixed tag and no query is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return "result=unsupported";
        }
        try {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            String processName = context.getApplicationInfo().processName;
            if (activityManager != null && processName != null) {
                // First exit record of this process that happened no later than the given time
                for (ApplicationExitInfo exitInfo : ExitInfoReader.getExitReasons(activityManager, context.getPackageName())) {
                    long timestamp = exitInfo.getTimestamp();
                    // Records with a timestamp of zero or less are skipped, and notAfterMs is
                    // compared as epoch milliseconds, the same unit as getTimestamp.
                    if (processName.equals(exitInfo.getProcessName()) && timestamp > 0 && timestamp <= this.notAfterMs) {
                        int reason = exitInfo.getReason();
                        return "result=recorded reason=" + Diagnostics.reasonName(reason) + " reasonCode=" + reason + " exitAtMs=" + timestamp;
                    }
                }
                return "result=no_matching_record";
            }
            // Reached when the activity service or the process name is null, so no exception class
            // is appended.
            return "result=query_failed";
        } catch (RuntimeException e) {
            return "result=query_failed exception=".concat(e.getClass().getSimpleName());
        }
    }
}
