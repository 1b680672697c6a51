/*
 * Stand-in for com.raizlabs.universaladapter.ListBasedAdapter (Raizlabs UniversalAdapter), which no
 * registry serves. Written from the project's callers: a UniversalAdapter over a list of items. Each
 * change of the list is reported to the converters that show it.
 */
package com.raizlabs.universaladapter;

import com.raizlabs.universaladapter.converter.UniversalAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ListBasedAdapter<Item, Holder extends ViewHolder> extends UniversalAdapter<Item, Holder> {

    private final List<Item> mList;

    public ListBasedAdapter() {
        mList = new ArrayList<>();
    }

    public ListBasedAdapter(List<Item> list) {
        mList = new ArrayList<>(list);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    public int size() {
        return mList.size();
    }

    @Override
    public Item get(int index) {
        return mList.get(index);
    }

    public int indexOf(Object item) {
        return mList.indexOf(item);
    }

    public void add(Item item) {
        add(mList.size(), item);
    }

    public void add(int index, Item item) {
        mList.add(index, item);
        onItemRangeInserted(index, 1);
    }

    public void addAll(Collection<? extends Item> items) {
        int start = mList.size();
        mList.addAll(items);
        onItemRangeInserted(start, items.size());
    }

    public Item remove(int index) {
        Item item = mList.remove(index);
        onItemRangeRemoved(index, 1);
        return item;
    }

    public void clear() {
        int count = mList.size();
        mList.clear();
        onItemRangeRemoved(0, count);
    }
}
