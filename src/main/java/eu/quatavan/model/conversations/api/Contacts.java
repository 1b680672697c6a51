/*
 * Holds a contact list returned by the conversations API, where each Contact pairs a user with an
 * optional carnet membership and the time of its last message. Fields marked @Key are filled from
 * JSON by the Google HTTP client parser. Contacts sort so that those with no message time come
 * before recent ones, then by surname and name ignoring case. CarnetMember turns its job or study
 * fields into styled text, picking a company layout when position or department is present and a
 * university layout otherwise, with the linking words tinted in the muted text color.
 */
package eu.quatavan.model.conversations.api;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.google.api.client.util.Key;

import eu.quatavan.R;
import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;
import java.util.List;

public class Contacts extends BaseApiResponse implements Serializable {

    @Key
    public List<Contact> contacts;
    @Key
    public int foundRows;

    public static class Contact implements Comparable<Contact>, Serializable {

        @Key
        public int idContact;
        @Key
        public CarnetMember carnetMember;
        @Key
        public ContactUser user;
        @Key
        public int timeLastMsg;
        @Key
        public String timeLastMsgString;

        @Override
        public int compareTo(Contact another) {
            int resp;
            if (isRecent() && !another.isRecent()) {
                resp = 1;
            } else if (!isRecent() && another.isRecent()) {
                resp = -1;
            } else {
                resp = user.surname.compareToIgnoreCase(another.user.surname);
                if (resp == 0) {
                    resp = user.name.compareToIgnoreCase(another.user.name);
                }
            }
            return resp;
        }

        /**
         * A timestamp of zero, or any negative value, counts as no message exchanged.
         */
        public boolean isRecent() {
            return timeLastMsg > 0;
        }
    }

    public static class ContactUser implements Serializable {

        @Key
        public int idUser;
        @Key
        public String name;
        @Key
        public String surname;
        @Key
        public boolean isMobile;
        @Key
        public String displayName;
        @Key
        public String prePhone;
        @Key
        public String phone;
        @Key
        public String pictureUrl;
    }

    public static class CarnetMember implements Serializable {

        @Key
        public int idCarnetMember;
        @Key
        public int idCarnet;
        @Key
        public String position;
        @Key
        public String department;
        @Key
        public String specialization;
        @Key
        public String faculty;

        /**
         * The branch is chosen by null checks alone, so a position or department that is non-null
         * but empty still selects the company layout. In that case the result is an empty
         * Spannable and any university fields are ignored. Null is returned only when all four
         * fields are null.
         */
        public Spannable getFormated(Context context) {
            Spannable resp;
            if (position != null || department != null) {
                resp = getFormatedCompany(context);
            } else if (specialization != null || faculty != null) {
                resp = getFormatedUniversity(context);
            } else {
                resp = null;
            }
            return resp;
        }

        /**
         * With both fields set, the result reads as position, a muted linking phrase, then
         * department, each separated by a single space. With only a department, a muted label
         * comes before it. With neither, the builder stays empty.
         */
        private Spannable getFormatedCompany(Context context) {
            SpannableStringBuilder resp = new SpannableStringBuilder();
            int color = context.getResources().getColor(R.color.text_muted);
            if (position != null && position.length() > 0) {
                resp.append(position);
                if (department != null && department.length() > 0) {
                    SpannableString inner = new SpannableString(context.getString(R.string.contact_list_in_department));
                    // The span is set on the standalone phrase before it is appended, so it covers
                    // only that phrase and not the position text already in the builder.
                    inner.setSpan(new ForegroundColorSpan(color), 0, inner.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    resp.append(' ').append(inner).append(' ');
                    resp.append(department);
                }
            } else if (department != null && department.length() > 0) {
                resp.append(context.getString(R.string.contact_list_department));
                // At this point the builder holds only the label, so the span covers just the
                // label. Because the span's end is exclusive, the department appended afterwards
                // is not tinted.
                resp.setSpan(new ForegroundColorSpan(color), 0, resp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                resp.append(' ').append(department);
            }
            return resp;
        }

        /**
         * Mirrors the company layout, with specialization in place of position and faculty in
         * place of department. Each fills its part only when non-null and non-empty.
         */
        private Spannable getFormatedUniversity(Context context) {
            SpannableStringBuilder resp = new SpannableStringBuilder();
            int color = context.getResources().getColor(R.color.text_muted);
            if (specialization != null && specialization.length() > 0) {
                resp.append(specialization);
                if (faculty != null && faculty.length() > 0) {
                    SpannableString inner = new SpannableString(context.getString(R.string.contact_list_on_faculty));
                    inner.setSpan(new ForegroundColorSpan(color), 0, inner.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                    resp.append(' ').append(inner).append(' ');
                    resp.append(faculty);
                }
            } else if (faculty != null && faculty.length() > 0) {
                resp.append(context.getString(R.string.contact_list_faculty));
                resp.setSpan(new ForegroundColorSpan(color), 0, resp.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                resp.append(' ').append(faculty);
            }
            return resp;
        }
    }

    private static final long serialVersionUID = -4491417276047116957L;

}
