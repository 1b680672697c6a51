/*
 * Builds boot URLs. forBoot targets the "index" module on the default boot host, which is read
 * once at class load, and adds the app's version name and the stored user's idUser. forCarnets
 * targets the "boot" module with method getCarnets on the host returned by getApiUrl.
 */
package eu.quatavan.api.common;

import eu.quatavan.R;
import eu.quatavan.api.OtoApiUrl;
import eu.quatavan.base.Base;
import eu.quatavan.base.IocApplication;
import eu.quatavan.model.session.OtoPreferences;

public class BootUrl extends OtoApiUrl {

	public static final String BOOT_URL = Base.getString(R.string.default_boot_url);

	public BootUrl(String host, String module) {
		super(host, module);
	}

	public static BootUrl forBoot() {
		BootUrl url = new BootUrl(BOOT_URL, "index");
		url.put("appVersion", IocApplication.getInstance().getPackageInfo().versionName);
		url.put("idUser", OtoPreferences.getInstance().getUser().idUser);
		return url;
	}

	public static BootUrl forCarnets() {
		BootUrl url = new BootUrl(getApiUrl(), "boot");
		url.setMethod("getCarnets");
		return url;
	}
}
