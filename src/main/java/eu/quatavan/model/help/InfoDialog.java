/*
 * Full-width information dialog with an optional logo, title, subtitle and numbered list of lines,
 * plus a fixed support note and a close button. Callers fill an InfoDialog.Builder and call
 * create() or show(). The dialog keeps the builder and reads it only in onCreate, so changes to
 * the builder made before the first show still take effect. onCreate inflates and binds the
 * layout, widens the window and hides the parts the builder left empty. When there are items, it
 * feeds them through InvitationTextAdapter into the items LinearLayout.
 */
package eu.quatavan.model.help;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.raizlabs.universaladapter.ListBasedAdapter;
import com.raizlabs.universaladapter.converter.UniversalConverterFactory;

import eu.quatavan.R;
import eu.quatavan.util.SpannableStringBuilder;
import eu.quatavan.util.ViewHelper;
import eu.quatavan.widget.OtoButton;
import eu.quatavan.widget.UrlImageView;

import java.util.ArrayList;
import java.util.List;

public class InfoDialog extends Dialog
{
    //=========================================================================
    Builder mBuilder;
    InvitationTextAdapter mAdapter;


    //=========================================================================
    @BindView(R.id.logo)
    UrlImageView logo;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.subtitle)
    TextView subtitle;
    @BindView(R.id.items)
    LinearLayout items;
    @BindView(R.id.support)
    TextView support;
    @BindView(R.id.btn_close)
    OtoButton mBtnClose;

    //=========================================================================
    public static class Builder
    {
        /**
         * InfoDialog.onCreate reads these fields directly. Nothing is checked until then, and an
         * empty value hides the matching view.
         */
        Context context;
        String logoUrl;
        Drawable logoDrawable;
        CharSequence title;
        CharSequence subtitle;
        /**
         * Starts empty. setItems swaps in the caller's list, which getItems and addItem then use
         * directly.
         */
        List<CharSequence> items;

        public Builder(Context context)
        {
            this.context = context;
            this.items = new ArrayList<>();
        }

        public InfoDialog create()
        {
            return new InfoDialog(this);
        }

        public void show()
        {
            // Each call builds a new InfoDialog, so calling show twice shows two dialogs.
            create().show();
        }

        public Builder setLogoUrl(String logoUrl)
        {
            this.logoUrl = logoUrl;
            return this;
        }

        public Builder setLogoDrawable(Drawable logoDrawable)
        {
            this.logoDrawable = logoDrawable;
            return this;
        }

        public CharSequence getTitle()
        {
            return title;
        }

        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        public CharSequence getSubtitle()
        {
            return subtitle;
        }

        public Builder setSubtitle(CharSequence subtitle)
        {
            this.subtitle = subtitle;
            return this;
        }

        public List<CharSequence> getItems()
        {
            return items;
        }

        public Builder setItems(List<CharSequence> items)
        {
            this.items = items;
            return this;
        }

        public Builder addItem(CharSequence item)
        {
            this.items.add(item);
            return this;
        }
    }

    //=========================================================================
    public InfoDialog(Builder builder)
    {
        super(builder.context);
        // Held for onCreate, which reads every displayed value from it.
        mBuilder = builder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        View v = LayoutInflater.from(getContext()).inflate(R.layout.help__info__dialog, null, false);
        ButterKnife.bind(this, v);
        ViewHelper.cleanPlaceholders(v);

        // Must come before setContentView, because Android refuses window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(v);

        /**
         * Fix the width of the dialog based on device metrics
         **/
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // The other attributes are copied first, and a factor of 1 makes the window as wide as the
        // screen; for example, a 1080 px display gives a 1080 px dialog.
        lp.width = (int) (displayMetrics.widthPixels * 1.f);
        getWindow().setAttributes(lp);

        // Empties the container so that only adapter rows end up in it.
        items.removeAllViews();

        // A logo URL takes priority over a drawable. With neither, the logo view is removed from
        // the layout.
        if (!TextUtils.isEmpty(mBuilder.logoUrl))
        {
            logo.load(mBuilder.logoUrl);
        }
        else if (mBuilder.logoDrawable != null)
        {
            logo.setImageDrawable(mBuilder.logoDrawable);
        }
        else
        {
            logo.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBuilder.title))
        {
            title.setText(mBuilder.title);
        }
        else
        {
            title.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mBuilder.subtitle))
        {
            subtitle.setText(mBuilder.subtitle);
        }
        else
        {
            subtitle.setVisibility(View.GONE);
        }

        // With a null or empty list, no adapter is made and the container stays empty.
        if (mBuilder.items != null && mBuilder.items.size() > 0)
        {
            mAdapter = new InvitationTextAdapter();
            mAdapter.addAll(mBuilder.items);
            UniversalConverterFactory.create(mAdapter, items);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The bold StyleSpan is passed with the questions label only, so the rest of the note
        // stays regular. The single space keeps the two strings apart.
        builder.append(getContext().getString(R.string._questions_), new StyleSpan(Typeface.BOLD));
        builder.append(' ');
        builder.append(getContext().getString(R.string._inonecar_support_is_available_at_any_time));
        support.setText(builder);

        mBtnClose.setOnClickListener(view -> dismiss());
    }

    class InvitationTextAdapter extends ListBasedAdapter<CharSequence, InvitationTextAdapter.ViewHolder>
    {
        @Override
        protected ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ViewHolder(inflateView(parent, R.layout.home__invitation__item));
        }

        @Override
        protected void onBindViewHolder(@NonNull ViewHolder holder, CharSequence object, int position)
        {
            // Positions are zero-based, so the first row shows badge 1.
            holder.badge.setText(String.valueOf(position + 1));
            holder.text.setText(object);

        }

        class ViewHolder extends com.raizlabs.universaladapter.ViewHolder
        {
            @BindView(R.id.badge)
            TextView badge;
            @BindView(R.id.text)
            TextView text;

            public ViewHolder(View itemView)
            {
                super(itemView);
                ButterKnife.bind(this, itemView);
            }
        }
    }
}
