/*
 * Handles the web page's script dialogs, answers the bridge handshake prompt and shows full-screen
 * custom views over the web view. Alert and confirm build native dialogs whose buttons and cancel
 * settle the script's JsResult through a JsDialogResult. The prompt handler returns the engine
 * bridge's secret as the prompt's text. onShowCustomView and onHideCustomView share app.l and
 * customViewCallback: show sets both and adds the view to the web view's parent, and hide removes
 * the view, clears both and then tells the saved callback the view is gone.
 */
package webview.bridge;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webview.y_2;

import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Script dialogs, the bridge secret prompt and the full-screen custom view.
 */
public final class BridgeChromeClient extends WebChromeClient {

	public final SystemWebViewEngine engine;
	/**
	 * Callback of the custom view now shown. onShowCustomView sets it, and onHideCustomView sets
	 * it back to null before telling it the view was hidden.
	 */
	public CustomViewCallback customViewCallback;

	public BridgeChromeClient(final SystemWebViewEngine engine) {
		this.engine = engine;
	}

	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message,
			final JsResult result) {
		final JsDialogResult dialog = new JsDialogResult(result, 0);
		new AlertDialog.Builder(view.getContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (d, which) -> dialog.respond(null, true))
				.setOnCancelListener(d -> dialog.respond(null, false))
				.show();
		// Returning true tells the web view this dialog is handled here, so the script waits until
		// a button or cancel settles the result.
		return true;
	}

	@Override
	public boolean onJsConfirm(final WebView view, final String url, final String message,
			final JsResult result) {
		final JsDialogResult dialog = new JsDialogResult(result, 1);
		new AlertDialog.Builder(view.getContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, (d, which) -> dialog.respond(null, true))
				.setNegativeButton(android.R.string.cancel, (d, which) -> dialog.respond(null, false))
				.setOnCancelListener(d -> dialog.respond(null, false))
				.show();
		return true;
	}

	/**
	 * Only the page's "gap_init:" prompt is answered (with the bridge secret); others get the
	 * default dialog.
	 */
	@Override
	public boolean onJsPrompt(final WebView view, final String url, final String message,
			final String defaultValue, final JsPromptResult result) {
		// Returning false hands every other prompt, including one with a null default value, to
		// the web view's own handling.
		if (defaultValue == null || !defaultValue.startsWith("gap_init:"))
			return false;
		result.confirm(Integer.toString(this.engine.bridge.getSecret()));
		return true;
	}

	@Override
	public void onShowCustomView(final View view, final CustomViewCallback callback) {
		final y_2 app = (y_2) this.engine.f;
		// One custom view at a time: a second one is refused at once.
		if (app.l != null) {
			callback.onCustomViewHidden();
			return;
		}
		// Both are set before the view is added, so a later onHideCustomView finds the view to
		// remove and the callback to notify.
		app.l = view;
		this.customViewCallback = callback;
		((ViewGroup) this.engine.a.getParent()).addView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView() {
		final y_2 app = (y_2) this.engine.f;
		// A hide with nothing shown returns at once, so repeated hide calls have no effect.
		if (app.l == null)
			return;
		((ViewGroup) this.engine.a.getParent()).removeView(app.l);
		app.l = null;
		// app.l is already null before the callback runs, so a hide started from inside the
		// callback returns early.
		final CustomViewCallback callback = this.customViewCallback;
		this.customViewCallback = null;
		if (callback != null)
			callback.onCustomViewHidden();
	}

}
