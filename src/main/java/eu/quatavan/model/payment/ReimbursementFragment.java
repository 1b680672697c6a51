/*
 * Shows the cost of riding and of driving a route, plus carnet reimbursement details when the
 * server allows them. The view starts hidden. Once the activity exists, the route id from the
 * fragment arguments is sent to UserApi.reimbursement. On success the response is kept in
 * mResponse, and configureLayout fills the alert, the info text and two row lists, then makes the
 * view visible. Each list is an ItemsAdapter of Item rows that UniversalConverterFactory places
 * into a LinearLayout, and the views bound in onCreateView are released through mUnbinder in
 * onDestroyView.
 */
package eu.quatavan.model.payment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.OtoIcons;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;
import com.squareup.picasso.Picasso;

import eu.quatavan.HelpActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.lib.picasso.Target;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.common.Currency;
import eu.quatavan.rest.model.user.UserApi;
import eu.quatavan.rest.service.RestCallback;
import eu.quatavan.rest.service.RestError;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.BundleUtils;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.widget.AlertTextView;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReimbursementFragment extends BaseFragment {

    @BindView(R.id.info_alert)
    AlertTextView infoAlert;
    @BindView(R.id.ride_title)
    IconTextView rideTitle;
    @BindView(R.id.ride_items_container)
    LinearLayout rideItemsContainer;
    @BindView(R.id.ride_summary_amount)
    IconTextView rideSummaryAmount;
    @BindView(R.id.drive_title)
    IconTextView driveTitle;
    @BindView(R.id.drive_items_container)
    LinearLayout driveItemsContainer;
    @BindView(R.id.drive_summary_amount)
    IconTextView driveSummaryAmount;
    @BindView(R.id.info_message)
    IconTextView infoMessage;
    
    Unbinder mUnbinder;
    /**
     * Set only by the success callback; configureLayout reads it without a null check, so it must
     * be called only after a response arrived.
     */
    UserApi.ReimbursementResponse mResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reimbursement__fragment, container, false);
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept hidden until configureLayout has filled the sections; on a failed request it never
        // becomes visible.
        view.setVisibility(View.GONE);

        IconDrawable drawable = new IconDrawable(getContext(), OtoIcons.oto_person).sizeDp(20).colorRes(R.color.person_bckgnd);
        rideTitle.setCompoundDrawablePadding(dpToPx(10));
        rideTitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        drawable = new IconDrawable(getContext(), OtoIcons.oto_car).sizeDp(20).colorRes(R.color.vehicle_bckgnd);
        driveTitle.setCompoundDrawablePadding(dpToPx(10));
        driveTitle.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // Empties both containers so they hold only the rows added later by configureLayout.
        rideItemsContainer.removeAllViews();
        driveItemsContainer.removeAllViews();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields, so nothing may touch them after this point.
        mUnbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The route id is null when the argument is absent and is passed to the request as it is.
        Integer routeId = BundleUtils.with(this).get(Base.KEY_ROUTE_ID, null);
        showProgressBar();
        UserApi.reimbursement(routeId, null, new RestCallback<UserApi.ReimbursementResponse>() {
            @Override
            public void failure(RestError restError, RetrofitError retrofitError) {
                hideProgressBar();
                restError.show();
            }

            @Override
            public void success(UserApi.ReimbursementResponse object, Response response) {
                hideProgressBar();
                mResponse = object;
                configureLayout();
            }
        });
    }

    void configureLayout() {
        // The response can arrive after the fragment was detached, when getString and the views
        // are no longer usable.
        if (!isAdded()) return;

        // A null carnetContext means the user has no carnet, which selects the generic branch
        // below.
        Carnet.Details carnet = OtoSession.getInstance().getUser().carnetContext;
        setSubtitle(mResponse.caption);

        // Generic message when there is no carnet or the response reports no reimbursement.
        // Otherwise the carnet alert with its logo and the eligibility link is shown.
        if (carnet == null || !mResponse.reimbursement) {

            String str = getString(R.string._see_how_much_you_can_save_riding_or_driving_with_inonecar);
            infoAlert.setText(str);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(mResponse.caption))
                builder.append(getString(R.string._calculation_based_on_your_route_relation).replace("[relation]", mResponse.caption));
            infoMessage.setText(builder);

        } else {

            // The [carnet] placeholder is replaced by the carnet's name.
            String str = getString(R.string._carnet_is_helping_employees_save_even_more_with_inonecar)
                .replace("[carnet]", carnet.name);
            infoAlert.setText(str);
            // The logo is loaded asynchronously and fitted inside 60x30 dp, keeping its aspect
            // ratio and never enlarged, so it appears on the alert only later.
            Picasso
                .with(getContext())
                .load(ServiceFactory.getEndpoint().getBaseUrl(carnet.logoUrl))
                .resize(dpToPx(60), dpToPx(30))
                .centerInside()
                .onlyScaleDown()
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        super.onBitmapLoaded(bitmap, from);
                        // The bitmap may arrive after the fragment was detached, when getResources
                        // can no longer be called.
                        if (ReimbursementFragment.this.isAdded()) {
                            BitmapDrawable drawable = new BitmapDrawable(ReimbursementFragment.this.getResources(), bitmap);
                            infoAlert.setCompoundDrawablePadding(dpToPx(20));
                            infoAlert.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                        }
                    }
                });

            infoAlert.setGravity(Gravity.CENTER_VERTICAL);
            infoAlert.setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10));
            infoAlert.setAlertStyle(AlertTextView.AlertStyle.WARNING);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if (!TextUtils.isEmpty(mResponse.caption)) {
                builder.append(getString(R.string._calculation_based_on_your_route_relation).replace("[relation]", mResponse.caption));
                // The period ends the caption sentence and the newline puts the help link on its
                // own line.
                builder.append(". ");
                builder.append("\n");
            }
            // The link text carries a ClickableSpan that opens the eligibility help page.
            builder.append(getString(R.string._how_to_be_eligible_for_reimbursement), new ClickableSpan() {
                @Override public void onClick(View widget) {
                    HelpActivity.startUrl(getContext(), R.string.post_how_to_be_eligible_for_reimbursement);
                }
            });
            // LinkMovementMethod is what delivers taps to the span's onClick, and the transparent
            // highlight hides the press colour.
            infoMessage.setMovementMethod(LinkMovementMethod.getInstance());
            infoMessage.setHighlightColor(Color.TRANSPARENT);
            infoMessage.setText(builder);

        }

        // The ride price row is always added. The fee row is added only when the fee is positive,
        // and the reimbursement row whenever it is non-zero, so a fee of 0 is omitted while a
        // reimbursement of -5 is still listed.
        if (mResponse.passenger != null) {
            ItemsAdapter adapter = new ItemsAdapter();
            adapter.add(new Item(R.string._ride, mResponse.passenger.price));
            if (mResponse.passenger.fee.value > 0)          adapter.add(new Item(R.string._service_fee, mResponse.passenger.fee));
            if (mResponse.passenger.reimbursement.value != 0) adapter.add(new Item(R.string._company_reimbursement, mResponse.passenger.reimbursement));
            // Places one row view per adapter item into the container.
            UniversalConverterFactory.create(adapter, rideItemsContainer);
            rideSummaryAmount.setText(mResponse.passenger.sum.toString());
        }

        // The drive section needs both driver entries: driver1 supplies the rows, and driver2 only
        // adds its sum value to the summary range.
        if (mResponse.driver1 != null && mResponse.driver2 != null) {

            ItemsAdapter adapter = new ItemsAdapter();
            adapter.add(new Item(R.string._drive_per_rider, mResponse.driver1.price));
            if (mResponse.driver1.fee.value > 0)          adapter.add(new Item(R.string._service_fee, mResponse.driver1.fee));
            if (mResponse.driver1.reimbursement.value != 0) adapter.add(new Item(R.string._company_bonus, mResponse.driver1.reimbursement));
            UniversalConverterFactory.create(adapter, driveItemsContainer);
            driveSummaryAmount.setText(mResponse.driver1.sum.formatRangeFrom(mResponse.driver2.sum.value));

        }

        // Reveals the screen. A section whose data was missing still shows its title and an empty
        // container.
        getView().setVisibility(View.VISIBLE);
    }

    /**
     * One breakdown row, a label with a Currency amount. The int constructor resolves a string
     * resource, so it needs the fragment to be attached.
     */
    class Item {
        CharSequence title;
        Currency amount;
        Item(int titleResId, Currency amount) {
            this(getString(titleResId), amount);
        }

        Item(CharSequence title, Currency amount) {
            this.title = title;
            this.amount = amount;
        }
    }

    /**
     * Adapter over Item rows; each row inflates reimbursement__item and shows the label and the
     * amount's toString.
     */
    class ItemsAdapter extends ListBasedAdapter<Item, ItemsAdapter.ViewHolder> {

        @Override protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflateView(parent, R.layout.reimbursement__item));
        }

        @Override protected void onBindViewHolder(ViewHolder holder, Item item, int position) {
            holder.title.setText(item.title);
            holder.amount.setText(item.amount.toString());
        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {

            @BindView(R.id.title)
            TextView title;
            @BindView(R.id.amount)
            IconTextView amount;

            /**
             * Binding here fills title and amount so that onBindViewHolder can set them on every
             * reuse.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
