/*
 * Serializable Gson model naming a payment vendor, its two URLs and a string map of additional
 * data.
 */
package eu.quatavan.rest.model.payment;

import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;

public class PaymentVendor implements Serializable {
	public enum Vendor {
		@SerializedName("tpay")
		TPAY;
	}

	public Vendor vendor;
	public String vendorUrl;
	public String paymentUrl;
	public LinkedTreeMap<String, String> data;
}
