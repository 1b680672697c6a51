/*
 * Wraps a server notification for display and handles clicks on its buttons. The constructor
 * copies the notification's field values by reflection. The type and the component parsed from the
 * component JSON are resolved lazily and cached. A click picks the link for the pressed button and
 * runs the action named by the link's type. It then either marks the notification read through
 * NotificationsManager, or clears it by id.
 */
package eu.quatavan.model.notifications;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import eu.quatavan.ConversationActivity;
import eu.quatavan.ProfileActivity;
import eu.quatavan.R;
import eu.quatavan.VerifyPhoneActivity;
import eu.quatavan.base.Base;
import eu.quatavan.model.UnreadReadAllStorage;
import eu.quatavan.model.notifications.api.Notifications;
import eu.quatavan.model.profile.ProfileHomeFragment;
import eu.quatavan.lib.reflection.ReflectionCopier;
import eu.quatavan.util.ViewHelper;

public class NotificationItem extends Notifications.Notification implements View.OnClickListener, UnreadReadAllStorage.UnreadReadAllStorageElement
{

    private static final long serialVersionUID = -8438972339762041925L;

    /**
     * These fields cache the results of getType and getComponent and stay null until first
     * requested.
     */
    private NotificationType mType;
    private NotificationType.NotificationComponent mComponent;

    @Override
    public void onClick(View v)
    {
        final Notifications.NotificationLink link = getLinkForView(v);
        NotificationType.NotificationComponent component = getComponent();
        NotificationType type = getType();
        switch (link.type) {
            case CLOSE:
                // CLOSE finds the enclosing notification_item_parent view and disables its whole
                // hierarchy rather than removing it.
                final View parent = ViewHelper.closest(R.id.notification_item_parent, v);
                if (parent != null) {
                    ViewHelper.disableHierarchy((ViewGroup) parent);
                }
                break;
            case REDIRECT:
                // REDIRECT acts only for reservation components, opening the conversation screen
                // for that reservation id.
                if (component instanceof NotificationType.ReservationComponent) {
                    NotificationType.ReservationComponent resComponent = (NotificationType.ReservationComponent) component;
                    Intent i = new Intent(v.getContext(), ConversationActivity.class);
                    i.putExtra("eu.quatavan.ConversationFragment.BUNDLE_KEY_RESERVATION_ID", resComponent.idReservation);
                    Base.startActivity(v.getContext(), i);
                }
                break;
            case EXTEND:
                if (component instanceof NotificationType.RouteExtendComponent) {
                    NotificationType.RouteExtendComponent routeExtendComponent = (NotificationType.RouteExtendComponent) component;
                    Toast.makeText(v.getContext(), "extend: idRoute=" + routeExtendComponent.idRoute, Toast.LENGTH_SHORT).show();
                }
                break;
            case CONDITION:
                // CONDITION picks the screen from the notification type. It is either phone
                // verification, or the profile screen with an extra naming the dialog or fragment
                // to open first.
                if (type == NotificationType.VERIFY_PHONE) {
                    Intent i = new Intent(v.getContext(), VerifyPhoneActivity.class);
                    Base.startActivity(v.getContext(), i);
                } else if (type == NotificationType.ADD_PHOTO) {
                    final Intent i = new Intent(v.getContext(), ProfileActivity.class);
                    i.putExtra(ProfileHomeFragment.KEY_START_PHOTO_DIALOG, true);
                    Base.startActivity(v.getContext(), i);
                } else if (type == NotificationType.ADD_VEHICLE) {
                    Intent i = new Intent(v.getContext(), ProfileActivity.class);
                    i.putExtra(ProfileHomeFragment.KEY_START_CAR_FRAGMENT, true);
                    Base.startActivity(v.getContext(), i);
                } else if (type == NotificationType.FILL_PROFILE) {
                    Intent i = new Intent(v.getContext(), ProfileActivity.class);
                    i.putExtra(ProfileHomeFragment.KEY_START_USER_FRAGMENT, true);
                    Base.startActivity(v.getContext(), i);
                }
                break;
            case CONDITION_VER_EMAIL:
                NotificationsManager.getInstance().sendVerifyEmail(v.getContext());
                break;
            case CONDITION_NO_VEHICLE:
                NotificationsManager.getInstance().markNoVehicle();
                break;
        }

        // After any action, a positive id that is still unread is marked read, with its hash. Any
        // other item is removed from the manager by id.
        if (id > 0 && unread) {
            NotificationsManager.getInstance().markAsRead(id, hash, null);
        } else {
            NotificationsManager.getInstance().clearById(id);
        }
    }

    // Instances methods
    public NotificationItem(Notifications.Notification notif)
    {
        // Field values come from notif by reflection, so no per-field copy code is needed here.
        ReflectionCopier.factory(this, notif)
                        .copy();
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public boolean isRead()
    {
        return unread;
    }

    public NotificationItem initialize()
    {
        return this;
    }

    public boolean isValid()
    {
        return NotificationType.isValid(textType);
    }

    public NotificationType getType()
    {
        // Re-parses on every call while textType matches no constant, because a null result is not
        // cached.
        if (mType == null) {
            mType = NotificationType.fromString(textType);
        }
        return mType;
    }

    public NotificationType.NotificationComponent getComponent()
    {
        if (mComponent == null) {
            // Throws UnsupportedOperationException when textType names no known type. If a known
            // type's JSON yields null, that null is not cached and is parsed again on the next
            // call.
            if (getType() != null) {
                mComponent = getType().parseComponent(textComponent);
            } else {
                throw new UnsupportedOperationException("Type unsupported");
            }
        }
        return mComponent;
    }

    public boolean isPrimaryEnabled()
    {
        // The primary button needs at least one link and the secondary at least two. For example,
        // with one link only the primary is enabled and getSecondaryText returns "".
        return links.size() > 0;
    }

    public boolean isSecondaryEnabled()
    {
        return links.size() > 1;
    }

    public String getPrimaryText()
    {
        return links.size() > 0 ? links.get(0).text : "";
    }

    public String getSecondaryText()
    {
        return links.size() > 1 ? links.get(1).text : "";
    }

    private Notifications.NotificationLink getLinkForView(View v)
    {
        Notifications.NotificationLink link = null;
        // Any other view, or a button with no matching link, gets null.
        switch (v.getId()) {
            case R.id.btnPrimary:
                if (links.size() > 0) {
                    link = links.get(0);
                }
                break;
            case R.id.btnSecondary:
                if (links.size() > 1) {
                    link = links.get(1);
                }
                break;
        }
        return link;
    }
}
