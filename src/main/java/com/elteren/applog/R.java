package com.elteren.applog;

public final class R {

    private R() {
    }
}
