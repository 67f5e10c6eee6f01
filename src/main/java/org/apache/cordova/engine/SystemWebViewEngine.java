/*
 * Wires a HybridWebView to the bridge in the constructor. It enables script, installs the bridge
 * clients, stores itself on the web view and exposes the bridge to the page.
 */
package org.apache.cordova.engine;

import engine.EngineContext;

import app.webview.j_2;
import app.webview.u_2;

import webview.bridge.BridgeChromeClient;
import webview.bridge.BridgeViewClient;
import webview.bridge.HybridWebView;
import webview.bridge.JsBridge;

/**
 * Joins the web view to the bridge: script on, the bridge clients and the script interface.
 */
public final class SystemWebViewEngine {
    public final HybridWebView a;
    public final EngineContext e;
    public final u_2 f;
    public final j_2 bridge;

    public SystemWebViewEngine(HybridWebView webView, u_2 owner, j_2 bridge) {
        this.a = webView;
        this.f = owner;
        this.e = new EngineContext(owner);
        this.bridge = bridge;
        webView.engine = this;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new BridgeChromeClient(this));
        webView.setWebViewClient(new BridgeViewClient());
        // Page script reaches the bridge through the global object _cordovaNative.
        webView.addJavascriptInterface(new JsBridge(bridge), "_cordovaNative");
    }
}
