/*
 * Defines three monitoring message types with integer codes 0 to 2 and converts between codes and
 * constants. The two static final adapter objects at the end let Entity code call fromInt and
 * toInt.
 */
package gallenex.model.zdeksystem;

import java.util.HashMap;

import gallenex.zdek.ZDek;
import gallenex.zdek.dbag.Entity;

public enum MonitoringMessageType {
    UNSPECIFIED (0),
    TOO_LOW (1),
    TOO_HIGH (2);
    private MonitoringMessageType (int value) { mValue = value; }
    int mValue;
    static { zdeksystem.initialize(); }
    static HashMap<Integer, MonitoringMessageType> mValuesTbl = new HashMap<Integer, MonitoringMessageType>();
    static {
        // The table is filled after the constants exist, because enum constants are created before
        // the other static initializers. If two constants shared a code, the later one would
        // overwrite the earlier in the table.
        for (MonitoringMessageType v : values())
            mValuesTbl.put(v.mValue, v);
    }
    public static MonitoringMessageType fromInt (int val) {
        MonitoringMessageType res = mValuesTbl.get(val);
        ZDek.CHECK(res != null);
        return res;
    }
    public int toInt() { return mValue; }
    public static final Entity.EnumFromInt<MonitoringMessageType> mEnumFromInt = new Entity.EnumFromInt<MonitoringMessageType>() {
        public MonitoringMessageType get(int val) { return fromInt(val); }
    };
    public static final Entity.EnumToInt<MonitoringMessageType> mEnumToInt = new Entity.EnumToInt<MonitoringMessageType>() {
        public int get(MonitoringMessageType val) { return val.toInt(); }
    };
}
