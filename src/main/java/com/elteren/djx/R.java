package com.elteren.djx;

/**
 * 占位资源类。
 */
public final class R {
    private R() {
    }
}
