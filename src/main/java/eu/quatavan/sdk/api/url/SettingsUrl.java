/*
 * Builds the settings-module set request from the user's navigation user id and the settings
 * fields.
 */
package eu.quatavan.sdk.api.url;

import eu.quatavan.sdk.model.SdkSettings;
import eu.quatavan.sdk.model.SdkUser;

public class SettingsUrl extends OtoApiUrl {
	public static final String MODULE = "settings";

	public SettingsUrl(String method) {
		super(MODULE);
		setMethod(method);
	}

	public static SettingsUrl forSet(SdkSettings settings, SdkUser user) {
		SettingsUrl url = new SettingsUrl("set");
		// Values are put as returned, nulls included, because unlike the route and user-change
		// requests this one removes no null entries.
		url.getPost().put("idNavUser", user.getNavIdUser());
		url.getPost().put("isRtrEnabled", settings.getRTRenabled());
		url.getPost().put("rooms", settings.getRooms());
		url.getPost().put("fuelConsumption", settings.getFuelConsumption());
		url.getPost().put("options", settings.getOptions());

		return url;
	}
}
