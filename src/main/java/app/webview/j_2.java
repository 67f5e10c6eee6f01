package app.webview;

import compat.CompatUtils;

import java.util.Random;

/**
 * The script bridge: checks the page's secret and runs plugin actions.
 */
public final class j_2 {
    public final PluginManager a;
    public MessageQueue b;
    private final int secret = new Random().nextInt(Integer.MAX_VALUE);

    public j_2(PluginManager manager, MessageQueue queue) {
        this.a = manager;
        this.b = queue;
    }

    /** The secret the page gets through the gap_init: prompt. */
    public int getSecret() {
        return this.secret;
    }

    /** Runs the action and returns the messages pending for the page. */
    public String a(int secret, String service, String action, String callbackId, String args)
            throws IllegalAccessException {
        if (!b(secret, action)) {
            throw new IllegalAccessException("Wrong bridge secret");
        }
        this.a.exec(service, action, callbackId, args);
        return this.b.e(false);
    }

    /** False (and logged) when the secret is wrong. */
    public boolean b(int secret, String action) throws IllegalAccessException {
        if (secret != this.secret) {
            CompatUtils.log("Bridge", "Wrong secret for " + action);
            return false;
        }
        return true;
    }
}
