package com.shockwave.pdfium;

public final class R {
	private R() {
	}

	public static final class attr {
		public static int font = 0x7f030097;
		public static int fontProviderAuthority = 0x7f030099;
		public static int fontProviderCerts = 0x7f03009a;
		public static int fontProviderFetchStrategy = 0x7f03009b;
		public static int fontProviderFetchTimeout = 0x7f03009c;
		public static int fontProviderPackage = 0x7f03009d;
		public static int fontProviderQuery = 0x7f03009e;
		public static int fontStyle = 0x7f0300a0;
		public static int fontWeight = 0x7f0300a2;

		private attr() {
		}
	}

	public static final class bool {
		public static int abc_action_bar_embed_tabs = 0x7f040000;

		private bool() {
		}
	}

	public static final class color {
		public static int notification_action_color_filter = 0x7f05005a;
		public static int notification_icon_bg_color = 0x7f05005b;
		public static int notification_material_background_media_default_color = 0x7f05005c;
		public static int primary_text_default_material_dark = 0x7f050063;
		public static int ripple_material_light = 0x7f050068;
		public static int secondary_text_default_material_dark = 0x7f050069;
		public static int secondary_text_default_material_light = 0x7f05006a;

		private color() {
		}
	}

	public static final class dimen {
		public static int compat_button_inset_horizontal_material = 0x7f060051;
		public static int compat_button_inset_vertical_material = 0x7f060052;
		public static int compat_button_padding_horizontal_material = 0x7f060053;
		public static int compat_button_padding_vertical_material = 0x7f060054;
		public static int compat_control_corner_material = 0x7f060055;
		public static int notification_action_icon_size = 0x7f06006d;
		public static int notification_action_text_size = 0x7f06006e;
		public static int notification_big_circle_margin = 0x7f06006f;
		public static int notification_content_margin_start = 0x7f060070;
		public static int notification_large_icon_height = 0x7f060071;
		public static int notification_large_icon_width = 0x7f060072;
		public static int notification_main_column_padding_top = 0x7f060073;
		public static int notification_media_narrow_margin = 0x7f060074;
		public static int notification_right_icon_size = 0x7f060075;
		public static int notification_right_side_padding_top = 0x7f060076;
		public static int notification_small_icon_background_padding = 0x7f060077;
		public static int notification_small_icon_size_as_large = 0x7f060078;
		public static int notification_subtext_size = 0x7f060079;
		public static int notification_top_pad = 0x7f06007a;
		public static int notification_top_pad_large_text = 0x7f06007b;

		private dimen() {
		}
	}

	public static final class drawable {
		public static int notification_action_background = 0x7f0700da;
		public static int notification_bg = 0x7f0700db;
		public static int notification_bg_low = 0x7f0700dc;
		public static int notification_bg_low_normal = 0x7f0700dd;
		public static int notification_bg_low_pressed = 0x7f0700de;
		public static int notification_bg_normal = 0x7f0700df;
		public static int notification_bg_normal_pressed = 0x7f0700e0;
		public static int notification_icon_background = 0x7f0700e1;
		public static int notification_template_icon_bg = 0x7f0700e3;
		public static int notification_template_icon_low_bg = 0x7f0700e4;
		public static int notification_tile_bg = 0x7f0700e5;
		public static int notify_panel_notification_icon_bg = 0x7f0700e6;

		private drawable() {
		}
	}

	public static final class id {
		public static int action0 = 0x7f080027;
		public static int action_container = 0x7f08002f;
		public static int action_divider = 0x7f080031;
		public static int action_image = 0x7f080032;
		public static int action_text = 0x7f080038;
		public static int actions = 0x7f080039;
		public static int async = 0x7f080049;
		public static int blocking = 0x7f080061;
		public static int cancel_action = 0x7f080073;
		public static int chronometer = 0x7f080083;
		public static int end_padder = 0x7f0800c3;
		public static int forever = 0x7f0800d7;
		public static int icon = 0x7f0800e5;
		public static int icon_group = 0x7f0800e6;
		public static int info = 0x7f0800ef;
		public static int italic = 0x7f0800f0;
		public static int line1 = 0x7f080101;
		public static int line3 = 0x7f080102;
		public static int media_actions = 0x7f080112;
		public static int normal = 0x7f08011e;
		public static int notification_background = 0x7f08011f;
		public static int notification_main_column = 0x7f080121;
		public static int notification_main_column_container = 0x7f080122;
		public static int right_icon = 0x7f080143;
		public static int right_side = 0x7f080144;
		public static int status_bar_latest_event_content = 0x7f080171;
		public static int text = 0x7f08018c;
		public static int text2 = 0x7f08018d;
		public static int time = 0x7f080194;
		public static int title = 0x7f080195;

		private id() {
		}
	}

	public static final class integer {
		public static int cancel_button_image_alpha = 0x7f090002;
		public static int status_bar_notification_info_maxnum = 0x7f090004;

		private integer() {
		}
	}

	public static final class layout {
		public static int notification_action = 0x7f0b0057;
		public static int notification_action_tombstone = 0x7f0b0058;
		public static int notification_media_action = 0x7f0b0059;
		public static int notification_media_cancel_action = 0x7f0b005a;
		public static int notification_template_big_media = 0x7f0b005c;
		public static int notification_template_big_media_custom = 0x7f0b005d;
		public static int notification_template_big_media_narrow = 0x7f0b005e;
		public static int notification_template_big_media_narrow_custom = 0x7f0b005f;
		public static int notification_template_custom_big = 0x7f0b0060;
		public static int notification_template_icon_group = 0x7f0b0061;
		public static int notification_template_lines_media = 0x7f0b0062;
		public static int notification_template_media = 0x7f0b0063;
		public static int notification_template_media_custom = 0x7f0b0064;
		public static int notification_template_part_chronometer = 0x7f0b0065;
		public static int notification_template_part_time = 0x7f0b0066;

		private layout() {
		}
	}

	public static final class string {
		public static int status_bar_notification_info_overflow = 0x7f0e0155;

		private string() {
		}
	}

	public static final class style {
		public static int TextAppearance_Compat_Notification = 0x7f0f00ff;
		public static int TextAppearance_Compat_Notification_Info = 0x7f0f0100;
		public static int TextAppearance_Compat_Notification_Info_Media = 0x7f0f0101;
		public static int TextAppearance_Compat_Notification_Line2 = 0x7f0f0102;
		public static int TextAppearance_Compat_Notification_Line2_Media = 0x7f0f0103;
		public static int TextAppearance_Compat_Notification_Media = 0x7f0f0104;
		public static int TextAppearance_Compat_Notification_Time = 0x7f0f0105;
		public static int TextAppearance_Compat_Notification_Time_Media = 0x7f0f0106;
		public static int TextAppearance_Compat_Notification_Title = 0x7f0f0107;
		public static int TextAppearance_Compat_Notification_Title_Media = 0x7f0f0108;
		public static int Widget_Compat_NotificationActionContainer = 0x7f0f0179;
		public static int Widget_Compat_NotificationActionText = 0x7f0f017a;

		private style() {
		}
	}

	public static final class styleable {
		public static int[] FontFamily = {
				0x7f030099, 0x7f03009a, 0x7f03009b, 0x7f03009c,
				0x7f03009d, 0x7f03009e, 0x7f03009f,
		};
		public static int FontFamilyFont_android_font = 0x00000000;
		public static int FontFamilyFont_android_fontStyle = 0x00000002;
		public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
		public static int FontFamilyFont_android_fontWeight = 0x00000001;
		public static int FontFamilyFont_android_ttcIndex = 0x00000003;
		public static int FontFamilyFont_font = 0x00000005;
		public static int FontFamilyFont_fontStyle = 0x00000006;
		public static int FontFamilyFont_fontVariationSettings = 0x00000007;
		public static int FontFamilyFont_fontWeight = 0x00000008;
		public static int FontFamilyFont_ttcIndex = 0x00000009;
		public static int[] FontFamilyFont = {
				0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
				0x01010570, 0x7f030097, 0x7f0300a0, 0x7f0300a1,
				0x7f0300a2, 0x7f030176,
		};
		public static int FontFamily_fontProviderAuthority = 0x00000000;
		public static int FontFamily_fontProviderCerts = 0x00000001;
		public static int FontFamily_fontProviderFetchStrategy = 0x00000002;
		public static int FontFamily_fontProviderFetchTimeout = 0x00000003;
		public static int FontFamily_fontProviderPackage = 0x00000004;
		public static int FontFamily_fontProviderQuery = 0x00000005;
		public static int FontFamily_fontProviderSystemFontFamily = 0x00000006;

		private styleable() {
		}
	}
}
