/*
 * Holds an immutable time of day as hours, minutes, seconds and milliseconds, plus a precision.
 * The public constructor used sets that precision to the unit of its last argument and fills the
 * fields it is not given with zero. No range is checked on any field. The nested precision
 * converts to the date precision of the same name.
 */
package gallenex.zdek.util;

import gallenex.zdek.ZDate;

/**
 * A time of day, with the precision of the fields it was given.
 */
public class ZDayTime
{
	public enum Precision
	{
		HOUR,
		MINUTE,
		SECOND,
		MILLISECOND;

		/**
		 * The date precision of the same name.
		 */
		public static ZDate.Precision dayTimeToDateTimePrecision(Precision precision)
		{
			// valueOf throws IllegalArgumentException if ZDate.Precision has no constant of this
			// name.
			return ZDate.Precision.valueOf(precision.name());
		}
	}

	private final int mHours;
	private final int mMinutes;
	private final int mSeconds;
	private final int mMilliseconds;
	private final Precision mPrecision;

	public ZDayTime(int hours)
	{
		this(hours, 0, 0, 0, Precision.HOUR);
	}

	public ZDayTime(int hours, int minutes)
	{
		this(hours, minutes, 0, 0, Precision.MINUTE);
	}

	public ZDayTime(int hours, int minutes, int seconds)
	{
		this(hours, minutes, seconds, 0, Precision.SECOND);
	}

	public ZDayTime(int hours, int minutes, int seconds, int milliseconds)
	{
		this(hours, minutes, seconds, milliseconds, Precision.MILLISECOND);
	}

	/**
	 * For example, new ZDayTime(14, 30) reaches here as 14, 30, 0, 0 with precision MINUTE.
	 */
	private ZDayTime(int hours, int minutes, int seconds, int milliseconds, Precision precision)
	{
		mHours = hours;
		mMinutes = minutes;
		mSeconds = seconds;
		mMilliseconds = milliseconds;
		mPrecision = precision;
	}

	public int getHours()
	{
		return mHours;
	}

	public int getMinutes()
	{
		return mMinutes;
	}

	public int getSeconds()
	{
		return mSeconds;
	}

	public int getMilliseconds()
	{
		return mMilliseconds;
	}

	public Precision getPrecision()
	{
		return mPrecision;
	}
}
