/*
 * Stand-in for com.raizlabs.universaladapter.converter.PagerAdapterConverter (Raizlabs
 * UniversalAdapter), which no registry serves. Written from the project's callers: shows a
 * UniversalAdapter in a ViewPager, one page per item; the page object is the page's holder.
 */
package com.raizlabs.universaladapter.converter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.raizlabs.universaladapter.ViewHolder;

public class PagerAdapterConverter<Item, Holder extends ViewHolder> extends PagerAdapter {

    private final UniversalAdapter<Item, Holder> mAdapter;

    /**
     * The caller sets this converter on the pager itself, once its own fields are ready.
     */
    public PagerAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter, ViewPager viewPager) {
        mAdapter = universalAdapter;
        universalAdapter.addListener(this::notifyDataSetChanged);
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Holder holder = mAdapter.onCreateViewHolder(container, mAdapter.getItemViewType(position));
        mAdapter.bindViewHolder(holder, position);
        container.addView(holder.itemView);
        return holder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(((ViewHolder) object).itemView);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((ViewHolder) object).itemView;
    }
}
