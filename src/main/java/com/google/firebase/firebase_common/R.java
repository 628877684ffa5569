package com.google.firebase.firebase_common;

public final class R {

    private R() {}

    public static final class attr {

        /**
         *
         * <p>Must be a string that references a font family.
         *                                 </p>
         */
        public static final int font = 2130903447;
        /**
         * The authority of the Font Provider to be used for the request.
         */
        public static final int fontProviderAuthority = 2130903449;
        /**
         * Must be an array reference for an array of the hash arrays used to verify the
         *                                 provider.
         */
        public static final int fontProviderCerts = 2130903450;
        /**
         * Whether or not to fetch the Font Provider font even if it is cached. The default
         *                                 is to fetch only when not already cached. This should only be used in exceptional
         *                                 cases.
         */
        public static final int fontProviderFetchStrategy = 2130903451;
        /**
         * The timeout in milliseconds to allow fetching from the Font Provider.
         * If this timeout is exceeded, the cache will not be updated but a cached copy
         * will be used.
         */
        public static final int fontProviderFetchTimeout = 2130903452;
        /**
         * The package of the Font Provider to be used for the request.
         */
        public static final int fontProviderPackage = 2130903453;
        /**
         * The query to be sent over to the provider.
         */
        public static final int fontProviderQuery = 2130903454;
        public static final int fontStyle = 2130903455;
        public static final int fontWeight = 2130903457;

        private attr() {}
    }

    public static final class bool {

        public static final int abc_action_bar_embed_tabs = 2130968576;

        private bool() {}
    }

    public static final class color {

        public static final int notification_action_color_filter = 2131034319;
        public static final int notification_icon_bg_color = 2131034320;
        public static final int notification_material_background_media_default_color =
                2131034321;
        public static final int primary_text_default_material_dark = 2131034336;
        public static final int ripple_material_light = 2131034344;
        public static final int secondary_text_default_material_dark = 2131034345;
        public static final int secondary_text_default_material_light = 2131034346;

        private color() {}
    }

    public static final class dimen {

        public static final int compat_button_inset_horizontal_material = 2131099731;
        public static final int compat_button_inset_vertical_material = 2131099732;
        public static final int compat_button_padding_horizontal_material = 2131099733;
        public static final int compat_button_padding_vertical_material = 2131099734;
        public static final int compat_control_corner_material = 2131099735;
        public static final int notification_action_icon_size = 2131099968;
        public static final int notification_action_text_size = 2131099969;
        public static final int notification_big_circle_margin = 2131099970;
        public static final int notification_content_margin_start = 2131099971;
        public static final int notification_large_icon_height = 2131099972;
        public static final int notification_large_icon_width = 2131099973;
        public static final int notification_main_column_padding_top = 2131099974;
        public static final int notification_media_narrow_margin = 2131099975;
        public static final int notification_right_icon_size = 2131099976;
        public static final int notification_right_side_padding_top = 2131099977;
        public static final int notification_small_icon_background_padding = 2131099978;
        public static final int notification_small_icon_size_as_large = 2131099979;
        public static final int notification_subtext_size = 2131099980;
        public static final int notification_top_pad = 2131099981;
        public static final int notification_top_pad_large_text = 2131099982;

        private dimen() {}
    }

    public static final class drawable {

        public static final int notification_action_background = 2131165345;
        public static final int notification_bg = 2131165346;
        public static final int notification_bg_low = 2131165347;
        public static final int notification_bg_low_normal = 2131165348;
        public static final int notification_bg_low_pressed = 2131165349;
        public static final int notification_bg_normal = 2131165350;
        public static final int notification_bg_normal_pressed = 2131165351;
        public static final int notification_icon_background = 2131165352;
        public static final int notification_template_icon_bg = 2131165353;
        public static final int notification_template_icon_low_bg = 2131165354;
        public static final int notification_tile_bg = 2131165355;
        public static final int notify_panel_notification_icon_bg = 2131165356;

        private drawable() {}
    }

    public static final class id {

        public static final int action0 = 2131230770;
        public static final int action_container = 2131230778;
        public static final int action_divider = 2131230780;
        public static final int action_image = 2131230781;
        public static final int action_text = 2131230787;
        public static final int actions = 2131230788;
        public static final int async = 2131230813;
        public static final int blocking = 2131230824;
        public static final int cancel_action = 2131230831;
        public static final int chronometer = 2131230846;
        public static final int end_padder = 2131230907;
        public static final int forever = 2131230923;
        public static final int icon = 2131230939;
        public static final int icon_group = 2131230941;
        public static final int info = 2131230947;
        public static final int italic = 2131230950;
        public static final int line1 = 2131230965;
        public static final int line3 = 2131230966;
        public static final int media_actions = 2131230979;
        public static final int normal = 2131231025;
        public static final int notification_background = 2131231026;
        public static final int notification_main_column = 2131231027;
        public static final int notification_main_column_container = 2131231028;
        public static final int right_icon = 2131231087;
        public static final int right_side = 2131231088;
        public static final int status_bar_latest_event_content = 2131231175;
        public static final int text = 2131231198;
        public static final int text2 = 2131231199;
        public static final int time = 2131231218;
        public static final int title = 2131231224;

        private id() {}
    }

    public static final class integer {

        public static final int cancel_button_image_alpha = 2131296261;
        public static final int google_play_services_version = 2131296265;
        public static final int status_bar_notification_info_maxnum = 2131296278;

        private integer() {}
    }

    public static final class layout {

        public static final int notification_action = 2131427432;
        public static final int notification_action_tombstone = 2131427433;
        public static final int notification_media_action = 2131427434;
        public static final int notification_media_cancel_action = 2131427435;
        public static final int notification_template_big_media = 2131427436;
        public static final int notification_template_big_media_custom = 2131427437;
        public static final int notification_template_big_media_narrow = 2131427438;
        public static final int notification_template_big_media_narrow_custom = 2131427439;
        public static final int notification_template_custom_big = 2131427440;
        public static final int notification_template_icon_group = 2131427441;
        public static final int notification_template_lines_media = 2131427442;
        public static final int notification_template_media = 2131427443;
        public static final int notification_template_media_custom = 2131427444;
        public static final int notification_template_part_chronometer = 2131427445;
        public static final int notification_template_part_time = 2131427446;

        private layout() {}
    }

    public static final class string {

        public static final int common_google_play_services_unknown_issue = 2131689550;
        public static final int status_bar_notification_info_overflow = 2131689727;

        private string() {}
    }

    public static final class style {

        public static final int TextAppearance_Compat_Notification = 2131755396;
        public static final int TextAppearance_Compat_Notification_Info = 2131755397;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131755398;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131755399;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131755400;
        public static final int TextAppearance_Compat_Notification_Media = 2131755401;
        public static final int TextAppearance_Compat_Notification_Time = 2131755402;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131755403;
        public static final int TextAppearance_Compat_Notification_Title = 2131755404;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131755405;
        public static final int Widget_Compat_NotificationActionContainer = 2131755634;
        public static final int Widget_Compat_NotificationActionText = 2131755635;

        private style() {}
    }

    public static final class styleable {

        /**
         * <p>This symbol is the offset where the {@link android.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * @attr name android:font
         */
        public static final int FontFamilyFont_android_font = 0;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * @attr name android:fontWeight
         */
        public static final int FontFamilyFont_android_fontWeight = 1;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * @attr name android:fontStyle
         */
        public static final int FontFamilyFont_android_fontStyle = 2;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * @attr name android:ttcIndex
         */
        public static final int FontFamilyFont_android_ttcIndex = 3;
        /**
         * <p>This symbol is the offset where the {@link android.R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * @attr name android:fontVariationSettings
         */
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#font}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * <p>Must be a string that references a font family.
         *                                 </p>
         * 
         * @attr name com.talvalia.emayecgmonitor:font
         */
        public static final int FontFamilyFont_font = 5;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontStyle}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * <p>Must be an enum value.
         *                                 </p>
         * 
         * @attr name com.talvalia.emayecgmonitor:fontStyle
         */
        public static final int FontFamilyFont_fontStyle = 6;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontVariationSettings}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * <p>Must be A style value for Variable Fonts. String.
         * A string is needed here, because currently there is no way to support axis array
         * with the XML resources.
         *                                 </p>
         * 
         * @attr name com.talvalia.emayecgmonitor:fontVariationSettings
         */
        public static final int FontFamilyFont_fontVariationSettings = 7;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontWeight}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * <p>Must be an integer between 1-1000.
         *                                 </p>
         * 
         * @attr name com.talvalia.emayecgmonitor:fontWeight
         */
        public static final int FontFamilyFont_fontWeight = 8;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#ttcIndex}
         * attribute's value can be found in the {@link #FontFamilyFont} array.
         * 
         * <p>Must be an integer value, expected value for this value is 0 or higher. Or -1 if
         *                                  is not provided.
         *                                 </p>
         * 
         * @attr name com.talvalia.emayecgmonitor:ttcIndex
         */
        public static final int FontFamilyFont_ttcIndex = 9;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontProviderAuthority}
         * attribute's value can be found in the {@link #FontFamily} array.
         * 
         * <p>The authority of the Font Provider to be used for the request.
         * 
         * 
         * @attr name com.talvalia.emayecgmonitor:fontProviderAuthority
         */
        public static final int FontFamily_fontProviderAuthority = 0;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontProviderCerts}
         * attribute's value can be found in the {@link #FontFamily} array.
         * 
         * <p>Must be an array reference for an array of the hash arrays used to verify the
         *                                 provider.
         * 
         * 
         * @attr name com.talvalia.emayecgmonitor:fontProviderCerts
         */
        public static final int FontFamily_fontProviderCerts = 1;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontProviderFetchStrategy}
         * attribute's value can be found in the {@link #FontFamily} array.
         * 
         * <p>Whether or not to fetch the Font Provider font even if it is cached. The default
         *                                 is to fetch only when not already cached. This should only be used in exceptional
         *                                 cases.
         * 
         * 
         * @attr name com.talvalia.emayecgmonitor:fontProviderFetchStrategy
         */
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontProviderFetchTimeout}
         * attribute's value can be found in the {@link #FontFamily} array.
         * 
         * <p>The timeout in milliseconds to allow fetching from the Font Provider.
         * If this timeout is exceeded, the cache will not be updated but a cached copy
         * will be used.
         * 
         * 
         * @attr name com.talvalia.emayecgmonitor:fontProviderFetchTimeout
         */
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontProviderPackage}
         * attribute's value can be found in the {@link #FontFamily} array.
         * 
         * <p>The package of the Font Provider to be used for the request.
         * 
         * 
         * @attr name com.talvalia.emayecgmonitor:fontProviderPackage
         */
        public static final int FontFamily_fontProviderPackage = 4;
        /**
         * <p>This symbol is the offset where the {@link com.talvalia.emayecgmonitor.R.attr#fontProviderQuery}
         * attribute's value can be found in the {@link #FontFamily} array.
         * 
         * <p>The query to be sent over to the provider.
         * 
         * 
         * @attr name com.talvalia.emayecgmonitor:fontProviderQuery
         */
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] FontFamily = {
            R.attr.fontProviderAuthority,
            R.attr.fontProviderCerts,
            R.attr.fontProviderFetchStrategy,
            R.attr.fontProviderFetchTimeout,
            R.attr.fontProviderPackage,
            R.attr.fontProviderQuery
        };
        public static final int[] FontFamilyFont = {
            android.R.attr.font,
            android.R.attr.fontWeight,
            android.R.attr.fontStyle,
            android.R.attr.ttcIndex,
            android.R.attr.fontVariationSettings,
            R.attr.font,
            R.attr.fontStyle,
            2130903456,
            R.attr.fontWeight,
            2130904146
        };

        private styleable() {}
    }
}
