/*
 * Exercises the activity's AppCompat delegate. It covers the options panel opened with the menu
 * key in a window of its own and closed by touches outside or back, and night mode that follows
 * power save only while the activity is started. It also covers receiver registration through
 * NightModeHolder and menu item wrapping by MenuItemWrapperImpl. setUp starts a fresh MainActivity
 * and drains the main looper so the posted startup work is done.
 */
package app.window;

import static android.content.res.Configuration.UI_MODE_NIGHT_MASK;
import static android.content.res.Configuration.UI_MODE_NIGHT_YES;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import app.MainActivity;
import app.TestSupport;
import app.webview.ConnectionReceiver;
import java.lang.reflect.Proxy;
import menu.SupportMenuItem;
import menuwrapper.MenuItemWrapperImpl;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppCompatDelegateImplTest {
    ActivityController<MainActivity> c;
    MainActivity a;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The non-short-circuit & sends the up event even when the down event is not handled, and the
     * result is true only when both were handled.
     */
    boolean press(int key) {
        return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key))
                & a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /**
     * The touch goes to panel 0's decor, and the panel's open state afterwards is returned.
     */
    boolean touch(float x, float y) {
        AppCompatDecorLayout d = a.delegate.getPanelState(0).decor;
        d.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        return a.delegate.getPanelState(0).isOpen;
    }

    @Test
    public void optionsPanelOpensOnMenuClosesOnTouchOutsideAndBack() {
        assertTrue(press(KeyEvent.KEYCODE_MENU));
        idle();
        AppCompatDecorLayout d = a.delegate.getPanelState(0).decor;
        assertTrue(d.isAttachedToWindow());
        assertSame(d, d.getRootView()); // a window of its own
        // The panel is 48 dp tall, so at density 2 its height is 96 pixels.
        assertEquals(Math.round(48 * a.getResources().getDisplayMetrics().density), d.getHeight());
        // The first touch, below and left of the panel, leaves it open, while the second, at (-6,
        // 0), closes it, and the decor leaves the window once the looper runs.
        assertTrue(touch(-5, d.getHeight() + 5));
        assertFalse(touch(-6, 0));
        idle();
        assertFalse(d.isAttachedToWindow());
        press(KeyEvent.KEYCODE_MENU);
        d = a.delegate.getPanelState(0).decor; // the panel's window gets the keys first
        assertTrue(d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                & d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.delegate.getPanelState(0).isOpen);
    }

    int night() {
        return a.getResources().getConfiguration().uiMode & UI_MODE_NIGHT_MASK;
    }

    void powerSave(boolean on) {
        // Setting the flag alone sends nothing, so the change broadcast is sent and the looper
        // drained to deliver it.
        shadowOf(a.getSystemService(PowerManager.class)).setIsPowerSaveMode(on);
        a.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
        idle();
    }

    int ours() {
        int n = 0;
        // Counts the registered receivers of type ConnectionReceiver, the type the night-mode
        // holders register here.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ConnectionReceiver) n++;
        }
        return n;
    }

    @Test
    public void nightModeFollowsPowerSaveWhileStarted() {
        powerSave(true);
        assertEquals(UI_MODE_NIGHT_YES, night());
        powerSave(false);
        assertNotEquals(UI_MODE_NIGHT_YES, night());
        c.stop();
        // After stop no such receiver is left registered, so the power-save change below does not
        // reach the activity until start.
        assertEquals(0, ours());
        powerSave(true);
        assertNotEquals(UI_MODE_NIGHT_YES, night());
        c.start(); // the start applies what changed meanwhile
        assertEquals(UI_MODE_NIGHT_YES, night());
    }

    @Test
    public void registerTwiceKeepsOneEmptyFilterRegistersNothing() {
        NightModeHolder h = new NightModeHolder(a.delegate);
        h.registerReceiver();
        h.registerReceiver();
        // Two ConnectionReceivers are counted after both calls, and the holder with an empty
        // filter below adds none and leaves receiver null.
        assertEquals(2, ours());
        MenuReceiverHolder empty = new NightModeHolder(a.delegate) {
            @Override
            public IntentFilter createIntentFilter() {
                return new IntentFilter();
            }
        };
        empty.registerReceiver();
        assertNull(empty.receiver);
        assertEquals(2, ours());
    }

    @Test
    public void wrapMenuItemWrapsSupportItemsOnce() {
        // The proxy implements SupportMenuItem with just enough behavior. getTitle gives "T" and
        // hashCode gives 7, and every other method returns whether its first argument is the
        // proxy, which makes equals an identity check.
        Object item = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SupportMenuItem.class},
                (p, m, args) -> m.getName().equals("getTitle") ? "T" : m.getName().equals("hashCode") ? 7 : args[0] == p);
        MenuReceiverHolder h = new MenuItemWrapperImpl(a, null);
        MenuItem w = h.wrapMenuItem((MenuItem) item);
        assertTrue(w instanceof MenuItemWrapperImpl);
        // Wrapping the same item again returns the same wrapper, and the wrapper forwards getTitle
        // to the item.
        assertSame(w, h.wrapMenuItem((MenuItem) item));
        assertEquals("T", w.getTitle());
        MenuItem plain = new org.robolectric.fakes.RoboMenuItem();
        // A RoboMenuItem is not a SupportMenuItem, so it comes back unwrapped.
        assertSame(plain, h.wrapMenuItem(plain));
    }
}
