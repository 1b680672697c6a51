/*
 * Route price from the server and its display forms. After Gson-fire deserialization every amount
 * is rounded to two decimals. toString gives the free text, the negotiable text, or the price
 * formatted with its own currency fields. The role decides whether the service fee is subtracted
 * (driver) or added (passenger). getDecorated combines the role prompt, a struck-through total
 * when there is a reimbursement, and the enlarged main text.
 */
package eu.quatavan.rest.model.common;

import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.util.OtoLocale;
import eu.quatavan.util.SpannableStringBuilder;

import io.gsonfire.annotations.PostDeserialize;

public class Price {

    public float price;

    public boolean payment;

    public float fullPrice;

    public float segmentPrice;

    public float serviceFee;

    public Float reimbursement;

    public boolean isNegotiable;

    public boolean isCompanyCar;

    public Role role;

    public String currency;
    public String sign;
    public int position; // 8, 16 - postfix with space, 32 - prefix with space

    public String asText;

    /**
     * Invoked by gson-fire after a Price has been deserialized. reimbursement is a nullable Float,
     * so it is rounded only when present.
     */
    @PostDeserialize
    public void postDeserializeLogic() {
        this.fullPrice = OtoLocale.round(this.fullPrice, 2);
        this.price = OtoLocale.round(this.price, 2);

        this.segmentPrice = OtoLocale.round(this.segmentPrice, 2);
        this.serviceFee = OtoLocale.round(this.serviceFee, 2);

        if (this.reimbursement != null)
            this.reimbursement = OtoLocale.round(this.reimbursement, 2);
    }

    @Override
    public String toString() {
        // Zero price or a company car wins over isNegotiable, so a free negotiable price still
        // shows the free text.
        if (price == 0 || isCompanyCar)
            return Base.getString(R.string.route_free);
        else if (isNegotiable)
            return Base.getString(R.string.route_negotiable);
        else
            return toCurrency().toString();
    }

    /**
     * Example: segmentPrice 20 and serviceFee 2 give 18 for a driver and 22 for a passenger. A
     * null role makes the switch throw a NullPointerException.
     */
    public float getTotalPrice() {
        switch (role) {
            case DRIVER:
                return segmentPrice - serviceFee;
            case PASSENGER:
                return segmentPrice + serviceFee;
        }
        throw new IllegalArgumentException("role");
    }

    public CharSequence getDecorated() {
        return getDecorated(true, true);
    }

    public CharSequence getDecorated(boolean showPrompt, boolean sameLine) {

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (showPrompt) {
            spannableStringBuilder.append(getRolePrompt(), new ForegroundColorSpan(Base.getColor(R.color.text_muted)));
            spannableStringBuilder.append("\n");
        }

        if (hasReimbursement()) {
            // The struck-through amount is getTotalPrice, not price. It is shown only when a
            // non-zero reimbursement exists, followed by a space or a newline depending on
            // sameLine.
            spannableStringBuilder.append(format(getTotalPrice()), new ForegroundColorSpan(Base.getColor(R.color.text_muted)), new StrikethroughSpan(), new RelativeSizeSpan(0.8f));
            spannableStringBuilder.append(sameLine ? " " : "\n");
        }

        // toString is used here, so the free and negotiable texts are enlarged as well.
        spannableStringBuilder.append(toString(), new RelativeSizeSpan(1.2f));

        return spannableStringBuilder;
    }

    public String getRolePrompt() {
        switch (role) {
            case DRIVER:
                return Base.getString(R.string.receive);
            case PASSENGER:
                return Base.getString(R.string.give);
        }
        throw new IllegalArgumentException("role");
    }

    /**
     * 0 unboxes the Float for comparison, so a reimbursement of exactly zero counts as none.
     */
    public boolean hasReimbursement() {
        return reimbursement != null && reimbursement != 0;
    }

    /**
     * Zero and negative values both render as the free text.
     */
    public CharSequence format(float v) {
        return v > 0 ? toCurrency(v).toString() : Base.getString(R.string.route_free);
    }

    public Currency toCurrency() {
        return toCurrency(price);
    }

    /**
     * Each call creates a new Currency from this price's currency, sign and position fields.
     */
    public Currency toCurrency(float value) {
        return new Currency(currency, sign, position, value);
    }
}
