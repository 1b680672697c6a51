/*
 * Base list adapter backed by a List that leaves binding item data to subclasses. getView inflates
 * the layout only when no recycled view is given, and stores whatever getViewHolder returns as the
 * view's tag. add, addAll and clear change the list and by default call notifyDataSetChanged.
 */
package eu.quatavan.lib.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseArrayListAdapter<T> extends BaseAdapter {

  private Context mContext;
  private int mResourceId;
  private List<T> mList;
  private LayoutInflater mInflater;

  public BaseArrayListAdapter(Context context, int resource) {
    this(context, resource, new ArrayList<T>());
  }

  public BaseArrayListAdapter(Context context, int resource, T[] objects) {
    // Arrays.asList is fixed size, so it is copied into an ArrayList so that add and clear work.
    this(context, resource, new ArrayList<T>(Arrays.asList(objects)));
  }

  public BaseArrayListAdapter(Context context, int resource, List<T> objects) {
    super();
    mContext = context;
    mResourceId = resource;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    mList = objects;
  }

  @Override public int getCount() {
    return mList.size();
  }

  @Override public T getItem(int position) {
    return mList.get(position);
  }

  @Override public long getItemId(int position) {
    // Ids equal positions, so an item's id changes when items are inserted before it.
    return position;
  }

  /**
   * No item data is bound here; a subclass can call this and fill the returned view, reading its
   * holder back with getTag.
   */
  @Override public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = mInflater.inflate(mResourceId, parent, false);

      Object viewHolder = getViewHolder(convertView);
      if (viewHolder != null) {
        convertView.setTag(viewHolder);
      }
    }

    return convertView;
  }

  public Context getContext() {
    return mContext;
  }

  /**
   * Implement this method for each adapter if you want to store view references to prevent findViewById() calls used in this view.
   * @param view created view
   * @return view holder to store in view (view.setTag()). Return null if this functionality is not needed.
   */
  public abstract Object getViewHolder(View view);

  public void add(T object) {
    add(object, true);
  }

  /**
   * With notify false, the change shows only after notifyDataSetChanged is called.
   */
  public void add(T object, boolean notify) {
    mList.add(object);

    if (notify) {
      notifyDataSetChanged();
    }
  }

  public void addAll(List<T> list) {
    addAll(list, true);
  }

  public void addAll(List<T> list, boolean notify) {
    mList.addAll(list);

    if (notify) {
      notifyDataSetChanged();
    }
  }

  public void clear() {
    mList.clear();
    notifyDataSetChanged();
  }

}
