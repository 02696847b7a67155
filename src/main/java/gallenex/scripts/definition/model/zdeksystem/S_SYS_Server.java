package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;

/**
 * Model class for records of <code>S_SYS_Server</code> ZDEK Table. 
 * 
 */
public class S_SYS_Server {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_Server create(Entity entity) {
        // Returns null for any entity, so callers must null-check before use.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_Server create(DBag bag, String bagKey) {
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_Server</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_Server getEntity(DBag entities, String bagKey) {
        // No lookup happens; null comes back for every bag and key.
        return null;
    }
    
    /**
     * Returns an entity representing this instance.
     */
    public Entity getEntity() {
        return null;
    }
    
    /**
     * @return Entity's Id
     */
    public Integer getServer_Id() {
        return null;
    }
    
    /**
     * @param defaultValue value to return if the Id is <code>null</code>
     * @return Entity's Id or specified default value if it is <code>null</code>
     */
    public Integer getServer_IdOr(Integer defaultValue) {
        // The default value is ignored; null is returned even when a non-null default is given.
        return null;
    }
    
    /**
     * Sets Entity's Id.
     * 
     * @param value Id to be assigned to the Entity
     */
    public void setServer_Id(Integer value) {
        // The value is not kept, so getServer_Id still returns null afterwards.
        return;
    }
    
    /**
     * Column 'Name'
     */
    public String getName() {
        return null;
    }

    /**
     * Column 'Name', or specified default value if it is <code>null</code>
     */
    public String getNameOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'Name'.
     */
    public void setName(String value) {
        return;
    }

    /**
     * Column 'StartTime'
     */
    public Date getStartTime() {
        return null;
    }

    /**
     * Column 'StartTime', or specified default value if it is <code>null</code>
     */
    public Date getStartTimeOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'StartTime'.
     */
    public void setStartTime(Date value) {
        return;
    }

    /**
     * Column 'LastCallTime'
     */
    public Date getLastCallTime() {
        return null;
    }

    /**
     * Column 'LastCallTime', or specified default value if it is <code>null</code>
     */
    public Date getLastCallTimeOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'LastCallTime'.
     */
    public void setLastCallTime(Date value) {
        // Nothing is recorded, so getLastCallTime returns null even right after this call.
        return;
    }

}
