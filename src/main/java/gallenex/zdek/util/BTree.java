package gallenex.zdek.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * A sorted multimap: each key holds the values put under it, in the order they were put.
 */
public class BTree<K extends Comparable<K>, V>
{
	private final TreeMap<K, ArrayList<V>> mMap = new TreeMap<>();
	private int mCount = 0;

	public void put(K key, V value)
	{
		mMap.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		mCount++;
	}

	/**
	 * Removes one occurrence of the value under the key.
	 */
	public void remove(K key, V value)
	{
		ArrayList<V> values = mMap.get(key);
		if ((values != null) && values.remove(value))
		{
			mCount--;
			if (values.isEmpty()) mMap.remove(key);
		}
	}

	/**
	 * The values under the key, or null when there is none.
	 */
	public Collection<V> valuesOf(K key)
	{
		return mMap.get(key);
	}

	/**
	 * All the values, in key order.
	 */
	public Collection<V> values()
	{
		ArrayList<V> result = new ArrayList<>(mCount);
		for (ArrayList<V> values : mMap.values()) result.addAll(values);
		return result;
	}

	/**
	 * Number of values.
	 */
	public int count()
	{
		return mCount;
	}

	public void clear()
	{
		mMap.clear();
		mCount = 0;
	}
}
