/*
 * Shows a long toast that confirms a save, with the message as the saved name. Mode 0 shows
 * "Saved: " plus the message. Mode 1 and every other mode show "Saved to Downloads/" plus the
 * message. The toast uses the context returned by core.z().
 */
package app.diag;

import android.widget.Toast;

import org.apache.cordova.dpncore.DPNCore;

public final class ToastTask implements Runnable {
            public final int mode;
            public final DPNCore core;
            public final String message;

            public ToastTask(final DPNCore core, final String message, final int mode) {
                this.mode = mode;
                this.core = core;
                this.message = message;
            }

            @Override
            public final void run() {
                switch (mode) {
                    case 0:
                        Toast.makeText(core.z(), "Saved: " + message, Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(core.z(), "Saved to Downloads/" + message, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(core.z(), "Saved to Downloads/" + message, Toast.LENGTH_LONG).show();
                        break;
                }
            }
}
