/*
 * Stand-in for net.rimoto.intlphoneinput.CountriesFetcher, which no registry serves. The regions
 * and calling codes come from libphonenumber, the names from java.util.Locale in the context's
 * language.
 */
package net.rimoto.intlphoneinput;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class CountriesFetcher {

    /**
     * Every region libphonenumber supports, sorted by name.
     */
    @SuppressWarnings("deprecation")
    public static CountryList getCountries(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        CountryList countries = new CountryList();
        for (String iso : phoneUtil.getSupportedRegions()) {
            String name = new Locale("", iso).getDisplayCountry(locale);
            countries.add(new Country(iso, name, phoneUtil.getCountryCodeForRegion(iso)));
        }
        Collator collator = Collator.getInstance(locale);
        Collections.sort(countries, (a, b) -> collator.compare(a.getName(), b.getName()));
        return countries;
    }

    public static class CountryList extends ArrayList<Country> {

        /**
         * Returns the index of the country with this ISO code, in any letter case, or -1.
         */
        public int indexOfIso(String iso) {
            for (int i = 0; i < size(); i++) {
                if (get(i).getIso().equalsIgnoreCase(iso)) {
                    return i;
                }
            }
            return -1;
        }
    }
}
