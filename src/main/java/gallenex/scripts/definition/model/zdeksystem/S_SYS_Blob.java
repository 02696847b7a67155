/*
 * Maps a stored blob row for scripts: static factories wrap an Entity or a named DBag entry,
 * paired getters expose each column with an Or variant taking a fallback, and static lookups list
 * or pick rows by their session. Every method shown returns null or, for setters, discards the
 * value, so no instance keeps field state.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

/**
 * Blob record with version, readiness, location, name, key and crypt fields, plus a session link.
 * Date here is the gallenex types Date, not java.util.Date.
 */
public class S_SYS_Blob {

    public static S_SYS_Blob create(Entity entity) {
        return null;
    }

    public static S_SYS_Blob create(DBag bag, String name) {
        // Takes the bag and the entry name yet returns null without reading either, so callers
        // must handle a null result.
        return null;
    }

    public static S_SYS_Blob getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getBlob_Id() {
        return null;
    }

    /**
     * Returns null for any def, including non-null ones.
     */
    public Integer getBlob_IdOr(Integer def) {
        return null;
    }

    public void setBlob_Id(Integer value) { }

    public Integer getVersion() {
        return null;
    }

    public Integer getVersionOr(Integer def) {
        return null;
    }

    public void setVersion(Integer value) { }

    public Boolean getIsReady() {
        return null;
    }

    public Boolean getIsReadyOr(Boolean def) {
        return null;
    }

    public void setIsReady(Boolean value) { }

    public String getBlobLocation() {
        return null;
    }

    public String getBlobLocationOr(String def) {
        return null;
    }

    public void setBlobLocation(String value) { }

    public String getBlobName() {
        return null;
    }

    public String getBlobNameOr(String def) {
        return null;
    }

    public void setBlobName(String value) { }

    public String getFileName() {
        return null;
    }

    public String getFileNameOr(String def) {
        return null;
    }

    public void setFileName(String value) { }

    public String getAccessKey() {
        return null;
    }

    public String getAccessKeyOr(String def) {
        return null;
    }

    public void setAccessKey(String value) { }

    public String getEncryptKey() {
        return null;
    }

    public String getEncryptKeyOr(String def) {
        return null;
    }

    public void setEncryptKey(String value) { }

    public Boolean getIsCrypted() {
        return null;
    }

    public Boolean getIsCryptedOr(Boolean def) {
        return null;
    }

    public void setIsCrypted(Boolean value) { }

    public S_SYS_Session getSession_Id() {
        return null;
    }

    public S_SYS_Session getSession_IdOr(S_SYS_Session def) {
        return null;
    }

    public static ExpendableObjectTable allBySession_Id(S_SYS_Session detailKey) {
        // Static lookup over the blobs linked to the given session; it returns null, not an empty
        // table, so iterate only after a null check.
        return null;
    }

    public static S_SYS_Blob firstBySession_Id(S_SYS_Session detailKey) {
        // Returns null whether or not detailKey is null.
        return null;
    }

    /**
     * Takes an Integer id while getSession_Id returns an S_SYS_Session, so get and set do not
     * mirror each other; the value is discarded.
     */
    public void setSession_Id(Integer value) { }

    /**
     * UserStamp is an Integer and TimeStamp a gallenex types Date. The same pair recurs on several
     * records in this package.
     */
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

    /**
     * Returns null, not def, so a timestamp fallback has no effect.
     */
    public Date getTimeStampOr(Date def) {
        return null;
    }

    public void setTimeStamp(Date value) { }
}
