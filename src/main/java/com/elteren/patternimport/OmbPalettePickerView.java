/*
 * Builds a dimmed full-screen overlay. Its card panel holds a title bar, a search field, a brand
 * and preset chrome strip, and a five-column grid of palette colors, and the chosen color id goes
 * out through the listener. Each state change (search text, brand, preset or section toggle)
 * rewrites the flat rows list in rebuildRows and then calls notifyDataSetChanged. The adapter and
 * the span lookup both read that list by position. With no query, colors are grouped into
 * collapsible sections whose open state lives in expandedSections. A query shows a flat list
 * instead. Picking a color records it as recent, removes the overlay, then calls back.
 */
package com.elteren.patternimport;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class OmbPalettePickerView extends FrameLayout {
    /**
     * Row kinds. The values double as RecyclerView view types, so getItemViewType returns them
     * unchanged and onCreateViewHolder branches on them.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_COLOR = 2;
    private static final int TYPE_EMPTY = 3;

    private final Activity activity;
    private final OmbPalettePickerConfig config;
    private final OmbPalettePicker.Listener listener;
    /**
     * Keys of sections whose colors are listed under their header. It is cleared on every brand or
     * preset change, so all sections start collapsed again.
     */
    private final Set<String> expandedSections = new HashSet<>();
    /**
     * Flat model shared by the adapter and the span lookup. rebuildRows is its only writer, and
     * each rewrite ends with notifyDataSetChanged.
     */
    private final List<Row> rows = new ArrayList<>();
    private final Adapter adapter = new Adapter();

    private EditText searchField;
    /**
     * Lower-cased from the config at construction. Later it is set exactly as the chrome callback
     * passes it.
     */
    private String currentBrand;
    /**
     * Preset id used when the view opens and restored whenever a brand is picked.
     */
    private String currentPresetId = "virtual_all";
    /**
     * Raw search text. A blank or whitespace-only value selects grouped section mode in
     * rebuildRows.
     */
    private String searchText = "";
    private OmbPalettePickerChrome chrome;

    OmbPalettePickerView(final Activity activity, final OmbPalettePickerConfig config, final OmbPalettePicker.Listener listener) {
        super(activity);
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        currentBrand = config.activeBrand.toLowerCase(Locale.US);
        // Descendants are offered focus first, so the search field rather than this overlay
        // receives key input.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // A clickable overlay consumes taps on the dimmed area, so they do not reach views behind
        // it.
        setClickable(true);
        // build creates the search field, chrome and grid before rebuildRows fills the first set
        // of rows.
        build();
        rebuildRows();
    }

    private void build() {
        // Black at alpha 128 of 255 half-dims the screen behind the panel.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        panel.setClickable(true);
        PatternImportRefineTheme.applyModalPanelStyle(panel, activity, PatternImportRefineTheme.cardBackground(activity), 20f);
        panel.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        PatternImportRefineUIComponents.clearContainerBackground(header);
        TextView title = new TextView(activity);
        PatternImportRefineUIComponents.clearTextViewBackground(title);
        title.setText(config.ui("selectColor", "选择颜色"));
        title.setTextColor(PatternImportRefineTheme.textPrimary(activity));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the title take all the space left of the close button.
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton close = new ImageButton(activity);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setColorFilter(PatternImportRefineTheme.textSecondary(activity));
        // Closing here goes through dismiss, so the listener gets onDismiss without any onPick.
        close.setOnClickListener(v -> dismiss());
        header.addView(title);
        header.addView(close);

        searchField = new EditText(activity, null, 0);
        PatternImportRefineUIComponents.enableSearchFieldDirectEdit(activity, searchField);
        searchField.setHint(config.ui("searchColor", "搜索颜色..."));
        searchField.setSingleLine(true);
        GradientDrawable searchBg = PatternImportRefineTheme.roundedRect(activity, PatternImportRefineTheme.controlOnCard(activity), 10f);
        searchBg.setStroke(PatternImportRefineTheme.dp(activity, 1f), PatternImportRefineTheme.border(activity));
        PatternImportRefineTheme.applyControlBackground(searchField, searchBg);
        searchField.setPadding(dp(12), dp(10), dp(12), dp(10));
        LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchLp.topMargin = dp(12);
        searchLp.bottomMargin = dp(8);
        searchField.setLayoutParams(searchLp);
        // Each edit stores the text, toggles the chrome's search state and rebuilds the rows
        // straight away.
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchText = s == null ? "" : s.toString();
                // chrome is assigned only after this listener is registered, so the null check
                // covers a text change that arrives before then.
                if (chrome != null) chrome.setSearchActive(!searchText.trim().isEmpty());
                rebuildRows();
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // Brand and preset changes reset section state and rebuild. A recent-color tap takes the
        // same pick path as a grid tap.
        chrome = new OmbPalettePickerChrome(activity, config, new OmbPalettePickerChrome.Callback() {
            @Override public void onBrandSelected(final String brandId) {
                currentBrand = brandId;
                // A new brand falls back to the default preset id and collapses every section.
                currentPresetId = "virtual_all";
                expandedSections.clear();
                rebuildRows();
            }
            @Override public void onPresetSelected(final String presetId) {
                currentPresetId = presetId;
                expandedSections.clear();
                rebuildRows();
            }
            @Override public void onRecentPick(final PatternImportPaletteLookup.ColorEntry color) {
                pick(color.id);
            }
        });

        RecyclerView grid = new RecyclerView(activity);
        grid.setBackgroundColor(Color.TRANSPARENT);
        // Five columns. A color cell spans one, while header and empty rows span all five so each
        // fills a whole line.
        GridLayoutManager glm = new GridLayoutManager(activity, 5);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(final int position) {
                return rows.get(position).type == TYPE_COLOR ? 1 : 5;
            }
        });
        grid.setLayoutManager(glm);
        grid.setAdapter(adapter);

        panel.addView(header);
        panel.addView(searchField);
        panel.addView(chrome.view());
        // Height 0 with weight 1 gives the grid whatever vertical space the header, search field
        // and chrome leave.
        panel.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1f));

        // Panel height is 85% of the display height in pixels, so 2000 px gives 1700 px. Width
        // fills the overlay minus 16 dp margins.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85f));
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dp(16), dp(16), dp(16), dp(16));
        panel.setLayoutParams(lp);
        addView(panel);
    }

    private void rebuildRows() {
        rows.clear();
        // The raw search text filters the current brand and preset colors, while the trimmed query
        // below picks the display mode.
        List<PatternImportPaletteLookup.ColorEntry> palette = PatternImportPaletteGrouping.filter(
                PatternImportPaletteCatalogStore.colors(currentBrand, currentPresetId),
                searchText);
        String query = searchText == null ? "" : searchText.trim();
        // Search mode gives a flat list of matches without headers and ignores expandedSections.
        // No match yields a single empty-message row.
        if (!query.isEmpty()) {
            if (palette.isEmpty()) {
                rows.add(Row.empty(config.ui("paletteSearchEmpty", "未找到匹配色号")));
            } else {
                for (PatternImportPaletteLookup.ColorEntry color : palette) rows.add(Row.color(color));
            }
            adapter.notifyDataSetChanged();
            return;
        }
        // Grouped mode gives each section a header with its key and color count, and its colors
        // follow only when the key is open. For example, section A (12 colors) closed and B (8)
        // open give 1 + 1 + 8 = 10 rows.
        for (PatternImportPaletteGrouping.Section section : PatternImportPaletteGrouping.sections(palette)) {
            rows.add(Row.header(section.key, section.colors.size()));
            if (!expandedSections.contains(section.key)) continue;
            for (PatternImportPaletteLookup.ColorEntry color : section.colors) rows.add(Row.color(color));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips one section open or closed and rebuilds, so its chevron and preview dots refresh on
     * the next bind.
     */
    private void toggleSection(final String sectionKey) {
        if (expandedSections.contains(sectionKey)) expandedSections.remove(sectionKey);
        else expandedSections.add(sectionKey);
        rebuildRows();
    }

    /**
     * Records the id as recent before closing. dismiss runs before onPick, so the listener gets
     * onDismiss first and then the chosen id.
     */
    private void pick(final String id) {
        PatternImportPaletteCatalogStore.appendRecentColorId(id);
        dismiss();
        listener.onPick(id);
    }

    private void dismiss() {
        // With no parent the removal is skipped, but onDismiss is still called.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        listener.onDismiss();
    }

    private int assignedCount(final String colorId) {
        // Ids absent from assignedCountByColorId count as 0.
        Integer value = config.assignedCountByColorId.get(colorId);
        return value == null ? 0 : value;
    }

    /**
     * Sums the assigned counts over a section's colors, so counts 3, 0 and 2 give 5.
     */
    private int sectionAssignedCount(final List<PatternImportPaletteLookup.ColorEntry> colors) {
        int sum = 0;
        for (PatternImportPaletteLookup.ColorEntry color : colors) sum += assignedCount(color.id);
        return sum;
    }

    /**
     * Converts dp to pixels by rounding value times density, so 16 at density 2.75 gives 44.
     */
    private int dp(final int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * One class for all three kinds. Fields that do not apply to a kind stay null or 0, as the
     * factories below set them.
     */
    private static final class Row {
        final int type;
        final String sectionKey;
        final int sectionTotal;
        final String emptyMessage;
        final PatternImportPaletteLookup.ColorEntry color;
        private Row(final int type, final String sectionKey, final int sectionTotal,
                    final String emptyMessage, final PatternImportPaletteLookup.ColorEntry color) {
            this.type = type;
            this.sectionKey = sectionKey;
            this.sectionTotal = sectionTotal;
            this.emptyMessage = emptyMessage;
            this.color = color;
        }
        static Row header(final String key, final int total) { return new Row(TYPE_HEADER, key, total, null, null); }
        static Row color(final PatternImportPaletteLookup.ColorEntry color) { return new Row(TYPE_COLOR, null, 0, null, color); }
        static Row empty(final String message) { return new Row(TYPE_EMPTY, null, 0, message, null); }
    }

    private final class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(final int position) {
            return rows.get(position).type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // A header row holds a chevron, a bold section title, a weighted preview strip taking
            // the spare width, and an assigned/total count at the end.
            if (viewType == TYPE_HEADER) {
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), dp(10), dp(8), dp(10));
                PatternImportRefineUIComponents.clearContainerBackground(row);
                TextView chevron = new TextView(activity);
                PatternImportRefineUIComponents.clearTextViewBackground(chevron);
                chevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                TextView title = new TextView(activity);
                PatternImportRefineUIComponents.clearTextViewBackground(title);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                title.setTextColor(PatternImportRefineTheme.textPrimary(activity));
                LinearLayout previews = new LinearLayout(activity);
                previews.setOrientation(LinearLayout.HORIZONTAL);
                PatternImportRefineUIComponents.clearContainerBackground(previews);
                TextView count = new TextView(activity);
                PatternImportRefineUIComponents.clearTextViewBackground(count);
                count.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                count.setTextColor(PatternImportRefineTheme.textSecondary(activity));
                row.addView(chevron);
                row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                previewLp.setMargins(dp(8), 0, dp(8), 0);
                row.addView(previews, previewLp);
                row.addView(count);
                return new HeaderHolder(row, chevron, title, previews, count);
            }
            if (viewType == TYPE_EMPTY) {
                TextView empty = new TextView(activity);
                PatternImportRefineUIComponents.clearTextViewBackground(empty);
                empty.setGravity(Gravity.CENTER);
                empty.setPadding(dp(16), dp(24), dp(16), dp(24));
                empty.setTextColor(PatternImportRefineTheme.textSecondary(activity));
                return new EmptyHolder(empty);
            }
            // Any other view type builds a color cell: a 40 dp oval swatch above its code in bold
            // monospace.
            LinearLayout cell = new LinearLayout(activity);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(4), dp(4), dp(4), dp(4));
            PatternImportRefineUIComponents.clearContainerBackground(cell);
            View swatch = new View(activity);
            // Each cell gets its own GradientDrawable here, which onBindViewHolder later casts and
            // recolors in place.
            GradientDrawable swatchBg = new GradientDrawable();
            swatchBg.setShape(GradientDrawable.OVAL);
            swatchBg.setStroke(dp(1), Color.argb(20, 0, 0, 0));
            swatch.setBackground(swatchBg);
            TextView code = new TextView(activity);
            PatternImportRefineUIComponents.clearTextViewBackground(code);
            code.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            code.setGravity(Gravity.CENTER);
            cell.addView(swatch, new LinearLayout.LayoutParams(dp(40), dp(40)));
            cell.addView(code);
            return new ColorHolder(cell, swatch, code);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final Row row = rows.get(position);
            if (holder instanceof HeaderHolder) {
                HeaderHolder header = (HeaderHolder) holder;
                // Expanded state is read from expandedSections at bind time rather than stored in
                // the row.
                boolean expanded = expandedSections.contains(row.sectionKey);
                header.chevron.setText(expanded ? "▾" : "▸");
                header.title.setText(row.sectionKey);
                // Shows assigned over section size, so a 12-color section with 5 assignments reads
                // 5/12.
                header.count.setText(sectionAssignedForHeader(row.sectionKey) + "/" + row.sectionTotal);
                // Holders are reused, so old preview dots are removed before new ones are added.
                header.previews.removeAllViews();
                // Only a collapsed section shows previews, as dots for at most its first five
                // colors.
                if (!expanded) {
                    List<PatternImportPaletteLookup.ColorEntry> colors = sectionColors(row.sectionKey);
                    int limit = Math.min(5, colors.size());
                    for (int i = 0; i < limit; i++) {
                        header.previews.addView(previewDot(colors.get(i).hex));
                    }
                }
                // The listener is set again on each bind so a reused holder toggles the key of its
                // current row.
                header.itemView.setOnClickListener(v -> toggleSection(row.sectionKey));
                return;
            }
            if (holder instanceof EmptyHolder) {
                ((EmptyHolder) holder).text.setText(row.emptyMessage);
                return;
            }
            ColorHolder color = (ColorHolder) holder;
            PatternImportPaletteLookup.ColorEntry item = row.color;
            // Only the color whose id equals config.selectedColorId gets the primary text color.
            boolean selected = item.id.equals(config.selectedColorId);
            color.code.setText(item.code);
            color.code.setTextColor(selected ? PatternImportRefineTheme.primary(activity) : PatternImportRefineTheme.textSecondary(activity));
            GradientDrawable bg = (GradientDrawable) color.swatch.getBackground();
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // each entry's hex must be in a form it accepts.
            bg.setColor(Color.parseColor(item.hex));
            color.itemView.setOnClickListener(v -> pick(item.id));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Builds a 12 dp oval with a 1 dp border and a 4 dp right gap, filled with the given hex.
         */
        private View previewDot(final String hex) {
            View dot = new View(activity);
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(Color.parseColor(hex));
            bg.setStroke(dp(1), PatternImportRefineTheme.border(activity));
            dot.setBackground(bg);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(12), dp(12));
            lp.setMargins(0, 0, dp(4), 0);
            dot.setLayoutParams(lp);
            return dot;
        }

        private int sectionAssignedForHeader(final String key) {
            List<PatternImportPaletteLookup.ColorEntry> colors = sectionColors(key);
            return sectionAssignedCount(colors);
        }

        /**
         * Regroups the unfiltered colors of the current brand and preset on every call. It returns
         * the matching section's colors, or a new empty list if no key matches.
         */
        private List<PatternImportPaletteLookup.ColorEntry> sectionColors(final String key) {
            for (PatternImportPaletteGrouping.Section section : PatternImportPaletteGrouping.sections(
                    PatternImportPaletteCatalogStore.colors(currentBrand, currentPresetId))) {
                if (section.key.equals(key)) return section.colors;
            }
            return new ArrayList<>();
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            final TextView chevron;
            final TextView title;
            final LinearLayout previews;
            final TextView count;
            HeaderHolder(final LinearLayout itemView, final TextView chevron, final TextView title,
                         final LinearLayout previews, final TextView count) {
                super(itemView);
                this.chevron = chevron;
                this.title = title;
                this.previews = previews;
                this.count = count;
            }
        }

        class EmptyHolder extends RecyclerView.ViewHolder {
            final TextView text;
            EmptyHolder(final TextView text) {
                super(text);
                this.text = text;
            }
        }

        class ColorHolder extends RecyclerView.ViewHolder {
            final View swatch;
            final TextView code;
            ColorHolder(final LinearLayout itemView, final View swatch, final TextView code) {
                super(itemView);
                this.swatch = swatch;
                this.code = code;
            }
        }
    }

    /**
     * Never intercepts, so touches pass on to children such as the search field and grid.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        return false;
    }
}
