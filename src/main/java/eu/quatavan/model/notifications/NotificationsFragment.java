package eu.quatavan.model.notifications;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;

import eu.quatavan.R;
import eu.quatavan.base.BaseListFragment;
import eu.quatavan.model.UnreadReadAllStorage;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.util.DisplayHelper;
import eu.quatavan.util.ViewHelper;

import java.util.List;

/**
 * Shows the top-priority unread notifications and reloads them whenever the manager reports a data
 * change.
 */
public class NotificationsFragment extends BaseListFragment implements AdapterView.OnItemClickListener, UnreadReadAllStorage.OnDataChangedListener {
    private AlertsListAdapter mAdapter;
    private NotificationsManager mManager = NotificationsManager.getInstance();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.notifications__fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, before onResume, so load() and the callbacks always find it
        // set.
        mAdapter = new AlertsListAdapter(getActivity());

        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering in onResume and removing in onPause means changes are only delivered while
        // the fragment is visible. Each resume reloads the list to catch up on anything missed.
        mManager.addNotificationsCallback(this);
        load();
    }

    @Override
    public void onPause() {
        super.onPause();

        mManager.removeNotificationsCallback(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
    }

    @Override
    public void onDataChanged() {
        load();
    }

    private void load() {
        final NotificationsManager.OnNotificationsResponse callback = new NotificationsManager.OnNotificationsResponse() {
            @Override
            public void onResponse(final List<NotificationItem> headers) {
                // The response can arrive after the fragment is detached. Touching the adapter or
                // getView() then would act on a dead view.
                if (!isAdded()) {
                    return;
                }

                // Notification is suspended during the bulk refill so the list redraws once, not
                // once per item.
                mAdapter.setNotifyOnChange(false);
                mAdapter.clear();

                for (NotificationItem notif : headers) {
                    mAdapter.add(notif);
                }

                mAdapter.setNotifyOnChange(true);
                mAdapter.notifyDataSetChanged();

                // Extra space at the bottom of the Alerts view
                if (mAdapter.getCount() > 0) {
                    ViewHelper.setViewMargin(getView(), null, null, null, DisplayHelper.dip(15));
                } else {
                    ViewHelper.setViewMargin(getView(), null, null, null, 0);
                }
            }
        };

        // Clears the list right away so stale items vanish. When no one is logged in it stays
        // empty and no request is made.
        mAdapter.clear();
        if (OtoSession.getInstance().isLogged()) {
            mManager.getNotificationsTopPriority(callback, UnreadReadAllStorage.Type.UNREAD);
        }
    }


    public class AlertsListAdapter extends ArrayAdapter<NotificationItem> {
        public AlertsListAdapter(final Context context) {
            // Resource 0 is never used, because getView inflates its own row layout.
            super(context, 0);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View rowView = convertView;

            // Rows are recycled. The ViewHolder is built only on first inflation, and every field
            // below must be reset on each bind.
            if (rowView == null) {
                rowView = LayoutInflater.from(getContext())
                                        .inflate(R.layout.notifications__item, parent, false);

                final ViewHolder vh = new ViewHolder();
                vh.parent = (ViewGroup) rowView.findViewById(R.id.notification_item_parent);
                vh.icon = (ImageView) rowView.findViewById(R.id.menuItem_icon);
                vh.title = (TextView) rowView.findViewById(R.id.alert);
                vh.btnPrimary = (Button) rowView.findViewById(R.id.btnPrimary);
                vh.btnSecondary = (Button) rowView.findViewById(R.id.btnSecondary);

                rowView.setTag(vh);
            }

            final ViewHolder vh = (ViewHolder) rowView.getTag();
            final NotificationItem notif = getItem(position);

            final IconDrawable id = new IconDrawable(getActivity(), Iconify.IconValue.fa_bell_o).color(0xFFFFFF);
            vh.icon.setImageDrawable(id);
            vh.title.setText(notif.content);
            vh.btnPrimary.setVisibility(notif.isPrimaryEnabled() ? View.VISIBLE : View.GONE);
            vh.btnPrimary.setText(notif.getPrimaryText());
            // The item is the click handler and picks its link from the button id, so both buttons
            // share one listener.
            vh.btnPrimary.setOnClickListener(notif);
            vh.btnSecondary.setVisibility(notif.isSecondaryEnabled() ? View.VISIBLE : View.GONE);
            vh.btnSecondary.setText(notif.getSecondaryText());
            vh.btnSecondary.setOnClickListener(notif);

            // A row recycled after its CLOSE action ran would still be disabled, so it is
            // re-enabled for the new item.
            ViewHelper.enableHierarchy(vh.parent);

            // A 10dp gap right of the primary button appears only when both buttons are visible.
            final boolean setMargin = notif.isPrimaryEnabled() && notif.isSecondaryEnabled();
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vh.btnPrimary.getLayoutParams();
            lp.setMargins(0, 0, setMargin ? DisplayHelper.dip(10) : 0, 0);

            // Fade and unfold the row from its top edge
            if (vh.useAnimation) {
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(
                        ObjectAnimator.ofFloat(rowView, "pivotY", -(rowView.getHeight() / 2), -(rowView.getHeight() / 2)),
                        ObjectAnimator.ofFloat(rowView, "scaleY", 0, 1),
                        ObjectAnimator.ofFloat(rowView, "alpha", 0, 1)
                );
                set.setDuration(200).start();

                // The pivot is put back to the top edge through AnimatorProxy, which also covers
                // pre-Honeycomb devices without native view properties.
                AnimatorProxy.wrap(rowView).setPivotY(0f);
            }

            return rowView;
        }

        class ViewHolder {
            public boolean useAnimation = true;
            public ViewGroup parent;
            public ImageView icon;
            public TextView title;
            public Button btnPrimary;
            public Button btnSecondary;
        }
    }
}
