package gallenex.zdek.util;

/**
 * The base class for entries of doubly-linked lists.
 *
 * <p>It has a pointer to the next and previous-element.
 */
public class DoublyLinkedEntry {
  /**
   * An entry holds a single pair of links, so it can be in one list at a time.
   */
  DoublyLinkedEntry mPrevious;
  DoublyLinkedEntry mNext;

  public DoublyLinkedEntry getNext() {
    return mNext;
  }

  public DoublyLinkedEntry getPrevious() {
    return mPrevious;
  }
}
