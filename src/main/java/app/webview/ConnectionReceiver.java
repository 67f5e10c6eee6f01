package app.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.window.MenuReceiverHolder;

/**
 * Broadcast receiver chosen by kind. Kind 1 hands the broadcast to a {@link MenuReceiverHolder}.
 */
public final class ConnectionReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object owner;

    public ConnectionReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.kind == 1) {
            ((MenuReceiverHolder) this.owner).onBroadcast();
        }
    }
}
