package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.vpn.ImageHelper;

/**
 * ImageView that reads srcCompat, tint and tintMode from its layout attributes.
 */
public class TintImageView extends ImageView {

    public final ImageHelper helper;

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new ImageHelper(this);
        helper.applyAttributes(attrs, 0);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // The ImageView constructor can get here before helper is set.
        if (helper != null) {
            helper.applyTint();
        }
    }
}
