/*
 * Presents an existing array as an Iterable, so it can be used in for-each loops. Each iterator
 * call returns a fresh cursor starting at index 0, and removal is not supported.
 */
package gallenex.zdek.util;

import java.util.Iterator;

public class IterableArray<T> implements Iterable<T>
{
    public IterableArray( T[] array )
    {
        // Keeps the array reference itself, so later writes to the array are seen by iterators.
        mArray = array;
    }

    public Iterator<T> iterator()
    {
        return new ArrayIterator();
    }

    // PRIVATE =========================================================================================================

    T[] mArray;

    private class ArrayIterator implements Iterator<T>
    {
        public ArrayIterator()
        {
            mIndex = 0;
        }

        public boolean hasNext()
        {
            return mIndex < IterableArray.this.mArray.length;
        }

        public T next()
        {
            // Calling next past the end throws ArrayIndexOutOfBoundsException from the array
            // access.
            return IterableArray.this.mArray[ mIndex++ ];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        private int mIndex;
    }
}
