// Stand-in for the short-drama SDK (not rebuilt): opens a drama's detail page.
package com.bytedance.sdk.djx.core.business.budrama.detail;

import android.os.Bundle;
import android.util.Log;

import com.bytedance.sdk.djx.StandInDramaFragment;
import com.bytedance.sdk.djx.core.act.DJXDramaDetailActivity;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.Drama;
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams;

import java.util.Collections;
import java.util.Map;

public final class DramaDetailHelper {

    private static final DramaDetailHelper INSTANCE = new DramaDetailHelper();

    private DramaDetailHelper() {}

    public static DramaDetailHelper getInstance() {
        return INSTANCE;
    }

    /** Opens the drama at episode index in the detail page, with the given config's free episodes and listeners. */
    public void start(Drama drama, int index, DJXWidgetDramaDetailParams.DJXDramaEnterFrom from,
            Map<String, Object> commonParams, DJXDramaDetailConfig config, Bundle extras) {
        Log.i("DramaDetailHelper", "open drama=" + drama.id + " index=" + index + " from=" + from);
        DJXDramaDetailActivity.open(StandInDramaFragment.of(drama.title, Collections.singletonList(drama),
                config, null, index));
    }
}
