/*
 * Lets the user add a description and choose who may see a route being added, holding that choice
 * as a carnet id plus a Visibility. The constructor presets both from the logged-in user's carnet.
 * onViewCreated restores them from saved state and shows or hides the visibility block. The popup
 * menu built in onClick feeds onMenuItemClick, which decodes the chosen item back into the two
 * fields.
 */
package eu.quatavan.model.routeadd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.PopupMenu;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.R;
import eu.quatavan.base.BaseFragment;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.carnet.Carnet;
import eu.quatavan.rest.model.route.Visibility;

public class RouteAdd2MoreFragment extends BaseFragment implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    @BindView(R.id.route_add_description)
    EditText mDescription;

    @BindView(R.id.routes_add_visibility_block)
    RelativeLayout mBlockVisibility;

    @BindView(R.id.route_add_text_visibility)
    IconTextView mBtnVisibility;

    int mCarnetId;

    Visibility mVisibility;

    /**
     * When the user is not logged in to a carnet, mCarnetId stays 0 and mVisibility stays null;
     * the zero id is what later hides the visibility block.
     */
    public RouteAdd2MoreFragment() {
        OtoPreferences.User user = OtoPreferences.getInstance().getUser();

        if (user.isLoggedInCarnet()) {
            Carnet.Details carnet = user.getCarnet();
            mCarnetId = carnet.idCarnet;
            mVisibility = carnet.getDefaultVisibility();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.route_add_2__more__fragment, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Saved values override those set by the constructor, so a recreated fragment keeps the
        // user's last choice and typed description; the keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mCarnetId = savedInstanceState.getInt("idCarnet");
            mVisibility = (Visibility) savedInstanceState.getSerializable("visibility");
            mDescription.setText(savedInstanceState.getString("description"));
        }
        // Only a positive carnet id reads mVisibility here; with 0 the whole block is hidden and
        // no click listener is attached.
        if (mCarnetId > 0) {
            mBtnVisibility.setText(mVisibility.toText(getActivity(), mCarnetId));
            mBtnVisibility.setOnClickListener(this);
        } else {
            mBlockVisibility.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("idCarnet", mCarnetId);
        outState.putSerializable("visibility", mVisibility);
        outState.putString("description", mDescription.getText().toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.route_add_text_visibility:
                OtoSession session = OtoSession.getInstance();
                OtoPreferences.User user = session.getUser();

                if (user.isLoggedInCarnet()) {
                    Carnet.Details carnet = user.getCarnet();
                    // menu item id = carnet id * 10 + visibility id
                    int carnetOffset = carnet.idCarnet * 10;

                    PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
                    popupMenu.getMenu().add(0, Visibility.ALL.id + carnetOffset, 0, getString(R.string.route_add_visibility_public));
                    // The partners option appears only when the carnet has partners; all items use
                    // order 0, so they keep the order in which they are added.
                    if (carnet.hasPartners()) {
                        popupMenu.getMenu().add(0, Visibility.CARNET_AND_PARTNERS.id + carnetOffset, 0, getString(R.string.route_add_visibility_carnet_and_partners, carnet.name));
                    }
                    popupMenu.getMenu().add(0, Visibility.CARNET_ONLY.id + carnetOffset, 0, getString(R.string.route_add_visibility_carnet, carnet.name));
                    popupMenu.setOnMenuItemClickListener(this);
                    popupMenu.show();
                }
                break;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Example: id 423 gives visibility id 3 and carnet 42. A remainder that matches none of
        // the three constants leaves mVisibility unchanged, though mCarnetId is still overwritten.
        int visibilityId = item.getItemId() % 10;
        mCarnetId = item.getItemId() / 10;

        if (visibilityId == Visibility.ALL.id) {
            mVisibility = Visibility.ALL;
        } else if (visibilityId == Visibility.CARNET_ONLY.id) {
            mVisibility = Visibility.CARNET_ONLY;
        } else if (visibilityId == Visibility.CARNET_AND_PARTNERS.id) {
            mVisibility = Visibility.CARNET_AND_PARTNERS;
        }

        mBtnVisibility.setText(mVisibility.toText(getActivity(), mCarnetId));

        return true;
    }
}
