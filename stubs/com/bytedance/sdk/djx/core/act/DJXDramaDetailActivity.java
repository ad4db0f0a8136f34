// Stand-in for the short-drama SDK (not rebuilt): the detail page of one drama.
package com.bytedance.sdk.djx.core.act;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bytedance.sdk.djx.DJXSdk;

public class DJXDramaDetailActivity extends FragmentActivity {

    private static final int ROOT_ID = 0x0DCC0101;
    /** The page the next detail activity shows; set just before it starts. */
    private static Fragment sPending;

    public static void open(Fragment page) {
        sPending = page;
        Context context = DJXSdk.getContext();
        context.startActivity(new Intent(context, DJXDramaDetailActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Restarts with no saved fragments: the page's listeners cannot be saved, so a restored page closes. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        FrameLayout root = new FrameLayout(this);
        root.setId(ROOT_ID);
        setContentView(root);
        Fragment page = sPending;
        sPending = null;
        if (page == null || savedInstanceState != null) {
            finish();
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(ROOT_ID, page).commitNow();
    }
}
