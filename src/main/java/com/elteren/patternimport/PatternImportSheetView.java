/*
 * Shows a modal sheet: a full-size dimmed frame holding a centered panel with a title, a gray body
 * text and one button per added action. The panel is stored as the view's tag so addAction can
 * find it and append buttons. A button click removes the whole sheet from its parent and then runs
 * that button's action. show attaches the sheet to a root FrameLayout so that it fills the root.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PatternImportSheetView extends FrameLayout {

    /**
     * Actions in the order their buttons were added; each button looks up its own action by index.
     */
    private final List<Runnable> actions = new ArrayList<>();

    PatternImportSheetView(Activity activity, String title, String body) {
        super(activity);
        // Black at alpha 90 of 255 dims the content underneath and takes the touches outside the
        // panel, so that content gets none.
        setBackgroundColor(Color.argb(90, 0, 0, 0));
        setClickable(true);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins are raw pixel values, not scaled by density.
        panel.setPadding(36, 36, 36, 36);
        PatternImportRefineTheme.applyModalPanelStyle(panel, activity,
                PatternImportRefineTheme.cardBackground(getContext()));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        lp.setMargins(48, 48, 48, 48);
        panel.setLayoutParams(lp);
        TextView titleView = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(titleView);
        titleView.setText(title);
        titleView.setTextSize(18f);
        TextView bodyView = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(bodyView);
        bodyView.setText(body);
        bodyView.setTextColor(Color.GRAY);
        panel.addView(titleView);
        panel.addView(bodyView);
        addView(panel);
        // The tag holds the panel; addAction casts it back, so it must not be replaced with
        // another object.
        setTag(panel);
    }

    void addAction(String label, Runnable action) {
        addAction(label, false, action);
    }

    void addAction(String label, boolean destructive, Runnable action) {
        actions.add(action);
        LinearLayout panel = (LinearLayout) getTag();
        Button button = new Button(getContext());
        PatternImportRefineUIComponents.prepareCompactButton(button);
        button.setText(label);
        button.setAllCaps(false);
        button.setBackgroundColor(destructive ? Color.rgb(254, 226, 226) : Color.rgb(237, 233, 254));
        // Captured before the listener is built, so each button keeps the index of its own action.
        int index = actions.size() - 1;
        button.setOnClickListener(v -> {
            ((FrameLayout) getParent()).removeView(this);
            actions.get(index).run();
        });
        panel.addView(button);
    }

    void show(FrameLayout root) {
        // Fills the root so the dim layer covers it and intercepts its touches.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(this);
    }
}
