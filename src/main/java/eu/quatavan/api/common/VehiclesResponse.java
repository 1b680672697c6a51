/*
 * Vehicle list response for both google-http-client @Key and Gson parsing. The outer list and each
 * entry's model list are read from keys named "item", so every Models entry holds a name plus its
 * model strings.
 */
package eu.quatavan.api.common;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import eu.quatavan.api.BaseApiResponse;

import java.io.Serializable;
import java.util.List;

public class VehiclesResponse extends BaseApiResponse implements Serializable {

	private static final long serialVersionUID = -2266370315223729201L;

	@Key("item") @SerializedName("item") public List<Models> cars;

	public static class Models implements Serializable {

		private static final long serialVersionUID = -5735283598206680689L;

		@Key public String name;
		@Key("item") @SerializedName("item") public List<String> model;
	}
}
