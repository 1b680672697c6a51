/*
 * Vehicle data for display. toString joins the mark and model with a space and skips whichever is
 * empty. isEmpty looks only at the mark. The picture URL falls back to a placeholder taken from a
 * string resource.
 */
package eu.quatavan.rest.model.common;

import android.text.TextUtils;

import eu.quatavan.R;
import eu.quatavan.base.Base;

public class Vehicle {

    public String mark;

    public String model;

    public String color;

    public String pictureUrl;

    public Integer seats;

    public Float consumption;

    public boolean isEmpty() {
        return TextUtils.isEmpty(mark);
    }

    @Override
    public String toString() {
        // Example: "Ford" and "Focus" give "Ford Focus". A model alone gives "Focus", and an empty
        // mark and model give "".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(mark))
            sb.append(mark);
        if (!TextUtils.isEmpty(model)) {
            if (!TextUtils.isEmpty(mark))
                sb.append(' ');
            sb.append(model);
        }
        return sb.toString();
    }

    public String getPictureUrlOrPlaceholder() {
        if (!TextUtils.isEmpty(pictureUrl)) {
            return pictureUrl;
        } else {
            return Base.getString(R.string.vehicle_no_photo_picture_url);
        }
    }

}
