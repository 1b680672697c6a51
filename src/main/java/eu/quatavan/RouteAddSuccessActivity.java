/*
 * Shows the confirmation after a route is added, with the toolbar title taken from the launch
 * extras when given. Its single button opens the home activity and closes this screen.
 */
package eu.quatavan;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.widget.OtoButton;

public class RouteAddSuccessActivity extends BaseActionBarActivity {
    public static final String TAG = "eu.quatavan.RouteAddSuccessActivity";

    /**
     * Optional extra holding the toolbar title.
     */
    public static final String KEY_TITLE = RouteAddSuccessActivity.class.getCanonicalName() + ".KEY_TITLE";

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.btn_next) OtoButton mBtnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.route_add_success__activity);
        ButterKnife.bind(this);

        // set title
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            // The title changes only when KEY_TITLE is present; if it maps to null, getString
            // falls back to the default route-adding title.
            if (extras != null && extras.containsKey(KEY_TITLE)) {
                mToolbar.setTitle(extras.getString(KEY_TITLE, getString(R.string.route_add_title)));
            }
        }

        // attach click listeners for buttons
        mBtnNext.setOnClickListener((view) -> {
            // Finishing here keeps back in the home activity from returning to this confirmation.
            Base.startActivityIfLogged(RouteAddSuccessActivity.this, new Intent(RouteAddSuccessActivity.this, Base.HOME_ACTIVITY));
            RouteAddSuccessActivity.this.finish();
        });
    }
}
