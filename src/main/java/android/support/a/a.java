/*
 * Holds int resource identifiers grouped into nested classes by resource kind. It also holds two
 * styleable arrays with index constants that name positions in them. Every member is static, and
 * only the two arrays are built at run time. The plain int fields are compile-time constants, so
 * classes that read them have the numbers inlined when compiled, and editing a value here does not
 * change classes already compiled against the old one.
 */
package android.support.a;

public final class a {

    /**
     * Pairs each attribute array with index constants that name positions in it. Passing
     * FontFamilyFont to obtainStyledAttributes gives a TypedArray laid out in the array's order,
     * so FontFamilyFont_fontWeight = 5 reads the sixth entry. Both arrays have six entries, and
     * each group's indices cover 0 to 5 exactly once.
     */
    public static final class styleable {
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        /**
         * Indices follow array order, not the order of the declarations here: android_font is 0,
         * android_fontWeight is 1 and android_fontStyle is 2. Reordering an array without updating
         * its indices would read the wrong attribute.
         */
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_font = 4;
        public static final int FontFamilyFont_fontStyle = 3;
        public static final int FontFamilyFont_fontWeight = 5;
        /**
         * For FontFamily, index 0 is fontProviderAuthority and 5 is fontProviderFetchTimeout, and
         * certs sits at 3, between query and fetch strategy.
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 3;
        public static final int FontFamily_fontProviderFetchStrategy = 4;
        public static final int FontFamily_fontProviderFetchTimeout = 5;
        public static final int FontFamily_fontProviderPackage = 1;
        public static final int FontFamily_fontProviderQuery = 2;

        static {
            // The arrays are final but filled in this static block, so each is built once when the
            // class is first initialized, unlike the int fields, which are inlined constants.
            FontFamily = new int[]{2130772315, 2130772316, 2130772317, 2130772318, 2130772319, 2130772320};
            FontFamilyFont = new int[]{16844082, 16844083, 16844095, 2130772321, 2130772322, 2130772323};
        }
    }

    /**
     * This group and the ones below hold plain ids of one resource kind each, and unlike the
     * styleable constants their values carry no index meaning.
     */
    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131230745;
    }

    public static final class layout {
        public static final int notification_action = 2130903102;
        public static final int notification_action_tombstone = 2130903103;
        public static final int notification_template_custom_big = 2130903110;
        public static final int notification_template_icon_group = 2130903111;
        public static final int notification_template_part_chronometer = 2130903115;
        public static final int notification_template_part_time = 2130903116;
    }

    /**
     * An integer resource id, not the integer value itself; the stored number has to be looked up
     * through Resources.
     */
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131558410;
    }

    public static final class id {
        public static final int action_container = 2131689758;
        public static final int action_divider = 2131689765;
        public static final int action_image = 2131689759;
        public static final int action_text = 2131689760;
        public static final int actions = 2131689774;
        public static final int async = 2131689618;
        public static final int blocking = 2131689619;
        public static final int chronometer = 2131689770;
        public static final int forever = 2131689620;
        public static final int icon = 2131689652;
        public static final int icon_group = 2131689775;
        public static final int info = 2131689771;
        public static final int italic = 2131689621;
        public static final int line1 = 2131689504;
        public static final int line3 = 2131689505;
        public static final int normal = 2131689590;
        public static final int notification_background = 2131689773;
        public static final int notification_main_column = 2131689767;
        public static final int notification_main_column_container = 2131689766;
        public static final int right_icon = 2131689772;
        public static final int right_side = 2131689768;
        public static final int tag_transition_group = 2131689527;
        public static final int text = 2131689528;
        public static final int text2 = 2131689529;
        public static final int time = 2131689769;
        public static final int title = 2131689535;
    }

    public static final class drawable {
        public static final int notification_action_background = 2130837647;
        public static final int notification_bg = 2130837648;
        public static final int notification_bg_low = 2130837649;
        public static final int notification_bg_low_normal = 2130837650;
        public static final int notification_bg_low_pressed = 2130837651;
        public static final int notification_bg_normal = 2130837652;
        public static final int notification_bg_normal_pressed = 2130837653;
        public static final int notification_icon_background = 2130837654;
        public static final int notification_template_icon_bg = 2130837673;
        public static final int notification_template_icon_low_bg = 2130837674;
        public static final int notification_tile_bg = 2130837655;
        public static final int notify_panel_notification_icon_bg = 2130837656;
    }

    /**
     * Dimension ids rather than pixel sizes; they must be resolved through Resources before being
     * used as measurements.
     */
    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131361899;
        public static final int compat_button_inset_vertical_material = 2131361900;
        public static final int compat_button_padding_horizontal_material = 2131361901;
        public static final int compat_button_padding_vertical_material = 2131361902;
        public static final int compat_control_corner_material = 2131361903;
        public static final int notification_action_icon_size = 2131361968;
        public static final int notification_action_text_size = 2131361969;
        public static final int notification_big_circle_margin = 2131361970;
        public static final int notification_content_margin_start = 2131361820;
        public static final int notification_large_icon_height = 2131361971;
        public static final int notification_large_icon_width = 2131361972;
        public static final int notification_main_column_padding_top = 2131361821;
        public static final int notification_media_narrow_margin = 2131361822;
        public static final int notification_right_icon_size = 2131361973;
        public static final int notification_right_side_padding_top = 2131361818;
        public static final int notification_small_icon_background_padding = 2131361974;
        public static final int notification_small_icon_size_as_large = 2131361975;
        public static final int notification_subtext_size = 2131361976;
        public static final int notification_top_pad = 2131361977;
        public static final int notification_top_pad_large_text = 2131361978;
    }

    /**
     * Color ids rather than ARGB values; resolve them through Resources to get an actual color.
     */
    public static final class color {
        public static final int notification_action_color_filter = 2131623936;
        public static final int notification_icon_bg_color = 2131624164;
        public static final int ripple_material_light = 2131624233;
        public static final int secondary_text_default_material_light = 2131624235;
    }
}
