package eu.quatavan.lib.recycler;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several RecyclerView adapters and single views one after another in one RecyclerView,
 * in the order they were added. A view piece can be disabled, which takes it out of the list
 * until it is enabled again. Any change in a merged adapter refreshes the whole list.
 */
public class MergeRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter that owns a global position, and the position inside that adapter.
     */
    public static class LocalAdapter {
        private final RecyclerView.Adapter mAdapter;
        private final int mLocalPosition;

        LocalAdapter(RecyclerView.Adapter adapter, int localPosition) {
            mAdapter = adapter;
            mLocalPosition = localPosition;
        }

        public RecyclerView.Adapter getAdapter() {
            return mAdapter;
        }

        public int getLocalPosition() {
            return mLocalPosition;
        }
    }

    /**
     * One added adapter or view; exactly one of adapter and view is set.
     */
    private static class Piece {
        final RecyclerView.Adapter adapter;
        final View view;
        boolean enabled = true;

        Piece(RecyclerView.Adapter adapter, View view) {
            this.adapter = adapter;
            this.view = view;
        }

        int getItemCount() {
            if (adapter != null) {
                return adapter.getItemCount();
            }
            return enabled ? 1 : 0;
        }
    }

    /**
     * A global view type stands for a piece and that piece's own view type.
     */
    private static class ViewType {
        final Piece piece;
        final int localType;

        ViewType(Piece piece, int localType) {
            this.piece = piece;
            this.localType = localType;
        }
    }

    private static class ViewPieceHolder extends RecyclerView.ViewHolder {
        ViewPieceHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<Piece> mPieces = new ArrayList<>();
    private final List<ViewType> mViewTypes = new ArrayList<>();

    private final RecyclerView.AdapterDataObserver mObserver = new RefreshingObserver(this);

    public void addAdapter(RecyclerView.Adapter adapter) {
        mPieces.add(new Piece(adapter, null));
        adapter.registerAdapterDataObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(View view) {
        addView(view, true);
    }

    public void addView(View view, boolean enabled) {
        Piece piece = new Piece(null, view);
        piece.enabled = enabled;
        mPieces.add(piece);
        notifyDataSetChanged();
    }

    /**
     * Shows (true) or hides (false) a view added with addView.
     */
    public void setEnabled(View view, boolean enabled) {
        for (Piece piece : mPieces) {
            if (piece.view == view && piece.enabled != enabled) {
                piece.enabled = enabled;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * The global position of the adapter's first row, or -1 if the adapter was not added.
     */
    public int getAdapterFirstPosition(RecyclerView.Adapter adapter) {
        int start = 0;
        for (Piece piece : mPieces) {
            if (piece.adapter == adapter) {
                return start;
            }
            start += piece.getItemCount();
        }
        return -1;
    }

    /**
     * The adapter owning the global position, or null for a view row or a position out of range.
     */
    public LocalAdapter getAdapterForPosition(int position) {
        if (position < 0) return null;
        int start = 0;
        for (Piece piece : mPieces) {
            int count = piece.getItemCount();
            if (position < start + count) {
                return piece.adapter != null ? new LocalAdapter(piece.adapter, position - start) : null;
            }
            start += count;
        }
        return null;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Piece piece : mPieces) {
            count += piece.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (Piece piece : mPieces) {
            int count = piece.getItemCount();
            if (position < start + count) {
                int localType = piece.adapter != null ? piece.adapter.getItemViewType(position - start) : 0;
                return getGlobalViewType(piece, localType);
            }
            start += count;
        }
        throw new IndexOutOfBoundsException("position " + position + ", count " + start);
    }

    private int getGlobalViewType(Piece piece, int localType) {
        for (int i = 0; i < mViewTypes.size(); i++) {
            ViewType viewType = mViewTypes.get(i);
            if (viewType.piece == piece && viewType.localType == localType) {
                return i;
            }
        }
        mViewTypes.add(new ViewType(piece, localType));
        return mViewTypes.size() - 1;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewType type = mViewTypes.get(viewType);
        if (type.piece.adapter != null) {
            return type.piece.adapter.onCreateViewHolder(parent, type.localType);
        }
        return new ViewPieceHolder(type.piece.view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LocalAdapter local = getAdapterForPosition(position);
        if (local != null) {
            local.getAdapter().onBindViewHolder(holder, local.getLocalPosition());
        }
    }

    /**
     * Any change in an observed adapter refreshes the given one as a whole.
     */
    public static class RefreshingObserver extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> mAdapter;

        public RefreshingObserver(RecyclerView.Adapter<?> adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onChanged() {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
