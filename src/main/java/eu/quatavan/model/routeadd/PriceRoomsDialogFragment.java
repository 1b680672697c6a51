/*
 * Lets the user pick a number of rooms and a price for an OtoRoute, with checkboxes for negotiable
 * and company car. The price wheel's upper bound and starting value come from the route's maximum
 * and average price for the chosen rooms, and moving the rooms wheel resets the price. Checking
 * either box disables the price wheel. OK publishes rooms, price and both flags to the hosting
 * activity and the target fragment, and the arguments must include a route and a room count.
 */
package eu.quatavan.model.routeadd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import eu.quatavan.R;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.widget.wheel.AbstractWheel;
import eu.quatavan.widget.wheel.OnWheelChangedListener;
import eu.quatavan.widget.wheel.widget.WheelPlaceView;
import eu.quatavan.widget.wheel.widget.WheelPriceView;

public class PriceRoomsDialogFragment extends DialogFragment {
  public static final String KEY_OTOROUTE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_OTOROUTE";
  public static final String KEY_ROOMS = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_ROOMS";
  public static final String KEY_PRICE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_PRICE";
  public static final String KEY_NEGOTIABLE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_NEGOTIABLE";
  public static final String KEY_COMPANY_CAR = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_COMPANY_CAR";
  public static final String KEY_COMPANY_CAR_VISIBLE = PriceRoomsDialogFragment.class.getCanonicalName() + ".KEY_COMPANY_CAR_VISIBLE";

  private WheelPriceView mPriceWheel;
  private WheelPlaceView mRoomsWheel;
  private CheckBox mNegotiableChk;
  private CheckBox mCompanyCarChk;
  private OtoRoute mRoute;

  /**
   * Prices are looked up for newValue + 1 rooms, and the price wheel jumps to that average,
   * bounded by that maximum. backward is true when the wheel moved to a lower value.
   */
  OnWheelChangedListener mOnRoomsChanged = new OnWheelChangedListener() {
    @Override
    public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
      int price = (int)mRoute.getAvgPrice(newValue + 1);
      int maxPrice = (int)mRoute.getMaxPrice(newValue + 1);
      boolean backward = oldValue > newValue;
      mPriceWheel.setValues(0, maxPrice, 1, price, price, backward);
    }
  };

  /**
   * Shared by both checkboxes. It reads both boxes rather than isChecked, so the price is editable
   * only when neither box is checked.
   */
  CompoundButton.OnCheckedChangeListener mOnNegotiableCheckedChange  = new CompoundButton.OnCheckedChangeListener() {
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      mPriceWheel.setEnabled(!mCompanyCarChk.isChecked() && !mNegotiableChk.isChecked());
    }
  };

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View root = getActivity().getLayoutInflater().inflate(R.layout.route_add__dialog__rooms_price, null);
    mPriceWheel = root.findViewById(R.id.route_add_dialog_price_wheel);
    mRoomsWheel = root.findViewById(R.id.route_add_dialog_rooms_wheel);
    mNegotiableChk = root.findViewById(R.id.route_add_dialog_price_negotiable);
    mCompanyCarChk = root.findViewById(R.id.route_add_dialog_company_car);

    int defaultRooms = -1;
    int defaultPrice = 0;
    boolean isPriceNegotiable = false;
    boolean isCompanyCar = false;
    boolean companyCarVisible = false;
    Bundle args = getArguments();
    if (args != null) {
      try {
        mRoute = args.getParcelable(KEY_OTOROUTE);
        defaultPrice = args.getInt(KEY_PRICE, 0);
        defaultRooms = args.getInt(KEY_ROOMS, -1);
        isPriceNegotiable = args.getBoolean(KEY_NEGOTIABLE, false);
        isCompanyCar = args.getBoolean(KEY_COMPANY_CAR, false);
        companyCarVisible = args.getBoolean(KEY_COMPANY_CAR_VISIBLE, false);
      } catch (NullPointerException | ClassCastException e) {}
    }

    // -1 here means KEY_ROOMS was absent.
    if (defaultRooms == -1 || mRoute == null) {
      throw new IllegalArgumentException("You mast provide non empty values for KEY_ROOMS " +
          "and KEY_OTOROUTE");
    }

    int maxPrice = (int) mRoute.getMaxPrice(defaultRooms);
    int avgPrice = (int) mRoute.getAvgPrice(defaultRooms);
    // -1 asks for the route's average price. Any other value is capped at the maximum, for example
    // 45 becomes 30 when the maximum is 30. A missing KEY_PRICE reads as 0, so the wheel then
    // starts at 0.
    if (defaultPrice != -1) {
      defaultPrice = defaultPrice > maxPrice ? maxPrice : defaultPrice;
    } else {
      defaultPrice = avgPrice;
    }

    mPriceWheel.setValues(0, maxPrice, defaultPrice, avgPrice);
    mRoomsWheel.setCurrentValue(defaultRooms, false);
    // The listener is added after the initial setCurrentValue, so positioning the wheel does not
    // reset the price.
    mRoomsWheel.addChangingListener(mOnRoomsChanged);
    mNegotiableChk.setOnCheckedChangeListener(mOnNegotiableCheckedChange);
    mCompanyCarChk.setOnCheckedChangeListener(mOnNegotiableCheckedChange);
    // Set directly because setChecked below calls the listener only when the checked state
    // actually changes.
    mPriceWheel.setEnabled(!isPriceNegotiable && !isCompanyCar);
    mNegotiableChk.setChecked(isPriceNegotiable);
    mCompanyCarChk.setChecked(isCompanyCar);
    mCompanyCarChk.setVisibility(companyCarVisible ? View.VISIBLE : View.GONE);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(root)
        .setTitle(R.string.free_seats_and_price)
        .setPositiveButton(R.string._ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // The result is published before dismissing, and only from OK.
            publishResult();
            getDialog().dismiss();
          }
        })
        .setNegativeButton(R.string._cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            // Cancelling publishes nothing.
            getDialog().cancel();
          }
        });

    return builder.create();
  }

  private void publishResult() {
    Intent data = new Intent();
    data.putExtra(KEY_ROOMS, mRoomsWheel.getCurrentValue());
    data.putExtra(KEY_PRICE, mPriceWheel.getCurrentValue());
    data.putExtra(KEY_NEGOTIABLE, mNegotiableChk.isChecked());
    data.putExtra(KEY_COMPANY_CAR, mCompanyCarChk.isChecked());
    // The same data goes both to the activity's result and to the target fragment, if one is set.
    getActivity().setResult(Activity.RESULT_OK, data);
    if (getTargetFragment() != null) {
      getTargetFragment().onActivityResult(this.getTargetRequestCode(),
          Activity.RESULT_OK, data);
    }
  }
}
