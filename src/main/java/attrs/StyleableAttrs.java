package attrs;

import app.shell.R;

/**
 * Styleable attribute arrays of the app's views.
 */
public final class StyleableAttrs {

    /** android:src, srcCompat, tint, tintMode at indices 0 to 3. */
    public static final int[] imageViewAttrs = R.styleable.TintImageView;
}
