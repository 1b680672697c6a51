/*
 * Shows a ReserveConfirmAcceptedFragment that receives the launching intent's extras as its
 * arguments. The step callbacks of OnCompleteListener do nothing in this activity.
 */
package eu.quatavan;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.reservation.ReserveBaseFragment;
import eu.quatavan.model.reservation.ReserveConfirmAcceptedFragment;

public class ReservationConfirmedActivity extends BaseActionBarActivity implements ReserveBaseFragment.OnCompleteListener {

    /**
     * Activity Configuration and Lifecycle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the fragment together with its arguments, so
        // no new fragment is added.
        if (savedInstanceState != null) {
            // Fields already restored
        } else if (!isFinishing()) {

            // Create fragment for reserve details
            Fragment fragment = new ReserveConfirmAcceptedFragment();

            // Create fragment arguments
            try {
                Bundle bundle = getIntent().getExtras();
                // Null extras leave the fragment without arguments.
                fragment.setArguments(bundle);
            } catch (Exception e) {}

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
        }
    }


    /**
     * Fragment Handlers
     */
    @Override
    public void onViewCreated(ReserveBaseFragment fragment) {
    }

    @Override
    public void gotoNextStep(ReserveBaseFragment fragment) {
    }

    @Override
    public void reserve(ReserveBaseFragment fragment) {
    }
}
