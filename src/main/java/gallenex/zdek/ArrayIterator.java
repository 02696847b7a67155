package gallenex.zdek;

import java.util.Iterator;
import java.util.NoSuchElementException;

// implements iterator interface for arrays of objects
public class ArrayIterator <T> implements Iterator <T> {
	
	private T[] mArray;
	
	private int mPosition = 0;

	/**
	 * Keeps the array reference, so writes to the array during iteration are seen; a null array
	 * fails at the first hasNext.
	 */
	public ArrayIterator(T []  anArray) {

		mArray = anArray;
		
	}
	/**
	 * Returns {@code true} if the iteration has more elements. 
	 * (In other words, returns {@code true} if {@link #next} would 
	 * return an element rather than throwing an exception.)
	 *
	 * @return {@code true} if the iteration has more elements
	 */
	public boolean hasNext() {
		
		return mPosition < mArray.length;
	}

	/**
	 * Returns the next element in the iteration.
	 *
	 * @return the next element in the iteration
	 * @throws NoSuchElementException if the iteration has no more elements
	 */
	public T next() throws NoSuchElementException {

		// Past the last element this throws NoSuchElementException rather than
		// ArrayIndexOutOfBoundsException.
		if (hasNext())
			return mArray [mPosition ++];
		throw new NoSuchElementException();
	}

	/**
	 * Removal is not supported by this iterator.
	 *
	 * @throws UnsupportedOperationException always
	 */
	public void remove() {
		
		throw new UnsupportedOperationException();
	}

}
