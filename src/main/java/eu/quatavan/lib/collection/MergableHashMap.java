package eu.quatavan.lib.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HashMap that only adds items based on idHash. Only adds an object if it's of a new id, or if existing the
 * same object v2.
 *
 * @param <T> stored item type
 */
public class MergableHashMap<T extends MergableStorage.Item> extends
    HashMap<String, T> implements MergableStorage<T> {

  @Override
  public boolean add(T item) {
    // Entries are keyed by idHash, so lookup and replacement are hash operations.
    String idHash = item.getIdHash();
    T itemExists = this.get(idHash);
    if (itemExists == null) {
      this.put(idHash, item);
      return true;
    } else if (!itemExists.getContentHash().equals(item.getContentHash())) {
      //Content has changed
      this.put(idHash, item);
      return true;
    }
    return false;
  }

  @Override
  public boolean addAll(Collection<? extends T> c) {
    boolean ret = false;
    Object[] arr = c.toArray();
    for (int i = 0; i < c.size(); i++) {
      ret |= add((T) arr[i]);
    }
    return ret;
  }

  @Override
  public boolean contains(T item) {
    // Matches by value equality across all entries, not by idHash lookup.
    return containsValue(item);
  }

  @Override
  public T get(String idHash) {
    return super.get(idHash);
  }

  @Override
  public List<T> asList() {
    // Returns a new list. Its order follows HashMap iteration, not insertion order.
    List<T> ret = new ArrayList<>();
    for (Map.Entry<String, T> e : entrySet()) {
      ret.add(e.getValue());
    }
    return ret;
  }

}
