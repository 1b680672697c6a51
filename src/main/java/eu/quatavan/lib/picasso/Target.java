package eu.quatavan.lib.picasso;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Target implementation that at least destroys itself. Can be also used to auto remove the target
 * from anywhere.
 */
public class Target implements com.squareup.picasso.Target {

    /**
     * Reference list of this instance to prevent it from being GC
     */
    private final static List<Target> mReferenceList = new ArrayList<>();

    public Target() {
        // Picasso holds targets only weakly. This static list keeps the instance alive until a
        // result is delivered.
        mReferenceList.add(this);
    }

    /**
     * Removes this target
     */
    public void recycle() {
        // Removes this same instance. Nothing happens if it was already removed.
        mReferenceList.remove(this);
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
        // Subclasses that override this must call super, or the instance stays referenced forever.
        recycle();
    }

    @Override
    public void onBitmapFailed(final Drawable errorDrawable) {
        recycle();
    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {
        // nothing to do here
    }
}
