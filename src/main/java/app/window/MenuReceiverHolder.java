package app.window;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import app.webview.ConnectionReceiver;

import app.diag.ParamMap;

import menu.SupportMenuItem;

import menuwrapper.MenuItemWrapperImpl;

/**
 * Subclasses use either the menu-item wrapping path (Context constructor) or the broadcast path
 * (delegate constructor). The constructor used decides what receiver and owner hold, so only the
 * matching methods may be called.
 */
public abstract class MenuReceiverHolder {

    public abstract void onBroadcast();

    public abstract int getActionCode();

    /**
     * Returns the filter of the broadcasts to register for.
     */
    public abstract IntentFilter createIntentFilter();

    /** The context for wrapped menu items, or the registered receiver. */
    public Object receiver;

    /** The delegate whose context registers the receiver, or the cache of wrapped menu items. */
    public Object owner;

    public MenuReceiverHolder(Context context) {
        receiver = context;
    }

    public MenuReceiverHolder(AppCompatDelegateImpl delegate) {
        owner = delegate;
    }

    /**
     * Wraps a SupportMenuItem in a MenuItemWrapperImpl, caching the wrapper so
     * the same item always gets the same wrapper.
     * Other items are returned unchanged.
     */
    public MenuItem wrapMenuItem(MenuItem item) {
        if (item instanceof SupportMenuItem) {
            SupportMenuItem supportItem = (SupportMenuItem) item;
            MenuItem wrapper;

            // The cache is created on first use. With the Context constructor, owner starts null.
            if (owner == null) {
                owner = new ParamMap();
            }
            wrapper = (MenuItem) ((ParamMap) owner).getOrDefault(supportItem, null);

            // A wrapper is built once per item, so later calls return the same instance.
            if (wrapper == null) {
                wrapper = new MenuItemWrapperImpl((Context) receiver, supportItem);
                ((ParamMap) owner).put(supportItem, wrapper);
            }
            return wrapper;
        }
        return item;
    }

    /**
     * Starts this broadcast receiver.
     * Unregisters any previously registered receiver first, then registers
     * it again with the delegate's context, unless the filter has no actions.
     */
    public void registerReceiver() {
        // Unregistering first keeps the old receiver from staying registered alongside the new
        // one.
        unregisterReceiver();

        IntentFilter filter = createIntentFilter();
        // With no actions, this returns after unregistering, so receiver stays null.
        if (filter.countActions() == 0) {
            return;
        }

        // Always null here because unregisterReceiver cleared it, so each registration uses a
        // fresh receiver.
        if (this.receiver == null) {
            this.receiver = new ConnectionReceiver(1, this);
        }

        ((AppCompatDelegateImpl) owner).context.registerReceiver((ConnectionReceiver) this.receiver, filter);
    }

    /**
     * Stops this broadcast receiver safely.
     * Safe to call even if not currently registered.
     */
    public void unregisterReceiver() {
        ConnectionReceiver handler = (ConnectionReceiver) this.receiver;
        if (handler != null) {
            // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is
            // not registered. It is ignored so the field is still cleared.
            try {
                ((AppCompatDelegateImpl) owner).context.unregisterReceiver(handler);
            } catch (IllegalArgumentException ignored) {
            }
            this.receiver = null;
        }
    }
}
