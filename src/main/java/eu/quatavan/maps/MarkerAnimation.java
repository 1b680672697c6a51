/*
 * Animates a Google Maps marker from where it is now to a destination position, and optionally to
 * a destination rotation, over a set duration. The constructor picks one of three engines by
 * platform version: a Handler loop that posts frames, a ValueAnimator that drives a 0 to 1
 * fraction, or an AnimatorSet of ObjectAnimators on the marker's position and rotation properties.
 * Callers set options with chained setters and then call start. Every engine reads these outer
 * fields when start runs, so the setters must come first. Cancel stops further updates, and the
 * two animator engines drop their end listener before cancelling.
 */
package eu.quatavan.maps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Property;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import eu.quatavan.util.Validate;

public class MarkerAnimation {

	/**
	 * Default duration in milliseconds, used unless setDuration is called.
	 */
	private static final int MARKER_MOVE_DURATION = 500;

	private Marker mMarker;
	private LatLng mFinalPosition;
	/**
	 * Boxed so that null can mean "leave the rotation as it is"; every engine checks it before
	 * touching rotation.
	 */
	private Float mFinalRotation;
	/**
	 * Default position interpolator; start rejects a null one.
	 */
	private LatLngInterpolator mInterpolator = new LatLngInterpolator.LinearFixed();
	private OnMarkerAnimationEndListener mOnEndListener;

	/**
	 * Chosen once by the constructor, so start and cancel always reach the same engine instance.
	 */
	private MarkerAnimationInterface mImpl;

	private RotationInterpolator mRotationInterpolator = new RotationInterpolator();

	private int mDuration = MARKER_MOVE_DURATION;

	public interface OnMarkerAnimationEndListener {

		void onAnimationEnd();

	}

	public interface MarkerAnimationInterface {

		void start();

		void cancel();

	}

	/**
	 * Constructor
	 * 
	 * @param marker
	 *            the marker to animate
	 */
	public MarkerAnimation(final Marker marker) {
		mMarker = marker;
		// Picks the most capable engine the running platform supports.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mImpl = new MarkerAnimationICS();
		} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			mImpl = new MarkerAnimationHC();
		} else {
			mImpl = new MarkerAnimationGB();
		}
	}

	/**
	 * Set the final (or destination) position of the marker
	 * 
	 * @param position
	 *            the destination
	 * @return this for method chaining
	 */
	public MarkerAnimation setFinalPosition(final LatLng position) {
		mFinalPosition = position;
		return this;
	}

	/**
	 * Set the final (or destination) rotation of the marker
	 * 
	 * @param rotation
	 *            the rotation, or null not to change rotation
	 * @return this for method chaining
	 */
	public MarkerAnimation setFinalRotation(final Float rotation) {
		mFinalRotation = rotation;
		return this;
	}

	/**
	 * Sets the interpolator to use for the transition of the marker between its source
	 * coordinates to the destination
	 * 
	 * @param interpolator
	 *            the interpolator
	 * @return this for method chaining
	 */
	public MarkerAnimation setInterpolator(final LatLngInterpolator interpolator) {
		mInterpolator = interpolator;
		return this;
	}

	/**
	 * Sets a listener that is called after the animation has finished
	 * 
	 * @param onEndListener
	 *            the listener
	 * @return this for method chaining
	 */
	public MarkerAnimation setEndListener(final OnMarkerAnimationEndListener onEndListener) {
		mOnEndListener = onEndListener;
		return this;
	}

	/**
	 * Sets the duration of the animation. Defaults to MARKER_MOVE_DURATION
	 * 
	 * @param duration
	 *            the duration in milliseconds
	 * @return this for method chaining
	 */
	public MarkerAnimation setDuration(final int duration) {
		mDuration = duration;
		return this;
	}

	/**
	 * Start the animation.
	 */
	public void start() {
		// Marker, destination and interpolator are required; rotation and end listener are
		// optional.
		Validate.notNull(mMarker, "mMarker");
		Validate.notNull(mFinalPosition, "mFinalPosition");
		Validate.notNull(mInterpolator, "mInterpolator");
		Validate.notNull(mImpl, "mImpl");
		mImpl.start();
	}

	/**
	 * Cancels the animation
	 */
	public void cancel() {
		Validate.notNull(mImpl, "mImpl");
		mImpl.cancel();
	}

	class MarkerAnimationGB implements MarkerAnimationInterface {

		/**
		 * Set by cancel and read by the frame loop; it is reset on each start.
		 */
		boolean mCancel = false;

		@Override
		public void start() {

			// Start values are captured once, so each frame interpolates from a fixed origin and
			// not from the previous frame's position.
			final LatLng startPosition = mMarker.getPosition();
			final float startRotation = mMarker.getRotation();
			// The Handler binds to the calling thread's Looper, so start must run on a thread that
			// has one, and frames then run on that thread.
			final Handler handler = new Handler();
			final long start = SystemClock.uptimeMillis();
			final Interpolator interpolator = new AccelerateDecelerateInterpolator();
			// Held as a float so the division below gives a fraction; for example 250 ms elapsed
			// over 500 gives 0.5.
			final float durationInMs = mDuration;
			mCancel = false;

			handler.post(new Runnable() {
				long elapsed;
				float t;
				float v;

				@Override
				public void run() {
					// Calculate progress using interpolator
					elapsed = SystemClock.uptimeMillis() - start;
					t = elapsed / durationInMs;
					// Clamps late frames so the last one lands exactly on the destination; for
					// example 530/500 = 1.06 becomes 1.
					t = Math.min(t, 1);
					v = interpolator.getInterpolation(t);

					mMarker.setPosition(mInterpolator.interpolate(v, startPosition, mFinalPosition));

					if (mFinalRotation != null) {
						mMarker.setRotation(mRotationInterpolator.evaluate(v, startRotation, mFinalRotation));
					}

					// Repeat till progress is complete.
					if (t < 1) {
						// The cancel flag is checked only after the current frame is applied and
						// only while t < 1. A frame that reaches t = 1 still fires the end
						// listener whatever the flag says. If not cancelled, the next frame is
						// posted 16 ms later.
						if (mCancel) {
							return;
						}
						// Post again 16ms later.
						handler.postDelayed(this, 16);
					} else {
						if (mOnEndListener != null) {
							mOnEndListener.onAnimationEnd();
						}
					}
				}
			});

		}

		@Override
		public void cancel() {
			mCancel = true;
		}

	}

	class MarkerAnimationHC implements MarkerAnimationInterface {

		ValueAnimator valueAnimator;

		@Override
		public void start() {
			final LatLng startPosition = mMarker.getPosition();
			final float startRotation = mMarker.getRotation();
			valueAnimator = new ValueAnimator();
			valueAnimator.addUpdateListener(animation -> {
				// The animated fraction already includes the ValueAnimator's own interpolator, so
				// the easing happens there and not in the position interpolator.
				float v = animation.getAnimatedFraction();
				mMarker.setPosition(mInterpolator.interpolate(v, startPosition, mFinalPosition));
				if (mFinalRotation != null) {
					mMarker.setRotation(mRotationInterpolator.evaluate(v, startRotation, mFinalRotation));
				}
			});
			// The 0 to 1 values only give the animator something to run; the update listener uses
			// the fraction, not the animated value.
			valueAnimator.setFloatValues(0, 1);
			valueAnimator.setDuration(mDuration);
			valueAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (mOnEndListener != null) {
						mOnEndListener.onAnimationEnd();
					}
				}
			});
			valueAnimator.start();
		}

		@Override
		public void cancel() {
			if (valueAnimator != null) {
				// Animator.cancel also delivers onAnimationEnd, so the listeners are removed first
				// to keep a cancel from reporting completion.
				valueAnimator.removeAllListeners();
				valueAnimator.cancel();
			}
		}
	}

	class MarkerAnimationICS implements MarkerAnimationInterface {

		AnimatorSet animator;

		@Override
		public void start() {
			// Adapts the position interpolator to the TypeEvaluator form that ObjectAnimator
			// needs.
			TypeEvaluator<LatLng> typeEvaluator = (fraction, startValue, endValue) -> mInterpolator.interpolate(fraction,
					startValue, endValue);

			// Looks up the marker's position getter and setter by name. With only an end value
			// given, ObjectAnimator reads the start value from the getter when it starts.
			Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
			AnimatorSet set = new AnimatorSet();
			if (mFinalRotation != null) {
				TypeEvaluator<Float> rotationEvaluator = mRotationInterpolator;
				Property<Marker, Float> rotationProperty = Property.of(Marker.class, Float.class, "rotation");
				set.playTogether(
						ObjectAnimator.ofObject(mMarker, property, typeEvaluator, mFinalPosition),
						ObjectAnimator.ofObject(mMarker, rotationProperty, rotationEvaluator,
								mFinalRotation)
						);
			} else {
				set.play(ObjectAnimator.ofObject(mMarker, property, typeEvaluator, mFinalPosition));
			}
			// Linear timing, unlike the eased progress of the other two engines.
			set.setInterpolator(new LinearInterpolator());
			set.setDuration(mDuration);
			set.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (mOnEndListener != null) {
						mOnEndListener.onAnimationEnd();
					}
				}
			});
			// Kept so that cancel can reach the running set.
			animator = set;
			set.start();
		}

		@Override
		public void cancel() {
			if (animator != null) {
				animator.removeAllListeners();
				animator.cancel();
			}
		}
	}

	/**
	 * Interpolates a rotation in degrees along the shorter way round the circle.
	 */
	public class RotationInterpolator implements TypeEvaluator<Float> {

		public Float evaluate(float fraction, Float startValue, Float endValue) {
			// Compares the direct gap with the gap that wraps past 0. For start 350 and end 10,
			// direct is 340 and other is 20, so the wrapping path wins. Because start > end it
			// adds: at fraction 1 this gives 370, which is normalized to 10.
			float direct = Math.max(startValue, endValue)
					- Math.min(startValue, endValue);
			float other = 360
					- Math.max(startValue, endValue)
					+ Math.min(startValue, endValue);
			boolean otherIsSmaller = other < direct;
			if (otherIsSmaller) {
				float a = other * fraction;
				if (startValue > endValue) {
					// start > end
					return normalizeBearing(startValue + a);
				} else {
					// end > start
					return normalizeBearing(startValue - a);
				}
			} else {
				// Plain linear blend; for example 10 to 90 at fraction 0.25 gives 30.
				return endValue * fraction
						+ startValue * (1 - fraction);
			}
		}

		/**
		 * Shifts by at most one turn, so only inputs in (-360, 720] end up in [0, 360]. A value of
		 * exactly 360 is left as it is.
		 */
		float normalizeBearing(float b) {
			if (b > 360) {
				b -= 360;
			}
			if (b < 0) {
				b += 360;
			}
			return b;
		}
	}
}
