package eu.quatavan.sdk.model;

/**
 * Sdk Session Token
 */
public class SdkSessionToken {
	
}
