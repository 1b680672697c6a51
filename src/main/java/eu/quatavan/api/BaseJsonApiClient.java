/*
 * JSON client whose parseResponse ignores the request's parser. It decodes the body with the
 * shared Gson instance into the requested response type, reading it with the charset the response
 * declares.
 */
package eu.quatavan.api;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import eu.quatavan.api.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

public abstract class BaseJsonApiClient extends BaseParserApiClient {
	private static final String TAG = BaseJsonApiClient.class.getCanonicalName();
	
	public BaseJsonApiClient(String apiVersion, HttpRequestFactory requestFactory) {
		super(apiVersion, requestFactory);
	}
	
	@Override
	protected void prepareGet(HttpRequest request) {
		super.prepareGet(request);
	}
	
	@Override
	protected<T extends BaseApiResponse> T parseResponse(HttpResponse response, Class<T> parseAsType) throws IOException {
		try {
			// The charset comes from the response headers, so bodies in a non-default encoding
			// decode correctly.
			final InputStreamReader reader = new InputStreamReader(response.getContent(), response.getContentCharset());
		    return Gson.getInstance().fromJson(reader, parseAsType);
		} finally {
		    // The connection is released once fromJson has finished, whether or not it succeeded.
		    response.disconnect();
		}
	}
	
}
