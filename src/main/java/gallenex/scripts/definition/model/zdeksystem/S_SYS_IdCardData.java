/*
 * Wraps a record with an integer id, card data as a String, a link to an S_SYS_RegisteredDevice,
 * and UserStamp and TimeStamp fields. Static methods list or pick rows by device; all methods
 * return null or ignore their input.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;
import gallenex.scripts.definition.types.ExpendableObjectTable;

public class S_SYS_IdCardData {

    public static S_SYS_IdCardData create(Entity entity) {
        return null;
    }

    public static S_SYS_IdCardData create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_IdCardData getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getIdCardData_ID() {
        return null;
    }

    public Integer getIdCardData_IDOr(Integer def) {
        return null;
    }

    public void setIdCardData_ID(Integer value) { }

    public String getCardData() {
        return null;
    }

    public String getCardDataOr(String def) {
        return null;
    }

    public void setCardData(String value) { }

    public S_SYS_RegisteredDevice getRegisteredDevice_ID() {
        return null;
    }

    public S_SYS_RegisteredDevice getRegisteredDevice_IDOr(S_SYS_RegisteredDevice def) {
        return null;
    }

    /**
     * Returns null rather than a table for any device, including null.
     */
    public static ExpendableObjectTable allByRegisteredDevice_ID(S_SYS_RegisteredDevice detailKey) {
        return null;
    }

    /**
     * Returns null, so a null result does not show that the device has no rows.
     */
    public static S_SYS_IdCardData firstByRegisteredDevice_ID(S_SYS_RegisteredDevice detailKey) {
        return null;
    }

    /**
     * Sets the link by integer id while the getter returns an S_SYS_RegisteredDevice; the argument
     * is discarded.
     */
    public void setRegisteredDevice_ID(Integer value) { }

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
