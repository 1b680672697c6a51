/*
 * Provides a text field that suggests places as the user types. init attaches an adapter whose
 * Filter fetches predictions through MapsApi.autocompleteSync on Android's background filtering
 * thread and wraps each one as an AUTOCOMPLETE RecentPlace. The results are then copied into the
 * adapter's own list on the UI thread. Empty input or zero predictions make the list fall back to
 * the recent places set through setRecentLocations, while failed or superseded downloads leave the
 * list unchanged. getView draws each row with underlined matches, an icon for its type and a
 * background for its checked state.
 */
package eu.quatavan.maps.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;

import eu.quatavan.R;
import eu.quatavan.model.RecentLocationsManager.RecentPlace;
import eu.quatavan.rest.google.maps.MapsApi;
import eu.quatavan.rest.google.maps.places.AutoCompletePlace;
import eu.quatavan.rest.model.common.Address;
import eu.quatavan.util.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

public class PlacesAutoCompleteTextView extends AutoCompleteTextView {

    private final static String TAG = PlacesAutoCompleteTextView.class.getName();

    // ===========================================================
    // Constructor & Initialization
    // ===========================================================
    public PlacesAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public PlacesAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlacesAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        super.setDropDownBackgroundResource(R.drawable.border_autocomplete);
        super.setDropDownVerticalOffset(DisplayHelper.dip(5));

        // isInEditMode is true in the layout editor preview, where no adapter, and so no network
        // lookup, is attached.
        if (!isInEditMode())
            super.setAdapter(new PlacesAutoCompleteAdapter(context, R.layout.choose_location__item));
    }

    /**
     * Places autocomplete download task.
     */
    public static class PlacesDownloadTask {

        /**
         * Shared by all tasks: each new task takes the next id, so creating a task leaves every
         * earlier task no longer the newest.
         */
        private static int mCurrentTaskId = 0;
        private int mTaskId = ++mCurrentTaskId;

        public List<AutoCompletePlace> execute(String location) throws Exception {

            return MapsApi.autocompleteSync(location).predictions;
        }

        /**
         * @return is the created task the newest one
         */
        public boolean isNewest() {
            return mTaskId == mCurrentTaskId;
        }
    }

    /**
     * Adapter that consumes Filtered place results
     */
    public static class PlacesAutoCompleteAdapter extends ArrayAdapter<RecentPlace> implements Filterable {

        private static final String TAG = "PlacesAutoCompleteAdapter";
        /**
         * Color of checked items
         */
        private final static int COLOR_SELECTED = 0xffbdc3c7;
        /**
         * Color of plain items
         */
        private final static int COLOR_DEFAULT = 0xffecf0f1;
        /**
         * A list for search results
         */
        private List<RecentPlace> mResultList = new ArrayList<>();
        /**
         * A list of available preset recent locations
         */
        private List<RecentPlace> mRecentList = null;
        
        Filter mFilter = new Filter() {
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                Log.d(TAG, "performFiltering: constraint=" + (constraint != null ? constraint.toString() : "(null)"));

                // The task is created before the download, so a task created by any later
                // filtering run marks this run's results as stale.
                PlacesDownloadTask downloadTask = new PlacesDownloadTask();

                FilterResults filterResults = new FilterResults();
                // A null or empty constraint skips the download and returns results with count 0,
                // which publishResults turns into the recent list.
                if (constraint != null && constraint.length() > 0) {
                    // Retrieve the autocomplete results.
                    List<RecentPlace> placesResult = null;
                    // On any exception placesResult stays null, so the method returns null and the
                    // shown list is kept.
                    try {
                        List<AutoCompletePlace> places = downloadTask.execute(constraint.toString());
                        placesResult = new ArrayList<>();
                        for (AutoCompletePlace place : places) {
                            placesResult.add(new RecentPlace(place.description, RecentPlace.PlaceType.AUTOCOMPLETE, place.matchedSubstrings));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Downloading places error", e);
                    }

                    // Returning null tells publishResults to keep the current list, so only a
                    // successful download from the newest task replaces it.
                    if (placesResult != null && downloadTask.isNewest()) {
                        // Assign the data to the FilterResults
                        filterResults.values = placesResult;
                        filterResults.count = placesResult.size();
                    } else
                        return null; // no need for update
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Log.d(TAG, "publishResults: results=" + (results != null ? results.count : "(null)"));
                if (results != null) {
                    // Zero-count results, from empty input or from no predictions, show
                    // mRecentList instead. It must already be set through setRecentLocations,
                    // because addAll rejects null.
                    if (results.count > 0) {
                        mResultList.clear();
                        mResultList.addAll((List<RecentPlace>) results.values);
                        notifyDataSetChanged();

                    } else { // no new results, show default places
                        mResultList.clear();
                        mResultList.addAll(mRecentList);
                        notifyDataSetChanged();
                    }
                } else {
                    // Null results leave mResultList as it is, but the adapter is still notified.
                    notifyDataSetChanged();
                }
            }
        };


        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * @param list recent locations shown when there are no search results
         */
        public void setRecentLocations(List<RecentPlace> list) {

            // Clearing matchedSubstrings on the given objects makes getDecoratedMatches show
            // recent places without underlines.
            for (RecentPlace place : list) {
                place.matchedSubstrings = null;
            }
            mRecentList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // ArrayAdapter inflates or reuses the row from the layout passed to the constructor,
            // and the root of that layout must be a TextView. Its default text is then replaced
            // with the decorated description.
            TextView out = (TextView) super.getView(position, convertView, parent);
            out.setText(getDecoratedMatches(getItem(position)));

            OtoIcons icon = OtoIcons.oto_map_marker;
            int color = R.color.text_regular;
            // HOME rows get the home icon in blue, OFFICE and UNIVERSITY rows get the office icon
            // in red, and any other type keeps the map marker in the regular text color.
            switch (getItem(position).type) {
                case HOME:
                    icon = OtoIcons.oto_home;
                    color = R.color.text_blue;
                    break;
                case OFFICE:
                case UNIVERSITY:
                    icon = OtoIcons.oto_office;
                    color = R.color.text_red;
                    break;
            }
            out.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(getContext(), icon).colorRes(color).sizeDp(30), null, null, null);
            out.setCompoundDrawablePadding(DisplayHelper.dip(5));

            // parent must be a ListView. Checked rows are highlighted and all other rows are
            // transparent.
            out.setBackgroundColor(((ListView) parent).isItemChecked(position) ? COLOR_SELECTED : getContext().getResources().getColor(android.R.color.transparent));

            return out;
        }

        /**
         * getCount and getItem read mResultList instead of ArrayAdapter's own storage, so
         * super.getView also takes its items from that list.
         */
        @Override
        public int getCount() {
            return mResultList.size();
        }

        @Override
        public RecentPlace getItem(int position) {
            return mResultList.get(position);
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        private CharSequence getDecoratedMatches(RecentPlace place) {

            // Places without match data, such as recent places, are only decorated.
            if (place.matchedSubstrings == null)
                return Address.getDecoratedLocation(place.description);

            SpannableStringBuilder sb = new SpannableStringBuilder(place.description);
            for (int i = 0; i < place.matchedSubstrings.size(); i++) {
                AutoCompletePlace.MatchedSubstring s = place.matchedSubstrings.get(i);
                // Each match underlines the description from offset up to offset plus length: for
                // "Main Street" with offset 0 and length 4, "Main" is underlined.
                sb.setSpan(new UnderlineSpan(), s.offset, s.offset + s.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
            return Address.getDecoratedLocation(sb);
        }
    }
}
