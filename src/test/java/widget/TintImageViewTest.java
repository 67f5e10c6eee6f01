/*
 * Robolectric test that starts StorageResetActivity with a missing-key storage error in place and
 * checks that its icon, read from its layout, has a solid amber SRC_IN tint.
 */
package widget;

import static org.junit.Assert.*;

import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import app.TestSupport;
import app.diag.LocalStorage;
import app.shell.R;
import org.apache.cordova.dpncore.StorageResetActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TintImageViewTest {
    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void storageResetIconIsTintedFromItsLayout() {
        // Set before the activity is built, so its setup finds a storage error already in place.
        LocalStorage.errorCode = LocalStorage.errorJson("LOCAL_STORAGE_KEY_MISSING");
        StorageResetActivity a = Robolectric.buildActivity(StorageResetActivity.class).setup().get();
        TintImageView icon = a.findViewById(R.id.icon);
        Drawable d = icon.getDrawable();
        assertNotNull(d);
        // The filter is compared by value, color and mode together, not as the same object.
        assertEquals(new PorterDuffColorFilter(0xFFFFB300, Mode.SRC_IN), d.getColorFilter());
    }
}
