package gallenex.zdek;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import gallenex.zdek.util.ZDayTime;

/**
 * An extension of the util.Date class that adds:<br/><br/>
 * 1. Possibility to define the precision of the Date/Time<br/>
 * 2. Possibility to define a default Formatter<br/>
 * 3. Possibility to perform date calculations<br/>
 * 4. New methods to convert to / from comparable strings<br/>
 * 
 */
public class ZDate extends Date {

	/**
	 * Milliseconds in each time unit
	 */
	private static final long MILLISECONDS_IN_SECOND = 1000;
	private static final long MILLISECONDS_IN_MINUTE = 60 * MILLISECONDS_IN_SECOND;
	private static final long MILLISECONDS_IN_HOUR = 60 * MILLISECONDS_IN_MINUTE;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, the exclusive upper bound for a time within a day.
	 */
	private static final long MILLISECONDS_IN_DAY = 24 * MILLISECONDS_IN_HOUR;

	/**
	 * Precision of the date information.
	 */
	public enum Precision
	{
		/**
		 * No date
		 */
		NONE,
		/**
		 * Only year is considered
		 */
		YEAR,
		/**
		 * Only month and year are considered
		 */
		MONTH,
		/**
		 * Only day/month/year are considered
		 */
		DAY,
		/**
		 * Only day/month/year/hour are considered
		 */
		HOUR,
		/**
		 * Only day/month/year/hour/minutes are considered
		 */
		MINUTE,
		/**
		 * Only day/month/year/hour/minutes/seconds are considered
		 */
		SECOND,
		/**
		 * All the fields are considered
		 */
		MILLISECOND,
	};

	/**
	 * Abstract Formatter class. ZDate uses a default Formatter that can be
	 * replaced using the method :method:`setFormatter`
	 */
	public static abstract class Formatter
	{
		/**
		 * Converts a {@link ZDate} to a string with appropriate format. The
		 * precision of the date is take into account
		 * 
		 * @param date
		 *            the date to be converted
		 * @return Formatted string containing the date
		 */
		public abstract String toString(ZDate date);

		/**
		 * Parses a string into a Date. The precision of the ZDate resulting
		 * date the date will depend on the precision of the components found in
		 * the string
		 * 
		 * @param dateString
		 *            String to be parsed
		 * @return The date interpreted from the string
		 */
		public abstract ZDate parse(String dateString) throws Exception;

		/**
		 * Returns a string representing the time. Only the time information
		 * contained up to the precision selected will be returned. If the
		 * precision is selected, units below it will be filled with zeroes. If
		 * the precision is {@link Precision#HOUR} minutes and seconds will be
		 * ignored. If it is {@link Precision#SECOND} milliseconds will be
		 * ignored and if the precision is {@link Precision#MILLISECOND} (the
		 * default), then milliseconds will be inclued
		 * 
		 * @param hour
		 *            the hour of the day [0-23]
		 * @param minute
		 *            the minute [0-59]
		 * @param second
		 *            the second [0-59]
		 * @param millisecond
		 *            the millisecond [0-999]
		 * @param maxPrecision selects the maximum precision printed. If the
		 *            selected precision is greater than {@link Precision#DAY},
		 *            units below the precision will be set to zero. If it is
		 *            below {@link Precision#DAY}, units below will be ignored
		 * @return a formatted string
		 */
		public abstract String timeToString(int hour, int minute, int second, int millisecond, Precision maxPrecision);

		/**
		 * Default version of {@link #timeToString(int, int, int, int, Precision)} with all the precision set
		 * @param hour the hour of the day [0-23]
		 * @param minute the minute [0-59]
		 * @param second the second [0-59]
		 * @param millisecond the millisecond [0-999]
		 * @return a string formatted
		 */
		public String timeToString(int hour, int minute, int second, int millisecond) {
			return timeToString(hour, minute, second, millisecond, Precision.MILLISECOND);
		}

		/**
		 * Default version of {@link #timeToString(int, int, int, int)} without milliseconds
		 * @param hour the hour of the day [0-23]
		 * @param minute the minute [0-59]
		 * @param second the second [0-59]
		 * @return a string formatted
		 */
		public String timeToString(int hour, int minute, int second) {
			return timeToString(hour, minute, second, 0, Precision.SECOND);
		}

		/**
		 * Default version of {@link #timeToString(int, int, int)} without seconds
		 * @param hour the hour of the day [0-23]
		 * @param minute the minute [0-59]
		 * @return a string formatted
		 */
		public String timeToString(int hour, int minute) {
			return timeToString(hour, minute, 0, 0, Precision.MINUTE);
		}

		/**
		 * Default version of {@link #timeToString(int, int)} without minutes nor seconds
		 * @param hour the hour of the day [0-23]
		 * @return a string formatted
		 */
		public String timeToString(int hour) {
			return timeToString(hour, 0, 0, 0, Precision.HOUR);
		}
		
		public String timeToString(TimeComponents time, Precision maxPrecision)
		{
			return timeToString(time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond(), maxPrecision);
		}
		
		/**
		 * Parses a time string into components.
		 * @param timeString
		 * @return
		 * @throws Exception
		 */
		public abstract TimeComponents parseTime(String timeString) throws Exception;
		
		/**
		 * Returns the selected format with the {@link Precision}
		 * selected 
		 * @param precision
		 * @return
		 */
		public abstract String getFormat(Precision precision);
	}

	/**
	 * Default Formatter. It can be customized by the user per precision as desired.
	 */
	public static class DefaultFormatter extends Formatter
	{
		public DefaultFormatter()
		{
			// Slots are indexed by Precision ordinal, and slot 0 (NONE) formats to an empty
			// string. Pattern n must contain exactly n numeric fields, because parsing picks the
			// pattern by counting digit runs.
			mDatePattern[0] = "";
			mDatePattern[1] = "y";
			mDatePattern[2] = "MM/y";
			mDatePattern[3] = "dd/MM/y";
			mDatePattern[4] = "dd/MM/y HH";
			mDatePattern[5] = "dd/MM/y HH:mm";
			mDatePattern[6] = "dd/MM/y HH:mm:ss";
			mDatePattern[7] = "dd/MM/y HH:mm:ss.SSS";
			// Only slots 4 to 7 (HOUR to MILLISECOND) get time patterns; the others stay null.
			mTimePattern = new  String[8];
			mTimePattern[4] = "HH";
			mTimePattern[5] = "HH:mm";
			mTimePattern[6] = "HH:mm:ss";
			mTimePattern[7] = "HH:mm:ss.SSS";
		}

		/**
		 * Converts a {@link ZDate} to a string with appropriate format. The
		 * precision of the date is take into account
		 * 
		 * @param date
		 *            the date to be converted
		 * @return Formatted string containing the date
		 */
		@Override
		public String toString(ZDate date)
		{
			return date.stringFromFormatFullPrecision(mDatePattern[date
					.getPrecision().ordinal()]);
		}

		/**
		 * Parses a string into a Date. The precision field gives more
		 * information on the resulting date
		 * 
		 * @param dateString
		 *            String to be parsed
		 * @return The date interpreted from the string
		 */
		@Override
		public ZDate parse(String dateString) throws Exception
		{
			// Empty input yields a NONE date instead of an error.
			if ( ZUtil.isVoid(dateString)  )
				return ZDate.nullDate();

			// The returned field strings are indexed by Precision ordinal: 1 year, 2 month, 3 day,
			// 4 hour, 5 minute, 6 second, 7 millisecond.
			String[] componentValues = parseComponents(dateString, false);

			StringBuilder result = new StringBuilder();
			String[] componentValuePattern = { "", "%d", "%02d", "%02d" },
					hourMinuteSecondsMilliseconds = { " %02d", ":%02d",
							":%02d", ".%03d" };
			int componentValuePatternIndex = 1;

			// Stops at the first missing field, so the result keeps the unbroken run of fields
			// from the year down. The rebuilt string is in the comparable form, whose length alone
			// selects the precision. Example: year, month, day, hour 9 and minute 5 give "yyyyMMdd
			// 09:05", 14 characters, read as MINUTE.
			for (int i = 1; i < 8 && componentValues[i] != null; i++)
			{
				String currentPattern;
				if (componentValuePatternIndex < componentValuePattern.length)
					currentPattern = componentValuePattern[componentValuePatternIndex++];
				else
				{
					// From the hour on, i runs from 4 to 7, so i - 4 picks the separator placed
					// before each time field.
					currentPattern = hourMinuteSecondsMilliseconds[i - 4];
				}
				// parseInt drops leading zeros and the format pads them back, so "5" and "05" give
				// the same result.
				result.append(String.format(currentPattern, Integer
						.parseInt(componentValues[i])));
			}

			return ZDate.fromComparableString(result.toString());
		}

		/**
		 * Returns a string representing the time. Only the time information
		 * contained up to the precision selected will be returned.
		 * 
		 * @param hour
		 *            the hour of the day [0-23]
		 * @param minute
		 *            the minute [0-59]
		 * @param second
		 *            the second [0-59]
		 * @param millisecond
		 *            the millisecond [0-999]
		 * @return a string formatted
		 */
		@Override
		public String timeToString(int hour, int minute, int second,
				int millisecond, Precision precision)
		{
			// Only HOUR through MILLISECOND have a time pattern.
			SimpleDateFormat formatter = new SimpleDateFormat(
					mTimePattern[precision.ordinal()]);
			String timeString;
			switch( precision )
			{
			case HOUR:
				// The fixed day only lets the string pass through fromComparableString, and the
				// time pattern prints just the time. "20000101 07" is 11 characters and parses at
				// HOUR precision.
				timeString = String.format( "20000101 %02d", hour );
				break;
			case MINUTE:
				timeString = String.format( "20000101 %02d:%02d", hour, minute );
				break;
			case SECOND:
				timeString = String.format( "20000101 %02d:%02d:%02d", hour, minute, second );
				break;
			case MILLISECOND:
				timeString = String.format( "20000101 %02d:%02d:%02d.%03d", hour, minute, second, millisecond );
				break;
			default:
				throw new AssertionError();
			}
			try
			{
				return formatter.format(ZDate.fromComparableString(timeString));
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
		}

		@Override
		public TimeComponents parseTime(String timeString) throws Exception 
		{
			TimeComponents result = new TimeComponents();
			// Empty input gives all-zero components.
			if( ZUtil.isVoid(timeString) )
				return result;
			
			String[] timeComponents = parseComponents( timeString, true);
			// Time fields sit at Precision ordinals 4 to 7. A field that the chosen pattern lacks
			// stays null and reads as 0.
			int componentPosition = 4;
			result.mHour = getTimeComponentValue( timeComponents[componentPosition++] );
			result.mMinute = getTimeComponentValue( timeComponents[componentPosition++] );
			result.mSecond = getTimeComponentValue( timeComponents[componentPosition++] );
			result.mMillisecond = getTimeComponentValue( timeComponents[componentPosition++] );
			
			return result;
		}
		
		/**
		 * Returns the selected format with the {@link Precision}
		 * selected 
		 * @param precision
		 * @return
		 */
		@Override
		public String getFormat(Precision precision) 
		{
			int pos = precision.ordinal();
			return mDatePattern[pos];
		}
		
		private int getTimeComponentValue( String componentString )
		{
			if( componentString == null )
				return 0;
			
			return Integer.parseInt(componentString);
		}

		private String[] parseComponents(String dateString, boolean timeOnly) throws Exception
		{
			String[] timePatterns = timeOnly ? mTimePattern : mDatePattern;
			
			// Break the string into components
			LinkedList<String> components = new LinkedList<String>();
			int position = 0, length = dateString.length();
			int numberOfFields = 0;
			// Splits the input into alternating runs of digits and non-digits, and only digit runs
			// count as fields. "14:30 PM" gives "14", ":", "30" and " PM", which is two fields.
			while (position < length)
			{
				char currentChar = dateString.charAt(position);
				boolean currentAreDigits = isDigit(currentChar);
				// Find next field
				int nextFieldStart = position + 1;
				while (nextFieldStart < length
						&& isDigit(dateString.charAt(nextFieldStart)) == currentAreDigits)
				{
					nextFieldStart++;
				}
				components.add(dateString.substring(position, nextFieldStart));
				position = nextFieldStart;
				if( currentAreDigits )
					numberOfFields++;
			}

			// Find the pattern to be used
			int patternIndexMin, patternIndexMax;
			if( timeOnly ){
				patternIndexMin = 3;
				patternIndexMax = 4;
			}else{
				patternIndexMin = 0;
				patternIndexMax = 7;
			}
			// Dates need 1 to 7 digit runs and times 1 to 4, matching the pattern slots from YEAR
			// or HOUR up to MILLISECOND.
			if( numberOfFields < 1  || numberOfFields > patternIndexMax )
			{
				throw new ZException( Messages.getString("ZDate.26" ));
			}

			// oneBasedHours is set by the 'h' and 'k' pattern letters
			boolean amPmFound = false, pm = false, oneBasedHours = false;
			// The number of digit runs picks the pattern. A date with five runs uses the MINUTE
			// slot, "dd/MM/y HH:mm" by default. A time with two runs uses slot 3 + 2, "HH:mm".
			String pattern = timePatterns[patternIndexMin + numberOfFields];
			// Indexed by Precision ordinal; slot 0 is never written.
			String[] fieldValues = new String[8];

			// Now match the pattern with the fragments
			int p = 0, patternLength = pattern.length();
			for (String c : components)
			{
				// The input has more runs than there are pattern characters left.
				if( p >= patternLength ){
					throw new ZException(Messages.getString("ZDate.27"));
				}
				char patternChar = pattern.charAt(p);
				Precision patternCharPrecision = getCharacterType(patternChar);
				// Era and zone letters map to null and are not supported in patterns.
				assert patternCharPrecision != null;

				if (isDigit(c.charAt(0)))
				{
					// A digit run that meets a literal pattern character is rejected.
					if( patternCharPrecision == Precision.NONE ){
						throw new ZException(Messages.getString("ZDate.28"));
					}
					if( patternCharPrecision == Precision.HOUR ){
						switch( pattern.charAt(p) ){
						case 'h':
						case 'k':
							oneBasedHours = true;
							break;
						}
					}
					// Every letter mapped to DAY (d, D, w, W, F, E) writes the same day slot.
					fieldValues[patternCharPrecision.ordinal()] = c;

					// Skips the whole run of identical letters, so "dd" or "yyyy" consumes a
					// single digit run. The number of digits is not checked against the letter
					// count.
					for (char currentChar = pattern.charAt(p); ++p < patternLength
							&& pattern.charAt(p) == currentChar;);
				}
				else
				{
					// Upper-casing lets "am" and "pm" match. Literal characters are also compared
					// after upper-casing.
					c = c.toUpperCase();
					int j = 0, alternativeAmPmLength = c.length();
					while (j < alternativeAmPmLength)
					{
						char currentPatternChar = pattern.charAt(p);
						// An 'a' consumes exactly two input characters, A or P followed by M, and
						// one pattern character.
						if (currentPatternChar == 'a')
						{
							amPmFound = true;
							switch( c.charAt(j) ){
							case 'A':
								pm = false;
								break;
							case 'P':
								pm = true;
								break;
							default:
								throw new ZException(Messages.getString("ZDate.29"));
							}
							if( ++j >= alternativeAmPmLength ){
								throw new ZException(Messages.getString("ZDate.30"));
							}
							if( c.charAt(j++) != 'M'){
								throw new ZException(Messages.getString("ZDate.31"));
							}
							++p;
						}
						else
						{
							// Inside a non-digit run, a pattern field letter other than 'a' means
							// the input has text where a number is expected.
							if( getCharacterType(currentPatternChar) != Precision.NONE ){
								throw new ZException(Messages.getString("ZDate.32"));
							}
							int nextJdx = j;
							while (nextJdx < alternativeAmPmLength && p < patternLength
									&& c.charAt(nextJdx) == pattern.charAt(p))
							{
								nextJdx++;
								p++;
							}
							if( nextJdx < alternativeAmPmLength )
							{
								if( p == patternLength ){
									throw new ZException(Messages.getString("ZDate.33"));
								}
								// Nothing matched, so the input literal differs from the pattern
								// at this point.
								if( j == nextJdx ){
									throw new ZException(Messages.getString("ZDate.34"));
								}
								j = nextJdx;
							}
							else
								j = nextJdx;
						}
					}
				}
			}
			// The input ended before the pattern did.
			if( p < patternLength ){
				throw new ZException(Messages.getString("ZDate.35"));
			}
			// The hour string is rewritten only when an am/pm marker or an 'h' or 'k' letter was
			// seen. Otherwise the digits pass through unchanged.
			if( fieldValues[4] != null )
			{
				if( amPmFound || oneBasedHours )
				{
					int hour = Integer.parseInt(fieldValues[4]);
					if( amPmFound )
					{
						if( oneBasedHours && hour == 12 )
							hour = 0;
						if( pm )
							hour += 12;
					}
					else
					{
						if( oneBasedHours && hour == 24 )
							hour = 0;
					}
					fieldValues[4] = Integer.toString(hour);
				}
			}
			return fieldValues;
		}

		/**
		 * Sets the pattern used for a certain precision
		 * 
		 * @param precision
		 * @param datePattern
		 *            the pattern
		 */
		public void setPattern(Precision precision, String datePattern)
		{
			// Parsing uses the pattern for precision P when the input has P.ordinal() digit runs,
			// so each pattern needs exactly that many numeric fields.
			mDatePattern[precision.ordinal()] = datePattern;
		}

		/**
		 * Sets the pattern used for time with a certain precision
		 * 
		 * @param precision
		 * @param timePattern
		 *            the pattern
		 */
		public void setTimePattern(Precision precision, String timePattern)
		{
			// Parsing a time with n digit runs uses the slot for ordinal 3 + n. The HOUR slot
			// therefore needs one numeric field and the MILLISECOND slot four.
			mTimePattern[precision.ordinal()] = timePattern;
		}

		/**
		 * Sets the patterns used for each of the major precisions (not Precision.NONE)
		 * @param patternForYear
		 * @param patternForYearAndMonth
		 * @param patternForYearMonthAndDay
		 * @param patternForYearMonthDayAndHour
		 * @param patternForYearMonthDayHourAndMinute
		 * @param patternForYearMonthDayHourMinuteAndSecond
		 * @param patternForYearMonthDayHourMinuteSecondAndMillisecond
		 */
		public void setPatterns(String patternForYear,
				String patternForYearAndMonth, String patternForYearMonthAndDay,
				String patternForYearMonthDayAndHour,String patternForYearMonthDayHourAndMinute,
				String patternForYearMonthDayHourMinuteAndSecond,
				String patternForYearMonthDayHourMinuteSecondAndMillisecond
				)
		{
			mDatePattern[Precision.YEAR.ordinal()] = patternForYear;
			mDatePattern[Precision.MONTH.ordinal()] = patternForYearAndMonth;
			mDatePattern[Precision.DAY.ordinal()] = patternForYearMonthAndDay;
			mDatePattern[Precision.HOUR.ordinal()] = patternForYearMonthDayAndHour;
			mDatePattern[Precision.MINUTE.ordinal()] = patternForYearMonthDayHourAndMinute;
			mDatePattern[Precision.SECOND.ordinal()] = patternForYearMonthDayHourMinuteAndSecond;
			mDatePattern[Precision.MILLISECOND.ordinal()] = patternForYearMonthDayHourMinuteSecondAndMillisecond;
		}

		/**
		 * Sets the time patterns for HOUR, MINUTE, SECOND and MILLISECOND patterns
		 * @param timePatternForHour
		 * @param timePatternForMinute
		 * @param timePatternForSecond
		 * @param timePatternForMillisecond
		 */
		public void setTimePatterns(String timePatternForHour, String timePatternForMinute, String timePatternForSecond, String timePatternForMillisecond ){
			mTimePattern[Precision.HOUR.ordinal()] = timePatternForHour; 
			mTimePattern[Precision.MINUTE.ordinal()] = timePatternForMinute; 
			mTimePattern[Precision.SECOND.ordinal()] = timePatternForSecond; 
			mTimePattern[Precision.MILLISECOND.ordinal()] = timePatternForMillisecond; 
		}
		
		private boolean isDigit(char test)
		{
			return test >= '0' && test <= '9';
		}

		/**
		 * Maps a SimpleDateFormat letter to the Precision slot that receives its digits. Any other
		 * character counts as a literal (NONE).
		 */
		private Precision getCharacterType(char patternChar)
		{
			switch (patternChar)
			{
			case 'G':
			case 'Z':
			case 'z':
				return null;
			case 'y':
				return Precision.YEAR;
			case 'M':
				return Precision.MONTH;
			case 'w':
			case 'W':
			case 'd':
			case 'D':
			case 'F':
			case 'E':
				return Precision.DAY;
			case 'h':
			case 'H':
			case 'k':
			case 'K':
			case 'a':
				return Precision.HOUR;
			case 'm':
				return Precision.MINUTE;
			case 's':
				return Precision.SECOND;
			case 'S':
				return Precision.MILLISECOND;
			default:
				return Precision.NONE;
			}
		}

		private String[] mDatePattern = new String[9], mTimePattern;
	}

	/**
	 * Sets a formatter to be used by the ZDate class
	 * @param formatter
	 */
	public static void setFormatter( Formatter formatter )
	{
		// Shared by all instances and read by toUserString and parseUserDate.
		smFormatter = formatter;
	}
	
	/**
	 * Returns the default formatter 
	 * @return
	 */
	public static Formatter getFormatter()
	{
		return smFormatter;
	}
	
	/**
	 * Checks if some year is a leap year
	 * @param calendarYear the year to check
	 * @return true if is a leap year and false otherwise
	 */
	public static boolean isLeapYear(int calendarYear)
	{
		// Gregorian rule: every fourth year is a leap year, except century years not divisible by
		// 400.
		if( (calendarYear % 4) == 0 )
		{
			if( (calendarYear % 100) == 0 )
				return (calendarYear % 400) == 0;
			return true;
		}
		return false;
	}
	
	/**
	 * month is 1 to 12; any other value falls into the odd/even rule below.
	 */
	public static int getNDayInMonth(int month, int year )
	{
		if( month == 2 )
			return isLeapYear(year) ? 29 : 28;
		// Odd months have 31 days up to July, even months from August on
		if( month <= 7 )
			return (month & 1) != 0 ? 31 : 30;
		return (month & 1) != 0 ? 30 : 31;
	}
	
	private static DateComponents reverseDate( DateComponents date )
	{
		date.mDay = -date.mDay;
		date.mMonth = -date.mMonth;
		date.mYear = -date.mYear;
		return date;
	}

	public static boolean dateIsAfter( DateComponents date1, DateComponents date2 )
	{
		if( date1.getYear() == date2.getYear() )
		{
			if( date1.getMonth() == date2.getMonth() )
				return date1.getDay() > date2.getDay();
			return date1.getMonth() > date2.getMonth();
		}
		return date1.getYear() > date2.getYear();		
	}
	
	public static boolean dateIsAfterOrEqual( DateComponents date1, DateComponents date2 )
	{
		if( date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDay() == date2.getDay() )
			return true;
		return ZDate.dateIsAfter(date1, date2);		
	}
	
	/**
	 * Returns how far subtrahendDate lies after minuendDate, as years, months and days. If
	 * minuendDate is later, the swapped difference is returned with every field negated.
	 * minuendDate itself is modified while it is stepped forward.
	 */
	public static DateComponents getDateDifference( DateComponents minuendDate, DateComponents subtrahendDate)
	{
		if( dateIsAfter( minuendDate, subtrahendDate ) )
		{
			return reverseDate(getDateDifference(subtrahendDate, minuendDate));
		}
		DateComponents difference = new DateComponents();
		// Moves the minuend to the subtrahend's day in the following month. Example, same year:
		// from day 30 of month 1 to day 5 of month 3 counts 31 - 30 + 5 = 6 days. The minuend
		// becomes day 5 of month 2, one more month is added, and the result is 1 month 6 days.
		if( minuendDate.getDay() > subtrahendDate.getDay() )
		{
			difference.mDay += ZDate.getNDayInMonth( minuendDate.getMonth(), minuendDate.getYear() ) - minuendDate.getDay() + subtrahendDate.getDay();
			minuendDate.mDay = subtrahendDate.getDay();
			minuendDate.mMonth++;
			if( minuendDate.getMonth() > 12 )
			{
				minuendDate.mMonth = 1;
				minuendDate.mYear++;
			}
		}
		// Wraps to the subtrahend's month in the following year. Going from month 11 to month 2
		// adds 12 - 11 + 2 = 3 months.
		if( minuendDate.getMonth() > subtrahendDate.getMonth() )
		{
			difference.mMonth += 12 - minuendDate.getMonth() + subtrahendDate.getMonth();
			minuendDate.mMonth = subtrahendDate.getMonth();
			minuendDate.mYear++;
		}
		difference.mDay += subtrahendDate.getDay() - minuendDate.getDay();
		difference.mMonth += subtrahendDate.getMonth() - minuendDate.getMonth();
		difference.mYear = subtrahendDate.getYear() - minuendDate.getYear();
		
		return difference;		
	}
	
	/**
	 * Implementation of a Date component structure
	 */
	public static class DateComponents{
		int mDay, mMonth, mYear;

		public DateComponents() {
			mYear = mMonth = mDay = 0;
		}
		
		public DateComponents(int year, int month, int day) {
			mYear = year;
			mMonth = month;
			mDay = day;
		}
		
		public int getYear() { return mYear; }
		public int getMonth() { return mMonth; }
		public int getDay() { return mDay; }
	};
	
	/**
	 * Implementation of a Time components
	 */
	public static class TimeComponents{
		int mHour, mMinute, mSecond, mMillisecond;
		
		public TimeComponents(){
			mHour = mMinute = mSecond = mMillisecond = 0;
		}
		
		/**
		 * Creates time components with the timing
		 * @param hour from 0 to 23
		 * @param minute from 0 to 59
		 * @param second from 0 to 59
		 * @param millisecond from 0 to 999 
		 */
		public TimeComponents( int hour, int minute, int second, int millisecond ){
			mHour = hour;
			mMinute = minute;
			mSecond = second;
			mMillisecond = millisecond;
		}
	
		public TimeComponents( int hour, int minute, int second ) {
			this( hour, minute, second, 0 );
		}
	
		/**
		 * Creates an instance from the timing in milliseconds in day
		 * @param millisecondsInDay
		 */
		public TimeComponents( long millisecondsInDay )
		{
			assert millisecondsInDay >= 0;
			
			// Example: 52205250 ms splits into 250 ms, 5 s, 30 min and 14 h.
			mMillisecond = (int)(millisecondsInDay % 1000);
			millisecondsInDay /= 1000;
			mSecond = (int)(millisecondsInDay % 60);
			millisecondsInDay /= 60;
			mMinute = (int)(millisecondsInDay % 60);
			millisecondsInDay /= 60;
			assert millisecondsInDay < 24;
			mHour = (int)millisecondsInDay;
		}
	
		/**
		 * Creates a timing containing hours and minutes only
		 * @param hour from 0 to 23
		 * @param minute from 0 to 59
		 */
		public TimeComponents( int hour, int minute ) {
			this( hour, minute, 0, 0 );
		}
	
		public void setHour( int hour )
		{
			assert hour >= 0 && hour < 24;
			
			mHour = hour;
		}
		
		public int getHour(){
			return mHour;
		}
		
		public void setMinute( int minute )
		{
			assert minute >= 0 && minute < 60;
			
			mMinute = minute;
		}
		
		public int getMinute(){
			return mMinute;
		}
		
		public void setSecond( int second )
		{
			assert second >= 0 && second < 60;
			mSecond = second;
		}
		
		public int getSecond(){
			return mSecond;
		}
		
		public void setMillisecond( int millisecond )
		{
			assert millisecond >= 0 && millisecond < 1000;
			mMillisecond = millisecond;
		}
		
		public int getMillisecond(){
			return mMillisecond;
		}
		
		public long getTime()
		{
			// Inverse of the long constructor: 14:30:05.250 gives 52205250.
			return mMillisecond + 1000L * (mSecond + 60L * (mMinute + 60L * mHour));
		}
		
		
	};

	/**
	 * Builds a ZDate interpreting a Date as having some precision
	 * @param date Base Date
	 * @param precision Precision selecting which fields should be considered
	 */
	public ZDate(Date date, Precision precision)
	{
		setDate(this, date);
		// A null date always gives NONE with a timestamp of 0, whatever precision is requested.
		mPrecision = date == null ? Precision.NONE : precision;
	}

	/**
	 * Builds a ZDate from a long considering that this date has full precision
	 * @param time The time in ms since January 1, 1970
	 */
	public ZDate(long time)
	{
		setDate(this, new Date(time));
		mPrecision = Precision.MILLISECOND;
	}
	
	/**
	 * Builds a ZDate from the elapsed ms. from 1/1/1970 
	 * @param time the elapsed ms.
	 * @param precision the selected precision
	 */
	public ZDate(long time, Precision precision )
	{
		setDate(this, new Date(time));
		mPrecision = precision;
	}

	/**
	 * Gets a date with the current date and time settings with 
	 * {@link Precision#MILLISECOND} precision
	 * @return The date now
	 */
	public static ZDate now()
	{
		return now(Precision.MILLISECOND);
	}

	/**
	 * Gets a date with the current date and time settings
	 * @param precision the selected precision
	 * @return The date now
	 */
	public static ZDate now(Precision precision)
	{
		return new ZDate(System.currentTimeMillis(), precision);
	}

	/**
	 * Dates built with this method has {@link Precision#NONE}, and there are
	 * assumed earlier than any other date
	 * 
	 * @return A null date
	 */
	public static ZDate nullDate()
	{
		try
		{
			// The empty string maps to NONE with timestamp 0, so the catch is not reached for this
			// input.
			return fromComparableString("");
		}
		catch (Exception e)
		{
			throw new AssertionError();
		}
	}

	/**
	 * Checks is the ZDate is null (does not contain information, only its
	 * precision is NONE)
	 * 
	 * @return True if the date is null and false otherwise
	 */

	public boolean isNull()
	{
		return mPrecision == Precision.NONE;
	}
	
	/***
	 * Checks if a date is null or void
	 * @param date the date to be checked
	 * @return true if the date is null or void, otherwise false
	 */
	public static boolean isVoid(ZDate date)
	{
		// True for a null reference or a NONE date.
		return date == null || date.isNull();  		
	}

	/**
	 * Extracts the ZDate precision mode
	 * 
	 * @return The precision mode
	 */

	public Precision getPrecision()
	{
		return mPrecision;
	}

	/**
	 * Sets the ZDate to a particular precision. Information above this
	 * precision is not lost
	 * 
	 * @param precision
	 */
	public void setPrecision(Precision precision)
	{
		mPrecision = precision;
	}

	/**
	 * Gets the internal timestamp of the Date. Unless the precision is
	 * NONE or MILLISECOND, the fields finer than the precision are first
	 * set to their minimum value
	 */
	@Override
	public long getTime()
	{
		// Unless the precision is NONE or MILLISECOND, reading the time truncates the stored value
		// in place through adjustToPrecision. The finer fields are then lost for good, and a later
		// setPrecision to a finer level does not bring them back.
		switch( mPrecision )
		{
		case NONE:
		case MILLISECOND:
			break;
		default:
			adjustToPrecision();
		}
		return super.getTime();
	}

	/**
	 * Performs a comparison of dates regarding the precision
	 * 
	 * @param date
	 * @return true if dates are equal with the same precision and false
	 *         otherwise
	 */
	public boolean equals(ZDate date)
	{
		// This overloads equals(Object) rather than overriding it. Calls through an Object or Date
		// reference use Date.equals, which ignores precision.
		return mPrecision == date.mPrecision && compareTo(date) == 0;
	}

	/**
	 * Performs a comparison with other date considering the precision set
	 * 
	 * @param date
	 * @return 0 if they are equal, 1 if the host date is later than parameter
	 *         and -1 otherwise
	 */
	public int compareTo(ZDate date)
	{
		// A NONE date is earlier than any other date and equal to another NONE date. Otherwise each
		// side is truncated to its own precision by getTime before subtracting, which changes both dates.
		if (mPrecision == Precision.NONE)
			return date.mPrecision == Precision.NONE ? 0 : -1;
		if (date.mPrecision == Precision.NONE)
			return 1;
		long difference = getTime() - date.getTime();

		return difference == 0 ? 0 : (difference > 0 ? 1 : -1);
	}

	/**
	 * Checks if the date is before other one considering the precision set
	 * 
	 * @param date
	 * @return True if the date is before the parameter and false otherwise
	 */
	public boolean isBefore(ZDate date)
	{
		return compareTo(date) < 0;
	}

	/**
	 * Checks if the date is before or equals another one considering the precision set
	 * 
	 * @param date
	 * @return True if the date is before or equals the parameter and false otherwise
	 */
	public boolean isBeforeOrEqual(ZDate date)
	{
		return compareTo(date) <= 0;
	}

	/**
	 * Checks if the date is after other one considering the precision set
	 * 
	 * @param date
	 * @return True if the date is after the parameter and false otherwise
	 */
	public boolean isAfter(ZDate date)
	{
		return compareTo(date) > 0;
	}

	/**
	 * Checks if the date is after or equals other one considering the precision set
	 * 
	 * @param date
	 * @return True if the date is after the parameter and false otherwise
	 */
	public boolean isAfterOrEqual(ZDate date)
	{
		return compareTo(date) >= 0;
	}

	@Override
	public String toString()
	{
		// Truncates the stored time in place before printing.
		adjustToPrecision();

		return super.toString();
	}

	private String stringFromFormatFullPrecision(String format)
	{
		// Reads super.getTime() so the full stored value is printed. Calling the overridden
		// getTime here would truncate first, and from adjustToPrecision it would recurse back into
		// itself. Formatting uses the default time zone.
		return new SimpleDateFormat(format).format(new Date(super.getTime()));
	}

	/**
	 * Generates a String containing information about the date in a format
	 * lexicographically ordered. It can be recovered using
	 * {@link #fromComparableString(String)}
	 * 
	 * @return a String representing the date
	 */
	public String toComparableString()
	{
		// Output lengths are 0, 4, 6, 8, 11, 14, 17 and 21 characters, which fromComparableString
		// relies on to recover the precision.
		String formatString;
		switch( mPrecision ){
		default:
			throw buildUnknownPrecision(mPrecision);
		case NONE:
			formatString = ""; break;
		case YEAR:
			formatString = "yyyy"; break;
		case MONTH:
			formatString = "yyyyMM"; break;
		case DAY:
			formatString = "yyyyMMdd"; break;
		case HOUR:
			formatString = "yyyyMMdd HH"; break;
		case MINUTE:
			formatString = "yyyyMMdd HH:mm"; break;
		case SECOND:
			formatString = "yyyyMMdd HH:mm:ss"; break;
		case MILLISECOND:
			formatString = "yyyyMMdd HH:mm:ss.SSS"; break;
		}
		return stringFromFormatFullPrecision(formatString);
	}

	/**
	 * Builds a ZDate from its string form. The precision is deduced from the
	 * length of the string. Useful with dates stored in a database, as this
	 * format may be ordered in a search based command like order by.
	 * 
	 * @param comparableString
	 *            String containing a date generated with
	 *            {@link #toComparableString()} method
	 * @return a ZDate
	 */
	public static ZDate fromComparableString(String comparableString)
			throws Exception
	{
		if( comparableString == null )
			comparableString = "";

		String conversionFormat;
		Precision precision;
		// The length alone selects the precision. It must match the lengths toComparableString
		// produces: 0, 4, 6, 8, 11, 14, 17 or 21. Parsing uses the default time zone.
		switch (comparableString.length())
		{
		case 0:
			precision = Precision.NONE;
			conversionFormat = "";
			break;
		case 4:
			precision = Precision.YEAR;
			conversionFormat = "yyyy";
			break;
		case 6:
			precision = Precision.MONTH;
			conversionFormat = "yyyyMM";
			break;
		case 8:
			precision = Precision.DAY;
			conversionFormat = "yyyyMMdd";
			break;
		case 11:
			precision = Precision.HOUR;
			conversionFormat = "yyyyMMdd HH";
			break;
		case 14:
			precision = Precision.MINUTE;
			conversionFormat = "yyyyMMdd HH:mm";
			break;
		case 17:
			precision = Precision.SECOND;
			conversionFormat = "yyyyMMdd HH:mm:ss";
			break;
		case 21:
			precision = Precision.MILLISECOND;
			conversionFormat = "yyyyMMdd HH:mm:ss.SSS";
			break;
		default:
			throw new ZException(String.format(Messages.getString("ZDate.19"),
					comparableString));
		}

		if (precision == Precision.NONE)
			return new ZDate(null, precision);

		SimpleDateFormat formatter = new SimpleDateFormat(conversionFormat);

		return new ZDate(formatter.parse(comparableString), precision);
	}

	/**
	 * Sames as toComparableString, removing date - time separator
	 * 
	 * @return
	 */
	public String toShortString()
	{
		String formatString;
		switch( mPrecision ){
		default:
			throw buildUnknownPrecision(mPrecision);
		case NONE:
			formatString = ""; break;
		case YEAR:
			formatString = "yyyy"; break;
		case MONTH:
			formatString = "yyyyMM"; break;
		case DAY:
			formatString = "yyyyMMdd"; break;
		case HOUR:
			formatString = "yyyyMMddHH"; break;
		case MINUTE:
			formatString =  "yyyyMMddHHmm"; break;
		case SECOND:
			formatString =  "yyyyMMddHHmmss"; break;
		case MILLISECOND:
			formatString =  "yyyyMMddHHmmssSSS"; break;
		}
		return stringFromFormatFullPrecision(formatString);
	}

	/**
	 * Same as fromComparableString, for a string without date - time separator
	 * @param shortString String containing a date generated with
	 *            {@link #toShortString()} method
	 * @return a ZDate
	 * @throws Exception
	 */
	public static ZDate fromShortString(String shortString) throws Exception
	{
		if( shortString == null )
			shortString = "";

		String conversionFormat;
		Precision precision;
		// From HOUR on the lengths are 10, 12, 14 and 17. So 14 means SECOND here but MINUTE in
		// the comparable form, and the two forms cannot be swapped.
		switch (shortString.length())
		{
		case 0:
			precision = Precision.NONE;
			conversionFormat = "";
			break;
		case 4:
			precision = Precision.YEAR;
			conversionFormat = "yyyy";
			break;
		case 6:
			precision = Precision.MONTH;
			conversionFormat = "yyyyMM";
			break;
		case 8:
			precision = Precision.DAY;
			conversionFormat = "yyyyMMdd";
			break;
		case 10:
			precision = Precision.HOUR;
			conversionFormat = "yyyyMMddHH";
			break;
		case 12:
			precision = Precision.MINUTE;
			conversionFormat = "yyyyMMddHHmm";
			break;
		case 14:
			precision = Precision.SECOND;
			conversionFormat = "yyyyMMddHHmmss";
			break;
		case 17:
			precision = Precision.MILLISECOND;
			conversionFormat = "yyyyMMddHHmmssSSS";
			break;
		default:
			// An unsupported length raises AssertionError, which is an Error. A caller catching
			// Exception does not catch it, unlike the ZException from fromComparableString.
			throw new AssertionError(String.format(Messages.getString("ZDate.19"),
					shortString));
		}

		if (precision == Precision.NONE)
			return new ZDate(null, precision);

		SimpleDateFormat formatter = new SimpleDateFormat(conversionFormat);

		return new ZDate(formatter.parse(shortString), precision);
	}

	/**
	 * Converts the date into string using the default format
	 * 
	 * @return
	 */

	public String toUserString()
	{
		// Uses the class-wide formatter, so setFormatter changes the output of every ZDate.
		return smFormatter.toString(this);
	}

	/**
	 * Creates a string representing the date relative to now. The considered
	 * forms are hours, if it is the same day, day and month if it is in the
	 * same year and date otherwise.
	 * 
	 * @return A formatted relative string
	 */
	public String toShortestStringFromNow()
	{
		return toRelativeStringFromDate(ZDate.now());
	}

	/**
	 * Similar to {@link #toShortestStringFromNow()} but relative to the
	 * given date
	 * 
	 * @param startDate
	 * @return A formatted relative string
	 */
	public String toRelativeStringFromDate(ZDate startDate)
	{
		String result = "";
		// getDateComponents asserts DAY or finer precision on both dates.
		DateComponents date = getDateComponents();
		TimeComponents time = getTimeComponents();
		
		DateComponents startDateComponents = startDate.getDateComponents();
		boolean sameDay = false, sameYear = false;
		
		if( date.getDay() == startDateComponents.getDay() && date.getMonth() == startDateComponents.getMonth() &&
			date.getYear() == startDateComponents.getYear() )
		{
			sameDay = true;
		}else if( date.getYear() == startDateComponents.getYear() )
			sameYear = true;

		if( sameDay )
		{
			// At DAY precision a same-day date yields an empty string.
			if( mPrecision != Precision.DAY )
			{
				result = ZDek.format("%02d:%02d", time.getHour(), time.getMinute());
			}
		}else if( sameYear )
		{
			if( mPrecision == Precision.DAY )
			{
				result = ZDek.format("%02d/%02d", date.getDay(), date.getMonth() );
			}else
				result = ZDek.format( "%02d/%02d, %02d:%02d", date.getDay(), date.getMonth(), time.getHour(), time.getMinute() );
		}else
		{
			if( mPrecision == Precision.DAY )
			{
				result = ZDek.format("%02d/%02d/%04d", date.getDay(), date.getMonth(), date.getYear() );
			}else
				result = ZDek.format( "%02d/%02d/%04d, %02d:%02d", date.getDay(), date.getMonth(), date.getYear(), time.getHour(), time.getMinute() );
		}
		return result;
		
	}
		
	public String toRelativeStringFromDateWithTimeRange(ZDate startDate, int minutesLimit) {
		String result = "";
		boolean UseTimeRange = false;
		boolean sameDay = false;
		boolean sameYear = false;
		// 60000l is a long, so minutesLimit is widened before multiplying and the product cannot
		// overflow an int. The window spans minutesLimit minutes either side of startDate, and
		// both ends are truncated to whole minutes.
		ZDate upperDate = new ZDate(startDate.getTime() + minutesLimit * 60000l);
		ZDate lowerDate = new ZDate(startDate.getTime() - minutesLimit * 60000l);
		// getTime here truncates this date in place if its precision is coarser than MILLISECOND.
		ZDate dateNow = new ZDate(getTime(), Precision.MINUTE);
		upperDate.setPrecision(Precision.MINUTE);
		lowerDate.setPrecision(Precision.MINUTE);
		DateComponents date = getDateComponents();
		TimeComponents time = getTimeComponents();

		DateComponents startDateComponents = startDate.getDateComponents();

		// Only a same-day date inside the inclusive window, with a non-zero limit, yields an empty
		// string. Example: with a limit of 15 and a MILLISECOND startDate at 10:00:40, the bounds
		// are 09:45 and 10:15, so 10:15:59 falls inside.
		if (date.getDay() == startDateComponents.getDay() && date.getMonth() == startDateComponents.getMonth()
				&& date.getYear() == startDateComponents.getYear() && minutesLimit != 0
				&& dateNow.getTime() >= lowerDate.getTime() && dateNow.getTime() <= upperDate.getTime()) {
			UseTimeRange = true;
		} else if (date.getDay() == startDateComponents.getDay() && date.getMonth() == startDateComponents.getMonth()
				&& date.getYear() == startDateComponents.getYear()) {
			sameDay = true;
		} else if (date.getYear() == startDateComponents.getYear()) {
			sameYear = true;
		}

		if (UseTimeRange) {
			result = "";
		} else if (sameDay) {
			if (mPrecision != Precision.DAY) {
				result = ZDek.format("%02d:%02d", time.getHour(), time.getMinute());
			}
		} else if (sameYear) {
			if (mPrecision == Precision.DAY) {
				result = ZDek.format("%02d/%02d", date.getDay(), date.getMonth());
			} else
				result = ZDek.format("%02d/%02d, %02d:%02d", date.getDay(), date.getMonth(), time.getHour(),
						time.getMinute());
		} else {
			if (mPrecision == Precision.DAY) {
				result = ZDek.format("%02d/%02d/%04d", date.getDay(), date.getMonth(), date.getYear());
			} else
				result = ZDek.format("%02d/%02d/%04d, %02d:%02d", date.getDay(), date.getMonth(), date.getYear(),
						time.getHour(), time.getMinute());
		}
		return result;

	}

	/**
	 * Parses a string containing user information about the date
	 * 
	 * @param dateString
	 * @return
	 * @throws Exception
	 */
	public static ZDate parseUserDate(String dateString) throws Exception
	{
		return smFormatter.parse(dateString);
	}
	
	/**
	 * Gets the time in day in milliseconds [0..24*3600*1000-1]
	 * @return the time in day
	 */
	public long getTimeInDay(){
		// Example: "14:30:05:250" gives ((14 * 60 + 30) * 60 + 5) * 1000 + 250 = 52205250. This
		// reads the full stored time in the default time zone, ignoring precision.
		String timeInDayString = stringFromFormatFullPrecision("HH:mm:ss:SSS");
		return ((Integer.parseInt(timeInDayString.substring(0,2)) * 60 + Integer.parseInt(timeInDayString.substring(3, 5))) * 60 +
				Integer.parseInt(timeInDayString.substring(6, 8))) * 1000 + Integer.parseInt(timeInDayString.substring(9));
	}
	
	/**
	 * Gets a {@link TimeComponents} instance
	 * @return the instance
	 */
	public TimeComponents getTimeComponents(){
		return new TimeComponents( getTimeInDay() );
	}

	/**
	 * Sets the elapsed milliseconds since midnight
	 * @param timeInDay Milliseconds in day
	 */
	public void setTimeInDay(long timeInDay, Precision precision )
	{
		assert timeInDay >= 0 && timeInDay < MILLISECONDS_IN_DAY;
		
		// A day holds 86,400,000 ms, which fits in an int, so the cast is exact within the
		// asserted range.
		int milliseconds = (int) timeInDay;
		
		int millisecond = milliseconds % 1000;
		milliseconds /= 1000;
		int second = milliseconds % 60;
		milliseconds /= 60;
		int minute = milliseconds % 60;
		int hour = milliseconds / 60;
		
		setTimeInDay( hour, minute, second, millisecond, precision );
	}
	
	
	/**
	 * Sets the time in day from the hour and minute functions
	 * @param time time in day
	 */
	public void setTimeInDay( ZDayTime time ){
		setTimeInDay(time.getHours(), time.getMinutes());
	}

	/**
	 * Sets the elapsed milliseconds since midnight, maintaining the date
	 * @param timeInDay Milliseconds in day
	 */
	public void setTimeInDay(long timeInDay)
	{
		setTimeInDay( timeInDay, Precision.MILLISECOND );
	}
	
	/**
	 * Sets the time in a day using the time components
	 * @param time the new time in day
	 * @param precision the new precision for the date
	 */
	public void setTimeInDay( TimeComponents time, Precision precision )
	{
		setTimeInDay(time.getTime(), precision);
	}
	
	/**
	 * Sets the time in a day date setting
	 * @param hour from 0 to 23
	 * @param minute from 0 to 59
	 * @param second from 0 to 59
	 * @param millisecond from 0 to 999
	 * @param newPrecision the precision selected for the date
	 */
	public void setTimeInDay(int hour, int minute, int second, int millisecond, Precision newPrecision)
	{
		assert hour >= 0 && hour < 24;
		assert minute >= 0 && minute < 60;
		assert second >= 0 && second < 60;
		assert millisecond >= 0 && millisecond < 1000;
		
		// Keeps the calendar day of the full stored time and replaces only the time of day. The
		// stored value is set at full precision, and the new precision truncates it at the next
		// getTime.
		String dateNow = stringFromFormatFullPrecision("yyyyMMdd");
		String comparableString = String.format( "%s %02d:%02d:%02d.%03d", dateNow, hour, minute, second, millisecond );
		ZDate newDate;
		try {
			newDate = ZDate.fromComparableString(comparableString);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		mPrecision = newPrecision;
		setTime(newDate.getTime());
	}
	
	/**
	 * Sets the time in a day date setting and reseting the precision to <code>Precision.MILLISECOND</code>
	 * @param hour from 0 to 23
	 * @param minute from 0 to 59
	 * @param second from 0 to 59
	 * @param millisecond from 0 to 999
	 */
	public void setTimeInDay(int hour, int minute, int second, int millisecond){
		setTimeInDay(hour, minute, second, millisecond, Precision.MILLISECOND);
	}
	
	/**
	 * Sets the time date in day in a date setting the precision to <code>Precision.SECOND</code> 
	 * @param hour from 0 to 23
	 * @param minute from 0 to 59
	 * @param second from 0 to 59
	 */
	public void setTimeInDay( int hour, int minute, int second ){
		setTimeInDay(hour, minute, second, 0, Precision.SECOND );
	}
	
	/**
	 * Sets the time date in day in a date setting the precision to <code>Precision.MINUTE</code> 
	 * @param hour from 0 to 23
	 * @param minute from 0 to 59
	 */
	public void setTimeInDay( int hour, int minute ) {
		setTimeInDay(hour, minute, 0, 0, Precision.MINUTE );
	}
	
	
	/**
	 * Fills-in fields of the date finer than the precision
	 * with the minimum value corresponding to each
	 * field
	 */
	public void adjustToPrecision()
	{
		String formatString;
		switch (mPrecision)
		{
		default:
			throw buildUnknownPrecision(mPrecision);
		case NONE:
			return;
		case YEAR:
			formatString = "yyyy0101 00:00:00.000";
			break;
		case MONTH:
			formatString = "yyyyMM01 00:00:00.000";
			break;
		case DAY:
			formatString = "yyyyMMdd 00:00:00.000";
			break;
		case HOUR:
			formatString = "yyyyMMdd HH:00:00.000";
			break;
		case MINUTE:
			formatString = "yyyyMMdd HH:mm:00.000";
			break;
		case SECOND:
			formatString = "yyyyMMdd HH:mm:ss.000";
			break;
		case MILLISECOND:
			return;
		}
		// Example at HOUR: a stored 14:37:12.500 prints as "yyyyMMdd 14:00:00.000" for the stored
		// day, and parsing that back gives the truncated instant.
		String comparableString = stringFromFormatFullPrecision(formatString);
		ZDate newDate;
		try
		{
			// The parsed string is always 21 characters long, so newDate has MILLISECOND precision
			// and its getTime returns without adjusting again.
			newDate = ZDate.fromComparableString(comparableString);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
		setTime(newDate.getTime());
	}

	/**
	 * Gets elapsed seconds between this date and another one, ignoring
	 * precision information
	 * 
	 * @param sinceDate
	 *            The date to compute the distance from
	 * @return Elapsed seconds between both dates
	 */
	public long getElapsedSeconds(ZDate sinceDate)
	{
		// Integer division truncates toward zero, so -1500 ms gives -1. getTime first truncates
		// both dates to their own precision.
		return getElapsedMilliseconds(sinceDate) / 1000;
	}

	/**
	 * Gets elapsed milliseconds between this date and another one, ignoring precision information
	 * @param sinceDate
	 * @return
	 */
	public long getElapsedMilliseconds( ZDate sinceDate )
	{
		return getTime() - sinceDate.getTime();
	}
	
	public DateComponents getDateComponents(){
		// The fields come from the full stored time in the default time zone, whatever the
		// precision.
		assert mPrecision.compareTo(Precision.DAY) >= 0;
		String elements = stringFromFormatFullPrecision("yyyy:MM:dd");
		String elementsVector[] = elements.split(":");
		int year = Integer.parseInt(elementsVector[0]);
		int month = Integer.parseInt(elementsVector[1]);
		int day = Integer.parseInt(elementsVector[2]);
		return new DateComponents(year,month,day);
	}
	
	public DateComponents getElapsedDate( ZDate sinceDate )
	{
		DateComponents currentDate = getDateComponents();
		// The fields are positive when this date is after sinceDate.
		return ZDate.getDateDifference( sinceDate.getDateComponents(), currentDate );
	}
	
	/**
	 * Sets the target date from a date. A null date sets the time to 0
	 * 
	 * @param targetDate
	 * @param newDate
	 */
	private static void setDate(Date targetDate, Date newDate)
	{
		if (newDate == null)
			targetDate.setTime(0);
		else
			targetDate.setTime(newDate.getTime());
	}

	private static AssertionError buildUnknownPrecision( Precision precision ){
		return new AssertionError(String.format(Messages.getString("ZDate.20"), precision));
	}
	
	/**
	 * Provides a comparator for ZDates 
	 */
	public static Comparator<ZDate> getComparator() {
		if( sComparator == null )
		{
		    // Created on the first call and reused afterwards.
		    sComparator = new Comparator<ZDate>()
		    {
		        public int compare(ZDate left, ZDate right)
		        {
		        	// Two dates compare equal when neither is before the other at their own
		        	// precisions.
		        	if( left.isBefore(right) )
		        		return -1;
		        	else if( right.isBefore(left) )
		        		return 1;
		        	return 0;
		        }
		    };
		}
	    return sComparator;
	}

	/**
	 * Precision selected for the date
	 */
	private Precision mPrecision;

	/**
	 * The default formatter
	 */
	private static Formatter smFormatter = new DefaultFormatter();

	/**
	 * Uniquely generated ID for serialization
	 */
	private static final long serialVersionUID = -3169379026093045666L;
	
	private static Comparator<ZDate> sComparator = null;

}
