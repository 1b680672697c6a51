/*
 * List adapter that redraws its rows every 30 seconds on the main thread. Each
 * notifyDataSetChanged re-arms a single pending refresh. The refresh runnable keeps the scroll
 * position around its own notify call, which re-arms the next refresh.
 */
package eu.quatavan.model.conversations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

public abstract class TimeBaseAdapter extends BaseAdapter
{
	private Context mContext;
	private ListView mList;
	private final Handler mHandler;
	private boolean mFrequentUpdateEnabled;

	public TimeBaseAdapter(Context context, ListView list)
	{
		mContext = context;
		mList = list;
		// Bound to the main looper, so refreshes run on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());
		mFrequentUpdateEnabled = true;
	}

	public Context getContext()
	{
		return mContext;
	}

	public ListView getListView()
	{
		return mList;
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
		scheduleNextUpdate();
	}

	public void setFrequentUpdateEnabled(boolean enabled)
	{
		// Only a false-to-true change restarts the timer. Disabling cancels a refresh already
		// posted.
		boolean resume = mFrequentUpdateEnabled != enabled && enabled;
		mFrequentUpdateEnabled = enabled;
		if (resume)
			scheduleNextUpdate();
		else if (!enabled)
			mHandler.removeCallbacks(mUpdRunnable);
	}
	
	private static final int UPDATE_DELAY = 30 * 1000;
	
	// refreshes the list while keeping the scroll position
	private Runnable mUpdRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			int index = mList.getFirstVisiblePosition();
			View v = mList.getChildAt(0);
			// The first row's top offset is 0 when the list has no children, so
			// setSelectionFromTop puts the list back where it was.
			int top = v == null ? 0 : v.getTop();
			notifyDataSetChanged();
			mList.setSelectionFromTop(index, top);
			scheduleNextUpdate();
		}
	};
		
	private void scheduleNextUpdate() 
	{
		if (mFrequentUpdateEnabled)
		{
			// Removing first keeps only one refresh pending, however often notifyDataSetChanged is
			// called.
			mHandler.removeCallbacks(mUpdRunnable);
			mHandler.postDelayed(mUpdRunnable, UPDATE_DELAY);
		}
    }
}
