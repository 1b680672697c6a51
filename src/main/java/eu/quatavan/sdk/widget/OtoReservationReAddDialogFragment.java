package eu.quatavan.sdk.widget;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import android.text.Html;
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
import eu.quatavan.sdk.model.SdkReservationReAddPendingRequest;
import eu.quatavan.sdk.util.DisplayHelper;
import eu.quatavan.sdk.util.HtmlHelper;
import eu.quatavan.util.Validate;

/**
 * Dialog for a re-added reservation request. Unlike the reservation dialog it has no countdown,
 * and cancelling calls cancel() rather than decline().
 */
public class OtoReservationReAddDialogFragment extends OtoDialogFragment implements View.OnClickListener {
    private static final String TAG = OtoReservationReAddDialogFragment.class.getSimpleName();

    private SdkReservationReAddPendingRequest mRequest;

    private TextView mDescription;
    private TextView mLocationFrom;
    private TextView mLocationTo;
    private TextView mTripDistance;
    private TextView mPassengerName;
    private TextView mAdditionalMessage;
    private Button mBtnCancel;
    private Button mBtnPhoneCall;
    private UrlImageView mProfilePicture;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request must be set through setRequest before the fragment is created. This cast
        // relies on the request-code check made there.
        mRequest = (SdkReservationReAddPendingRequest) getRequest();
        if (mRequest == null) {
            throw new IllegalArgumentException("You have to set PendingRequest to instantiate reservation dialog");
        }

        // The progress dialog is closed on every state change. Only a successful change closes the
        // dialog; on error the toast is shown and the dialog stays open so the user can choose
        // again.
        mRequest.addStatusCallback(new SdkReservationPendingRequest.StatusCallback() {
            @Override
            public void onReservationStateChange(SdkReservationPendingRequest.ReservationState state, SdkException exception) {
                if(mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if(exception != null) {
                    Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    public void show(FragmentManager manager) {
        super.show(manager, this);
    }

    @Override
    public void setRequest(SdkPendingRequest request) {
        Validate.notNull(request, "request");
        // Only requests carrying this code are accepted, which is what makes the cast in onCreate
        // hold.
        if (request.getRequestCode() != 23668) {
            throw new IllegalArgumentException("Request must be an instance of OtoReservationReAddPendingRequest class");
        }
        super.setRequest(request);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Resources r = getResources();

        View v = inflater.inflate(R.layout.dialog__reservation_re_add, container, false);

        // Grab elements
        mDescription = (TextView)v.findViewById(R.id.lbDescription);
        mLocationFrom = (TextView)v.findViewById(R.id.lbLocationFrom);
        mLocationTo = (TextView)v.findViewById(R.id.lbLocationTo);
        mTripDistance = (TextView)v.findViewById(R.id.lbTripDistance);
        mPassengerName = (TextView)v.findViewById(R.id.lbPassengerName);
        mProfilePicture = (UrlImageView)v.findViewById(R.id.ivProfilePicture);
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
        mProfilePicture.load(res.passenger.pictureUrl.replaceAll("media.dev.example", "192.168.254.20"));

        String msg1 = r.getString(R.string.reservationReAddDescription);
        // The description embeds the start address as plain text, while the location rows use its
        // HTML form.
        mDescription.setText(Html.fromHtml(String.format(msg1, res.partial.from.address.getAddress())));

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

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void loadRatingStars(View v) {
        ReservationResponse res = mRequest.getRequestData();
        // The average is rounded to whole stars, and star i is filled when the rating is at least
        // i. 3.5 fills four stars, 4.5 or more fills all five.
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
            mRequest.cancel();
        }
    }

    private void showProgressDialog() {
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("Proszę czekać ...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    private boolean hasTelephony() {
        Validate.notNull(getActivity(), "activity");
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
