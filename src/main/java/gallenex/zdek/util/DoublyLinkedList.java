package gallenex.zdek.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A Doubly-linked list.
 *
 * <p>The Elements of the list have to inherit from DoublyLinkedEntry.
 */
public class DoublyLinkedList<T extends DoublyLinkedEntry> implements List<T> {
  /**
   * Links live in the entries themselves, so adding allocates nothing. mFirstEntry and mLastEntry
   * are both null exactly when the list is empty.
   */
  private int mSize = 0;
  private DoublyLinkedEntry mFirstEntry = null;
  private DoublyLinkedEntry mLastEntry = null;

  @Override
  public int size() {
    return mSize;
  }

  @Override
  public boolean isEmpty() {
    return mSize == 0;
  }

  @Override
  public boolean contains(Object o) {
    return indexOf(o) >= 0;
  }

  @Override
  public Iterator<T> iterator() {
    return new MyIterator<T>(this);
  }

  @Override
  public Object[] toArray() {
    Object[] out = new Object[mSize];
    int i = 0;
    // The array holds the entries themselves, in list order.
    for (DoublyLinkedEntry iter = mFirstEntry; iter != null; iter = iter.mNext)
      out[i++] = iter;
    return out;
  }

  @Override
  public <X> X[] toArray(X[] out) {
    // If the array is too short, a new one of the same component type is made. Otherwise every
    // slot past the last element is nulled.
    if (out.length < mSize) {

      out =
          (X[]) Array.newInstance(out.getClass().getComponentType(),
                                  mSize);
    } else {
      for (int k = mSize; k < out.length; k++)
        out[k] = null;
    }
    int i = 0;
    for (DoublyLinkedEntry iter = mFirstEntry; iter != null; iter = iter.mNext)
      out[i++] = (X) iter;

    return out;
  }

  @Override
  public boolean add(T entry) {
    addLast(entry);
    return true;
  }

  private void setSingleElement(T entry) {
    // The entry may still carry links from an earlier list, so both are reset here.
    assert (mSize == 0);
    mLastEntry = entry;
    mFirstEntry = entry;
    entry.mNext = null;
    entry.mPrevious = null;
    mSize = 1;
  }

  /**
   * Add at the end of the list.
   */
  public void addLast(T entry) {
    if (mLastEntry == null) {
      setSingleElement(entry);
    } else {
      mLastEntry.mNext = entry;
      entry.mPrevious = mLastEntry;
      entry.mNext = null;
      mLastEntry = entry;
      ++mSize;
    }
  }

  /**
   * Add at start of the list.
   */
  public void addFirst(T entry) {
    if (mFirstEntry == null) {
      setSingleElement(entry);
    } else {
      DoublyLinkedEntry old = mFirstEntry;
      mFirstEntry = entry;
      entry.mPrevious = null;
      entry.mNext = old;
      old.mPrevious = entry;
      ++mSize;
    }
  }

  /**
   * Add an entry Right After another one.
   *
   * <p>The other one must be in the list!
   */
  public void addAfter(T entry, T after) {
    // after.mNext must be read before it is overwritten below. Neither entry's membership is
    // checked: after must be in this list and entry in none.
    entry.mNext = after.mNext;

    if (after == mLastEntry)
      mLastEntry = entry;
    else
      entry.mNext.mPrevious = entry;

    after.mNext = entry;
    entry.mPrevious = after;
    ++mSize;
  }

  /**
   * Add an entry Right Before another one.
   *
   * <p>The other one must be in the list!
   */
  public void addBefore(T entry, T before) {
    // Mirror of addAfter: before.mPrevious is read before it is replaced.
    entry.mPrevious = before.mPrevious;

    if (before == mFirstEntry)
      mFirstEntry = entry;
    else
      entry.mPrevious.mNext = entry;

    before.mPrevious = entry;
    entry.mNext = before;
    ++mSize;
  }

  /**
   * Remove the first element.
   */
  public T removeFirst() {
    // Returns null on an empty list rather than throwing. The removed entry keeps its old links.
    if (mFirstEntry == null)
      return null;
    DoublyLinkedEntry old = mFirstEntry;

    mFirstEntry = old.mNext;

    if (mFirstEntry == null)
      mLastEntry = null;
    else
      old.mNext.mPrevious = null;
    --mSize;
    return cast(old);
  }

  /**
   * Remove the last element.
   */
  public T removeLast() {
    if (mLastEntry == null)
      return null;
    DoublyLinkedEntry old = mLastEntry;

    mLastEntry = old.mPrevious;

    if (mLastEntry == null)
      mFirstEntry = null;
    else
      old.mPrevious.mNext = null;
    --mSize;
    return cast(old);
  }

  /**
   * Remove an entry.
   */
  public void remove(DoublyLinkedEntry entry) {
    // Unlinks in constant time using the entry's own links. The entry must be in this list, and
    // its own links are left untouched.
    DoublyLinkedEntry previous = entry.mPrevious;
    DoublyLinkedEntry next = entry.mNext;

    if (previous == null)
      mFirstEntry = next;
    else
      previous.mNext = next;

    if (next == null)
      mLastEntry = previous;
    else
      next.mPrevious = previous;

    --mSize;
  }

  /**
   * Remove the first element matching a filter.
   */
  public boolean removeOne(Predicate<T> m) {
    DoublyLinkedEntry iter = mFirstEntry;
    while (iter != null) {
      if (m.test(cast(iter))) {
        remove(iter);
        return true;
      }
      iter = iter.mNext;
    }
    return false;
  }

  @Override
  public boolean remove(Object o) {
    // The object must be an entry of this list. The result is always true.
    remove((DoublyLinkedEntry) o);
    return true;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    // Membership here uses equals/hashCode, whereas indexOf compares identity. Returns true as
    // soon as every element of c has been seen.
    HashSet<DoublyLinkedEntry> set = buildSet(c);

    DoublyLinkedEntry it = mFirstEntry;
    while (it != null) {
      set.remove(it);
      if (set.isEmpty())
        return true;
      it = it.mNext;
    }
    return set.isEmpty();
  }

  @Override
  public boolean addAll(Collection<? extends T> c) {
    for (T entry : c)
      addLast(entry);
    return true;
  }

  @Override
  public boolean addAll(int index, Collection<? extends T> c) {
    // Each entry goes in before the same element, which keeps c's order: [a,b], index 1, c=[x,y]
    // gives [a,x,y,b].
    if (index == mSize)
      addAll(c);
    else {
      DoublyLinkedEntry after = get(index);

      for (T entry : c)
        addBefore(entry, (T) after);
    }
    return true;
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    // The set is built once, so each membership test during the pass takes constant time.
    HashSet<DoublyLinkedEntry> removeSet = buildSet(c);
    return retainAll(new Predicate<T>() {
      @Override
      public boolean test(T t) {
        return !removeSet.contains(t);
      }
    });
  }

  /**
   * Remove all element which match a filter.
   */
  public boolean removeAll(Predicate<T> f) {
    return retainAll(new Predicate<T>() {
      @Override
      public boolean test(T t) {
        return !f.test(t);
      }
    });
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    HashSet<DoublyLinkedEntry> retainSet = buildSet(c);
    return retainAll(new Predicate<T>() {
      @Override
      public boolean test(T t) {
        return retainSet.contains(t);
      }
    });
  }

  /**
   * Only retain the element matching a filter.
   */
  public boolean retainAll(Predicate<T> f) {
    boolean ret = false;
    DoublyLinkedEntry iterator = mFirstEntry;
    while (iterator != null) {
      // The successor is saved before the element may be removed, so the walk continues from the
      // right place.
      DoublyLinkedEntry next = iterator.mNext;
      if (!f.test(cast(iterator))) {
        remove(iterator);
        ret = true;
      }
      iterator = next;
    }
    return ret;
  }

  @Override
  public void clear() {
    // Entries keep their old links. Every add path overwrites both links before reuse.
    mLastEntry = null;
    mFirstEntry = null;
    mSize = 0;
  }

  public T getFirst() {
    // null when the list is empty.
    return cast(mFirstEntry);
  }

  public T getLast() {
    return cast(mLastEntry);
  }

  @Override
  public T get(int index) {
    if (index < 0 || index >= mSize)
      throw new IndexOutOfBoundsException();
    // Walks from the nearer end. With size 10, index 7 takes 2 steps back from the last entry.
    if (index < mSize / 2) {
      DoublyLinkedEntry iter = mFirstEntry;
      for (int i = 0; i < index; i++)
        iter = iter.mNext;
      return cast(iter);
    } else {
      int iIndex = mSize - index - 1;
      DoublyLinkedEntry iter = mLastEntry;
      for (int i = 0; i < iIndex; i++)
        iter = iter.mPrevious;
      return cast(iter);
    }
  }

  @Override
  public T set(int index, T element) {
    if (index < 0 || index >= mSize)
      throw new IndexOutOfBoundsException();
    DoublyLinkedEntry entry = get(index);
    // The returned element still holds links into the list.
    replace((T) entry, element);
    return (T) entry;
  }

  /**
   * Replace the element in the list.
   */
  public void replace(T old, T replace) {
    // old must be in this list. The size is unchanged, and old's links are left as they were.
    replace.mNext = old.mNext;
    replace.mPrevious = old.mPrevious;

    if (replace.mNext == null) {
      mLastEntry = replace;
    } else
      replace.mNext.mPrevious = replace;

    if (replace.mPrevious == null) {
      mFirstEntry = replace;
    } else
      replace.mPrevious.mNext = replace;
  }

  @Override
  public void add(int index, T element) {
    if (index < 0 || index > mSize)
      throw new IndexOutOfBoundsException();

    // Adding at the end => add last
    if (index == mSize) {
      addLast(element);
      return;
    }

    addBefore(element, get(index));
  }

  @Override
  public T remove(int index) {
    T entry = get(index);
    remove(entry);
    return (T) entry;
  }

  @Override
  public int indexOf(Object o) {
    return indexOf(new Predicate<T>() {
      @Override
      public boolean test(T t) {
        // Identity comparison, not equals.
        return t == o;
      }
    });
  }

  /**
   * Get the index of an element matching a filter.
   */
  public int indexOf(Predicate<T> m) {
    int index = 0;
    DoublyLinkedEntry iter = mFirstEntry;
    while (iter != null) {
      if (m.test(cast(iter)))
        return index;
      ++index;
      iter = iter.mNext;
    }
    return -1;
  }

  @Override
  public int lastIndexOf(Object o) {
    return lastIndexOf(new Predicate<T>() {
      @Override
      public boolean test(T t) {
        return t == o;
      }
    });
  }

  /**
   * Get the last index of an element matching a filter.
   */
  public int lastIndexOf(Predicate<T> m) {
    // Counts down from the last index while walking backwards.
    int index = mSize - 1;
    DoublyLinkedEntry iter = mLastEntry;
    while (iter != null) {
      if (m.test(cast(iter)))
        return index;
      --index;
      iter = iter.mPrevious;
    }
    return -1;
  }

  @Override
  public ListIterator<T> listIterator() {
    return new MyIterator<T>(this);
  }

  @Override
  public ListIterator<T> listIterator(int index) {
    return new MyIterator<T>(this, index);
  }

  @Override
  public List<T> subList(int fromIndex, int toIndex) {
    // Returns a copy, not a view: changes do not write back. An empty range (fromIndex == toIndex)
    // gives an empty list.
    if (fromIndex < 0 || toIndex > mSize || fromIndex > toIndex)
      throw new IndexOutOfBoundsException();
    LinkedList<T> list = new LinkedList<T>();

    DoublyLinkedEntry iter = fromIndex < toIndex ? get(fromIndex) : null;
    for (int i = fromIndex; i < toIndex; i++) {
      list.add(cast(iter));
      iter = iter.mNext;
    }
    return list;
  }

  public interface ConsumerWithIndex<T> {
    void accept(T t, int index);
  }

  /**
   * Map operation.
   *
   * @param c Function to apply.
   */
  public void map(Consumer<T> c) {
    DoublyLinkedEntry iter = mFirstEntry;
    while (iter != null) {
      c.accept(cast(iter));
      iter = iter.mNext;
    }
  }

  public void mapWithIndex(ConsumerWithIndex<T> c) {
    int index = 0;
    DoublyLinkedEntry iter = mFirstEntry;
    while (iter != null) {
      c.accept(cast(iter), index++);
      iter = iter.mNext;
    }
  }

  /**
   * Find first element.
   *
   * @param ent Entry to start from
   * @param f   Filter function
   * @return The entry cast to T
   */
  public T findFirstFrom(DoublyLinkedEntry ent, Predicate<T> f) {
    DoublyLinkedEntry iter = ent;
    while (iter != null) {
      T castEnt = cast(iter);
      if (f.test(castEnt))
        return castEnt;
      iter = iter.mNext;
    }
    return null;
  }

  /**
   * Find first element.
   *
   * @param f Filter function
   * @return The entry cast to T
   */
  public T findFirst(Predicate<T> f) {
    return findFirstFrom(mFirstEntry, f);
  }

  /**
   * Find last element.
   *
   * @param ent Entry to start from
   * @param f   Filter function
   * @return The entry cast to T
   */
  public T findLastFrom(DoublyLinkedEntry ent, Predicate<T> f) {
    DoublyLinkedEntry iter = ent;
    while (iter != null) {
      T castEnt = cast(iter);
      if (f.test(castEnt))
        return castEnt;
      iter = iter.mPrevious;
    }
    return null;
  }

  /**
   * Find last element.
   *
   * @param f Filter function
   * @return The entry cast to T
   */
  public T findLast(Predicate<T> f) {
    return findLastFrom(mLastEntry, f);
  }

  /**
   * Get an entry after another.
   */
  public T getNext(T entry) {
    return this.cast(entry.mNext);
  }

  /**
   * Get an entry before another.
   */
  public T getPrevious(T entry) {
    return this.cast(entry.mPrevious);
  }

  /**
   * Wraps a value whose class does not derive from DoublyLinkedEntry, so it can be put in a list.
   */
  public static class Reference<T> extends DoublyLinkedEntry {
    public Reference(T ref) {
      mValue = ref;
    }

    public T mValue;
  }

  /**
   * mCurrentIndex is the index of the element last returned, or -1 before the first. mCurrentElem
   * is that element, or null.
   */
  private static class MyIterator<T extends DoublyLinkedEntry> implements ListIterator<T> {
    private DoublyLinkedList<T> mList;
    private DoublyLinkedEntry mCurrentElem;
    private int mCurrentIndex;

    public MyIterator(DoublyLinkedList<T> list) {
      mList = list;
      mCurrentElem = null;
      mCurrentIndex = -1;
    }

    public MyIterator(DoublyLinkedList<T> list, int currentIndex) {
      mList = list;
      // An index of zero leaves no current element.
      if (currentIndex == 0)
        mCurrentElem = null;
      else
        mCurrentElem = list.get(currentIndex - 1);
      mCurrentIndex = currentIndex - 1;
    }

    @Override
    public boolean hasNext() {
      return mCurrentIndex < mList.mSize - 1;
    }

    @Override
    public T next() {
      if (mCurrentIndex == mList.mSize)
        return null;
      if (mCurrentIndex == -1)
        mCurrentElem = mList.mFirstEntry;
      else
        mCurrentElem = mCurrentElem.mNext;
      ++mCurrentIndex;
      return mList.cast(mCurrentElem);
    }

    @Override
    public boolean hasPrevious() {
      return mCurrentIndex > 0;
    }

    @Override
    public T previous() {
      if (mCurrentIndex < 0)
        return null;
      if (mCurrentIndex == mList.mSize)
        mCurrentElem = mList.mLastEntry;
      else
        mCurrentElem = mCurrentElem.mPrevious;
      --mCurrentIndex;
      return mList.cast(mCurrentElem);
    }

    @Override
    public int nextIndex() {
      return mCurrentIndex + 1;
    }

    @Override
    public int previousIndex() {
      return mCurrentIndex - 1;
    }

    @Override
    public void remove() {
      if (mCurrentElem == null)
        return;
      DoublyLinkedEntry before = mCurrentElem;

      // Steps back onto the preceding element before unlinking. The decrement keeps the index
      // pointing at it: at index 2, the removal leaves the preceding element at index 1.
      mCurrentElem = before.mPrevious;
      // After this, the previous member!

      mList.remove(before);
      --mCurrentIndex;
    }

    @Override
    public void set(T t) {
      mList.replace(mList.cast(mCurrentElem), t);
      mCurrentElem = t;
    }

    @Override
    public void add(T t) {
      if (mCurrentElem != null) {
        // We are not at the border, actually add!
        mList.addAfter(t, mList.cast(mCurrentElem));
        // The new entry sits after the current one and becomes the current one, so the index
        // moves up with it.
        ++mCurrentIndex;
        mCurrentElem = t;
      } else if (mCurrentIndex < 0) {
        mList.addFirst(t);
      } else if (mCurrentIndex >= mList.mSize) {
        mList.addLast(t);
        ++mCurrentIndex;
      }
    }
  }

  private HashSet<DoublyLinkedEntry> buildSet(Collection<?> c) {
    HashSet<DoublyLinkedEntry> set = new HashSet<>();
    for (Object entry : c)
      set.add((DoublyLinkedEntry) entry);
    return set;
  }

  T cast(DoublyLinkedEntry t) {
    // Unchecked; relies on every entry in the list being a T.
    return (T )t;
  }
}
