/*
 * Models a record with a dump time, an app name and identifier, a variable name and unit, current,
 * minimum and maximum Double values with the time and context of each extreme, an average, a
 * standard deviation, and warning and error counts. Instances come from an Entity or a named DBag
 * entry. Every getter, including each Or variant, returns null, and every setter discards its
 * value, so no relation between the statistics, such as the minimum not exceeding the maximum, is
 * kept by this class.
 */
package gallenex.scripts.definition.model.zdeksystem;

import gallenex.scripts.definition.types.DBag;
import gallenex.scripts.definition.types.Date;
import gallenex.scripts.definition.types.Entity;

public class S_SYS_MonitoringValue {

    public static S_SYS_MonitoringValue create(Entity entity) {
        return null;
    }

    /**
     * Ignores bag and name and returns null.
     */
    public static S_SYS_MonitoringValue create(DBag bag, String name) {
        return null;
    }

    public static S_SYS_MonitoringValue getEntity(DBag bag, String name) {
        return null;
    }

    public Entity getEntity() {
        return null;
    }

    public Integer getMonitoringValue_Id() {
        return null;
    }

    public Integer getMonitoringValue_IdOr(Integer def) {
        return null;
    }

    public void setMonitoringValue_Id(Integer value) { }

    public Date getDumpDateTime() {
        return null;
    }

    public Date getDumpDateTimeOr(Date def) {
        return null;
    }

    public void setDumpDateTime(Date value) { }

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

    /**
     * Returns null; assigning it to a primitive double throws NullPointerException on unboxing.
     */
    public Double getCurrValue() {
        return null;
    }

    public Double getCurrValueOr(Double def) {
        return null;
    }

    public void setCurrValue(Double value) { }

    public Double getMinValue() {
        return null;
    }

    public Double getMinValueOr(Double def) {
        return null;
    }

    public void setMinValue(Double value) { }

    /**
     * Nothing here records the time when the minimum changes; setMinValue and setMinValueTime each
     * discard their argument.
     */
    public Date getMinValueTime() {
        return null;
    }

    public Date getMinValueTimeOr(Date def) {
        return null;
    }

    public void setMinValueTime(Date value) { }

    public String getMinValueContext() {
        return null;
    }

    public String getMinValueContextOr(String def) {
        return null;
    }

    public void setMinValueContext(String value) { }

    public Double getMaxValue() {
        return null;
    }

    /**
     * Returns null, not def.
     */
    public Double getMaxValueOr(Double def) {
        return null;
    }

    public void setMaxValue(Double value) { }

    public Date getMaxValueTime() {
        return null;
    }

    public Date getMaxValueTimeOr(Date def) {
        return null;
    }

    public void setMaxValueTime(Date value) { }

    public String getMaxValueContext() {
        return null;
    }

    public String getMaxValueContextOr(String def) {
        return null;
    }

    public void setMaxValueContext(String value) { }

    public Double getAverage() {
        return null;
    }

    public Double getAverageOr(Double def) {
        return null;
    }

    public void setAverage(Double value) { }

    /**
     * Returns null; no standard deviation is computed from the other fields.
     */
    public Double getStandardDeviation() {
        return null;
    }

    public Double getStandardDeviationOr(Double def) {
        return null;
    }

    public void setStandardDeviation(Double value) { }

    public Integer getWarningCount() {
        return null;
    }

    /**
     * Returns null even for a non-null def, so a count defaulting to 0 stays null.
     */
    public Integer getWarningCountOr(Integer def) {
        return null;
    }

    public void setWarningCount(Integer value) { }

    public Integer getErrorCount() {
        return null;
    }

    public Integer getErrorCountOr(Integer def) {
        return null;
    }

    /**
     * Discards value; counts are not incremented or accumulated here.
     */
    public void setErrorCount(Integer value) { }
}
