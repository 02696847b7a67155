/*
 * Gives scripts a typed record with an integer id, a name and an integer value, obtained from an
 * Entity or from a named entry in a DBag. Every factory and getter here returns null, and every
 * setter ignores its argument, so no state is held between calls.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Entity;

public class S_MonitoringConfigValue {

    public static S_MonitoringConfigValue create(Entity entity) {
        return null;
    }

    public static S_MonitoringConfigValue create(DBag bag, String name) {
        return null;
    }

    public static S_MonitoringConfigValue getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getMonitoringConfigValue_Id() {
        return null;
    }

    /**
     * Returns null even when def is non-null, so the fallback is not applied.
     */
    public Integer getMonitoringConfigValue_IdOr(Integer def) {
        return null;
    }

    public void setMonitoringConfigValue_Id(Integer value) { }

    public String getName() {
        return null;
    }

    public String getNameOr(String def) {
        return null;
    }

    public void setName(String value) { }

    public Integer getValue() {
        return null;
    }

    public Integer getValueOr(Integer def) {
        return null;
    }

    public void setValue(Integer value) { }
}
