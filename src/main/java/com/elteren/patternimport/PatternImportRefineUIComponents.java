/*
 * Static styling and factory helpers for the refine screen's widgets. Most helpers first strip
 * platform and AppCompat defaults such as backgrounds, tints, minimum sizes, font padding and
 * press elevation, and then apply theme colors, rounded backgrounds and resource-based padding.
 * The styles are built in layers: prepareCompactButton underlies every button style, and
 * prepareCompactEditText underlies prepareThemeEditText, which the search and numeric field
 * preparation build on. The touch helpers fire clicks, request focus and raise the soft keyboard
 * on finger-up. The last four methods just construct the custom banner, footer and progress views.
 */
package com.elteren.patternimport;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

final class PatternImportRefineUIComponents {
    /**
     * Private so the class is never instantiated; it holds only static helpers.
     */
    private PatternImportRefineUIComponents() {
    }

    @NonNull
    static TextView plainTextView(@NonNull Context context) {
        // Passing 0 as defStyleAttr skips the theme's default TextView style, so only bare
        // defaults plus what clearTextViewBackground sets apply.
        TextView view = new TextView(context, null, 0);
        clearTextViewBackground(view);

        return view;
    }

    /**
     * Turns a view into a tap target with no ripple or focus highlight. The listener consumes
     * every event and acts only on ACTION_UP, so a cancelled gesture does nothing. A finger lifted
     * after sliding off the view still triggers the action. performClick runs first so click
     * listeners and accessibility still see the click.
     */
    static void bindTransparentTap(@NonNull View view, @NonNull Runnable action) {
        view.setClickable(false);
        view.setFocusable(false);
        view.setBackground(null);
        view.setForeground(null);
        view.setOnTouchListener((target, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                target.performClick();
                action.run();
            }

            return true;
        });
    }

    static void clearTextViewBackground(@NonNull TextView view) {
        view.setBackground(null);
        view.setBackgroundResource(0);
        // A transparent highlight hides the selection tint, and dropping font padding tightens the
        // line box around the text.
        view.setHighlightColor(android.graphics.Color.TRANSPARENT);
        view.setIncludeFontPadding(false);
    }

    static void clearContainerBackground(@NonNull View view) {
        view.setBackground(null);
        view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    static void styleHorizontalProgressBar(@NonNull Context context, @NonNull ProgressBar progressBar) {
        progressBar.setBackground(null);
        progressBar.setIndeterminate(false);
        // Tints are cleared before the custom track is installed so its own colors are drawn
        // unaltered.
        progressBar.setProgressTintList(null);
        progressBar.setProgressBackgroundTintList(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressBar.setProgressBackgroundTintList(null);
        }
        progressBar.setProgressDrawable(buildThinSliderTrack(context));
    }

    static void prepareCompactButton(@NonNull Button button) {
        button.setBackground(null);
        button.setBackgroundResource(0);
        // TextView minimums (setMinWidth and setMinHeight) and View minimums (setMinimumWidth and
        // setMinimumHeight) are enforced separately, so both are zeroed or a theme default in
        // either would keep the button large.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        // Clearing the tint, state list animator and elevation stops the Material style from
        // recoloring the custom background or lifting the button on press. AppCompat keeps its own
        // support tint, which the branch below clears.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setElevation(0f);
        if (button instanceof AppCompatButton) {
            ((AppCompatButton) button).setSupportBackgroundTintList(null);
        }
    }

    static void prepareCompactEditText(@NonNull EditText editText) {
        // Clears the framework field background and its tint so that only a background set later
        // by the caller is drawn.
        editText.setBackground(null);
        editText.setBackgroundResource(0);
        editText.setBackgroundTintList(null);
        editText.setIncludeFontPadding(false);
    }

    static void prepareThemeEditText(@NonNull Context context, @NonNull EditText editText) {
        prepareCompactEditText(editText);
        editText.setTextColor(ColorStateList.valueOf(PatternImportRefineTheme.textPrimary(context)));
        editText.setHintTextColor(PatternImportRefineTheme.textSecondary(context));
        @ColorInt int accent = PatternImportRefineTheme.primary(context);
        // The selection highlight is the accent color at alpha 48 of 255, about 19 percent
        // opacity.
        editText.setHighlightColor(android.graphics.Color.argb(
            48,
            android.graphics.Color.red(accent),
            android.graphics.Color.green(accent),
            android.graphics.Color.blue(accent)
        ));
        // Focus alone selects nothing; the numeric helper selects the text explicitly after focus
        // instead.
        editText.setSelectAllOnFocus(false);
    }

    static void enableSearchFieldDirectEdit(@NonNull Context context, @NonNull EditText editText) {
        prepareThemeEditText(context, editText);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Plain text with no suggestion strip, and the keyboard's action key shows search.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // On finger-up the listener focuses the field, then asks every ancestor up the chain not
        // to intercept the rest of the gesture so a scrolling parent cannot take it, and shows the
        // keyboard. Returning false lets the EditText still handle the event itself, for example
        // to place the cursor.
        editText.setOnTouchListener((target, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                target.performClick();
                editText.requestFocus();
                ViewParent parent = editText.getParent();
                while (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                    parent = parent.getParent();
                }
                InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            return false;
        });
    }

    static void prepareNumericEditText(
        @NonNull Context context,
        @NonNull EditText editText
    ) {
        prepareThemeEditText(context, editText);
        // Keeps input to one line; no input type is set here.
        editText.setSingleLine(true);
        editText.setMaxLines(1);
    }

    /**
     * Sets focus, keyboard and selection behavior only and applies no styling of its own. Either
     * callback may be null and is then skipped.
     */
    static void enableNumericFieldDirectEdit(
        @NonNull Context context,
        @NonNull EditText editText,
        @Nullable Runnable onFocused,
        @Nullable Runnable onUnfocused
    ) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // The keyboard's action key shows done rather than search.
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnTouchListener((target, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                target.performClick();
                editText.requestFocus();
                InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            }

            return false;
        });
        editText.setOnFocusChangeListener((target, hasFocus) -> {
            if (hasFocus) {
                if (onFocused != null) {
                    onFocused.run();
                }
                // selectAll is posted rather than called directly, so it runs after the current
                // event has been handled.
                editText.post(editText::selectAll);
            } else if (onUnfocused != null) {
                onUnfocused.run();
            }
        });
    }

    /**
     * Declared to return TextView but builds a Button styled by styleFilledButton, with the
     * primary fill and white text.
     */
    @NonNull
    static TextView makePrimaryButton(
        @NonNull Context context,
        @NonNull String text,
        @NonNull View.OnClickListener listener
    ) {
        Button button = new Button(context);
        styleFilledButton(context, button, text, PatternImportRefineTheme.primary(context), Color.WHITE);
        button.setOnClickListener(listener);

        return button;
    }

    @NonNull
    static Button makeFooterButton(
        @NonNull Context context,
        @NonNull String text,
        @ColorInt int background,
        @ColorInt int textColor,
        @NonNull View.OnClickListener listener
    ) {
        Button button = new Button(context);
        prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        PatternImportRefineTheme.applyControlRoundedRect(
            button,
            context,
            background,
            16f
        );
        // Height is a 48dp minimum with 14dp side padding and no vertical padding; the label is
        // centred by gravity.
        int finalButtonHeightPx = PatternImportRefineTheme.dp(context, 48);
        int buttonPaddingPx = PatternImportRefineTheme.dp(context, 14);
        button.setMinimumHeight(finalButtonHeightPx);
        button.setPadding(buttonPaddingPx, 0, buttonPaddingPx, 0);
        applyFooterButtonTextSizing(button, 13);
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * Keeps the label on one line with no ellipsis and lets it shrink in 1sp steps from
     * maxTextSizeSp down to 4sp less, but never below 9sp. For example, 13 gives 9 to 13sp and 11
     * gives 9 to 11sp.
     */
    static void applyFooterButtonTextSizing(@NonNull Button button, int maxTextSizeSp) {
        button.setSingleLine(true);
        button.setMaxLines(1);
        button.setEllipsize(null);
        button.setHorizontallyScrolling(false);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
            button,
            Math.max(9, maxTextSizeSp - 4),
            maxTextSizeSp,
            1,
            TypedValue.COMPLEX_UNIT_SP
        );
    }

    /**
     * Sets a fixed 16sp bold label and a 48dp minimum height over the given fill color;
     * makePrimaryButton builds on it.
     */
    static void styleFilledButton(
        @NonNull Context context,
        @NonNull Button button,
        @NonNull String text,
        @ColorInt int background,
        @ColorInt int textColor
    ) {
        prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        PatternImportRefineTheme.applyControlRoundedRect(
            button,
            context,
            background,
            16f
        );
        button.setMinimumHeight(PatternImportRefineTheme.dp(context, 48));
    }

    static void stylePerformanceSeekBar(@NonNull Context context, @NonNull SeekBar seekBar) {
        // With split track off, the track runs continuously under the thumb instead of leaving a
        // gap around it.
        seekBar.setSplitTrack(false);
        seekBar.setBackground(null);
        clearSeekBarTint(seekBar);
        seekBar.setProgressDrawable(buildThinSliderTrack(context));
        Drawable thumbDrawable = ContextCompat.getDrawable(context, R.drawable.pattern_import_slider_thumb);
        if (thumbDrawable != null) {
            // The thumb is mutated so changes made through this seek bar do not reach other users
            // of the same drawable resource.
            seekBar.setThumb(thumbDrawable.mutate());
        }
        int sidePaddingPx = PatternImportRefineTheme.dp(context, 16);
        seekBar.setPadding(sidePaddingPx, 0, sidePaddingPx, 0);
        seekBar.setMinimumHeight(PatternImportRefineTheme.dp(context, 28));
        Drawable currentThumb = seekBar.getThumb();
        if (currentThumb != null) {
            // An offset of half the thumb's intrinsic width lets the thumb's centre reach both
            // ends of the track.
            seekBar.setThumbOffset(currentThumb.getIntrinsicWidth() / 2);
        }
    }

    private static void clearSeekBarTint(@NonNull SeekBar seekBar) {
        seekBar.setProgressTintList(null);
        seekBar.setThumbTintList(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            seekBar.setProgressBackgroundTintList(null);
        }
    }

    /**
     * Builds a fresh two-layer track on each call. The first layer is an inactive-color full
     * track. The second is a primary-color copy wrapped in a ClipDrawable that reveals it from the
     * start edge in proportion to its level. Height and radius are resource dimensions in pixels.
     */
    private static LayerDrawable buildThinSliderTrack(@NonNull Context context) {
        float trackHeightPx = context.getResources().getDimension(R.dimen.pattern_import_slider_track_height);
        float trackRadiusPx = context.getResources().getDimension(R.dimen.pattern_import_slider_track_radius);
        PatternImportSliderTrackDrawable background =
            new PatternImportSliderTrackDrawable(PatternImportRefineTheme.trackInactive(context), trackHeightPx, trackRadiusPx);
        ClipDrawable progress = new ClipDrawable(
            new PatternImportSliderTrackDrawable(PatternImportRefineTheme.primary(context), trackHeightPx, trackRadiusPx),
            Gravity.START,
            ClipDrawable.HORIZONTAL
        );
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{background, progress});
        // The standard background and progress ids let ProgressBar and SeekBar find the layers and
        // drive the progress layer's level.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        return (LayerDrawable) layerDrawable.mutate();
    }

    static void styleRefineToolbarButton(
        @NonNull Context context,
        @NonNull Button button,
        @NonNull String text
    ) {
        prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(PatternImportRefineTheme.textSecondary(context));
        // Outlined style: secondary text on the card control color, with a 1dp border color from
        // the theme.
        GradientDrawable bg = PatternImportRefineTheme.roundedRect(
            context,
            PatternImportRefineTheme.controlOnCard(context),
            8f
        );
        bg.setStroke(PatternImportRefineTheme.dp(context, 1), PatternImportRefineTheme.border(context));
        PatternImportRefineTheme.applyControlBackground(button, bg);
        applyRefinePadding(
            context,
            button,
            R.dimen.pattern_import_refine_compact_pad_h,
            R.dimen.pattern_import_refine_toolbar_pad_v
        );
    }

    /**
     * Filled counterpart of the toolbar button: white text on the primary color, with its own
     * horizontal padding dimen and the shared toolbar vertical dimen.
     */
    static void styleRefineToolbarPrimaryButton(
        @NonNull Context context,
        @NonNull Button button,
        @NonNull String text
    ) {
        prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(Color.WHITE);
        PatternImportRefineTheme.applyControlRoundedRect(
            button,
            context,
            PatternImportRefineTheme.primary(context),
            8f
        );
        applyRefinePadding(
            context,
            button,
            R.dimen.pattern_import_refine_toolbar_primary_pad_h,
            R.dimen.pattern_import_refine_toolbar_pad_v
        );
    }

    /**
     * Like the outlined toolbar button but on the page control color, with only 2dp horizontal and
     * no vertical padding.
     */
    static void styleRefineNavButton(
        @NonNull Context context,
        @NonNull Button button,
        @NonNull String text
    ) {
        prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(PatternImportRefineTheme.textSecondary(context));
        GradientDrawable bg = PatternImportRefineTheme.roundedRect(
            context,
            PatternImportRefineTheme.controlOnPage(context),
            8f
        );
        bg.setStroke(PatternImportRefineTheme.dp(context, 1), PatternImportRefineTheme.border(context));
        PatternImportRefineTheme.applyControlBackground(button, bg);
        int pad = PatternImportRefineTheme.dp(context, 2);
        button.setPadding(pad, 0, pad, 0);
    }

    /**
     * Uses the smallest text here, 10sp, with caller-supplied fill and text colors and no border.
     */
    static void styleRefineGroupChip(
        @NonNull Context context,
        @NonNull Button button,
        @NonNull String text,
        @ColorInt int background,
        @ColorInt int textColor
    ) {
        prepareCompactButton(button);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(textColor);
        PatternImportRefineTheme.applyControlBackground(
            button,
            PatternImportRefineTheme.roundedRect(context, background, 8f)
        );
        applyRefinePadding(
            context,
            button,
            R.dimen.pattern_import_refine_compact_pad_h,
            R.dimen.pattern_import_refine_compact_pad_v
        );
    }

    /**
     * Outlined button on the card background with a fixed label, wired to the given listener.
     */
    @NonNull
    static Button makeRefineHintDismissButton(
        @NonNull Context context,
        @NonNull View.OnClickListener listener
    ) {
        Button button = new Button(context);
        prepareCompactButton(button);
        button.setText("我知道了");
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(PatternImportRefineTheme.textSecondary(context));
        GradientDrawable bg = PatternImportRefineTheme.roundedRect(
            context,
            PatternImportRefineTheme.cardBackground(context),
            8f
        );
        bg.setStroke(PatternImportRefineTheme.dp(context, 1), PatternImportRefineTheme.border(context));
        PatternImportRefineTheme.applyControlBackground(button, bg);
        applyRefinePadding(
            context,
            button,
            R.dimen.pattern_import_refine_compact_pad_h,
            R.dimen.pattern_import_refine_compact_pad_v
        );
        button.setOnClickListener(listener);

        return button;
    }

    /**
     * Resource dimensions are converted to whole pixels and applied symmetrically: horizontal on
     * left and right, vertical on top and bottom.
     */
    private static void applyRefinePadding(
        @NonNull Context context,
        @NonNull Button button,
        int horizontalResId,
        int verticalResId
    ) {
        int horizontal = context.getResources().getDimensionPixelSize(horizontalResId);
        int vertical = context.getResources().getDimensionPixelSize(verticalResId);
        button.setPadding(horizontal, vertical, horizontal, vertical);
    }

    @NonNull
    static PatternImportRefineUnlockBannerView unlockBanner(@NonNull Context context) {
        return new PatternImportRefineUnlockBannerView(context);
    }

    @NonNull
    static PatternImportRefineHintBannerView hintBanner(
        @NonNull Context context,
        @NonNull Runnable onDismiss
    ) {
        // The dismiss callback is attached before the view is returned.
        PatternImportRefineHintBannerView view = new PatternImportRefineHintBannerView(context);
        view.setOnDismiss(onDismiss);
        return view;
    }

    @NonNull
    static PatternImportRefineFooterBar footerBar(@NonNull Context context) {
        return new PatternImportRefineFooterBar(context);
    }

    @NonNull
    static PatternImportLegendAnalysisProgressPanel progressPanel(@NonNull Context context) {
        return new PatternImportLegendAnalysisProgressPanel(context);
    }
}
