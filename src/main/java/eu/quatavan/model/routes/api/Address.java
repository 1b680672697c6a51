/*
 * Serializable address record filled from API JSON through @Key fields. getFullAddress joins the
 * present parts into one comma-separated line, which also serves as toString.
 */
package eu.quatavan.model.routes.api;

import com.google.android.gms.maps.model.LatLng;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import eu.quatavan.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Address implements Serializable {

    private static final long serialVersionUID = -771736523268751656L;

    @Key
    public int idAddress;

    @Key
    public LatLng point;

    @Key
    public String street;

    @Key
    public String city;

    @Key
    public String postCode;

    @Key
    public int idCountry;

    @Key
    public String country;

    @Key
    public String queryAddress;

    @Key
    public String resultAddress;

    public String getFullAddress() {

        List<String> items = new ArrayList<>();
        // A part is kept only if Data.isNull does not flag it as the JSON null placeholder and it
        // is non-empty, e.g. street "Main 1", empty city, country "X" give "Main 1, X".
        if (!Data.isNull(street) && !street.isEmpty()) {

            items.add(street);
        }

        if (!Data.isNull(city) && !city.isEmpty()) {

            items.add(city);
        }

        if (!Data.isNull(country) && !country.isEmpty()) {

            items.add(country);
        }

        if (items.size() == 0) {

            items.add(country);
        }

        return Utility.implode(", ", items.toArray());
    }

    @Override
    public String toString() {

        return getFullAddress();
    }
}
