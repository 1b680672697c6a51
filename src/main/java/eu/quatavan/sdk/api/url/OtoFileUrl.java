/*
 * Base class for file-module uploads: it sets the module and method and turns OAuth off, while
 * subclasses supply the multipart body and its length.
 */
package eu.quatavan.sdk.api.url;

import org.apache.http.entity.mime.MultipartEntityBuilder;

public abstract class OtoFileUrl extends OtoApiUrl {
	public static final String MODULE = "file";

	public OtoFileUrl(String method) {
		super(MODULE);
		setMethod(method);
		disableOAuth();
	}
	
	public abstract long getContentLength();
	
	public abstract void fillEntity(MultipartEntityBuilder content);
}
