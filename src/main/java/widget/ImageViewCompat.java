package widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import app.vpn.ImageHelper;

import tint.TintInfo;

/**
 * Image tint setters. A {@link TintImageView} keeps the tint in its helper's {@link TintInfo} and
 * tints its drawable itself; other image views get the platform's tint.
 */
public final class ImageViewCompat {

    public static void setImageTintList(ImageView view, ColorStateList tintList) {
        if (view instanceof TintImageView) {
            ImageHelper helper = ((TintImageView) view).helper;
            tintInfo(helper).tintList = tintList;
            helper.applyTint();
        } else {
            view.setImageTintList(tintList);
        }
    }

    public static void setImageTintMode(ImageView view, PorterDuff.Mode mode) {
        if (view instanceof TintImageView) {
            ImageHelper helper = ((TintImageView) view).helper;
            tintInfo(helper).tintMode = mode;
            helper.applyTint();
        } else {
            view.setImageTintMode(mode);
        }
    }

    /** The helper's tint info, created on first use. */
    private static TintInfo tintInfo(ImageHelper helper) {
        if (helper.extra == null) {
            helper.extra = new TintInfo();
        }
        return (TintInfo) helper.extra;
    }
}
