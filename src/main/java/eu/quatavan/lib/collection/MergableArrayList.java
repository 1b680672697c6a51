package eu.quatavan.lib.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * ArrayList that only adds items based on idHash. Only adds an object if it's of a new id, or if existing the
 * same object v2.
 * <p>
 * Generically implemented in such a way that it can be substituted as an ArrayList in existing code without
 * requiring additional modification.
 *
 * @param <T> stored item type
 */
public class MergableArrayList<T extends MergableStorage.Item> extends ArrayList<T> implements MergableStorage<T> {

    @Override
    public boolean add(T item) {
        // Linear scan by idHash, so each add costs O(size). A null result means this id is new.
        T itemExists = get(item.getIdHash());
        if (itemExists == null) {
            return super.add(item);
        } else {
            // Same id with different content replaces the stored item at its current index,
            // keeping list order. Same content leaves the list unchanged and returns false.
            if (!itemExists.getContentHash().equals(item.getContentHash())) {
                set(indexOf(itemExists), item);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // True if at least one item was appended or replaced.
        boolean ret = false;
        Object[] arr = c.toArray();
        for (int i = 0; i < c.size(); i++) {
            ret |= add((T) arr[i]);
        }
        return ret;
    }

    @Override
    public boolean contains(T item) {
        return get(item.getIdHash()) != null;
    }

    @Override
    public T get(String idHash) {
        // Returns the first item with this idHash, or null if none matches.
        for (int i = 0; i < size(); i++) {
            if (get(i).getIdHash().equals(idHash)) {
                return get(i);
            }
        }
        return null;
    }

    @Override
    public void add(int index, T element) {
        // Positional inserts are rejected because they would skip the idHash check in add(T).
        throw new RuntimeException("Not supported");
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c) {
        throw new RuntimeException("Not supported");
    }

    @Override
    public boolean contains(Object o) {
        try {
            // The cast is checked against Item, so a non-Item argument throws instead of returning
            // false.
            return contains((T) o);
        } catch (ClassCastException e) {
            throw new ClassCastException("Wrong object type");
        }
    }

    @Override
    public List<T> asList() {
        // Returns this list itself, so changes made through it change the storage.
        return this;
    }
}
