/*
 * Models a messaging contact as a user plus three extras: whether they use the mobile app, when
 * they last exchanged a message, and a conversation hash. compareTo puts contacts with no last
 * message before those with one, then orders by surname and name, ignoring case. The nested
 * CarnetMember builds a one-line styled description from either its workplace fields or its study
 * fields, greying the connecting words taken from string resources.
 */
package eu.quatavan.rest.model.conversation;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import eu.quatavan.R;
import eu.quatavan.rest.gson.SqlDateTime;
import eu.quatavan.rest.model.common.User;

public class Contact extends User implements Comparable<Contact> {
    public boolean androidApp;
    /**
     * Null means no message was exchanged; isRecent, and so compareTo, look only at whether this
     * is null, never at the date itself.
     */
    public SqlDateTime dtLastMessage;
    public String conversationHash;


    @Override
    public int compareTo(Contact contact) {
        // A recent contact compares greater, so an ascending sort lists contacts without messages
        // first. Two recent contacts fall through to the name comparison whatever their message
        // times.
        if (isRecent() && !contact.isRecent())
            return 1;
        if (!isRecent() && contact.isRecent())
            return -1;
        // Example: surnames "abc" and "ABC" give 0, so the first names decide.
        int cmp = surname.compareToIgnoreCase(contact.surname);
        if (cmp == 0)
            return name.compareToIgnoreCase(contact.name);
        return cmp;
    }



    public boolean isRecent() {
        return dtLastMessage != null;
    }

    public static class CarnetMember {
        public int idCarnetMember;
        public int idCarnet;

        public String position;
        public String department;

        public String faculty;
        public String specialization;

        public Spannable getFormated(Context context) {
            // Workplace fields win: if either is non-null the study fields are ignored. Non-null
            // but empty strings still choose that branch and yield an empty Spannable; null comes
            // back only when all four fields are null.
            if (position != null || department != null) {
                return getFormattedCompany(context);
            }
            if (specialization != null || faculty != null) {
                return getFormattedUniversity(context);
            }
            return null;
        }

        private Spannable getFormattedCompany(Context context) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int greyTextColor = context.getResources().getColor(R.color.text_muted);
            if (position != null && position.length() > 0) {
                builder.append(position);
                if (department != null && department.length() > 0) {
                    SpannableString inDepartment =
                            new SpannableString(context.getString(R.string.contact_list_in_department));
                    // SPAN_INCLUSIVE_EXCLUSIVE does not stretch the span over text appended after
                    // its end, so the space and department that follow keep the normal color.
                    inDepartment.setSpan(new ForegroundColorSpan(greyTextColor),
                            0, inDepartment.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.append(' ');
                    builder.append(inDepartment);
                    builder.append(' ');
                    builder.append(department);
                }
            } else if (department != null && department.length() > 0) {
                builder.append(context.getString(R.string.contact_list_department));
                // The span covers the whole builder before anything else is appended, so only the
                // label turns grey; setting it after appending would grey the department too.
                builder.setSpan(new ForegroundColorSpan(greyTextColor),
                        0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(' ');
                builder.append(department);
            }
            return builder;
        }

        private Spannable getFormattedUniversity(Context context) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            int greyTextColor = context.getResources().getColor(R.color.text_muted);
            // Same layout as the workplace branch: specialization, grey joining word, faculty; or
            // a grey label and the faculty when specialization is empty.
            if (specialization != null && specialization.length() > 0) {
                builder.append(specialization);
                if (faculty != null && faculty.length() > 0) {
                    SpannableString inFaculty =
                            new SpannableString(context.getString(R.string.contact_list_on_faculty));
                    inFaculty.setSpan(new ForegroundColorSpan(greyTextColor),
                            0, inFaculty.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.append(' ');
                    builder.append(inFaculty);
                    builder.append(' ');
                    builder.append(faculty);
                }
            } else if (faculty != null && faculty.length() > 0) {
                builder.append(context.getString(R.string.contact_list_faculty));
                builder.setSpan(new ForegroundColorSpan(greyTextColor),
                        0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(' ');
                builder.append(faculty);
            }
            return builder;
        }
    }
}
