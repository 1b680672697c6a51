/*
 * Groups IBAN text with spaces while it is typed into an editable field. The before and on
 * callbacks turn formatting off once the user types or deletes a space or dash. afterTextChanged
 * strips every space and reinserts them at fixed positions. Its own edits re-enter the watcher, so
 * mSelfChange marks them.
 */
package eu.quatavan.lib.text;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

public class IbanNumberFormattingTextWatcher implements TextWatcher {

    private static final String SEPARATOR = " ";
    private boolean mFormattingEnabled = true;
    private boolean mSelfChange = false;

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mSelfChange && mFormattingEnabled && count > 0 && hasDashOrSpace(s, start, count)) {
            // If the user enters dashes or spaces, disable auto formatting.
            mFormattingEnabled = false;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!mSelfChange && mFormattingEnabled && count > 0 && hasDashOrSpace(s, start, count)) {
            // If the user removes dashes or spaces, disable auto formatting.
            mFormattingEnabled = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

        if (mSelfChange) {
            return;
        }

        // The edits below fire the callbacks again; this flag makes those nested calls return
        // early and stops them from turning formatting off.
        mSelfChange = true;

        if (mFormattingEnabled) {

            // remove all separators
            removeSeparators(s);

            // longer than a valid IBAN: stop formatting
            if (s.length() > 31) {
                mFormattingEnabled = false;
            } else {
                // if formatting enabled, insert ibannumber separators
                insertSeparators(s);
            }
        }

        // Emptying the field turns formatting back on, even after the user typed separators.
        if (s.length() == 0) {
            mFormattingEnabled = true;
        }

        mSelfChange = false;
    }

    public static void removeSeparators(Editable s) {

        // parse left to right
        int index = TextUtils.indexOf(s, SEPARATOR);

        // remove all separators
        while (index >= 0) {
            s.delete(index, index + 1);
            index = TextUtils.indexOf(s, SEPARATOR, index + 1);
        }
    }

    public static void insertSeparators(Editable s) {

        // Positions count in the already-spaced text, so inserting in ascending order gives one
        // two-character group, then groups of four: "AB12345678" becomes "AB 12345678", then "AB
        // 1234 5678".
        final int[] separatorPositions = new int[] {2, 7, 12, 17, 22, 27};

        for (int i = 0; i < separatorPositions.length; i++) {
            int position = separatorPositions[i];
            // The strict > adds no trailing space when the text ends exactly at a group boundary.
            if (s.length() > position) {
                s.insert(position, SEPARATOR);
            }
        }
    }

    /**
     * Only the changed range from start to start + count is searched for a space or dash.
     */
    public static boolean hasDashOrSpace(final CharSequence s, final int start, final int count) {
        final int end = start + count;
        return TextUtils.indexOf(s, SEPARATOR, start, end) != -1 ||
                TextUtils.indexOf(s, "-", start, end) != -1;
    }
}
