/*
 * Does timestamp arithmetic on ZDate values using ZDuration values of matching precision. Each
 * operation splits a timestamp into a date-only part and its time since midnight, obtained from
 * getDurationSinceLastMidnight. The date part moves with CalendarDateTools. The time of day is
 * rebuilt with setTimeInDay, filling only the fields the date's precision covers. Adding,
 * subtracting and measuring differences build on that split, and the today/tomorrow/yesterday
 * helpers build on adding, subtracting and buildZDate. Every public operation starts with a
 * ZDek.CHECK on precision, so callers must pass values whose precisions agree.
 */
package gallenex.zdek.util;

import java.util.Comparator;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;

/**
 * Various tools for building Timestamp
 */
public class DateTimeTools {
  /**
   * Comparator by time.
   *    - Comparing a Time only object with a object with some precision is an error.
   */
  public static Comparator<ZDate> getStandardComparator() {
    return new Comparator<ZDate>() {
      @Override
      public int compare(ZDate first, ZDate second) {
        // Mixed precisions are rejected outright. After ruling out before and after, the last
        // check insists the two values are equal, so the comparator never reports 0 for distinct
        // values.
        ZDek.CHECK(first.getPrecision() == second.getPrecision());
        if (first.isBefore(second))
          return -1;
        if (first.isAfter(second))
          return 1;
        ZDek.CHECK(first.equals(second));
        return 0;
      }
    };
  }

  public static ZDuration getDurationSinceLastMidnight(ZDate date) {
    // The ordinal tests treat later Precision constants as finer than earlier ones; any field
    // finer than the date's precision is taken as 0.
    ZDek.CHECK(date.getPrecision().ordinal() >= ZDate.Precision.DAY.ordinal());

    // Math.floorMod keeps the millisecond part within 0..999 even for a negative getTime(), where
    // -1500 gives 500 rather than -500.
    return new ZDuration(0,
                         date.getPrecision().ordinal() >= ZDate.Precision.HOUR.ordinal()
                             ? date.getHours() : 0,
                         date.getPrecision().ordinal() >= ZDate.Precision.MINUTE.ordinal()
                             ? date.getMinutes() : 0,
                         date.getPrecision().ordinal() >= ZDate.Precision.SECOND.ordinal()
                             ? date.getSeconds() : 0,
                         date.getPrecision().ordinal() >= ZDate.Precision.MILLISECOND.ordinal()
                             ? (int) Math.floorMod(date.getTime(), 1000L)
                             : 0,
                         ZDuration.Precision.dateToDurationPrecision(date.getPrecision()));
  }

  /**
   * Add a duration to a timestamp.
   */
  public static ZDate AddDurationToTimestamp(ZDate date, ZDuration duration) {
    ZDek.CHECK(duration.getPrecision().equalsZDatePrecision(date.getPrecision()));

    // The duration is added to the time of day, not to the date itself, so a sum that passes
    // midnight moves the date by the sum's getDays().
    ZDuration todDuration = getDurationSinceLastMidnight(date);
    todDuration.add(duration);

    // Truncating to DAY precision lets addDays work on the date alone; setTimeInDay below restores
    // the clock fields at the original precision.
    ZDate result = CalendarDateTools
                       .addDays(new ZDate(date, ZDate.Precision.DAY), todDuration.getDays());

    result.setTimeInDay(date.getPrecision().ordinal() >= ZDate.Precision.HOUR.ordinal()
                            ? todDuration.getHours()
                            : 0,
                        date.getPrecision().ordinal() >= ZDate.Precision.MINUTE.ordinal()
                            ? todDuration.getMinutes()
                            : 0,
                        date.getPrecision().ordinal() >= ZDate.Precision.SECOND.ordinal()
                            ? todDuration.getSeconds()
                            : 0,
                        date.getPrecision().ordinal() >= ZDate.Precision.MILLISECOND.ordinal()
                            ? todDuration.getMilliseconds()
                            : 0,
                        date.getPrecision());
    return result;
  }

  /**
   * Substract a duration from a timestamp.
   */
  public static ZDate subtractDurationFromTimestamp(ZDate date, ZDuration duration) {
    ZDek.CHECK(duration.getPrecision().equalsZDatePrecision(date.getPrecision()));
    // Whole days come off the date first; only the sub-day remainder is taken from the time of
    // day.
    int numWholeDays = duration.getDays();
    ZDate result = CalendarDateTools.addDays(new ZDate(date, ZDate.Precision.DAY), -numWholeDays);

    ZDuration todDuration = new ZDuration(duration);
    todDuration.subtract(ZDuration.getDays(numWholeDays, todDuration.getPrecision()));
    ZDuration timeInDay = DateTimeTools.getDurationSinceLastMidnight(date);
    // Borrow a day when the clock is too early: 02:00 minus 5 hours becomes 26:00 minus 5 hours,
    // giving 21:00 on the day before.
    if (timeInDay.isStrictlySmallerThan(todDuration)) {
      timeInDay.add(ZDuration.getDay(todDuration.getPrecision()));
      result = CalendarDateTools.addDays(result, -1);
    }
    // A single borrowed day is enough only when the remainder after removing whole days is shorter
    // than one day.
    ZDek.CHECK(timeInDay.isLargerThanOrEquals(todDuration));
    timeInDay.subtract(todDuration);
    result.setTimeInDay(date.getPrecision().ordinal() >= ZDate.Precision.HOUR.ordinal()
                            ? timeInDay.getHours()
                            : 0,
                        date.getPrecision().ordinal() >= ZDate.Precision.MINUTE.ordinal()
                            ? timeInDay.getMinutes()
                            : 0,
                        date.getPrecision().ordinal() >= ZDate.Precision.SECOND.ordinal()
                            ? timeInDay.getSeconds()
                            : 0,
                        date.getPrecision().ordinal() >= ZDate.Precision.MILLISECOND.ordinal()
                            ? timeInDay.getMilliseconds()
                            : 0,
                        date.getPrecision());
    return result;
  }

  /**
   * Time duration between two timestamps.
   */
  public static ZDuration getDurationBetweenTimestamps(ZDate first, ZDate second) {
    // The precisions must be equal and first must not come after second, so the returned duration
    // is never negative.
    ZDek.CHECK(first.getPrecision() == second.getPrecision());
    ZDek.CHECK(first.isBeforeOrEqual(second));
    int diffDays = CalendarDateTools
                       .getDayDifference(new ZDate(first, ZDate.Precision.DAY),
                                         new ZDate(second, ZDate.Precision.DAY));
    // Deal with time of day
    ZDuration todDiff1 = getDurationSinceLastMidnight(first);
    ZDuration todDiff2 = getDurationSinceLastMidnight(second);
    // Result is diffDays plus the second time of day minus the first: day1 at 20:00 to day2 at
    // 03:00 gives 24h + 3h - 20h = 7h.
    todDiff2.add(
        new ZDuration(diffDays, 0, 0, 0, 0, todDiff1.getPrecision()));
    todDiff2.subtract(todDiff1);
    return todDiff2;
  }

  public static ZDate today() {
    return ZDate.now(ZDate.Precision.DAY);
  }

  public static ZDate todayAt(ZDayTime time) {
    return buildZDate(today(), time);
  }

  public static ZDate tomorrow() {
    // A DAY-precision duration matches the DAY-precision date from today(), which satisfies the
    // precision check in AddDurationToTimestamp.
    return AddDurationToTimestamp(today(), ZDuration.getDay(ZDuration.Precision.DAY));
  }

  public static ZDate tomorrowAt(ZDayTime time) {
    return buildZDate(tomorrow(), time);
  }

  public static ZDate yesterday() {
    return subtractDurationFromTimestamp(today(), ZDuration.getDay(ZDuration.Precision.DAY));
  }

  public static ZDate yesterdayAt(ZDayTime time) {
    return buildZDate(yesterday(), time);
  }

  public static ZDate buildZDate(ZDate date, ZDayTime time) {
    // Only a date-only value is accepted; the result takes the finer precision implied by the
    // time's own precision.
    ZDek.CHECK(date.getPrecision() == ZDate.Precision.DAY);
    ZDate.Precision precision = ZDayTime.Precision.dayTimeToDateTimePrecision(time.getPrecision());
    ZDate result = new ZDate(date, precision);
    result.setTimeInDay(time.getHours(), time.getMinutes(), time.getSeconds(),
                        time.getMilliseconds(), precision);
    return result;
  }

  /**
   * Proportional Date/Time between two timestamps.
   */
  public static ZDate getProportionalTimestampInInterval(ZDate befDate, ZDate aftDate,
                                                         int percent) {
    ZDek.CHECK(befDate.getPrecision() == aftDate.getPrecision());
    ZDuration diffDur = getDurationBetweenTimestamps(befDate, aftDate);
    // The offset is the interval's total milliseconds scaled by percent with integer division, so
    // 25 percent of 10 hours gives 9,000,000 ms.
    return AddDurationToTimestamp(befDate, ZDuration
                                               .fromTotalMilliseconds((diffDur.getTotalMilliseconds() * percent) / 100,
                                                                      ZDuration.Precision
                                                                          .dateToDurationPrecision(
                                                                              befDate.getPrecision())));
  }

  /**
   * Runs one difference between two parsed dates and discards the result, so only the checks and
   * day arithmetic are exercised.
   */
  public static void test() throws Exception {
    getDurationBetweenTimestamps(ZDate.fromComparableString("19320202"),
                                 ZDate.fromComparableString("19350204"));
  }

  /**
   * The private constructor prevents instances; every member is static.
   */
  private DateTimeTools() {
  }
}
