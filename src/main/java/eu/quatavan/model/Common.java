/*
 * Fetches a user's phone number through the API and, on success, opens the dialer filled with it.
 * The request runs through OtoApiTask with a loader shown for the given context, and the listener
 * chooses between showing errors and starting the dial intent.
 */
package eu.quatavan.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import eu.quatavan.api.BaseApiResponse;
import eu.quatavan.api.OtoApiException;
import eu.quatavan.api.OtoApiTask;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.model.account.AccountUrl;

public class Common {
	
	/**
	 * Static helper holder; the private constructor blocks instances.
	 */
	private Common() {
	}
	
	public static void call(final Context context, int idUser) {
		OtoApiTask.OnApiResponseExListener<AccountUrl.PhoneResponse> onApiResponseListener = new OtoApiTask.OnApiResponseExListener<AccountUrl.PhoneResponse>() {

			@Override
			public void onApiResponse(AccountUrl.PhoneResponse result,
					OtoApiException exception) {

				// On an invalid result or an exception the errors are shown and no dialer opens.
				if (!BaseApiResponse.isValid(result, exception)) {
					BaseApiResponse.showErrors(result, exception);
				}
				else {
					// Prefixes a plus and joins both parts, e.g. prePhone "420" and phone
					// "123456789" give "tel:+420123456789".
					String phone = String.format("tel:+%s%s", result.prePhone, result.phone);
					// ACTION_DIAL only opens the dialer with the number; the user still starts the
					// call.
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse(phone));
					context.startActivity(callIntent);   
	   			 }
	   		}
		 };
		
		OtoApiUrl url = AccountUrl.forGetPhone(idUser);
		
		// Runs asynchronously, so the listener fires later with the response for this url.
		OtoApiTask.<AccountUrl.PhoneResponse>factory(AccountUrl.PhoneResponse.class, onApiResponseListener)
		.showLoaderForContext(context)
		.execute(url);			 
	}
	
}
