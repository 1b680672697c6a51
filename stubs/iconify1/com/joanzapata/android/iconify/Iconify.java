/*
 * Stand-in for Iconify 1's icon names (com.joanzapata.android.iconify, no longer served beside
 * Iconify 2): the older screens' icons, each drawn from the Iconify 2 font module that holds the
 * same icon (FontAwesome, the app's own OtoIcons).
 */
package com.joanzapata.android.iconify;

public final class Iconify {

    private Iconify() {
    }

    public enum IconValue {
        fa_at, fa_ban, fa_bell_o, fa_bookmark, fa_crosshairs, fa_key, fa_mobile_phone, fa_phone,
        fa_question_circle, fa_sign_in, fa_sign_out, fa_star, fa_user,
        oto_air_condition, oto_bell, oto_calendar, oto_car, oto_comments, oto_ellipsis_v, oto_envelope,
        oto_face_happy, oto_face_neutral, oto_face_sad, oto_map_marker, oto_no_smoking, oto_person, oto_pet,
        oto_road, oto_user, oto_woman;

        /** The Iconify 2 key of the icon: fa_bell_o is "fa-bell-o". */
        public String key() {
            return name().replace('_', '-');
        }
    }
}
