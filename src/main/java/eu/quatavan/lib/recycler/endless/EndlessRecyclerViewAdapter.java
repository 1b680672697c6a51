package eu.quatavan.lib.recycler.endless;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import eu.quatavan.lib.recycler.MergeRecyclerAdapter;

/**
 * Wraps a RecyclerView adapter and, while appending is on, adds one pending row after its rows.
 * When the pending row is bound, that is scrolled into view, the RequestToLoadMoreListener is
 * asked once for more data; onDataReady ends that request and says whether to keep appending.
 * The listener is called during binding, so it must not change the adapter before it returns.
 */
public class EndlessRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PENDING = Integer.MAX_VALUE;

    public interface RequestToLoadMoreListener {
        void onLoadMoreRequested();
    }

    private final RecyclerView.Adapter mWrapped;
    private final int mPendingViewResId;
    private RequestToLoadMoreListener mRequestToLoadMoreListener;
    private boolean mKeepOnAppending;
    private boolean mDataPending;

    /**
     * @param pendingViewResId layout of the pending row, for a getPendingView that is not
     *                         overridden
     */
    public EndlessRecyclerViewAdapter(RecyclerView.Adapter wrapped, RequestToLoadMoreListener requestToLoadMoreListener,
                                      int pendingViewResId, boolean keepOnAppending) {
        mWrapped = wrapped;
        mRequestToLoadMoreListener = requestToLoadMoreListener;
        mPendingViewResId = pendingViewResId;
        mKeepOnAppending = keepOnAppending;

        mWrapped.registerAdapterDataObserver(new MergeRecyclerAdapter.RefreshingObserver(this));
    }

    public void setRequestToLoadMoreListener(RequestToLoadMoreListener requestToLoadMoreListener) {
        mRequestToLoadMoreListener = requestToLoadMoreListener;
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return mWrapped;
    }

    /**
     * Ends the pending request; with keepOnAppending false the pending row goes away.
     */
    public void onDataReady(boolean keepOnAppending) {
        mDataPending = false;
        mKeepOnAppending = keepOnAppending;
        notifyDataSetChanged();
    }

    /**
     * Shows the pending row again, so the next time it is bound more data is requested.
     */
    public void restartAppending() {
        mDataPending = false;
        mKeepOnAppending = true;
        notifyDataSetChanged();
    }

    public void stopAppending() {
        mKeepOnAppending = false;
        notifyDataSetChanged();
    }

    protected View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(mPendingViewResId, parent, false);
    }

    @Override
    public int getItemCount() {
        return mWrapped.getItemCount() + (mKeepOnAppending ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == mWrapped.getItemCount() ? TYPE_PENDING : mWrapped.getItemViewType(position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_PENDING) {
            return new PendingViewHolder(getPendingView(parent));
        }
        return mWrapped.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_PENDING) {
            if (!mDataPending && mRequestToLoadMoreListener != null) {
                mDataPending = true;
                mRequestToLoadMoreListener.onLoadMoreRequested();
            }
        } else {
            mWrapped.onBindViewHolder(holder, position);
        }
    }

    static class PendingViewHolder extends RecyclerView.ViewHolder {

        PendingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
