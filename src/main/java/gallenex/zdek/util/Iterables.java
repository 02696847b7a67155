/*
 * Static helpers for searching, filtering, converting, comparing and merging Iterables, arrays and
 * a few maps and strings. Many conversion overloads fill in always-true predicates and identity
 * convertors and pass on to one general form, such as toCollection, toHashSet, toTreeSet or the
 * four-argument toIterable. That form tests the input filter, converts, tests the output filter,
 * and adds the result to a collection made by a ZFactory. The toIterable family and findAll return
 * lazy views that open a new source iterator on each iterator() call and do not support remove.
 * Many methods answer null input with null or a neutral result.
 */
package gallenex.zdek.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.TreeSet;
import java.util.Vector;

import gallenex.zdek.ZDek;

/**
 * Stateless holder of static methods, so callers share no state between calls and nothing needs
 * calling in a set order.
 */
public class Iterables {

    /**
     * Walks the whole sequence to get its size, so the cost grows with its length; a null list
     * counts as zero items.
     */
    public static <T> int count( Iterable<T> list  ) {

        if ( list == null ) return 0;

        int count = 0;

        for ( T item : list )
            count++;

        return count;
    }

    /**
     * Removes every matching item through the source iterator, so the source must support
     * Iterator.remove; the removed value is dropped.
     */
    public static <T> void removeIf( Iterable<T> list, ZPredicate<T> shouldRemove ) {

        removeIf( list, shouldRemove, false );
    }

    /**
     * Shared worker for the removal helpers. Returns the last item it removed, or null if none
     * matched; with onlyFirst it stops after the first removal. Example: [1,2,3,4] with "is even"
     * and onlyFirst false removes 2 and 4 and returns 4.
     */
    private static <T> T removeIf( Iterable<T> list, ZPredicate<T> shouldRemove, boolean onlyFirst ) {

        Iterator<T> iter = list.iterator();
        T removedValue = null;

        while( iter.hasNext() ){

            T t = iter.next();

            if ( shouldRemove.test( t ) ){

                // Removing through the iterator rather than the collection keeps the ongoing loop
                // valid.
                iter.remove();

                removedValue = t;

                if ( onlyFirst ) break;
            }
        }

        return removedValue;
    }

    /**
     * Removes only the earliest match in iteration order and returns it, or null when nothing
     * matched.
     */
    public static <T> T removeFirst( Iterable<T> list, ZPredicate<T> shouldRemove ) {

        return removeIf( list, shouldRemove, true );
    }

    /**
     * Same effect as removeIf: every match is removed.
     */
    public static <T> void removeAll( Iterable<T> list, ZPredicate<T> shouldRemove ) {

        removeIf( list, shouldRemove, false );
    }

    /**
     * Returns null for a null or empty source, so a null result cannot tell an empty source from
     * one whose first item is null.
     */
    public static <T> T getFirst( Iterable<T> list ) {

        if ( list == null ) return null;

        Iterator<T> iterator = list.iterator();

        if ( !iterator.hasNext() ) return null;

        return iterator.next();
    }

    /**
     * Wraps the array as a lazy Iterable; a null array becomes a null Iterable, which the overload
     * below answers with null.
     */
    public static <T> T find( T[] list, ZPredicate<? super T> predicate ) {

        return find( toIterable( list ), predicate );
    }

    /**
     * Linear search that stops at the first item the predicate accepts; null when the list is null
     * or nothing matches.
     */
    public static <T> T find( Iterable<T> list, ZPredicate<? super T> predicate ) {

        if ( list == null ) return null;

        for ( T value : list ) {
            if ( predicate.test( value ) ) {
                return value;
            }
        }

        return null;
    }

    /**
     * Builds on find, so the answer is true when find returns a non-null value.
     */
    public static <T> boolean contains( Iterable<T> list, ZPredicate<? super T> predicate ) {

        return find( list, predicate ) != null;
    }

    /**
     * Matches by the equality predicate that ZPredicate.Utilities.getEquals builds for the given
     * item.
     */
    public static <T> boolean contains( Iterable<? extends T> list, T item ){

        return contains( list, ZPredicate.Utilities.getEquals( item ) );
    }

    /**
     * Hands the result of testing every item against the predicate to ZDek.CHECK; a null list
     * passes because allSatisfy treats it as empty.
     */
    public static <T> void CHECK( Iterable<T> list, ZPredicate<? super T> predicate ) {

        ZDek.CHECK( allSatisfy( list, predicate ) );
    }

    public static <T> void CHECK( Iterable<T> list, ZPredicate<? super T> predicate, String message, Object...args ) {

        ZDek.CHECK( allSatisfy( list, predicate ), message, args );
    }

    /**
     * True for a null or empty list, and stops at the first item that fails.
     */
    private static <T> boolean allSatisfy( Iterable<T> list, ZPredicate<? super T> predicate ) {

        if ( list == null ) return true;

        for ( T item : list )
            if ( !predicate.test( item ) ) return false;

        return true;
    }

    /**
     * Returns a lazy filtered view rather than a copy, so the predicate runs again on each pass
     * and sees any later changes to the source.
     */
    public static <T> Iterable<T> findAll( Iterable<T> list, ZPredicate<T> predicate ) {

        return new IterableWithPredicate<>( list, predicate );
    }

    /**
     * Same test as the predicate form of contains.
     */
    public static <T> boolean exists( Iterable<T> list, ZPredicate<T> predicate ) {

        return find( list, predicate ) != null;
    }

    /**
     * Copies into a fresh Vector and sorts the copy, leaving the source untouched; thisList must
     * not be null.
     */
    public static <T> Collection<T> getSortedCopy( Iterable<T> thisList, Comparator<? super T> comparator ) {

        Vector<T> sortedCopy = new Vector<>();

        for ( T t : thisList )
            sortedCopy.add( t  );

        Collections.sort( sortedCopy, comparator );

        return sortedCopy;
    }

    /**
     * Keeps the order and repeats of thisList: this [a,a,b] with that [a] gives [a,a]. A null
     * thisList gives null and a null thatList gives an empty result.
     */
    public static <T> Collection<T> getEqualElements( Iterable<T> thisList, Iterable<T> thatList ) {

        if ( thisList == null ) return null;

        Vector<T> commonset = new Vector<>();

        if ( thatList == null ) return commonset;

        // Hashing thatList once makes each membership test constant time instead of a scan of
        // thatList.
        HashSet<T> copyOfThat = toHashSet( thatList );

        for ( T item : thisList ) {

            if ( copyOfThat.contains( item ) ) commonset.add( item );
        }

        return commonset;
    }

    /**
     * Null counts as empty. Each item of thatList uses up one match in a copy of thisList, so
     * repeats count: this [a,a,b] with that [a,b] gives false, as does this [a,b] with that
     * [a,a,b].
     */
    public static <T> boolean haveEqualContents( Iterable<T> thisList, Iterable<T> thatList ) {

        // Both null counts as equal, and null against an empty list counts as equal.
        if ( thisList == null ) return thatList == null ? true : !thatList.iterator().hasNext();

        ZDek.CHECK( thisList != null );

        if ( thatList == null ) return !thisList.iterator().hasNext();

        ZDek.CHECK( thatList != null );

        // A mutable copy, so matches can be used up without touching the caller's list.
        LinkedList<T> copyOfThis = toLinkedList( thisList );

        for ( T item : thatList ) {

            if ( !copyOfThis.contains( item ) ) {

                return false;

            } else {

                // Removes one equal element only, which is what makes repeated values count.
                copyOfThis.remove( item );
            }
        }

        // True only if every item of thisList was matched.
        return copyOfThis.isEmpty();
    }

    /**
     * Same multiset comparison as the Iterable form, with the second side an array; there is no
     * length pre-check, so the final isEmpty test decides leftovers.
     */
    public static <T> boolean haveEqualContents( Iterable<T> thisList, T[] thatList ) {

        // A null Iterable equals a null or zero-length array.
        if ( thisList == null ) return thatList == null ? true : thatList.length == 0;

        ZDek.CHECK( thisList != null );

        if ( thatList == null ) return !thisList.iterator().hasNext();

        ZDek.CHECK( thatList != null );

        LinkedList<T> copyOfThis = toLinkedList( thisList );

        for ( T item : thatList ) {

            if ( !copyOfThis.contains( item ) ) {

                return false;

            } else {

                copyOfThis.remove( item );
            }
        }

        return copyOfThis.isEmpty();
    }

    /**
     * Multiset equality does not depend on argument order, so the arguments are swapped and passed
     * to the Iterable-and-array form.
     */
    public static <T> boolean haveEqualContents( T[] thisList, Iterable<T> thatList ) {

        return haveEqualContents( thatList, thisList );
    }

    /**
     * Array-against-array form; equal lengths are required first, which lets the final step be a
     * check instead of a test.
     */
    public static <T> boolean haveEqualContents( T[] thisList, T[] thatList ) {

        if ( thisList == null ) return thatList == null ? true : thatList.length == 0;

        ZDek.CHECK( thisList != null );

        if ( thatList == null ) return thisList.length == 0;

        ZDek.CHECK( thatList != null );

        // Different lengths can never hold the same multiset, so this exits early without copying.
        if ( thisList.length != thatList.length ) return false;

        LinkedList<T> copyOfThis = toLinkedList( thisList );

        for ( T item : thatList ) {

            if ( !copyOfThis.contains( item ) ) {

                return false;

            } else {

                copyOfThis.remove( item );
            }
        }

        // Holds because length matches were each removed from a copy that holds exactly length
        // items.
        ZDek.CHECK( copyOfThis.isEmpty() );

        return true;
    }

    /**
     * Uses each element as its own key, so the smallest element itself is returned.
     */
    public static <T extends Comparable<T>> T getMinimum( Iterable<? extends T> list ) {

        return getMinimum( list, Convertor.Utilities.getIdentity() );
    }

    /**
     * Returns the smallest converted value, not the element that produced it. Null for a null or
     * empty list. The convertor runs once per element, and the values must not be null since
     * compareTo is called on them.
     */
    public static <F extends Comparable<? super F>, T> F getMinimum( Iterable<? extends T> list, Convertor<F, T> field ) {

        if ( list == null ) return null;

        Iterator<? extends T> iter = list.iterator();

        if ( !iter.hasNext() ) return null;

        F minimum = field.convert( iter.next() );

        while ( iter.hasNext() ) {

            F candidate = field.convert( iter.next() );

            // Strict less-than keeps the earliest of equal minima.
            if ( candidate.compareTo( minimum ) < 0 ) {
                minimum = candidate;
            }
        }

        return minimum;
    }

    /**
     * Same scan as above with an explicit comparator; on ties the first minimum met is kept.
     */
    public static <T> T getMinimum( Iterable<T> list, Comparator<T> comparator ){

        if ( list == null ) return null;

        Iterator<T> iter = list.iterator();

        if ( !iter.hasNext() ) return null;

        T minimum = iter.next();

        while ( iter.hasNext() ) {

            T candidate = iter.next();

            if ( comparator.compare( candidate, minimum ) < 0 ) {
                minimum = candidate;
            }
        }

        return minimum;
    }

    /**
     * Reversing the comparator turns the minimum scan into a maximum scan; on ties the first
     * maximum met is kept.
     */
    public static <T> T getMaximum( Iterable<T> list, Comparator<T> comparator ){

        return getMinimum( list, Collections.reverseOrder( comparator ) );
    }

    /**
     * Adds every item of list to thiss in iteration order; thiss must be non-null and a null list
     * adds nothing.
     */
    public static <T> void append( Collection<T> thiss, Iterable<? extends T> list ) {

        ZDek.CHECK( thiss != null );

        if ( list == null ) return;

        for ( T x : list )
            thiss.add( x );
    }

    /**
     * Groups items into parts. Each round takes one seed from the remaining set and moves into its
     * part every remaining item the predicate pairs with that seed. Items are tested only against
     * the seed, not against other members of the part. Duplicates collapse first because the
     * universe goes through a HashSet, and the seed order follows HashSet iteration.
     */
    public static <T> Iterable<Iterable<T>> splitIntoPartition( Iterable<T> universe, ZPredicate<ZPair<T, T>> containsSamePart ){

        // A working copy that shrinks as items are placed, so the loop ends when every item has a
        // part.
        HashSet<T> universe_ = toHashSet( universe );
        LinkedList<Iterable<T>> result = new LinkedList<>();

        while ( universe_.size() > 0 ) {

            LinkedList<T> part = new LinkedList<>();

            result.add( part );

            Iterator<T> iterator = universe_.iterator();

            ZDek.CHECK( iterator.hasNext() );

            // The seed is tested against no other item and always starts its own part.
            T item0 = iterator.next();

            part.add( item0 );
            iterator.remove();

            while ( iterator.hasNext() ){

                T item1 = iterator.next();

                // The pair is built as (seed, candidate), so the predicate sees the seed in first
                // place.
                if ( containsSamePart.test( new ZPair<T, T>( item0, item1 ) ) ){

                    part.add( item1 );
                    iterator.remove();
                }
            }
        }

        return result;
    }

    /**
     * Copies in iteration order into a new list; null input gives null rather than an empty list.
     */
    public static <T, U extends T> LinkedList<T> toLinkedList( Iterable<U> list ) {

        if ( list == null ) return null;

        LinkedList<T> result = new LinkedList<>();

        for ( T item : list )
            result.add( item );

        return result;
    }

    /**
     * Keeps items that pass the filter, unconverted.
     */
    public static <T> LinkedList<T> toLinkedList( Iterable<? extends T> list, ZPredicate<? super T> filter ) {

        return toLinkedList( list, ZPredicate.Utilities.getTrue(), Convertor.Utilities.getIdentity(), filter );
    }

    public static <ToType, FromType> LinkedList<ToType> toLinkedList( Iterable<FromType> list,
            Convertor<ToType, ? super FromType> conv ) {

        return toLinkedList( list,
                ZPredicate.Utilities.getTrue(),
                conv,
                ZPredicate.Utilities.getTrue() );
    }

    public static <ToType, FromType> LinkedList<ToType> toLinkedList( Iterable<? extends FromType> list,
            Convertor<ToType, FromType> conv,
            ZPredicate<? super FromType> filterOnFromType ) {

        return toLinkedList( list,
                ZPredicate.Utilities.getTrue(),
                conv,
                filterOnFromType );
    }

    public static <ToType, FromType> LinkedList<ToType> toLinkedList( Iterable<FromType> list,
            ZPredicate<ToType> filterOnToType,
            Convertor<ToType, FromType> conv ) {

        return toLinkedList( list,
                filterOnToType,
                conv,
                ZPredicate.Utilities.getTrue() );
    }

    /**
     * General LinkedList form that passes on to toCollection with a LinkedList factory; the order
     * of steps is input filter, conversion, output filter.
     */
    public static <ToType, ConvertedType extends ToType, FromType> LinkedList<ToType> toLinkedList( Iterable<FromType> list,
            ZPredicate<? super ToType> filterOnToType,
            Convertor<ConvertedType, ? super FromType> conv,
            ZPredicate<? super FromType> filterOnFromType ) {

        return Iterables.toCollection( ZFactory.Utilities.getLinkedListFactory(),
                list,
                filterOnToType,
                conv,
                filterOnFromType );
    }

    /**
     * Concatenates all non-null inner lists and sorts the result; null inner lists are skipped.
     * The result is null if listOfLists has no non-null inner list, and empty if those inner lists
     * hold no items.
     */
    public static <T> LinkedList<T> toLinkedList( Iterable<? extends Iterable<? extends T>> listOfLists,
            Comparator<? super T> onSort ){

        LinkedList<T> result = null;

        for ( Iterable<? extends T> list : listOfLists ) {

            if ( list == null ) continue;

            // The list is created only when the first non-null inner list appears, which is what
            // keeps the all-null case null.
            if ( result == null ) result = new LinkedList<>();

            Iterables.append( result, list );
        }

        if ( result != null ) {

            // Collections.sort is stable, so items the comparator ties keep their concatenation
            // order.
            Collections.sort( result, onSort );
        }

        return result;
    }

    public static <Base, Derived extends Base> LinkedList<Base> toLinkedList( Derived[] list ) {

        return toLinkedList( toIterable( list ) );
    }

    public static <ToType, FromType> LinkedList<ToType> toLinkedList( FromType[] list, Convertor<ToType, FromType> conv ) {

        return toLinkedList( toIterable( list ), conv );
    }

    public static <ToType, FromType> LinkedList<ToType> toLinkedList( FromType[] list, Convertor<ToType, FromType> conv,
            ZPredicate<FromType> filterOnFromType) {

        return toLinkedList( toIterable( list ), conv, filterOnFromType );
    }

    public static <ToType, FromType> LinkedList<ToType> toLinkedList( FromType[] list,
            ZPredicate<ToType> filterOnToType,
            Convertor<ToType, FromType> conv ) {

        return toLinkedList( toIterable( list ), filterOnToType, conv );
    }

    /**
     * Splits the string at the delimiter and keeps each piece as a String.
     */
    public static LinkedList<String> toLinkedList( String list, String delimiter ) {

        return toLinkedList( list, delimiter, Convertor.Identity_.get(), ZPredicate.Utilities.getTrue() );
    }

    public static <T> LinkedList<T> toLinkedList( String list, String delimiter, Convertor<? extends T, String> conv ) {

        return toLinkedList( list, delimiter, conv, ZPredicate.Utilities.getTrue() );
    }

    /**
     * A null string gives null. Each piece that TextParser reads up to the delimiter is converted
     * and then kept only if the converted value passes the filter, so the filter never sees the
     * raw text.
     */
    public static <T> LinkedList<T> toLinkedList( String list, String delimiter, Convertor<? extends T, String> conv, ZPredicate<? super T> filterOnToType ) {

        if ( list == null ) return null;

        TextParser parser= new TextParser( list );

        LinkedList<T> result = new LinkedList<>();

        while ( !parser.isEof() ) {

            // The parser moves past the delimiter, so the next round starts at the following
            // piece.
            T convertedItem = conv.convert( parser.readUpToAndSkippingSentinel( delimiter ) );

            // The filter runs after conversion, so conversion cost is paid for rejected pieces
            // too.
            if ( !filterOnToType.test( convertedItem ) ) continue;

            result.addLast( convertedItem );
        }

        return result;
    }

    /**
     * Plain copy into a HashSet; equal items collapse to one and the original order is not kept.
     */
    public static <T> HashSet<T> toHashSet( Iterable<T> list ){

        return toHashSet( ZFactory.Utilities.getHashSetFactory(), list, ZPredicate.Utilities.getTrue( ), Convertor.Utilities.getIdentity(), ZPredicate.Utilities.getTrue() );
    }

    public static <T> HashSet<T> toHashSet( Iterable<T> list, ZPredicate<T> filterOnToType ){

        return toHashSet( ZFactory.Utilities.getHashSetFactory(), list, ZPredicate.Utilities.getTrue( ), Convertor.Utilities.getIdentity(), filterOnToType );
    }

    public static <ToType, FromType> HashSet<ToType> toHashSet( Iterable<FromType> list, Convertor<ToType, FromType> conv ){

        return toHashSet( ZFactory.Utilities.getHashSetFactory(), list, ZPredicate.Utilities.getTrue( ), conv, ZPredicate.Utilities.getTrue() );
    }

    public static <ToType, FromType> HashSet<ToType> toHashSet( Iterable<FromType> list, Convertor<ToType, FromType> conv, ZPredicate<FromType> filterOnFromType ){

        return toHashSet( ZFactory.Utilities.getHashSetFactory(), list, ZPredicate.Utilities.getTrue( ), conv, filterOnFromType );
    }

    public static <ToType, FromType> HashSet<ToType> toHashSet( Iterable<FromType> list, ZPredicate<ToType> filterOnToType, Convertor<ToType, FromType> conv ){

        return toHashSet( ZFactory.Utilities.getHashSetFactory(), list, filterOnToType, conv, ZPredicate.Utilities.getTrue() );
    }

    /**
     * General HashSet form; null input gives null. An item must pass the input filter, then its
     * converted value must pass the output filter, and the set's equality drops repeated results.
     */
    public static <HashSetType extends HashSet<ToType>, ToType, FromType> HashSetType toHashSet( ZFactory<HashSetType> factory,
            Iterable<FromType> list,
            ZPredicate<ToType> filterOnToType,
            Convertor<ToType, FromType> conv,
            ZPredicate<FromType> filterOnFromType ) {

        if ( list == null ) return null;

        HashSetType result = factory.generate();

        for ( FromType fromValue : list ) {

            // Filtering before conversion skips the convertor for rejected items.
            if ( !filterOnFromType.test( fromValue ) ) continue;

            ToType value = conv.convert( fromValue );

            if ( !filterOnToType.test(  value ) ) continue;

            result.add( value );
        }

        return result;
    }

    public static <T> HashSet<T> toHashSet( T[] list ){

        return toHashSet( toIterable( list ) );
     }

    /**
     * Builds a HashMap with one key and one value per item, keeping every item.
     */
    public static <K, V, T> HashMap<K, V> toHashMap( Iterable<T> list,
            Convertor<K, ? super T> convKey,
            Convertor<V, T> convValue) {

        return toHashMap( ZFactory.Utilities.getHashMapFactory(),
                list,
                convKey,
                convValue,
                ZPredicate.Utilities.getTrue() );
    }

    public static <R extends HashMap<K, V>, K, V, T> R toHashMap( ZFactory<R> factory,
               Iterable<? extends T> list,
               Convertor<K, ? super T> convKey,
               Convertor<V, ? super T> convValue ) {

        return toHashMap( factory, list, convKey, convValue, ZPredicate.Utilities.getTrue() );
    }

    /**
     * Null input gives null. When two items convert to the same key, the later one wins because
     * put replaces the old value: items a and b both giving key 1 leave 1 mapped to b's value.
     */
    public static <R extends HashMap<K, V>, K, V, T> R toHashMap( ZFactory<R> factory,
                Iterable<? extends T> list,
                Convertor<K, ? super T> convKey,
                Convertor<V, ? super T> convValue,
                ZPredicate<? super T> filter ) {

        if ( list == null ) return null;

        R result = factory.generate();

        for ( T item : list ) {

            if ( !filter.test( item ) ) continue;

            K key = convKey.convert( item );
            V value = convValue.convert( item );

            // Key and value come from the same item, so both convertors see it unchanged.
            result.put( key, value );
        }

        return result;
    }

    /**
     * TreeSet form with natural ordering; passes on with an always-true output filter.
     */
    public static <ResultType extends TreeSet<ToType>, ToType extends Comparable<ToType>, FromType>
        ResultType toTreeSet( ZFactory<ResultType> factory,
                Iterable<FromType> list,
                Convertor<? extends ToType, ? super FromType> conv,
                ZPredicate<? super FromType> filter ) {

        return toTreeSet( factory, list, ZPredicate.Utilities.getTrue(), conv, filter );
    }


    /**
     * Values the natural order ranks as equal are kept once; the first added stays.
     */
    public static <ResultType extends TreeSet<ToType>, ToType extends Comparable<ToType>, FromType>
        ResultType toTreeSet( ZFactory<ResultType> factory,
                Iterable<FromType> list,
                ZPredicate<? super ToType> outputFilter,
                Convertor<? extends ToType, ? super FromType> conv,
                ZPredicate<? super FromType> filter ) {

        if ( list == null ) return null;

        ResultType result = factory.generate();

        for ( FromType fromValue : list ) {

            if ( !filter.test( fromValue ) ) continue;

            ToType value = conv.convert( fromValue );

            if ( !outputFilter.test( value ) ) continue;

            result.add( value );
        }

        return result;
    }

    /**
     * For TreeSets built with their own comparator, which decides ordering and which values count
     * as equal.
     */
    public static <ResultType extends TreeSet<? super ToType>, ToType, FromType>
        ResultType toTreeSetHavingBuiltInComparator( ZFactory<ResultType> factory,
                Iterable<FromType> list,
                Convertor<? extends ToType, ? super FromType> conv,
                ZPredicate<? super FromType> filter ) {

        return toTreeSetHavingBuiltInComparator( factory, list, ZPredicate.Utilities.getTrue(), conv, filter );
    }

    public static <ResultType extends TreeSet<? super ToType>, ToType, FromType>
        ResultType toTreeSetHavingBuiltInComparator( ZFactory<ResultType> factory,
                Iterable<FromType> list,
                ZPredicate<? super ToType> outputFilter,
                Convertor<ToType, ? super FromType> conv,
                ZPredicate<? super FromType> filter ) {

        if ( list == null ) return null;

        ResultType result = factory.generate();

        // The factory must hand back a set that carries a comparator, which this form relies on.
        ZDek.CHECK( result.comparator() != null );

        for ( FromType fromValue : list ) {

            if ( !filter.test( fromValue ) ) continue;

            ToType value = conv.convert( fromValue );

            if ( !outputFilter.test( value ) ) continue;

            result.add( value );
        }

        return result;
    }

    /**
     * Lazy two-element view that yields first and then second; a null pair gives null.
     */
    public static <Base, Derived extends Base> Iterable<Base> toIterable( final ZPair<Derived, Derived> pair ) {

        if ( pair == null ) return null;

        return new Iterable<Base>(){

            public Iterator<Base> iterator() {

                return new Iterator<Base>(){

                    private int mOffset = 0;

                    public boolean hasNext() {

                        return mOffset < 2;
                    }

                    public Base next() {

                        // The post-increment advances the position on every call, so a third call
                        // reaches the default branch.
                        switch ( mOffset++ ){

                            case 0: return pair.first();
                            case 1: return pair.second();

                            default:

                                ZDek.CHECK( false );
                                return null;
                        }
                    }

                    public void remove() {

                        ZDek.CHECK( false );
                    }};
            }};
    }

    /**
     * Lazy view over the array. Each iterator starts at index 0 and reads the array as it is when
     * the element is reached, so later writes to the array show through.
     */
    public static <Base, Derived extends Base> Iterable<Base> toIterable( final Derived[] array ) {

        if ( array == null ) return null;

        return new Iterable<Base>(){

            public Iterator<Base> iterator() {

                return new Iterator<Base>(){

                    private int mOffset = 0;

                    public boolean hasNext() {

                        return mOffset < array.length;
                    }

                    public Base next() {

                        ZDek.CHECK( mOffset < array.length );

                        return array[ mOffset++ ];
                    }

                    public void remove() {

                        ZDek.CHECK( false );
                    }};
            }};
    }

    /**
     * Re-types the elements as Base without copying; each iterator() call opens a fresh source
     * iterator.
     */
    public static <Base, Derived extends Base> Iterable<Base> toIterable( final Iterable<Derived> iterable ) {

        if ( iterable == null ) return null;

        return new Iterable<Base>(){

            public Iterator<Base> iterator() {

                return new Iterator<Base>(){

                    private Iterator<Derived> mSubcontractor = iterable.iterator();

                    public boolean hasNext() {

                        return mSubcontractor.hasNext();
                    }

                    public Base next() {

                        return mSubcontractor.next();
                    }

                    public void remove() {

                        ZDek.CHECK( false );
                    }};
            }};
    }

    /**
     * Lazy mapping view: the convertor runs inside next(), once per element per pass, so iterating
     * twice converts twice.
     */
    public static <ToType, FromType> Iterable<ToType> toIterable( final Iterable<FromType> iterable,
                    final Convertor<ToType, ? super FromType> conv ) {

        if ( iterable == null ) return null;

        return new Iterable<ToType>(){

            public Iterator<ToType> iterator() {

                return new Iterator<ToType>(){

                    private Iterator<FromType> mSubcontractor = iterable.iterator();

                    public boolean hasNext() {

                        return mSubcontractor.hasNext();
                    }

                    public ToType next() {

                        return conv.convert( mSubcontractor.next() );
                    }

                    public void remove() {

                        ZDek.CHECK( false );
                    }};
            }};
    }

    /**
     * Filters without converting, as a lazy view.
     */
    public static <T> Iterable<T> toIterable( Iterable<T> list, ZPredicate<? super T> predicate ) {

        return toIterable( list,
                ZPredicate.Utilities.getTrue(),
                Convertor.Utilities.getIdentity(),
                predicate );
    }

    public static <ToType, FromType> Iterable<ToType> toIterable( Iterable<? extends FromType> list,
                                                                    Convertor<ToType, FromType> conv,
                                                                    ZPredicate<? super FromType> predicate) {

        return toIterable( list,
                ZPredicate.Utilities.getTrue(),
                conv,
                predicate );
    }

    public static <ToType, FromType> Iterable<ToType> toIterable( Iterable<? extends FromType> list,
            ZPredicate<? super ToType> predicate,
            Convertor<ToType, FromType> conv) {

        return toIterable( list, predicate, conv, ZPredicate.Utilities.getTrue() );
    }

    /**
     * General lazy view with input filter, conversion and output filter; a null iterable gives
     * null. Either filter may be null and is then skipped, while conv must be non-null.
     */
    public static <ToType, ConvertedType extends ToType, FromType> Iterable<ToType> toIterable( final Iterable<FromType> iterable,
            final ZPredicate<? super ToType> outputSelection,
            final Convertor<ConvertedType, ? super FromType> conv,
            final ZPredicate<? super FromType> inputSelection ) {

        if ( iterable == null ) return null;

        ZDek.CHECK( conv != null );

        return new Iterable<ToType>(){

            public Iterator<ToType> iterator() {

                Iterator<ToType> iterator = new Iterator<ToType>() {

                    private Iterator<? extends FromType> mSubcontractor = iterable.iterator();
                    // Holds the next value to hand out; null marks that the source is exhausted.
                    private ToType mPrefetched = null;

                    public boolean hasNext() {

                        // True while the slot holds a value, so it never touches the source
                        // itself.
                        return mPrefetched != null;
                    }

                    // Returns the held value and fills the slot with the following match, so the
                    // source is read one match ahead of the caller.
                    public ToType next() {

                        ToType tmp = mPrefetched;

                        tryPrefetch();

                        return tmp;
                    }

                    public void remove() {

                        ZDek.CHECK( false );
                    }

                    // Advances past items rejected by either filter and stops at the first
                    // accepted one; with no match left it empties the slot.
                    private void tryPrefetch(){

                        while ( mSubcontractor.hasNext() ) {

                            FromType fromItem = mSubcontractor.next();

                            // The input filter runs before conversion, so rejected items never
                            // reach the convertor.
                            if ( inputSelection != null && !inputSelection.test( fromItem ) ) continue;

                            ConvertedType convertedItem = conv.convert( fromItem );

                            if ( outputSelection != null && !outputSelection.test( convertedItem ) ) continue;

                            mPrefetched = convertedItem;
                            return;
                        }

                        mPrefetched = null;
                    }};

                // primes the first element; the initial prefetch slot is empty
                ZDek.CHECK( iterator.next() == null );

                return iterator;
            }};
    }

    // for hash maps

    public static <T, K extends T, V> Iterable<T> toKeyIterable( HashMap<K, V> map ) {

        if ( map == null ) return null;

        // Lazy view over the key set, so iteration sees the map as it is at that time.
        return toIterable( map.keySet() );
    }

    /**
     * Lazy view over the map's values, read at iteration time like the key view.
     */
    public static <T, K, V extends T> Iterable<T> toValueIterable( HashMap<K, V> map ) {

        if ( map == null ) return null;

        return toIterable( map.values() );
    }

    /**
     * Copy into a factory-made collection with no filtering or conversion.
     */
    public static <R extends Collection<T>, T> R toCollection( ZFactory<R> factory, Iterable<? extends T> list ) {

        return toCollection( factory, list, ZPredicate.Utilities.getTrue(), Convertor.Utilities.getIdentity( ), ZPredicate.Utilities.getTrue() );
    }

    public static <R extends Collection<T>, T> R toCollection( ZFactory<R> factory, Iterable<? extends T> list, ZPredicate<? super T> filterOnToType ) {

        return toCollection( factory, list, ZPredicate.Utilities.getTrue(), Convertor.Utilities.getIdentity( ), filterOnToType );
    }

    public static <R extends Collection<ToType>, ToType, FromType> R toCollection( ZFactory<R> factory,
            Iterable<FromType> list,
            Convertor<ToType, FromType> conv) {

        return toCollection( factory, list, ZPredicate.Utilities.getTrue(), conv, ZPredicate.Utilities.getTrue() );
    }

    public static <R extends Collection<ToType>, ToType, FromType> R toCollection( ZFactory<R> factory,
            Iterable<FromType> list,
            Convertor<ToType, FromType> conv,
            ZPredicate<FromType> filterOnFromType ) {

        return toCollection( factory, list, ZPredicate.Utilities.getTrue(), conv, filterOnFromType );
    }

    public static <R extends Collection<ToType>, ToType, FromType> R toCollection( ZFactory<R> factory,
            Iterable<FromType> list,
            ZPredicate<ToType> predicate,
            Convertor<ToType, FromType> conv) {

        return toCollection( factory, list, predicate, conv, ZPredicate.Utilities.getTrue() );
    }

    /**
     * General form behind the toCollection and toLinkedList overloads. Null input gives null, and
     * null filters are replaced with always-true ones. The factory and convertor must be non-null.
     * Items are added in iteration order.
     */
    public static <R extends Collection<ToType>, ToType, ConvertedType extends ToType, FromType>
        R toCollection( ZFactory<R> factory,
                Iterable<FromType> list,
                ZPredicate<? super ToType> predicate,
                Convertor<ConvertedType, ? super FromType> conv,
                ZPredicate<? super FromType> filterOnFromType ) {

        if ( list == null ) return null;

        // Replacing a null filter here lets callers pass null to mean "keep everything".
        if ( filterOnFromType == null ) filterOnFromType = ZPredicate.Utilities.getTrue();

        if ( predicate == null ) predicate = ZPredicate.Utilities.getTrue();

        ZDek.CHECK( conv != null );

        ZDek.CHECK( factory != null );

        R result = factory.generate();

        for ( FromType fromValue : list ) {

            if ( !filterOnFromType.test( fromValue ) ) continue;

            ConvertedType toValue = conv.convert( fromValue );

            if ( !predicate.test(  toValue ) ) continue;

            result.add( toValue );
        }

        return result;
    }

    /**
     * append to collection. without duplicates.
     */
    public static <ToType, FromType extends ToType> void merge( Collection<ToType> target,
            Iterable<FromType> source ) {

        merge( target, source,
                ZPredicate.Utilities.getTrue(),
                Convertor.Utilities.getIdentity( ),
                ZPredicate.Utilities.getTrue() );
    }

    public static <ToType, FromType extends ToType> void merge( Collection<ToType> target,
            Iterable<FromType> source,
            ZPredicate<? super FromType> filterOnFromType ) {

        merge( target, source,
                ZPredicate.Utilities.getTrue(),
                Convertor.Utilities.getIdentity( ),
                filterOnFromType );
    }

    public static <ToType, FromType> void merge( Collection<ToType> target,
            Iterable<FromType> source,
            Convertor<ToType, ? super FromType> conv ) {

        merge( target, source,
                ZPredicate.Utilities.getTrue(),
                conv,
                ZPredicate.Utilities.getTrue() );
    }

    public static <ToType, FromType> void merge( Collection<ToType> target,
            Iterable<FromType> source,
            Convertor<ToType, ? super FromType> conv,
            ZPredicate<? super FromType> filterOnFromType ) {

        merge( target, source,
                ZPredicate.Utilities.getTrue(),
                conv,
                filterOnFromType );
    }

    public static <ToType, FromType> void merge( Collection<ToType> target,
            Iterable<FromType> source,
            ZPredicate<? super ToType> filterOnToType,
            Convertor<ToType, ? super FromType> conv ) {

        merge( target, source,
                filterOnToType,
                conv,
                ZPredicate.Utilities.getTrue() );
    }

    /**
     * General merge. Each source item passes the input filter, is converted, passes the output
     * filter, and is added only if target does not already contain it. Example: target [a], source
     * [a,b,b] gives [a,b]. A null source adds nothing.
     */
    public static <ToType, FromType> void merge( Collection<ToType> target,
            Iterable<FromType> source,
            ZPredicate<? super ToType> filterOnToType,
            Convertor<ToType, ? super FromType> conv,
            ZPredicate<? super FromType> filterOnFromType ) {

        if ( source == null ) return;

        for ( FromType fromValue : source ) {

            if ( !filterOnFromType.test( fromValue ) ) continue;

            ToType toValue = conv.convert( fromValue );

            if ( !filterOnToType.test( toValue ) ) continue;

            // Checking the target itself also catches repeats within the source, because earlier
            // ones are already added; with a list target each check is a linear scan.
            if ( target.contains( toValue ) ) continue;

            target.add( toValue );
        }
    }

    /**
     * Merges two inputs sorted by comp into one sorted collection. Example: thiss [1,3] and that
     * [1,2] give [1,1,2,3], where the first 1 comes from that.
     */
    public static <R extends Collection<T>, T> R mergeSortedCollections( ZFactory<R> factory,
            Iterable<? extends T> thiss,
            Iterable<? extends T> that,
            Comparator<? super T> comp ){

        // Only both null gives null; if one is null the other is copied as is, without the
        // sortedness check.
        if ( thiss == null && that == null ) return null;

        if ( thiss == null ) return toCollection( factory, that );

        if ( that == null ) return toCollection( factory, thiss );

        // Both inputs are checked for order before merging, which costs one extra pass over each.
        ZDek.CHECK( isSorted( thiss, comp ) );
        ZDek.CHECK( isSorted( that, comp ) );

        R result = factory.generate();

        Iterator<? extends T> iTh = thiss.iterator();
        Iterator<? extends T> iTt = that.iterator();

        // The current head of each input, with null marking that input as used up.
        T vTh = iTh.hasNext( ) ? iTh.next( ) : null;
        T vTt = iTt.hasNext( ) ? iTt.next( ) : null;

        while( vTh != null && vTt != null ) {

            // On a tie the else branch takes the item from that first.
            if ( comp.compare( vTh, vTt ) < 0 ) {

                // this smaller:

                result.add( vTh );
                vTh = iTh.hasNext( ) ? iTh.next( ) : null;

            } else {

                // that smaller or equal:

                result.add( vTt );
                vTt = iTt.hasNext( ) ? iTt.next( ) : null;
            }
        }

        // At most one side still holds a head when the loop ends; it is added before the rest of
        // its iterator is drained.
        if ( vTh != null ) result.add( vTh );

        if ( vTt != null ) result.add( vTt );

        while( iTh.hasNext( ) ) result.add( iTh.next( ) );

        while( iTt.hasNext( ) ) result.add( iTt.next( ) );

        return result;
    }

    /**
     * Checks non-decreasing order: equal neighbours pass, so [1,1,2] is sorted and [2,1] is not. A
     * null or empty list counts as sorted.
     */
    public static <T> boolean isSorted( Iterable<? extends T> list, Comparator<T> comp ){

        if ( list == null ) return true;

        Iterator<? extends T> it = list.iterator( );

        if ( !it.hasNext( ) ) return true;

        T prev = it.next( );

        while( it.hasNext( ) ) {

            T curr = it.next( );

            // Only a strictly greater predecessor fails the check.
            if ( comp.compare( prev, curr ) > 0 ) return false;

            prev = curr;
        }

        return true;
    }

    /**
     * Keeps the first occurrence of each value in iteration order: [a,b,a,c] gives [a,b,c].
     * Equality is by equals and hashCode through the visited set, and null input gives null.
     */
    public static <R extends Collection<T>, T> R eliminateDuplicates( ZFactory<R> factory, Iterable<T> list ){

        if ( list == null ) return null;

        HashSet<T> visited = new HashSet<T>( );
        R result = factory.generate();

        for ( T v : list ) {

            // Membership is tracked in the visited set rather than in result, so duplicate
            // detection stays fast whatever collection the factory makes.
            if ( visited.contains( v ) ) continue;

            visited.add( v );
            result.add( v );
        }

        return result;
    }

    /**
     * Filtered view returned by findAll; it holds the source and predicate and copies nothing.
     */
    private static class IterableWithPredicate<T> implements Iterable<T> {

        private Iterable<T> mList;
        private ZPredicate<T> mPredicate;

        private IterableWithPredicate( Iterable<T> thiss, ZPredicate<T> predicate ) {

            mList = thiss;
            mPredicate = predicate;
        }

        /**
         * Each call builds a new iterator over a new source iterator, so separate passes do not
         * interfere.
         */
        public Iterator<T> iterator( ) {

            return new IteratorWithPredicate<>( this );
        }
    }

    /**
     * Filtering iterator that looks ahead in hasNext so it can report whether any remaining item
     * matches.
     */
    private static class IteratorWithPredicate<T> implements Iterator<T> {

        private IterableWithPredicate<T> mIterable;
        private Iterator<T> mIterator;

        /**
         * When true, mNextValue holds a matched item not yet handed out, so repeated hasNext calls
         * do not skip items.
         */
        boolean mNextHasBeenPerformed = false;
        T mNextValue;

        private IteratorWithPredicate( IterableWithPredicate<T> iterable ) {

            mIterable = iterable;
            mIterator = mIterable.mList.iterator();
        }

        @Override
        public boolean hasNext() {

            // A stored match is reported again without reading the source, keeping hasNext free of
            // side effects once it has found one.
            if ( mNextHasBeenPerformed ){

                // previous "hasNext" has been performed previously:

                return true;

            }else{

                while( mIterator.hasNext() ){

                    mNextValue = mIterator.next();

                    if ( mIterable.mPredicate.test( mNextValue ) ){

                            // we have next indeed:

                            mNextHasBeenPerformed = true;
                            return true;
                        }
                    }

                    // fallthrough: no true-predicate next has been found:

                    return false;
                }
        }

        public T next() {

            // Calls hasNext first, so next works whether or not the caller checked, and fails once
            // no match remains.
            if ( !hasNext() ) throw new NoSuchElementException();

            assert mNextHasBeenPerformed;

            mNextHasBeenPerformed = false;

            return mNextValue;
        }

        public void remove() {

            // Removal is not offered on this filtered iterator.
            throw new AssertionError();
        }
    }
}
