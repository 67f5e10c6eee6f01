package theme;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * A context with its own theme over a base context.
 */
public class ThemedContext extends ContextThemeWrapper {

    public ThemedContext(Context base, int themeRes) {
        super(base, themeRes);
    }
}
