package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

/**
 * Model class for records of <code>S_SYS_Session</code> ZDEK Table. 
 * 
 */
public class S_SYS_Session {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_Session create(Entity entity) {
        // Returns null for any entity, so every caller must null-check before reading columns.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_Session create(DBag bag, String bagKey) {
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_Session</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_Session getEntity(DBag entities, String bagKey) {
        // No lookup of the key occurs; the result is null for every bag and key.
        return null;
    }
    
    /**
     * Returns an entity representing this instance.
     */
    public Entity getEntity() {
        // Always null, so there is no entity through which changes could be persisted.
        return null;
    }
    
    /**
     * @return Entity's Id
     */
    public Integer getSession_Id() {
        return null;
    }
    
    /**
     * @param defaultValue value to return if the Id is <code>null</code>
     * @return Entity's Id or specified default value if it is <code>null</code>
     */
    public Integer getSession_IdOr(Integer defaultValue) {
        return null;
    }
    
    /**
     * Sets Entity's Id.
     * 
     * @param value Id to be assigned to the Entity
     */
    public void setSession_Id(Integer value) {
        // This sets the record's own key, whereas setSession_Id in S_SYS_RegisteredDevice sets a
        // foreign key; nothing is stored here.
        return;
    }
    
    /**
     * Column 'User_Id'
     */
    public S_SYS_User getUser_Id() {
        // Yields the referenced S_SYS_User record rather than its key; here always null.
        return null;
    }

    /**
     * Column 'User_Id', or specified default value if it is <code>null</code>
     */
    public S_SYS_User getUser_IdOr(S_SYS_User defaultValue) {
        return null;
    }

    /**
     * Array of 'S_SYS_Session' records with FK pointing to given 
     * S_SYS_User on attribute 'User_Id'.
     * @param User_Id S_SYS_User instance to get records for
     */
    public static ExpendableObjectTable allByUser_Id(S_SYS_User User_Id) {
        // Null comes back instead of an empty table, so iterate only after a null check.
        return null;
    }

    /**
     * First 'S_SYS_Session' record with FK pointing to given 
     * S_SYS_User on attribute 'User_Id' or <code>null</code> if there isn't one.
     * @param User_Id S_SYS_User instance to get records for
     */
    public static S_SYS_Session firstByUser_Id(S_SYS_User User_Id) {
        // A null result from this method says nothing about the data, as every argument gives
        // null.
        return null;
    }

    /**
     * Sets value of column 'User_Id'.
     */
    public void setUser_Id(Integer value) {
        // Takes the raw User key as an Integer, while getUser_Id returns a record; the value is
        // not stored.
        return;
    }

    /**
     * Column 'UserName'
     */
    public String getUserName() {
        // UserName is held apart from the User_Id link, and this class does not keep the two in
        // step.
        return null;
    }

    /**
     * Column 'UserName', or specified default value if it is <code>null</code>
     */
    public String getUserNameOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'UserName'.
     */
    public void setUserName(String value) {
        return;
    }

    /**
     * Column 'Token'
     */
    public String getToken() {
        return null;
    }

    /**
     * Column 'Token', or specified default value if it is <code>null</code>
     */
    public String getTokenOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'Token'.
     */
    public void setToken(String value) {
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
        return;
    }

    /**
     * Column 'ManagingServerName'
     */
    public String getManagingServerName() {
        return null;
    }

    /**
     * Column 'ManagingServerName', or specified default value if it is <code>null</code>
     */
    public String getManagingServerNameOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'ManagingServerName'.
     */
    public void setManagingServerName(String value) {
        return;
    }

    /**
     * Column 'ManagingServerPort'
     */
    public Integer getManagingServerPort() {
        // ManagingServerPort is a boxed Integer, null here, and unboxing it into an int throws
        // NullPointerException.
        return null;
    }

    /**
     * Column 'ManagingServerPort', or specified default value if it is <code>null</code>
     */
    public Integer getManagingServerPortOr(Integer defaultValue) {
        // The default is ignored, so even with a non-null default the result is null and unboxing
        // it throws.
        return null;
    }

    /**
     * Sets value of column 'ManagingServerPort'.
     */
    public void setManagingServerPort(Integer value) {
        return;
    }

    /**
     * Column 'LastProcessedNotification_Id'
     */
    public S_SYS_Notification getLastProcessedNotification_Id() {
        // Returns the S_SYS_Notification record, not its key; here always null.
        return null;
    }

    /**
     * Column 'LastProcessedNotification_Id', or specified default value if it is <code>null</code>
     */
    public S_SYS_Notification getLastProcessedNotification_IdOr(S_SYS_Notification defaultValue) {
        return null;
    }

    /**
     * Array of 'S_SYS_Session' records with FK pointing to given 
     * S_SYS_Notification on attribute 'LastProcessedNotification_Id'.
     * @param LastProcessedNotification_Id S_SYS_Notification instance to get records for
     */
    public static ExpendableObjectTable allByLastProcessedNotification_Id(S_SYS_Notification LastProcessedNotification_Id) {
        // Null rather than an empty table, so check the result before iterating.
        return null;
    }

    /**
     * First 'S_SYS_Session' record with FK pointing to given 
     * S_SYS_Notification on attribute 'LastProcessedNotification_Id' or <code>null</code> if there isn't one.
     * @param LastProcessedNotification_Id S_SYS_Notification instance to get records for
     */
    public static S_SYS_Session firstByLastProcessedNotification_Id(S_SYS_Notification LastProcessedNotification_Id) {
        // A null result does not show that no session points at the given notification.
        return null;
    }

    /**
     * Sets value of column 'LastProcessedNotification_Id'.
     */
    public void setLastProcessedNotification_Id(Integer value) {
        // Takes the Integer key, not a record; nothing is stored, so the getter still returns
        // null.
        return;
    }

    /**
     * Column 'LastProcessedNotificationTime'
     */
    public Date getLastProcessedNotificationTime() {
        return null;
    }

    /**
     * Column 'LastProcessedNotificationTime', or specified default value if it is <code>null</code>
     */
    public Date getLastProcessedNotificationTimeOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'LastProcessedNotificationTime'.
     */
    public void setLastProcessedNotificationTime(Date value) {
        return;
    }

    /**
     * Column 'DataServerClientIP'
     */
    public String getDataServerClientIP() {
        return null;
    }

    /**
     * Column 'DataServerClientIP', or specified default value if it is <code>null</code>
     */
    public String getDataServerClientIPOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'DataServerClientIP'.
     */
    public void setDataServerClientIP(String value) {
        return;
    }

    /**
     * Column 'DataServerClientDetails'
     */
    public String getDataServerClientDetails() {
        return null;
    }

    /**
     * Column 'DataServerClientDetails', or specified default value if it is <code>null</code>
     */
    public String getDataServerClientDetailsOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'DataServerClientDetails'.
     */
    public void setDataServerClientDetails(String value) {
        return;
    }

    /**
     * Column 'OriginatorClientIP'
     */
    public String getOriginatorClientIP() {
        return null;
    }

    /**
     * Column 'OriginatorClientIP', or specified default value if it is <code>null</code>
     */
    public String getOriginatorClientIPOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'OriginatorClientIP'.
     */
    public void setOriginatorClientIP(String value) {
        return;
    }

    /**
     * Column 'OriginatorClientDetails'
     */
    public String getOriginatorClientDetails() {
        return null;
    }

    /**
     * Column 'OriginatorClientDetails', or specified default value if it is <code>null</code>
     */
    public String getOriginatorClientDetailsOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'OriginatorClientDetails'.
     */
    public void setOriginatorClientDetails(String value) {
        return;
    }

    /**
     * Column 'PermanentSession_Id'
     */
    public S_SYS_PermanentSession getPermanentSession_Id() {
        // Returns the referenced S_SYS_PermanentSession record rather than its key; always null
        // here.
        return null;
    }

    /**
     * Column 'PermanentSession_Id', or specified default value if it is <code>null</code>
     */
    public S_SYS_PermanentSession getPermanentSession_IdOr(S_SYS_PermanentSession defaultValue) {
        return null;
    }

    /**
     * Array of 'S_SYS_Session' records with FK pointing to given 
     * S_SYS_PermanentSession on attribute 'PermanentSession_Id'.
     * @param PermanentSession_Id S_SYS_PermanentSession instance to get records for
     */
    public static ExpendableObjectTable allByPermanentSession_Id(S_SYS_PermanentSession PermanentSession_Id) {
        // Like the other allBy methods, this returns null, never an empty table.
        return null;
    }

    /**
     * First 'S_SYS_Session' record with FK pointing to given 
     * S_SYS_PermanentSession on attribute 'PermanentSession_Id' or <code>null</code> if there isn't one.
     * @param PermanentSession_Id S_SYS_PermanentSession instance to get records for
     */
    public static S_SYS_Session firstByPermanentSession_Id(S_SYS_PermanentSession PermanentSession_Id) {
        // A null result here does not show that no session links to the given permanent session.
        return null;
    }

    /**
     * Sets value of column 'PermanentSession_Id'.
     */
    public void setPermanentSession_Id(Integer value) {
        // Accepts the Integer key; nothing is stored.
        return;
    }

    /**
     * Column 'Locale'
     */
    public String getLocale() {
        return null;
    }

    /**
     * Column 'Locale', or specified default value if it is <code>null</code>
     */
    public String getLocaleOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'Locale'.
     */
    public void setLocale(String value) {
        return;
    }

    /**
     * Column 'ValidationToken'
     */
    public String getValidationToken() {
        return null;
    }

    /**
     * Column 'ValidationToken', or specified default value if it is <code>null</code>
     */
    public String getValidationTokenOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'ValidationToken'.
     */
    public void setValidationToken(String value) {
        return;
    }

}
