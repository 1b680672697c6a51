/*
 * Builds the boot request against a base URL that is read from resources when the class loads, so
 * SdkSession's static context must be set before then.
 */
package eu.quatavan.sdk.api.url;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.model.SdkSession;

public class BootUrl extends OtoApiUrl {
	public static final String BOOT_URL = SdkSession.getStaticContext().getString(R.string.sdk_boot_url);

	public BootUrl(String apiUrl, String module) {
		super(apiUrl, module);
	}
	
	public static BootUrl forBoot(String applicationId) {
		BootUrl url = new BootUrl(BOOT_URL, "sdk");
		url.put("sdkVersion", "1.0.0");
		url.put("appId", applicationId);
		
		return url;
	}
}
