/*
 * Checks the notification store that feeds the menu badge and the notification list. The
 * notification helper builds server Notification objects, item wraps them in initialized
 * NotificationItems, and ids turns a result into its id order for comparison. The first test goes
 * through the NotificationsManager singleton: merging, sorting, dropping unknown types, marking
 * read and clearing. The other two use a fresh NotificationStorage to check that each list type
 * has its own validity and expiry, and that every change reports the unread count to the
 * registered listeners.
 */
package eu.quatavan.model.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.quatavan.rest.gson.TimestampDate;
import eu.quatavan.rest.model.notification.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The notifications the menu badge counts and the notification list shows. */
@RunWith(RobolectricTestRunner.class)
public class NotificationStorageTest {

    /**
     * Builds a server notification whose textType is the type name; the tests pass unknown names
     * and enum names in different letter cases to this same field.
     */
    private static Notification notification(int id, String typeId, boolean unread, int priority, long time) {
        Notification notification = new Notification();
        notification.id = id;
        notification.textType = typeId;
        notification.unread = unread;
        notification.priority = priority;
        notification.time = new TimestampDate(time);
        return notification;
    }

    private static NotificationItem item(int id, NotificationType type, boolean unread) {
        // Every item gets priority 0 and time 1000, so in these tests no order comes from priority
        // or time, and initialize() runs before the item is merged.
        return new NotificationItem(notification(id, type.name(), unread, 0, 1000)).initialize();
    }

    /**
     * Reduces a list to its ids in order, so asserts compare both membership and sorting.
     */
    private static List<Integer> ids(List<? extends NotificationStorage.UnreadReadAllStorageElement> items) {
        List<Integer> ids = new ArrayList<>();
        for (NotificationStorage.UnreadReadAllStorageElement item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Test
    public void serverNotificationsReachTheBadgeAndTheList() {
        NotificationsManager manager = NotificationsManager.getInstance();
        List<Integer> badge = new ArrayList<>();
        // The callback records every unread count the manager reports, in order, so the badge list
        // is a history of counts.
        manager.addAmountCallback(badge::add);

        Notification reservation = notification(1, "reservation_set_accepted_v2_driver_entire", true, 1, 5000);
        reservation.textComponent = "{\"idReservation\":77,\"userType\":\"driver\"}";
        // The list is merged as UNREAD, but notification 4 is marked read; each item keeps its own
        // flag, and 4 still shows up in ALL and later in READ.
        manager.merge(Arrays.asList(
                reservation,
                notification(2, "add_vehicle", true, 2, 3000),
                notification(3, "no_such_type", true, 9, 9000),
                notification(4, "COMMENT_SET", false, 1, 9000)), NotificationStorage.Type.UNREAD);

        // the unknown type is dropped; higher priority first, then newer first
        assertEquals(Arrays.asList(2), badge);
        // Trace: 3 has an unknown type and is dropped; 2 has priority 2 and comes first; 4 and 1
        // both have priority 1, and 4 (time 9000) is newer than 1 (5000). The unread ones are 2
        // and 1, so the badge got 2.
        assertEquals(Arrays.asList(2, 4, 1), ids(manager.get(NotificationStorage.Type.ALL)));
        assertEquals(Arrays.asList(2, 1), ids(manager.get(NotificationStorage.Type.UNREAD)));
        // Index 1 of UNREAD (order 2, 1) is the reservation, whose JSON textComponent is parsed
        // into a ReservationComponent holding idReservation 77.
        NotificationItem first = manager.get(NotificationStorage.Type.UNREAD).get(1);
        assertEquals(NotificationType.RESERVATION_SET_ACCEPTED_V2_DRIVER_ENTIRE, first.getType());
        assertEquals(77, ((NotificationType.ReservationComponent) first.getComponent()).idReservation);
        // Only UNREAD was merged, so only that list type counts as fetched; ALL stays invalid even
        // though it holds items.
        assertTrue(manager.isValid(NotificationStorage.Type.UNREAD));
        assertFalse(manager.isValid(NotificationStorage.Type.ALL));

        // setRead returns how many notifications it changed: 1 for id 1 and 0 for the unknown id
        // 99, and only the real change added a count (1) to the badge.
        assertEquals(1, manager.setRead(1));
        assertEquals(0, manager.setRead(99));
        assertEquals(Arrays.asList(2, 1), badge);
        // READ now holds 4 and 1, both priority 1, with the newer 4 first.
        assertEquals(Arrays.asList(4, 1), ids(manager.get(NotificationStorage.Type.READ)));

        // logout
        manager.clear();
        // Clearing reports 0 to the badge, empties the store and invalidates UNREAD again.
        assertEquals(Arrays.asList(2, 1, 0), badge);
        assertTrue(manager.get(NotificationStorage.Type.ALL).isEmpty());
        assertFalse(manager.isValid(NotificationStorage.Type.UNREAD));
    }

    @Test
    public void eachListTypeStaysValidUntilItExpires() throws Exception {
        NotificationStorage<NotificationItem> storage = new NotificationStorage<>();
        for (NotificationStorage.Type type : NotificationStorage.Type.values()) {
            // A new storage has fetched nothing, so every type starts invalid.
            assertFalse(storage.isValid(type));
        }

        // Merging an empty list still marks that type valid.
        storage.merge(new ArrayList<>(), NotificationStorage.Type.READ);
        storage.merge(new ArrayList<>(), NotificationStorage.Type.ALL);
        assertTrue(storage.isValid(NotificationStorage.Type.READ));
        assertTrue(storage.isValid(NotificationStorage.Type.ALL));
        assertFalse(storage.isValid(NotificationStorage.Type.UNREAD));

        // Expiring one type leaves the others valid.
        storage.setExpired(NotificationStorage.Type.READ);
        assertFalse(storage.isValid(NotificationStorage.Type.READ));
        assertTrue(storage.isValid(NotificationStorage.Type.ALL));

        storage.setExpirationTime(2000);
        storage.merge(new ArrayList<>(), NotificationStorage.Type.UNREAD);
        assertTrue(storage.isValid(NotificationStorage.Type.UNREAD));
        // The sleep of 2100 ms outlasts the expiration time of 2000 set just before, so UNREAD
        // must turn invalid without any further call.
        Thread.sleep(2100);
        assertFalse(storage.isValid(NotificationStorage.Type.UNREAD));
    }

    @Test
    public void everyChangeTellsTheListenersTheUnreadCount() {
        NotificationStorage<NotificationItem> storage = new NotificationStorage<>();
        List<Integer> amounts = new ArrayList<>();
        NotificationStorage.OnAmountListener listener = amounts::add;
        storage.addAmountChangeCallback(listener);
        // The same listener is added twice, yet each change appears once in amounts, so a
        // duplicate registration does not double the reports.
        storage.addAmountChangeCallback(listener);

        storage.merge(Arrays.asList(item(1, NotificationType.ADD_VEHICLE, true),
                item(2, NotificationType.VERIFY_EMAIL, true),
                item(3, NotificationType.ADD_VEHICLE, true),
                item(4, NotificationType.ADD_PHOTO, false),
                item(5, NotificationType.ADD_VEHICLE, false),
                item(6, NotificationType.FILL_PROFILE, true)), NotificationStorage.Type.ALL);
        // a later list replaces the notification with the same id
        storage.merge(Arrays.asList(item(6, NotificationType.FILL_PROFILE, false)), NotificationStorage.Type.READ);
        assertEquals(Arrays.asList(1, 2, 3), ids(storage.get(NotificationStorage.Type.UNREAD)));
        assertEquals(Arrays.asList(4, 5, 6), ids(storage.get(NotificationStorage.Type.READ)));

        // Removes every ADD_VEHICLE item (1, 3 and 5), whatever its read state.
        storage.removeByType(NotificationType.ADD_VEHICLE);
        assertEquals(Arrays.asList(2, 4, 6), ids(storage.get(NotificationStorage.Type.ALL)));
        storage.removeById(2);
        assertNull(storage.getById(2));
        storage.removeById(42);
        storage.removeAll();
        assertTrue(storage.get(NotificationStorage.Type.ALL).isEmpty());
        // Trace: 4 unread after the first merge, 3 after the replacement, 1 after the type removal
        // (only 2 is left unread), then 0 after removing id 2. Removing the absent id 42 and
        // removeAll each still report 0, so every call reports a count, even when it is unchanged.
        assertEquals(Arrays.asList(4, 3, 1, 0, 0, 0), amounts);

        storage.removeAmountChangeCallback(listener);
        storage.merge(Arrays.asList(item(7, NotificationType.ADD_PHOTO, true)), NotificationStorage.Type.UNREAD);
        // One removal drops the listener that was added twice: the last merge adds nothing to
        // amounts.
        assertEquals(6, amounts.size());
    }
}
