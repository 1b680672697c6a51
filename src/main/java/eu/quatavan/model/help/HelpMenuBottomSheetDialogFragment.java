/*
 * Bottom sheet offering help routes: the FAQ screen, a chat with a support user, the phone dialer
 * and an email app. The buttons for the last three appear only when the OtoPreferences boot
 * settings hold a usable value. onClick re-reads those settings and checks them again before
 * acting. The fragment handles every click by switching on the view id. Most routes dismiss the
 * sheet after starting the target, but dialing leaves it open.
 */
package eu.quatavan.model.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.quatavan.ConversationActivity;
import eu.quatavan.HelpActivity;
import eu.quatavan.R;
import eu.quatavan.base.Base;
import eu.quatavan.model.conversation.ConversationFragment;
import eu.quatavan.model.session.OtoPreferences;

public class HelpMenuBottomSheetDialogFragment extends BottomSheetDialogFragment
        implements View.OnClickListener
{
    //=========================================================================
    @BindView(R.id.btn_faq)
    Button btnFaq;
    @BindView(R.id.btn_support_user)
    Button btnSupportUser;
    @BindView(R.id.btn_support_phone)
    Button btnSupportPhone;
    @BindView(R.id.btn_support_email)
    Button btnSupportEmail;
    @BindView(R.id.btn_close)
    Button btnClose;

    //=========================================================================

    Unbinder mUnbinder;

    //=========================================================================
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.help_menu_bottom_sheet, container, false);
        // Kept for onDestroyView, which releases the bound buttons.
        mUnbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        btnFaq.setOnClickListener(this);
        btnSupportUser.setOnClickListener(this);
        btnSupportPhone.setOnClickListener(this);
        btnSupportEmail.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // A user id of zero or below hides the chat button. Phone and email buttons are hidden
        // when their value is null or empty.
        int supportUserId = OtoPreferences.getInstance().getBootSettings().getSupportUserId();
        btnSupportUser.setVisibility((supportUserId > 0)?(View.VISIBLE):(View.GONE));

        String supportPhone = OtoPreferences.getInstance().getBootSettings().getSupportPhone();
        btnSupportPhone.setVisibility((!TextUtils.isEmpty(supportPhone))?(View.VISIBLE):(View.GONE));

        String supportEmail = OtoPreferences.getInstance().getBootSettings().getSupportEmail();
        btnSupportEmail.setVisibility((TextUtils.isEmpty(supportEmail))?(View.GONE):(View.VISIBLE));
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Nulls the button fields; an Unbinder can be unbound only once.
        mUnbinder.unbind();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_close:
                dismiss();
                break;

            case R.id.btn_faq:
                Base.startActivity(getContext(), HelpActivity.class);
                dismiss();
                break;


            case R.id.btn_support_user:
                // Checked again here, so a tap does nothing if the id is no longer positive.
                int supportUserId = OtoPreferences.getInstance().getBootSettings().getSupportUserId();
                if (supportUserId > 0)
                {
                    Intent intent = new Intent(getContext(), ConversationActivity.class);
                    intent.putExtra(ConversationFragment.KEY_USER_ID, supportUserId);
                    // The support user id travels as the KEY_USER_ID extra; the intent is handed
                    // to Base.startActivityIfLogged.
                    Base.startActivityIfLogged(getContext(), intent);

                    dismiss();
                }
                break;

            case R.id.btn_support_phone:
                String supportPhone = OtoPreferences.getInstance().getBootSettings().getSupportPhone();
                if (!TextUtils.isEmpty(supportPhone))
                {
                    // The empty check above makes charAt(0) valid. A number without a leading plus
                    // gets one, so 4912345 becomes tel:+4912345, while +4912345 stays as it is.
                    String tel = (supportPhone.charAt(0)!='+')?("+"+supportPhone):(supportPhone);
                    String uri = String.format("tel:%s", tel);

                    // ACTION_DIAL opens the dialer with the number filled in; it does not place
                    // the call.
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                    dialIntent.setData(Uri.parse(uri));

                    getContext().startActivity(dialIntent);
                }
                break;

            case R.id.btn_support_email:
                String supportEmail = OtoPreferences.getInstance().getBootSettings().getSupportEmail();
                if (!TextUtils.isEmpty(supportEmail))
                {
                    Intent intent3 = new Intent(Intent.ACTION_SEND);
                    // NEW_TASK is set on the wrapped intent. The chooser lists apps for the email
                    // item type, with the address prefilled as the recipient.
                    intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent3.setType("vnd.android.cursor.item/email");
                    intent3.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                    startActivity(Intent.createChooser(intent3, getString(R.string._send_email_using___)));

                    dismiss();
                }
                break;
        }
    }
}
