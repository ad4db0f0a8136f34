package com.elteren.patternimport;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int pattern_import_align_box_indigo = 0x7f060375;
        public static int pattern_import_amber_bg = 0x7f060376;
        public static int pattern_import_amber_border = 0x7f060377;
        public static int pattern_import_amber_text = 0x7f060378;
        public static int pattern_import_border = 0x7f060379;
        public static int pattern_import_cancel_btn_bg = 0x7f06037a;
        public static int pattern_import_canvas_bg = 0x7f06037b;
        public static int pattern_import_card_bg = 0x7f06037c;
        public static int pattern_import_crop_handle = 0x7f06037d;
        public static int pattern_import_destructive = 0x7f06037e;
        public static int pattern_import_dialog_overlay = 0x7f06037f;
        public static int pattern_import_field_bg = 0x7f060380;
        public static int pattern_import_green_complete = 0x7f060381;
        public static int pattern_import_hint_red = 0x7f060382;
        public static int pattern_import_nudge_blue_bg = 0x7f060383;
        public static int pattern_import_nudge_blue_text = 0x7f060384;
        public static int pattern_import_nudge_red_bg = 0x7f060385;
        public static int pattern_import_nudge_red_text = 0x7f060386;
        public static int pattern_import_overlay = 0x7f060387;
        public static int pattern_import_page_bg = 0x7f060388;
        public static int pattern_import_primary = 0x7f060389;
        public static int pattern_import_primary_flow = 0x7f06038a;
        public static int pattern_import_slider_active = 0x7f06038b;
        public static int pattern_import_slider_thumb_shadow = 0x7f06038c;
        public static int pattern_import_slider_thumb_stroke = 0x7f06038d;
        public static int pattern_import_slider_track = 0x7f06038e;
        public static int pattern_import_text_muted = 0x7f06038f;
        public static int pattern_import_text_primary = 0x7f060390;
        public static int pattern_import_text_secondary = 0x7f060391;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int pattern_import_align_box_diagonal_stroke = 0x7f07049a;
        public static int pattern_import_align_box_inner_stroke = 0x7f07049b;
        public static int pattern_import_align_box_stroke = 0x7f07049c;
        public static int pattern_import_align_crosshair_arm = 0x7f07049d;
        public static int pattern_import_align_crosshair_center = 0x7f07049e;
        public static int pattern_import_align_grid_stroke = 0x7f07049f;
        public static int pattern_import_banner_radius = 0x7f0704a0;
        public static int pattern_import_button_height = 0x7f0704a1;
        public static int pattern_import_button_radius = 0x7f0704a2;
        public static int pattern_import_card_padding = 0x7f0704a3;
        public static int pattern_import_card_radius = 0x7f0704a4;
        public static int pattern_import_chip_radius = 0x7f0704a5;
        public static int pattern_import_corner_viewport_elevation = 0x7f0704a6;
        public static int pattern_import_corner_viewport_grid_inner_stroke = 0x7f0704a7;
        public static int pattern_import_corner_viewport_guide_stroke = 0x7f0704a8;
        public static int pattern_import_corner_viewport_radius = 0x7f0704a9;
        public static int pattern_import_crop_box_dash_off = 0x7f0704aa;
        public static int pattern_import_crop_box_dash_on = 0x7f0704ab;
        public static int pattern_import_crop_box_stroke = 0x7f0704ac;
        public static int pattern_import_crop_grid_stroke = 0x7f0704ad;
        public static int pattern_import_crop_handle_inner = 0x7f0704ae;
        public static int pattern_import_crop_handle_outer = 0x7f0704af;
        public static int pattern_import_crop_handle_stroke = 0x7f0704b0;
        public static int pattern_import_crosshair_hit_half = 0x7f0704b1;
        public static int pattern_import_crosshair_width = 0x7f0704b2;
        public static int pattern_import_dialog_radius = 0x7f0704b3;
        public static int pattern_import_floating_panel_border_width = 0x7f0704b4;
        public static int pattern_import_floating_panel_elevation = 0x7f0704b5;
        public static int pattern_import_flow_card_radius = 0x7f0704b6;
        public static int pattern_import_footer_button_height = 0x7f0704b7;
        public static int pattern_import_grid_fitting_canvas_gap = 0x7f0704b8;
        public static int pattern_import_grid_fitting_canvas_margin_h = 0x7f0704b9;
        public static int pattern_import_grid_fitting_canvas_margin_top = 0x7f0704ba;
        public static int pattern_import_grid_fitting_compact_btn = 0x7f0704bb;
        public static int pattern_import_grid_fitting_dpad_height = 0x7f0704bc;
        public static int pattern_import_grid_fitting_footer_height = 0x7f0704bd;
        public static int pattern_import_grid_fitting_footer_radius = 0x7f0704be;
        public static int pattern_import_grid_fitting_header_icon = 0x7f0704bf;
        public static int pattern_import_grid_fitting_hint_image = 0x7f0704c0;
        public static int pattern_import_grid_fitting_inner_radius = 0x7f0704c1;
        public static int pattern_import_grid_fitting_panel_radius = 0x7f0704c2;
        public static int pattern_import_grid_fitting_press_radius = 0x7f0704c3;
        public static int pattern_import_grid_fitting_sheet_bottom_extra = 0x7f0704c4;
        public static int pattern_import_grid_fitting_sheet_pad_bottom = 0x7f0704c5;
        public static int pattern_import_grid_fitting_sheet_pad_h = 0x7f0704c6;
        public static int pattern_import_grid_fitting_sheet_pad_top = 0x7f0704c7;
        public static int pattern_import_grid_fitting_sheet_radius = 0x7f0704c8;
        public static int pattern_import_grid_fitting_value_radius = 0x7f0704c9;
        public static int pattern_import_grid_stepper_height = 0x7f0704ca;
        public static int pattern_import_grid_stepper_width = 0x7f0704cb;
        public static int pattern_import_legend_crop_preview_header_height = 0x7f0704cc;
        public static int pattern_import_legend_crop_preview_min_image_height = 0x7f0704cd;
        public static int pattern_import_legend_crop_preview_min_width = 0x7f0704ce;
        public static int pattern_import_legend_crop_toolbar_btn_pad_h = 0x7f0704cf;
        public static int pattern_import_legend_crop_toolbar_pad_v = 0x7f0704d0;
        public static int pattern_import_legend_crop_toolbar_title_inset_h = 0x7f0704d1;
        public static int pattern_import_modal_border_width = 0x7f0704d2;
        public static int pattern_import_modal_elevation = 0x7f0704d3;
        public static int pattern_import_modal_margin_h = 0x7f0704d4;
        public static int pattern_import_modal_max_width = 0x7f0704d5;
        public static int pattern_import_nudge_button_size = 0x7f0704d6;
        public static int pattern_import_page_padding = 0x7f0704d7;
        public static int pattern_import_pin_head_radius = 0x7f0704d8;
        public static int pattern_import_pin_head_stroke = 0x7f0704d9;
        public static int pattern_import_pin_hint_inner_inset = 0x7f0704da;
        public static int pattern_import_pin_hint_text_max = 0x7f0704db;
        public static int pattern_import_pin_hint_text_min = 0x7f0704dc;
        public static int pattern_import_pin_hit_radius = 0x7f0704dd;
        public static int pattern_import_pin_joint_hit_radius = 0x7f0704de;
        public static int pattern_import_pin_joint_radius = 0x7f0704df;
        public static int pattern_import_pin_joint_stroke = 0x7f0704e0;
        public static int pattern_import_pin_stem_length = 0x7f0704e1;
        public static int pattern_import_pin_stem_stroke = 0x7f0704e2;
        public static int pattern_import_progress_panel_margin_h = 0x7f0704e3;
        public static int pattern_import_progress_panel_max_width = 0x7f0704e4;
        public static int pattern_import_refine_cell_gap = 0x7f0704e5;
        public static int pattern_import_refine_cell_radius = 0x7f0704e6;
        public static int pattern_import_refine_cell_size = 0x7f0704e7;
        public static int pattern_import_refine_compact_pad_h = 0x7f0704e8;
        public static int pattern_import_refine_compact_pad_v = 0x7f0704e9;
        public static int pattern_import_refine_compact_radius = 0x7f0704ea;
        public static int pattern_import_refine_grid_pad_bottom = 0x7f0704eb;
        public static int pattern_import_refine_grid_pad_h = 0x7f0704ec;
        public static int pattern_import_refine_grid_pad_top = 0x7f0704ed;
        public static int pattern_import_refine_nav_height = 0x7f0704ee;
        public static int pattern_import_refine_nav_width = 0x7f0704ef;
        public static int pattern_import_refine_toolbar_pad_v = 0x7f0704f0;
        public static int pattern_import_refine_toolbar_primary_pad_h = 0x7f0704f1;
        public static int pattern_import_slider_thumb_height = 0x7f0704f2;
        public static int pattern_import_slider_thumb_radius = 0x7f0704f3;
        public static int pattern_import_slider_thumb_width = 0x7f0704f4;
        public static int pattern_import_slider_track_height = 0x7f0704f5;
        public static int pattern_import_slider_track_radius = 0x7f0704f6;
        public static int pattern_import_wide_side_rail_width = 0x7f0704f7;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_pattern_import_chevron_down = 0x7f080198;
        public static int ic_pattern_import_chevron_left = 0x7f080199;
        public static int ic_pattern_import_chevron_right = 0x7f08019a;
        public static int ic_pattern_import_chevron_up = 0x7f08019b;
        public static int ic_pattern_import_minus = 0x7f08019c;
        public static int ic_pattern_import_plus = 0x7f08019d;
        public static int ic_pattern_import_scope = 0x7f08019e;
        public static int ic_pattern_import_viewfinder = 0x7f08019f;
        public static int pattern_import_slider_thumb = 0x7f0802ed;
        public static int pattern_import_slider_track = 0x7f0802ee;
        public static int pattern_import_trash_circle = 0x7f0802ef;
    }
}
