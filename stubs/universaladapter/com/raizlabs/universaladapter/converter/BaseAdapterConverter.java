/*
 * Stand-in for com.raizlabs.universaladapter.converter.BaseAdapterConverter (Raizlabs
 * UniversalAdapter), which no registry serves. Written from the project's callers: shows a
 * UniversalAdapter in a ListView or other AdapterView, keeping each row's holder in its view's tag.
 */
package com.raizlabs.universaladapter.converter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.raizlabs.universaladapter.ViewHolder;

public class BaseAdapterConverter<Item, Holder extends ViewHolder> extends BaseAdapter {

    private final UniversalAdapter<Item, Holder> mAdapter;

    /**
     * @param adapterView given a value, the view this converter is set on; may be null
     */
    public BaseAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter,
                                AdapterView<? super BaseAdapterConverter<Item, Holder>> adapterView) {
        mAdapter = universalAdapter;
        universalAdapter.addListener(this::notifyDataSetChanged);
        if (adapterView != null) adapterView.setAdapter(this);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Item getItem(int position) {
        return mAdapter.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mAdapter.getItemViewTypeCount();
    }

    @Override
    public boolean isEnabled(int position) {
        return mAdapter.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mAdapter.areAllItemsEnabled();
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = mAdapter.onCreateViewHolder(parent, getItemViewType(position));
            holder.itemView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        mAdapter.bindViewHolder(holder, position);
        return holder.itemView;
    }
}
