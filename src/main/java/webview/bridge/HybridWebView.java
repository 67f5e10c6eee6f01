/*
 * A WebView that keeps its Chrome and view clients as the bridge types and routes hardware keys
 * through the app object. The key-down decides only whether the event is consumed, and the
 * matching key-up performs the action. Back is handled by app.b() while app.l is set. Keys listed
 * in app.n are sent as named JavaScript events, and otherwise back moves through history. Anything
 * left unclaimed goes to the default WebView dispatch.
 */
package webview.bridge;

import engine.EngineContext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.u_2;
import app.webview.y_2;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Customized {@link WebView}.
 */
public final class HybridWebView extends WebView {

	public SystemWebViewEngine engine;
	public BridgeChromeClient chromeClient;
	public BridgeViewClient bridgeClient;

	public HybridWebView(final Context context, final AttributeSet attributes) {
		super(context, attributes);
	}

	public u_2 getCordovaWebView() {
		// This returns null until an engine has been attached.
		return engine != null ? engine.f : null;
	}

	@Override
	public void setWebChromeClient(final WebChromeClient client) {
		// Any client that is not a BridgeChromeClient throws ClassCastException here, before it
		// reaches the WebView.
		this.chromeClient = (BridgeChromeClient) client;
		super.setWebChromeClient(client);
	}

	@Override
	public void setWebViewClient(final WebViewClient client) {
		this.bridgeClient = (BridgeViewClient) client;
		super.setWebViewClient(client);
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// The engine must be set before the first key event arrives, or this dereference fails.
		final EngineContext engineContext = this.engine.e;
		final int keyCode = event.getKeyCode();
		final boolean backButtonPressed = keyCode == KeyEvent.KEYCODE_BACK;
		final Boolean result;
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// App apis: backbutton, menubutton, searchbutton, volumeupbutton, volumedownbutton
			final y_2 app = (y_2) engineContext.owner;
			// The down event is consumed under the same conditions as the up event, so the WebView
			// never sees half of a key press.
			if (backButtonPressed && app.l != null)
				result = true;
			else if (app.n.contains(keyCode))
				result = true;
			else if (backButtonPressed)
				result = app.b.a.canGoBack();
			else
				result = null;
		}
		else if (event.getAction() == KeyEvent.ACTION_UP) {
			// App apis: backbutton, menubutton, searchbutton, volumeupbutton, volumedownbutton
			final y_2 app = (y_2) engineContext.owner;
			if (backButtonPressed && app.l != null) {
				app.b();
				result = true;
			}
			else if (app.n.contains(keyCode)) {
				// A key in app.n with no name listed here gives null, which sends the up event to
				// default dispatch.
				final String eventName;
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_DOWN: eventName = "volumedownbutton"; break;
					case KeyEvent.KEYCODE_VOLUME_UP: eventName = "volumeupbutton"; break;
					case KeyEvent.KEYCODE_SEARCH: eventName = "searchbutton"; break;
					case KeyEvent.KEYCODE_MENU: eventName = "menubutton"; break;
					case KeyEvent.KEYCODE_BACK: eventName = "backbutton"; break;
					default: eventName = null; break;
				}
				if (eventName != null) {
					app.e(eventName);
					result = true;
				}
				else
					result = null;
			}
			else if (backButtonPressed) {
				final WebView webView = app.b.a;
				// Back with no history returns false on both down and up. The event is then
				// reported as unhandled without going through super.
				if (webView.canGoBack()) {
					webView.goBack();
					result = true;
				}
				else
					result = false;
			}
			else
				result = null;
		}
		else
			result = null;
		// Null means this class made no decision, and only then does default dispatch run.
		return result != null ? result : super.dispatchKeyEvent(event);
	}

}
