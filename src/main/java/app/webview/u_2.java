package app.webview;

/**
 * The web view as the engine hands it out (see HybridWebView.getCordovaWebView).
 */
public interface u_2 {
}
