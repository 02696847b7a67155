package gallenex.zdek.system;

import java.util.concurrent.TimeUnit;

/**
 * Units in which monitored durations are recorded.
 */
public enum ZTimeUnit
{
	MICROSECONDS,
	MILLISECONDS,
	SECONDS,
	MINUTES,
	HOURS;

	/**
	 * The unit of the same name.
	 * @throws IllegalArgumentException for NANOSECONDS and DAYS, which have none
	 */
	public static ZTimeUnit fromTimeUnit(TimeUnit unit)
	{
		return valueOf(unit.name());
	}
}
