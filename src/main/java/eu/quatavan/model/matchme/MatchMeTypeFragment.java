/*
 * Handles the match-me step where the user picks a role (driver, passenger or either), the
 * company-car option and a description. A private enum maps between `Route.Type` values and radio
 * button ids in both directions. The company-car controls appear only for drivers whose login has
 * an office carnet without the non-profit feature. On Next, every choice is written to both the
 * outbound and return builders before moving to the summary.
 */
package eu.quatavan.model.matchme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import eu.quatavan.R;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.auth.AuthLogin;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.widget.OtoButton;

public class MatchMeTypeFragment extends MatchMeBaseFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

  @BindView (R.id.caption_type) TextView mCaptionType;
  @BindView (R.id.type_option_group) RadioGroup   mTypeGroup;
  @BindView (R.id.caption_company_car) TextView                               mCaptionCompanyCar;
  @BindView (R.id.caption_company_car_hint) TextView                               mCaptionCompanyCarHint;
  @BindView (R.id.switch_company_car) SwitchCompat                             mCompanyCar;
  @BindView (R.id.edit_description) EditText                                  mDescription;
  @BindView (R.id.btn_next) OtoButton                                  mBtnNext;

  /**
   * Computed once per view from the logged-in user; `onCheckedChanged` combines it with the
   * selected role.
   */
  private boolean mShowCompanyCar = false;

  @Override public MatchMeBaseFragment next() {
    return new MatchMeSummaryFragment ();
  }

  @Override public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    final View view = inflater.inflate (R.layout.matchme_type__fragment, container, false);
    ButterKnife.bind (this, view);

    return view;
  }

  @Override public void onViewCreated (final View view, final Bundle savedInstanceState) {
    super.onViewCreated (view, savedInstanceState);
    // Hidden up front, and the manual `onCheckedChanged` call below decides the final visibility.
    this.mCaptionCompanyCar.setVisibility (View.GONE);
    this.mCaptionCompanyCarHint.setVisibility (View.GONE);
    this.mCompanyCar.setVisibility (View.GONE);
    this.mCaptionCompanyCar.setOnClickListener (this);

    final OtoPreferences.User user = OtoPreferences.getInstance ()
                                                   .getUser ();
    // True only for a user logged into a carnet whose type is OFFICE and who lacks the NON_PROFIT
    // feature.
    this.mShowCompanyCar = user.isLoggedInCarnet () && user.getCarnet ()
                                                           .type == Carnet.Type.OFFICE && !user.hasFeature (AuthLogin.Feature.NON_PROFIT);

    // A builder without a type yet starts with the "undefined" option selected.
    final Route.Type t = Optional.ofNullable (this.mParent.getBuilderThere ().getType ())
                                 .orElse (
                                   Route.Type.UNDEFINED
                                 );

    // The button is checked before the listener is attached, so no callback fires. The explicit
    // call then applies the company-car visibility for the initial role.
    this.mTypeGroup.check (TypeToViewMap.typeToResId (t));
    this.mTypeGroup.setOnCheckedChangeListener (this);
    this.onCheckedChanged (this.mTypeGroup, TypeToViewMap.typeToResId (t));
    this.mCompanyCar.setChecked (this.mParent.getBuilderThere ().isCompanyCar ());
    this.mDescription.setText (this.mParent.getBuilderThere ().getDescription ());
    this.mBtnNext.setOnClickListener (clickedView -> {
      final Route.Type t1 = TypeToViewMap.resIdToType (MatchMeTypeFragment.this.mTypeGroup.getCheckedRadioButtonId ());
      // A driver with a company car gets price 0 on both legs. Other cases leave any stored price
      // untouched.
      if (t1.isDriver () && MatchMeTypeFragment.this.mCompanyCar.isChecked ()) {
        MatchMeTypeFragment.this.mParent.getBuilderThere ().setPrice (0f);
        MatchMeTypeFragment.this.mParent.getBuilderBack ().setPrice (0f);
      }
      MatchMeTypeFragment.this.mParent.getBuilderThere ().setType (t1);
      MatchMeTypeFragment.this.mParent.getBuilderBack ().setType (t1);
      // Company car is stored only for drivers, so a checked switch left over from a driver choice
      // is ignored once the role changes.
      MatchMeTypeFragment.this.mParent.getBuilderThere ().setCompanyCar (t1.isDriver () && MatchMeTypeFragment.this.mCompanyCar
        .isChecked ());
      MatchMeTypeFragment.this.mParent.getBuilderBack ().setCompanyCar (t1.isDriver () && MatchMeTypeFragment.this.mCompanyCar
        .isChecked ());
      MatchMeTypeFragment.this.mParent.getBuilderThere ().setDescription (MatchMeTypeFragment.this.mDescription.getText ()
                                                                                                               .toString ());
      MatchMeTypeFragment.this.mParent.getBuilderBack ().setDescription (MatchMeTypeFragment.this.mDescription.getText ()
                                                                                                              .toString ());
      MatchMeTypeFragment.this.mParent.gotoNextStep (MatchMeTypeFragment.this);
    });
  }

  /**
   * Tapping the caption text toggles the switch as well.
   */
  @Override public void onClick (final View v) {
    if (v.getId () == R.id.caption_company_car) {
      this.mCompanyCar.toggle ();
    }
  }

  /**
   * Shows the three company-car views together only when the selected role is a driver and the
   * user qualifies. For example, choosing passenger hides all three.
   */
  @Override public void onCheckedChanged (final RadioGroup group, @IdRes final int checkedId) {
    final boolean driver = TypeToViewMap.resIdToType (checkedId).isDriver ();

    this.mCaptionCompanyCar.setVisibility (driver && this.mShowCompanyCar ? View.VISIBLE : View.GONE);
    this.mCaptionCompanyCarHint.setVisibility (driver && this.mShowCompanyCar ? View.VISIBLE : View.GONE);
    this.mCompanyCar.setVisibility (driver && this.mShowCompanyCar ? View.VISIBLE : View.GONE);
  }

  /**
   * Two-way table between route types and radio button ids. Each type appears once, so the first
   * match is the only match.
   */
  private enum TypeToViewMap {
    VEHICLE (Route.Type.VEHICLE, R.id.type_option_driver),
    PERSON (
      Route.Type.PERSON, R.id.type_option_passenger),
    UNDEFINED (
      Route.Type.UNDEFINED, R.id.type_option_undefined);

    Route.Type type;
    int        resId;

    TypeToViewMap (final Route.Type t, @IdRes final int resId) {
      this.type = t;
      this.resId = resId;
    }

    /**
     * When no entry matches, `orElse(null)` makes `.resId` throw, and the caught exception becomes
     * -1. Passing -1 to `RadioGroup.check` clears the selection.
     */
    static int typeToResId (final Route.Type t) {
      try {
        return Stream.of (TypeToViewMap.values ())
                     .filter (typeToViewMap -> t == typeToViewMap.type)
                     .findFirst ()
                     .orElse (null).resId;
      } catch (final NullPointerException e) {
        return -1;
      }
    }

    /**
     * An unknown id (for example -1, meaning nothing checked) returns null, and callers that call
     * `isDriver` on the result would then throw.
     */
    static Route.Type resIdToType (@IdRes final int resId) {
      try {
        return Stream.of (TypeToViewMap.values ())
                     .filter (typeToViewMap -> typeToViewMap.resId == resId)
                     .findFirst ()
                     .orElse (null).type;
      } catch (final NullPointerException e) {
        return null;
      }
    }
  }
}
