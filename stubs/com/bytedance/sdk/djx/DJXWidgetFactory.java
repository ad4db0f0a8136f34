// Stand-in for the short-drama SDK (not rebuilt): makes the home and draw widgets over a few dramas.
package com.bytedance.sdk.djx;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.model.Drama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaHomeParams;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

import java.util.Arrays;
import java.util.List;

public final class DJXWidgetFactory {

    DJXWidgetFactory() {}

    public IDJXWidget createDramaHome(DJXWidgetDramaHomeParams params) {
        return widget(StandInDramaFragment.of("Short dramas", catalog(), params.mDetailConfig, null, 1));
    }

    public IDJXWidget createDraw(DJXWidgetDrawParams params) {
        return widget(StandInDramaFragment.of("Drama feed", catalog(), params.mDetailConfig,
                params.enterDelegate, 1));
    }

    /** A fresh list each time, so unlocks belong to the widget that made them. */
    private static List<Drama> catalog() {
        return Arrays.asList(
                new Drama(101, "Moonlit Harbor", 12, 3),
                new Drama(102, "Second Chance Chef", 10, 2),
                new Drama(103, "The Quiet Heir", 16, 4));
    }

    private static IDJXWidget widget(Fragment page) {
        return new IDJXWidget() {
            private Fragment fragment = page;

            @Override
            public Fragment getFragment() {
                return fragment;
            }

            @Override
            public void destroy() {
                fragment = null;
            }
        };
    }
}
