/*
 * Stand-in for tomorrowkey's GIF player view (a renderer, not served by any registry): shows the
 * drawable it is given and runs its animation, if it has one, between play and stop.
 */
package jp.tomorrowkey.android.gifplayer;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGif(int resId) {
        setImageResource(resId);
    }

    public void play() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    public void stop() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }
}
