package androidx.emoji2.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Styled attributes of a view, read from its AttributeSet and theme.
 */
public final class p_2 {

    /** The styled attributes. */
    public final TypedArray b_2;

    public p_2(TypedArray typedArray) {
        this.b_2 = typedArray;
    }

    public static p_2 h(Context context, AttributeSet attrs, int[] styleable, int defStyleAttr) {
        return new p_2(context.obtainStyledAttributes(attrs, styleable, defStyleAttr, 0));
    }

    /** The color state list at {@code index}; a plain color gives a single-color list. */
    public ColorStateList c(int index) {
        return this.b_2.getColorStateList(index);
    }

    /** Recycles the styled attributes; this object must not be used afterwards. */
    public void m() {
        this.b_2.recycle();
    }
}
