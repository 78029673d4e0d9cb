package com.teldarex.uniplugin.xsplayer;

public final class R {
	private R() {
	}

	public static final class color {
		public static int notification_text_color = 0x7f05005d;

		private color() {
		}
	}

	public static final class drawable {
		public static int icon_xxzz_close = 0x7f0700cd;
		public static int icon_xxzz_logo = 0x7f0700ce;
		public static int icon_xxzz_next = 0x7f0700cf;
		public static int icon_xxzz_pause = 0x7f0700d0;
		public static int icon_xxzz_play = 0x7f0700d1;
		public static int icon_xxzz_previous = 0x7f0700d2;
		public static int placeholder_cover = 0x7f0700e9;

		private drawable() {
		}
	}

	public static final class id {
		public static int btn_close = 0x7f080066;
		public static int btn_next = 0x7f08006a;
		public static int btn_play_pause = 0x7f08006b;
		public static int btn_previous = 0x7f08006c;
		public static int notification_cover = 0x7f080120;
		public static int notification_title = 0x7f080123;

		private id() {
		}
	}

	public static final class layout {
		public static int notification_player = 0x7f0b005b;

		private layout() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f0e001c;

		private string() {
		}
	}
}
