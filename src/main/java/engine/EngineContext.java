package engine;

import app.webview.u_2;

/**
 * What the engine was created for: its owner is the web view object.
 */
public final class EngineContext {
    public final u_2 owner;

    public EngineContext(u_2 owner) {
        this.owner = owner;
    }
}
