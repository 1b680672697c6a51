package eu.quatavan.lib.collection;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A SparseArray that can be iterated, and so streamed, over its values in key order.
 */
public class IterableSparseArray<E> extends SparseArray<E> implements Iterable<E> {

    @Override
    public java.util.Iterator<E> iterator() {
        return new Iterator<>(this);
    }

    /**
     * The values of any SparseArray, in key order.
     */
    public static <E> List<E> asList(SparseArray<E> array) {
        List<E> list = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            list.add(array.valueAt(i));
        }
        return list;
    }

    /**
     * Walks the values of any SparseArray by index, in key order.
     */
    public static class Iterator<E> implements java.util.Iterator<E> {

        private final SparseArray<E> mArray;
        private int mIndex;

        public Iterator(SparseArray<E> array) {
            mArray = array;
        }

        @Override
        public boolean hasNext() {
            return mIndex < mArray.size();
        }

        @Override
        public E next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mArray.valueAt(mIndex++);
        }
    }
}
