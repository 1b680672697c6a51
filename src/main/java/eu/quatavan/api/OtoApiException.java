/*
 * IOException subtype for API failures whose message is the text shown to users. It can be built
 * from a cause's message, from one of three error kinds resolved to string resources, from plain
 * text, or from a response's joined error messages.
 */
package eu.quatavan.api;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;

import java.io.IOException;

public class OtoApiException extends IOException {
	private static final long serialVersionUID = -525923463708887611L;

	public OtoApiException(Throwable cause) {
		super(cause.getMessage(), cause);
    }
	
	public OtoApiException(Error error) {
		super(error.getMessage());
    }
	
	public OtoApiException(Error error, Throwable cause) {
		super(error.getMessage(), cause);
    }
	
	public OtoApiException(String detailMessage) {
        super(detailMessage);
    }
	
	public OtoApiException(String detailMessage, Throwable cause) {
        super(detailMessage, cause);
    }
	
	public OtoApiException(BaseApiResponse result) {
		super(getMessageFromResponse(result));
	}
	
	private static String getMessageFromResponse(BaseApiResponse result) {
		String detailMessage = "(null response)";

        // Without errors, such as a response whose status is not success but whose error list is
        // empty, the placeholder text stays.
        if(result != null && result.hasError()) {
	        detailMessage = result.apiRequest.getErrorsAsString();
        }
        
        return detailMessage;
	}
	
	public enum Error {
		NO_CONNECTION(R.string.api_no_connection),
		EMPTY_RESPONSE(R.string.api_empty_response),
		SERVER_ERROR(R.string.api_internal_server_error);
		
		private int mMessageId;
		
		private Error(int resMessage) {
			mMessageId = resMessage;
		}
		
		public String getMessage() {
			// Looks the text up through the application context on each call, which the
			// constructors taking an Error make.
			return IocApplication.getAppContext().getString(mMessageId);
		}
	}
	

}
