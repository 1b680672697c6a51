package eu.quatavan.lib.recycler;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import eu.quatavan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base implementation of a {@link RecyclerView.Adapter} that can be used
 * for an
 * ArrayList of any generics data
 */
public abstract class BaseArrayListRecyclerAdapter<T, VH extends RecyclerView.ViewHolder> extends
        RecyclerView.Adapter<VH> {

    private int mResourceId;
    private List<T> mList;
    private Context mContext;
    private LayoutInflater mInflater;
    private int mBackground;

    public BaseArrayListRecyclerAdapter(final Context context, final int resourceId) {
        this(context, resourceId, new ArrayList<T>());
    }

    public BaseArrayListRecyclerAdapter(final Context context, final int resourceId,
                                        final T[] objects) {
        // The array is copied into a growable list, so add, addAll and clear work on such an
        // adapter.
        this(context, resourceId, new ArrayList<T>(Arrays.asList(objects)));
    }

    public BaseArrayListRecyclerAdapter(final Context context, final int resourceId,
                                        final List<T> objects) {
        mContext = context;
        mResourceId = resourceId;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is stored, not copied. Changes the caller makes to it show up in getItemCount
        // without any notify call.
        mList = objects;

        final TypedValue outValue = new TypedValue();
        // Resolved once per adapter. If the attribute is missing, resourceId stays 0, and
        // setBackgroundResource(0) then removes the background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        mBackground = outValue.resourceId;
    }

    /**
     * Receive the item with the given position from the list of data
     */
    public T getItem(final int position) {
        // Throws IndexOutOfBoundsException for positions outside 0 to size-1.
        return mList.get(position);
    }

    /**
     * @return Context of this adapter.
     */
    public Context getContext() {
        return mContext;
    }

    /**
     * Add a new item to the list. Notifies that the data was changed
     */
    public void add(final T object) {
        add(object, true);
    }

    /**
     * @param notify If {@link #notifyDataSetChanged()} should be called immediately. This can be
     *               set to false if
     *               many items should be added
     * @see #add(Object)
     */
    public void add(final T object, boolean notify) {
        mList.add(object);

        if (notify) {
            // With notify false, the item is already counted. The caller must call
            // notifyDataSetChanged before the RecyclerView next lays out.
            notifyDataSetChanged();
        }
    }

    /**
     * @param collection List of objects to add. Notifies that the data is changed.
     * @see #add(Object)
     */
    public void addAll(final List<T> collection) {
        addAll(collection, true);
    }

    /**
     * @param collection List of objects to add
     * @param notify     If {@link #notifyDataSetChanged()} should be called immediately. This can
     *                   be set to false if
     *                   many items should be added
     */
    public void addAll(final List<T> collection, boolean notify) {
        // A null collection throws NullPointerException.
        mList.addAll(collection);

        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Deletes all items from the list
     */
    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Passing the parent with attachToRoot false keeps the layout params from the parent. The
        // RecyclerView attaches the view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(mResourceId, parent,
                false);
        // Replaces any background set in the item layout with the theme's selectable background.
        view.setBackgroundResource(mBackground);

        return getViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Returns an {@link RecyclerView.ViewHolder}. The parameter is
     * generated in {@link BaseArrayListRecyclerAdapter#onCreateViewHolder}.
     *
     * @param view View that is used for the ViewHolder
     * @see #onCreateViewHolder(ViewGroup, int)
     */
    public abstract VH getViewHolder(final View view);
}
