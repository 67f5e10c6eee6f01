package menu;

import android.view.MenuItem;

/**
 * A menu item that gets wrapped before it is handed out (see MenuReceiverHolder.wrapMenuItem).
 */
public interface SupportMenuItem extends MenuItem {
}
