/*
 * Builds user-module requests for loading, logging in, activating, registering and changing a
 * user. Register and change both compare the user's email and phone with values stored in
 * preferences to decide whether to mark them validated. They resolve the phone prefix through a
 * resource that is looked up by reflection from the stored country code.
 */
package eu.quatavan.sdk.api.url;

import android.content.Context;
import android.util.Log;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.model.SdkPhoneNumber;
import eu.quatavan.sdk.model.SdkUser;
import eu.quatavan.sdk.util.OtoInstrumentation;

import java.util.Iterator;
import java.util.Map;

public class UserUrl extends OtoApiUrl {
	public static final String MODULE = "user";
	
	public UserUrl(String method) {
		super(MODULE);
		setMethod(method);
	}
	
	public static UserUrl forLoadByIdUser(String idUser) {
		// Loading by id goes through the login method, with idUser as its only post value.
		UserUrl url = new UserUrl("login");
		url.getPost().put("idUser", idUser);
		
		return url;
	}
	
	public static UserUrl forLoadByNavIdUser(String idNavVendor, String idNavUser) {
		UserUrl url = new UserUrl("load");
		url.getPost().put("idNavVendor", idNavVendor);
		url.getPost().put("idNavUser", idNavUser);
		
		return url;
	}
	
	public static UserUrl forLogin(SdkUser user, String login, String password) {
		UserUrl url = new UserUrl("login");
		url.getPost().put("login", login);
		url.getPost().put("password", password);
		// The password is sent as given and labelled as hashed; nothing here hashes it.
		url.getPost().put("passwordType", "hashed");
		
		url.getPost().put("idNavVendor", user.getNavIdVendor());
		url.getPost().put("idNavUser", user.getNavIdUser());
		
		return url;
	}
	
	public static UserUrl forActivate(SdkUser user) {
		UserUrl url = new UserUrl("activate");
		url.getPost().put("idNavVendor", user.getNavIdVendor());
		url.getPost().put("idNavUser", user.getNavIdUser());
		
		return url;
	}
	
	public static UserUrl forRegister(SdkUser user, String mode, int terms, Boolean hasPhoto, Context context) {
		SdkPhoneNumber pNumber = OtoInstrumentation.getPhoneFromPreferences(context);
		String prefix = null;
		// The prefix resource is found by field name: for example, country code 44 gives field
		// p44, whose int resource id is passed to getString. If the lookup fails, the prefix stays
		// null and the error is only logged.
		try {
		    prefix = context.getString(R.phonePrefixes.class.getField("p".concat(pNumber.getPhoneCountryCode())).getInt(null));
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
		    Log.e("RideShareSDK", "Error with determine phone number prefix.", e);
		}
		
		UserUrl url = new UserUrl("register");
		url.getPost().put("mode", mode);
		url.getPost().put("terms", terms);
		
		url.getPost().put("idNavVendor", user.getNavIdVendor());
		url.getPost().put("idNavUser", user.getNavIdUser());
		url.getPost().put("name", user.getName());
		url.getPost().put("surname", user.getSurname());
		url.getPost().put("email", user.getEmail());
		url.getPost().put("prePhone", user.getPhonePrefix());
		url.getPost().put("phone", user.getPhone());
		// The email match ignores case. The phone match below needs both number and prefix to be
		// equal, so a null prefix from a failed lookup makes it false.
		url.getPost().put("isEmailValidated", user.getEmail().equalsIgnoreCase(OtoInstrumentation.getEmailFromPreferences(context)));
		url.getPost().put("isPhoneValidated", user.getPhone().equals(pNumber.getPhoneNumber()) && user.getPhonePrefix().equals(prefix));
		// hasPhoto is a Boolean and is put as given, null included.
		url.getPost().put("hasPhoto", hasPhoto);
		
		// idMediaFile is added only when a picture id exists, while forChange always adds it and
		// then strips nulls.
		if(user.getPictureId() != null) {
			url.getPost().put("idMediaFile", user.getPictureId());
		}
		return url;
	}
	
	public static UserUrl forChange(SdkUser user, Context context) {
		SdkPhoneNumber pNumber = OtoInstrumentation.getPhoneFromPreferences(context);
		String prefix = null;
		try {
		    prefix = context.getString(R.phonePrefixes.class.getField("p".concat(pNumber.getPhoneCountryCode())).getInt(null));
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
		    Log.e("RideShareSDK", "Error with determine phone number prefix.", e);
		}
		
		UserUrl url = new UserUrl("change");
		url.getPost().put("idUser", user.getIdUser());
		url.getPost().put("idNavVendor", user.getNavIdVendor());
		url.getPost().put("idNavUser", user.getNavIdUser());
		url.getPost().put("name", user.getName());
		url.getPost().put("surname", user.getSurname());
		url.getPost().put("email", user.getEmail());
		url.getPost().put("prePhone", user.getPhonePrefix());
		url.getPost().put("phone", user.getPhone());
		url.getPost().put("isEmailValidated", user.getEmail().equalsIgnoreCase(OtoInstrumentation.getEmailFromPreferences(context)));
		url.getPost().put("isPhoneValidated", user.getPhone().equals(pNumber.getPhoneNumber()) && user.getPhonePrefix().equals(prefix));
		url.getPost().put("idMediaFile", user.getPictureId());
				
		// Removing through the iterator avoids a ConcurrentModificationException. Any field left
		// null, such as a missing picture id, is then not sent.
		Iterator<Map.Entry<String, Object>> iterator = url.getPost().entrySet().iterator();

		while(iterator.hasNext()) {
			Map.Entry<String, Object> entry = iterator.next();
			
			if(entry.getValue() == null) {
				iterator.remove();
			}
		}
		
		return url;
	}
	
	public static UserUrl forActivateRTR(int idUser, String idNavVendor, String idNavUser) {
		UserUrl url = new UserUrl("activateRTR");
		// Unlike forChange, this factory takes idUser as an int.
		url.getPost().put("idUser", idUser);
		url.getPost().put("idNavVendor", idNavVendor);
		url.getPost().put("idNavUser", idNavUser);
		
		return url;
	}
}
