/*
 * Runs one named action and reports the outcome through the given ResultCallback, so the work can
 * be handed to any executor as a Runnable. The constructor only stores its arguments, and run()
 * dispatches on the action string. Each case calls into Dpncore or the DPNCore instance and
 * answers with success, successJson or error. Any exception thrown during dispatch, including a
 * missing or non-string first argument, ends in a single error reply of "execError".
 */
package app.diag;

import android.content.Context;

import dpncore.Dpncore;

import org.apache.cordova.dpncore.DPNCore;
import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.ResultCallback;
import compat.CompatUtils;

public final class ActionTask implements Runnable {
            public final DPNCore core;
            public final String action;
            public final ResultCallback callback;
            public final Context context;
            /**
             * Only UPDATE_HTTPS_BYPASS_LIST reads an element here, taking index 0 as a string;
             * BACKENDACTION passes the whole array on to core.D.
             */
            public final JSONArray args;

            public ActionTask(
                    final DPNCore core,
                    final String action,
                    final ResultCallback callback,
                    final Context context,
                    final JSONArray args) {
                this.core = core;
                this.action = action;
                this.callback = callback;
                this.context = context;
                this.args = args;
            }

            @Override
            public final void run() {
                try {
                    // A switch on a String throws NullPointerException when action is null, and
                    // the catch below turns that into "execError"; an unrecognised name reaches
                    // default instead.
                    switch (action) {
                        case "GET_SYSTEM_LANGUAGE":
                            callback.success(DPNCore.B(context));
                            break;
                        case "UPDATE_HTTPS_BYPASS_LIST": {
                            // getString(0) throws a JSONException when the array is empty, which
                            // also lands in the catch.
                            Dpncore.updateHttpsProxyByPass(args.getString(0));
                            callback.success("success");
                            break;
                        }
                        case "GET_HTTPS_BYPASS_LIST":
                            callback.success(Dpncore.getHttpsProxyByPassList());
                            break;
                        case "ENABLE_SSL_BYPASS": {
                            Dpncore.enalbeSSLByPass();
                            callback.success("success");
                            break;
                        }
                        case "DISABLE_SSL_BYPASS": {
                            Dpncore.disableSSLByPass();
                            callback.success("success");
                            break;
                        }
                        case "GET_SSL_BYPASS_STATUS": {
                            Boolean sslBypass = Dpncore.getSSLByPassStatus();
                            JSONObject statusJson = new JSONObject();
                            statusJson.put("status", sslBypass);
                            callback.successJson(statusJson);
                            break;
                        }
                        // This case sends no reply itself; the callback is handed on to DPNCore.E.
                        case "GET_INSTALLED_PACKAGES":
                            DPNCore.E(context, callback);
                            break;
                        case "CHECKNETWORK": {
                            // Answers "true" without checking anything.
                            callback.success("true");
                            break;
                        }
                        case "BACKENDACTION":
                            core.D(args, callback);
                            break;
                        default:
                            callback.error("Unknown action: " + action);
                            break;
                    }
                } catch (final Exception e) {
                    // Only the fixed text is logged, and the caller sees only "execError", so the
                    // exception's message is not passed on.
                    CompatUtils.log("DPNCore", "exec error");
                    callback.error("execError");
                }
            }
}
