/*
 * Stores reservations in an Android SparseArray and answers ReservationStorage queries with
 * annimon Stream pipelines over its values. Stream.of walks the values through iterator(). Each
 * ReservationStorage query orders its matches with NewestComparator, which compares each
 * reservation's date, earliest first. When a date is null, it uses the first coming day set in the
 * days bitmask instead.
 */
package eu.quatavan.lib.reservation;

import android.util.SparseArray;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import eu.quatavan.lib.collection.IterableSparseArray;
import eu.quatavan.rest.model.common.Role;
import eu.quatavan.rest.model.reservation.Reservation;
import eu.quatavan.util.DateUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReservationSparseArray<T extends Reservation>
        extends SparseArray<T>
        implements ReservationStorage<T> {

    public static class TopPriorityComparator<T extends Reservation> implements Comparator<T> {

        private NewestComparator<T> newestComparator = new NewestComparator<>();

        @Override
        public int compare(T lhs, T rhs) {
             // The arguments are swapped, so the status with the higher enum ordinal sorts first.
             // Equal statuses fall back to the date order, earliest first.
             int ordinalDiff = rhs.status.compareTo(lhs.status);
             return ordinalDiff == 0 ? newestComparator.compare(lhs, rhs) : ordinalDiff;
        }
    }

    public static class NewestComparator<T extends Reservation> implements Comparator<T> {

        @Override
        public int compare(T lhs, T rhs) {
            // A null date falls back to the next day selected in days, so entries without a date
            // can still be placed on the same timeline.
            Date dateLhs = lhs.date != null ? lhs.date : firstDayByInt(lhs.days);
            Date dateRhs = rhs.date != null ? rhs.date : firstDayByInt(rhs.days);

            return dateLhs.compareTo(dateRhs);
        }

        private Date firstDayByInt(int days) {
            // The clone makes the day-by-day additions below act on a copy of the Calendar that
            // truncateToDate returns.
            Calendar dayCal = (Calendar) DateUtils.truncateToDate(new Date(), false).clone();
            // convert calendar day to bitmask position
            int dayBit = (dayCal.get(Calendar.DAY_OF_WEEK) + (0x7 - 0x2))%0x7;
            // When none of the low seven bits is set, today is returned. This also keeps the loop
            // below from running forever, since dayBit only ranges from 0 to 6.
            if ((days & 0x7F) == 0) {
                return dayCal.getTime();
            }
            // Advances one day at a time until that day's bit is set. The formula maps Monday to
            // bit 0 through Sunday to bit 6. Example: with mask 0b100 on a Monday, it steps to
            // Tuesday, then returns Wednesday.
            while (((1 << dayBit) & days) != (1 << dayBit)) {
                dayCal.add(Calendar.DAY_OF_YEAR, 1);
                dayBit = (dayCal.get(Calendar.DAY_OF_WEEK) + (0x7 - 0x2))%0x7;
            }
            return dayCal.getTime();
        }
    }

    /**
     * The highest-ordinal status wins, then the earliest date; returns null when empty.
     */
    public T getOneTopPriority() {
        return Stream.of(this)
                .sorted(new TopPriorityComparator<T>())
                .findFirst()
                .orElse(null);
    }

    @Override
    public T getOneByStatus(final Reservation.Status status) {
        return Stream.of(this)
                .filter(value -> value.status == status)
                .sorted(new NewestComparator<T>())
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<T> getAllByStatus(final Reservation.Status status) {
        return Stream.of(this)
                .filter(value -> value.status == status)
                .sorted(new NewestComparator<T>())
                .collect(Collectors.toList());
    }

    @Override
    public T getNewest() {
        return getNewest(null);
    }

    /**
     * Get newest reservation by status
     * @param filterStatus status, null for any
     * @return Newest reservation object, or null
     */
    @Override
    public T getNewest(Reservation.Status filterStatus) {
        Stream<T> stream = Stream.of(this);
        if (filterStatus != null) {
            stream = stream.filter(value -> value.status == filterStatus);
        }
        return stream
                .sorted(new NewestComparator<T>())
                .findFirst()
                .orElse(null);
    }

    @Override
    public List<T> getAllByRole(int userId, final Role role) {
        return Stream.of(this)
                .filter(value -> value.getRole(userId) == role)
                .sorted(new NewestComparator<T>())
                .collect(Collectors.toList());
    }

    @Override
    public Iterator<T> iterator() {
        return new IterableSparseArray.Iterator<>(this);
    }
}
