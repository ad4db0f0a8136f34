package com.privalix.app;

import android.content.ContentProvider;

import androidx.core.app.CoreComponentFactory;

/**
 * Runs {@link WebViewInspectBootstrap#applyBeforeFirstProvider} before the first {@code ContentProvider}
 * instantiates so {@code WebView.setWebContentsDebuggingEnabled} happens before any WebView construction.
 */
public class OmbAppComponentFactory extends CoreComponentFactory {

    @Override
    public ContentProvider instantiateProvider(ClassLoader cl, String className)
            throws java.lang.InstantiationException, IllegalAccessException, ClassNotFoundException {
        // This is called for every provider, but the compareAndSet inside means only the first
        // call applies the flag. The Application comes from reflection because no Context is
        // passed here, and a failure throws and aborts provider creation.
        WebViewInspectBootstrap.applyBeforeFirstProvider(
            WebViewInspectBootstrap.getInitialApplicationOrThrow(),
            className
        );
        return super.instantiateProvider(cl, className);
    }
}
