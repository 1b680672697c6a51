/*
 * Stand-in for com.commonsware.cwac.endless.EndlessAdapter (CommonsWare), which no registry serves.
 * Written from the project's callers (lib/listview/BaseEndlessAdapter and its subclasses). It wraps
 * a ListAdapter and, while appending is on, shows a pending row after the wrapped rows. When that row
 * is shown and nothing is loading, cacheInBackground() runs: by default on a background thread, then
 * appendCachedData() and onDataReady() on the main thread; after setRunInBackground(false) on the
 * calling thread, and the subclass calls onDataReady() once its data is in. A false result or an
 * exception (unless onException says to go on) stops appending.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EndlessAdapter extends BaseAdapter {

    private static final String TAG = "EndlessAdapter";

    private final ListAdapter mWrapped;
    private final AtomicBoolean mKeepOnAppending;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mRunInBackground = true;
    private boolean mLoading;
    private View mPendingView;

    public EndlessAdapter(ListAdapter wrapped) {
        this(wrapped, true);
    }

    public EndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
        mWrapped = wrapped;
        mKeepOnAppending = new AtomicBoolean(keepOnAppending);
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Loads the next data.
     *
     * @return whether more data may follow
     */
    protected abstract boolean cacheInBackground() throws Exception;

    /**
     * Moves the loaded data into the wrapped adapter; runs on the main thread after a background
     * cacheInBackground().
     */
    protected abstract void appendCachedData();

    protected abstract View getPendingView(ViewGroup parent);

    /**
     * @return whether appending goes on after the exception
     */
    protected boolean onException(View pendingView, Exception e) {
        Log.e(TAG, "Exception in cacheInBackground()", e);
        return false;
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    public void setRunInBackground(boolean runInBackground) {
        mRunInBackground = runInBackground;
    }

    /**
     * The data asked for is in: the pending row may load again, and the list is redrawn.
     */
    public void onDataReady() {
        mLoading = false;
        notifyDataSetChanged();
    }

    public void restartAppending() {
        mLoading = false;
        mKeepOnAppending.set(true);
        notifyDataSetChanged();
    }

    public void stopAppending() {
        mKeepOnAppending.set(false);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWrapped.getCount() + (mKeepOnAppending.get() ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemId(position) : -1;
    }

    @Override
    public int getItemViewType(int position) {
        return position < mWrapped.getCount() ? mWrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return position < mWrapped.getCount() && mWrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < mWrapped.getCount()) {
            return mWrapped.getView(position, convertView, parent);
        }
        if (mPendingView == null) {
            mPendingView = getPendingView(parent);
        }
        if (!mLoading) {
            mLoading = true;
            if (mRunInBackground) {
                new Thread(this::loadInBackground).start();
            } else {
                try {
                    if (!cacheInBackground()) mKeepOnAppending.set(false);
                } catch (Exception e) {
                    mKeepOnAppending.set(onException(mPendingView, e));
                    onDataReady();
                }
            }
        }
        return mPendingView;
    }

    private void loadInBackground() {
        try {
            boolean more = cacheInBackground();
            mHandler.post(() -> {
                mKeepOnAppending.set(more);
                appendCachedData();
                onDataReady();
            });
        } catch (Exception e) {
            mHandler.post(() -> {
                mKeepOnAppending.set(onException(mPendingView, e));
                onDataReady();
            });
        }
    }
}
