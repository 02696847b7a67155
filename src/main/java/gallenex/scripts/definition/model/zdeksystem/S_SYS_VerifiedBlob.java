package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

/**
 * Model class for records of <code>S_SYS_VerifiedBlob</code> ZDEK Table. 
 * 
 */
public class S_SYS_VerifiedBlob {
    
    /**
     * Creates a new instance
     * @param entity     entity representing the record
     */
    public static S_SYS_VerifiedBlob create(Entity entity) {
        // Returns null for any entity, so callers must check the result first.
        return null;
    }
    
    /**
     * Creates a new instance from specified data bag under given key
     * 
     * @param bag        bag containing representation of record
     * @param bagKey     key for entity in the bag
     */
    public static S_SYS_VerifiedBlob create(DBag bag, String bagKey) {
        return null;
    }
    
    /**
     * Returns an <code>S_SYS_VerifiedBlob</code> instance retrieved from bag under specified key.
     * 
     * @param entities   bag containing representation of record
     * @param bagKey     key for the record
     */
    public static S_SYS_VerifiedBlob getEntity(DBag entities, String bagKey) {
        return null;
    }
    
    /**
     * Returns an entity representing this instance.
     */
    public Entity getEntity() {
        // Always null, so no entity is available for persisting changes.
        return null;
    }
    
    /**
     * Column 'VerifiedBlob_Id'
     */
    public S_SYS_Blob getVerifiedBlob_Id() {
        // Unlike the other model classes, this one has no separate Id accessor; VerifiedBlob_Id
        // refers to an S_SYS_Blob record.
        return null;
    }

    /**
     * Column 'VerifiedBlob_Id', or specified default value if it is <code>null</code>
     */
    public S_SYS_Blob getVerifiedBlob_IdOr(S_SYS_Blob defaultValue) {
        return null;
    }

    /**
     * Array of 'S_SYS_VerifiedBlob' records with FK pointing to given 
     * S_SYS_Blob on attribute 'VerifiedBlob_Id'.
     * @param VerifiedBlob_Id S_SYS_Blob instance to get records for
     */
    public static ExpendableObjectTable allByVerifiedBlob_Id(S_SYS_Blob VerifiedBlob_Id) {
        // Null comes back rather than an empty table, so check the result before iterating.
        return null;
    }

    /**
     * First 'S_SYS_VerifiedBlob' record with FK pointing to given 
     * S_SYS_Blob on attribute 'VerifiedBlob_Id' or <code>null</code> if there isn't one.
     * @param VerifiedBlob_Id S_SYS_Blob instance to get records for
     */
    public static S_SYS_VerifiedBlob firstByVerifiedBlob_Id(S_SYS_Blob VerifiedBlob_Id) {
        // A null result here says nothing about the data, since every argument gives null.
        return null;
    }

    /**
     * Sets value of column 'VerifiedBlob_Id'.
     */
    public void setVerifiedBlob_Id(Integer value) {
        // Takes the raw Integer key while the getter returns an S_SYS_Blob; nothing is stored.
        return;
    }

    /**
     * Column 'Status'
     */
    public Integer getStatus() {
        // Status is a boxed Integer, null here, so comparing it with == against an int unboxes it
        // and throws.
        return null;
    }

    /**
     * Column 'Status', or specified default value if it is <code>null</code>
     */
    public Integer getStatusOr(Integer defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'Status'.
     */
    public void setStatus(Integer value) {
        return;
    }

    /**
     * Column 'ReplacedBy'
     */
    public String getReplacedBy() {
        return null;
    }

    /**
     * Column 'ReplacedBy', or specified default value if it is <code>null</code>
     */
    public String getReplacedByOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'ReplacedBy'.
     */
    public void setReplacedBy(String value) {
        return;
    }

    /**
     * Column 'GUID'
     */
    public String getGUID() {
        return null;
    }

    /**
     * Column 'GUID', or specified default value if it is <code>null</code>
     */
    public String getGUIDOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'GUID'.
     */
    public void setGUID(String value) {
        return;
    }

    /**
     * Column 'BlobType'
     */
    public Integer getBlobType() {
        // BlobType is likewise null, so a switch on it throws NullPointerException.
        return null;
    }

    /**
     * Column 'BlobType', or specified default value if it is <code>null</code>
     */
    public Integer getBlobTypeOr(Integer defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'BlobType'.
     */
    public void setBlobType(Integer value) {
        return;
    }

    /**
     * Column 'Metadata'
     */
    public String getMetadata() {
        return null;
    }

    /**
     * Column 'Metadata', or specified default value if it is <code>null</code>
     */
    public String getMetadataOr(String defaultValue) {
        return null;
    }

    /**
     * Sets value of column 'Metadata'.
     */
    public void setMetadata(String value) {
        return;
    }

}
