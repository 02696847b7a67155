/*
 * Exposes a record to scripts with an id, an invocation id, the highest committed USN, a URL, bind
 * user and password, sync base and root DNs, two search filters, the attributes to sync and a
 * GUID. Factories take an Entity or a named DBag entry, and each field has a getter, an Or getter
 * with a fallback and a setter. Factories and getters return null and setters discard their
 * argument, and the type has no lookups by related record.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Entity;

public class S_SYS_DCAffiliation {

    public static S_SYS_DCAffiliation create(Entity entity) {
        return null;
    }

    /**
     * Ignores bag and name and returns null.
     */
    public static S_SYS_DCAffiliation create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_DCAffiliation getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getDCAffiliation_ID() {
        return null;
    }

    public Integer getDCAffiliation_IDOr(Integer def) {
        return null;
    }

    public void setDCAffiliation_ID(Integer value) { }

    public String getInvocationId() {
        return null;
    }

    public String getInvocationIdOr(String def) {
        return null;
    }

    public void setInvocationId(String value) { }

    public Integer getHighestCommittedUSN() {
        return null;
    }

    /**
     * Returns null for any def; the USN is typed Integer, a 32-bit signed value.
     */
    public Integer getHighestCommittedUSNOr(Integer def) {
        return null;
    }

    public void setHighestCommittedUSN(Integer value) { }

    public String getUrl() {
        return null;
    }

    public String getUrlOr(String def) {
        return null;
    }

    public void setUrl(String value) { }

    public String getBindUser() {
        return null;
    }

    public String getBindUserOr(String def) {
        return null;
    }

    public void setBindUser(String value) { }

    public String getBindPassword() {
        return null;
    }

    /**
     * Like the other Or getters, returns null instead of def.
     */
    public String getBindPasswordOr(String def) {
        return null;
    }

    /**
     * Discards the value; nothing is stored, so a later getBindPassword still returns null.
     */
    public void setBindPassword(String value) { }

    public String getSyncBaseDN() {
        return null;
    }

    public String getSyncBaseDNOr(String def) {
        return null;
    }

    public void setSyncBaseDN(String value) { }

    public String getSearchFilter() {
        return null;
    }

    public String getSearchFilterOr(String def) {
        return null;
    }

    public void setSearchFilter(String value) { }

    public String getSearchDeletedObjectsFilter() {
        return null;
    }

    public String getSearchDeletedObjectsFilterOr(String def) {
        return null;
    }

    public void setSearchDeletedObjectsFilter(String value) { }

    public String getAttributesToSync() {
        return null;
    }

    public String getAttributesToSyncOr(String def) {
        return null;
    }

    public void setAttributesToSync(String value) { }

    public String getRootDN() {
        return null;
    }

    public String getRootDNOr(String def) {
        return null;
    }

    public void setRootDN(String value) { }

    public String getDCGuid() {
        return null;
    }

    public String getDCGuidOr(String def) {
        return null;
    }

    public void setDCGuid(String value) { }
}
