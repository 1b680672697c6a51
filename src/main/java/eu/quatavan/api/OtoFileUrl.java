/*
 * Base for URLs of the "file" module: it sets the method, skips OAuth signing, and leaves
 * subclasses to fill a multipart body and report its length.
 */
package eu.quatavan.api;

import org.apache.http.entity.mime.MultipartEntity;

public abstract class OtoFileUrl extends OtoApiUrl {

	public static final String MODULE = "file";

	public OtoFileUrl(String method) {
		super(MODULE);
		setMethod(method);
		disableOAuth();
	}

	public abstract void fillEntity(MultipartEntity entity);

	public abstract long getContentLength();
}
