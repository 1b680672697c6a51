/*
 * Builds an IOException whose message is "API ERROR: " followed by the error messages of a parsed
 * API response.
 */
package eu.quatavan.sdk.api.provider;

import android.util.Log;

import eu.quatavan.sdk.api.response.BaseApiResponse;
import eu.quatavan.sdk.util.Utility;

import java.io.IOException;

public class OtoApiResponseException extends IOException {
    private static final long serialVersionUID = -525923463708887611L;

    public OtoApiResponseException(String string) {
        super(string);
    }

    /**
     * msg stays "(null response)" when result is null or reports no error.
     */
    public static OtoApiResponseException factory(BaseApiResponse result) {
        String msg = "(null response)";
        try {

            if (result != null) {
                if (result.hasError()) {
                    // Each error message is collected in order and passed to Utility.implode with
                    // the separator ", ".
                    String[] msgs = new String[result.getStatus().numErrors()];
                    for (int i = 0; i < result.getStatus().numErrors(); i++) {
                        msgs[i] = result.getStatus().getError(i).message;
                    }
                    msg = Utility.implode(", ", msgs);
                }
            }
        } catch (NullPointerException npe) {
            Log.e("OtodojazdSDK", "Null pointer Exception has occured.", npe);
        } catch (Exception e) {
            Log.e("OtodojazdSDK", "Exception has occured.", e);
        }
        return new OtoApiResponseException("API ERROR: " + msg);
    }
}
