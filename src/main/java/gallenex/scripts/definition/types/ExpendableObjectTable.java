package gallenex.scripts.definition.types;

import java.util.Iterator;

/** Related to ObjectTable. Size is not defined. Initial state is just <i>empty</i>.
 * Index is an Integer in range from 0 to size.
 * The items are supposed to added sequentically until size. Empty gaps are not supported.  
 * 
 */
public class ExpendableObjectTable implements java.lang.Iterable<Object> {

    /** Creates an empty ExpendableObjectTable.
     * @return
     */
    public static ExpendableObjectTable create() {
        
        
        return null;
    }
    
    /** Creates ExpendableObjectTable with specified content. 
     * @param anElementClassName
     * @param anElementState
     * @return
     */
    public static ExpendableObjectTable create(String anElementClassName, String anElementState) {

        
        return null;
    }

    /**
     * @return size of the table
     */
    public int getSize() {

        return 0;
    }

    /** Gets element according to index. Element could be any object.  Assertion for null 
     * @param anIndex - Integer, not Number. For null values exception is raised 
     * @return
     */
    public Object getAt(int anIndex) {

        // The index is a primitive int, so a null Integer fails at unboxing in the caller, before
        // this method runs.
        return null;
    }

    /** Sets element to table in index position.
     * @param anIndex - Integer, not Number. For null values exception is raised
     * @param anObj 
     */
    public void setAt(int anIndex, Object anObj) {

        
    }
    /** Appends given element to table.
     * @param anObj 
     */
    public void add(Object anObj) {

        
    }
    /** Orders table items
     */
    public void sort() {

        
    }    
    /** Orders table items by specified element  using extended language features  
     * @param anExtendedPathExpression
     */
    public void sortExt(String anExtendedPathExpression) {

        
    }    
    
    /** Removes all members from the table
     */
    public void removeAll() {

        
    }    
    
    /** Removes given items from the table
     * @param anIndex - Integer, not Number. For null values exception is raised
     */
    public void removeAt(int anIndex) {

        
    }    
    /** Checks is element present in a table 
     * @param anObj 
     * @return integer position index <> null value  or  -1 if object is not present in table 
     */
    public int indexOf(Object anObj) {

        // The index is a primitive int here too, so it can never itself be null.
        return 0;
    }    
    
    /** Checks is element present in a table 
     * @param anObj 
     * @return boolean true <> null value 
     */
    public boolean contains(Object anObj) {

        return false;
    }    

    // implements Iterable<Object>
    @Override
    public Iterator<Object> iterator() {

        // Being Iterable lets the table be used directly in a for-each loop over Object.
        return null;
    }
}
