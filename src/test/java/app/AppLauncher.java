/*
 * Launches MainActivity under Robolectric with native graphics and lets the main looper run its
 * queued work. It then prints the core's diagnostic log lines and renders the window's decor view
 * into a PNG under target.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (run by name: mvn test -Dtest=AppLauncher), prints what the
 * diagnostics sent to the core and writes target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Running the posted main-thread work first lets startup finish before the log is read and
        // the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        for (String line : TestSupport.coreLog()) System.out.println("core log: " + line);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out width and height, so the whole window is
        // captured.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png " + decor.getWidth() + "x" + decor.getHeight());
    }
}
