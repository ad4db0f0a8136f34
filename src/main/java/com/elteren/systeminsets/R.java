package com.elteren.systeminsets;

public final class R {
    private R() {}
}
