/*
 * Stores values in the inherited doubly linked list by wrapping each one in a Reference node, and
 * offers value-level versions of the list operations that wrap values on the way in and read
 * mValue on the way out. Lookups by value (getRef and the methods built on it) walk from getFirst
 * along mNext comparing with equals, so they scan linearly and act on the first match only. Bulk
 * checks and filters first copy the argument into a HashSet so each node is tested once. Methods
 * that return a Reference let a caller anchor later insertions on that node without another scan.
 */
package gallenex.zdek.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

public class DoublyLinkedReferenceList<VT> extends DoublyLinkedList<DoublyLinkedList.Reference<VT>> {

    /**
     * True exactly when getRef finds a node whose value equals val.
     */
    public boolean containsValue(VT val) {
        if (getRef(val) == null) {
            return false;
        }
        return true;
    }

    public Iterable<VT> values() {
        // Returns a live view, not a snapshot: each iterator() call wraps a fresh iterator over
        // the list as it is at that moment.
        return new MyIterable<VT>(this);
    }

    /**
     * If the given array is too small, a new array of the same component type and exactly size()
     * long is made; otherwise the given array is reused and every slot past size() is set to null.
     * For example, size 3 and length 5 fill slots 0 to 2 and null slots 3 and 4.
     */
    public VT[] toValueArray(VT[] array) {
        VT[] ret;
        if (array.length < size()) {
            ret = (VT[]) Array.newInstance(array.getClass().getComponentType(), size());
        }
        else {
            ret = array;
            for (int i = size(); i < array.length; i++) {
                ret[i] = null;
            }
        }

        // The anonymous class can capture only an effectively final local, and ret is assigned in
        // two branches, so it is copied here.
        VT[] finalRet = ret;
        mapWithIndex(new ConsumerWithIndex<Reference<VT>>(){
            @Override
            public void accept(Reference<VT> val, int index) {
                finalRet[index] = val.mValue;
            }
        });

        return ret;
    }

    public Reference<VT> addValue(VT value) {
        Reference<VT> ref = makeRef(value);
        add(ref);
        return ref;
    }

    public Reference<VT> addValueFirst(VT value) {
        Reference<VT> ref = makeRef(value);
        addFirst(ref);
        return ref;
    }

    public Reference<VT> addValueLast(VT value) {
        Reference<VT> ref = makeRef(value);
        addLast(ref);
        return ref;
    }

    /**
     * Inserts nothing and returns null when no node's value equals existingValue; otherwise the
     * first equal node is the anchor.
     */
    public Reference<VT> addValueAfter(VT value, VT existingValue) {
        Reference<VT> anchor = getRef(existingValue);
        if (anchor != null) {
            return addValueAfter(value, anchor);
        }
        return null;
    }

    public Reference<VT> addValueAfter(VT value, Reference<VT> anchor) {
        Reference<VT> newRef = makeRef(value);
        addAfter(newRef, anchor);
        return newRef;
    }

    public Reference<VT> addValueBefore(VT value, VT existingValue) {
        Reference<VT> anchor = getRef(existingValue);
        if (anchor != null) {
            return addValueBefore(value, anchor);
        }
        return null;
    }

    public Reference<VT> addValueBefore(VT value, Reference<VT> anchor) {
        Reference<VT> newRef = makeRef(value);
        addBefore(newRef, anchor);
        return newRef;
    }

    /**
     * castValue turns a null node into null instead of throwing.
     */
    public VT removeFirstValue() {
        Reference<VT> ref = removeFirst();
        return castValue(ref);
    }

    public VT removeLastValue() {
        Reference<VT> ref = removeLast();
        return castValue(ref);
    }

    /**
     * Removes only the first node whose value equals the argument.
     */
    public boolean removeValue(VT value) {
        Reference<VT> ref = getRef(value);
        if (ref != null) {
            remove(ref);
            return true;
        }
        return false;
    }

    /**
     * Values in coll collapse into a set, and each list value is struck from it; the scan stops as
     * soon as the set empties. An empty coll therefore gives true, even for an empty list.
     */
    public boolean containsAllValues(Collection<? extends VT> coll) {
        HashSet<VT> remaining = buildValueSet(coll);

        DoublyLinkedEntry tmp = getFirst();
        while (tmp != null) {
            remaining.remove(castValue(tmp));
            if (remaining.isEmpty()) {
                return true;
            }
            tmp = tmp.mNext;
        }

        return remaining.isEmpty();
    }

    public boolean addAllValues(Collection<? extends VT> coll) {
        for (VT value : coll) {
            addValue(value);
        }
        return true;
    }

    /**
     * An index equal to size() appends; otherwise each value goes before the node now at index, so
     * the values keep their order. For example, [x, y] with index 1 and [a, b] becomes [x, a, y],
     * then [x, a, b, y].
     */
    public boolean addAllValues(int index, Collection<? extends VT> coll) {
        if (index == size()) {
            addAllValues(coll);
        } else {
            Reference<VT> ref = get(index);
            for (VT value : coll) {
                this.addBefore(new Reference<VT>(value), ref);
            }
        }

        return true;
    }

    /**
     * Keeps only nodes whose value is not in the set, so every occurrence of each value in coll is
     * removed, not only the first.
     */
    public boolean removeAllValues(int index, Collection<? extends VT> coll) {
        HashSet<VT> removeSet = buildValueSet(coll);

        return retainAll(new Predicate<Reference<VT>>() {
            @Override
            public boolean test(Reference<VT> val) {
                return !removeSet.contains(val.mValue);

            }
        });

    }

    /**
     * Keeps only nodes whose value appears in coll, tested through the set's hashCode and equals.
     */
    public boolean retainAllValues(Collection<? extends VT> coll) {
        HashSet<VT> retainSet = buildValueSet(coll);

        return retainAll(new Predicate<Reference<VT>>() {
            @Override
            public boolean test(Reference<VT> val) {
                return retainSet.contains(val.mValue);
            }
        });
    }

    public VT getFirstValue() {
        return castValue(getFirst());
    }

    public VT getLastValue() {
        return castValue(getLast());
    }

    public VT getValue(int index) {
        return castValue(get(index));
    }

    /**
     * Stores a new Reference rather than changing the old node's mValue, and returns the value of
     * the node that set returns.
     */
    public VT setValue(int index, VT val) {
        return castValue(set(index, makeRef(val)));
    }

    public Reference<VT> addValue(int index, VT val) {
        Reference<VT> newRef = makeRef(val);
        add(index, newRef);
        return newRef;
    }

    public VT removeValue(int index) {
        return castValue(remove(index));
    }

    /**
     * Calls equals on the argument, so a null value throws NullPointerException.
     */
    public int indexOfValue(VT value) {
       return indexOf(new Predicate<DoublyLinkedList.Reference<VT>>() {
           @Override
           public boolean test(Reference<VT> val) {
               return value.equals(val.mValue);
           }
       });
    }

    public int lastIndexOfValue(VT value) {
        return lastIndexOf(new Predicate<DoublyLinkedList.Reference<VT>>() {
            @Override
            public boolean test(Reference<VT> val) {
                return value.equals(val.mValue);
            }
        });
    }

    /**
     * Copies the values into a new LinkedList, so changing the result leaves this list alone.
     */
    public List<VT> subListOfValues(int streamElem, int endElem) {
        List<VT> ret = new LinkedList<>();
        for (Reference<VT> val: subList(streamElem, endElem)) {
            ret.add(val.mValue);
        }
        return ret;
    }

    /**
     * Calls equals on each stored value, so a node holding null throws NullPointerException once
     * the scan reaches it.
     */
    public Reference<VT> getRef(VT val) {

        DoublyLinkedEntry tmp = getFirst();
        while (tmp != null) {
            Reference<VT> ref = cast(tmp);
            if (ref.mValue.equals(val)) {
                return ref;
            }
            tmp = tmp.mNext;
        }
        return null;
    }

    private static <T>Reference<T> makeRef(T value) {
        return new Reference<T>(value);
    }

    /**
     * Unchecked cast: the entry must be a Reference, as every node added by this class is.
     */
    private static <T>T castValue(DoublyLinkedEntry entry) {
        return entry == null ? null : ((Reference<T>) entry).mValue;
    }

    private HashSet<VT> buildValueSet(Collection<? extends VT> coll) {
        HashSet<VT> s = new HashSet<>();
        for (VT val: coll) {
            s.add(val);
        }
        return s;
    }

    /**
     * Unwraps each Reference as it is returned; remove is not overridden, so Iterator's default
     * throws UnsupportedOperationException.
     */
    private static class MyIterator<VT> implements Iterator<VT> {
        private Iterator<DoublyLinkedList.Reference<VT>> mRefIterator;

        public MyIterator(Iterator<DoublyLinkedList.Reference<VT>> refIterator) {
            mRefIterator = refIterator;
        }

        @Override
        public boolean hasNext() {
            return mRefIterator.hasNext();
        }

        @Override
        public VT next() {
            return mRefIterator.next().mValue;
        }
    }

    /**
     * Holds the list itself, so iteration sees changes made before iterator() is called.
     */
    private static class MyIterable<VT> implements Iterable<VT> {
        private DoublyLinkedReferenceList<VT> mList;

        public MyIterable(DoublyLinkedReferenceList<VT> list) {
            mList = list;
        }

        @Override
        public Iterator<VT> iterator() {
            return new MyIterator<>(mList.iterator());
        }
    }
}
