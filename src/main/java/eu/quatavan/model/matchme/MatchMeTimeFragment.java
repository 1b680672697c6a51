/*
 * Asks for a usual work start or end time on a wheel picker, with the mode given by a serialized
 * `Type` argument. The start-work screen creates the end-work screen as its successor, and that
 * one hands over to the days step. Values are prefilled from the route builders and written back
 * when Next is pressed. Start of work becomes the outbound leg's end time, and end of work becomes
 * the return leg's start time.
 */
package eu.quatavan.model.matchme;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.rest.gson.Time;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.wheel.widget.WheelTimeView;

public class MatchMeTimeFragment extends MatchMeBaseFragment {

  /**
   * Bundle key for the `Type`; the canonical class name as prefix keeps it distinct from other
   * arguments.
   */
  public static final String KEY_TYPE = MatchMeTimeFragment.class.getCanonicalName () + ".KEY_TYPE";

  /**
   * Overwritten in `onCreateView` from the arguments; that method throws if the key is missing, so
   * this default never drives the UI.
   */
  private Type mType = Type.START_WORK;
  @BindView (R.id.time_picker_wheel) WheelTimeView mTimePicker;
  @BindView (R.id.title)             TextView      mTitle;
  @BindView (R.id.btn_next)          OtoButton     mBtnNext;

  /**
   * START_WORK yields a fresh instance of this class with END_WORK in its arguments, and END_WORK
   * leads on to the days step.
   */
  @Override public MatchMeBaseFragment next () {
    switch (this.mType) {
      case START_WORK:
        final MatchMeBaseFragment frg = new MatchMeTimeFragment ();
        frg.setArguments (BundleUtils.create ()
                                     .put (KEY_TYPE, Type.END_WORK)
                                     .get ());
        return frg;
      case END_WORK:
        return new MatchMeDaysFragment ();
      default:
        throw new IllegalArgumentException ("mType");
    }
  }

  @Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate (R.layout.matchme_time__fragment, container, false);
    ButterKnife.bind (this, view);

    final Bundle args = this.getArguments ();
    // Arguments are mandatory: a fragment created without `KEY_TYPE` fails here rather than later
    // in the switches.
    Validate.notNull (args, "args");
    this.mType = (Type) args.getSerializable (KEY_TYPE);
    Validate.notNull (this.mType, "mType");

    switch (this.mType) {
      case START_WORK:
        this.mTitle.setText (Html.fromHtml (this.getString (R.string.match_me_usually_starts_work_at)));
        // Defaults are 8:00 for the start and 16:00 for the end, and values already saved in
        // `onViewCreated` replace them.
        this.mTimePicker.setTime (8, 0);
        break;
      case END_WORK:
        this.mTitle.setText (Html.fromHtml (this.getString (R.string.match_me_usually_ends_work_at)));
        this.mTimePicker.setTime (16, 0);
        break;
    }

    return view;
  }

  @Override public void onViewCreated (final View view, final Bundle savedInstanceState) {
    super.onViewCreated (view, savedInstanceState);
    switch (this.mType) {
      case START_WORK:
        // Arriving at work is the outbound trip's end time, so that is the value shown again when
        // the user navigates back.
        final Time tEnd = this.mParent.getBuilderThere ().getTEnd ();
        if (tEnd != null) {
          this.mTimePicker.setTime (tEnd);
        }
        break;
      case END_WORK:
        // Leaving work is the return trip's start time.
        final Time tStart = this.mParent.getBuilderBack ().getTStart ();
        if (tStart != null) {
          this.mTimePicker.setTime (tStart);
        }
        break;
    }

    // The picker value is copied into a new `Time` and stored on the matching builder before
    // moving on, so the next step sees it.
    mBtnNext.setOnClickListener (clickedView -> {
      switch (MatchMeTimeFragment.this.mType) {
        case START_WORK:
          MatchMeTimeFragment.this.mParent.getBuilderThere ()
                                         .setTEnd (new Time (mTimePicker.getTime ()));
          break;
        case END_WORK:
          MatchMeTimeFragment.this.mParent.getBuilderBack ()
                                         .setTStart (new Time (mTimePicker.getTime ()));
          break;
      }
      this.mParent.gotoNextStep (this);
    });
  }

  public enum Type {START_WORK, END_WORK}


}
