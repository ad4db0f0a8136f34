package com.elteren.bugly;

public final class R {

    private R() {
    }
}
