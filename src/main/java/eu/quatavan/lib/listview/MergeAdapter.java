package eu.quatavan.lib.listview;

import android.widget.ListAdapter;

/**
 * Enhanced {@link com.commonsware.cwac.merge.MergeAdapter} with some special needed methods
 */
public class MergeAdapter extends com.commonsware.cwac.merge.MergeAdapter {

  /**
   * Returns the position inside an external adapter for a position inside the merged adapter
   * @param adapter external adapter
   * @param position position from the merged adapter
   * @return position for the adapter; null if adapter does not exist
   */
  public Integer getInnerPositionForAdapter(ListAdapter adapter, int position) {
    // Subtracts the counts of the pieces before the target, e.g. pieces of 3 and 5 items map
    // merged position 4 to 1 in the second piece.
    for (ListAdapter mAdapter : getPieces()) {
      int count = mAdapter.getCount();

      if (mAdapter == adapter) {
        return position;
      }

      position -= count;
    }

    return null;
  }

  /**
   * Returns the position for the merged adapter, which contains an external adapter
   * @param adapter external adapter
   * @param position position from the external adapter
   * @return position for the merged adapter; null if adapter does not exist
   */
  public Integer getOuterPositionForAdapter(ListAdapter adapter, int position) {
    // Adds the counts of the pieces before the target, e.g. position 1 in the second of pieces 3
    // and 5 becomes 4.
    int currPos = 0;

    for (ListAdapter mAdapter : getPieces()) {
      int count = mAdapter.getCount();

      if (mAdapter == adapter) {
        return currPos + position;
      }

      currPos += count;
    }

    return null;
  }
}
