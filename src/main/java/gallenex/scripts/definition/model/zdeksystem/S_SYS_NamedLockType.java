/*
 * Holds a lock type's id, name and description, obtained from an Entity or a named DBag entry;
 * S_SYS_NamedLock refers to it. Every getter returns null and every setter discards its value.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Entity;

public class S_SYS_NamedLockType {

    public static S_SYS_NamedLockType create(Entity entity) {
        return null;
    }

    /**
     * Returns null without reading bag or name.
     */
    public static S_SYS_NamedLockType create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_NamedLockType getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getNamedLockType_ID() {
        return null;
    }

    public Integer getNamedLockType_IDOr(Integer def) {
        return null;
    }

    public void setNamedLockType_ID(Integer value) { }

    public String getLockTypeName() {
        return null;
    }

    /**
     * Returns null whatever def is.
     */
    public String getLockTypeNameOr(String def) {
        return null;
    }

    public void setLockTypeName(String value) { }

    public String getDescription() {
        return null;
    }

    public String getDescriptionOr(String def) {
        return null;
    }

    public void setDescription(String value) { }
}
