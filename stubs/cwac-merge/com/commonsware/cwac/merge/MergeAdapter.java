/*
 * Stand-in for com.commonsware.cwac.merge.MergeAdapter (CommonsWare), which no registry serves.
 * Written from the project's callers: a ListAdapter that shows its pieces, adapters and single
 * views, one after the other. setActive hides or shows a view's piece; a change in any piece reaches
 * the list. Each piece keeps its own range of view types.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mPieces = new ArrayList<>();
    private final List<ListAdapter> mInactive = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    /**
     * Adds a view as a row of its own that cannot be clicked.
     */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        addAdapter(new ViewAdapter(view, enabled));
    }

    public void setActive(View view, boolean active) {
        for (ListAdapter piece : mPieces) {
            if (piece instanceof ViewAdapter && ((ViewAdapter) piece).mView == view) {
                if (active) mInactive.remove(piece);
                else if (!mInactive.contains(piece)) mInactive.add(piece);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * @return the shown pieces, in order
     */
    public List<ListAdapter> getPieces() {
        List<ListAdapter> pieces = new ArrayList<>(mPieces);
        pieces.removeAll(mInactive);
        return pieces;
    }

    /**
     * @return the piece that shows the row at this position, or null
     */
    public ListAdapter getAdapter(int position) {
        for (ListAdapter piece : getPieces()) {
            if (position < piece.getCount()) return piece;
            position -= piece.getCount();
        }
        return null;
    }

    private int getPiecePosition(int position) {
        for (ListAdapter piece : getPieces()) {
            if (position < piece.getCount()) return position;
            position -= piece.getCount();
        }
        return -1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (ListAdapter piece : getPieces()) count += piece.getCount();
        return count;
    }

    @Override
    public Object getItem(int position) {
        return getAdapter(position).getItem(getPiecePosition(position));
    }

    @Override
    public long getItemId(int position) {
        return getAdapter(position).getItemId(getPiecePosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (ListAdapter piece : mPieces) {
            if (!mInactive.contains(piece)) {
                if (position < piece.getCount()) {
                    int type = piece.getItemViewType(position);
                    return type < 0 ? type : typeOffset + type;
                }
                position -= piece.getCount();
            }
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (ListAdapter piece : mPieces) count += piece.getViewTypeCount();
        return Math.max(count, 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getAdapter(position).isEnabled(getPiecePosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getAdapter(position).getView(getPiecePosition(position), convertView, parent);
    }

    /**
     * One view as a piece with one row.
     */
    private static class ViewAdapter extends BaseAdapter {
        final View mView;
        final boolean mEnabled;

        ViewAdapter(View view, boolean enabled) {
            mView = view;
            mEnabled = enabled;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return mView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mEnabled;
        }

        @Override
        public boolean isEnabled(int position) {
            return mEnabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mView;
        }
    }
}
