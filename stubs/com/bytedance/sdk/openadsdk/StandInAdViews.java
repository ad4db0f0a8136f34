// Stand-in for the ads SDK (not rebuilt): the plain views and main-thread timers all stand-in ads
// share.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

final class StandInAdViews {

    /** How long a video plays, and a splash counts down, before it ends by itself. */
    static final long PLAY_MS = 1500L;

    /** White text on dark blue for full-screen ads and splashes. */
    private static final int DARK_BACKGROUND = 0xFF1F2A44;
    private static final int DARK_TEXT = 0xFFFFFFFF;
    /** Near-black text on cream for banners and feeds. */
    private static final int LIGHT_BACKGROUND = 0xFFFFF4D6;
    private static final int LIGHT_TEXT = 0xFF1A1A1A;

    /** What a full-screen video tells its ad, all on the main thread. */
    interface VideoEvents {
        void shown();
        void completed();
        void skipped();
        void closed();
    }

    private StandInAdViews() {}

    static Handler mainHandler() {
        return new Handler(Looper.getMainLooper());
    }

    static TextView control(Context context, String text) {
        TextView control = new TextView(context);
        control.setText(text);
        return control;
    }

    /** A panel with the word "Ad" in the middle and, when given, a control in the top end corner. */
    static FrameLayout panel(Context context, boolean dark, TextView control) {
        int textColor = dark ? DARK_TEXT : LIGHT_TEXT;
        FrameLayout panel = new FrameLayout(context);
        panel.setBackgroundColor(dark ? DARK_BACKGROUND : LIGHT_BACKGROUND);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        panel.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        if (control != null) {
            int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
            control.setTextColor(textColor);
            control.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            control.setPadding(padding, padding, padding, padding);
            panel.addView(control, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.END));
        }
        return panel;
    }

    /** A light panel sized to the slot's express size in dp; a size below zero counts as zero. */
    static FrameLayout expressPanel(Context context, AdSlot adSlot, TextView control) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout panel = panel(context, false, control);
        panel.setLayoutParams(new FrameLayout.LayoutParams(
                Math.max(0, Math.round(adSlot.expressWidthDp * density)),
                Math.max(0, Math.round(adSlot.expressHeightDp * density)),
                Gravity.CENTER_HORIZONTAL));
        return panel;
    }

    /**
     * Covers the activity's decor view with a dark panel and a "Skip" control. After PLAY_MS the
     * video completes and the control reads "Close". A tap before then skips (skipped, closed), a
     * tap after it closes (closed); either removes the panel.
     */
    static void playFullScreen(Activity activity, VideoEvents events) {
        Handler handler = mainHandler();
        handler.post(() -> {
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            TextView control = control(activity, "Skip");
            FrameLayout panel = panel(activity, true, control);
            // Taps on the panel stop here instead of reaching the page below.
            panel.setClickable(true);
            boolean[] completed = {false};
            Runnable end = () -> {
                completed[0] = true;
                control.setText("Close");
                events.completed();
            };
            control.setOnClickListener(v -> {
                handler.removeCallbacks(end);
                decor.removeView(panel);
                if (!completed[0]) {
                    events.skipped();
                }
                events.closed();
            });
            decor.addView(panel, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            events.shown();
            handler.postDelayed(end, PLAY_MS);
        });
    }
}
