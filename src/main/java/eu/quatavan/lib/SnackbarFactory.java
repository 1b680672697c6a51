package eu.quatavan.lib;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import eu.quatavan.R;

/**
 * Makes material Snackbars on the view a ParentProvider gives, coloured by kind: error red,
 * success green, info blue, under the Snackbar's own light text. The duration is a
 * Snackbar.LENGTH_* value.
 */
public class SnackbarFactory {

    /**
     * Gives the view a Snackbar is shown from; Snackbar walks up from it to a CoordinatorLayout or
     * the content frame. Asked on every make, so it may change, e.g. after the view is created.
     */
    public interface ParentProvider {
        View getSnackbarParent();
    }

    private final ParentProvider mParentProvider;

    public SnackbarFactory(ParentProvider parentProvider) {
        mParentProvider = parentProvider;
    }

    public static SnackbarFactory with(ParentProvider parentProvider) {
        return new SnackbarFactory(parentProvider);
    }

    public static SnackbarFactory with(View parent) {
        return new SnackbarFactory(() -> parent);
    }

    public Snackbar makeError(CharSequence text, int duration) {
        return error(Snackbar.make(mParentProvider.getSnackbarParent(), text, duration));
    }

    public Snackbar makeError(int resId, int duration) {
        return error(Snackbar.make(mParentProvider.getSnackbarParent(), resId, duration));
    }

    public Snackbar makeSuccess(int resId, int duration) {
        return colorize(Snackbar.make(mParentProvider.getSnackbarParent(), resId, duration), R.color.text_green);
    }

    public Snackbar makeInfo(int resId, int duration) {
        return colorize(Snackbar.make(mParentProvider.getSnackbarParent(), resId, duration), R.color.text_blue);
    }

    /**
     * Gives an already made Snackbar the error colours.
     */
    public static Snackbar error(Snackbar snackbar) {
        return colorize(snackbar, R.color.text_red);
    }

    private static Snackbar colorize(Snackbar snackbar, int backgroundColorRes) {
        View view = snackbar.getView();
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), backgroundColorRes));
        return snackbar;
    }
}
