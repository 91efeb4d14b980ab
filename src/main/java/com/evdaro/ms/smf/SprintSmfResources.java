/*
 * Holds fixed integer constants grouped by kind into nested classes. Each is a public static final
 * int with a literal value, so it is a compile-time constant that Java copies into any code using
 * it when that code is compiled; a changed value reaches callers only after they are rebuilt.
 * Within each group the names are in ascending character order and the values rise with them. Each
 * group's values sit in a numeric band of their own, so no value repeats across groups. Because
 * values follow name order, a new name placed between two consecutive values can't keep that
 * ordering unless other values move.
 */
package com.evdaro.ms.smf;

/**
 * @hide
 * @exclude
 */
@SuppressWarnings("unused")
public final class SprintSmfResources {

	/**
	 * Two consecutive values, 2131755009 and 2131755010, in the same order as their names.
	 */
	public static final class XmlResources {
		public static final int sprint_smf_cp_help_prefs = 2131755009;
		public static final int sprint_smf_wfc_help_prefs = 2131755010;
	}

	/**
	 * 57 values in three runs: 2131558414 to 2131558419, 2131558421 to 2131558431, and 2131558456
	 * to 2131558495. Because 2131558420 and the span 2131558432 to 2131558455 are skipped, a value
	 * can't be worked out from an entry's position in the list.
	 */
	public static final class StringResources {
		public static final int common_google_play_services_enable_button = 2131558414;
		public static final int common_google_play_services_enable_text = 2131558415;
		public static final int common_google_play_services_enable_title = 2131558416;
		public static final int common_google_play_services_install_button = 2131558417;
		public static final int common_google_play_services_install_text = 2131558418;
		public static final int common_google_play_services_install_title = 2131558419;
		/**
		 * Follows 2131558419 on the line above and skips 2131558420.
		 */
		public static final int common_google_play_services_notification_ticker = 2131558421;
		public static final int common_google_play_services_unknown_issue = 2131558422;
		public static final int common_google_play_services_unsupported_text = 2131558423;
		public static final int common_google_play_services_update_button = 2131558424;
		public static final int common_google_play_services_update_text = 2131558425;
		public static final int common_google_play_services_update_title = 2131558426;
		public static final int common_google_play_services_updating_text = 2131558427;
		public static final int common_google_play_services_wear_update_text = 2131558428;
		public static final int common_open_on_phone = 2131558429;
		public static final int common_signin_button_text = 2131558430;
		public static final int common_signin_button_text_long = 2131558431;
		/**
		 * Jumps from 2131558431 to 2131558456. From here to the end of the group, each value is
		 * one more than the one before it, ending at 2131558495 on the last entry.
		 */
		public static final int sprint_smf_activity_configuring = 2131558456;
		public static final int sprint_smf_activity_error_loading = 2131558457;
		public static final int sprint_smf_cp_browse_summary = 2131558458;
		public static final int sprint_smf_cp_browse_title = 2131558459;
		public static final int sprint_smf_cp_desc_browsing = 2131558460;
		public static final int sprint_smf_cp_desc_logo = 2131558461;
		public static final int sprint_smf_cp_desc_stay_connected = 2131558462;
		public static final int sprint_smf_cp_faq_summary = 2131558463;
		public static final int sprint_smf_cp_faq_title = 2131558464;
		public static final int sprint_smf_cp_get_started_summary = 2131558465;
		public static final int sprint_smf_cp_get_started_title = 2131558466;
		public static final int sprint_smf_cp_help_title = 2131558467;
		public static final int sprint_smf_cp_intl_calls_summary = 2131558468;
		public static final int sprint_smf_cp_intl_calls_title = 2131558469;
		public static final int sprint_smf_cp_more_ways_summary = 2131558470;
		public static final int sprint_smf_cp_more_ways_title = 2131558471;
		public static final int sprint_smf_cp_overview_summary = 2131558472;
		public static final int sprint_smf_cp_overview_title = 2131558473;
		public static final int sprint_smf_cp_splash_message = 2131558474;
		public static final int sprint_smf_cp_splash_title = 2131558475;
		public static final int sprint_smf_cp_splash_welcome = 2131558476;
		public static final int sprint_smf_cp_stay_connected_summary = 2131558477;
		public static final int sprint_smf_cp_stay_connected_title = 2131558478;
		public static final int sprint_smf_done = 2131558479;
		public static final int sprint_smf_get_started = 2131558480;
		public static final int sprint_smf_logo_desc = 2131558481;
		public static final int sprint_smf_next = 2131558482;
		public static final int sprint_smf_skip = 2131558483;
		public static final int sprint_smf_wfc_desc_intl = 2131558484;
		public static final int sprint_smf_wfc_desc_smartphone = 2131558485;
		public static final int sprint_smf_wfc_desc_started = 2131558486;
		public static final int sprint_smf_wfc_desc_wifi = 2131558487;
		public static final int sprint_smf_wfc_faq_title = 2131558488;
		public static final int sprint_smf_wfc_free_wifi_summary = 2131558489;
		public static final int sprint_smf_wfc_free_wifi_title = 2131558490;
		public static final int sprint_smf_wfc_get_started_summary = 2131558491;
		public static final int sprint_smf_wfc_help_title = 2131558492;
		public static final int sprint_smf_wfc_more_ways_summary = 2131558493;
		public static final int sprint_smf_wfc_overview_title = 2131558494;
		public static final int status_bar_notification_info_overflow = 2131558495;
	}

	/**
	 * Twenty values: 2131361798 stands alone, then 2131361802 through 2131361820 run with no gaps.
	 */
	public static final class LayoutResources {
		public static final int activity_sprint_smf_content = 2131361798;
		/**
		 * Skips 2131361799 to 2131361801 after the entry above, and starts the gap-free run that
		 * ends the group.
		 */
		public static final int fragment_sprint_smf_address_entry = 2131361802;
		public static final int fragment_sprint_smf_address_loading = 2131361803;
		public static final int fragment_sprint_smf_qs_content = 2131361804;
		public static final int fragment_sprint_smf_web_content = 2131361805;
		public static final int notification_action = 2131361806;
		public static final int notification_action_tombstone = 2131361807;
		public static final int notification_media_action = 2131361808;
		public static final int notification_media_cancel_action = 2131361809;
		public static final int notification_template_big_media = 2131361810;
		public static final int notification_template_big_media_custom = 2131361811;
		public static final int notification_template_big_media_narrow = 2131361812;
		public static final int notification_template_big_media_narrow_custom = 2131361813;
		public static final int notification_template_custom_big = 2131361814;
		public static final int notification_template_icon_group = 2131361815;
		public static final int notification_template_lines_media = 2131361816;
		public static final int notification_template_media = 2131361817;
		public static final int notification_template_media_custom = 2131361818;
		public static final int notification_template_part_chronometer = 2131361819;
		public static final int notification_template_part_time = 2131361820;
	}

	/**
	 * 49 values with many gaps, such as 2131230721 followed by 2131230723, and 2131230811 followed
	 * by 2131230823 at the end. Only some stretches run without gaps, so neighbouring names don't
	 * imply neighbouring numbers.
	 */
	public static final class IdResources {
		public static final int action0 = 2131230721;
		/**
		 * Skips 2131230722.
		 */
		public static final int action_container = 2131230723;
		public static final int action_divider = 2131230724;
		public static final int action_image = 2131230725;
		public static final int action_text = 2131230726;
		public static final int actions = 2131230727;
		/**
		 * Skips 2131230728 after actions' 2131230727; the next entry, 2131230730, is consecutive
		 * again.
		 */
		public static final int adjust_height = 2131230729;
		public static final int adjust_width = 2131230730;
		/**
		 * Jumps from 2131230730 to 2131230742, the widest gap in this group.
		 */
		public static final int async = 2131230742;
		public static final int auto = 2131230743;
		public static final int blocking = 2131230744;
		public static final int cancel_action = 2131230748;
		public static final int chronometer = 2131230752;
		public static final int dark = 2131230757;
		public static final int end_padder = 2131230761;
		public static final int forever = 2131230765;
		public static final int icon = 2131230766;
		public static final int icon_group = 2131230767;
		public static final int icon_only = 2131230768;
		public static final int info = 2131230770;
		public static final int italic = 2131230771;
		public static final int light = 2131230773;
		public static final int line1 = 2131230774;
		public static final int line3 = 2131230775;
		public static final int media_actions = 2131230776;
		public static final int none = 2131230778;
		public static final int normal = 2131230779;
		public static final int notification_background = 2131230780;
		public static final int notification_main_column = 2131230781;
		public static final int notification_main_column_container = 2131230782;
		public static final int qs_content = 2131230785;
		public static final int right_icon = 2131230790;
		public static final int right_side = 2131230791;
		/**
		 * Starts the longest gap-free run, ten values from 2131230793 up to standard's 2131230802.
		 */
		public static final int sprint_smf_content_webview = 2131230793;
		public static final int sprint_smf_main_content = 2131230794;
		public static final int sprint_smf_qs_content_desc = 2131230795;
		public static final int sprint_smf_qs_content_icon = 2131230796;
		public static final int sprint_smf_qs_content_skip = 2131230797;
		public static final int sprint_smf_qs_content_title = 2131230798;
		public static final int sprint_smf_qs_primary_action = 2131230799;
		public static final int sprint_smf_vowifi_configuring_text = 2131230800;
		public static final int sprint_smf_vowifi_webview = 2131230801;
		public static final int standard = 2131230802;
		public static final int status_bar_latest_event_content = 2131230804;
		public static final int text = 2131230808;
		public static final int text2 = 2131230809;
		public static final int time = 2131230810;
		public static final int title = 2131230811;
		/**
		 * The last and largest value in the group, twelve above title's 2131230811.
		 */
		public static final int wide = 2131230823;
	}

	/**
	 * 43 values in five runs: 2131165191 to 2131165209, 2131165211 to 2131165212, 2131165215 to
	 * 2131165221, 2131165224 to 2131165235, and 2131165238 to 2131165240. The numbers between runs
	 * don't appear here.
	 */
	public static final class DrawableResources {
		public static final int common_full_open_on_phone = 2131165191;
		public static final int common_google_signin_btn_icon_dark = 2131165192;
		public static final int common_google_signin_btn_icon_dark_focused = 2131165193;
		public static final int common_google_signin_btn_icon_dark_normal = 2131165194;
		public static final int common_google_signin_btn_icon_dark_normal_background = 2131165195;
		public static final int common_google_signin_btn_icon_disabled = 2131165196;
		public static final int common_google_signin_btn_icon_light = 2131165197;
		public static final int common_google_signin_btn_icon_light_focused = 2131165198;
		public static final int common_google_signin_btn_icon_light_normal = 2131165199;
		public static final int common_google_signin_btn_icon_light_normal_background = 2131165200;
		public static final int common_google_signin_btn_text_dark = 2131165201;
		public static final int common_google_signin_btn_text_dark_focused = 2131165202;
		public static final int common_google_signin_btn_text_dark_normal = 2131165203;
		public static final int common_google_signin_btn_text_dark_normal_background = 2131165204;
		public static final int common_google_signin_btn_text_disabled = 2131165205;
		public static final int common_google_signin_btn_text_light = 2131165206;
		public static final int common_google_signin_btn_text_light_focused = 2131165207;
		public static final int common_google_signin_btn_text_light_normal = 2131165208;
		public static final int common_google_signin_btn_text_light_normal_background = 2131165209;
		/**
		 * Skips 2131165210 after the entry above.
		 */
		public static final int googleg_disabled_color_18 = 2131165211;
		public static final int googleg_standard_color_18 = 2131165212;
		/**
		 * Skips 2131165213 and 2131165214.
		 */
		public static final int ic_qs_calling_plus_icon = 2131165215;
		public static final int ic_qs_enjoy_browsing_icon = 2131165216;
		public static final int ic_qs_intl_calls_icon = 2131165217;
		public static final int ic_qs_more_ways_icon = 2131165218;
		public static final int ic_qs_start_icon = 2131165219;
		public static final int ic_qs_stay_connected_icon = 2131165220;
		public static final int ic_qs_wifi_calling_icon = 2131165221;
		/**
		 * Skips 2131165222 and 2131165223.
		 */
		public static final int notification_action_background = 2131165224;
		public static final int notification_bg = 2131165225;
		public static final int notification_bg_low = 2131165226;
		public static final int notification_bg_low_normal = 2131165227;
		public static final int notification_bg_low_pressed = 2131165228;
		public static final int notification_bg_normal = 2131165229;
		public static final int notification_bg_normal_pressed = 2131165230;
		public static final int notification_icon_background = 2131165231;
		public static final int notification_template_icon_bg = 2131165232;
		public static final int notification_template_icon_low_bg = 2131165233;
		public static final int notification_tile_bg = 2131165234;
		public static final int notify_panel_notification_icon_bg = 2131165235;
		/**
		 * Skips 2131165236 and 2131165237; the final three-value run ends the group at 2131165240.
		 */
		public static final int sprint_smf_btn_bg_style = 2131165238;
		public static final int sprint_smf_button_text_color = 2131165239;
		public static final int sprint_smf_primary_button = 2131165240;
	}

	/**
	 * A single entry, 2130837504, in a band of its own below the band used by the group that
	 * follows.
	 */
	public static final class RawResources {
		public static final int sprint_smf_cp_models = 2130837504;
	}

	/**
	 * These three values are consecutive (2130903040 to 2130903042), unlike most groups here. Any
	 * entry added in the middle needs its own exact value, and the others can't be shifted to make
	 * room.
	 */
	public static final class AnimResources {
		public static final int sprint_smf_slide_in = 2130903040;
		public static final int sprint_smf_slide_out = 2130903041;
		public static final int sprint_smf_stay = 2130903042;
	}

}
