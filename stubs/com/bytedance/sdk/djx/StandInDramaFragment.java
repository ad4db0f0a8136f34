// Stand-in for the short-drama SDK (not rebuilt): a widget's page, a few dramas as plain views and words;
// a tap on a locked episode runs the unlock listener of the page's detail config.
package com.bytedance.sdk.djx;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bytedance.sdk.djx.core.vod.DJXPlayerView;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener;
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener.UnlockErrorStatus;
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig;
import com.bytedance.sdk.djx.model.Drama;
import com.bytedance.sdk.djx.model.VideoM;
import com.bytedance.sdk.djx.params.DJXWidgetDrawParams;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class StandInDramaFragment extends Fragment {

    private static final String TAG = "DJXDramaPage";
    private static final int COLUMNS = 4;
    private static final int BACKGROUND = 0xFF181818;
    private static final int CURRENT = 0xFF3A3A3A;
    private static final int OPEN = 0xFF2E7D32;
    private static final int LOCKED = 0xFF5A5A5A;

    private String heading;
    private List<Drama> dramas = Collections.emptyList();
    private DJXDramaDetailConfig config;
    /** Set on the draw feed only: it shows one drama a page and opens the whole drama through it. */
    private DJXWidgetDrawParams.EnterDelegate enterDelegate;
    private int current;
    private int episode;
    /** Episodes open per drama id beyond the config's free ones, after unlocks. */
    private final Map<Long, Integer> open = new HashMap<>();
    private DJXPlayerView player;
    private LinearLayout body;

    public static StandInDramaFragment of(String heading, List<Drama> dramas, DJXDramaDetailConfig config,
            DJXWidgetDrawParams.EnterDelegate enterDelegate, int episode) {
        StandInDramaFragment page = new StandInDramaFragment();
        page.heading = heading;
        page.dramas = dramas;
        page.config = config;
        page.enterDelegate = enterDelegate;
        page.episode = episode;
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        Context context = requireContext();
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(BACKGROUND);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, dp(48), 0, dp(8));
        scroll.addView(body);
        player = new DJXPlayerView(context, new VideoM(720, 1280));
        if (config != null && !dramas.isEmpty()) {
            render();
            play(dramas.get(current), episode);
        }
        return scroll;
    }

    private void render() {
        body.removeAllViews();
        Drama drama = dramas.get(current);
        body.addView(line(heading, 20, 0, null));
        if (enterDelegate == null) {
            for (int i = 0; i < dramas.size(); i++) {
                int at = i;
                body.addView(line(dramas.get(i).title, 16, i == current ? CURRENT : 0, v -> select(at)));
            }
        } else {
            body.addView(line(drama.title, 16, CURRENT, null));
            body.addView(line("Next drama", 14, 0, v -> select((current + 1) % dramas.size())));
            body.addView(line("Whole drama", 14, 0,
                    v -> enterDelegate.onEnter(requireContext(), drama, episode)));
        }
        body.addView(player);
        LinearLayout row = null;
        for (int ep = 1; ep <= drama.total; ep++) {
            if ((ep - 1) % COLUMNS == 0) {
                row = new LinearLayout(requireContext());
                row.setWeightSum(COLUMNS);
                body.addView(row);
            }
            int at = ep;
            boolean locked = ep > openEpisodes(drama);
            TextView cell = line(locked ? "Ep " + ep + " locked" : "Ep " + ep, 12, locked ? LOCKED : OPEN,
                    v -> {
                        if (locked) {
                            unlock(drama, at);
                        } else {
                            play(drama, at);
                        }
                    });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            row.addView(cell, lp);
        }
    }

    private int openEpisodes(Drama drama) {
        return Math.min(drama.total, config.freeSet + open.getOrDefault(drama.id, 0));
    }

    /** A new drama is a page change on the draw feed and a drama switch on the others. */
    private void select(int at) {
        if (at == current) {
            return;
        }
        current = at;
        episode = 1;
        IDJXDramaListener listener = config.dramaListener;
        if (listener != null) {
            if (enterDelegate != null) {
                listener.onDJXPageChange(at, extra(dramas.get(at), 1));
            } else {
                listener.onDramaSwitch(extra(dramas.get(at), 1));
            }
        }
        render();
        play(dramas.get(at), 1);
    }

    private void play(Drama drama, int at) {
        episode = at;
        player.play(drama.title + "\nEpisode " + at);
        if (config.dramaListener != null) {
            config.dramaListener.onDJXVideoPlay(extra(drama, at));
        }
    }

    /** Start, the app's confirmation, its custom ad, then the ad's first result decides the end. */
    private void unlock(Drama drama, int at) {
        IDJXDramaUnlockListener listener = config.unlockListener;
        if (listener == null) {
            return;
        }
        Map<String, Object> ext = extra(drama, at);
        Log.i(TAG, "unlock flow start drama=" + drama.id + " episode=" + at);
        listener.unlockFlowStart(drama, info -> {
            if (info.cancel) {
                Log.i(TAG, "unlock canceled: " + info.cancelReason);
                finishUnlock(drama, at, 0, UnlockErrorStatus.CANCELED, ext);
                return;
            }
            int count = info.unlockAll ? drama.total : info.lockSet;
            AtomicBoolean ended = new AtomicBoolean();
            listener.showCustomAd(drama, new IDJXDramaUnlockListener.CustomAdCallback() {
                @Override
                public void onShow(String ecpm) {
                    Log.i(TAG, "custom ad shown ecpm=" + ecpm);
                }

                @Override
                public void onRewardVerify(DJXRewardAdResult result) {
                    end(result.verify ? null : UnlockErrorStatus.REWARD_NOT_VERIFIED);
                }

                @Override
                public void onError() {
                    end(UnlockErrorStatus.AD_ERROR);
                }

                private void end(UnlockErrorStatus status) {
                    if (ended.compareAndSet(false, true)) {
                        DJXSdk.main().post(() -> finishUnlock(drama, at, count, status, ext));
                    }
                }
            });
        }, ext);
    }

    /** A null status is success: count more episodes open, and the tapped one plays when it is. */
    private void finishUnlock(Drama drama, int at, int count, UnlockErrorStatus status, Map<String, Object> ext) {
        if (status == null) {
            open.put(drama.id, open.getOrDefault(drama.id, 0) + count);
        }
        Log.i(TAG, "unlock flow end drama=" + drama.id + " status=" + status + " open=" + openEpisodes(drama));
        config.unlockListener.unlockFlowEnd(drama, status, ext);
        if (getView() == null || dramas.get(current) != drama) {
            return;
        }
        render();
        if (at <= openEpisodes(drama)) {
            play(drama, at);
        }
    }

    private static Map<String, Object> extra(Drama drama, int at) {
        Map<String, Object> extra = new HashMap<>();
        extra.put("drama_id", drama.id);
        extra.put("index", at);
        return extra;
    }

    private TextView line(String text, int sp, int background, View.OnClickListener tap) {
        TextView view = new TextView(requireContext());
        view.setText(text);
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setPadding(dp(8), dp(6), dp(8), dp(6));
        if (background != 0) {
            view.setBackgroundColor(background);
        }
        if (tap != null) {
            view.setOnClickListener(tap);
        }
        return view;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
