package compat;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import java.util.List;

/**
 * Reads the exit records the system kept for a package (API 30+).
 */
public final class ExitInfoReader {
    public static List<ApplicationExitInfo> getExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 0);
    }
}
