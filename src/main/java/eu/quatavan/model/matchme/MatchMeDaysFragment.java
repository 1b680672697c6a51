/*
 * One step of the flow, in which the user picks the weekdays a route runs on. The days are shown
 * as a list of switch rows backed by Day objects. Any earlier choice is read from the outbound
 * builder as a bit mask. Tapping a row or switch flips its Day, and validate() enables the next
 * button only while at least one day is checked. On next, the checked days are packed back into
 * one mask, written to both the outbound and the return builder, and the host advances the flow.
 */
package eu.quatavan.model.matchme;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.lib.SnackbarFactory;
import eu.quatavan.widget.OtoButton;

import java.text.DateFormatSymbols;

public class MatchMeDaysFragment extends MatchMeBaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    @BindView(R.id.coordinator)
    CoordinatorLayout mCoordinatorLayout;
    @BindView(android.R.id.list)
    ListView mList;
    @BindView(R.id.btn_next)
    OtoButton mBtnNext;

    private DaysAdapter mListAdapter;

    /**
     * DateFormatSymbols returns weekday names indexed by Calendar constants, so indices 1 to 7 run
     * Sunday to Saturday and index 0 is unused.
     */
    private String[] weekdays = new DateFormatSymbols().getWeekdays();
    /**
     * The list runs Monday first and Sunday last, and Monday to Friday start checked; a Day's list
     * position is also its bit in the days mask.
     */
    private Day[] mWeekdays = new Day[]{
            new Day(weekdays[2], true),
            new Day(weekdays[3], true),
            new Day(weekdays[4], true),
            new Day(weekdays[5], true),
            new Day(weekdays[6], true),
            new Day(weekdays[7], false),
            new Day(weekdays[1], false)
    };

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.matchme_days__fragment, container, false);

        ButterKnife.bind(this, view);

        mListAdapter = new DaysAdapter(getActivity(), R.layout.matchme_days__item,
                android.R.id.text1, mWeekdays);
        mList.setAdapter(mListAdapter);

        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bit i of the stored mask belongs to list row i; for example days = 31 (0b0011111) checks
        // Monday to Friday and unchecks Saturday and Sunday.
        final Integer days = mParent.getBuilderThere().getDays();
        if (days != null) {
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                final Day day = mListAdapter.getItem(i);
                day.checked = ((days & (1 << i)) > 0);
            }
        }
        // Rebuilds the mask from the rows; with only Monday and Wednesday checked, daysInt = 1 | 4
        // = 5.
        mBtnNext.setOnClickListener(v -> {
            int daysInt = 0b0;
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                if (mListAdapter.getItem(i).checked) {
                    daysInt |= 1 << i;
                }
            }

            // Both directions share the same days, so the same mask goes to both builders before
            // the host moves on.
            mParent.getBuilderThere().setDays(daysInt, null);
            mParent.getBuilderBack().setDays(daysInt, null);

            mParent.gotoNextStep(this);
        });
    }

    @Override
    public MatchMeBaseFragment next() {
        return new MatchMeTypeFragment();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position,
                            final long id) {
        toggle(position);
    }

    @Override
    public void onClick(final View v) {
        toggle((int) v.getTag(R.id.tag_position));
    }

    /**
     * The row index comes from the tag the adapter set when it bound the switch, not from the
     * switch's position in the list.
     */
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int index = (int) buttonView.getTag(R.id.tag_position);
        mListAdapter.getItem(index).checked = isChecked;
        mListAdapter.notifyDataSetInvalidated();
        validate();
    }

    /**
     * Invalidating the data set makes the list rebind its rows, so text and switches show the
     * flipped state before validation runs.
     */
    private void toggle(final int position) {
        mListAdapter.getItem(position).toggle();
        mListAdapter.notifyDataSetInvalidated();
        validate();
    }

    /**
     * A snackbar error is shown on every change that leaves no day checked, and the next button
     * stays disabled until one is checked again.
     */
    private void validate() {
        final boolean enabled = mListAdapter.isAtLeastOneChecked();
        mBtnNext.setEnabled(enabled);
        if (!enabled) {
            SnackbarFactory.with(mCoordinatorLayout).makeError(R.string.route_add_must_choose_at_least_one_day, 0).show();
        }
    }

    /**
     * Binds a Day to a row holding a caption TextView and a SwitchCompat, and stores the row
     * position as a tag on both views for their listeners.
     */
    private class DaysAdapter extends ArrayAdapter<Day> {
        public DaysAdapter(final Context context, final int resource,
                           final int textViewResourceId,
                           final Day[] objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            // Rows are inflated through the superclass only when no recycled view is offered; a
            // recycled row is rebound in place.
            if (view == null) {
                view = super.getView(position, null, parent);
            }

            final Day item = getItem(position);

            final TextView textView = (TextView) view.findViewById(android.R.id.text1);
            final SwitchCompat switchCompat = view.findViewById(R.id.switch1);

            textView.setOnClickListener(null);
            textView.setTag(R.id.tag_position, position);
            textView.setEnabled(item.enabled);
            textView.setTextColor(getContext().getResources().getColor(R.color.text_regular));

            // Listeners are cleared before setChecked, so rebinding a recycled row does not fire a
            // listener left from the row's previous position.
            switchCompat.setOnCheckedChangeListener(null);
            switchCompat.setTag(R.id.tag_position, position);
            switchCompat.setEnabled(item.enabled);
            switchCompat.setChecked(item.checked);

            // Disabled days keep null listeners and so can't be changed by tapping.
            if (item.enabled) {
                textView.setOnClickListener(v -> {
                    final Day day = getItem((int) v.getTag(R.id.tag_position));
                    day.toggle();
                    notifyDataSetInvalidated();
                    validate();
                });

                // The switch already shows its new state, so this listener only updates the Day
                // and validates, without invalidating the list.
                switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    getItem((int) buttonView.getTag(R.id.tag_position)).checked = isChecked;
                    validate();
                });
            }

            return view;
        }

        /**
         * ORs the checked flag of every item; an empty adapter gives false.
         */
        public boolean isAtLeastOneChecked() {
            boolean cancheck = false;
            for (int i = 0; i < getCount(); i++) {
                cancheck |= getItem(i).checked;
            }
            return cancheck;
        }
    }

    private class Day {
        public String caption;
        public boolean checked;
        boolean enabled = true;

        /**
         * The caption must be non-empty, since substring(0, 1) needs at least one character; only
         * its first letter is upper-cased.
         */
        public Day(final String caption, final boolean checked) {
            // day of week from Calendar => sunday begins with index 1
            this.caption = caption.substring(0, 1).toUpperCase() + caption.substring(1);
            this.checked = checked;
        }

        public String toString() {
            return caption;
        }

        /**
         * Returns the checked state after the flip.
         */
        public boolean toggle() {
            return checked = !checked;
        }
    }
}
