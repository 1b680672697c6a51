package eu.quatavan.lib.listview;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.commonsware.cwac.endless.EndlessAdapter;

import eu.quatavan.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Simple implementation of the {@link EndlessAdapter}
 */
public abstract class BaseEndlessAdapter extends EndlessAdapter {
  private static final String TAG = BaseEndlessAdapter.class.getName();
  private static final int LIMIT = 10;

  private int mOffset;
  private int mLimit;
  private Integer mLimitOnce;
  private int mMaxLimit;
  private boolean mCacheDelayed;
  private boolean mShowEmptyView;
  private boolean mShowPendingView;
  private LoadingListener mListener;
  private final Handler mHandler;
  private AtomicBoolean mShowNoResults;
  private View mNoResultsView;

  public BaseEndlessAdapter(ListAdapter wrapped) {
    super(wrapped);

    mLimit = LIMIT;
    mLimitOnce = null;
    mMaxLimit = -1;
    mHandler = new Handler(Looper.getMainLooper());
    mShowNoResults = new AtomicBoolean(false);
    mNoResultsView = null;
    mShowEmptyView = true;
    mShowPendingView = true;

    // setRunInBackground(false) makes the library call cacheInBackground on the main thread; the
    // loading itself is left to the subclass.
    init();
  }

  public BaseEndlessAdapter(ListAdapter wrapped, boolean keepOnAppending) {
    super(wrapped, keepOnAppending);

    mLimit = LIMIT;
    mMaxLimit = -1;
    mHandler = new Handler(Looper.getMainLooper());
    mShowNoResults = new AtomicBoolean(false);
    mNoResultsView = null;
    mShowEmptyView = true;
    mShowPendingView = true;

    init();
  }

  private void init() {
    setRunInBackground(false);
    setCacheDelayed(true);
  }

  @Override protected View getPendingView(ViewGroup parent) {
    return mShowPendingView ? LayoutInflater.from(parent.getContext()).inflate(R.layout.common__endless_adapter__pending_view, parent, false)
        : new View(parent.getContext());
  }

  public void setLoadingListener(LoadingListener mListener) {
    this.mListener = mListener;
  }

  public void setCacheDelayed(boolean cacheDelayed) {
    this.mCacheDelayed = cacheDelayed;
  }

  public void setShowEmptyView(boolean showNoResultsView) {
    this.mShowEmptyView = showNoResultsView;
  }

  /**
   * Resets the offset so the next load starts from the beginning
   */
  public void reset() {
    mOffset = 0;
  }

  /**
   * Same as {@link #reset()} followed by a new load, optionally with a limit which is only valid for 1 cycle
   * @param limitOnce if true, the current item count is used as limit for 1 cycle (only if it is not below the normal limit)
   */
  public void reload(boolean limitOnce) {
    if (limitOnce) {
      // Reloading with the current count refetches everything already shown in one cycle, e.g. 30
      // shown with limit 10 loads 30 rows from offset 0; with only 5 shown the normal limit is
      // used.
      mLimitOnce = getWrappedAdapter().getCount(); // only keep mLimitOnce if not below mLimit
      if (mLimitOnce < mLimit) {
        mLimitOnce = null;
      }
    }

    reset();
    cacheInBackground();
  }

  public void setLimit(int limit) {
    mLimit = limit;
  }

  public void setMaxLimit(int maxLimit) {
    mMaxLimit = maxLimit;
  }

  public void setShowPendingView(boolean showPendingView) {
    this.mShowPendingView = showPendingView;
  }

  @Override protected boolean cacheInBackground() {
    Runnable runnable = () -> {
      int limit;
      // Cuts the request so the total never passes mMaxLimit, e.g. limit 10, max 25, 20 loaded
      // gives 5.
      if (mMaxLimit != -1) { // if mMaxLimit!=-1 we need to check if the limit is greater than the left limit!
        limit = Math.min(mLimit, mMaxLimit - getWrappedAdapter().getCount());
      } else {
        limit = mLimit;
      }

      // A one-time limit overrides both the normal limit and the max-limit cap, and is cleared so
      // the next cycle uses mLimit again.
      if(mLimitOnce != null) {
        limit = mLimitOnce;
        mLimitOnce = null;
      }

      try {
        if (mListener != null) {
          mListener.onCacheInBackground(BaseEndlessAdapter.this, mOffset, limit);
        }

        cacheInBackground(mOffset, limit);
      } catch (Exception e) {
        // onException decides whether appending continues after a failed load.
        if (onException(null, e)) {
          restartAppending();
        } else {
          stopAppending();
        }
      }
    };

    // Posting to the main looper runs the load later instead of inside the current adapter call.
    if (mCacheDelayed) {
      mHandler.post(runnable);
    } else {
      runnable.run();
    }

    // Always reports that more data may be pending; the real answer comes later through
    // onDataReady(int).
    return true;
  }

  protected abstract void cacheInBackground(int offset, int limit) throws Exception;

  @Override protected final void appendCachedData() {
    // we do not need this method, use onDataReady(int size) instead
  }

  /**
   * foundRows is the total number of rows available; the offset becomes the number of items
   * already in the wrapped adapter. Subclasses must call this after adding rows.
   */
  public void onDataReady(int foundRows) {
    mOffset = getWrappedAdapter().getCount();

    if (mListener != null) {
      mListener.onDataReady(this, foundRows);
    }

    super.onDataReady();

    // Keeps appending while more rows remain and the max limit is not reached, e.g. 25 found
    // with 20 loaded continues; 20 of 20 stops.
    if (foundRows > mOffset && (mMaxLimit == -1 || mOffset < mMaxLimit)) {
      restartAppending();
    } else {
      stopAppending();
    }

    // Runs after restartAppending, which clears the flag, so a zero result still shows the
    // no-results row.
    setShowNoResults(foundRows == 0);
  }

  @Override public void onDataReady() {
    throw new RuntimeException("Direct call on this method is forbidden. Use onDataReady(foundRows) instead");
  }

  @Override public int getItemViewType(int position) {
    if (position == super.getCount()) { // extra row after the wrapped items is not recycled
      return -2;
    } else {
      return super.getItemViewType(position);
    }
  }

  /**
   * One extra type for the pending row appended by the base adapter.
   */
  @Override public int getViewTypeCount() {
    return super.getViewTypeCount() + 1;
  }

  @Override public boolean isEnabled(int position) {
    // Neither the pending row nor the no-results row is clickable.
    return position < super.getCount() && super.isEnabled(position);
  }

  @Override public int getCount() {
    int count = super.getCount();
    // Adds one row at the end for the no-results view.
    if (mShowNoResults.get()) {
      ++count;
    }
    return count;
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    if (position == super.getCount() && mShowNoResults.get()) {
      return getNoResultsView(convertView, parent);
    } else {
      return super.getView(position, convertView, parent);
    }
  }

  /**
   * The no-results view is inflated once and reused; convertView is ignored.
   */
  protected View getNoResultsView(View convertView, ViewGroup parent) {
    if (mNoResultsView == null) {
      mNoResultsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.common__endless_adapter__no_results_view, parent, false);
    }
    return mNoResultsView;
  }

  private void setShowNoResults(boolean showNoResults) {
    if (mShowEmptyView) {
      // Notifies only when the flag actually changes; with the empty view disabled the flag stays
      // unchanged.
      boolean keepDataSet = showNoResults == mShowNoResults.get();
      mShowNoResults.set(showNoResults);
      if (!keepDataSet) {
        notifyDataSetChanged();
      }
    }
  }

  @Override public void restartAppending() {
    // check if we can add more data here
    if (mMaxLimit == -1 || mOffset < mMaxLimit) {
      setShowNoResults(false);
      super.restartAppending();
    }
  }

  public interface LoadingListener {
    /**
     * Called just before a data set needs to be loaded
     * @param endlessAdapter reference to this adapter
     * @param offset offset to read from
     * @param limit limit from here to read
     */
    void onCacheInBackground(BaseEndlessAdapter endlessAdapter, int offset, int limit);

    /**
     * Called just after a data set was loaded
     * @param endlessAdapter reference to this adapter
     * @param foundRows how many rows were found
     */
    void onDataReady(BaseEndlessAdapter endlessAdapter, int foundRows);
  }
}
