package eu.quatavan.lib.recycler;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView twin of lib.listview.TimeBaseAdapter: while attached to a RecyclerView and
 * frequent updates are enabled (the default), every 30 seconds each row on screen gets
 * onTimerTick to refresh its time-dependent texts without a full rebind.
 */
public abstract class TimeBaseRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * 30 seconds between periodic refreshes.
     */
    private static final int UPDATE_DELAY = 30 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RecyclerView mRecyclerView;
    private boolean mFrequentUpdateEnabled = true;

    private final Runnable mUpdRunnable = new Runnable() {
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            if (mRecyclerView == null) {
                return;
            }
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                VH holder = (VH) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    onTimerTick(holder, position);
                }
            }
            scheduleNextUpdate();
        }
    };

    /**
     * Refreshes the time-dependent parts of the row at position, which is on screen.
     */
    protected abstract void onTimerTick(VH viewHolder, int position);

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        scheduleNextUpdate();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
        mHandler.removeCallbacks(mUpdRunnable);
    }

    /**
     * Enable / disable the periodic refresh of the rows on screen.
     * Only enable this option if visible entries depend on time!
     * @param frequentUpdateEnabled true to refresh periodically
     */
    public void setFrequentUpdateEnabled(boolean frequentUpdateEnabled) {
        boolean isNowEnabled = !mFrequentUpdateEnabled && frequentUpdateEnabled;

        mFrequentUpdateEnabled = frequentUpdateEnabled;

        // Schedules only on a false-to-true change, so repeated enabling does not reset the timer.
        if (isNowEnabled) {
            scheduleNextUpdate();
        } else if (!frequentUpdateEnabled) {
            mHandler.removeCallbacks(mUpdRunnable);
        }
    }

    private void scheduleNextUpdate() {
        if (mFrequentUpdateEnabled && mRecyclerView != null) {
            // Removing first keeps at most one refresh pending.
            mHandler.removeCallbacks(mUpdRunnable);
            mHandler.postDelayed(mUpdRunnable, UPDATE_DELAY);
        }
    }
}
