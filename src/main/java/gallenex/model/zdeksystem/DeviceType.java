/*
 * Maps device type codes to enum constants and back, and exposes both directions as static
 * EnumFromInt and EnumToInt objects for Entity. The static block runs once when the class loads,
 * after the constants exist, and calls zdeksystem.initialize() before filling the lookup table.
 */
package gallenex.model.zdeksystem;

import java.util.HashMap;

import gallenex.zdek.ZDek;
import gallenex.zdek.dbag.Entity;

public enum DeviceType
{
	SMART_CARD_READER(1);

	DeviceType(int value)
	{
		mValue = value;
	}

	/**
	 * Looks the code up in mValuesTbl, so 1 gives SMART_CARD_READER; any other code yields null,
	 * and that null test goes to ZDek.CHECK before the return.
	 */
	public static DeviceType fromInt(int value)
	{
		DeviceType res = mValuesTbl.get(value);
		ZDek.CHECK(res != null);
		return res;
	}

	public int toInt()
	{
		return mValue;
	}

	int mValue;

	static public final Entity.EnumFromInt<DeviceType> mEnumFromInt;
	static public final Entity.EnumToInt<DeviceType> mEnumToInt;
	static HashMap<Integer, DeviceType> mValuesTbl;
	static {

		zdeksystem.initialize();
		mValuesTbl = new HashMap<Integer, DeviceType>();
		// Indexes each constant by its code; if two constants shared a code, the later one would
		// replace the earlier.
		for (DeviceType v : values())
			mValuesTbl.put(v.mValue, v);

		mEnumFromInt = new Entity.EnumFromInt<DeviceType>() {
			@Override
			public DeviceType get(int value)
			{
				return DeviceType.fromInt(value);
			}
		};
		mEnumToInt = new Entity.EnumToInt<DeviceType>() {
			@Override
			public int get(DeviceType value)
			{
				return value.toInt();
			}
		};
	}
}
