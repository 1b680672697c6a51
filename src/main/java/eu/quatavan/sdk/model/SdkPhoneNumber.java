package eu.quatavan.sdk.model;

/**
 * The device's phone number and the alpha-2 code of its network's country (e.g. "PL").
 */
public class SdkPhoneNumber {

    private final String mPhoneNumber;
    private final String mPhoneCountryCode;

    public SdkPhoneNumber(String phoneNumber, String phoneCountryCode) {
        mPhoneNumber = phoneNumber;
        mPhoneCountryCode = phoneCountryCode;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getPhoneCountryCode() {
        return mPhoneCountryCode;
    }
}
