package eu.quatavan.base;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.quatavan.R;

/**
 * A fragment whose layout brings its own toolbar (id R.id.toolbar): once the view is created it
 * becomes the host activity's action bar, with the up arrow, so setTitle/setSubtitle show on it.
 */
public class BaseToolbarFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        if (toolbar != null && getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            // Up goes to the activity's onOptionsItemSelected as android.R.id.home.
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
