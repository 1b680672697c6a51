/*
 * Stand-in for net.rimoto.intlphoneinput.Country, which no registry serves: one entry of the
 * country spinner in widget/IntlPhoneInput, with the getters that widget calls.
 */
package net.rimoto.intlphoneinput;

public class Country {

    private final String mIso;
    private final String mName;
    private final int mDialCode;

    public Country(String iso, String name, int dialCode) {
        mIso = iso;
        mName = name;
        mDialCode = dialCode;
    }

    /**
     * The upper-case ISO 3166 region code, as libphonenumber uses it, for example "DE".
     */
    public String getIso() {
        return mIso;
    }

    public String getName() {
        return mName;
    }

    /**
     * The country calling code without "+", for example 49.
     */
    public int getDialCode() {
        return mDialCode;
    }
}
