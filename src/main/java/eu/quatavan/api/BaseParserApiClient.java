package eu.quatavan.api;

import com.google.api.client.http.AbstractHttpContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;

/**
 * Adds typed GET and POST on top of BaseApiClient. Each call runs the raw request, then hands the
 * response to parseResponse, which subclasses may replace.
 */
public abstract class BaseParserApiClient extends BaseApiClient {
	
	public BaseParserApiClient(String apiVersion, HttpRequestFactory requestFactory) {
		super(apiVersion, requestFactory);
	}
	
	/** 
	 * Executes HTTP GET method.
	 * 
	 * @param url
	 * @return response
	 * @throws IOException
	 */
	public final<T extends BaseApiResponse> T executeGet(GenericUrl url, Class<T> parseAsType) throws IOException {
		final HttpResponse response = super.executeGet(url);
		return parseResponse(response, parseAsType);
	}
	
	public final<T extends BaseApiResponse> T executePost(GenericUrl url, AbstractHttpContent content, Class<T> parseAsType)
			throws IOException {
		final HttpResponse response = super.executePost(url, content);
		return parseResponse(response, parseAsType);
	}
	
	/**
	 * The default parse uses the parser attached to the request, either by the request factory or
	 * by prepareGet.
	 */
	protected<T extends BaseApiResponse> T parseResponse(HttpResponse response, Class<T> parseAsType) throws IOException {
		try {
			return response.parseAs(parseAsType);
		} finally {
		    // parseAs reads the body, so the connection is released once it has finished, whether or not it succeeded.
		    response.disconnect();
		}
	}
}
