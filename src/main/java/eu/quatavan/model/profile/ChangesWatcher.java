/*
 * Records the ids of views whose text has changed, in one static set that every watcher instance
 * shares. Screens attach one watcher per field, then ask hasChanged, isChanged or getChanged to
 * decide what to save. They must call clear, or the ids carry over to whatever screen reads the
 * set next.
 */
package eu.quatavan.model.profile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class ChangesWatcher implements TextWatcher {

    /**
     * Held weakly so the watcher does not keep its view alive; only the view's id is read on each
     * change.
     */
    private WeakReference<TextView> mField;
    private static final Set<Integer> mChanged = new HashSet<>();

    public ChangesWatcher(TextView view) {

        mField = new WeakReference<>(view);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        notifyChange(mField.get().getId());
    }

    @Override
    public void afterTextChanged(Editable s) {

        // do nothing
    }

    public static void notifyChange(int id) {

        mChanged.add(id);
    }

    public static boolean hasChanged() {

        return mChanged.size() > 0;
    }

    public static boolean isChanged(int id) {

        return mChanged.contains(id);
    }

    public static Integer[] getChanged() {

        return mChanged.toArray(new Integer[mChanged.size()]);
    }

    public static void clear() {

        mChanged.clear();
    }
}
