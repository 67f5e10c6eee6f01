/*
 * Builds the launcher screen as a FrameLayout holding the web view and a centred spinner, then
 * wires the web view object, message queue, plugin manager, script bridge and engine to one
 * another, registers three plugins and loads the bundled start page. A key press goes first to the
 * web view when the page has bound its code, else to the window delegate and then to Activity.
 * Lifecycle calls are forwarded: start and stop to the delegate, destroy to every plugin.
 */
package app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.webview.MessageQueue;
import app.webview.PluginManager;
import app.webview.j_2;
import app.webview.y_2;
import app.window.AppCompatDelegateImpl;

import org.apache.cordova.CoreAndroid;
import org.apache.cordova.dpncore.DPNCore;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.file.FileUtils;

import webview.bridge.HybridWebView;

/**
 * The launcher: the web view with its bridge and plugins, and a spinner until the page is shown.
 */
public class MainActivity extends Activity {
    public HybridWebView webView;
    public y_2 appView;
    public j_2 bridge;
    public ProgressBar spinner;
    public AppCompatDelegateImpl delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        this.webView = new HybridWebView(this, null);
        root.addView(this.webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.spinner = new ProgressBar(this);
        root.addView(this.spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // The manager and engine are both set on appView before any plugin is added, so each
        // plugin's initialize already finds them in place.
        this.appView = new y_2();
        MessageQueue queue = new MessageQueue(this.webView);
        PluginManager plugins = new PluginManager(this, this.appView, queue);
        this.appView.a = plugins;
        this.bridge = new j_2(plugins, queue);
        this.appView.b = new SystemWebViewEngine(this.webView, this.appView, this.bridge);
        // DPNCore's start-up runs here, from its initialize.
        plugins.add("DPNCore", new DPNCore());
        plugins.add("CoreAndroid", new CoreAndroid());
        plugins.add("File", new FileUtils());

        this.delegate = new AppCompatDelegateImpl(this);
        this.webView.loadUrl("file:///android_asset/www/index.html");
    }

    /** A message posted through the plugin manager: ("spinner", "stop") hides the spinner. */
    public void onMessage(String id, Object data) {
        // Only this exact pair hides the spinner; any other id or data is ignored. PluginManager.f
        // posts the call on the UI thread, which setVisibility needs.
        if ("spinner".equals(id) && "stop".equals(data)) {
            this.spinner.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key the page has bound goes on to the web view, ahead of the options panel.
        if (this.appView.n.contains(event.getKeyCode())) return this.webView.dispatchKeyEvent(event);
        // The delegate consumes MENU, and BACK while the options panel is open; every other key
        // falls through to Activity.
        return this.delegate.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.delegate.onStart();
    }

    @Override
    protected void onStop() {
        // The delegate unregisters its power save receiver before the activity stops.
        this.delegate.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.appView.a.onDestroy();
        super.onDestroy();
    }
}
