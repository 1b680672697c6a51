/*
 * Wraps a RecyclerView adapter as an endless list that loads pages by offset and limit and can add
 * one no-results row after the items. When the parent asks for more, the stored listener works out
 * the page size and calls the loading listener and then the abstract cacheInBackground, either at
 * once or posted to the main thread. The subclass must answer with onDataReady(totalRowsFound),
 * which takes the new offset from the wrapped adapter's size and decides whether appending
 * continues. The offset, the one-shot limit and the no-results flag are shared between these
 * steps.
 */
package eu.quatavan.lib.recycler.endless;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import eu.quatavan.R;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseRecyclerEndlessAdapter extends EndlessRecyclerViewAdapter {

  private static final String TAG = BaseRecyclerEndlessAdapter.class.getName();

  /**
   * View type of the no-results row; onCreateViewHolder routes this value to the no-results view,
   * so the wrapped adapter must not return it.
   */
  private static final int TYPE_EMPTY = 9999;
  private static final int LIMIT = 10;

  private int mLimit = LIMIT;
  /**
   * When not null, replaces the computed limit for exactly one request and is then cleared.
   */
  private Integer mLimitOnce = null;
  /**
   * Cap on the wrapped adapter's total item count; -1 means no cap.
   */
  private int mMaxLimit = -1;
  /**
   * Offset sent with the next request; set from the wrapped item count in onDataReady and zeroed
   * by reset.
   */
  private int mOffset;
  private boolean mCacheDelayed = true;
  private boolean mShowEmptyView = true;
  private boolean mShowPendingView = true;
  private final Handler mHandler = new Handler(Looper.getMainLooper());
  private LoadingListener mListener;
  /**
   * True while an extra no-results row is added after the parent's items.
   */
  private AtomicBoolean mShowNoResults = new AtomicBoolean(false);

  public BaseRecyclerEndlessAdapter(RecyclerView.Adapter wrapped) {
    super(wrapped, null, 0, true);
    init();
  }

  public BaseRecyclerEndlessAdapter(RecyclerView.Adapter wrapped, boolean keepOnAppending) {
    super(wrapped, null, 0, keepOnAppending);
    init();
  }

  private void init() {
    this.setRequestToLoadMoreListener(requestToLoadMoreListener);
    this.setCacheDelayed(true);
  }

  public void setLoadingListener(LoadingListener listener) {
    this.mListener = listener;
  }

  public void setCacheDelayed(boolean cacheDelayed) {
    this.mCacheDelayed = cacheDelayed;
  }

  public void setShowEmptyView(boolean show) {
    this.mShowEmptyView = show;
  }

  public interface LoadingListener {

    void onCacheInBackground(BaseRecyclerEndlessAdapter adapter, int offset, int limit);

    void onDataReady(BaseRecyclerEndlessAdapter adapter, int foundRows);
  }

  protected abstract void cacheInBackground(BaseRecyclerEndlessAdapter adapter, int offset, int limit)
      throws Exception;

  private final EndlessRecyclerViewAdapter.RequestToLoadMoreListener requestToLoadMoreListener =
      (EndlessRecyclerViewAdapter.RequestToLoadMoreListener) () -> {
        Runnable runnable =
            () -> {
              // Runs per request, so a limit change made by the setters affects only later
              // requests.
              int limit = mLimit;
              if (mMaxLimit != -1) {
                // Shrinks the page so the total stays under the cap, e.g. max 25, 20 items loaded,
                // limit 10 gives min(10, 5) = 5.
                limit = Math.min(mLimit, mMaxLimit - getWrappedAdapter().getItemCount());
              }
              if (mLimitOnce != null) {
                // Applied after the cap, so a reload limit is not shrunk by mMaxLimit.
                limit = mLimitOnce.intValue();
                mLimitOnce = null;
              }
              try {
                if (mListener != null) {
                  mListener.onCacheInBackground(BaseRecyclerEndlessAdapter.this, mOffset, limit);
                }
                cacheInBackground(BaseRecyclerEndlessAdapter.this, mOffset, limit);
              } catch (Exception ex) {
                if (onException(null, ex)) {
                  restartAppending();
                } else {
                  stopAppending();
                }
              }
            };
        // Posting to the main looper runs the load in a later message instead of inside the
        // load-more callback.
        if (mCacheDelayed) {
          mHandler.post(runnable);
        } else {
          runnable.run();
        }
      };

  public void reset() {
    mOffset = 0;
  }

  /**
   * With reloadLoadedItems, e.g. 25 items shown and limit 10, the first request asks for 25 rows
   * from offset 0; with only 5 shown the normal limit of 10 is used.
   */
  public void reload(boolean reloadLoadedItems) {
    // load at least as many rows as are currently shown in a single request
    if (reloadLoadedItems) {
      mLimitOnce = getWrappedAdapter().getItemCount();
      if (mLimitOnce < mLimit) {
        mLimitOnce = null;
      }
    }
    // The offset must be zero before the request, because the runnable reads mOffset when it runs.
    reset();
    requestToLoadMoreListener.onLoadMoreRequested();
  }

  public void setLimit(int limit) {
    this.mLimit = limit;
  }

  public void setMaxLimit(int maxLimit) {
    this.mMaxLimit = maxLimit;
  }

  public void setShowPendingView(boolean show) {
    this.mShowPendingView = show;
  }

  @Override
  public void restartAppending() {
    // Appending is not restarted once the offset has reached the cap.
    if (mMaxLimit == -1 || mOffset < mMaxLimit) {
      // Hides the no-results row while loading can go on.
      setShowNoResults(false);
      super.restartAppending();
    }
  }

  @Override
  protected View getPendingView(ViewGroup parent) {
    if (mShowPendingView) {
      return LayoutInflater.from(parent.getContext())
          .inflate(R.layout.common__endless_adapter__pending_view, parent, false);
    }
    // empty view to get rid of "Pending"-View
    return new View(parent.getContext());
  }

  /**
   * E.g. 42 rows found and 30 loaded restarts appending; 42 loaded stops it; 0 found also shows
   * the no-results row.
   */
  public void onDataReady(int totalRowsFound) {
    mOffset = getWrappedAdapter().getItemCount();
    if (mListener != null) {
      mListener.onDataReady(this, totalRowsFound);
    }
    // Calls the parent directly, bypassing this class's throwing overload.
    super.onDataReady(false);
    if (totalRowsFound > mOffset) {
      restartAppending();
    } else {
      stopAppending();
    }
    setShowNoResults(totalRowsFound == 0);
  }

  /**
   * Return true to retry through restartAppending, false to stop appending; the default logs and
   * stops.
   */
  protected boolean onException(View pendingView, Exception ex) {
    Log.e(TAG, "Exception in cacheInBackground()", ex);
    return false;
  }

  /**
   * Blocks direct use so that the offset and appending state are always updated by
   * onDataReady(int).
   */
  @Override
  public void onDataReady(boolean keepOnAppending) {
    throw new RuntimeException(
        "Direct call on this method is forbidden. Use onDataReady(foundRows) instead");
  }

  @Override
  public int getItemCount() {
    // One extra position for the no-results row.
    return mShowNoResults.get() ? super.getItemCount() + 1 : super.getItemCount();
  }

  @Override
  public int getItemViewType(int position) {
    // The position just past the parent's items exists only while the no-results row is shown.
    return position == super.getItemCount() ? TYPE_EMPTY : super.getItemViewType(position);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    if (viewType == TYPE_EMPTY) {
      return new EmptyViewHolder(getNoResultsView(parent));
    } else {
      return super.onCreateViewHolder(parent, viewType);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder recyclerViewHolder, int i) {
    // The no-results row has no data to bind.
    if (getItemViewType(i) != TYPE_EMPTY) {
      super.onBindViewHolder(recyclerViewHolder, i);
    }
  }

  protected View getNoResultsView(ViewGroup parent) {
    return LayoutInflater.from(parent.getContext())
        .inflate(R.layout.common__endless_adapter__no_results_view, parent, false);
  }

  private void setShowNoResults(boolean showEmptyView) {

    // With the empty view turned off the flag never changes, so no extra row is ever added.
    if (!mShowEmptyView) {
      return;
    }

    boolean isSameValueAlreadySet = showEmptyView == mShowNoResults.get();

    mShowNoResults.set(showEmptyView);

    // Notifies only on a real change, so repeated calls with the same value cause no full refresh.
    if (!isSameValueAlreadySet) {
      notifyDataSetChanged();
    }
  }

  static class EmptyViewHolder extends RecyclerView.ViewHolder {

    public EmptyViewHolder(View itemView) {
      super(itemView);
    }
  }
}
