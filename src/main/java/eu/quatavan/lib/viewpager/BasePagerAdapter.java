/*
 * Backs a ViewPager with a list of items, inflating the same layout for every page. Each page's
 * root view is also the key object the pager tracks, so isViewFromObject compares identity and
 * destroyItem removes that view. Subclasses supply a holder that is stored in the view's tag. add,
 * addAll and clear change the list and notify the pager.
 */
package eu.quatavan.lib.viewpager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BasePagerAdapter<T> extends PagerAdapter {

    private List<T> mList;

    private Context         mContext;
    private LayoutInflater  mInflater;
    private int             mResourceId;

    public BasePagerAdapter(@NonNull Context context, @LayoutRes int resource) {
        this(context, resource, new ArrayList<T>());
    }

    public BasePagerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull T[] items) {
        // The array is copied into a new ArrayList, since the fixed-size list from Arrays.asList
        // would reject add.
        this(context, resource, new ArrayList<T>(Arrays.asList(items)));
    }

    public BasePagerAdapter(Context context, @LayoutRes int resource, @NonNull List<T> items) {
        mContext = context;
        mResourceId = resource;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept as given, not copied, so add, addAll and clear also change the caller's
        // list.
        mList = items;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    public T getItem(int position) {
        return mList.get(position);
    }

    public abstract Object getViewHolder(View view);

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // With a null parent, the layout parameters of the layout's root are not applied against
        // the container.
        View view = this.mInflater.inflate(this.mResourceId, null);

        // A holder is made once per inflated page; nothing here binds the item at this position to
        // it.
        view.setTag(getViewHolder(view));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public Context getContext() {
        return mContext;
    }

    public void add(@NonNull T item) {
        add(item, true);
    }

    public void add(@NonNull T item, boolean notify) {
        mList.add(item);
        // Passing false lets callers batch several adds and call notifyDataSetChanged once.
        if (notify) notifyDataSetChanged();
    }

    public void addAll(@NonNull List<T> items) {
        addAll(items, true);
    }

    public void addAll(@NonNull List<T> items, boolean notify) {
        mList.addAll(items);
        if (notify) notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        // Unlike add and addAll, clear always notifies.
        notifyDataSetChanged();
    }
}
