/*
 * A horizontal bar with previous and next buttons around a scrollable row of colour chips, one per
 * display group. Clicks only notify the Delegate. The bar does not change its own active index, so
 * the owner must call update with the new index to move the highlight, refresh the buttons and
 * scroll.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.List;

final class PatternImportRefineGroupNavBar extends LinearLayout {
    interface Delegate {
        void onPrevious();

        void onNext();

        void onSelectGroup(int index);
    }

    private final String paletteKey;
    private final Button prevButton;
    private final Button nextButton;
    private final HorizontalScrollView scrollView;
    private final LinearLayout chipRow;
    /**
     * Starts empty so rebuildChips can run before the first update.
     */
    private List<PatternImportRefineDisplayGroup> groups = Collections.emptyList();
    private int activeIndex;
    private Delegate delegate;

    PatternImportRefineGroupNavBar(Context context, String paletteKey) {
        super(context);
        this.paletteKey = paletteKey;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(this);

        prevButton = navButton("上一组");
        nextButton = navButton("下一组");
        prevButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onPrevious();
            }
        });
        nextButton.setOnClickListener(v -> {
            if (delegate != null) {
                delegate.onNext();
            }
        });

        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        PatternImportRefineUIComponents.clearContainerBackground(scrollView);

        chipRow = new LinearLayout(context);
        chipRow.setOrientation(HORIZONTAL);
        PatternImportRefineUIComponents.clearContainerBackground(chipRow);
        scrollView.addView(chipRow, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        addView(prevButton, navLp());
        // The chip scroller takes the width left between the two fixed-size buttons.
        addView(scrollView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(nextButton, navLp());
    }

    void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Previous is enabled above index 0. Next is enabled below the last index: with 3 groups at
     * index 2 it is disabled, and with no groups it is disabled for any index of 0 or more.
     * Disabled buttons are drawn at 40% opacity.
     */
    void update(List<PatternImportRefineDisplayGroup> displayGroups, int index) {
        this.groups = displayGroups;
        this.activeIndex = index;
        rebuildChips();
        prevButton.setEnabled(index > 0);
        nextButton.setEnabled(index < Math.max(0, displayGroups.size() - 1));
        prevButton.setAlpha(prevButton.isEnabled() ? 1f : 0.4f);
        nextButton.setAlpha(nextButton.isEnabled() ? 1f : 0.4f);
        scrollToActiveIndex(index);
    }

    /**
     * Indexes outside the current chips are ignored. The scroll is posted so chips just rebuilt
     * have laid out positions. It centres the chip: left 300, width 80 and a viewport of 400 give
     * 300 − 160 = 140, clamped at 0.
     */
    void scrollToActiveIndex(int groupIndex) {
        if (groupIndex < 0 || groupIndex >= chipRow.getChildCount()) {
            return;
        }
        post(() -> {
            View chip = chipRow.getChildAt(groupIndex);
            if (chip == null) {
                return;
            }
            int targetX = chip.getLeft() - (scrollView.getWidth() - chip.getWidth()) / 2;
            scrollView.smoothScrollTo(Math.max(0, targetX), 0);
        });
    }

    /**
     * Removes and recreates every chip on each call. Each chip is filled with its group's palette
     * colour, given a text colour chosen against that fill, and bordered 2dp in the primary colour
     * when active or 1dp in the border colour otherwise.
     */
    private void rebuildChips() {
        chipRow.removeAllViews();
        for (int i = 0; i < groups.size(); i++) {
            PatternImportRefineDisplayGroup group = groups.get(i);
            int background = PatternImportPaletteLookup.colorInt(group.colorId, paletteKey);
            int text = PatternImportPaletteLookup.contrastTextColor(background);
            Button chip = chipButton(group.label, background, text);
            // The loop index is copied to a final local so each chip's listener reports its own
            // position.
            final int index = i;
            chip.setOnClickListener(v -> {
                if (delegate != null) {
                    delegate.onSelectGroup(index);
                }
            });
            GradientDrawable chipBg =
                    PatternImportRefineTheme.roundedRect(getContext(), background, 8f);
            chipBg.setStroke(
                    PatternImportRefineTheme.dp(getContext(), i == activeIndex
                            ? 2f
                            : 1f),
                    i == activeIndex ? PatternImportRefineTheme.primary(getContext())
                            : PatternImportRefineTheme.border(getContext()));
            PatternImportRefineTheme.applyControlBackground(chip, chipBg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(PatternImportRefineTheme.dp(getContext(), 6f));
            chip.setLayoutParams(lp);
            chipRow.addView(chip);
        }
    }

    private Button navButton(String label) {
        Button button = new Button(getContext());
        PatternImportRefineUIComponents.styleRefineNavButton(getContext(), button, label);
        return button;
    }

    private Button chipButton(String label, int background, int text) {
        Button button = new Button(getContext());
        PatternImportRefineUIComponents.styleRefineGroupChip(getContext(), button, label, background, text);
        return button;
    }

    /**
     * Both buttons use the nav width and height resources, with 6dp on each side.
     */
    private LinearLayout.LayoutParams navLp() {
        Context context = getContext();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.pattern_import_refine_nav_width),
                context.getResources().getDimensionPixelSize(R.dimen.pattern_import_refine_nav_height));
        lp.setMarginEnd(PatternImportRefineTheme.dp(context, 6f));
        lp.setMarginStart(PatternImportRefineTheme.dp(context, 6f));
        return lp;
    }
}
