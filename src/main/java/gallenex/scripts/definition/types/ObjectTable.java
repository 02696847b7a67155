package gallenex.scripts.definition.types;

/** Table could contain arbitrary object of the same class.
 * Size is defined on creation and fix during runtime. Initial state is filled with empty objects.
 * Index is an Integer in range from 0 to size-1
 * 
 */
public class ObjectTable {
    
    /** Creates ObjectTable with specified size and each element. All elements are created empty 
     * @param aSize
     * @return
     */
    public static ObjectTable create(int aSize) {
        
        // The size is fixed here: unlike ExpendableObjectTable, there is no add, remove or sort.
        return null;
    }
    
    /**
     * @return size of the table
     */
    public int getSize() {
        
        return 0;
    }
    
    /** Gets element according to index. Element could be any object.
     * @param anIndex - Integer, not Number. For null values exception is raised 
     * @return
     */
    public Object getAt(int anIndex) {
        
        // Takes a primitive int, so a null Integer index fails at unboxing in the caller, not
        // here.
        return null;
    }
    
    /** Sets element to table in index position.
     * @param anIndex - Integer, not Number. For null values exception is raised
     * @param anObj 
     */
    public void setAt(int anIndex, Object anObj ) {
        
        
    }
    

}
