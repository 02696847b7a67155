package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

/**
 * Model class for records of <code>S_SYS_RegisteredDevice</code> ZDEK Table. 
 * 
 */
public class S_SYS_RegisteredDevice {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_RegisteredDevice create(Entity entity) {
        // Returns null for any entity, so a caller must check the result before reading columns.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_RegisteredDevice create(DBag bag, String bagKey) {
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_RegisteredDevice</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_RegisteredDevice getEntity(DBag entities, String bagKey) {
        return null;
    }
    
    /**
     * Returns an entity representing this instance.
     */
    public Entity getEntity() {
        // Always null, so no entity is available to persist changes made through the setters.
        return null;
    }
    
    /**
     * @return Entity's Id
     */
    public Integer getRegisteredDevice_Id() {
        return null;
    }
    
    /**
     * @param defaultValue value to return if the Id is <code>null</code>
     * @return Entity's Id or specified default value if it is <code>null</code>
     */
    public Integer getRegisteredDevice_IdOr(Integer defaultValue) {
        return null;
    }
    
    /**
     * Sets Entity's Id.
     * 
     * @param value Id to be assigned to the Entity
     */
    public void setRegisteredDevice_Id(Integer value) {
        // The id is not stored; getRegisteredDevice_Id keeps returning null.
        return;
    }
    
    /**
     * Column 'Generated_Id'
     */
    public String getGenerated_Id() {
        return null;
    }

    /**
     * Column 'Generated_Id', or specified default value if it is <code>null</code>
     */
    public String getGenerated_IdOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'Generated_Id'.
     */
    public void setGenerated_Id(String value) {
        return;
    }

    /**
     * Column 'DeviceName'
     */
    public String getDeviceName() {
        return null;
    }

    /**
     * Column 'DeviceName', or specified default value if it is <code>null</code>
     */
    public String getDeviceNameOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'DeviceName'.
     */
    public void setDeviceName(String value) {
        return;
    }

    /**
     * Column 'DeviceType'
     */
    public Integer getDeviceType() {
        // DeviceType is a boxed Integer, null here, and unboxing it into an int throws
        // NullPointerException.
        return null;
    }

    /**
     * Column 'DeviceType', or specified default value if it is <code>null</code>
     */
    public Integer getDeviceTypeOr(Integer defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'DeviceType'.
     */
    public void setDeviceType(Integer value) {
        return;
    }

    /**
     * Column 'Session_Id'
     */
    public S_SYS_Session getSession_Id() {
        // Returns the referenced S_SYS_Session record rather than its key; here that is always
        // null.
        return null;
    }

    /**
     * Column 'Session_Id', or specified default value if it is <code>null</code>
     */
    public S_SYS_Session getSession_IdOr(S_SYS_Session defaultValue) {
        return null;
    }

    /**
     * Array of 'S_SYS_RegisteredDevice' records with FK pointing to given 
     * S_SYS_Session on attribute 'Session_Id'.
     * @param Session_Id S_SYS_Session instance to get records for
     */
    public static ExpendableObjectTable allBySession_Id(S_SYS_Session Session_Id) {
        // Null rather than an empty table comes back, so loops over the result need a null check
        // first.
        return null;
    }

    /**
     * First 'S_SYS_RegisteredDevice' record with FK pointing to given 
     * S_SYS_Session on attribute 'Session_Id' or <code>null</code> if there isn't one.
     * @param Session_Id S_SYS_Session instance to get records for
     */
    public static S_SYS_RegisteredDevice firstBySession_Id(S_SYS_Session Session_Id) {
        // A null result here says nothing about the data, since every argument gives null.
        return null;
    }

    /**
     * Sets value of column 'Session_Id'.
     */
    public void setSession_Id(Integer value) {
        // Accepts the Session key as an Integer, while the getter returns an S_SYS_Session;
        // nothing is stored.
        return;
    }

    /**
     * Column 'CreationTime'
     */
    public Date getCreationTime() {
        return null;
    }

    /**
     * Column 'CreationTime', or specified default value if it is <code>null</code>
     */
    public Date getCreationTimeOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'CreationTime'.
     */
    public void setCreationTime(Date value) {
        // Nothing is stored, so getCreationTime still returns null afterwards.
        return;
    }

    /**
     * Column 'UserStamp'
     */
    public Integer getUserStamp() {
        // UserStamp is typed as a plain Integer rather than a record, so no allBy or firstBy
        // lookup exists for it.
        return null;
    }

    /**
     * Column 'UserStamp', or specified default value if it is <code>null</code>
     */
    public Integer getUserStampOr(Integer defaultValue) {
        // The default is not consulted; null is returned whatever is passed.
        return null;
    }

    /**
     * Sets value of column 'UserStamp'.
     */
    public void setUserStamp(Integer value) {
        return;
    }

    /**
     * Column 'TimeStamp'
     */
    public Date getTimeStamp() {
        return null;
    }

    /**
     * Column 'TimeStamp', or specified default value if it is <code>null</code>
     */
    public Date getTimeStampOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'TimeStamp'.
     */
    public void setTimeStamp(Date value) {
        return;
    }

}
