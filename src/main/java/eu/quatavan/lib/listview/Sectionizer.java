package eu.quatavan.lib.listview;

/**
 * Simple sectionizer to extract the current section name/letter for an item
 * @param <T> item from your list adapter. can be null
 */
public interface Sectionizer<T> {
  /**
   * Items that return the same title are grouped into one section.
   */
  String getSectionTitleForItem(T item);
}
