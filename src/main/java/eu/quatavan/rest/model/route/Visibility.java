/*
 * Who may see a route, serialized as "all", "carnetOnly" or "carnetAndPartners". Each constant
 * carries a numeric id, an icon token and a label resource. toText builds a styled label from an
 * enlarged icon, the label text with a carnet name filled in, and an enlarged down-angle icon.
 */
package eu.quatavan.rest.model.route;

import android.content.Context;
import android.text.style.RelativeSizeSpan;

import com.google.gson.annotations.SerializedName;

import eu.quatavan.R;
import eu.quatavan.model.carnet.CarnetManager;
import eu.quatavan.util.Normalizer;
import eu.quatavan.util.SpannableStringBuilder;

public enum Visibility {
    @SerializedName("all") ALL(1, "{oto-globe}", R.string.route_add_visibility_public),
    @SerializedName("carnetOnly") CARNET_ONLY(2, "{oto-office}", R.string.route_add_visibility_carnet),
    @SerializedName("carnetAndPartners") CARNET_AND_PARTNERS(3, "{oto-office-link}", R.string.route_add_visibility_carnet_and_partners);

    public final int id;
    public final int labelRes;
    public final String iconStr;

    @Override
    public String toString() {
        try {
            return Visibility.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The parameter order is id, icon, label, which differs from the field declaration order; the
     * constants above follow the constructor.
     */
    Visibility(int id, String iconStr, int labelRes) {
        this.id = id;
        this.iconStr = iconStr;
        this.labelRes = labelRes;
    }

    public CharSequence toText(Context ctx, Integer idCarnet) {
        String carnetName = "";
        // The name stays empty unless idCarnet is positive and CarnetManager returns a carnet for
        // it; an empty name is still passed as the format argument.
        if (idCarnet != null && idCarnet > 0 && CarnetManager.INSTANCE.getCarnet(idCarnet) != null) {
            carnetName = CarnetManager.INSTANCE.getCarnet(idCarnet).name;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(iconStr, new RelativeSizeSpan(1.4f));
        ssb.append("   ");
        // The carnet name goes through Normalizer.truncate with a limit of 15 before it fills the
        // label's format argument.
        ssb.append(ctx.getString(labelRes, Normalizer.truncate(carnetName, 15)));
        ssb.append(' ');
        ssb.append("{fa-angle-down}", new RelativeSizeSpan(1.4f));

        return ssb;
    }
}
