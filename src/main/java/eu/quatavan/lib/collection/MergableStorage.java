package eu.quatavan.lib.collection;

import java.util.Collection;
import java.util.List;

/**
 * General interface for storing merge-able storage objects.
 * <p>
 * Objects are merged based on their content hash: objects of similar id have content that is preferred.
 *
 * @param <T> stored item type
 */
public interface MergableStorage<T extends MergableStorage.Item> {

  /**
   * True when the item was stored or replaced. False when an item with equal id and content is
   * already present.
   */
  boolean add(T item);

  boolean addAll(Collection<? extends T> c);

  boolean contains(T item);

  T get(String idHash);

  List<T> asList();

  /**
   * Equal getIdHash means the same item. A different getContentHash marks a newer version that
   * replaces it.
   */
  interface Item {

    String getIdHash();

    String getContentHash();

  }

}
