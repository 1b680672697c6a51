/*
 * Keeps a vertical header made of a title and an "empty" message in step with the item count of a
 * list adapter or a RecyclerView adapter. Binding stores a display mode and wraps the adapter in
 * an observer that registers itself and applies the current count at once. Every later data change
 * calls configure with the fresh count, which sets the visibility of the title, the empty message
 * and, in one mode, the whole header. Rebinding unregisters the previous observer of the same
 * adapter kind first.
 */
package eu.quatavan.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.quatavan.R;
import eu.quatavan.util.Validate;
import eu.quatavan.util.ViewHelper;

public class CommonListHeader extends LinearLayout {
    private static final String TAG = "CommonListHeader";

    private TextView mTitle;
    private TextView mEmpty;
    /**
     * Read by configure on every data change. It is set by bindToAdapter before the observer is
     * built, because the observer's constructor configures immediately.
     */
    private Mode mMode;

    /**
     * One slot per adapter kind, so a BaseAdapter binding and a RecyclerView binding are tracked
     * separately and each rebind replaces only its own kind.
     */
    private ListObserver mListObserver;
    private RecyclerObserver mRecyclerObserver;

    public CommonListHeader(Context context) {
        super(context);
        init();
    }

    public CommonListHeader(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommonListHeader(final Context context, final AttributeSet attrs,
                            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the layout's children become children of this LinearLayout and
        // findViewById below searches them.
        inflater.inflate(R.layout.common__list_header, this, true);

        mTitle = findViewById(R.id.list_header_title);
        mEmpty = findViewById(R.id.list_header_empty);

        // Fails straight away if the layout lacks either id, rather than leaving a null that would
        // surface later in a setter or in configure.
        Validate.notNull(mTitle, "mTitle");
        Validate.notNull(mEmpty, "mEmpty");
    }

    public TextView getTitle() {
        return mTitle;
    }

    public TextView getEmpty() {
        return mEmpty;
    }

    public void setTitle(CharSequence text) {
        mTitle.setText(text);
    }

    public void setTitle(int id) {
        // Resolves the string resource here; an unknown id makes getString throw.
        mTitle.setText(getResources().getString(id));
    }

    public void setTitleVisibility(int visibility) {
        mTitle.setVisibility(visibility);
    }

    public void setEmpty(CharSequence text) {
        mEmpty.setText(text);
    }

    public void setEmpty(int id) {
        mEmpty.setText(getResources().getString(id));
    }

    public void setEmptyVisibility(int visibility) {
        mEmpty.setVisibility(visibility);
    }

    public void setTitleMarginDp(Integer left, Integer top, Integer right, Integer bottom) {
        ViewHelper.setViewMarginDp(mTitle, left, top, right, bottom);
        // Margins change the title's layout params, so a new layout pass is requested for them to
        // apply.
        requestLayout();
    }

    public void setTitleMargin(Integer left, Integer top, Integer right, Integer bottom) {
        ViewHelper.setViewMargin(mTitle, left, top, right, bottom);
        requestLayout();
    }

    public enum Mode {
        ALWAYS_VISIBLE,
        HIDE_WHEN_EMPTY,
        ONLY_EMPTY
    }

    /**
     * With count 0, ALWAYS_VISIBLE shows title and empty text, HIDE_WHEN_EMPTY hides the whole
     * header, and ONLY_EMPTY shows only the empty text. With count 3 the empty text is gone in
     * every mode, and the title shows except in ONLY_EMPTY.
     */
    private void configure(int count) {
        switch (mMode) {
            case ALWAYS_VISIBLE:
                setTitleVisibility(VISIBLE);
                setEmptyVisibility(count == 0 ? VISIBLE : GONE);
                break;
            case HIDE_WHEN_EMPTY:
                // Only this mode touches the visibility of the header itself, not just its
                // children.
                setVisibility(count > 0 ? VISIBLE : GONE);
                setTitleVisibility(count > 0 ? VISIBLE : GONE);
                setEmptyVisibility(GONE);
                break;
            case ONLY_EMPTY:
                setTitleVisibility(GONE);
                setEmptyVisibility(count == 0 ? VISIBLE : GONE);
                break;
        }
    }

    public void bindToAdapter(BaseAdapter adapter, Mode mode) {
        // Detaches the old adapter's observer so it stops driving this header.
        if (mListObserver != null) {
            mListObserver.unbind();
        }
        // Must come before the observer is created, since its constructor calls configure, which
        // switches on mMode. A null adapter leaves the header unconfigured.
        mMode = mode;
        mListObserver = new ListObserver(adapter);
    }

    public void bindToAdapter(RecyclerView.Adapter<?> adapter, Mode mode) {
        if (mRecyclerObserver != null) {
            mRecyclerObserver.unbind();
        }
        mMode = mode;
        mRecyclerObserver = new RecyclerObserver(adapter);
    }

    private class RecyclerObserver {
        private RecyclerView.Adapter<?> mRecyclerAdapter;

        public RecyclerObserver(RecyclerView.Adapter<?> adapter) {
            mRecyclerAdapter = adapter;
            if (adapter != null) {
                // mRecyclerObserver is already set here because field initializers run before the
                // constructor body. The onChanged call applies the current count without waiting
                // for a change event.
                mRecyclerAdapter.registerAdapterDataObserver(mRecyclerObserver);
                mRecyclerObserver.onChanged();
            }
        }

        /**
         * Every callback ignores its range arguments and recomputes from the adapter's full item
         * count, so inserts, removals and moves are all handled the same way.
         */
        private RecyclerView.AdapterDataObserver mRecyclerObserver =
                new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        configure(mRecyclerAdapter.getItemCount());
                    }

                    @Override
                    public void onItemRangeChanged(int positionStart, int itemCount) {
                        configure(mRecyclerAdapter.getItemCount());
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        configure(mRecyclerAdapter.getItemCount());
                    }

                    @Override
                    public void onItemRangeMoved(int fromPosition, int toPosition,
                                                 int itemCount) {
                        configure(mRecyclerAdapter.getItemCount());
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        configure(mRecyclerAdapter.getItemCount());
                    }
                };

        private void unbind() {
            // Null when bound to a null adapter, in which case nothing was registered.
            if (mRecyclerAdapter != null) {
                mRecyclerAdapter.unregisterAdapterDataObserver(mRecyclerObserver);
            }
        }
    }

    private class ListObserver {
        private BaseAdapter mAdapter;

        public ListObserver(BaseAdapter adapter) {
            mAdapter = adapter;
            if (adapter != null) {
                mAdapter.registerDataSetObserver(mObserver);
                // Applies the adapter's current count immediately; registration alone would wait
                // for the next notify.
                mObserver.onChanged();
            }
        }

        private DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onInvalidated() {
                configure(mAdapter.getCount());
            }

            @Override
            public void onChanged() {
                configure(mAdapter.getCount());
            }
        };

        private void unbind() {
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }
        }
    }
}
