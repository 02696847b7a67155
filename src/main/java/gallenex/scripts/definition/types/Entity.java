/*
 * Every Entity reports created and modified as true, a null DBag and zero attributes.
 */
package gallenex.scripts.definition.types;

public class Entity {

    public boolean isCreated() {
        return true;
    }
    public boolean isModified() {
        return true;
    }
    public DBag getDBag() {
        return null;
    }
    public int getAttributeCount() {
        return 0;
    }

}
