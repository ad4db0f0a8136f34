package com.elteren.gromore;

import android.content.Context;

/**
 * Cold-start splash preload entry point for MainActivity, before super.onCreate.
 */
public final class GroMoreSplashBootstrap {

    private GroMoreSplashBootstrap() {}

    /** Runs at most once per process, and only after the privacy agreement. */
    public static void maybeStartEarly(Context context) {
        GroMoreAdState.startColdStartBootstrap(context);
    }
}
