package tint;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

/**
 * A tint: the colors per drawable state and the blending mode (null means SRC_IN).
 */
public class TintInfo {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
}
