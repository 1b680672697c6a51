package eu.quatavan.widget.wheel;

/**
 * Wheel scrolled listener interface.
 * <p>The onScrollingStarted() method is called when a wheel starts scrolling.
 * <p>The onScrollingFinished() method is called when a wheel stops scrolling.
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 *
	 * @param wheel the wheel view whose state has changed.
	 */
	void onScrollingStarted(AbstractWheel wheel);

	/**
	 * Callback method to be invoked when scrolling ended.
	 *
	 * @param wheel the wheel view whose state has changed.
	 */
	void onScrollingFinished(AbstractWheel wheel);
}
