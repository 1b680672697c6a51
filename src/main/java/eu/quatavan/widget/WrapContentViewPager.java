/*
 * Makes a ViewPager as tall as its tallest child instead of filling its parent. onMeasure measures
 * each child with an unbounded height and keeps the largest result. On API 16 and later it raises
 * that result to the minimum height, then passes it to the pager as an exact height.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class WrapContentViewPager extends ViewPager {

	/** An adapter that can hand out the page object it instantiated at a position. */
	public interface ObjectAtPositionInterface {
		Object getObjectAtPosition(int position);
	}

	public WrapContentViewPager(Context context) {
		super(context);
	}

	public WrapContentViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int mHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			try {
				child.measure(widthMeasureSpec, mHeightMeasureSpec);
			} catch(IllegalStateException e) {
                // If a child rejects the width spec, an exact zero width is used; that replacement
                // also stays in effect for later children and for the super call.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
                child.measure(widthMeasureSpec, mHeightMeasureSpec);
			}
			int h = child.getMeasuredHeight();
			if (h > height) height = h;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			height = Math.max(height, getMinimumHeight());
		}

		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
