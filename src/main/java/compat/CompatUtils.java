package compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

/**
 * Small helpers shared by the plugin, the VPN connection and the window parts.
 */
public final class CompatUtils {
    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return context.getDrawable(resourceId);
    }
}
