package eu.quatavan.model.notification;

import eu.quatavan.lib.reflection.ReflectionCopier;
import eu.quatavan.rest.model.notification.Notification;

/**
 * A notification as the app keeps it: the server's fields, plus its NotificationType and parsed
 * component, which initialize() resolves once from typeId and the component JSON.
 */
public class NotificationItem extends Notification implements NotificationStorage.UnreadReadAllStorageElement {

    private NotificationType mType;
    private NotificationType.NotificationComponent mComponent;

    public NotificationItem(Notification notification) {
        ReflectionCopier.factory(this, notification).copy();
    }

    /**
     * Only notifications of a type the app knows are kept.
     */
    public boolean isValid() {
        return NotificationType.isValid(textType);
    }

    public NotificationItem initialize() {
        mType = NotificationType.fromString(textType);
        mComponent = mType != null ? mType.parseComponent(textComponent) : null;
        return this;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isRead() {
        return !unread;
    }

    @Override
    public NotificationType getType() {
        return mType;
    }

    /**
     * Null for a type without a component, or when the component JSON does not parse.
     */
    public NotificationType.NotificationComponent getComponent() {
        return mComponent;
    }
}
