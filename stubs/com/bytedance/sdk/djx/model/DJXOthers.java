// Stand-in for the short-drama SDK (not rebuilt): what else a service answer carries; the stand-in has nothing more.
package com.bytedance.sdk.djx.model;

public final class DJXOthers {
}
