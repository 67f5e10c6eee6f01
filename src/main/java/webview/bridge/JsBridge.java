/*
 * Gives JavaScript three entry points into j_2, and each one carries the bridge secret. exec
 * passes it straight to bridge.a. The other two first check it with bridge.b. When that check
 * fails, retrieveJsMessages returns null and setNativeToJsBridgeMode does nothing.
 */
package webview.bridge;

import android.webkit.JavascriptInterface;

import app.webview.j_2;

/**
 * Exposes methods to JavaScript via <code>addJavascriptInterface</code>.
 */
public final class JsBridge {

	public final j_2 bridge;

	public JsBridge(final j_2 bridge) {
		this.bridge = bridge;
	}

	@JavascriptInterface
	public String exec(final int bridgeSecret, final String service, final String action,
			final String callbackId, final String arguments) throws IllegalAccessException {
		return this.bridge.a(bridgeSecret, service, action, callbackId, arguments);
	}

	@JavascriptInterface
	public String retrieveJsMessages(final int bridgeSecret, final boolean fromOnlineEvent)
			throws IllegalAccessException {
		if (!bridge.b(bridgeSecret, "retrieveJsMessages()"))
			return null;
		return bridge.b.e(fromOnlineEvent);
	}

	@JavascriptInterface
	public void setNativeToJsBridgeMode(final int bridgeSecret, final int value)
			throws IllegalAccessException {
		if (!bridge.b(bridgeSecret, "setNativeToJsBridgeMode()"))
			return;
		bridge.b.g(value);
	}

}
