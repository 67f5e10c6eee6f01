package webview.bridge;

import android.webkit.WebViewClient;

/**
 * The web view client the engine installs; default behavior.
 */
public final class BridgeViewClient extends WebViewClient {
}
