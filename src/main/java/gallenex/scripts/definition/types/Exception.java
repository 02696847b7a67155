package gallenex.scripts.definition.types;

/** The class can be used to handle exceptions in catch blocks
 * 
 */
public class Exception extends java.lang.Exception {

    /**
     * Within this package the simple name Exception means this class, not java.lang.Exception.
     */
    public static Exception create(String aMessage) {
        
        
        return null;
    }

}
