/*
 * User profile data from the server with an optional carnet position. CarnetPosition.getDecorated
 * builds a styled line from the position and department. It looks the carnet up in CarnetManager
 * to choose between the faculty wording and the department wording. Detailed adds further profile
 * fields.
 */
package eu.quatavan.rest.model.common;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.carnet.CarnetManager;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.util.SpannableStringBuilder;

public class User {

    @SerializedName("id")
    public int idUser;

    public String hash;

    public String display;

    public String name;

    public String surname;

    public String pictureUrl;

    public CarnetPosition carnetPosition;

    public static class CarnetPosition {

        public int idCarnet;

        public String position;

        public String department;

        /**
         * Builds the text with the application context rather than one supplied by the caller, and
         * drops the spans.
         */
        @Override
        public String toString() {
            return getDecorated(IocApplication.getAppContext()).toString();
        }

        /**
         * Example: position "Engineer" and department "IT" in a non-university carnet give
         * "Engineer", a space, the muted in_department text, a space, then "IT". With only the
         * department there is no leading space. An unknown carnet falls back to the department
         * wording, and an empty position and department give an empty result.
         */
        public CharSequence getDecorated(Context c) {

            SpannableStringBuilder sb = new SpannableStringBuilder();

            int grayColor = c.getResources().getColor(R.color.text_muted);

            Carnet carnet = CarnetManager.INSTANCE.getCarnet(idCarnet);
            String departmentStr = c.getString(R.string.in_department);

            if (carnet != null && carnet.isUniversity()) {
                departmentStr = c.getString(R.string.at_faculty_of);
            }

            if (!TextUtils.isEmpty(position)) {
                sb.append(position);
            }

            if (!TextUtils.isEmpty(department)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(departmentStr, new ForegroundColorSpan(grayColor));
                sb.append(' ');
                sb.append(department);
            }

            return sb;
        }

        /**
         * True when both position and department are null or empty. TextUtils.isEmpty treats null
         * as empty.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(department) && TextUtils.isEmpty(position);
        }

    }

    public static class Detailed extends User {
        public String login;
        public String about;
        public Integer yBorn;
        public Integer age;
        public Integer fbFriends;
    }
}
