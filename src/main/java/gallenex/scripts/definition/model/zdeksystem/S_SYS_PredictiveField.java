package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;

/**
 * Model class for records of <code>S_SYS_PredictiveField</code> ZDEK Table. 
 * 
 */
public class S_SYS_PredictiveField {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_PredictiveField create(Entity entity) {
        // Returns null for any entity, including a null one, so callers must check the result
        // before reading columns.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_PredictiveField create(DBag bag, String bagKey) {
        // No lookup of bagKey takes place; the result is null whatever the bag holds.
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_PredictiveField</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_PredictiveField getEntity(DBag entities, String bagKey) {
        return null;
    }
    
    /**
     * Returns an entity representing this instance.
     */
    public Entity getEntity() {
        // Always null, so code that writes this record back through its entity gets nothing to
        // write.
        return null;
    }
    
    /**
     * @return Entity's Id
     */
    public Integer getPredictiveField_Id() {
        return null;
    }
    
    /**
     * @param defaultValue value to return if the Id is <code>null</code>
     * @return Entity's Id or specified default value if it is <code>null</code>
     */
    public Integer getPredictiveField_IdOr(Integer defaultValue) {
        // The default value is not consulted; null comes back even when a non-null default is
        // passed.
        return null;
    }
    
    /**
     * Sets Entity's Id.
     * 
     * @param value Id to be assigned to the Entity
     */
    public void setPredictiveField_Id(Integer value) {
        // Returns without storing the value, so a later getPredictiveField_Id still yields null.
        return;
    }
    
    /**
     * Column 'FieldCode'
     */
    public String getFieldCode() {
        return null;
    }

    /**
     * Column 'FieldCode', or specified default value if it is <code>null</code>
     */
    public String getFieldCodeOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'FieldCode'.
     */
    public void setFieldCode(String value) {
        return;
    }

    /**
     * Column 'FieldDefinition'
     */
    public String getFieldDefinition() {
        return null;
    }

    /**
     * Column 'FieldDefinition', or specified default value if it is <code>null</code>
     */
    public String getFieldDefinitionOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'FieldDefinition'.
     */
    public void setFieldDefinition(String value) {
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

}
