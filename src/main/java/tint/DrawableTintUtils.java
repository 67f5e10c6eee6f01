package tint;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Drawable helpers for tinting.
 */
public final class DrawableTintUtils {

    /**
     * Gives the drawable its own state, so tinting it does not change other drawables loaded from
     * the same resource.
     */
    public static void prepareDrawable(Drawable drawable) {
        drawable.mutate();
    }

    /** Maps a tintMode attribute value to its mode; unknown values give {@code defaultMode}. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        switch (value) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }
}
