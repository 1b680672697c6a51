/*
 * Address data plus helpers that render it for display. getAddress adds the country to the full
 * text unless that text already contains it. getDecoratedLocation splits a comma-separated
 * location and reverses the parts, then bolds the segment before the last and shrinks the earlier
 * ones. It keeps the last segment only when that segment differs from the device's display
 * country.
 */
package eu.quatavan.rest.model.common;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Address {

    public String display;

    public String full;

    public String street;
    public String city;
    public String country;

    public LatLng point;

    @Override
    public String toString() {
        return getAddress();
    }

    public String getAddress() {
        // full must be non-null whenever country is set. For example, full "Warsaw" with country
        // "Poland" gives "Warsaw, Poland". Full text that already contains "Poland" is returned as
        // it is.
        if (country == null || full.contains(country))
            return full;
        else
            return full + ", " + country;
    }

    public CharSequence getDecorated() {
        return getDecoratedLocation(getAddress());
    }

    public static CharSequence getDecoratedLocation(CharSequence location) {

        List<CharSequence> parts = new ArrayList<CharSequence>();

        String s = location.toString();
        int start = 0, startOld = 0;
        float fontSize = 0.8f;

        // Splits only on comma plus space, so "a,b" stays one part. Substrings are taken from the
        // original CharSequence, so any spans in it are kept.
        start = s.indexOf(", ", 0);

        while (start != -1) {
            parts.add(location.subSequence(startOld, start));
            start += 2;
            startOld = start;
            start = location.toString().indexOf(", ", start);
        }

        parts.add(location.subSequence(startOld, location.length()));

        // Reversing puts the last segment first. For example, "Main St 1, Warsaw, Poland" becomes
        // [Poland, Warsaw, Main St 1].
        Collections.reverse(parts);

        List<SpannableString> spannableParts = new ArrayList<SpannableString>();

        // Index 0 is skipped here and decided below. In the example, Warsaw becomes bold and Main
        // St 1 is shown at 0.8 size.
        for (int i = 0; i < parts.size(); i++) {
            SpannableString part = new SpannableString(parts.get(i));
            switch (i) {
                case 0:
                    break;
                case 1:
                    part.setSpan(new StyleSpan(Typeface.BOLD), 0, part.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableParts.add(part);
                    break;
                default:
                    part.setSpan(new RelativeSizeSpan(fontSize), 0, part.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    spannableParts.add(part);
                    break;
            }
        }

        // A location without any ", " leaves nothing in this list, so its single part is shown
        // bold on its own.
        if (spannableParts.size() == 0) {
            SpannableString part = new SpannableString(parts.get(0));
            part.setSpan(new StyleSpan(Typeface.BOLD), 0, part.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableParts.add(part);
        }
        else if (!Locale.getDefault().getDisplayCountry().equalsIgnoreCase(parts.get(0).toString())) {
            SpannableString part = new SpannableString(parts.get(0));
            part.setSpan(new RelativeSizeSpan(fontSize), 0, part.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableParts.add(part);
        }

        SpannableStringBuilder spannableLocation = new SpannableStringBuilder();

        for (int i = 0; i < spannableParts.size(); i++) {
            spannableLocation.append(spannableParts.get(i));
            if (i != (spannableParts.size() - 1))
                spannableLocation.append(", ");
        }

        return spannableLocation;
    }

}
