/*
 * Stand-in for the plain-layout converter of Raizlabs UniversalAdapter, which no registry serves.
 * Written from the project's callers, which hand UniversalConverterFactory a LinearLayout: the
 * layout's children become the adapter's rows, child i showing item i, and are laid out again after
 * every change. Holders are kept and reused by position while their view type stays the same.
 */
package com.raizlabs.universaladapter.converter;

import android.view.ViewGroup;

import com.raizlabs.universaladapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ViewGroupAdapterConverter<Item, Holder extends ViewHolder> {

    private final UniversalAdapter<Item, Holder> mAdapter;
    private final ViewGroup mViewGroup;
    private final List<Holder> mHolders = new ArrayList<>();
    private final List<Integer> mTypes = new ArrayList<>();

    public ViewGroupAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter, ViewGroup viewGroup) {
        mAdapter = universalAdapter;
        mViewGroup = viewGroup;
        universalAdapter.addListener(this::populate);
        populate();
    }

    private void populate() {
        mViewGroup.removeAllViews();
        int count = mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            if (i == mHolders.size()) {
                mHolders.add(mAdapter.onCreateViewHolder(mViewGroup, type));
                mTypes.add(type);
            } else if (mTypes.get(i) != type) {
                mHolders.set(i, mAdapter.onCreateViewHolder(mViewGroup, type));
                mTypes.set(i, type);
            }
            mAdapter.bindViewHolder(mHolders.get(i), i);
            mViewGroup.addView(mHolders.get(i).itemView);
        }
        mHolders.subList(count, mHolders.size()).clear();
        mTypes.subList(count, mTypes.size()).clear();
    }
}
