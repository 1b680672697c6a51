/*
 * Stand-in for com.raizlabs.universaladapter.converter.RecyclerViewAdapterConverter (Raizlabs
 * UniversalAdapter), which no registry serves. Written from the project's callers: shows a
 * UniversalAdapter in a RecyclerView, passes its inserts and removals on as range notifications and
 * reports clicks on enabled rows to an ItemClickedListener.
 */
package com.raizlabs.universaladapter.converter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.universaladapter.ViewHolder;

public class RecyclerViewAdapterConverter<Item, Holder extends ViewHolder> extends RecyclerView.Adapter<Holder> {

    public interface ItemClickedListener<Item, Holder extends ViewHolder> {
        void onItemClicked(UniversalAdapter<Item, Holder> adapter, Item item, Holder holder, int position);
    }

    private final UniversalAdapter<Item, Holder> mAdapter;
    private ItemClickedListener<Item, Holder> mItemClickedListener;

    /**
     * @param recyclerView given a value, the view this converter is set on; may be null
     */
    public RecyclerViewAdapterConverter(UniversalAdapter<Item, Holder> universalAdapter, RecyclerView recyclerView) {
        mAdapter = universalAdapter;
        universalAdapter.addListener(new UniversalAdapter.Listener() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int position, int count) {
                notifyItemRangeInserted(position, count);
            }

            @Override
            public void onItemRangeRemoved(int position, int count) {
                notifyItemRangeRemoved(position, count);
            }
        });
        if (recyclerView != null) bindToRecyclerView(recyclerView);
    }

    public void bindToRecyclerView(RecyclerView recyclerView) {
        recyclerView.setAdapter(this);
    }

    public void setItemClickedListener(ItemClickedListener<Item, Holder> listener) {
        mItemClickedListener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        mAdapter.bindViewHolder(holder, position);
        if (mItemClickedListener != null) {
            holder.itemView.setOnClickListener(v -> {
                if (mAdapter.isEnabled(position)) {
                    mItemClickedListener.onItemClicked(mAdapter, mAdapter.get(position), holder, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mAdapter.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mAdapter.getItemViewType(position);
    }
}
