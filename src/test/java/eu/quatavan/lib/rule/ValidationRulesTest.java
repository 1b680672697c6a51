/*
 * Runs the form annotations through saripaar's Validator the way a screen would. validate puts two
 * EditTexts holding the given texts into a started activity, validates a Form that holds them, and
 * returns one collated message per failing field, in the order saripaar reports them. The tests
 * then compare that list, as List.toString prints it, for valid values and for each rule failing.
 */
package eu.quatavan.lib.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.LinearLayout;


import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The app's own rules, registered by the application and run by saripaar the way the forms run them. */
@RunWith(RobolectricTestRunner.class)
public class ValidationRulesTest {

    /**
     * The controller saripaar reads: each annotation on a field is one rule for that view.
     */
    public static class Form {
        @NotEmpty
        @MinLength(ValidationRules.NAME_MIN_LENGTH)
        @Pattern(regex = ValidationRules.NAME_REGEX)
        public EditText name;

        @MaxLength(ValidationRules.COUPON_MAX_LENGTH)
        @Pattern(regex = ValidationRules.COUPON_REGEX)
        public EditText coupon;
    }

    private List<String> validate(String name, String coupon) {
        // saripaar checks shown views only
        Activity app = Robolectric.setupActivity(Activity.class);
        LinearLayout shown = new LinearLayout(app);
        app.setContentView(shown);
        Form form = new Form();
        form.name = new EditText(app);
        form.name.setText(name);
        shown.addView(form.name);
        form.coupon = new EditText(app);
        form.coupon.setText(coupon);
        shown.addView(form.coupon);
        List<String> messages = new ArrayList<>();
        // validate() with no argument runs synchronously, so the listener has filled messages
        // before this method returns.
        Validator validator = new Validator(form);
        validator.setValidationListener(new Validator.ValidationListener() {
            @Override
            public void onValidationSucceeded() {
            }

            @Override
            public void onValidationFailed(List<ValidationError> errors) {
                for (ValidationError error : errors) {
                    // All the failing rules of one view are joined into one string with line
                    // breaks, so a field gives one entry however many rules it fails.
                    messages.add(error.getCollatedErrorMessage(app));
                }
            }
        });
        validator.validate();
        return messages;
    }

    @Test
    public void validValuesPass() {
        assertTrue(validate("Anne-Marie", "SPRING2026").isEmpty());
    }

    @Test
    public void eachRuleReportsItsOwnMessage() {
        assertEquals("[Required field]", validate("", "").toString());
        // One character fails both the minimum length and the name pattern, giving one entry with
        // two lines; the empty coupon passes.
        assertEquals("[Value is too short\nValue contains invalid characters]", validate("A", "").toString());
        assertEquals("[Value contains invalid characters, Value contains invalid characters]",
                validate("Anne-", "ab-c").toString());
        assertEquals("[Value is too long]", validate("Anne", "ABCDEFGHIJKLMNOPQ").toString());
    }
}
