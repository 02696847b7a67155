package gallenex.zdek;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/** Simple class to allow handle more than one objects in one hash entry.
 * Objects are stored according to addition order.
 * 
 */
public class HashMapOfList <K, V> {
    
    private HashMap <K, LinkedList <V>> mMap = new HashMap <K, LinkedList <V>> ();
    
    public void add (K aKey, V aValue) {
        
        LinkedList <V> aList = mMap.get(aKey);
        
        if (aList == null) {
           // The list is created on the first add, so a key with no adds never appears in keysSet.
           mMap.put (aKey,  aList = new LinkedList <V> ());
        }
        aList.add(aValue);
        
    }
    
    public LinkedList <V> get (K aKey) {
        
        LinkedList <V> aList = mMap.get(aKey);
        
        // A missing key gets a fresh list that is not stored, so adding to it changes nothing; an
        // existing key returns the live list.
        if (aList == null) 
           return new LinkedList <V> ();
        return aList;
    }

    public Set<K> keysSet() {

    	// Live views: removing through them changes the map.
    	return mMap.keySet();
    }
    
    public Set<Map.Entry<K, LinkedList <V>>> entrySet() {

    	return mMap.entrySet();
    }
    

    public void clear() {
    	mMap.clear();
    }


    
}
