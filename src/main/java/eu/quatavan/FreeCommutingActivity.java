/*
 * Shows the user's referral coupon: a title and an info text with placeholders filled from the
 * stored user, the coupon code, and a share button. While the coupon is unexpired, tapping the
 * code copies it and the button opens a bottom sheet for sharing by text or email. Once the coupon
 * has expired, both are disabled and the code view shows an expiry message instead. prepareText
 * serves both the activity and the sheet, and each of them reads the user from OtoPreferences when
 * it runs.
 */
package eu.quatavan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.session.OtoPreferences;
import eu.quatavan.util.Validate;
import eu.quatavan.widget.OtoButton;

import java.util.Date;

public class FreeCommutingActivity extends BaseActionBarActivity implements View.OnClickListener {

	@BindView(R.id.code)
	TextView code;
	@BindView(R.id.title)
	TextView title;
	@BindView(R.id.info)
	TextView info;
	@BindView(R.id.btn_share)
	OtoButton btnShare;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		ButterKnife.bind(this);

		OtoPreferences.User user = OtoPreferences.getInstance().getUser();
		btnShare.setOnClickListener(this);
		code.setOnClickListener(this);
		// Everything below reads coupon fields, so the coupon is validated before its first use.
		Validate.notNull(user.coupon, "coupon");

		// Active means the expiry is strictly after now, so a coupon that expires at this exact
		// instant already counts as expired.
		boolean isActive = user.coupon.dtExpire.after(new Date());
		// show text
		title.setText(prepareText(getString(R.string._give_10_get_10), user));
		info.setText(prepareText(getString(R.string._share_with_friends_and_co_workers_and_you_ll_both_get_amount_of_credit_when_they_take_their_first_trip), user));
		if (isActive) {
			code.setText(user.coupon.code);
			// Deriving from the current typeface keeps the font family and only switches the
			// style.
			code.setTypeface(code.getTypeface(), Typeface.BOLD);
			code.setEnabled(true);
			btnShare.setEnabled(true);
		} else {
			code.setText(getString(R.string._your_promo_code_has_expired));
			code.setTypeface(code.getTypeface(), Typeface.NORMAL);
			// Disabled views deliver no clicks, so copy and share stay off while the expiry
			// message is shown.
			code.setEnabled(false);
			btnShare.setEnabled(false);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.code: {
			// copy to clipboard
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("code", code.getText());
			clipboard.setPrimaryClip(clip);

			Toast.makeText(this, R.string._code_has_been_copied_to_clipboard, Toast.LENGTH_LONG).show();
			break;
		}
		case R.id.btn_share: {
			// show bottom sheet menu
			ShareBottomSheetDialogFragment fragment = new ShareBottomSheetDialogFragment();
			fragment.show(getSupportFragmentManager(), "share_bottom_sheet");
			break;
		}
		}
	}

	/**
	 * Each placeholder is replaced at every occurrence. For example, with a bonus whose toString
	 * is "10" and code "ABC", "Give [amount], use [code]" becomes "Give 10, use ABC". Text without
	 * placeholders comes back unchanged.
	 */
	public static String prepareText(String text, OtoPreferences.User user) {

		return text
		        .replace("[amount]", user.coupon.bonus.toString()).replace("[code]", user.coupon.code)
		        .replace("[url]", user.coupon.downloadUrl).replace("[name]", user.name);
	}

	@Override
	protected int getContentLayoutResId() {

		return R.layout.free_commuting__activity;
	}

	/**
	 * A static nested class, so the fragment manager can recreate it on its own; the bindings made
	 * in onCreateView are released in onDestroyView.
	 */
	public static class ShareBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

		@BindView(R.id.btn_text)
		Button btnText;
		@BindView(R.id.btn_email)
		Button btnEmail;
		@BindView(R.id.btn_close)
		Button btnClose;
		Unbinder mUnbinder;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// bind views here, on the inflated layout
			View rootView = inflater.inflate(R.layout.free_commuting_share_menu_bottom_sheet, container, false);
			// Keeps the Unbinder so onDestroyView can clear the fields that point into this
			// layout.
			mUnbinder = ButterKnife.bind(this, rootView);
			return rootView;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {

			super.onViewCreated(view, savedInstanceState);
			// bridge the click to respective intents
			btnText.setOnClickListener(this);
			btnEmail.setOnClickListener(this);
			btnClose.setOnClickListener(this);
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			mUnbinder.unbind();
		}

		@Override
		public void onClick(View v) {

			OtoPreferences.User user = OtoPreferences.getInstance().getUser();
			switch (v.getId()) {

			case R.id.btn_close: {
				dismiss();
				break;
			}
			case R.id.btn_text: {
				String message = prepareText(getString(R.string.share_plain_message), user);
				ShareCompat.IntentBuilder.from(getActivity()).setText(message).setType("text/plain")
						.setChooserTitle(getString(R.string._send_text_using___)).startChooser();
				dismiss();
				break;
			}
			case R.id.btn_email: {
				String subject = prepareText(getString(R.string.share_html_subject), user);
				String message = prepareText(getString(R.string.share_html_message), user);
				// The message/rfc822 type narrows the chooser to apps that handle email, and the
				// message is passed as HTML text along with a subject.
				ShareCompat.IntentBuilder.from(getActivity()).setType("message/rfc822").setSubject(subject)
						.setHtmlText(message).setChooserTitle(getString(R.string._send_email_using___)).startChooser();
				dismiss();
				break;
			}
			}
		}
	}
}
