/*
 * Checks, without the app's screens or the test server, the field validators that the older
 * screens use and the JSON date types read by the app's own Gson instance. The validators get the
 * application context, and a Form applies each of its fields' validators and sets the message of a
 * failing one as the EditText's error. The date checks read each pattern, write one back, and
 * cover the empty string.
 */
package eu.quatavan.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.evtenex.android.common.libs.validator.Form;
import com.evtenex.android.common.libs.validator.Validate;
import com.evtenex.android.common.libs.validator.validator.MaxLengthValidator;
import com.evtenex.android.common.libs.validator.validator.MinLengthValidator;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.quatavan.api.gson.OtoDate;
import eu.quatavan.api.gson.SqlDateTimeSec;
import eu.quatavan.api.gson.Time;
import eu.quatavan.validator.DecimalValidator;
import eu.quatavan.validator.MinLengthIfNotNullValidator;
import eu.quatavan.validator.NotEqualValidator;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The rules the older screens rest on: their field validators and the older client's JSON dates. */
@RunWith(RobolectricTestRunner.class)
public class OlderRulesTest {

    /**
     * The Robolectric application context, which the validators need, presumably for their message
     * strings.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void lengthValidatorsBoundTheTextAndRefuseNull() throws Exception {
        // The minimum is inclusive: with a minimum of 3, "ab" fails and "abc" passes.
        assertFalse(new MinLengthValidator(mContext, 3).isValid("ab"));
        assertTrue(new MinLengthValidator(mContext, 3).isValid("abc"));
        // Null fails even with a minimum of 0, so a missing value never counts as long enough.
        assertFalse(new MinLengthValidator(mContext, 0).isValid(null));
        assertTrue(new MaxLengthValidator(mContext, 2).isValid("48"));
        assertFalse(new MaxLengthValidator(mContext, 2).isValid("481"));
        // The maximum is inclusive too: "48" passes a maximum of 2 and "481" fails, and null fails
        // here as well.
        assertFalse(new MaxLengthValidator(mContext, 2).isValid(null));
        // Unlike MinLengthValidator, this one passes both the empty string and null and applies
        // the length only to non-empty text: "ab" fails a minimum of 3.
        assertTrue(new MinLengthIfNotNullValidator(mContext, 3).isValid(""));
        assertTrue(new MinLengthIfNotNullValidator(mContext, 3).isValid(null));
        assertFalse(new MinLengthIfNotNullValidator(mContext, 3).isValid("ab"));
    }

    @Test
    public void valueValidatorsCompareAndParse() throws Exception {
        // Rejects only a value equal to the given one, and null passes.
        assertFalse(new NotEqualValidator(mContext, "600100200").isValid("600100200"));
        assertTrue(new NotEqualValidator(mContext, "600100200").isValid("600100201"));
        assertTrue(new NotEqualValidator(mContext, "600100200").isValid(null));
        assertTrue(new DecimalValidator(mContext).isValid("12.5"));
        // A comma decimal with a currency suffix is refused, while a dot decimal is accepted.
        assertFalse(new DecimalValidator(mContext).isValid("12,5 zł"));
    }

    @Test
    public void formShowsEachFailingFieldsMessagesOnIt() {
        // A minimum and a maximum of 2 together require exactly two characters, as a phone prefix
        // such as "48" needs.
        EditText prefix = new EditText(mContext);
        Validate field = new Validate(prefix);
        field.addValidator(new MinLengthValidator(mContext, 2));
        field.addValidator(new MaxLengthValidator(mContext, 2));
        Form form = new Form();
        form.addValidates(field);

        prefix.setText("4");
        // "4" fails the minimum, so the form fails and the field shows that validator's message.
        assertFalse(form.validate());
        assertEquals("Value is too short", String.valueOf(prefix.getError()));
        prefix.setText("48");
        assertTrue(form.validate());
        // A later passing validation clears the error left by the failing one.
        assertNull(prefix.getError());
    }

    @Test
    public void olderDatesReadAndWriteTheirPatterns() {
        // The app's own Gson holder, named in full because Gson here means Google's class.
        Gson gson = eu.quatavan.api.gson.Gson.getInstance();
        // Reads "yyyy-MM-dd HH:mm:ss", compared in the default time zone because GregorianCalendar
        // uses it, and writes the same text back.
        SqlDateTimeSec created = gson.fromJson("\"2026-03-04 05:06:07\"", SqlDateTimeSec.class);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4, 5, 6, 7).getTime().getTime(), created.getTime());
        assertEquals("\"2026-03-04 05:06:07\"", gson.toJson(created));
        // OtoDate reads day-month-year, so "04-03-2026" is 4 March 2026.
        OtoDate day = gson.fromJson("\"04-03-2026\"", OtoDate.class);
        assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 4).getTime().getTime(), day.getTime());
        // An empty string reads as null instead of failing.
        assertNull(gson.fromJson("\"\"", SqlDateTimeSec.class));
        assertEquals("08:30", gson.fromJson("\"08:30\"", Time.class).toStringHM());
        // A quoted number is accepted as an Integer.
        assertEquals(Integer.valueOf(12), gson.fromJson("\"12\"", Integer.class));
    }
}
