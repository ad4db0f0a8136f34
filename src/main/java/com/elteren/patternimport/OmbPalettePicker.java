package com.elteren.patternimport;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Opens the palette picker overlay over a parent view. The overlay removes itself when a colour is
 * picked or it is closed.
 */
final class OmbPalettePicker {
    /**
     * onDismiss comes on every close, and before onPick when a colour was picked.
     */
    interface Listener {
        void onPick(String colorId);
        void onDismiss();
    }

    private OmbPalettePicker() {
    }

    static void show(Activity activity, ViewGroup parent, OmbPalettePickerConfig config, Listener listener) {
        parent.addView(new OmbPalettePickerView(activity, config, listener), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
