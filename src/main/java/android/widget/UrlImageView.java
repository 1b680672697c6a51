/*
 * Shows an image loaded from a URL inside a RelativeLayout that stacks a full-size ImageView over
 * a small ProgressBar. The constructor reads an optional frame drawable and frame padding from
 * styleable attributes, and it takes the view's background for use as a placeholder. onLayout puts
 * that placeholder into the empty ImageView once the size is known. load asks UrlImageViewHelper
 * to fill the ImageView and shows the spinner on a cache miss. The callback finds this view
 * through the ImageView's tag and calls onLoaded, which adds the frame, can crop to a circle,
 * hides the spinner and animates images that did not come from the cache.
 */
package android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;

import java.io.IOException;
import java.io.InputStream;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import eu.quatavan.libs.urlimageview.R;

public class UrlImageView extends RelativeLayout {
	private static final String TAG = UrlImageView.class.getCanonicalName();
	private static final boolean logEnabled = false;
	private final Context mContext;
	private ImageView mImage;
	private boolean mCircle = false;
    private ProgressBar mLoader;
    /**
     * Shared by all instances; each constructor takes the next value as mId.
     */
    private static int mCounter = 0;
    private int mId;
    
    /**
     * Insets for the image inside the frame. They come from the frame_padding attribute, or
     * addFrame replaces them with a nine-patch frame's own padding.
     */
    private Rect mFramePadding;
    private Drawable mBackground;
    private Drawable mFrame;

	public UrlImageView(Context context) {
		this(context, null);
	}
	
	public UrlImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@SuppressLint("NewApi")
	public UrlImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Circle cropping is on for every new instance, whatever the field initializer says, until
		// setCircle changes it.
		this.mCircle = true;
		this.mContext = context;
		this.mId = UrlImageView.mCounter++;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mImage = new ImageView(context, attrs);
		addView(mImage, lp);
		// The load callback only receives the ImageView, so this tag is how it gets back to this
		// view.
		mImage.setTag(this);
		mLoader = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		addView(mLoader, lp);
		this.mFramePadding = new Rect(0, 0, 0, 0);
		int indexCount, index, dres, dpad;
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.UrlImageView, defStyle, 0);
		indexCount = a.getIndexCount();
		for (int i = 0; i < indexCount; i++) {
			index = a.getIndex(i);
			switch (index) {
			case R.styleable.UrlImageView_frame:
				dres = a.getResourceId(index, 0);
				if (dres > 0) {
					Rect pad = new Rect();
					// The frame is decoded from the raw resource so the nine-patch chunk and its
					// padding rectangle (pad) can be read. If decoding returns null, the
					// attribute's drawable is used instead.
					InputStream in = getResources().openRawResource(dres);
					Bitmap mFrameImage;
					try {
						mFrameImage = BitmapFactory.decodeStream(in, pad, null);
					} finally {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
					if (mFrameImage == null) {
						mFrame = a.getDrawable(index);
					} else if (mFrameImage.getNinePatchChunk() == null) {
						mFrame = new BitmapDrawable(getResources(), mFrameImage);
					} else {
						mFrame = new NinePatchDrawable(mContext.getResources(),mFrameImage, mFrameImage.getNinePatchChunk(), pad, null);
					}
				}
				break;
			case R.styleable.UrlImageView_frame_padding:
				// A single integer value is used as the inset on all four sides.
				dpad = a.getInt(index, 0);
				this.mFramePadding = new Rect(dpad, dpad, dpad, dpad);
				break;
			}
		}
		// The background is kept as the placeholder image and cleared from the layout so it is not
		// also drawn behind the children.
		this.mBackground = getBackground();
		// setBackground exists from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(null);
		} else {
			setBackgroundDrawable(null);
		}
		this.hideLoader();
		a.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mBackground != null) {
			// The placeholder is set only while the ImageView is empty, and it is set here because
			// addFrame needs the laid-out width and height.
			if ((mImage.getDrawable() == null)) {
				if (mFrame != null) {
					mImage.setImageDrawable(addFrame(mBackground, mFrame));
				} else {
					mImage.setImageDrawable(mBackground);
				}
			}
		}
	}
	
	public void load(String url) {
		// Spaces are encoded first so the same string is used for both the cache lookup and the
		// request.
		url = url.replace(" ", "%20");
        Bitmap img = UrlImageViewHelper.getCachedBitmap(url);
		if (img == null) {
        	showLoader();
        }
		UrlImageViewHelper.setUrlDrawable(mImage, url, new UrlImageViewCallback() {

			@Override
			public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
					String url, boolean loadedFromCache) {
				try {
					UrlImageView parent = (UrlImageView) imageView.getTag();
					if (parent != null) {
						parent.onLoaded(loadedBitmap, url, loadedFromCache);
					}
				} catch (Exception e) {
					// On failure the spinner is hidden so that it does not stay on screen.
					Log.e("error donwload", "ImageView", e);
					UrlImageView.this.hideLoader();
				}

			}
		});
	}

	public ImageView getView() {
		return mImage;
	}

	private void showLoader() {
		mImage.setVisibility(View.INVISIBLE);
		if (mLoader != null) {
			mLoader.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoader() {
		if (mLoader != null) {
			mLoader.setVisibility(View.INVISIBLE);
		}
		mImage.setVisibility(View.VISIBLE);
		invalidate();
	}

	public void setCircle(boolean circle) {
		this.mCircle = circle;
	}

	public Drawable addFrame(Drawable d, Drawable frame) {
		if (frame instanceof NinePatchDrawable) {
			// A nine-patch frame writes its padding into mFramePadding, which replaces the
			// attribute value for this call and later ones.
			frame.getPadding(mFramePadding);
		}
		int w = getWidth();
		int h = getHeight();
		Rect fb = new Rect(0, 0, w, h);
		// For example, a 100 by 100 view with padding 8 on each side draws the frame over
		// (0,0,100,100) and the image over (8,8,92,92).
		Rect pb = new Rect(mFramePadding.left, mFramePadding.top, w
				- mFramePadding.right, h - mFramePadding.bottom);
		Bitmap.Config config;
		// Keeps the source bitmap's config. A drawable that is not a BitmapDrawable makes the cast
		// throw, and the config falls back to ARGB_8888.
		try {
			config = ((BitmapDrawable) d).getBitmap().getConfig();
		} catch (Exception e) {
			config = Bitmap.Config.ARGB_8888;
		}
		// Width and height come from layout, so this needs a laid-out view, because createBitmap
		// rejects a zero size.
		Bitmap bmOverlay = Bitmap.createBitmap(w, h, config);
		Canvas canvas = new Canvas(bmOverlay);
		// The frame is drawn first, and the image goes on top of it, inset by the padding.
		frame.setBounds(fb);
		frame.draw(canvas);
		d.setBounds(pb);
		d.draw(canvas);
		return new BitmapDrawable(mContext.getResources(), bmOverlay);
	}

	public void onLoaded(Bitmap loadedBitmap, String url, boolean loadedFromCache) {
		// The frame is added first, so the circle crop below applies to the framed bitmap.
		if (mFrame != null) {
			Drawable bmOverlay = addFrame(mImage.getDrawable(), mFrame);
			mImage.setImageDrawable(bmOverlay);
		}
		try {
			Bitmap pic = ((BitmapDrawable) mImage.getDrawable()).getBitmap();
			if (mCircle) {
				// The radius is half the shorter side. A 200 by 100 bitmap gets radius 50, which
				// gives a circle only when the bitmap is square and rounded ends otherwise.
				pic = getRoundedCornerMaskedBitmap(pic, Math.round(Math.min(pic.getWidth(), pic.getHeight()) / 2));
			}
			mImage.setImageDrawable(new BitmapDrawable(mContext.getResources(), pic));
		} catch (Exception ex) {
			// not a bitmap drawable; keep the image as it is
		}
		hideLoader();
		// A newly downloaded image scales up from nothing about its centre over 300 ms with a
		// slight overshoot, while a cached one appears at once.
		if (!loadedFromCache) {
			ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, .5f,
					Animation.RELATIVE_TO_SELF, .5f);
			scale.setDuration(300);
			scale.setInterpolator(new OvershootInterpolator());
			mImage.startAnimation(scale);
		}
	}

	public static Bitmap getRoundedCornerMaskedBitmap(Bitmap bitmap, int pixels) {
		// create a bitmap for the result
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// draw a rounded rectangle as the mask
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// everything else is transparent
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded mask was painted, so everything
		// outside the mask stays transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
