/*
 * Parses a time of day written as hh, hh:mm, hh:mm:ss or hh:mm:ss.mmm into a ZDayTime, after
 * skipping leading whitespace. parse reads fixed-width digit groups through a TextParser and stops
 * as soon as the input ends or whitespace follows a group. Each stop passes the ZDayTime through
 * verify for range checks. tryParse wraps parse for callers who want null instead of an exception,
 * and instances come from the shared object returned by get.
 */
package gallenex.zdek.util;

import gallenex.zdek.ZDek;
import gallenex.zdek.throwables.ZInvalidTextFormatException;

public class ZDayTimeFormatISO8601 implements TextFormat<ZDayTime>
{
	@Override
	public String format(ZDayTime zDate) {
		ZDek.CHECK(false);
		return null;
	}

	@Override
	public ZDayTime tryParse(String text)
	{
		// A ZInvalidTextFormatException becomes null, so malformed input such as "7:30" (one-digit
		// hour) gives null here.
		try
		{
			return parse(text);
		}
		catch (ZInvalidTextFormatException ignored)
		{
			return null;
		}
	}

	@Override
	public ZDayTime parse(String text) throws ZInvalidTextFormatException
	{
		TextParser tp = new TextParser(text);
		tp.skipWhitespace();

		// Hour
		if (tp.length() < 2)
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected to start with two-digit hour.");

		// The hour must be exactly two characters; "7" or "7:30" fails the digit check below.
		String hours = tp.readCharacters(2);

		if (!StringTools.isNaturalNumber(hours))
		{
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected to start with two-digit hour.");
		}
		int hh = 0;
		try {
			// The catch keeps every failure inside ZInvalidTextFormatException, so callers handle
			// a single exception type.
			hh = Integer.parseInt(hours);
		} catch (NumberFormatException e) {
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected to start with two-digit hour.");
		}

		// End of input or whitespace finishes the time; "08 foo" returns ZDayTime(8), and text
		// after the whitespace is never examined.
		if (tp.isEof() || StringTools.isWhitespace(tp.peekCharacter()))
			return verify(text, new ZDayTime(hh));

		// Minutes
		if (tp.peekCharacter() != ':')
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Unexpected tokens at position" + tp.getOffset() + '.');
		tp.skipCharacter();
		// Records where the minute digits start, for the error messages that follow.
		int offset = tp.getOffset();

		if (tp.length() < 2)
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected a two-digit minute at position" +
					offset + '.');

		String minutes = tp.readCharacters(2);

		if (!StringTools.isNaturalNumber(minutes))
		{
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected a two-digit minute at position" + offset + '.');
		}

		int mm = 0;
		try {
			mm = Integer.parseInt(minutes);
		} catch (NumberFormatException e) {
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected a two-digit minute at position" + offset + '.');
		}

		// Stops at hh:mm, for example "08:30" gives ZDayTime(8, 30).
		if (tp.isEof() || StringTools.isWhitespace(tp.peekCharacter()))
			return verify(text, new ZDayTime(hh, mm));


		// Seconds
		if (tp.peekCharacter() != ':')
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Unexpected tokens at position" + tp.getOffset() + '.');
		tp.skipCharacter();
		offset = tp.getOffset();

		if (tp.length() < 2)
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected a two-digit second at position" +
					offset + '.');

		String seconds = tp.readCharacters(2);

		if (!StringTools.isNaturalNumber(seconds))
		{
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected a two-digit second at position" + offset + '.');
		}

		int ss = 0;
		try {
			ss = Integer.parseInt(seconds);
		} catch (NumberFormatException e) {
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected a two-digit second at position" + offset + '.');
		}

		// Stops at hh:mm:ss; any other following character must be the '.' of the millisecond
		// part.
		if (tp.isEof() || StringTools.isWhitespace(tp.peekCharacter()))
			return verify(text, new ZDayTime(hh, mm, ss));

		// Milliseconds
		if (tp.peekCharacter() != '.')
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Unexpected tokens at position" + tp.getOffset() + '.');
		// Only '.' is accepted before the milliseconds, so "12:00:00,500" fails the check above.
		tp.skipCharacter();
		offset = tp.getOffset();

		if (tp.length() < 3)
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected a three-digit millisecond at position"
					+ offset + '.');

		// Exactly three digits are read, so "12:00:00.5" fails the length check and
		// "12:00:00.1234" fails the trailing-token check below.
		String milliseconds = tp.readCharacters(3);

		if (!StringTools.isNaturalNumber(milliseconds))
		{
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected a three-digit millisecond at position" + offset + '.');
		}

		int mmm = 0;
		try {
			mmm = Integer.parseInt(milliseconds);
		} catch (NumberFormatException e) {
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Expected a three-digit millisecond at position" + offset + '.');
		}

		// Ranges are verified before trailing text is checked, so "25:00:00.000x" reports the hour
		// range error rather than the unexpected token.
		ZDayTime time = verify(text, new ZDayTime(hh, mm, ss, mmm));

		if (!(tp.isEof() || StringTools.isWhitespace(tp.peekCharacter())))
		{
			throw new ZInvalidTextFormatException(
					"Error parsing ISO8601 time format : Unexpected tokens at position" + tp.getOffset() + '.');
		}

		return time;
	}

	/**
	 * Checks the ranges of every form, from hh to hh:mm:ss.mmm.
	 */
	private static ZDayTime verify(String text, ZDayTime time) throws ZInvalidTextFormatException
	{
		// Each form is checked the same way, with the components read back from the ZDayTime built
		// by parse.
		int hh = time.getHours();
		int mm = time.getMinutes();
		int ss = time.getSeconds();
		int mmm = time.getMilliseconds();

		// Verify constraints
		if (!((hh >= 0) && (hh <= 24)))
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected hour to be in the range [0, 24]; found: '" + hh + "'.");

		if (!((mm >= 0) && (mm < 60)))
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected minute to be in the range [0, 60); found: '" + mm + "'.");

		if (!((ss >= 0) && (ss < 60)))
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected second to be in the range [0, 60); found: '" + ss + "'.");

		if (!((mmm >= 0) && (mmm < 1000)))
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected millisecond to be in the range [0, 1000); found: '" + mmm + "'.");

		// Hour 24 needs every other part to be zero: "24:00" passes and "24:00:01" is rejected.
		if (!BooleanAlgebra.implies(hh == 24, (mm == 0) && (ss == 0) && (mmm == 0)))
			throw new ZInvalidTextFormatException("Error parsing ISO8601 time format : Expected minute, second and millisecond to be zero when hour is 24; found: '" + text + "'.");

		return time;
	}

	public static ZDayTimeFormatISO8601 get()
	{
		// Created on the first call and returned on every later call.
		if (smSingleton == null) smSingleton = new ZDayTimeFormatISO8601();
		return smSingleton;
	}

	/**
	 * Private so that instances come only from get.
	 */
	private ZDayTimeFormatISO8601()
	{
	}

	private static ZDayTimeFormatISO8601 smSingleton = null;
}
