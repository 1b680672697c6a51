/*
 * Lets the user pick a place by panning a map under a fixed center marker. After the camera
 * settles, its center is reverse-geocoded following a 400 ms debounce, and the address is shown in
 * a dropdown toast that also enables the accept button. onViewCreated attaches the map
 * asynchronously. onMapInitialized reads the redirect class, then after 200 ms installs the camera
 * listeners and moves to the required KEY_POINT argument. Camera-idle events post MSG_GEOCODE to
 * mHandler, which starts a Geocoder whose callback is honoured only while it is the newest one.
 * Accept records the place as recent and returns location and point, either to the redirect
 * activity or through setResult, then finishes.
 */
package eu.quatavan.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.github.clans.fab.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.joanzapata.iconify.BitmapIconDrawable;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.maps.GPSTracker;
import eu.quatavan.maps.Geocoder;
import eu.quatavan.maps.GoogleMapFragment;
import eu.quatavan.model.ride.DropdownLoadingToast;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;

public class ChooseLocationMapFragment extends BaseFragment implements View.OnClickListener {

	private static final String TAG = ChooseLocationMapFragment.class.getName();

	public static final String KEY_LOCATION = ChooseLocationMapFragment.class
			.getCanonicalName() + ".KEY_LOCATION";
	public static final String KEY_POINT = ChooseLocationMapFragment.class
			.getCanonicalName() + ".KEY_POINT";
	public static final String KEY_REDIRECT_RESULT = ChooseLocationMapFragment.class
			.getCanonicalName() + ".KEY_REDIRECT_RESULT";

	@BindView(R.id.ride_map_alert)
	DropdownLoadingToast rideMapAlert;
	@BindView(R.id.btn_cancel)
	OtoButton btnCancel;
	@BindView(R.id.btn_accept)
	OtoButton btnAccept;
	@BindView(R.id.reservation_footer)
	LinearLayout reservationFooter;
	@BindView(R.id.map_container)
	FrameLayout mapContainer;
	@BindView(R.id.map_marker)
	View marker;
	@BindView(R.id.btn_current_location)
	FloatingActionButton mBtnCurrentLocation;

	/**
	 * Zoom used both for the initial camera position and for current-location jumps.
	 */
	private final int ZOOM = 16;
	/**
	 * Debounce in milliseconds between the camera going idle and the geocode request.
	 */
	private final int GEOCODE_DELAY = 400;
	private final int ANIM_DURATION = 300;
	/**
	 * Message code for the debounced geocode; removeMessages uses it to cancel earlier pending
	 * requests.
	 */
	private final int MSG_GEOCODE = 1;

	/**
	 * Set in onMapInitialized; the current-location button uses it for later camera animations.
	 */
	GoogleMapFragment mMapFragment;

	/**
	 * Holds the newest geocoder; callbacks from any other instance are ignored.
	 */
	Geocoder mGeocoder;

	RecentLocationsManager mRecent;
	Class<? extends Activity> mRedirectClazz;

	/**
	 * Set together with mResultPoint only when a geocode returns OK; accept needs both.
	 */
	String mResultLocation;
	LatLng mResultPoint;

	Unbinder mUnbinder;

	/**
	 * Non-null while a GPS request is pending, which stops a second tap from starting another.
	 */
	GPSTracker mTracer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.choose_location_map__fragment,
				container, false);
		mUnbinder = ButterKnife.bind(this, v);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Removes pending geocode messages and the delayed camera setup from onMapInitialized, so
		// neither touches views after unbinding.
		mHandler.removeCallbacksAndMessages(null);
		// Because mGeocoder is null, a geocode callback still in flight fails the co != mGeocoder
		// check and returns.
		mGeocoder = null;
		if (mTracer != null) {
			mTracer.stopService();
			mTracer = null;
		}
		mUnbinder.unbind();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The map fragment is attached asynchronously into map_container, with KEY_SHADOW set to
		// true in its arguments.
		attachMapAsync(R.id.map_container, GoogleMapFragment.class, BundleUtils.create()
				.put(GoogleMapFragment.KEY_SHADOW, true).get());

		IconDrawable iconMarker = new BitmapIconDrawable(getContext(),
				OtoIcons.oto_map_marker).sizeDp(38).colorRes(R.color.text_red);

		ViewHelper.setBackground(marker, iconMarker);

		IconDrawable iconCurrentLocation = new BitmapIconDrawable(getContext(),
				FontAwesomeIcons.fa_crosshairs).colorRes(R.color.text_blue).sizeDp(20);
		mBtnCurrentLocation.setImageDrawable(iconCurrentLocation);
		mBtnCurrentLocation.setOnClickListener(this);
		mBtnCurrentLocation.hideProgress();

		rideMapAlert.setAnimDuration(ANIM_DURATION);
		rideMapAlert.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_size_regular));

		// Accept stays disabled until a geocode succeeds, so no empty result can be returned.
		btnAccept.setEnabled(false);
		btnAccept.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ActionBar actionBar = ((AppCompatActivity) getActivity()
				).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.choose_location_title);
			actionBar.setSubtitle(R.string._move_the_map_to_adjust_the_address);
		}

		mRecent = RecentLocationsManager.getInstance();
	}

	@Override
	public void onMapInitialized(SupportMapFragment fragment, GoogleMap map) {
		super.onMapInitialized(fragment, map);
		// The cast relies on the map being a GoogleMapFragment, as attached in onViewCreated.
		mMapFragment = (GoogleMapFragment) fragment;

		Bundle extras = getArguments();
		if (extras != null && extras.getSerializable(KEY_REDIRECT_RESULT) != null) {
			try {
				mRedirectClazz = (Class<? extends Activity>) extras.getSerializable(KEY_REDIRECT_RESULT);
			} catch (ClassCastException e) {
			}
		}

		//postpone attaching
		mHandler.postDelayed(() -> {

            // This runs 200 ms after onMapInitialized on mHandler, so onDestroyView's cleanup
            // cancels it if the view goes first.
            mMapFragment.getMapAsync(map1 -> {

                map1.setOnCameraMoveStartedListener(reason -> {

                    // Only user gestures hide the toast and disable accept; animations the app
                    // starts itself leave them as they are.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                        rideMapAlert.hide(true);
                        btnAccept.setEnabled(false);
                    }
                });
                map1.setOnCameraIdleListener(() -> {

                    // The first idle event after setup is skipped, so the first geocode only
                    // follows a later camera stop.
                    if (mFirstMove) {
                        mFirstMove = false;
                        return;
                    }

                    Bundle bundle = new Bundle();
                    bundle.putParcelable(KEY_POINT, map1.getCameraPosition().target);

                    Message msg = Message.obtain(null, MSG_GEOCODE);
                    msg.setData(bundle);

                    // Debounce: if the camera goes idle at 0 ms and again at 300 ms, the first
                    // message is dropped and a single geocode runs at 700 ms.
                    if (mHandler.hasMessages(MSG_GEOCODE)) {
                        mHandler.removeMessages(MSG_GEOCODE);
                    }
                    mHandler.sendMessageDelayed(msg, GEOCODE_DELAY);
                });
            });

            // The starting point must be supplied in the arguments; the camera jumps there without
            // animation.
            LatLng pt = getArguments().getParcelable(KEY_POINT);
            Validate.notNull(pt, "point");
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pt, ZOOM);
            map.moveCamera(update);
        }, 200);
	}

	boolean mFirstMove = true;

	/**
	 * Bound to the main looper, so geocode requests and toast updates run on the UI thread.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GEOCODE) {
				final LatLng pt = msg.getData().getParcelable(KEY_POINT);
				Validate.notNull(pt, "point");

				// The toast is shown if hidden, or reconfigured in place if already visible; the
				// result branches below follow the same pattern.
				if (!rideMapAlert.isVisible()) {
					rideMapAlert
							.show(true,
									DropdownLoadingToast.Style.WARNING,
									getString(R.string._searching_dots),
									true);
				} else {
					rideMapAlert.configure(DropdownLoadingToast.Style.WARNING,
							getString(R.string._searching_dots), true);
				}

				// Each message replaces mGeocoder, so a slower reply for an older point fails the
				// identity check below.
				mGeocoder = new Geocoder(getContext(), false);
				mGeocoder
						.pointToLocation(
								pt,
                                (co, status, location)->{

									if (co != mGeocoder)
										return;
									switch (status) {
									case OK: {
										// pt comes from the message, so the stored point matches
										// the geocoded address.
										mResultPoint = pt;
										mResultLocation = location;
										btnAccept.setEnabled(true);

										if (!rideMapAlert.isVisible()) {
											rideMapAlert
													.show(true,
															DropdownLoadingToast.Style.WARNING,
															Address
																	.getDecoratedLocation(mResultLocation));
										} else {
											rideMapAlert
													.configure(
															DropdownLoadingToast.Style.WARNING,
															Address
																	.getDecoratedLocation(mResultLocation)
													);
										}
										break;
									}
									case ZERO_RESULTS: {
										// No address disables accept. mResultPoint and
										// mResultLocation keep their last values, but accept
										// cannot use them while it is disabled.
										btnAccept.setEnabled(false);
										if (!rideMapAlert.isVisible()) {
											rideMapAlert
													.show(true,
															DropdownLoadingToast.Style.DANGER,
															getString(R.string._adress_not_found));
										} else {
											rideMapAlert
													.configure(
															DropdownLoadingToast.Style.DANGER,
															getString(R.string._adress_not_found)
													);
										}

										break;
									}
									// All error statuses share one retry message and disable
									// accept.
									case INVALID_REQUEST:
									case REQUEST_DENIED:
									case OVER_QUERY_LIMIT:
									case UNKNOWN_ERROR: {
										btnAccept.setEnabled(false);
										if (!rideMapAlert.isVisible()) {
											rideMapAlert
													.show(true,
															DropdownLoadingToast.Style.DANGER,
															getString(R.string._error_occured_wait_a_while_and_try_again));
										} else {
											rideMapAlert
													.configure(
															DropdownLoadingToast.Style.DANGER,
															getString(R.string._error_occured_wait_a_while_and_try_again));
										}

										break;
									}
									}

								});
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_cancel:
			getActivity().finish();
			break;
		case R.id.btn_accept:
			// Extra guard: without both a point and a non-empty location, nothing is returned.
			if (mResultPoint == null || TextUtils.isEmpty(mResultLocation))
				return;

			mRecent.add(new RecentLocationsManager.RecentPlace(mResultLocation));

			returnResult();
			break;
		case R.id.btn_current_location:

			// A last known fix is used directly; only when there is none is a tracker started.
			LatLng currentPoint = GPSTracker.getLastLocation();

			if(currentPoint == null) {
				// While a tracker is already running, further taps do nothing.
				if (mTracer == null) {
					mTracer = new GPSTracker(v.getContext()) {
						@Override
						public void onLocationChanged(LatLng point) {
							// One-shot request: after the first update the tracker stops, the
							// progress clears and the field is reset, so a later tap can start a
							// new one.
							stopService();
							mBtnCurrentLocation.hideProgress();
							mTracer = null;

							// A null point ends the request without moving the camera.
							if (point == null) {
									return;
							}

							OnMapReadyCallback moveCamera = (map -> {

								CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(point, ZOOM);
								map.animateCamera(cameraUpdate);
							});

							mMapFragment.getMapAsync(moveCamera);
						}
					};

					mBtnCurrentLocation.setIndeterminate(true);
					mTracer.startService();
				}
			} else {
				OnMapReadyCallback moveCamera = (map -> {
					CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentPoint, ZOOM);
					map.animateCamera(cameraUpdate);
				});
				mMapFragment.getMapAsync(moveCamera);

			}
			break;
		}

	}

	/**
	 * Both paths carry the same two extras and then finish the host activity.
	 */
	private void returnResult() {

		if (mRedirectClazz != null) {
			Intent intent = new Intent(getActivity(), mRedirectClazz);
			intent.putExtra(KEY_LOCATION, mResultLocation);
			intent.putExtra(KEY_POINT, mResultPoint);
			startActivity(intent);
		} else {
			Intent intent = new Intent();
			intent.putExtra(KEY_LOCATION, mResultLocation);
			intent.putExtra(KEY_POINT, mResultPoint);

			getActivity().setResult(Activity.RESULT_OK, intent);
		}
		getActivity().finish();
	}

}
