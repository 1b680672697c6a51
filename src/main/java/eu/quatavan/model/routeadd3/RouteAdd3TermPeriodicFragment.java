/*
 * Lets the user set a weekly schedule for the outbound leg and an optional return leg, each with
 * seven day checkboxes and a time chosen in a dialog. The parent's two route builders are the
 * shared state. configure copies a builder into its checkboxes and time caption. validate writes
 * the checked days back as a bit mask, with bit i for checkbox i, before checks that gate
 * gotoNextStep. The day checkboxes are looked up in onViewCreated, which must run before
 * onActivityCreated calls configure. The time dialog reports back through onActivityResult, which
 * stores the time and calls configure again.
 */
package eu.quatavan.model.routeadd3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.model.routeadd3.dialog.CommonDialogRouteTimeFragment;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.RouteApi;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.Date;

public class RouteAdd3TermPeriodicFragment extends RouteAdd3BaseFragment {

    @BindView(R.id.return_trip_switch)
    SwitchCompat mReturnTripSwitch;
    @BindView(R.id.return_container)
    RelativeLayout mReturnContainer;
    @BindView(R.id.there_time)
    TextView mThereTime;
    @BindView(R.id.return_time)
    TextView mReturnTime;
    @BindView(R.id.there_term_error)
    TextView mThereTermError;
    @BindView(R.id.return_term_error)
    TextView mReturnTermError;
    @BindView(R.id.btn_next)
    OtoButton mBtnNext;

    Unbinder mUnbinder;

    /**
     * Index i matches the layout id there_days_day_(i+1) and bit i of the day mask.
     */
    private CheckBox mThereDays[] = new CheckBox[7];
    private CheckBox mReturnDays[] = new CheckBox[7];
    /**
     * -1 means no limit; any other value enables only the checkboxes whose bit is set, in
     * configure.
     */
    private int mDaysLimit = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_add_3_term_periodic__fragment, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public RouteAdd3BaseFragment next() {
        return new RouteAdd3TypeFragment();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mThereTermError.setVisibility(View.GONE);
        mReturnTermError.setVisibility(View.GONE);

        // Registered before setChecked below, so if that call changes the state the return builder
        // is disabled as well.
        mReturnTripSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mParent.getBuilderBack().setEnabled(isChecked);

            mReturnContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        // Starts hidden; onActivityCreated then restores the switch and container from the return
        // builder.
        mReturnTripSwitch.setChecked(false);
        mReturnContainer.setVisibility(View.GONE);

        // The view's id seeds the request code. onActivityResult derives the code the same way
        // to tell which time was picked.
        mThereTime.setOnClickListener(view1 -> {
            startTimeDialog(
                mParent.getBuilderThere().getTime(),
                mParent.getBuilderThere().getTimeBase(),
                R.id.there_time
            );
        });
        mReturnTime.setOnClickListener(view12 -> {
            startTimeDialog(
                    mParent.getBuilderBack().getTime(),
                    mParent.getBuilderBack().getTimeBase(),
                    R.id.return_time
            );
        });

        // Only a passing validate moves on; validate also stores both day masks in the builders.
        mBtnNext.setOnClickListener(view13 -> {
            if(validate())
                mParent.gotoNextStep(this);
        });

        // The layout must define ids there_days_day_1 to 7 and return_days_day_1 to 7; configure
        // and validate use all seven entries of each array.
        for(int i=0; i<mThereDays.length; i++) {
            int id = view.getContext().getResources().getIdentifier("there_days_day_" + (i + 1), "id", view.getContext().getPackageName());
            mThereDays[i] = view.findViewById(id);
        }

        for(int i=0; i<mReturnDays.length; i++) {
            int id = view.getContext().getResources().getIdentifier("return_days_day_" + (i + 1), "id", view.getContext().getPackageName());
            mReturnDays[i] = view.findViewById(id);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both builders must already carry a route before this step is shown.
        Validate.notNull(mParent.getBuilderThere().getRoute(), "OtoRoute");
        Validate.notNull(mParent.getBuilderBack().getRoute(), "OtoRoute");

        // Needs the checkbox arrays filled in onViewCreated.
        configure(
            mParent.getBuilderThere(),
            mThereDays,
            mThereTime
        );

        configure(
                mParent.getBuilderBack(),
                mReturnDays,
                mReturnTime
        );

        // Restores the switch from the return builder; if this changes the state, the listener
        // writes the same value back and sets the container too.
        mReturnTripSwitch.setChecked(mParent.getBuilderBack().isEnabled());
        mReturnContainer.setVisibility(mParent.getBuilderBack().isEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code that startTimeDialog derived from the same view id.
        if(requestCode == Base.get16BitHashCode(R.id.there_time)) {
            if(resultCode == Activity.RESULT_OK) {
                Date time = (Date) data.getSerializableExtra(CommonDialogRouteTimeFragment.KEY_TIME);
                // Must not be null: a switch on a null enum throws a NullPointerException.
                Route.TimeBase timeBase = (Route.TimeBase) data.getSerializableExtra(CommonDialogRouteTimeFragment.KEY_TIMEBASE);

                // The time base decides whether the picked time is stored as the start or the end
                // time.
                switch (timeBase) {
                    case TIME_START:
                        mParent.getBuilderThere().setTStart(new Time(time));
                        break;

                    case TIME_END:
                        mParent.getBuilderThere().setTEnd(new Time(time));
                        break;
                }

                // Refreshes the checkboxes and caption so the new time shows at once.
                configure(
                    mParent.getBuilderThere(),
                    mThereDays,
                    mThereTime
                );
            }
        } else if(requestCode == Base.get16BitHashCode(R.id.return_time)) {
            if(resultCode == Activity.RESULT_OK) {
                Date time = (Date) data.getSerializableExtra(CommonDialogRouteTimeFragment.KEY_TIME);
                Route.TimeBase timeBase = (Route.TimeBase) data.getSerializableExtra(CommonDialogRouteTimeFragment.KEY_TIMEBASE);

                switch (timeBase) {
                    case TIME_START:
                        mParent.getBuilderBack().setTStart(new Time(time));
                        break;

                    case TIME_END:
                        mParent.getBuilderBack().setTEnd(new Time(time));
                        break;
                }

                configure(
                    mParent.getBuilderBack(),
                    mReturnDays,
                    mReturnTime
                );
            }
        } else {
            // Codes this fragment did not issue go to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds each leg's day mask from its checkboxes; for example, boxes 0 and 2 checked give 1 |
     * 4 = 5. The mask is stored before it is checked, so a failed check still leaves it, even 0,
     * in the builder. Returns false at the first failing leg; the return leg is checked only when
     * the switch is on.
     */
    private boolean validate() {
        int thereDays = 0;
        for(int i=0; i<mThereDays.length; i++) {
            if(mThereDays[i].isChecked()) {
                thereDays |= (1 << i);
            }
        }
        mParent.getBuilderThere().setDays(thereDays, null);

        // Missing days are reported before a missing time, so only one message shows per leg.
        if(thereDays == 0) {
            mThereTermError.setText(R.string.route_add_must_choose_at_least_one_day);
            mThereTermError.setVisibility(View.VISIBLE);
            return false;
        } else if(mParent.getBuilderThere().getTime() == null) {
            mThereTermError.setText(R.string._time_is_required);
            mThereTermError.setVisibility(View.VISIBLE);
            return false;
        } else {
            mThereTermError.setText(null);
            mThereTermError.setVisibility(View.GONE);
        }

        // With the switch off, the return leg's checkboxes are neither read nor stored.
        if(mReturnTripSwitch.isChecked()) {
            int returnDays = 0;
            for(int i=0; i<mReturnDays.length; i++) {
                if(mReturnDays[i].isChecked()) {
                    returnDays |= 1 << i;
                }
            }
            mParent.getBuilderBack().setDays(returnDays, null);

            if(returnDays == 0) {
                mReturnTermError.setText(R.string.route_add_must_choose_at_least_one_day);
                mReturnTermError.setVisibility(View.VISIBLE);
                return false;
            } else if(mParent.getBuilderBack().getTime() == null) {
                mReturnTermError.setText(R.string._time_is_required);
                mReturnTermError.setVisibility(View.VISIBLE);
                return false;
            } else {
                mReturnTermError.setText(null);
                mReturnTermError.setVisibility(View.GONE);
            }
        }

        return true;
    }

    /**
     * The dialog is shown with the tag "time_picker" and, through setTargetFragment, reports its
     * result to this fragment's onActivityResult.
     */
    private void startTimeDialog(Date date, Route.TimeBase timeBase, int requestCodeAffix) {
        CommonDialogRouteTimeFragment dialogFragment = CommonDialogRouteTimeFragment.newInstance(date, timeBase);
        dialogFragment.setTargetFragment(this, Base.get16BitHashCode(requestCodeAffix));
        dialogFragment.show(getFragmentManager(), "time_picker");
    }

    private void configure(
            RouteApi.Builder.AddRoute builder,
            CheckBox[] dayBoxes,
            TextView timeText
    ) {
        // Enables only the checkboxes allowed by the limit; for example, 3 enables boxes 0 and 1
        // and disables the other five.
        if(mDaysLimit != -1) {
            for(int i=0; i<7; i++) {
                boolean isActive = (mDaysLimit & (1 << i)) > 0;
                dayBoxes[i].setEnabled(isActive);
            }
        }

        Integer days = builder.getDays();
        // A null or zero mask leaves the checkboxes as they are. Otherwise only enabled boxes take
        // the builder's state, so a disabled box keeps its current check.
        if(days != null && days > 0) {
            for(int i=0; i<7; i++) {
                boolean isActive = (days & (1 << i)) > 0;
                if(dayBoxes[i].isEnabled()) {
                    dayBoxes[i].setChecked(isActive);
                }
            }
        }

        timeText.setText(getTimeCaption(builder));
    }

    /**
     * Returns an empty caption until both a time and a time base are set.
     */
    private CharSequence getTimeCaption(RouteApi.Builder.AddRoute builder) {
        SpannableStringBuilder result = new SpannableStringBuilder();

        if(builder.getTime() != null && builder.getTimeBase() != null) {
            result.append(DateUtils.format(DateUtils.Format.OTO_TIME, builder.getTime()));
            result.append(' ');
            switch (builder.getTimeBase()) {
                case TIME_START:
                    result.append('(');
                    result.append(getString(R.string.departure));
                    result.append(')');
                    break;

                case TIME_END:
                    result.append('(');
                    result.append(getString(R.string.arrival));
                    result.append(')');
                    break;
            }
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears the bound view fields; the day checkbox arrays are not part of the binding and
        // keep their references.
        mUnbinder.unbind();
    }
}
