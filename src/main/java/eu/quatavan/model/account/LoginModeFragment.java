/*
 * Lets the user choose how to log in: the public mode, or one carnet from a list loaded through
 * CarnetManager. onCreateView binds the views, shows the progress bar and attaches the list
 * adapter; onActivityCreated then requests the carnets. loadCarnets fills the list, hides the
 * progress bar and enables the public option. If an install-referrer carnet reference stored in
 * the default shared preferences matches a loaded carnet, it selects that carnet at once. Every
 * choice goes to the host activity through OnLoginModeSelectedListener, which onAttach requires.
 */
package eu.quatavan.model.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.annimon.stream.Stream;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;
import com.squareup.picasso.Picasso;

import eu.quatavan.R;
import eu.quatavan.lib.InstallReferrerReceiver;
import eu.quatavan.model.carnet.CarnetManager;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.service.ServiceFactory;
import eu.quatavan.util.DisplayHelper;

import java.util.List;

public class LoginModeFragment extends Fragment implements View.OnClickListener {
    @BindView(R.id.choose_login_carnet_progress) ProgressBar mProgressBar;
    @BindView(R.id.choose_login_title) TextView mTitle;
    @BindView(R.id.choose_login_carnet_list) RecyclerView mRecycler;
    @BindView(R.id.choose_login_public_container) RelativeLayout mPublicContainer;

    CarnetListAdapter mListAdapter;
    Unbinder mUnbinder;
    /**
     * Set in onAttach from the host context; setMode uses it without a null check.
     */
    OnLoginModeSelectedListener mListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_mode__fragment, container, false);
        // Kept so onDestroyView can release the bindings.
        mUnbinder = ButterKnife.bind(this, view);

        mProgressBar.setVisibility(View.VISIBLE);

        mTitle.setText(Html.fromHtml(getString(R.string.login_mode_title_label)));

        ImageView arrow = view.findViewById(R.id.public_arrow);
        arrow.setImageDrawable(
                new IconDrawable(getContext(), FontAwesomeIcons.fa_angle_right)
                        .colorRes(R.color.white_disabled)
                        .sizeDp(32));

        mListAdapter = new CarnetListAdapter();

        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Connects the adapter to the RecyclerView through the universal adapter library.
        UniversalConverterFactory.create(mListAdapter, mRecycler);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After this the bound view fields are null.
        mUnbinder.unbind();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The carnets arrive later through loadCarnets, which may run after the fragment has left
        // its activity.
        CarnetManager.INSTANCE.getAll(this::loadCarnets);
    }

    private void loadCarnets(List<Carnet> carnets) {
        // Returns without touching views or the listener if the fragment is no longer added.
        if (!isAdded()) {
            return;
        }

        mListAdapter.addAll(carnets);

        mProgressBar.setVisibility(View.GONE);

        // The public option is clickable only after the carnet list has loaded.
        mPublicContainer.setOnClickListener(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (preferences.contains(InstallReferrerReceiver.KEY_CARNET_REFERRER)) {
            String carnetRef = preferences.getString(InstallReferrerReceiver.KEY_CARNET_REFERRER, "");
            // Takes the first carnet whose ref equals the stored value; if none matches, the key
            // stays and is checked again on the next load.
            Carnet carnet = Stream.of(carnets)
                    .filter(c -> c.ref.equals(carnetRef))
                    .findFirst()
                    .orElse(null);
            if (carnet != null) {
                setMode(OtoPreferences.LoginMode.CARNET, carnet);

                // The key is removed only after a match, so the automatic selection happens once
                // per stored referrer.
                preferences.edit().remove(InstallReferrerReceiver.KEY_CARNET_REFERRER).apply();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails right away with
            // IllegalArgumentException.
            mListener = (OnLoginModeSelectedListener) context;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException("Activity must implement OnLoginModeSelectedListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.choose_login_public_container) {
            setMode(OtoPreferences.LoginMode.PUBLIC, null);
        }
    }

    /**
     * For PUBLIC the carnet is null; for CARNET it is the chosen list item.
     */
    private void setMode(OtoPreferences.LoginMode mode, Carnet carnet) {
        mListener.onLoginModeSelected(mode, carnet);
    }

    public interface OnLoginModeSelectedListener {
        void onLoginModeSelected(OtoPreferences.LoginMode mode, Carnet carnet);
    }

    class CarnetListAdapter extends ListBasedAdapter<Carnet, CarnetListAdapter.ViewHolder> {

        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflateView(parent, R.layout.login_mode__list_item));
        }

        @Override
        protected void onBindViewHolder(ViewHolder holder, Carnet carnet, int position) {
            // The logo is scaled to fit inside a 200 by 100 dp box, converted to pixels by
            // DisplayHelper, keeping its aspect ratio.
            Picasso.with(LoginModeFragment.this.getContext())
                    .load(ServiceFactory.getEndpoint().getBaseUrl(carnet.logoUrl))
                    .resize(DisplayHelper.dip(200), DisplayHelper.dip(100))
                    .centerInside()
                    .into(holder.logo);

            // The caption is the carnet's toString value.
            holder.caption.setText(carnet.toString());

            IconDrawable arrowDrawable =
                    new IconDrawable(LoginModeFragment.this.getContext(), FontAwesomeIcons.fa_angle_right)
                            .colorRes(R.color.text_regular_disabled)
                            .sizeDp(32);
            holder.arrow.setImageDrawable(arrowDrawable);

            // The listener is set again on every bind and captures this row's carnet, so a
            // recycled row always selects the carnet it now shows.
            holder.itemView.setOnClickListener(v -> setMode(OtoPreferences.LoginMode.CARNET, carnet));
        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder {
            @BindView(R.id.carnet_logo) ImageView logo;
            @BindView(R.id.carnet_caption) TextView caption;
            @BindView(R.id.carnet_arrow) ImageView arrow;

            public ViewHolder(View v) {
                super(v);
                // The binder returned here is not kept, so the row bindings are never unbound.
                ButterKnife.bind(this, v);
            }
        }
    }
}
