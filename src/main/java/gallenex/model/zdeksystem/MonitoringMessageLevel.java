/*
 * Maps monitoring message levels to fixed integers and back, for storage through Entity
 * converters. Lookup from an integer goes through a table filled once, when the enum class loads.
 */
package gallenex.model.zdeksystem;

import java.util.HashMap;

import gallenex.zdek.ZDek;
import gallenex.zdek.dbag.Entity;

public enum MonitoringMessageLevel {
    ERROR (1),
    WARNING (2),
    INFO (3);
    private MonitoringMessageLevel (int value) { mValue = value; }
    int mValue;
    static { zdeksystem.initialize(); }
    static HashMap<Integer, MonitoringMessageLevel> mValuesTbl = new HashMap<Integer, MonitoringMessageLevel>();
    static {
        for (MonitoringMessageLevel v : values())
            mValuesTbl.put(v.mValue, v);
    }
    /**
     * Returns the constant for val through the table; for example, 2 gives WARNING. A value with
     * no constant, such as 0 or 4, gets null from the map and is passed to ZDek.CHECK as false.
     */
    public static MonitoringMessageLevel fromInt (int val) {
        MonitoringMessageLevel res = mValuesTbl.get(val);
        ZDek.CHECK(res != null);
        return res;
    }
    public int toInt() { return mValue; }
    public static final Entity.EnumFromInt<MonitoringMessageLevel> mEnumFromInt = new Entity.EnumFromInt<MonitoringMessageLevel>() {
        public MonitoringMessageLevel get(int val) { return fromInt(val); }
    };
    public static final Entity.EnumToInt<MonitoringMessageLevel> mEnumToInt = new Entity.EnumToInt<MonitoringMessageLevel>() {
        public int get(MonitoringMessageLevel val) { return val.toInt(); }
    };
}
