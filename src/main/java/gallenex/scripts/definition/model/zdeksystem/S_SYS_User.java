package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;

/**
 * Model class for records of <code>S_SYS_User</code> ZDEK Table. 
 * 
 */
public class S_SYS_User {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_User create(Entity entity) {
        // Returns null for any entity, so callers must null-check before reading columns.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_User create(DBag bag, String bagKey) {
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_User</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_User getEntity(DBag entities, String bagKey) {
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
    public Integer getUser_Id() {
        return null;
    }
    
    /**
     * @param defaultValue value to return if the Id is <code>null</code>
     * @return Entity's Id or specified default value if it is <code>null</code>
     */
    public Integer getUser_IdOr(Integer defaultValue) {
        return null;
    }
    
    /**
     * Sets Entity's Id.
     * 
     * @param value Id to be assigned to the Entity
     */
    public void setUser_Id(Integer value) {
        // The id is not stored, so getUser_Id still returns null afterwards.
        return;
    }
    
    /**
     * Column 'UserName'
     */
    public String getUserName() {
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
     * Column 'UserPassword'
     */
    public String getUserPassword() {
        return null;
    }

    /**
     * Column 'UserPassword', or specified default value if it is <code>null</code>
     */
    public String getUserPasswordOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'UserPassword'.
     */
    public void setUserPassword(String value) {
        return;
    }

    /**
     * Column 'LastLoginDate'
     */
    public Date getLastLoginDate() {
        return null;
    }

    /**
     * Column 'LastLoginDate', or specified default value if it is <code>null</code>
     */
    public Date getLastLoginDateOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'LastLoginDate'.
     */
    public void setLastLoginDate(Date value) {
        return;
    }

    /**
     * Column 'LastFailedLoginDate'
     */
    public Date getLastFailedLoginDate() {
        return null;
    }

    /**
     * Column 'LastFailedLoginDate', or specified default value if it is <code>null</code>
     */
    public Date getLastFailedLoginDateOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'LastFailedLoginDate'.
     */
    public void setLastFailedLoginDate(Date value) {
        return;
    }

    /**
     * Column 'PasswordDate'
     */
    public Date getPasswordDate() {
        return null;
    }

    /**
     * Column 'PasswordDate', or specified default value if it is <code>null</code>
     */
    public Date getPasswordDateOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'PasswordDate'.
     */
    public void setPasswordDate(Date value) {
        return;
    }

    /**
     * Column 'PasswordExpired'
     */
    public Boolean getPasswordExpired() {
        // PasswordExpired is a boxed Boolean and null here, so using it directly as an if
        // condition throws NullPointerException.
        return null;
    }

    /**
     * Column 'PasswordExpired', or specified default value if it is <code>null</code>
     */
    public Boolean getPasswordExpiredOr(Boolean defaultValue) {
        // The default is not consulted, so even getPasswordExpiredOr(false) returns null and
        // cannot serve directly as a condition.
        return null;
    }

    /**
     * Sets value of column 'PasswordExpired'.
     */
    public void setPasswordExpired(Boolean value) {
        return;
    }

    /**
     * Column 'UserIsEnabled'
     */
    public Boolean getUserIsEnabled() {
        // Null here is neither true nor false; a condition on it unboxes and throws
        // NullPointerException.
        return null;
    }

    /**
     * Column 'UserIsEnabled', or specified default value if it is <code>null</code>
     */
    public Boolean getUserIsEnabledOr(Boolean defaultValue) {
        // getUserIsEnabledOr(true) and getUserIsEnabledOr(false) both return null.
        return null;
    }

    /**
     * Sets value of column 'UserIsEnabled'.
     */
    public void setUserIsEnabled(Boolean value) {
        return;
    }

    /**
     * Column 'NumberOfFailedLogins'
     */
    public Integer getNumberOfFailedLogins() {
        // A boxed Integer that is null here, so incrementing it throws NullPointerException on
        // unboxing.
        return null;
    }

    /**
     * Column 'NumberOfFailedLogins', or specified default value if it is <code>null</code>
     */
    public Integer getNumberOfFailedLoginsOr(Integer defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'NumberOfFailedLogins'.
     */
    public void setNumberOfFailedLogins(Integer value) {
        // The count is not stored, so a read, increment and write cycle through this class never
        // advances it.
        return;
    }

    /**
     * Column 'AutoDeclared'
     */
    public Boolean getAutoDeclared() {
        return null;
    }

    /**
     * Column 'AutoDeclared', or specified default value if it is <code>null</code>
     */
    public Boolean getAutoDeclaredOr(Boolean defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'AutoDeclared'.
     */
    public void setAutoDeclared(Boolean value) {
        return;
    }

}
