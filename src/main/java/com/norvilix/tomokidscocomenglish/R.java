package com.norvilix.tomokidscocomenglish;

public final class R {
	public static final class attr {
	}

	public static final class drawable {
		public static final int btn_roading_star = 0x7f020000;
		public static final int corona_statusbar_icon_default = 0x7f020001;
		public static final int ic_maps_indicator_current_position = 0x7f020002;
		public static final int ic_maps_indicator_current_position_anim1 = 0x7f020003;
		public static final int ic_maps_indicator_current_position_anim2 = 0x7f020004;
		public static final int ic_maps_indicator_current_position_anim3 = 0x7f020005;
		public static final int ic_menu_camera = 0x7f020006;
		public static final int ic_menu_refresh = 0x7f020007;
		public static final int icon = 0x7f020008;
		public static final int loading_scene1 = 0x7f020009;
		public static final int loading_scene2 = 0x7f02000a;
		public static final int loading_scene3 = 0x7f02000b;
		public static final int loading_scene4 = 0x7f02000c;
		public static final int loading_scene5 = 0x7f02000d;
		public static final int ouya_icon = 0x7f02000e;
		public static final int unzip_ani = 0x7f02000f;
		public static final int unzip_progressbar = 0x7f020010;
	}

	public static final class id {
		public static final int antialiasing = 0x7f080001;
		public static final int current_progress_text = 0x7f080007;
		public static final int installstart_text = 0x7f080006;
		public static final int main_frame = 0x7f080002;
		public static final int progressBar1 = 0x7f080005;
		public static final int progress_layout = 0x7f080003;
		public static final int text = 0x7f080008;
		public static final int track_videos = 0x7f080000;
		public static final int unzipAni = 0x7f080004;
	}

	public static final class layout {
		public static final int options_dlg = 0x7f030000;
		public static final int viewer = 0x7f030001;
	}

	public static final class menu {
		public static final int menu = 0x7f070000;
	}

	public static final class raw {
		public static final int corona_3rd_party_licenses = 0x7f040000;
		public static final int corona_asset_widget_theme_android = 0x7f040001;
		public static final int corona_asset_widget_theme_android_2x = 0x7f040002;
		public static final int corona_asset_widget_theme_ios = 0x7f040003;
		public static final int corona_asset_widget_theme_ios_2x = 0x7f040004;
		public static final int corona_asset_widget_theme_onoff_mask = 0x7f040005;
		public static final int corona_asset_widget_theme_pickerwheel_mask = 0x7f040006;
		public static final int corona_map_view = 0x7f040007;
	}

	public static final class string {
		public static final int app_name = 0x7f050021;
		public static final int application_label = 0x7f050000;
		public static final int cancel = 0x7f05000c;
		public static final int confirm = 0x7f05000b;
		public static final int content_configure_text = 0x7f050019;
		public static final int contents_construct = 0x7f050014;
		public static final int contents_construct_error = 0x7f050015;
		public static final int contents_download_complete = 0x7f050012;
		public static final int contents_download_error = 0x7f050011;
		public static final int contents_download_stop = 0x7f050013;
		public static final int contents_not_found_error = 0x7f050016;
		public static final int delete_contents_message = 0x7f05000d;
		public static final int downloading = 0x7f050010;
		public static final int downloading_contents = 0x7f05000f;
		public static final int error = 0x7f050006;
		public static final int file_not_found = 0x7f050009;
		public static final int force_gpu_notify = 0x7f050022;
		public static final int go_to_developer_option = 0x7f050023;
		public static final int installing = 0x7f05001d;
		public static final int no = 0x7f050005;
		public static final int notification = 0x7f05000a;
		public static final int object_version_mismatch = 0x7f05001b;
		public static final int ok = 0x7f050007;
		public static final int progress_current = 0x7f050017;
		public static final int progress_total = 0x7f050018;
		public static final int really_quit = 0x7f050003;
		public static final int sdcard_not_available = 0x7f05001a;
		public static final int stand_alone = 0x7f050002;
		public static final int stop_download_message = 0x7f05000e;
		public static final int unzip_start = 0x7f05001c;
		public static final int unzip_start1 = 0x7f05001e;
		public static final int unzip_start2 = 0x7f05001f;
		public static final int unzip_start3 = 0x7f050020;
		public static final int viewer = 0x7f050001;
		public static final int warning = 0x7f050008;
		public static final int yes = 0x7f050004;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f060000;
		public static final int AppTheme = 0x7f060001;
	}
}
