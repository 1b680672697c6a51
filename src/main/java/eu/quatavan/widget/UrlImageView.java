/*
 * A view that fetches its image from a URL with Picasso and can round it. Every load overload
 * funnels into load(url, list, callback), which builds the request in buildPicasso and hands it to
 * Picasso with this view as the target. The mRounded flag is read only when a
 * default-transformation overload is called, so it must be set before that call to take effect.
 * Layout attributes can set the flag and start a load during construction; in the layout editor a
 * placeholder is shown instead.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.annimon.stream.Stream;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import eu.quatavan.R;
import eu.quatavan.lib.picasso.RoundedTransformation;
import eu.quatavan.rest.service.ServiceFactory;

import java.util.Arrays;
import java.util.List;

public class UrlImageView extends ImageView {
	private static final boolean DEFAULT_ROUNDED = true;
	
	private boolean mRounded;

	public UrlImageView(Context context) {
		this(context, null /* attrs */);
	}

	public UrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.UrlImageView, defStyle, 0);
		try {
			// Styleable index 0 is the rounded flag and index 1 the URL; calling setRounded after
			// construction does not change a load already started here.
			mRounded = attrArray.getBoolean(0, DEFAULT_ROUNDED);
			if (!isInEditMode()) {
				String url = attrArray.getString(1);
				if (!TextUtils.isEmpty(url)) {
					load(url);
				}
			} else if (!hasImage()) {
				// Only in the editor, and only when no usable bitmap is set, the placeholder is
				// shown; no request is made there.
				setImageDrawable(getResources().getDrawable(R.drawable.placeholder_image));
			}
		} finally {
			attrArray.recycle();
		}
	}

	public boolean hasImage() {
		Drawable drawable = getDrawable();
		boolean hasImage = drawable != null;
		// True when a drawable exists, except that a BitmapDrawable holding no bitmap counts as
		// empty.
		return hasImage && drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() != null : hasImage;
	}

	public void setRounded(boolean rounded) {
		this.mRounded = rounded;
	}

	private Transformation[] getDefaultTransformations() {
		return mRounded ? new Transformation[] { new RoundedTransformation() } : new Transformation[] {};
	}

	public void load(String url) {
		load(url, getDefaultTransformations());
	}

	public void load(String url, Callback callback) {
		load(url, Arrays.asList(getDefaultTransformations()), callback);
	}

	public void load(String url, Transformation... transformations) {
		load(url, Arrays.asList(transformations), null);
	}

	public void load(String url, List<Transformation> transformations, Callback callback) {
		buildPicasso(url, transformations).into(this, callback);
	}
	
	public RequestCreator buildPicasso(String url, List<Transformation> transformations) {
		if (!isInEditMode()) {
			// Outside the editor the given URL is replaced by what the endpoint's getBaseUrl
			// returns for it.
			url = ServiceFactory.getEndpoint().getBaseUrl(url);
		}

		RequestCreator requestCreator = Picasso.with(getContext())
				.load(url);

		if (transformations != null) {
			// Transformations are added in list order; a null list adds none.
			Stream.of(transformations).forEach(requestCreator::transform);
		}
		
		return requestCreator;
	}
}
