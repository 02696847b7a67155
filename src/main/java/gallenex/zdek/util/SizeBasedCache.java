package gallenex.zdek.util;

import java.util.HashMap;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;

/**
 * Implements a thread safe cache of objects with a size bound.
 * Any objects removed from the cache are deleted through the value handler.
 * @param <K> Key type
 * @param <V> Value type
 */
public class SizeBasedCache<K, V> {
    
    /**
     * Value handler implements callback to create and delete cache entry
     * values.
     *
     * @param <K> Key type
     * @param <V> Value type
     */
    public static interface ValueHandler<K, V> {
        /**
         * Create the cache value for the given key.
         * @param key the key of the cache value to be created.
         * @return the created value.
         * @throws Exception
         */
        public V create(K key) throws Exception;
        /**
         * Called for evicted entries, removed entries, cleared entries, and values created for a
         * key that was already cached.
         */
        public void delete(V value) throws Exception;
    }
    
    /**
     * Create a cache accessible through the given valueHandler and bounded in
     * its maximum size by maxSize. When an element is about to be inserted in
     * the cache, the valueHandler.create() method is called to create the
     * associated value to the key value. When elements are removed from the
     * cache, they are deleted, by calling valueHandler.delete() method. 
     * @param valueHandler Cache elements value handlers.
     * @param maxNumEntries Max number of elements in the cache.
     */
    public SizeBasedCache(ValueHandler<K, V> valueHandler, int maxNumEntries) {
        mValueHandler = valueHandler;
        mMaxSize = maxNumEntries;
    }

    
    /**
     * Retrieves the value in the cache associated to the key. If key is not 
     * found, a new cache value is created and inserted in the cache. Otherwise,
     * the existing element is stored in the cache as the most recently used. 
     * @param key Key of the value to be retrieved.
     * @return the value item associated with this key. Note that the value
     * must not be modified.
     * @throws Exception
     */
    public V get(K key) throws Exception {
        // The first lookup passes null, so it never inserts anything. The value is then created
        // outside the lock. If two threads miss on the same key, both create a value. The second
        // insert finds the existing entry, deletes its own value, and returns the cached one.
        V value = getValue(key, null);
        if (value == null) {
            value = getValue(key, mValueHandler.create(key));
        }
        return value;
    }
    
    /**
     * Updates the cache with the given key that is associated to value. If the
     * item is in the cache, this entry will be now marked as the most recent
     * used entry in the cache and the given value is deleted. If item is not in
     * the cache and a value is given, it gets inserted in the cache. If size of
     * cache exceeds maximum specified size, the item with Least Recently Used
     * policy gets removed. 
     * @param key Key of the value entry to inserted in the cache.
     * @param value Value to be inserted in the cache.
     * @return the cached value, or null if the key is not cached and no value
     * was given.
     * @throws Exception
     */
    private V getValue(K key, V value) throws Exception {
        ListElem<K, V> elem;
        boolean deleteValue = false;
        DoublyLinkedList.Reference<ListElem<K, V>> ref;
        
        // The write lock is taken even for hits, because a hit reorders the list.
        try(ZLocker locker = new ZLocker(mLock.writeLock())) {
        
            ref = mMap.get(key);
            if (ref == null) {
                if (value == null) {
                    return null;
                }
                elem = new ListElem<>();
                elem.mKey = key;
                elem.mValue = value;
                // The front of the list is the most recently used entry, and the tail is the
                // eviction candidate.
                ref = mList.addValueFirst(elem);
                mMap.put(key, ref);
            } else {
                // A value passed for a key that is already cached is discarded. The cached value
                // is kept.
                deleteValue = (value != null);
                mList.remove(ref);
                mList.addFirst(ref);
            }
            // Each call adds at most one entry, so one eviction restores the bound. This delete
            // runs while the lock is still held.
            if (mMap.size() > mMaxSize) {
                DoublyLinkedList.Reference<ListElem<K, V>> lastRef = mList.removeLast();
                mMap.remove(lastRef.mValue.mKey);
                mValueHandler.delete(lastRef.mValue.mValue);
            }
        }
        // The discarded value is deleted after the lock is released.
        if (deleteValue) {
            mValueHandler.delete(value);
        }
        
        return ref.mValue.mValue;
    }
    
    /**
     * Removes the item entry associated to key from the cache and deletes
     * its value. 
     * @param key Key of the item to be removed.
     * @throws Exception
     */
    public void remove(K key) throws Exception {
        
        DoublyLinkedList.Reference<ListElem<K, V>> ref = null;
        
        try(ZLocker locker = new ZLocker(mLock.writeLock())) {
            ref = mMap.get(key);
            if (ref != null) {
                mMap.remove(ref.mValue.mKey);
                mList.remove(ref);
            }
        }
        if (ref != null) {
            // Deleted after the lock is released.
            mValueHandler.delete(ref.mValue.mValue);    
        }
    }
    
    /**
     * Removes all the elements stored in the cache and deletes their values.
     * @throws Exception
     */
    public void clear() throws Exception {
        HashMap<K, DoublyLinkedList.Reference<ListElem<K, V>>> mapValues;
        
        try(ZLocker locker = new ZLocker(mLock.writeLock())) {
            // Swapping in a new map makes the old entries unreachable to other threads, so they
            // can be deleted without holding the lock.
            mapValues = mMap;
            mMap = new HashMap<K, DoublyLinkedList.Reference<ListElem<K, V>>>();
            mList.clear();
        }
        
        /* deletion must occur when lock is no longer used */
        for (DoublyLinkedList.Reference<ListElem<K, V>> ref : mapValues.values()) {
            mValueHandler.delete(ref.mValue.mValue);
        }
    }

    /**
     * Cache entry element.
     * @param <K3> Key type
     * @param <V3> Value type
     */
    private static class ListElem<K3, V3> {
        /**
         * The key is kept so that evicting from the tail can also remove the map entry.
         */
        public K3 mKey;
        public V3 mValue;
    }

    /**
     * Map used for direct seek of LRU elements.
     */
    private HashMap<K, DoublyLinkedList.Reference<ListElem<K, V>>> mMap = new HashMap<K,
        DoublyLinkedList.Reference<ListElem<K, V>>>();
    
    /**
     * Least Recently Used list.
     */
    private DoublyLinkedReferenceList<ListElem<K, V>> mList = new
            DoublyLinkedReferenceList<ListElem<K, V>>();
    
    /**
     * This handle creates and deletes cache values. 
     */
    private ValueHandler<K, V> mValueHandler;
    
    /**
     * Max size of the cache, where size is number of entries.
     */
    private int mMaxSize;
    
    /**
     * Read/write lock used to access the cache from multiple threads.
     */
    private ZLock.ReadWrite mLock = new ZLock.ReadWrite("SizeBasedCache",
            FunctionContext.TimeScale.MILLISECOND);
}
