package tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Tints a drawable with a color filter.
 */
public final class TintDrawableHelper {

    /**
     * Sets the tint's color for {@code state} as a color filter on the drawable, or clears the
     * filter when the tint has no colors.
     */
    public static void tintDrawable(Drawable drawable, TintInfo tint, int[] state) {
        ColorStateList tintList = tint.tintList;
        if (tintList == null) {
            drawable.clearColorFilter();
            return;
        }
        PorterDuff.Mode mode = tint.tintMode != null ? tint.tintMode : PorterDuff.Mode.SRC_IN;
        drawable.setColorFilter(new PorterDuffColorFilter(tintList.getColorForState(state, tintList.getDefaultColor()), mode));
    }
}
