package eu.quatavan.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Null-safe Parcel writes and reads. Each value written by a write() overload is read back by the
 * matching read method, in the same order. Boxed values and dates carry a leading presence flag.
 */
public class ParcelableUtils {

    private static final byte NULL = 0;
    private static final byte PRESENT = 1;

    private ParcelableUtils() {
    }

    private static boolean writeFlag(Parcel dest, Object value) {
        dest.writeByte(value != null ? PRESENT : NULL);
        return value != null;
    }

    private static boolean readFlag(Parcel in) {
        return in.readByte() == PRESENT;
    }

    public static void write(Parcel dest, String value) {
        dest.writeString(value);
    }

    public static String readString(Parcel in) {
        return in.readString();
    }

    public static void write(Parcel dest, Integer value) {
        if (writeFlag(dest, value)) {
            dest.writeInt(value);
        }
    }

    public static Integer readInteger(Parcel in) {
        return readFlag(in) ? in.readInt() : null;
    }

    public static void write(Parcel dest, Float value) {
        if (writeFlag(dest, value)) {
            dest.writeFloat(value);
        }
    }

    public static Float readFloat(Parcel in) {
        return readFlag(in) ? in.readFloat() : null;
    }

    public static void write(Parcel dest, Boolean value) {
        if (writeFlag(dest, value)) {
            dest.writeByte(value ? PRESENT : NULL);
        }
    }

    public static Boolean readBoolean(Parcel in) {
        return readFlag(in) ? in.readByte() == PRESENT : null;
    }

    /**
     * Written as the constant's name.
     */
    public static void write(Parcel dest, Enum<?> value) {
        dest.writeString(value != null ? value.name() : null);
    }

    public static <E extends Enum<E>> E readEnum(Parcel in, Class<E> enumClass) {
        String name = in.readString();
        return name != null ? Enum.valueOf(enumClass, name) : null;
    }

    /**
     * Written as its milliseconds; the subclass is not kept, see readDate(Parcel, Class).
     */
    public static void write(Parcel dest, Date value) {
        if (writeFlag(dest, value)) {
            dest.writeLong(value.getTime());
        }
    }

    public static Date readDate(Parcel in) {
        return readDate(in, Date.class);
    }

    /**
     * Reads the date back as dateClass, which needs a public constructor taking the
     * milliseconds, as Date and rest.gson.Time have.
     */
    public static <T extends Date> T readDate(Parcel in, Class<T> dateClass) {
        if (!readFlag(in)) {
            return null;
        }
        long time = in.readLong();
        try {
            return dateClass.getConstructor(long.class).newInstance(time);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + dateClass.getName() + " from milliseconds", e);
        }
    }

    public static void write(Parcel dest, Parcelable value, int flags) {
        dest.writeParcelable(value, flags);
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, ClassLoader loader) {
        return in.readParcelable(loader);
    }

    /**
     * A null list stays null; items are written with their class, so loader must know them.
     */
    public static void write(Parcel dest, List<? extends Parcelable> value, int flags) {
        if (writeFlag(dest, value)) {
            dest.writeInt(value.size());
            for (Parcelable item : value) {
                dest.writeParcelable(item, flags);
            }
        }
    }

    public static <T extends Parcelable> List<T> readParcelableList(Parcel in, ClassLoader loader) {
        if (!readFlag(in)) {
            return null;
        }
        int size = in.readInt();
        List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            T item = in.readParcelable(loader);
            list.add(item);
        }
        return list;
    }
}
