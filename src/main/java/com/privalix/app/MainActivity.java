/*
 * Capacitor bridge activity whose onCreate runs logging, inspect-flag and other startup
 * bootstraps, registers the inspect plugin and only then lets the bridge build its WebView. After
 * creation, and each time the window gains focus, it hides the native action bar and calls
 * SystemInsetsController.
 */
package com.privalix.app;

import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.ActionBar;

import com.getcapacitor.BridgeActivity;
import com.elteren.applog.AppLogBootstrap;
import com.elteren.bugly.BuglyBootstrap;
import com.elteren.gromore.GroMoreSplashBootstrap;
import com.elteren.systeminsets.SystemInsetsController;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogBootstrap.maybeStartEarly(this);
        WebViewInspectBootstrap.applyBeforeWebViewCreate(this);
        // This must precede super.onCreate, because window features can only be requested before
        // the content view is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        SplashDiagnostics.logPhase(this, "onCreate:start");
        GroMoreSplashBootstrap.maybeStartEarly(this);
        BuglyBootstrap.maybeStart(this);
        SplashDiagnostics.logPhase(this, "onCreate:beforeSuper");
        /** Must run before {@link super#onCreate} — Bridge reads plugin list during loadWebView(). */
        registerPlugin(WebViewInspectPlugin.class);
        super.onCreate(savedInstanceState);
        // This runs after super.onCreate, so the stored inspect flag is applied again, on or off,
        // once the bridge exists.
        WebViewInspectBootstrap.applyAfterBridgeReady(this);
        SplashDiagnostics.logPhase(this, "onCreate:afterSuper");
        suppressNativeTitleChrome("MainActivity.onCreate");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Losing focus does nothing. Only regaining it repeats the diagnostics and the chrome
        // hiding.
        if (!hasFocus) {
            return;
        }
        SplashDiagnostics.logPhase(this, "onWindowFocusChanged");
        suppressNativeTitleChrome("MainActivity.onWindowFocusChanged");
    }

    private void suppressNativeTitleChrome(String source) {
        // getSupportActionBar returns null when the theme has no action bar, so hide is called
        // only when one exists.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        SystemInsetsController.suppressNativeTitleChrome(this, source);
    }

}
