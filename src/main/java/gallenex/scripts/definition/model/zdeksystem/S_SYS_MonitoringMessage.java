/*
 * Describes a message record with an id, a time, message text and context, the app name and
 * identifier, a variable name with unit and Double value, and integer message type and level.
 * Scripts get instances from an Entity or a named DBag entry and read each field directly or with
 * a fallback. Each method returns null or discards its argument, and the type has no lookups by
 * related record.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;

public class S_SYS_MonitoringMessage {

    public static S_SYS_MonitoringMessage create(Entity entity) {
        return null;
    }

    /**
     * Returns null without consulting bag or name.
     */
    public static S_SYS_MonitoringMessage create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_MonitoringMessage getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getMonitoringMessage_Id() {
        return null;
    }

    public Integer getMonitoringMessage_IdOr(Integer def) {
        return null;
    }

    public void setMonitoringMessage_Id(Integer value) { }

    /**
     * MessageDateTime uses the gallenex types Date imported above, not java.util.Date.
     */
    public Date getMessageDateTime() {
        return null;
    }

    public Date getMessageDateTimeOr(Date def) {
        // Returns null even when def is given.
        return null;
    }

    public void setMessageDateTime(Date value) { }

    public String getMessage() {
        return null;
    }

    public String getMessageOr(String def) {
        return null;
    }

    /**
     * Discards the text; getMessage still returns null afterwards.
     */
    public void setMessage(String value) { }

    public String getAppName() {
        return null;
    }

    public String getAppNameOr(String def) {
        return null;
    }

    public void setAppName(String value) { }

    public String getAppIdentifier() {
        return null;
    }

    public String getAppIdentifierOr(String def) {
        return null;
    }

    public void setAppIdentifier(String value) { }

    public String getVariableName() {
        return null;
    }

    public String getVariableNameOr(String def) {
        return null;
    }

    public void setVariableName(String value) { }

    public String getUnit() {
        return null;
    }

    public String getUnitOr(String def) {
        return null;
    }

    public void setUnit(String value) { }

    public Double getValue() {
        // Value is a boxed Double; since null is returned, unboxing it into a double throws
        // NullPointerException.
        return null;
    }

    public Double getValueOr(Double def) {
        return null;
    }

    public void setValue(Double value) { }

    public String getMessageContext() {
        return null;
    }

    public String getMessageContextOr(String def) {
        return null;
    }

    public void setMessageContext(String value) { }

    public Integer getMessageType() {
        return null;
    }

    /**
     * Type and level are plain Integers with no constants defined here, and this Or getter returns
     * null whatever default is passed.
     */
    public Integer getMessageTypeOr(Integer def) {
        return null;
    }

    public void setMessageType(Integer value) { }

    public Integer getMessageLevel() {
        return null;
    }

    public Integer getMessageLevelOr(Integer def) {
        return null;
    }

    public void setMessageLevel(Integer value) { }
}
