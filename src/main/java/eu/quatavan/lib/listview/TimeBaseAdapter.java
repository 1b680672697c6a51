/*
 * Base adapter that can redraw its ListView every 30 seconds, for rows whose content depends on
 * the time. mUpdRunnable runs on a main-looper Handler: it notifies the change, restores the
 * scroll position and schedules itself again. Any notifyDataSetChanged call also pushes the next
 * refresh a full 30 seconds out.
 */
package eu.quatavan.lib.listview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class TimeBaseAdapter extends BaseAdapter {
  private static final int UPDATE_DELAY = 30*1000;

  private Context mContext;
  private ListView mList;
  private final Handler mHandler;
  private boolean mFrequentUpdateEnabled;

  public TimeBaseAdapter(Context context, ListView list) {
    mContext = context;
    mList = list;
    mHandler = new Handler(Looper.getMainLooper());
    mFrequentUpdateEnabled = true;
  }

  public Context getContext() {
    return mContext;
  }

  public ListView getListView() {
    return mList;
  }

  private Runnable mUpdRunnable = new Runnable() {
    @Override public void run() {
      // The first visible row and its top offset are restored after the redraw. For example, row 5
      // scrolled 12 pixels up gives y = -12.
      int idx = mList.getFirstVisiblePosition();

      int y;
      if (mList.getChildAt(0) != null) {
        y = mList.getChildAt(0).getTop();
      } else {
        y = 0;
      }

      TimeBaseAdapter.this.notifyDataSetChanged();

      mList.setSelectionFromTop(idx, y);

      scheduleNextUpdate();
    }
  };

  @Override public void notifyDataSetChanged() {
    super.notifyDataSetChanged();

    scheduleNextUpdate();
  }


  /**
   * Enable / disable a periodic refresh of the list, keeping the scroll position.
   * Only enable this option if visible entries depend on time!
   * @param frequentUpdateEnabled true to refresh periodically
   */
  public void setFrequentUpdateEnabled(boolean frequentUpdateEnabled) {
    boolean isEnableDifferent = mFrequentUpdateEnabled != frequentUpdateEnabled;
    // Scheduling starts only on a switch from disabled to enabled; disabling always drops any
    // pending refresh.
    boolean isNowEnabled = isEnableDifferent && frequentUpdateEnabled;

    mFrequentUpdateEnabled = frequentUpdateEnabled;

    if(isNowEnabled) {
      scheduleNextUpdate();
    } else if (!frequentUpdateEnabled) {
      mHandler.removeCallbacks(mUpdRunnable);
    }
  }

  private void scheduleNextUpdate() {
    if (mFrequentUpdateEnabled) {
      // Removing first keeps a single refresh pending, although each run schedules twice: once
      // through notifyDataSetChanged and once directly.
      mHandler.removeCallbacks(mUpdRunnable);
      mHandler.postDelayed(mUpdRunnable, UPDATE_DELAY);
    }
  }

}
