/*
 * Content frame for a window's decor. It offers key events to an AppCompatDelegateImpl first and
 * closes the options panel when a press lands outside its bounds.
 */
package app.window;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.widget.ContentFrameLayout;

import compat.CompatUtils;

import theme.ThemedContext;

public final class AppCompatDecorLayout extends ContentFrameLayout {

    public final AppCompatDelegateImpl delegate;

    public AppCompatDecorLayout(AppCompatDelegateImpl delegate, ThemedContext context) {
        super(context, null);
        this.delegate = delegate;
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The delegate sees each key event first, and the default dispatch runs only when the
        // delegate returns false.
        return this.delegate.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // A press more than 5 pixels outside the bounds closes the options panel and consumes the
        // event.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // For example, on a 100x50 view a press at x=106 closes the panel, while a press at
            // x=105 or y=-5 falls through to the normal intercept.
            if (x < -5 || y < -5 || x > (getWidth() + 5) || y > (getHeight() + 5)) {
                this.delegate.closePanel(this.delegate.getPanelState(Window.FEATURE_OPTIONS_PANEL), true);
                return true;
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public final void setBackgroundResource(int resourceId) {
        // Loads the drawable through CompatUtils.getDrawable and sets it as the background.
        setBackgroundDrawable(CompatUtils.getDrawable(getContext(), resourceId));
    }
}
