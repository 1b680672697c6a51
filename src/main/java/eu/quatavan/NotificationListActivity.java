package eu.quatavan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;

import eu.quatavan.base.Base;
import eu.quatavan.base.BaseActionBarActivity;
import eu.quatavan.model.notification.NotificationItem;
import eu.quatavan.model.notification.NotificationStorage;
import eu.quatavan.model.notification.NotificationType;
import eu.quatavan.model.notification.NotificationsManager;
import eu.quatavan.model.profile.ProfileHomeFragment;
import eu.quatavan.model.rating.RatingGiveFragment;
import eu.quatavan.model.ride.RideDetailsReservationFragment;
import eu.quatavan.model.session.OtoSession;
import eu.quatavan.rest.model.notification.Notification;
import eu.quatavan.util.DateUtils;

/**
 * The user's notifications from NotificationsManager, in its order, unread ones highlighted. A tap
 * marks a notification read, its link buttons run the link's action, a long tap removes it and the
 * menu removes them all. The list reloads whenever the stored notifications change.
 */
public class NotificationListActivity extends BaseActionBarActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final int MENU_REMOVE_ALL = Menu.FIRST;

    private final NotificationsManager mManager = NotificationsManager.getInstance();
    private NotificationListAdapter mAdapter;

    NotificationStorage.OnAmountListener mAmountListener = amount -> load();

    @Override
    protected int getContentLayoutResId() {
        return R.layout.notification_list__activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new NotificationListAdapter(this);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mManager.addAmountCallback(mAmountListener);
        load();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mManager.removeAmountCallback(mAmountListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REMOVE_ALL, Menu.NONE, R.string.notifications_remove_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REMOVE_ALL) {
            mManager.removeAll(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        if (OtoSession.getInstance().isLogged()) {
            mManager.getNotifications(NotificationStorage.Type.ALL, items -> {
                mAdapter.setNotifyOnChange(false);
                mAdapter.clear();
                mAdapter.addAll(items);
                mAdapter.notifyDataSetChanged();
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        markAsRead(mAdapter.getItem(position));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationItem item = mAdapter.getItem(position);
        mManager.remove(item.id, item.hash, null);
        return true;
    }

    private void markAsRead(NotificationItem item) {
        if (item.unread) {
            mManager.markAsRead(item.id, item.hash, null);
        }
    }

    /**
     * Runs what the link of a notification's button stands for, then marks the notification read.
     */
    void onLinkClick(View button, NotificationItem item, Notification.NotificationLink link) {
        NotificationType.NotificationComponent component = item.getComponent();
        Intent intent;
        switch (link.type) {
            case CLOSE:
                mManager.remove(item.id, item.hash, null);
                return;
            case REDIRECT:
                if (component instanceof NotificationType.ReservationComponent) {
                    intent = new Intent(this, ReservationDetailsActivity.class);
                    intent.putExtra(RideDetailsReservationFragment.KEY_RESERVATION_ID,
                            ((NotificationType.ReservationComponent) component).idReservation);
                    Base.startActivity(this, intent);
                } else if (component instanceof NotificationType.RatingComponent) {
                    NotificationType.RatingComponent rating = (NotificationType.RatingComponent) component;
                    intent = new Intent(this, RatingGiveActivity.class);
                    intent.putExtra(RatingGiveFragment.KEY_RESERVATION_ID, rating.idReservation);
                    intent.putExtra(RatingGiveFragment.KEY_HASH, rating.key);
                    Base.startActivity(this, intent);
                }
                break;
            case CONDITION:
                intent = new Intent(this, ProfileActivity.class);
                if (item.getType() == NotificationType.ADD_PHOTO) {
                    intent.putExtra(ProfileHomeFragment.KEY_START_PHOTO_DIALOG, true);
                } else if (item.getType() == NotificationType.ADD_VEHICLE) {
                    intent.putExtra(ProfileHomeFragment.KEY_START_CAR_FRAGMENT, true);
                } else if (item.getType() == NotificationType.FILL_PROFILE) {
                    intent.putExtra(ProfileHomeFragment.KEY_START_USER_FRAGMENT, true);
                }
                Base.startActivity(this, intent);
                break;
            case CONDITION_VER_EMAIL:
                mManager.sendVerifyEmail(button);
                break;
            case CONDITION_NO_VEHICLE:
                mManager.markNoVehicle(button);
                break;
            default:
                break;
        }
        markAsRead(item);
    }

    class NotificationListAdapter extends ArrayAdapter<NotificationItem> {

        NotificationListAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(R.layout.notification_list__item, parent, false);

                ViewHolder vh = new ViewHolder();
                vh.icon = (ImageView) v.findViewById(R.id.notification_item_icon);
                vh.title = (TextView) v.findViewById(R.id.notification_item_title);
                vh.content = (TextView) v.findViewById(R.id.notification_item_content);
                vh.time = (TextView) v.findViewById(R.id.notification_item_time);
                vh.btnPrimary = (Button) v.findViewById(R.id.notification_item_btn_primary);
                vh.btnSecondary = (Button) v.findViewById(R.id.notification_item_btn_secondary);
                v.setTag(vh);
            }

            ViewHolder vh = (ViewHolder) v.getTag();
            NotificationItem item = getItem(position);

            vh.icon.setImageDrawable(new IconDrawable(getContext(), item.getType().getIcon())
                    .colorRes(R.color.text_muted)
                    .sizeDp(30));
            vh.title.setText(item.title);
            vh.content.setText(item.content);
            vh.time.setText(DateUtils.getRelativeDateTimeString(item.time.getTime(), true));
            bindLink(vh.btnPrimary, item, 0);
            bindLink(vh.btnSecondary, item, 1);
            v.setBackgroundColor(Base.getColor(item.unread ? R.color.item_bckgnd_unread : R.color.item_bckgnd));

            return v;
        }

        /**
         * The primary button shows links[0] and the secondary links[1]; a missing link hides it.
         */
        private void bindLink(Button button, NotificationItem item, int index) {
            if (item.links != null && item.links.size() > index) {
                Notification.NotificationLink link = item.links.get(index);
                button.setText(link.text);
                button.setOnClickListener(v -> onLinkClick(v, item, link));
                button.setVisibility(View.VISIBLE);
            } else {
                button.setOnClickListener(null);
                button.setVisibility(View.GONE);
            }
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
            TextView content;
            TextView time;
            Button btnPrimary;
            Button btnSecondary;
        }
    }
}
