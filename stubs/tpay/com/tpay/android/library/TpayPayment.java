/*
 * Plain stand-in for com.tpay.android.library.TpayPayment, the payment passed to TpayActivity (a
 * billing service, not rebuilt; the old library is served by no registry). It only carries the
 * payment link that model/payment/PaymentListFragment sets.
 */
package com.tpay.android.library;

import android.os.Parcel;
import android.os.Parcelable;

public class TpayPayment implements Parcelable {

    private final String mPaymentLink;

    private TpayPayment(String paymentLink) {
        mPaymentLink = paymentLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPaymentLink);
    }

    public static final Creator<TpayPayment> CREATOR = new Creator<TpayPayment>() {
        @Override
        public TpayPayment createFromParcel(Parcel source) {
            return new TpayPayment(source.readString());
        }

        @Override
        public TpayPayment[] newArray(int size) {
            return new TpayPayment[size];
        }
    };

    /**
     * Parcelable, so the caller can keep it in its saved state.
     */
    public static class Builder implements Parcelable {

        private String mPaymentLink;

        public Builder() {
        }

        public Builder setPaymentLink(String paymentLink) {
            mPaymentLink = paymentLink;
            return this;
        }

        public TpayPayment create() {
            return new TpayPayment(mPaymentLink);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mPaymentLink);
        }

        public static final Creator<Builder> CREATOR = new Creator<Builder>() {
            @Override
            public Builder createFromParcel(Parcel source) {
                return new Builder().setPaymentLink(source.readString());
            }

            @Override
            public Builder[] newArray(int size) {
                return new Builder[size];
            }
        };
    }
}
