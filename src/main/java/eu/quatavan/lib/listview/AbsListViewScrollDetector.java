package eu.quatavan.lib.listview;

import android.view.View;
import android.widget.AbsListView;

/**
 * Scroll listener telling whether an AbsListView moves up (towards later rows) or down. Within
 * one first visible row, a direction is reported only once the row's top has moved more than
 * the threshold in pixels since the last event; a change of the first visible row reports at
 * once. The list must be set with setListView and this set as its OnScrollListener.
 */
public abstract class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    private AbsListView mListView;
    private int mScrollThreshold;
    private int mLastFirstVisibleItem;
    private int mLastTop;

    protected abstract void onScrollUp();

    protected abstract void onScrollDown();

    public void setListView(AbsListView listView) {
        mListView = listView;
    }

    public void setScrollThreshold(int scrollThreshold) {
        mScrollThreshold = scrollThreshold;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0) {
            return;
        }

        int top = getTopItemTop();
        if (firstVisibleItem == mLastFirstVisibleItem) {
            if (Math.abs(mLastTop - top) > mScrollThreshold) {
                if (top < mLastTop) {
                    onScrollUp();
                } else {
                    onScrollDown();
                }
                mLastTop = top;
            }
        } else {
            if (firstVisibleItem > mLastFirstVisibleItem) {
                onScrollUp();
            } else {
                onScrollDown();
            }
            mLastFirstVisibleItem = firstVisibleItem;
            mLastTop = top;
        }
    }

    private int getTopItemTop() {
        if (mListView == null || mListView.getChildCount() == 0) {
            return 0;
        }
        View topChild = mListView.getChildAt(0);
        return topChild.getTop();
    }
}
