/*
 * A dialog for picking a rooms count and a price for a route, with a checkbox that marks the price
 * as negotiable. It reads its starting values from the fragment arguments. It bounds the price
 * wheel by the route's maximum price for the chosen rooms count, and resets the price when the
 * rooms count changes. On OK it builds one result Intent and sends it to the activity, the target
 * fragment and an optional listener.
 */
package eu.quatavan.model.routes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.quatavan.R;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.widget.wheel.AbstractWheel;
import eu.quatavan.widget.wheel.OnWheelChangedListener;
import eu.quatavan.widget.wheel.widget.WheelPlaceView;
import eu.quatavan.widget.wheel.widget.WheelPriceView;

public class PriceRoomsDialogFragment extends DialogFragment {
    /**
     * Each key is prefixed with the class's canonical name. The route and negotiable keys are only
     * read from the arguments. The rooms and price keys are both read from the arguments and
     * written into the result.
     */
    public static final String KEY_OTOROUTE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_OTOROUTE";
    public static final String KEY_ROOMS = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_ROOMS";
    public static final String KEY_PRICE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_PRICE";
    public static final String KEY_NEGOTIABLE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_NEGOTIABLE";
    private WheelPriceView mPriceWheel;
    private WheelPlaceView mRoomsWheel;
    private CheckBox mCheckBox;
    private OtoRoute mRoute;
    /**
     * -1 marks a value missing from the arguments; in the result, a price of -1 means negotiable.
     */
    private int mRooms, mPrice;
    private boolean mNegotiable;
    /**
     * Optional extra receiver of the result, always called with request code 0.
     */
    private PreferenceManager.OnActivityResultListener mResultListener;

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = inflater.inflate(R.layout.route_add__dialog__rooms_price, null);
        mPriceWheel = (WheelPriceView) view.findViewById(R.id.route_add_dialog_price_wheel);
        mRoomsWheel = (WheelPlaceView) view.findViewById(R.id.route_add_dialog_rooms_wheel);
        mCheckBox = (CheckBox) view.findViewById(R.id.route_add_dialog_price_negotiable);

        Bundle args = getArguments();
        if (args != null) {
            try {
                // The -1 defaults let the check below tell missing values apart. A wrong-typed
                // route extra throws ClassCastException, which leaves mRoute null, so the check
                // still rejects it.
                mRooms = args.getInt(KEY_ROOMS, -1);
                mPrice = args.getInt(KEY_PRICE, -1);
                mRoute = (OtoRoute) args.getSerializable(KEY_OTOROUTE);
                mNegotiable = args.getBoolean(KEY_NEGOTIABLE, false);
            } catch (NullPointerException | ClassCastException e) {
                // ignore
            }
        }
        // Rooms and route are mandatory and the price is optional. With no arguments at all,
        // mRooms keeps 0, but the null route still triggers the exception.
        if (mRooms == -1 || mRoute == null) {
            throw new IllegalArgumentException("You mast provide non empty values for KEY_ROOMS and KEY_OTOROUTE");
        }
        int max = (int) mRoute.getMaxPrice(mRooms);
        // The price is clamped to the route's maximum. For example, with max 300, a price of 500
        // becomes 300 and 200 stays 200; a price of -1 takes the route's average price for mRooms.
        int current = mPrice != -1 ? (mPrice > max ? max : mPrice) : (int) mRoute.getAvgPrice(mRooms);
        mPriceWheel.initView(current, max);
        // The rooms wheel is zero-based, so 3 rooms selects index 2.
        mRoomsWheel.initView(mRooms - 1);
        mRoomsWheel.setOnWheelChangedListener(mOnRoomsChanged);
        mCheckBox.setOnCheckedChangeListener(mOnNegotiableCheckedChange);
        // Set explicitly because setChecked fires the listener only when the state changes, and
        // unchecked is already the default.
        mPriceWheel.setEnabled(!mNegotiable);
        mCheckBox.setChecked(mNegotiable);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setTitle(R.string.free_seats_and_price)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        publishResult();
                        getDialog().dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        PriceRoomsDialogFragment.this.getDialog().cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Converts the zero-based index back to a rooms count. It resets the price to that count's
     * average, discarding any price already picked, and animates only when the index decreases.
     */
    OnWheelChangedListener mOnRoomsChanged = new OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            int avg = (int) mRoute.getAvgPrice(newValue + 1);
            int max = (int) mRoute.getMaxPrice(newValue + 1);
            boolean useAnimation = oldValue > newValue;
            mPriceWheel.setValues(avg, max, useAnimation);
        }
    };

    CompoundButton.OnCheckedChangeListener mOnNegotiableCheckedChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mPriceWheel.setEnabled(!isChecked);
        }
    };

    /**
     * Sends the price wheel's current item as the price, or -1 if negotiable. Example: index 1
     * with the box checked gives rooms 2 and price -1. The activity's own result is always set as
     * well.
     */
    private void publishResult() {
        Intent data = new Intent();
        data.putExtra(KEY_ROOMS, mRoomsWheel.getCurrentItem() + 1);
        data.putExtra(KEY_PRICE, mCheckBox.isChecked() ? -1 : mPriceWheel.getCurrentItem());
        getActivity().setResult(Activity.RESULT_OK, data);
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
        if (mResultListener != null) {
            mResultListener.onActivityResult(0, Activity.RESULT_OK, data);
        }
    }

    public void setResultListener(PreferenceManager.OnActivityResultListener target) {
        mResultListener = target;
    }
}
