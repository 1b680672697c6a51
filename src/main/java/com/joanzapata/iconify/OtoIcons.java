/*
 * Lists the icons of one font, each tied to a single character of that font. key() builds the
 * lookup key from the constant name by replacing underscores with hyphens.
 */
package com.joanzapata.iconify;

public enum OtoIcons implements Icon {

	oto_angle_down('\ue800'),
	oto_gear('\ue801'),
	oto_office_link('\ue802'),
	oto_office('\ue803'),
	oto_globe('\ue804'),
	oto_face_sad('\ue805'),
	oto_face_neutral('\ue806'),
	oto_face_happy('\ue807'),
	oto_ellipsis_v('\ue808'),
	oto_check('\ue809'),
	oto_sign_out('\ue80a'),
	oto_user_add('\ue80b'),
	oto_bars('\ue80c'),
	oto_plus('\ue80d'),
	oto_envelope('\ue80e'),
	oto_camera('\ue80f'),
	oto_home('\ue810'),
	oto_map_marker('\ue811'),
	oto_car('\ue812'),
	oto_person('\ue813'),
	oto_seat('\ue814'),
	oto_road('\ue815'),
	oto_search('\ue816'),
	oto_car_add('\ue817'),
	oto_bell('\ue818'),
	oto_heart('\ue819'),
	oto_calendar('\ue81a'),
	oto_comments('\ue81b'),
	oto_eye('\ue81c'),
	oto_user('\ue81d'),
	oto_log_out('\ue81e'),
	oto_arrow_left('\ue81f'),
	oto_woman('\ue820'),
	oto_pet('\ue821'),
	oto_air_condition('\ue822'),
	oto_no_smoking('\ue823'),
	oto_booking('\ue824'),
	oto_x('\ue825'),
	oto_log_in('\ue826'),
	oto_user_group('\ue827'),
	oto_phone('\ue828'),
	oto_detour('\ue829'),
	oto_car_top('\ue82a'),
	oto_turn_sign('\ue82d');
 	/**
 	 * character() returns this glyph character, and a typeface draws it as the icon.
 	 */
 	char character;

 	OtoIcons(char character) {
 		this.character = character;
 	}

 	@Override public String key() {
 		// For example, oto_face_sad yields the key "oto-face-sad".
 		return name().replace('_', '-');
 	}

 	@Override public char character() {
 		return character;
 	}

 }
