/*
 * Represents a row with an id, a lock name, a message, an expiry time, a link to its
 * S_SYS_NamedLockType, a link to an S_SYS_Session, and UserStamp and TimeStamp fields. Static
 * methods list or pick locks by type or by session. Every method returns null or discards its
 * argument, so this class neither acquires, releases nor expires locks.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

public class S_SYS_NamedLock {

    public static S_SYS_NamedLock create(Entity entity) {
        return null;
    }

    public static S_SYS_NamedLock create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_NamedLock getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getNamedLock_ID() {
        return null;
    }

    public Integer getNamedLock_IDOr(Integer def) {
        return null;
    }

    public void setNamedLock_ID(Integer value) { }

    public String getLockName() {
        return null;
    }

    public String getLockNameOr(String def) {
        return null;
    }

    /**
     * Discards the name; no uniqueness check is made.
     */
    public void setLockName(String value) { }

    public String getMessage() {
        return null;
    }

    public String getMessageOr(String def) {
        return null;
    }

    public void setMessage(String value) { }

    /**
     * ExpireAt uses the gallenex types Date, not java.util.Date.
     */
    public Date getExpireAt() {
        return null;
    }

    /**
     * Returns null for any def, so no expiry check can be made from this getter.
     */
    public Date getExpireAtOr(Date def) {
        return null;
    }

    public void setExpireAt(Date value) { }

    public S_SYS_NamedLockType getNamedLockType_ID() {
        return null;
    }

    public S_SYS_NamedLockType getNamedLockType_IDOr(S_SYS_NamedLockType def) {
        return null;
    }

    /**
     * Returns null instead of the locks of the given type.
     */
    public static ExpendableObjectTable allByNamedLockType_ID(S_SYS_NamedLockType detailKey) {
        return null;
    }

    public static S_SYS_NamedLock firstByNamedLockType_ID(S_SYS_NamedLockType detailKey) {
        return null;
    }

    /**
     * Takes the type's integer id while the getter returns an S_SYS_NamedLockType; the id is
     * discarded.
     */
    public void setNamedLockType_ID(Integer value) { }

    public S_SYS_Session getSession_Id() {
        return null;
    }

    public S_SYS_Session getSession_IdOr(S_SYS_Session def) {
        return null;
    }

    public static ExpendableObjectTable allBySession_Id(S_SYS_Session detailKey) {
        return null;
    }

    /**
     * Returns null, so it cannot tell whether the session holds a lock.
     */
    public static S_SYS_NamedLock firstBySession_Id(S_SYS_Session detailKey) {
        return null;
    }

    public void setSession_Id(Integer value) { }

    public Integer getUserStamp() {
        return null;
    }

    public Integer getUserStampOr(Integer def) {
        return null;
    }

    public void setUserStamp(Integer value) { }

    public Date getTimeStamp() {
        return null;
    }

    public Date getTimeStampOr(Date def) {
        return null;
    }

    public void setTimeStamp(Date value) { }
}
