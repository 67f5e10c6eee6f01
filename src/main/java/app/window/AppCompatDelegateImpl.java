package app.window;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.shell.R;

import theme.ThemedContext;

/**
 * Window helper of an activity: shows the options panel on the MENU key, closes it on BACK, and
 * follows power save mode with the night mode while the activity is started.
 */
public class AppCompatDelegateImpl {

    /** State of one panel: its decor (null until first shown) and whether it is shown. */
    public static final class PanelState {
        public final int featureId;
        public AppCompatDecorLayout decor;
        public boolean isOpen;

        public PanelState(int featureId) {
            this.featureId = featureId;
        }
    }

    /** The activity. */
    public final Context context;

    private final Activity activity;

    private final NightModeHolder nightModeHolder;

    private final SparseArray<PanelState> panels = new SparseArray<>();

    public AppCompatDelegateImpl(Activity activity) {
        this.activity = activity;
        this.context = activity;
        this.nightModeHolder = new NightModeHolder(this);
    }

    /**
     * MENU toggles the options panel on key-up. BACK closes an open panel; its key-down is
     * consumed too so the activity does not also handle it. Other keys are not consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        PanelState state = getPanelState(Window.FEATURE_OPTIONS_PANEL);
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (up) {
                    if (state.isOpen) {
                        closePanel(state, false);
                    } else {
                        openPanel(state);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (!state.isOpen) {
                    return false;
                }
                if (up) {
                    closePanel(state, true);
                }
                return true;
            default:
                return false;
        }
    }

    /** Returns the state of the panel, creating it on first use. */
    public PanelState getPanelState(int featureId) {
        PanelState state = panels.get(featureId);
        if (state == null) {
            state = new PanelState(featureId);
            panels.put(featureId, state);
        }
        return state;
    }

    /**
     * Removes the panel's decor from the window if shown. With {@code discard} the decor is also
     * dropped, so the next open builds a new one.
     */
    public void closePanel(PanelState state, boolean discard) {
        if (state.isOpen) {
            activity.getWindowManager().removeView(state.decor);
            state.isOpen = false;
        }
        if (discard) {
            state.decor = null;
        }
    }

    /**
     * Shows the panel at the bottom, in a window of its own over the activity's. The window is
     * touch-modal, so touches outside it reach the decor with outside coordinates.
     */
    private void openPanel(PanelState state) {
        if (state.decor == null) {
            state.decor = new AppCompatDecorLayout(this, new ThemedContext(activity, android.R.style.Theme_Material_Light_Panel));
            state.decor.setBackgroundResource(R.drawable.panel_background);
            // Focus lets the decor receive key events, which it hands to this delegate first.
            state.decor.setFocusableInTouchMode(true);
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG, 0,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        activity.getWindowManager().addView(state.decor, params);
        state.decor.requestFocus();
        state.isOpen = true;
    }

    public void onStart() {
        nightModeHolder.registerReceiver();
        nightModeHolder.onBroadcast(); // power save may have changed while stopped
    }

    public void onStop() {
        nightModeHolder.unregisterReceiver();
    }
}
