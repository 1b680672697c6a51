/*
 * Builds one MergeRecyclerAdapter from header views, two views added hidden and three Rows
 * adapters, and puts it in a RecyclerView on a bare activity. The test toggles the hidden views
 * and inserts rows into the child adapters, reading the laid-out texts after each step to check
 * the merged order. It maps merged positions back to a child adapter and its local position.
 * Finally it counts how notifications from the child adapters reach observers of the merge.
 */
package eu.quatavan.lib.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The ride screen's list: headers, commuters, waiting reservations, a loader and matches in one RecyclerView. */
@RunWith(RobolectricTestRunner.class)
public class MergeRecyclerAdapterTest {

    /** Rows of one section; a row shows the name of the adapter that made its view. */
    static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Set as each view's tag, so a row's text names the adapter that created its view.
         */
        final String name;
        /**
         * Kept mutable and package-visible so the test can change items and then notify.
         */
        final List<String> items;

        Rows(String name, String... items) {
            this.name = name;
            // Arrays.asList has a fixed size, so the items are copied into an ArrayList to allow
            // add and remove.
            this.items = new ArrayList<>(Arrays.asList(items));
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Binding reads this tag rather than the field, so a view created by a different
            // adapter would show that adapter's name.
            view.setTag(name);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(holder.itemView.getTag() + ":" + items.get(position));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Plain text view used as a fixed row of the merge.
     */
    private static TextView label(Activity activity, String text) {
        TextView view = new TextView(activity);
        view.setText(text);
        return view;
    }

    private static List<String> shown(RecyclerView recycler) {
        // Idling the main looper runs pending layout and notifications before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        for (int position = 0; position < recycler.getAdapter().getItemCount(); position++) {
            // findViewByPosition gives null for a position that is not laid out; null is then
            // recorded so the list comparison shows the gap.
            View view = recycler.getLayoutManager().findViewByPosition(position);
            texts.add(view == null ? null : ((TextView) view).getText().toString());
        }
        return texts;
    }

    @Test
    public void theRideListShowsItsPiecesInOrderAndMapsARowBackToItsAdapter() {
        // A bare activity is enough to host the RecyclerView.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Rows commuters = new Rows("commuter", "anna", "jan");
        Rows waiting = new Rows("waiting");
        Rows matches = new Rows("match");
        View loader = label(activity, "loading");
        View matchHeader = label(activity, "proposals");
        MergeRecyclerAdapter merge = new MergeRecyclerAdapter();
        // Views added with one argument show at once, as the first expected list proves.
        merge.addView(label(activity, "commuters"));
        merge.addAdapter(commuters);
        merge.addView(label(activity, "waiting reservations"));
        merge.addAdapter(waiting);
        // Views added with false start hidden; the loader and the match header are absent from the
        // first expected list.
        merge.addView(loader, false);
        merge.addView(matchHeader, false);
        merge.addAdapter(matches);
        merge.addView(label(activity, "bottom"));
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(merge);
        activity.setContentView(recycler);

        // The empty waiting and matches adapters and the two hidden views add no rows, which
        // leaves five.
        assertEquals(Arrays.asList("commuters", "commuter:anna", "commuter:jan", "waiting reservations", "bottom"),
                shown(recycler));

        // the matches are being loaded
        merge.setEnabled(loader, true);
        // The loader shows in its added place, between the waiting section and the bottom view.
        assertEquals(Arrays.asList("commuters", "commuter:anna", "commuter:jan", "waiting reservations", "loading",
                "bottom"), shown(recycler));

        // they arrive
        merge.setEnabled(loader, false);
        // The loader is hidden and the header shown, swapping one row for another in the same
        // place.
        merge.setEnabled(matchHeader, true);
        assertEquals(Arrays.asList("commuters", "commuter:anna", "commuter:jan", "waiting reservations", "proposals",
                "bottom"), shown(recycler));
        matches.items.addAll(Arrays.asList("ola", "piotr"));
        // The child notifies local positions 0–1; the merge must shift them behind the rows before
        // the matches adapter.
        matches.notifyItemRangeInserted(0, 2);
        waiting.items.add("ewa");
        waiting.notifyItemInserted(0);
        // Final order: 0 commuters header, 1–2 commuters, 3 waiting header, 4 the waiting row, 5
        // proposals, 6–7 matches, 8 bottom.
        assertEquals(Arrays.asList("commuters", "commuter:anna", "commuter:jan", "waiting reservations",
                "waiting:ewa", "proposals", "match:ola", "match:piotr", "bottom"), shown(recycler));

        // a tap on a row is mapped back to its adapter and position there
        MergeRecyclerAdapter.LocalAdapter tapped = merge.getAdapterForPosition(7);
        // Position 7 is the matches adapter's second row, so its local position is 1.
        assertSame(matches, tapped.getAdapter());
        assertEquals(1, tapped.getLocalPosition());
        // Position 4 is the first row of the waiting adapter.
        assertEquals(0, merge.getAdapterForPosition(4).getLocalPosition());
        assertSame(waiting, merge.getAdapterForPosition(4).getAdapter());
        // Position 5 is the proposals view, which has no adapter behind it, so the lookup gives
        // null.
        assertNull(merge.getAdapterForPosition(5));
        // Position 9 is one past the last row, 8, and also gives null.
        assertNull(merge.getAdapterForPosition(9));
        // The matches rows start at merged position 6, right after proposals.
        assertEquals(6, merge.getAdapterFirstPosition(matches));
        // An adapter never added to the merge gives -1.
        assertEquals(-1, merge.getAdapterFirstPosition(new Rows("other")));

        // a changed, removed or moved row reaches the list too
        int[] changes = new int[1];
        // Only onChanged is counted, so the count shows how many child notifications reach
        // observers as whole-list changes.
        merge.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        commuters.items.set(1, "janusz");
        commuters.notifyItemChanged(1);
        matches.items.remove(0);
        matches.notifyItemRemoved(0);
        // Removing index 1 and inserting it at 0 moves the renamed row to the front.
        commuters.items.add(0, commuters.items.remove(1));
        commuters.notifyItemMoved(1, 0);
        waiting.notifyDataSetChanged();
        // The four notifications (changed, removed, moved, data set changed) each arrive as one
        // onChanged.
        assertEquals(4, changes[0]);
        // The rename and move put the changed row first, and the removed first match is gone.
        assertEquals(Arrays.asList("commuters", "commuter:janusz", "commuter:anna", "waiting reservations",
                "waiting:ewa", "proposals", "match:piotr", "bottom"), shown(recycler));
    }
}
