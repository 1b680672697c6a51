package eu.quatavan.sdk.widget;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.fragment.app.FragmentManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.UrlImageView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import eu.quatavan.sdk.R;
import eu.quatavan.sdk.SdkException;
import eu.quatavan.sdk.api.response.ReservationResponse;
import eu.quatavan.sdk.model.SdkPendingRequest;
import eu.quatavan.sdk.model.SdkReservationPendingRequest;
import eu.quatavan.sdk.util.DisplayHelper;
import eu.quatavan.sdk.util.HtmlHelper;
import eu.quatavan.util.Validate;

import java.util.Date;

/**
 * Dialog showing a pending reservation request. The user accepts or declines it before its
 * expiration date. When the countdown reaches zero, the dialog closes by itself.
 */
public class OtoReservationDialogFragment extends OtoDialogFragment implements View.OnClickListener {
    private static final String TAG = OtoReservationDialogFragment.class.getSimpleName();

    private SdkReservationPendingRequest mRequest;

    private CountDownTimer mTimer;

    private TextView mLocationFrom;
    private TextView mLocationTo;
    private TextView mTripDistance;
    private TextView mPassengerName;
    private TextView mDescription;
    private TextView mTripPrice;
    private TextView mTripRooms;
    private TextView mTripPassbay;
    private UrlImageView mProfilePicture;
    private TextView mAdditionalMessage;
    private Button mBtnCancel;
    private Button mBtnPhoneCall;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request must be set through setRequest before the fragment is created. This cast
        // relies on the request-code check made there.
        mRequest = (SdkReservationPendingRequest) getRequest();
        if (mRequest == null) {
            throw new IllegalArgumentException("You have to set PendingRequest to instantiate reservation dialog");
        }

        // Any state change closes the progress dialog and then the whole dialog, whether it
        // succeeded or not. An error is shown as a toast first.
        mRequest.addStatusCallback(new SdkReservationPendingRequest.StatusCallback() {
            @Override
            public void onReservationStateChange(SdkReservationPendingRequest.ReservationState state, SdkException exception) {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if(exception != null) {
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                }

                dismiss();
            }
        });
    }

    @Override
    public void setRequest(SdkPendingRequest request) {
        Validate.notNull(request, "request");
        // Only requests carrying this code are accepted, which is what makes the cast in onCreate
        // hold.
        if (request.getRequestCode() != 23667) {
            throw new IllegalArgumentException("Request must be an instance of OtoPendingRequest.Reservation class");
        }
        super.setRequest(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Resources r = getResources();

        View v = inflater.inflate(R.layout.dialog__reservation, container, false);
        // Grab views
        mLocationFrom = (TextView)v.findViewById(R.id.lbLocationFrom);
        mLocationTo = (TextView)v.findViewById(R.id.lbLocationTo);
        mTripDistance = (TextView)v.findViewById(R.id.lbTripDistance);
        mPassengerName = (TextView)v.findViewById(R.id.lbPassengerName);
        mDescription = (TextView)v.findViewById(R.id.description);
        mTripPrice = (TextView)v.findViewById(R.id.lbTripPrice);
        mTripRooms = (TextView)v.findViewById(R.id.lbTripRooms);
        mTripPassbay = (TextView)v.findViewById(R.id.lbTripPassbay);
        mProfilePicture = (UrlImageView)v.findViewById(R.id.ivProfilePicture);
        mAdditionalMessage = (TextView)v.findViewById(R.id.lbAdditionalMessage);
        mBtnCancel = (Button)v.findViewById(R.id.btnCancel);
        mBtnPhoneCall = (Button)v.findViewById(R.id.btnPhoneCall);

        // Init buttons
        mBtnCancel.setOnClickListener(this);
        mBtnPhoneCall.setOnClickListener(this);
        // On devices without the telephony feature the call button stays visible but disabled.
        mBtnPhoneCall.setEnabled(hasTelephony());
        v.findViewById(R.id.btnApply).setOnClickListener(this);
        v.findViewById(R.id.btnTopCancel).setOnClickListener(this);

        // Fill dialog with data based on passenger's request
        ReservationResponse res = mRequest.getRequestData();
        mLocationFrom.setText(Html.fromHtml(res.partial.from.address.getAddressHtml()));
        mLocationTo.setText(Html.fromHtml(res.partial.to.address.getAddressHtml()));
        // Distance is given in metres and shown as whole kilometres rounded down: 12750 m shows as
        // 12 km.
        mTripDistance.setText(Html.fromHtml(HtmlHelper.font(DisplayHelper.formatDecimal(Math.floor(res.partial.distance / 1000), "km"), 0xcccccc)));
        mPassengerName.setText(Html.fromHtml(res.passenger.shortName + " " + "<small>" + HtmlHelper.font(String.valueOf(res.passenger.age) + "&nbsp;" + "lat/-a", 0xbdc3c7) + "</small>"));
        mTripPrice.setText(Html.fromHtml(String.format(r.getString(R.string.reservationPrice), DisplayHelper.formatDecimal(res.partial.price, res.partial.currency))));
        mTripRooms.setText(Html.fromHtml(String.format(r.getString(R.string.reservationRooms), res.rooms)));
        mTripPassbay.setText(Html.fromHtml(String.format(r.getString(R.string.reservationPassbay), res.partial.detour)));
        mProfilePicture.load(res.passenger.pictureUrl.replaceAll("media.dev.example", "192.168.254.20"));

        // Set description if exists
        if(res.description == null || res.description.length() == 0) {
            mDescription.setVisibility(View.GONE);
            // The quote arrow belongs to the description and is hidden together with it.
            v.findViewById(R.id.quoteArrow).setVisibility(View.GONE);
        } else {
            mDescription.setText(res.description);
        }

        // Render additional message
        if(res.rooms > 1) {
            String msg = getResources().getString(R.string.reservationAdditionalMessage);
            // The total is the price times the number of rooms, e.g. 25 with 3 rooms shows 75.
            mAdditionalMessage.setText(Html.fromHtml(String.format(msg,
                    res.rooms, DisplayHelper.formatDecimal(res.partial.price * res.rooms, res.partial.currency))));
        } else {
            mAdditionalMessage.setVisibility(View.GONE);
        }

        // Set icons
        IconDrawable faMapPinGreen = new IconDrawable(getActivity(), Iconify.IconValue.fa_map_marker).colorRes(R.color.pin_green).sizeDp(25);
        mLocationFrom.setCompoundDrawablesWithIntrinsicBounds(faMapPinGreen, null, null, null);

        IconDrawable faMapPinRed = new IconDrawable(getActivity(), Iconify.IconValue.fa_map_marker).colorRes(R.color.pin_red).sizeDp(25);
        mLocationTo.setCompoundDrawablesWithIntrinsicBounds(faMapPinRed, null, null, null);

        IconDrawable faPhone = new IconDrawable(getActivity(), Iconify.IconValue.fa_phone).colorRes(R.color.white).sizeDp(30);
        mBtnPhoneCall.setCompoundDrawablesWithIntrinsicBounds(faPhone, null, null, null);
        mBtnPhoneCall.setText(res.passenger.phone);
        // The button shows the number without its prefix. The tag holds the full number handed to
        // the dialer: prePhone "1" and phone "5550100" give "+15550100".
        mBtnPhoneCall.setTag("+" + res.passenger.prePhone + res.passenger.phone);

        // Set rating stars
        loadRatingStars(v);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ReservationResponse res = mRequest.getRequestData();
        // The timer starts here rather than in onCreate because onTick writes to mBtnCancel, which
        // exists only after onCreateView. An already expired request gives a negative value, so
        // the timer finishes at once and dismisses the dialog.
        long milisecondsLeft = res.getExpirationDate().getTime() - (new Date().getTime());

        // Start timer
        startTimer((int) milisecondsLeft);
    }

    @Override
    public void onDestroyView() {
        // The timer is started again in onActivityCreated when the view is recreated.
        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroyView();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadRatingStars(View v) {
        ReservationResponse res = mRequest.getRequestData();
        // The average is rounded to whole stars, and star i is filled when the rating is at least
        // i. 3.5 fills four stars, 4.5 or more fills all five, and 0 or less fills none.
        int rating = Math.round(res.passenger.rating.avgRating);
        IconDrawable faStar = new IconDrawable(getActivity(), Iconify.IconValue.fa_star).colorRes(R.color.star_filled);
        IconDrawable faStarEmpty = new IconDrawable(getActivity(), Iconify.IconValue.fa_star).colorRes(R.color.star_empty);

        for(int i = 1; i <= 5; i++) {
            // The layout must define ids ratingStar1 to ratingStar5, since they are looked up by
            // name.
            int viewId = getResources().getIdentifier("ratingStar" + i, "id", getActivity().getPackageName());
            View star = v.findViewById(viewId);

            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                star.setBackgroundDrawable((rating >= i) ? faStar : faStarEmpty);
            } else {
                star.setBackground((rating >= i) ? faStar : faStarEmpty);
            }
        }
    }

    @Override
    public void show(FragmentManager manager) {
        super.show(manager, this);
    }

    @Override
    public void dismiss() {
        // Cancelling the timer keeps onFinish from calling dismiss again after the dialog has
        // closed.
        if(mTimer != null) {
            mTimer.cancel();
        }

        super.dismiss();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnPhoneCall) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Uri uri = Uri.parse("tel:" + (String) v.getTag());
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } else if(v.getId() == R.id.btnApply) {
            // The progress dialog cannot be cancelled and stays up until the status callback
            // closes it.
            showProgressDialog();
            mRequest.accept();
        } else if(v.getId() == R.id.btnCancel || v.getId() == R.id.btnTopCancel) {
            showProgressDialog();
            mRequest.decline();
        }
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Proszę czekać ...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private void startTimer(int milisecondsLeft) {
        // Time is cut to whole seconds: 90500 ms gives a 90 s timer ticking once per second.
        final int secondsLeft = milisecondsLeft / 1000;

        mTimer = new CountDownTimer(secondsLeft * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining time split into minutes and seconds: 125400 ms gives 2 min 5 s, shown
                // as "(02:05)" on the cancel button.
                double s = millisUntilFinished / 1000;
                final int mm = (int) Math.floor(s / 60.f);
                final int ss = (int) s - (mm * 60);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnCancel.setText(String.format("Anuluj (%02d:%02d)", mm, ss));
                    }
                });
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "Reservation timer finish");
                dismiss();
            }
        }.start();

        Log.d(TAG, "Reservation timer start");
    }

    private boolean hasTelephony() {
        Validate.notNull(getActivity(), "activity");
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
