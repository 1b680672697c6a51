/*
 * Stand-in for com.raizlabs.universaladapter.converter.UniversalAdapter (Raizlabs UniversalAdapter),
 * which no registry serves. Written from the project's callers: the adapter logic that does not
 * depend on the kind of view. Subclasses create and bind holders and may give view types and
 * disabled rows; the converters of this package show the rows and hear of every change. Between
 * beginTransaction and endTransaction changes are held back and then sent as one data-set change.
 */
package com.raizlabs.universaladapter.converter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raizlabs.universaladapter.ViewHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class UniversalAdapter<Item, Holder extends ViewHolder> {

    /**
     * How a converter hears of changes. Ranges fall back to a whole data-set change.
     */
    interface Listener {
        void onChanged();

        default void onItemRangeInserted(int position, int count) {
            onChanged();
        }

        default void onItemRangeRemoved(int position, int count) {
            onChanged();
        }
    }

    private final List<Listener> mListeners = new ArrayList<>();
    private int mTransactionDepth;
    private boolean mChangedInTransaction;

    public abstract int getCount();

    public abstract Item get(int position);

    public int getItemViewType(int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    protected abstract Holder onCreateViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindViewHolder(Holder holder, Item item, int position);

    protected View inflateView(ViewGroup parent, int layoutResId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
    }

    void bindViewHolder(Holder holder, int position) {
        onBindViewHolder(holder, get(position), position);
    }

    void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void beginTransaction() {
        mTransactionDepth++;
    }

    public void endTransaction() {
        if (mTransactionDepth > 0 && --mTransactionDepth == 0 && mChangedInTransaction) {
            mChangedInTransaction = false;
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (!heldBack()) {
            for (Listener listener : mListeners) listener.onChanged();
        }
    }

    protected void onItemRangeInserted(int position, int count) {
        if (!heldBack()) {
            for (Listener listener : mListeners) listener.onItemRangeInserted(position, count);
        }
    }

    protected void onItemRangeRemoved(int position, int count) {
        if (!heldBack()) {
            for (Listener listener : mListeners) listener.onItemRangeRemoved(position, count);
        }
    }

    private boolean heldBack() {
        if (mTransactionDepth > 0) mChangedInTransaction = true;
        return mTransactionDepth > 0;
    }
}
