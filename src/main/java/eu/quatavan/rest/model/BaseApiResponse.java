/*
 * Shared base for REST responses that Gson fills from JSON, holding an apiRequest block with the
 * call status and error list. Subclasses add payload fields beside apiRequest. The top-level
 * checks fold a missing block into failure: isSuccess needs status SUCCESS and no errors, and
 * hasError treats a missing block as an error.
 */
package eu.quatavan.rest.model;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.util.Utility;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseApiResponse {
    public enum ApiStatus {
        @SerializedName("success") SUCCESS,
        @SerializedName("failed") FAILED;
    }

    public enum ErrorType {
        @SerializedName("error") ERROR,
        @SerializedName("exception") EXCEPTION,
        @SerializedName("InsufficientFunds") INSUFFICIENT_FUNDS;
    }

    public static class Error {
        @SerializedName("code") public Integer code;
        @SerializedName("message") public String message;
        @SerializedName("type") public ErrorType type;
        @SerializedName("data") public String data;
    }

    public static class ApiRequest {
        @SerializedName("status") public ApiStatus status;
        /**
         * Null when the JSON has no matching key; the two checks below and hasError() treat that
         * as no errors.
         */
        @SerializedName("errors$error") public List<Error> errors;

        public boolean isSuccess() {
            if (status != null && status == ApiStatus.SUCCESS) {
                return true;
            } else {
                return false;
            }
        }

        public boolean hasError() {
            if (errors != null && errors.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Requires a non-null errors list, so call it only after hasError() returned true. Each
         * message is passed to Utility.implode with a newline separator.
         */
        public String getErrorsAsString() {
            List<String> errorList = new ArrayList<>();
            for (Error error : errors) {
                errorList.add(error.message);
            }
            return Utility.implode("\n", errorList.toArray());
        }
    }

    public ApiRequest apiRequest;

    /**
     * Example: status FAILED with an empty error list makes both this and hasError() return false,
     * so one check does not stand in for the other.
     */
    public boolean isSuccess() {
        if (apiRequest != null && apiRequest.isSuccess() && !apiRequest.hasError()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A response without an apiRequest block counts as an error here, while the same response is
     * also not a success above.
     */
    public boolean hasError() {
        if (apiRequest == null || apiRequest.hasError()) {
            return true;
        } else {
            return false;
        }
    }

    public ApiRequest getApiStatus() {
        return apiRequest;
    }
}
