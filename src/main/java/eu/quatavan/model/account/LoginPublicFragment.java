/*
 * Public login screen built on BaseLoginFragment, with Facebook login turned on. Both register
 * buttons open RegisterActivity and close the host activity. On short displays the register label
 * is hidden.
 */
package eu.quatavan.model.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.quatavan.R;
import eu.quatavan.RegisterActivity;
import eu.quatavan.base.Base;

public class LoginPublicFragment extends BaseLoginFragment implements
		View.OnClickListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = LoginPublicFragment.class
			.getCanonicalName();

	@Override
	protected boolean isFacebookEnabled() {
		// Returning true turns Facebook login on for the base class, and also shows the "or"
		// separator in onCreateView.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.login_public__fragment, container,
				false);

		view.findViewById(R.id.login_dialog_or_separator).setVisibility(
				isFacebookEnabled() ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.login_dialog_btn_register)
				.setOnClickListener(this);
		view.findViewById(R.id.login_dialog_btn_register2).setOnClickListener(
				this);
		
		// hide on small screens
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		// heightPixels is in physical pixels, so any display 500 px high or less hides the label
		// whatever its density.
		if (displaymetrics.heightPixels <= 500) {
			view.findViewById(R.id.login_dialog_register_label).setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_dialog_btn_register:
		case R.id.login_dialog_btn_register2:
			Intent intent = new Intent(getActivity(), RegisterActivity.class);
			Base.startActivity(getActivity(), intent);
			// The host activity is closed, so registration replaces the login screen and is not
			// stacked above it.
			getActivity().finish();
			break;
		}
		// Runs for every click, so clicks that are not handled here reach the base class.
		super.onClick(v);
	}
}
