package eu.quatavan.sdk.api.url;

public class BootUrl extends OtoApiUrl {
	public static final String BOOT_URL = "http://www.dev.example/api/boot";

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
