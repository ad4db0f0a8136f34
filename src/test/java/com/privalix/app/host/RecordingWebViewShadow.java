package com.privalix.app.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every script that the app evaluates in its WebView (the page's inbox), not only the last, and the
 * WebView debugging flag that the app sets.
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {

    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    public static volatile Boolean debuggingEnabled;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        debuggingEnabled = enabled;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        super.evaluateJavascript(script, callback);
    }
}
