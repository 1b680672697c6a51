/*
 * Shows Saripaar validation failures on the views that failed and logs each one at debug level.
 * Both public methods walk the error list and pass a message to setError, which picks where to
 * show it based on the view's type. getValue only feeds the log line.
 */
package eu.quatavan.lib.rule;

import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mobsandgeeks.saripaar.ValidationError;

import eu.quatavan.widget.IntlPhoneInput;

import java.util.List;

public class ValidationUtils {

    private static final String TAG = ValidationUtils.class.getName();

    /**
     * Each failed field shows Saripaar's collated message, which joins every failed rule's
     * message.
     */
    public static void showErrorsCollated(List<ValidationError> errors) {

        for (ValidationError error : errors) {

            View failedView = error.getView();
            Log.d(TAG, "showErrorsOnePerField: view=" + failedView.getId() + ", value=" + getValue(failedView) + ", errors=" + error.getCollatedErrorMessage(failedView.getContext()));

            setError(failedView, error.getCollatedErrorMessage(failedView.getContext()));
        }
    }

    public static void showErrorsOnePerField(List<ValidationError> errors) {

        for (ValidationError error : errors) {
            View failedView = error.getView();
            Log.d(TAG, "showErrorsOnePerField: view=" + failedView.getId() + ", value=" + getValue(failedView) + ", errors=" + error.getCollatedErrorMessage(failedView.getContext()));

            // Only the first failed rule's message is shown; get(0) expects each error to carry at
            // least one failed rule.
            setError(failedView, error.getFailedRules().get(0).getMessage(failedView.getContext()));
        }
    }

    /**
     * IntlPhoneInput is tested first so its error lands on its inner EditText. A Spinner whose
     * selected view is a TextView gets the error there plus a Toast. Any other view with no text
     * shows only a Toast.
     */
    private static void setError(View view, String message){
        if (view instanceof IntlPhoneInput) {
            ((IntlPhoneInput)view).getEditText().setError(message);
        } else if (view instanceof Spinner && ((Spinner) view).getSelectedView() instanceof TextView) {
            ((TextView)((Spinner) view).getSelectedView()).setError(message);
            Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
        } else if (view instanceof TextView) {
            ((TextView)view).setError(message);
        } else {
            Toast.makeText(view.getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns null for views of none of the tested types. Checkable comes before TextView so a
     * check box, itself a TextView, logs 1 or 0 rather than its label.
     */
    private static String getValue(View view) {
        String value = null;

        if (view instanceof IntlPhoneInput) {
            value = getValue(((IntlPhoneInput)view).getEditText());
        } else if (view instanceof Checkable) {
            value = ((Checkable)view).isChecked() ? "1" : "0";
        } else if (view instanceof TextView) {
            value = ((TextView)view).getText().toString();
        }

        return value;
    }
}
