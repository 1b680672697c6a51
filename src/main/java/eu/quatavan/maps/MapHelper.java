package eu.quatavan.maps;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.joanzapata.iconify.BitmapIconDrawable;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.rest.model.route.Spots;
import eu.quatavan.util.DisplayHelper;

import java.util.List;

/**
 * Map styles shared by the route maps. A path is drawn twice: a wide white background line and a
 * narrow coloured center line on top of it. "Common" is the part of the route travelled together
 * and "main" the rest of the route.
 */
public class MapHelper {

    private static final int BCKGND_WIDTH_DP = 6;
    private static final int CENTER_WIDTH_DP = 3;
    private static final int MARKER_SIZE_DP = 38;

    /**
     * Pin for a route spot: green where the common part starts, red where it ends, muted for the
     * other ends of the route. The anchor puts the point at the tip of the pin.
     */
    public static MarkerOptions marker(Context context, Spots.Spot spot) {
        int color;
        if (spot.isType(Spots.Spot.SpotType.SEGMENT_START)) {
            color = R.color.text_green;
        } else if (spot.isType(Spots.Spot.SpotType.SEGMENT_END)) {
            color = R.color.text_red;
        } else {
            color = R.color.text_muted;
        }
        IconDrawable icon = new BitmapIconDrawable(context, OtoIcons.oto_map_marker).sizeDp(MARKER_SIZE_DP).colorRes(color);
        return new MarkerOptions().position(spot.address.point).draggable(false).title(spot.address.getAddress())
                .anchor(0.5f, 0.85f).icon(BitmapDescriptorFactory.fromBitmap(BitmapIconDrawable.toBitmap(icon)));
    }

    public static PolylineOptions polylineMainBckgnd(List<LatLng> points) {
        return polyline(points, BCKGND_WIDTH_DP, R.color.white);
    }

    public static PolylineOptions polylineMainCenter(List<LatLng> points) {
        return polyline(points, CENTER_WIDTH_DP, R.color.ride_path_disabled);
    }

    public static PolylineOptions polylineCommonBckgnd(List<LatLng> points) {
        return polyline(points, BCKGND_WIDTH_DP, R.color.white);
    }

    public static PolylineOptions polylineCommonCenter(List<LatLng> points) {
        return polyline(points, CENTER_WIDTH_DP, R.color.ride_path_active);
    }

    private static PolylineOptions polyline(List<LatLng> points, int widthDp, int colorResId) {
        return new PolylineOptions().addAll(points).width(DisplayHelper.dip(widthDp)).color(Base.getColor(colorResId));
    }
}
