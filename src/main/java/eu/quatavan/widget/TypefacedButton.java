/*
 * Button that sets its typeface from styleable attributes, except in the layout editor. Attribute
 * 0 names an asset font that is loaded from assets/fonts. When it is absent, attribute 1 gives a
 * raw resource id whose bytes are copied to a cache file, loaded with Typeface.createFromFile, and
 * the file is then deleted. Streams are closed through TypefacedTextView.closeQuietly.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

import eu.quatavan.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypefacedButton extends Button {

	private static final String TAG = TypefacedButton.class.getCanonicalName();
	public TypefacedButton(Context context, AttributeSet attrs ) {
		super(context, attrs);
		if(!isInEditMode()){
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs,R.styleable.TypefacedButton);
			String fontName = styledAttrs.getString(0);
			int resFontName = styledAttrs.getResourceId(1, 0);
			styledAttrs.recycle();
			if(fontName != null) {
					// The suffix test ignores case, so "Roboto" becomes "Roboto.ttf" and
					// "Roboto.TTF" is kept as it is. Names shorter than four characters always get
					// ".ttf" added.
					if(fontName.length() < 4 || !fontName.substring(fontName.length()-4).equalsIgnoreCase(".ttf")){
						fontName+=".ttf";
					}
					Typeface myTypeface = Typeface.createFromAsset(context.getAssets(),"fonts/" + fontName);
					setTypeface(myTypeface);
			}else if(resFontName > 0) {
				Typeface myTypeface = fileStreamTypeface(resFontName);
				setTypeface(myTypeface);
			}
		}
	}

	private Typeface fileStreamTypeface(int resource) {
		String outPath;
		InputStream is = null;
		try {
			is = getResources().openRawResource(resource);

		} catch (Resources.NotFoundException e) {
			Log.e(TAG, "Could not find font in resources!");
		}
		// The cache file name comes from the resource id; for example, resource 42 gives
		// tmpFont42.raw in the cache directory.
		outPath =getContext().getCacheDir().getAbsolutePath() + "/tmpFont" +resource+".raw";
		java.io.File font = new java.io.File(outPath);
		Typeface tf = null;
		// A file left in the cache is loaded directly, and the raw stream is only closed.
		if(font.exists()) {
			Log.d(TAG, "Successfully loaded from cache resId=" + resource);
			tf =  Typeface.createFromFile(font);
			TypefacedTextView.closeQuietly(is);
		} else {
			BufferedOutputStream bos = null;
			try  {
				// The loop writes each chunk read into this buffer until read returns no more
				// bytes.
				byte[] buffer = new byte[is.available()];
				bos = new BufferedOutputStream(new FileOutputStream(outPath));

				int count;
				while( (count=is.read(buffer)) > 0 ) {
					bos.write(buffer, 0, count);
				}
				// Closing flushes the buffered bytes before createFromFile reads the file; the
				// second close in finally does nothing more.
				bos.close();
				tf =  Typeface.createFromFile(outPath);
				// clean up
				new File(outPath).delete();
			} catch (IOException e) {
				Log.e(TAG, "Error reading in font resId="+resource);
				// After an I/O error the constructor receives null and passes it to setTypeface.
				return null;
			} finally {
				TypefacedTextView.closeQuietly(bos);
				TypefacedTextView.closeQuietly(is);
			}
			Log.d(TAG, "Successfully loaded resId=" + resource);
		}
		return tf;
	}
}
