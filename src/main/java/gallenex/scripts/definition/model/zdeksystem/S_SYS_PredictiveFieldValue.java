package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

/**
 * Model class for records of <code>S_SYS_PredictiveFieldValue</code> ZDEK Table. 
 * 
 */
public class S_SYS_PredictiveFieldValue {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_PredictiveFieldValue create(Entity entity) {
        // Returns null for any entity, so a caller must null-check before reading columns.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_PredictiveFieldValue create(DBag bag, String bagKey) {
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_PredictiveFieldValue</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_PredictiveFieldValue getEntity(DBag entities, String bagKey) {
        // Gives the same result as create(bag, bagKey): null for every bag and key.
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
    public Integer getPredictiveFieldValue_Id() {
        return null;
    }
    
    /**
     * @param defaultValue value to return if the Id is <code>null</code>
     * @return Entity's Id or specified default value if it is <code>null</code>
     */
    public Integer getPredictiveFieldValue_IdOr(Integer defaultValue) {
        return null;
    }
    
    /**
     * Sets Entity's Id.
     * 
     * @param value Id to be assigned to the Entity
     */
    public void setPredictiveFieldValue_Id(Integer value) {
        return;
    }
    
    /**
     * Column 'FieldValue'
     */
    public String getFieldValue() {
        return null;
    }

    /**
     * Column 'FieldValue', or specified default value if it is <code>null</code>
     */
    public String getFieldValueOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'FieldValue'.
     */
    public void setFieldValue(String value) {
        return;
    }

    /**
     * Column 'ValueCount'
     */
    public Integer getValueCount() {
        // ValueCount comes back as a boxed Integer that is null here, so unboxing it into an int
        // throws NullPointerException.
        return null;
    }

    /**
     * Column 'ValueCount', or specified default value if it is <code>null</code>
     */
    public Integer getValueCountOr(Integer defaultValue) {
        // The default is ignored, so null is returned even for a non-null default, and unboxing
        // the result can still throw.
        return null;
    }

    /**
     * Sets value of column 'ValueCount'.
     */
    public void setValueCount(Integer value) {
        return;
    }

    /**
     * Column 'LastUpdate'
     */
    public Date getLastUpdate() {
        return null;
    }

    /**
     * Column 'LastUpdate', or specified default value if it is <code>null</code>
     */
    public Date getLastUpdateOr(Date defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'LastUpdate'.
     */
    public void setLastUpdate(Date value) {
        return;
    }

    /**
     * Column 'PredictiveField_Id'
     */
    public S_SYS_PredictiveField getPredictiveField_Id() {
        // The getter yields the referenced S_SYS_PredictiveField record, not the raw Integer key
        // that setPredictiveField_Id accepts.
        return null;
    }

    /**
     * Column 'PredictiveField_Id', or specified default value if it is <code>null</code>
     */
    public S_SYS_PredictiveField getPredictiveField_IdOr(S_SYS_PredictiveField defaultValue) {
        return null;
    }

    /**
     * Array of 'S_SYS_PredictiveFieldValue' records with FK pointing to given 
     * S_SYS_PredictiveField on attribute 'PredictiveField_Id'.
     * @param PredictiveField_Id S_SYS_PredictiveField instance to get records for
     */
    public static ExpendableObjectTable allByPredictiveField_Id(S_SYS_PredictiveField PredictiveField_Id) {
        // Null is returned rather than an empty table, so iterating the result without a check
        // throws.
        return null;
    }

    /**
     * First 'S_SYS_PredictiveFieldValue' record with FK pointing to given 
     * S_SYS_PredictiveField on attribute 'PredictiveField_Id' or <code>null</code> if there isn't one.
     * @param PredictiveField_Id S_SYS_PredictiveField instance to get records for
     */
    public static S_SYS_PredictiveFieldValue firstByPredictiveField_Id(S_SYS_PredictiveField PredictiveField_Id) {
        // A null result does not show that no matching record exists, since every argument gives
        // null.
        return null;
    }

    /**
     * Sets value of column 'PredictiveField_Id'.
     */
    public void setPredictiveField_Id(Integer value) {
        // Takes the raw key while the getter returns a record; the value is not stored.
        return;
    }

}
