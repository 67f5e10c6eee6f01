/*
 * Holds a page dialog's JsResult. respond confirms it when confirmed is true and cancels it
 * otherwise, whatever the mode.
 */
package webview.bridge;

import android.webkit.JsResult;

/**
 * Wraps {@link JsResult}.
 */
public final class JsDialogResult {

	public final int mode;
	public final JsResult result;

	public JsDialogResult(final JsResult result, final int mode) {
		this.mode = mode;
		this.result = result;
	}

	/**
	 * The page's dialog stays pending until confirm or cancel is called on the JsResult.
	 */
	public void respond(final String value, final boolean confirmed) {
		switch (this.mode) {
			case 0: {
				if (confirmed)
					result.confirm();
				else
					result.cancel();
				break;
			}
			default: {
				if (confirmed)
					result.confirm();
				else
					result.cancel();
				break;
			}
		}
	}

}
