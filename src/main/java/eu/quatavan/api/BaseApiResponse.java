/*
 * Base for parsed API responses. Each response carries a status block whose status string and
 * error list decide success, and subclasses add their own mapped fields. The checks build on one
 * another: isSuccess is the core test, isValid also takes a transport exception into account, and
 * showErrors turns a failed call into a single toast. The caller can attach a task id, which is
 * kept alongside the parsed data.
 */
package eu.quatavan.api;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.base.IocApplication;
import eu.quatavan.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseApiResponse implements Serializable {
	private static final long serialVersionUID = -6485526800111393031L;
	
	@Key
	public ApiRequestStatus apiRequest;
	
	private int mTaskId;

	/**
	 * Requires a status block, a status equal to success in any letter case, and no errors. A
	 * status of SUCCESS with one listed error still counts as failed.
	 */
	public boolean isSuccess() {
		return apiRequest != null && apiRequest.isSuccess() && !apiRequest.hasError();
	}

	public boolean isFailed() {
		return !isSuccess();
	}
	
	public boolean hasError() {
		return apiRequest == null || apiRequest.hasError();
	}
	
	public static boolean isValid(BaseApiResponse result, OtoApiException exception) {
		return exception == null && result != null && 
				!result.hasError() && !result.isFailed();
	}
	
	/**
	 * Picks one toast by priority: the exception message, then the empty-response text, then the
	 * joined server errors, then the generic wrong-response text. A valid result shows nothing,
	 * and runtime exceptions raised while showing the toast are caught and dropped.
	 */
	public static void showErrors(BaseApiResponse result, OtoApiException exception) {
		try {
			if(exception != null) {
				IocApplication.showToast(exception.getMessage());
			} else if(result == null) {
				IocApplication.showToast(R.string.error_empty_response);
			} else if(result.apiRequest != null && result.hasError()) {
				IocApplication.showToast(result.apiRequest.getErrorsAsString());
			} else if(result.isFailed()) {
				IocApplication.showToast(R.string.error_wrong_response);
			}
		} catch (RuntimeException e) {
			
		}
	}
	
	public ApiRequestStatus getStatus() {
		return apiRequest;
	}
	
	public void setTaskId(int id) {
		mTaskId = id;
	}
	
	public int getTaskId() {
		return mTaskId;
	}

	public static class ApiRequestStatus implements Serializable {
		private static final long serialVersionUID = -1442444115352803756L;

		@Key
		public String status;
		
		@Key("errors$error")
		@SerializedName("errors$error")
		public List<Error> errors;

		public boolean isSuccess() {
			return "success".equalsIgnoreCase(status);
		}
		
		public boolean hasError() {
			return errors != null && errors.size() > 0;
		}
		
		public int numErrors() {
			return errors != null ? errors.size() : 0;
		}
		
		public List<Error> getErrors() {
			return errors != null ? errors : null;
		}
		
		public Error getError(int index) {
			return errors != null && errors.size() > index ? errors.get(index) : null;
		}

		/**
		 * Joins each error's message with newlines, so messages A and B become two lines.
		 */
		public String getErrorsAsString() {
			final ArrayList<String> msgs = new ArrayList<String>();
			for (Error err : errors) msgs.add(err.message);
			return Utility.implode("\n", msgs.toArray());
		}
	}
	public static class Error implements Serializable {
		private static final long serialVersionUID = 1322124747711564764L;
		
		@Key
		public String message;
		
		@Key
		public String type;
	}

}
