/*
 * Collects the remaining details of a route being added: the outbound and optional return term,
 * seat count and price, visibility, company car flag and description. configure receives the
 * shared RouteData and renders it, and fill writes the gathered values back. updateGui re-renders
 * every text from the fields after any change. Terms and seats/price are edited in dialog
 * fragments that target this fragment and answer through onActivityResult, matched by 16-bit
 * request codes. Visibility is chosen in a popup menu whose item ids encode the carnet.
 */
package eu.quatavan.model.routeadd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BasePreferences;
import eu.quatavan.maps.OtoRoute;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Route;
import eu.quatavan.rest.model.route.Visibility;
import eu.quatavan.util.DateUtils;
import eu.quatavan.util.OtoLocale;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RouteAddAdditionalFragment extends RouteAddBaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Preference key for the seat count, made unique by the class's canonical name; onViewCreated
     * reads it from the current user's preferences.
     */
    private static final String KEY_ROOMS = RouteAddAdditionalFragment.class.getCanonicalName() + ".KEY_ROOMS";

    /**
     * Seat count used when the preferences hold no value for KEY_ROOMS.
     */
    private static final int DEFAULT_ROOMS = 3;

    @BindView(R.id.route_add_term_there_label)
    TextView mLabelTermThere;

    @BindView(R.id.route_add_term_there)
    IconTextView mBtnTermThere;

    @BindView(R.id.route_add_term_back_label)
    TextView mLabelTermBack;

    @BindView(R.id.route_add_term_back)
    IconTextView mBtnTermBack;

    @BindView(R.id.route_add_text_rooms_price)
    IconTextView mRoomsPrice;

    @BindView(R.id.route_add_visibility_label)
    TextView mLabelVisibility;

    @BindView(R.id.route_add_text_visibility)
    IconTextView mBtnVisibility;

    @BindView(R.id.route_add_company_car)
    SwitchCompat mBtnCompanyCar;

    @BindView(R.id.route_add_company_car_label)
    TextView mLabelCompanyCar;

    @BindView(R.id.route_add_btn_next)
    OtoButton mBtnPublish;

    @BindView(R.id.card_price_and_rooms)
    CardView mCardPriceAndRooms;

    @BindView(R.id.route_add_description)
    EditText mDescription;

    @BindView(R.id.route_add_both_directions)
    SwitchCompat mBothDirections;

    private OtoRoute mRoute;
    /**
     * Each Term's hashCode becomes its dialog's request code and tag, which is how
     * onActivityResult tells the outbound result from the return one.
     */
    private Term mTermThere = new Term(RouteAddFragment.RouteData.Term.Direction.THERE);
    private Term mTermBack = new Term(RouteAddFragment.RouteData.Term.Direction.BACK);
    /**
     * null until a price is known; -1 means negotiable and 0 is shown as free.
     */
    private Float mPrice;
    /**
     * -1 marks the count as not yet loaded; onViewCreated replaces it with the stored or default
     * value.
     */
    private Integer mRooms = -1;
    /**
     * null for public visibility, otherwise the carnet decoded from the chosen menu item.
     */
    private Integer mCarnetId;
    private Visibility mVisibility = Visibility.ALL;

    /**
     * When the return direction is switched off, a fresh unset Term is stored instead of
     * mTermBack, so a return term picked earlier is dropped without being cleared here. A price of
     * -1 sets the negotiable flag.
     */
    @Override
    void fill(RouteAddFragment.RouteData routeData) {
        routeData.termThere = mTermThere;
        routeData.termBack = mBothDirections.isChecked() ? mTermBack : new Term(RouteAddFragment.RouteData.Term.Direction.BACK);
        routeData.price = mPrice;
        routeData.isPriceNegotiable = mPrice == -1;
        routeData.isCompanyCar = mBtnCompanyCar.isChecked();
        routeData.rooms = mRooms;
        routeData.idCarnet = mCarnetId;
        routeData.visibility = mVisibility;
        routeData.description = mDescription.getText().toString();
    }

    /**
     * Touches bound views and calls updateGui, so onCreateView must have run first. Passing true
     * makes updateGui recompute the price from the route's average rather than keep one already
     * set. The price card is hidden for Route.Type.PERSON.
     */
    @Override
    void configure(RouteAddFragment.RouteData routeData) {
        mRoute = routeData.route;

        mCardPriceAndRooms.setVisibility(routeData.type == Route.Type.PERSON ? View.GONE : View.VISIBLE);

        updateGui(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_add_additional__fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    /**
     * Checks stop at the first failure: the outbound term first. Only when both directions are on
     * does it then check the return term, matching term types, and, for fixed dates, a return no
     * earlier than the outbound. Errors are cleared first; with showErrors false nothing new is
     * shown, which updateGui relies on to drop stale errors. Example: outbound at 10:00 and return
     * at 09:00 on the same day fails with the back-before-there error.
     */
    boolean isValid(boolean showErrors) {
        mBtnTermThere.setError(null);
        mBtnTermBack.setError(null);

        if (!mTermThere.validate(showErrors ? mBtnTermThere : null)) {
            return false;
        }

        if (mBothDirections.isChecked()) {
            if (!mTermBack.validate(showErrors ? mBtnTermBack : null)) {
                return false;
            }

            if (mTermThere.type != mTermBack.type) {
                if (showErrors) {
                    ViewHelper.setTextViewError(mBtnTermBack, getText(R.string.route_add_terms_mismatch));
                }
                return false;
            }

            if (mTermBack.type == Route.DateType.SET) {
                if (mTermBack.date.before(mTermThere.date)) {
                    if (showErrors) {
                        ViewHelper.setTextViewError(mBtnTermBack, getText(R.string.route_add_terms_back_before_there));
                    }
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRoomsPrice.setOnClickListener(this);
        mBtnVisibility.setOnClickListener(this);
        OtoSession session = OtoSession.getInstance();
        OtoPreferences.User user = session.getUser();
        if (!user.isLoggedInCarnet()) {
            mLabelVisibility.setVisibility(View.GONE);
            mBtnVisibility.setVisibility(View.GONE);
            mLabelCompanyCar.setVisibility(View.GONE);
            mBtnCompanyCar.setVisibility(View.GONE);
        }

        BasePreferences userPreferences = OtoPreferences.getInstance().getCurrentUserPreferences();
        // Only the -1 sentinel triggers a load, so a count chosen in the dialog survives when this
        // same instance recreates its view.
        if (mRooms == -1) {
            mRooms = userPreferences.getInt(KEY_ROOMS, DEFAULT_ROOMS);
        }

        mBtnTermThere.setOnClickListener(this);
        mBtnTermBack.setOnClickListener(this);
        mBtnPublish.setOnClickListener(this);

        // Checked before the listener is attached, so this initial state does not fire
        // onCheckedChanged.
        mBothDirections.setChecked(true);
        mBothDirections.setOnCheckedChangeListener(this);
        mBtnCompanyCar.setOnCheckedChangeListener(this);

        if (getView() != null) {
            // align both term labels to the wider one, once
            getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mLabelTermThere.getWidth() > mLabelTermBack.getWidth()) {
                        mLabelTermBack.getLayoutParams().width = mLabelTermThere.getWidth();
                        mLabelTermBack.requestLayout();
                    } else {
                        mLabelTermThere.getLayoutParams().width = mLabelTermBack.getWidth();
                        mLabelTermThere.requestLayout();
                    }

                    // Removing the listener inside its own callback limits the alignment to the
                    // first layout pass; without it every later layout would resize the labels
                    // again.
                    getView().removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.route_add_term_there:
                mTermThere.showDialog();
                break;
            case R.id.route_add_term_back:
                mTermBack.showDialog();
                break;
            case R.id.route_add_text_rooms_price:
                // Passes the route, seat count and the price rounded up to a whole number, e.g.
                // 12.3 becomes 13; with no price yet, neither a price nor a negotiable argument is
                // sent.
                PriceRoomsDialogFragment fragmnent = new PriceRoomsDialogFragment();

                Bundle bundle = new Bundle();
                bundle.putParcelable(PriceRoomsDialogFragment.KEY_OTOROUTE, mRoute);
                bundle.putInt(PriceRoomsDialogFragment.KEY_ROOMS, mRooms);
                if (mPrice != null) {
                    bundle.putInt(PriceRoomsDialogFragment.KEY_PRICE, (int) Math.ceil(mPrice));
                    bundle.putBoolean(PriceRoomsDialogFragment.KEY_NEGOTIABLE, mPrice == -1);
                }
                fragmnent.setArguments(bundle);

                // The request code is the dialog class's 16-bit hash, the same value
                // onActivityResult compares against.
                fragmnent.setTargetFragment(this, Base.getClass16BitHashCode(PriceRoomsDialogFragment.class));
                fragmnent.show(getFragmentManager(), "rooms_and_price");
                break;
            case R.id.route_add_text_visibility:
                OtoSession session = OtoSession.getInstance();
                OtoPreferences.User user = session.getUser();

                if (user.isLoggedInCarnet()) {
                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    // The public item carries no carnet offset, so its id equals Visibility.ALL.id
                    // and onMenuItemClick matches it directly. The carnet items use carnet id * 10
                    // + visibility id, e.g. carnet 42 gives 420 plus the id.
                    popupMenu.getMenu().add(0, Visibility.ALL.id + 0, 0, getString(R.string.route_add_visibility_public));
                    Carnet.Details carnet = user.getCarnet();
                    // menu item id = carnet id * 10 + visibility id
                    int carnetOffset = carnet.idCarnet * 10;
                    if (carnet.hasPartners()) {
                        popupMenu.getMenu().add(0, Visibility.CARNET_AND_PARTNERS.id + carnetOffset, 0, getString(R.string.route_add_visibility_carnet_and_partners, carnet.name));
                    }
                    popupMenu.getMenu().add(0, Visibility.CARNET_ONLY.id + carnetOffset, 0, getString(R.string.route_add_visibility_carnet, carnet.name));
                    popupMenu.setOnMenuItemClickListener(this);
                    popupMenu.show();
                }
                break;
            case R.id.route_add_btn_next:
                // Publishing goes on to next() only after validation with errors shown on the term
                // buttons.
                if (isValid(true)) {
                    next();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.route_add_both_directions:
                // Hiding the return term keeps mTermBack's value; fill and isValid ignore it while
                // the switch is off.
                mBtnTermBack.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mLabelTermBack.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                break;
            case R.id.route_add_company_car:
                // Re-renders so the price reads as free while the company car switch is on.
                updateGui(false);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes must equal those given to setTargetFragment: the dialog class hash for seats and
        // price, and each Term's hashCode cut to 16 bits for terms. Results other than RESULT_OK
        // change nothing. The price arrives as an int and becomes a float, or -1 (negotiable) when
        // missing.
        if (requestCode == Base.getClass16BitHashCode(PriceRoomsDialogFragment.class)) {
            if (resultCode == Activity.RESULT_OK) {
                mRooms = data.getIntExtra(PriceRoomsDialogFragment.KEY_ROOMS, -1);
                mPrice = (float) data.getIntExtra(PriceRoomsDialogFragment.KEY_PRICE, -1);
                updateGui(false);
            }
        } else if (requestCode == Base.get16BitHashCode(mTermThere.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                mTermThere.updateFromDialog(data);
                updateGui(false);
            }
        } else if (requestCode == Base.get16BitHashCode(mTermBack.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                mTermBack.updateFromDialog(data);
                updateGui(false);
            }
        }

        // super still receives every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // An id equal to Visibility.ALL.id means public and clears the carnet. Positive ids are
        // split with % 10 and / 10. Any id that decodes to neither carnet option leaves both
        // fields as they were.
        if (item.getItemId() == Visibility.ALL.id) {
            mVisibility = Visibility.ALL;
            mCarnetId = null;
        } else {
            if (item.getItemId() > 0) {
                if (item.getItemId() % 10 == Visibility.CARNET_ONLY.id) {
                    mVisibility = Visibility.CARNET_ONLY;
                    mCarnetId = item.getItemId() / 10;
                } else if (item.getItemId() % 10 == Visibility.CARNET_AND_PARTNERS.id) {
                    mVisibility = Visibility.CARNET_AND_PARTNERS;
                    mCarnetId = item.getItemId() / 10;
                }
            }
        }

        updateGui(false);

        return true;
    }

    /**
     * Rebuilds every text from the fields, and the silent isValid call only clears old errors. The
     * price is recomputed from the route's average for the current seat count when setupPrice
     * forces it or it is still null. The price text and the enabled publish button both require
     * the route to be set. Example text: a bold 3, the plural for free seats, then the price per
     * person (free with a company car or price 0, negotiable for -1) and a down-angle icon.
     */
    private void updateGui(boolean setupPrice) {
        isValid(false);
        mBtnTermThere.setText(mTermThere.toText());
        mBtnTermBack.setText(mTermBack.toText());

        String strRooms = String.valueOf(mRooms);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(strRooms, new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
        sb.append(" ");
        sb.append(getResources().getQuantityString(R.plurals.free_seats, mRooms));

        if (mRoute.isRouteSet()) {
            if (mPrice == null || setupPrice) {
                mPrice = mRoute.getAvgPrice(mRooms);
            }

            String strPrice;
            if (mBtnCompanyCar.isChecked() || mPrice == 0) {
                strPrice = getString(R.string.route_add_price_free);
            } else if (mPrice == -1) {
                strPrice = getString(R.string.route_add_price_negotiable_shortcut);
            } else {
                strPrice = OtoLocale.priceFormat(mPrice);
            }

            sb.append(", ");
            sb.append(strPrice, new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
            sb.append(getString(R.string.route_per_person));
        }

        sb.append(" ");
        sb.append("{fa-angle-down}", new RelativeSizeSpan(1.4f));
        mRoomsPrice.setText(sb);
        mBtnVisibility.setText(mVisibility.toText(getActivity(), mCarnetId));
        mBtnPublish.setEnabled(mRoute.isRouteSet());
    }

    /**
     * A term for one direction, fixed at construction. type stays null until the picker dialog
     * returns. date holds the value from KEY_DATE_DATE for SET or from KEY_TIME_DATE for PERIODIC.
     */
    private class Term extends RouteAddFragment.RouteData.Term {
        public Term(Direction direction) {
            this.direction = direction;
        }

        /**
         * Prefills the picker with the current choice, using type code 0 for SET and 1 for
         * PERIODIC, the same codes updateFromDialog reads; an unset term opens it empty. The tag
         * includes hashCode so the two terms' dialogs never share a tag.
         */
        public void showDialog() {
            Bundle bundle = new Bundle();
            if (type != null) {
                switch (type) {
                    case SET:
                        bundle.putInt(TermPickerDialogFragment.KEY_TYPE_INT, 0);
                        bundle.putSerializable(TermPickerDialogFragment.KEY_DATE_DATE, date);
                        break;
                    case PERIODIC:
                        bundle.putInt(TermPickerDialogFragment.KEY_TYPE_INT, 1);
                        bundle.putSerializable(TermPickerDialogFragment.KEY_TIME_DATE, date);
                        bundle.putInt(TermPickerDialogFragment.KEY_DAYS_INT, days);
                        break;
                }
            }

            TermPickerDialogFragment fragment = new TermPickerDialogFragment();
            fragment.setTargetFragment(RouteAddAdditionalFragment.this, Base.get16BitHashCode(hashCode()));
            fragment.setArguments(bundle);

            fragment.show(getFragmentManager(), "term_picker_" + hashCode());
        }

        public void updateFromDialog(Intent data) {
            // A missing type extra defaults to 0 and is read as SET. days is cleared for SET, and
            // for PERIODIC it defaults to -1 when absent.
            switch (data.getIntExtra(TermPickerDialogFragment.KEY_TYPE_INT, 0)) {
                case 0:
                    type = Route.DateType.SET;
                    date = (Date) data.getSerializableExtra(TermPickerDialogFragment.KEY_DATE_DATE);
                    days = null;
                    break;
                case 1:
                    type = Route.DateType.PERIODIC;
                    date = (Date) data.getSerializableExtra(TermPickerDialogFragment.KEY_TIME_DATE);
                    days = data.getIntExtra(TermPickerDialogFragment.KEY_DAYS_INT, -1);
                    break;
            }
        }

        /**
         * An unset term shows the choose prompt, the same for both directions. Otherwise it shows
         * the day part (the day set for PERIODIC, a relative date for other types), the at-hour
         * text and the HH:mm time in the default locale. A down-angle icon follows either form.
         */
        private CharSequence toText() {
            SpannableStringBuilder sb = new SpannableStringBuilder();

            if (type == null) {
                switch (direction) {
                    case THERE:
                        sb.append(getText(R.string.route_add_choose));
                        break;
                    case BACK:
                        sb.append(getText(R.string.route_add_choose));
                        break;
                }
            } else {
                switch (type) {
                    case PERIODIC:
                        sb.append(DateUtils.daysToString(days), new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
                        break;
                    default:
                        sb.append(DateUtils.getRelativeDateString(date, false), new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
                        break;
                }
                sb.append(' ');
                sb.append(getText(R.string.route_add_at_hour));
                sb.append(' ');
                sb.append(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date), new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
            }
            sb.append(' ');
            sb.append("{fa-angle-down}", new RelativeSizeSpan(1.4f));

            return sb;
        }

        /**
         * A null view validates silently; any error from getError means false.
         */
        public boolean validate(TextView view) {
            CharSequence error = getError();
            if (error != null) {
                if (view != null) {
                    ViewHelper.setTextViewError(view, error);
                }
                return false;
            }
            return true;
        }

        /**
         * SET fails when the date is earlier than the moment of the call. PERIODIC days must lie
         * in 0 to 127; a null or out-of-range value throws instead of returning a message, and 0
         * means no day was picked.
         */
        private CharSequence getError() {
            if (type == null) {
                return getText(R.string.route_add_choose_term);
            }

            switch (type) {
                case SET:
                    if (date.before(new Date())) {
                        return getText(R.string.route_add_date_cannot_be_in_past);
                    }
                    break;
                case PERIODIC:
                    if (days == null || days < 0 || days > 127) {
                        throw new IllegalArgumentException("days not set or out of range");
                    }
                    if (days == 0) {
                        return getText(R.string.route_add_must_choose_at_least_one_day);
                    }
                    break;
            }

            return null;
        }
    }
}
