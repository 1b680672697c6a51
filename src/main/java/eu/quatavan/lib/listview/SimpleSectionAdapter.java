package eu.quatavan.lib.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a section header row before each run of items that the
 * Sectionizer gives the same title, e.g. trips grouped under their date. Header rows show the
 * title in the given TextView of the header layout, are not enabled, and their item is the title
 * String; other rows pass on to the wrapped adapter.
 */
public class SimpleSectionAdapter<T> extends BaseAdapter {

    private final Context mContext;
    private final ListAdapter mListAdapter;
    private final int mSectionHeaderLayoutId;
    private final int mSectionTitleTextViewId;
    private final Sectionizer<T> mSectionizer;

    /**
     * One entry per row: the wrapped position, or -1 for a header.
     */
    private final List<Integer> mRowPositions = new ArrayList<>();
    /**
     * One entry per row: the section title for headers, else null.
     */
    private final List<String> mRowTitles = new ArrayList<>();

    public SimpleSectionAdapter(Context context, ListAdapter listAdapter, int sectionHeaderLayoutId,
                                int sectionTitleTextViewId, Sectionizer<T> sectionizer) {
        mContext = context;
        mListAdapter = listAdapter;
        mSectionHeaderLayoutId = sectionHeaderLayoutId;
        mSectionTitleTextViewId = sectionTitleTextViewId;
        mSectionizer = sectionizer;

        findSections();
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                findSections();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                findSections();
                notifyDataSetInvalidated();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void findSections() {
        mRowPositions.clear();
        mRowTitles.clear();

        String previousTitle = null;
        for (int i = 0; i < mListAdapter.getCount(); i++) {
            String title = mSectionizer.getSectionTitleForItem((T) mListAdapter.getItem(i));
            if (i == 0 || (title == null ? previousTitle != null : !title.equals(previousTitle))) {
                mRowPositions.add(-1);
                mRowTitles.add(title);
            }
            mRowPositions.add(i);
            mRowTitles.add(null);
            previousTitle = title;
        }
    }

    private boolean isSectionHeader(int position) {
        return mRowPositions.get(position) == -1;
    }

    @Override
    public int getCount() {
        return mRowPositions.size();
    }

    @Override
    public Object getItem(int position) {
        return isSectionHeader(position) ? mRowTitles.get(position) : mListAdapter.getItem(mRowPositions.get(position));
    }

    @Override
    public long getItemId(int position) {
        return isSectionHeader(position) ? -1 : mListAdapter.getItemId(mRowPositions.get(position));
    }

    /**
     * Headers take the type after the wrapped adapter's own types.
     */
    @Override
    public int getViewTypeCount() {
        return mListAdapter.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? mListAdapter.getViewTypeCount() : mListAdapter.getItemViewType(mRowPositions.get(position));
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position) && mListAdapter.isEnabled(mRowPositions.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isSectionHeader(position)) {
            return mListAdapter.getView(mRowPositions.get(position), convertView, parent);
        }

        View header = convertView;
        if (header == null) {
            header = LayoutInflater.from(mContext).inflate(mSectionHeaderLayoutId, parent, false);
        }
        TextView title = header.findViewById(mSectionTitleTextViewId);
        title.setText(mRowTitles.get(position));
        return header;
    }
}
