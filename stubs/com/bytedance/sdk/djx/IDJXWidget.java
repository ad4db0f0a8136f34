// Stand-in for the short-drama SDK (not rebuilt): a widget the app shows by its fragment.
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

public interface IDJXWidget {

    /** Null once destroyed. */
    Fragment getFragment();

    void destroy();
}
