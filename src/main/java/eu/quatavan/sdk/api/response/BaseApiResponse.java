/*
 * Base for every parsed API reply, holding a status block, an optional message and a local task
 * id. The status string and the error list combine into the outcome checks. Nested Errors and
 * Error types mirror the server's error elements for the @Key parser. Each outcome check except
 * hasError is false when the reply has errors, even if the status matches.
 */
package eu.quatavan.sdk.api.response;

import android.content.Context;

import com.google.api.client.util.Key;

import eu.quatavan.sdk.util.DisplayHelper;
import eu.quatavan.sdk.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseApiResponse implements Serializable
{
	private static final long	serialVersionUID	= -6485526800111393031L;
	
	@Key
	public ApiRequestStatus		apiRequest;
	@Key
	public String				message;
	
	private int					taskId;
	
	public boolean isSuccess()
	{
		// A status of "success" that still carries errors counts as not successful.
		return (apiRequest != null && apiRequest.isSuccess()) && !apiRequest.hasError();
	}
	
	public boolean isAuthenticationRequired()
	{
		return (apiRequest != null && apiRequest.isAuthenticationRequired()) && !apiRequest.hasError();
	}
	
	public boolean isChangeRequest()
	{
		return (apiRequest != null && apiRequest.isChangeRequest()) && !apiRequest.hasError();
	}
	
	public boolean isPhotoUploadRequest()
	{
		return (apiRequest != null && apiRequest.isPhotoUploadRequest()) && !apiRequest.hasError();
	}
	
	/**
	 * True unless the status is success, change or authorize without errors; for example "upload"
	 * with no errors counts as failed, as does a missing status block.
	 */
	public boolean isFailed()
	{
		return !isSuccess() && !isChangeRequest() && !isAuthenticationRequired();
	}
	
	public boolean hasError()
	{
		//Treat missing apiRequest as failed request
		return apiRequest == null || apiRequest.hasError();
	}
	
	/**
	 * Picks one message by priority: empty reply, then the joined error messages each followed by
	 * a newline, then a non-success status. Otherwise, for example "change" without errors, the
	 * generic text stays.
	 */
	public void showErrors(Context context)
	{
		String msg = "Unknown error caused while application runtime.";
		
		if (this.apiRequest == null)
		{
			msg = "Connection error - server sent empty message";
		}
		else if (this.apiRequest.hasError())
		{
			msg = "";
			for (Error error : this.apiRequest.getErrors())
			{
				msg += error.message + "\n";
			}
		}
		else if (!this.apiRequest.isSuccess())
		{
			msg = "Connection error - wrong server response";
		}
		
		DisplayHelper.showErrorDialog(context, msg);
	}
	
	public ApiRequestStatus getStatus()
	{
		return apiRequest;
	}
	
	public void setTaskId(int id)
	{
		this.taskId = id;
	}
	
	public int getTaskId()
	{
		return this.taskId;
	}
	
	public static class ApiRequestStatus implements Serializable
	{
		private static final long	serialVersionUID	= -1442444115352803756L;
		
		@Key
		public String				status;
		@Key
		public Errors				errors;
		
		public ApiRequestStatus()
		{}
		
		public boolean isSuccess()
		{
			return "success".equalsIgnoreCase(this.status);
		}
		
		public boolean isAuthenticationRequired()
		{
			return "authorize".equalsIgnoreCase(this.status);
		}
		
		public boolean isChangeRequest()
		{
			return "change".equalsIgnoreCase(this.status);
		}
		
		public boolean isPhotoUploadRequest()
		{
			return "upload".equalsIgnoreCase(status);
		}
		
		public boolean hasError()
		{
			// An empty list counts as no error.
			return (this.errors != null && this.errors.list != null && this.errors.list.size() > 0);
		}
		
		public int numErrors()
		{
			return (this.errors != null && this.errors.list != null) ? this.errors.list.size() : 0;
		}
		
		public List<Error> getErrors()
		{
			// Unlike numErrors, can return null.
			return (this.errors != null) ? this.errors.list : null;
		}
		
		public Error getError(int index)
		{
			// Out-of-range indexes past the end return null instead of throwing.
			return (this.errors != null && this.errors.list != null && this.errors.list.size() > index) ? this.errors.list.get(index) : null;
		}
		
		/**
		 * Reads errors.list directly, so call it only when hasError is true; messages are joined
		 * with "\n" and no trailing newline.
		 */
		public String getErrorsAsString()
		{
			List<String> msgs = new ArrayList<String>();
			
			for (Error err : this.errors.list)
			{
				msgs.add(err.message);
			}
			
			return Utility.implode("\n", msgs.toArray());
		}
	}
	
	public static class Errors implements Serializable
	{
		private static final long	serialVersionUID	= 2908299626971003005L;
		
		/**
		 * Bound to repeated "error" elements.
		 */
		@Key("error")
		public List<Error>			list;
	}
	
	public static class Error implements Serializable
	{
		private static final long	serialVersionUID	= 1322124747711564764L;
		
		@Key
		public String				message;
		@Key
		public String				type;
	}
}
