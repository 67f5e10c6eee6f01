package widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/**
 * Image tint setters. The platform ImageView tints its drawable itself on every API level the
 * app runs on (minSdk 24), so these hand the tint to it.
 */
public final class ImageViewCompat {

    public static void setImageTintList(ImageView view, ColorStateList tintList) {
        view.setImageTintList(tintList);
    }

    public static void setImageTintMode(ImageView view, PorterDuff.Mode mode) {
        view.setImageTintMode(mode);
    }
}
