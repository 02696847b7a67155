package gallenex.zdek.util;

import static gallenex.zdek.ZDek.CHECK;

import java.util.Arrays;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZUtil;
import gallenex.zdek.throwables.OutOfOptionsError;
import gallenex.zdek.throwables.ZInvalidTextFormatException;

/**
 * An object describing a duration expressed down to 1 millisecond precision;
 * a duration is an amount of time, and not a pair instant1 -> instant2.
 */
public class ZDuration {

    // PUBLIC API
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // @formatter:off

    public enum Precision {
        /**
         * Declared from coarsest to finest; ordinal comparisons in getHours, getMinutes and
         * fromTotalMilliseconds rely on this order.
         */
        DAY, HOUR, MINUTE, SECOND, MILLISECOND;

        public static Precision dateToDurationPrecision( final ZDate.Precision datePrecision ) {
            CHECK( datePrecision.ordinal() >= ZDate.Precision.DAY.ordinal() );

            // Only DAY through MILLISECOND have a duration counterpart; the rest throw
            // OutOfOptionsError.
            switch ( datePrecision ) {
                case DAY:         return DAY;
                case HOUR:        return HOUR;
                case MINUTE:      return MINUTE;
                case SECOND:      return SECOND;
                case MILLISECOND: return MILLISECOND;

                case MONTH:       // Fall-through
                case YEAR:        // Fall-through
                case NONE:        // Fall-through
                default: throw new OutOfOptionsError( datePrecision );
            }
        }

        public static ZDate.Precision durationToDatePrecision( Precision durationPrecision ) {
            switch ( durationPrecision ) {
                case DAY:         return ZDate.Precision.DAY;
                case HOUR:        return ZDate.Precision.HOUR;
                case MINUTE:      return ZDate.Precision.MINUTE;
                case SECOND:      return ZDate.Precision.SECOND;
                case MILLISECOND: return ZDate.Precision.MILLISECOND;
                default: throw new OutOfOptionsError( durationPrecision );
            }
        }

        public boolean equalsZDatePrecision( ZDate.Precision otherPrecision ) {
            // MONTH, YEAR and NONE never match a duration precision, so they return false rather
            // than throw.
            switch ( otherPrecision ) {
                case DAY:         return this.equals( DAY );
                case HOUR:        return this.equals( HOUR );
                case MINUTE:      return this.equals( MINUTE );
                case SECOND:      return this.equals( SECOND );
                case MILLISECOND: return this.equals( MILLISECOND );

                case MONTH:
                case YEAR:
                case NONE:
                    return false;
                default: throw new OutOfOptionsError( otherPrecision );
            }
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static ZDuration getDay( final Precision precision ) {
        return new ZDuration( 1, 0, 0, 0, 0, precision );
    }


    public static ZDuration getDays( final int days, final Precision precision ) {
        return new ZDuration( days, 0, 0, 0, 0, precision );
    }


    public static ZDuration getHour( final Precision precision ) {
        return getHours( 1, precision );
    }


    public static ZDuration getHours( final int hours, final Precision precision ) {
        // Precision must be HOUR or finer, since DAY precision requires zero hours.
        CHECK( precision.ordinal() >= Precision.HOUR.ordinal() );
        return new ZDuration( 0, hours, 0, 0, 0, precision );
    }


    public static ZDuration getMinute( final Precision precision ) {
        return getMinutes( 1, precision );
    }


    public static ZDuration getMinutes( final int minutes, final Precision precision ) {
        // Precision must be MINUTE or finer, since coarser precisions require zero minutes.
        CHECK( precision.ordinal() >= Precision.MINUTE.ordinal() );
        return new ZDuration( 0, 0, minutes, 0, 0, precision );
    }


    // Explanation of the format below taken from Wikipedia:
    // https://en.wikipedia.org/wiki/ISO_8601#Durations
    //
    // The format allows for durations to be expressed using a combination of various units such
    // as days, hours, minutes, and seconds.
    //
    // The format is P(nD)T(nH)(nM)(nS) or P(n)W, where n is a number and the time units are
    // specified by these designators:
    //
    // P is the duration designator (for period) placed at the start of the duration representation.
    // Y is the year designator that follows the value for the number of years.
    // M is the month designator that follows the value for the number of months.
    // W is the week designator that follows the value for the number of weeks.
    // D is the day designator that follows the value for the number of days.
    // T is the time designator that precedes the time components of the representation.
    // H is the hour designator that follows the value for the number of hours.
    // M is the minute designator that follows the value for the number of minutes.
    // S is the second designator that follows the value for the number of seconds.
    //
    // For example, "P3Y6M4DT12H30M5S" represents a duration of 3 years, 6 months, 4 days,
    // 12 hours, 30 minutes, and 5 seconds.
    //
    // This format also allows combining date and time representations. A slash separates them,
    // for example, 2007-03-01T13:00:00Z/P1Y2M10DT2H30M. This format does not include Y (year),
    // M (month), or D (day) until all the time items are included, T(hh).
    // [This means that "P2M" means 2 months, but "PT2M" means 2 minutes.]
    //
    // Alternatively, the standard allows a format for duration based on combined date and time
    // representation: P(YYYYY)-(MM)-(DD)T(hh):(mm):(ss)
    //
    // Thus, the ISO 8601 duration equivalent to the example above would be P0003-06-04T12:30:05.
    //
    //
    //
    // ZDuration does NOT support the Years, Months, or Weeks extensions.
    //
    public static ZDuration fromISO8601Standard( final String duration )
            throws ZInvalidTextFormatException, Exception
    {
        CHECK( !ZUtil.isVoid( duration ));
        TextParser tp = new TextParser( duration );
        char designator;

        char designatorCheck =  tp.readCharacter();
        if ( designatorCheck != 'P' ) {
            throw new ZInvalidTextFormatException( "ISO8601 duration format error: Durations must " +
                    "start with a letter 'P'" );
        }

        int D_days = 0;
        Double D_days_fract = 0.0;
        int H_hours = 0;
        int M_mins = 0;
        int S_secs = 0;
        int S_millis = 0;
        double tmp_fract;

        boolean H_occurred = false;
        boolean M_occurred = false;
        boolean S_occurred = false;

        // Set when a fraction of the next larger unit was carried over into this unit
        boolean H_from_fract = false;
        boolean M_from_fract = false;
        boolean S_from_fract = false;

        // Day section of the ISO8601 period description
        ///////////////////////////////////////////////////////////////////////////////////////////////////
        if ( tp.peekCharacter() != 'T' ) {
            int number;
            int number_decimals = 0;
            int decimals_digits = 0;
            try
            {
                number = tp.parseNaturalNumber();
            } catch ( NumberFormatException e ){
                throw new ZInvalidTextFormatException( "ISO8601 duration format error: " +
                        "Expected number" );
            }
            designator = tp.readCharacter();

            // A decimal fraction of a day is carried over into whole hours;
            // e.g. "P1.5D" is a duration of 1 day and 12 hours.
            if ( designator == ',' || designator == '.' )
            {
                try
                {
                    decimals_digits = tp.getOffset();
                    number_decimals = tp.parseNaturalNumber();
                    decimals_digits = tp.getOffset() - decimals_digits;
                    designator = tp.readCharacter();

                }
                catch ( NumberFormatException e )
                {
                    throw new ZInvalidTextFormatException( "ISO8601 duration format error: " +
                            "Expected number" );
                }
            }

            // Y, M and W throw a plain Exception rather than ZInvalidTextFormatException; in this
            // section 'M' means months.
            if ( designator == 'Y' ) {
                throw new Exception( "Year designations are not supported" );
            }
            if ( designator == 'M' ) {
                throw new Exception( "Month designations are not supported" );
            }
            if ( designator == 'W' ) {
                throw new Exception( "Week designations are not supported" );
            }
            if ( designator != 'D' ) {
                throw new ZInvalidTextFormatException( "ISO8601 duration format error: unknown " +
                        "designator '" + designator + "'; must be one of {Y, M, W, D}" );
            }

            D_days = number;
            // The digits after the separator become a fraction by their count: ".5" gives 5/10 =
            // 0.5, ".25" gives 25/100 = 0.25 and ".05" gives 5/100 = 0.05.
            D_days_fract = (number_decimals/Math.pow(10, decimals_digits));
        }

        // "P1.5D" gives 0.5 × 24 = 12 hours; "P1.25D" gives 6.
        if ( D_days_fract != 0.0 ) {
            // Only whole hours are kept from a fraction of a day
            H_hours = (int)(D_days_fract*24);
            // Marks that hours received a value, so precision is at least HOUR even without an
            // 'H'.
            H_from_fract = true;
        }


        // The time section is optional: "P3D" ends here with DAY precision.
        if ( !tp.isEof() )
        {
            // Hours, minutes and seconds section of the duration
            ///////////////////////////////////////////////////////////////////////////////////////////////////
            designator = tp.readCharacter();
            if ( designator != 'T' ) {
                // A missing 'T' and an empty time section also throw a plain Exception.
                throw new Exception( "ISO8601 duration format error: expected time designator 'T'" );
            }
            // A bare "T" with nothing after it is rejected.
            if ( tp.isEof() ) {
                throw new Exception( "ISO8601 duration format error: expected time specification after time designator 'T'" );
            }

            tmp_fract = 0.0;
            while ( !tp.isEof() )
            {
                int number;
                int number_decimals = 0;
                int decimals_digits = 0;
                try
                {
                    number = tp.parseNaturalNumber();
                }
                catch ( NumberFormatException e )
                {
                    throw new ZInvalidTextFormatException( "ISO8601 duration format error: Expected number" );
                }
                // Only peek here, so a character that is not a decimal separator is left to be
                // read as the designator.
                designator = tp.peekCharacter();
                if (designator == ',' || designator == '.')
                {
                    try
                    {
                        tp.readCharacter();
                        decimals_digits = tp.getOffset();
                        number_decimals = tp.parseNaturalNumber();
                        decimals_digits = tp.getOffset() - decimals_digits;
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ZInvalidTextFormatException("ISO8601 duration format error: Expected number");
                    }
                }
                designator = tp.readCharacter();

                // Components must appear as H, M, S in that order, each at most once; any of them
                // may be left out.
                if ( designator == 'H' ) {
                    if ( H_occurred ) {
                        throw new ZInvalidTextFormatException( "ISO8601 duration format error: duplicate hour designator 'H'" );
                    }
                    if ( M_occurred ) {
                        throw new ZInvalidTextFormatException( "ISO8601 duration format error: illegal hour designator 'H' after minute designator 'M'" );
                    }
                    if ( S_occurred ) {
                        throw new ZInvalidTextFormatException( "ISO8601 duration format error: illegal hour designator 'H' after second designator 'M'" );
                    }
                } else if ( designator == 'M' ) {
                    if ( M_occurred ) {
                        throw new ZInvalidTextFormatException( "ISO8601 duration format error: duplicate minute designator 'M'" );
                    }
                    if ( S_occurred ) {
                        throw new ZInvalidTextFormatException( "ISO8601 duration format error: illegal minute designator 'M' after second designator 'S'" );
                    }
                } else if ( designator == 'S' ) {
                    if ( S_occurred ) {
                        throw new ZInvalidTextFormatException( "ISO8601 duration format error: duplicate second designator 'S'" );
                    }
                } else {
                    throw new ZInvalidTextFormatException( "ISO8601 duration format error: unknown designator '" + designator + "'; must be one of {H, M, S}" );
                }

                if ( designator == 'H' ) {
                    H_occurred = true;
                    // Hours add to any hours already carried from a fraction of a day; "P1.5DT2H"
                    // has 14 hours.
                    H_hours += number;
                } else if ( designator == 'M' ) {
                    M_occurred = true;
                    M_mins += number;
                } else if ( designator == 'S' ) {
                    S_occurred = true;
                    S_secs += number;
                }

                // A remainder carried from the previous component keeps cascading even when this
                // component has no fraction of its own.
                if ( number_decimals != 0 || tmp_fract != 0.0 )
                {
                    // Seconds directly after hours: a leftover fraction of a minute becomes seconds
                    if ( designator == 'S' && !M_occurred && tmp_fract != 0.0 )
                    {
                        int carried_secs = (int) (tmp_fract*60);
                        S_secs += carried_secs;
                        tmp_fract = tmp_fract*60 - carried_secs;
                    }

                    // The fraction of this unit replaces the value of the next smaller unit
                    tmp_fract += number_decimals/Math.pow(10, decimals_digits);

                    switch ( designator )
                    {
                        case 'H':
                            M_mins = (int) (tmp_fract*60);
                            tmp_fract = tmp_fract*60 - M_mins;
                            M_from_fract = true;
                            break;

                        case 'M':
                            S_secs = (int) (tmp_fract*60);
                            tmp_fract = tmp_fract*60 - S_secs;
                            S_from_fract = true;
                            break;

                        case 'S':
                            S_millis = (int)(tmp_fract*1000);
                            tmp_fract = 0;
                            break;
                    }
                }


            }
        }

        // Precision is the finest unit that received a value. Milliseconds count only when
        // nonzero, so "PT5.0S" is SECOND and "PT1.5H" is MINUTE.
        ZDuration.Precision p = S_millis != 0? ZDuration.Precision.MILLISECOND
                :(S_occurred || S_from_fract)? ZDuration.Precision.SECOND
                :(M_occurred || M_from_fract)? ZDuration.Precision.MINUTE
                :(H_occurred || H_from_fract)? ZDuration.Precision.HOUR
                :ZDuration.Precision.DAY;

        // The constructor carries overflowing parts; "PT90M" becomes 1 hour 30 minutes.
        return new ZDuration( D_days, H_hours, M_mins, S_secs, S_millis, p );
    }


    public static ZDuration fromTotalMilliseconds( int total_millis, ZDuration.Precision precision ) {
        int days = 0;
        int hours = 0;
        int mins = 0;
        int secs = 0;
        int millis = 0;
        // Days are always split off. Smaller units are split off only down to the precision, and
        // whatever remains below it is dropped; 5,400,000 ms at HOUR is 1 hour, and the 30 minutes
        // are lost. A negative total is not split at all.
        if ( total_millis >= smMillisecondsPerDay ) {
            days = total_millis/smMillisecondsPerDay;
            total_millis -= days*smMillisecondsPerDay;
        }
        if ( total_millis >= smMillisecondsPerHour && precision.ordinal() >= Precision.HOUR.ordinal() ) {
            hours = total_millis/smMillisecondsPerHour;
            total_millis -= hours*smMillisecondsPerHour;
        }
        if ( total_millis >= smMillisecondsPerMinute && precision.ordinal() >= Precision.MINUTE.ordinal() ) {
            mins = total_millis/smMillisecondsPerMinute;
            total_millis -= mins*smMillisecondsPerMinute;
        }
        if ( total_millis >= 1000 && precision.ordinal() >= Precision.SECOND.ordinal() ) {
            secs = total_millis/1000;
            total_millis -= secs*1000;
        }
        // Only MILLISECOND keeps the remainder, which is then below 1000.
        if ( precision == Precision.MILLISECOND ) {
            millis = total_millis;
        }
        return new ZDuration( days, hours, mins, secs, millis, precision );
    }


    /**
     * Creates a ZDuration from a value expressed in days, hours, minutes, seconds,
     * milliseconds.
     *
     * @param days         - the number of days in a duration
     * @param hours        - the number of hours in a duration
     * @param minutes      - the number of minutes in a duration
     * @param seconds      - the number of seconds in a duration
     * @param milliseconds - the number of milliseconds in a duration
     * @param precision    - the precision for which the caller wants to express the duration in.
     */
    public ZDuration( final int days, final int hours, final int minutes,
                      final int seconds, final int milliseconds, final Precision precision ) {
        // Parts may overflow; 25 hours becomes 1 day 1 hour. Negative parts are not carried and
        // fail the validity CHECK, as do nonzero parts finer than the precision.
        mDays         = days;
        mHours        = hours;
        mMinutes      = minutes;
        mSeconds      = seconds;
        mMilliseconds = milliseconds;
        mPrecision    = precision;

        // Normalizing comes before the check so that overflowing input counts as valid.
        normalizeInputs();
        CHECK( isValid() );
    }



    public ZDuration( final ZDuration other )
    {
        mDays         = other.mDays;
        mHours        = other.mHours;
        mMinutes      = other.mMinutes;
        mSeconds      = other.mSeconds;
        mMilliseconds = other.mMilliseconds;
        mPrecision    = other.mPrecision;

        normalizeInputs();
        CHECK( isValid() );
    }



    public int getDays() {
        return mDays;
    }


    public int getHours() {
        return mHours;
    }


    public int getMinutes() {
        return mMinutes;
    }


    public int getSeconds() {
        return mSeconds;
    }


    public int getMilliseconds() {
        return mMilliseconds;
    }


    public int getTotalMinutes() {
        CHECK(
                mPrecision != Precision.SECOND &&
                mPrecision != Precision.MILLISECOND,
                "A duration cannot be correctly expressed in minutes if its precision is "
                + "smaller!"
        );

        return mDays*24*60 + mHours*60 + mMinutes;
    }


    public int getTotalMilliseconds() {
        // Overflows int past 24 days: 24 × 86,400,000 = 2,073,600,000 still fits, 25 days does
        // not.
        return mDays*24*60*60*1000 + mHours*60*60*1000 + mMinutes*60*1000 + mSeconds*1000 + mMilliseconds;
    }


    public Precision getPrecision() {
        return mPrecision;
    }


    @Override
    public boolean equals( final Object o ) {
        if ( o == null ) { return false; }

        if ( o.getClass() != this.getClass() ) { return false; }

        ZDuration other = (ZDuration)o;

        // Quick checks
        {
            // Precision takes part in equality: 1 hour at HOUR differs from 1 hour at MINUTE.
            if ( mPrecision != other.mPrecision )           { return false; }
            if ( mMilliseconds != other.mMilliseconds )     { return false; }
            if ( mSeconds != other.mSeconds )               { return false; }
            if ( mMinutes != other.mMinutes )               { return false; }
            if ( mHours != other.mHours )                   { return false; }
            if ( mDays != other.mDays )                     { return false; }
        }

        return true;
    }


    @Override
    public int hashCode() {
        CHECK( true );

        // Small day counts are packed into the key together with the other parts;
        // larger ones are combined with the key separately.
        final int numBitsDays = 2;
        // With two bits the thresholds are 3 (dayMask) and 7 (dayMaskSmall).
        final int numBitsDaysSmall = numBitsDays + 1;
        final int dayMask = (int)(Math.pow(2, numBitsDays) - 1);
        final int dayMaskSmall = (int)(Math.pow(2, numBitsDaysSmall) - 1);

        final int keyDayHoursMin;

        if ( mDays < dayMask )
        {
            // Days below 3 keep every part apart: hours take 5 bits (below 24), the precision
            // ordinal 3 bits, and days the bits above. For example, 1 day 2 hours at MINUTE gives
            // ((1 << 3) + 2) << 5 + 2 = 322.
            keyDayHoursMin = ( ( (mDays << 3) + mPrecision.ordinal() ) << 5 ) + mHours;
        }
        else if ( mDays < dayMaskSmall )
        {
            // Days 3 to 6 are mixed with hours scaled by the ordinal, so distinct durations may
            // share a key; only equal durations are required to share one.
            keyDayHoursMin = ( mDays << 7 ) + mHours * mPrecision.ordinal();
        }
        else
        {
            // From 7 days up the day count is left out here and mixed in by Arrays.hashCode below.
            keyDayHoursMin = ( mPrecision.ordinal() << 5 ) + mHours;
        }

        // Add minutes, seconds, and milliseconds
        int key = keyDayHoursMin;
        // Minutes and seconds are below 60 and fit 6 bits, milliseconds are below 1000 and fit 10.
        // The 22 added bits may overflow into the sign, which is harmless for a hash. For example,
        // key 322 with zero minutes, seconds and milliseconds becomes 1,350,565,888.
        key <<= 6; key += mMinutes;
        key <<= 6; key += mSeconds;
        key <<= 10; key += mMilliseconds;

        if ( mDays < dayMaskSmall )
        {
            return key;
        }

        return Arrays.hashCode( new int[] { mDays, key } );
    }


    public boolean isSmallerThanOrEquals( final ZDuration other ) {
        CHECK( this.mPrecision == other.mPrecision );

        // Part-by-part comparison is meaningful only because parts are normalized; equal durations
        // count as smaller-or-equal.
        if ( this.mDays < other.mDays ) { return true; }
        else if ( this.mDays > other.mDays ) { return false; }

        if ( this.mHours < other.mHours ) { return true; }
        else if ( this.mHours > other.mHours ) { return false; }

        if ( this.mMinutes < other.mMinutes ) { return true; }
        else if ( this.mMinutes > other.mMinutes ) { return false; }

        if ( this.mSeconds < other.mSeconds ) { return true; }
        else if ( this.mSeconds > other.mSeconds ) { return false; }

        if ( this.mMilliseconds < other.mMilliseconds ) { return true; }
        else if ( this.mMilliseconds > other.mMilliseconds ) { return false; }

        return true;
    }


    public boolean isStrictlySmallerThan( final ZDuration other ) {
        if ( this.equals( other ) )
        {
            return false;
        }

        return isSmallerThanOrEquals( other );
    }


    public boolean isLargerThanOrEquals( final ZDuration other ) {
        // Equal durations count as larger-or-equal; both sides need the same precision, as in the
        // other comparisons.
        return !isStrictlySmallerThan( other );
    }


    public boolean isStrictlyLargerThan( final ZDuration other ) {
        return !isSmallerThanOrEquals( other );
    }


    public void add( final ZDuration other ) {
        CHECK( this.mPrecision == other.mPrecision );

        mDays         += other.mDays;
        mHours        += other.mHours;
        mMinutes      += other.mMinutes;
        mSeconds      += other.mSeconds;
        mMilliseconds += other.mMilliseconds;

        // Each summed part is below twice its limit, so one carry per unit is enough; 999 + 999 ms
        // = 1998 ms becomes 1 s 998 ms.
        normalize();
    }




    /**
     * Subtracts the given duration, which must not be larger than this one, from this
     * duration; the result is normalized afterwards.
     *
     * @param other the duration whose value is to be deducted from this one
     */
    public void subtract( final ZDuration other ) {
        CHECK( this.mPrecision == other.mPrecision );
        // Ensure the caller's code does not produce a negative result.
        CHECK( this.isLargerThanOrEquals( other ) );

        // Borrowing one whole day first keeps every part non-negative while the parts are
        // subtracted. For example, 5 h minus 3 h becomes -1 d 25 h 59 m 59 s 1000 ms, and
        // normalize carries it back to 0 d 2 h.
        excite();

        mDays         -= other.mDays;
        mHours        -= other.mHours;
        mMinutes      -= other.mMinutes;
        mSeconds      -= other.mSeconds;
        mMilliseconds -= other.mMilliseconds;

        // Each part ends below twice its limit, so the single carry in normalize suffices; at
        // coarser precisions the borrowed finer parts carry back to exactly zero.
        normalize();
    }







    // IMPLEMENTATION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Checks that this instance satisfies all internal rules of a ZDuration.
     */
    private boolean isValid() {
        if ( !isNormalized() ) { return false; }

        // Fall-through is deliberate: each precision requires every finer part to be zero, so HOUR
        // checks minutes, seconds and milliseconds.
        switch ( mPrecision ) {
            case DAY :
                if ( mHours != 0 ) { return false; }
            case HOUR :
                if ( mMinutes != 0 ) { return false; }
            case MINUTE :
                if ( mSeconds != 0 ) { return false; }
            case SECOND :
                if ( mMilliseconds != 0 ) { return false; }
            case MILLISECOND :
                break;
            default:
                throw new OutOfOptionsError( mPrecision );
        }

        return true;
    }


    /**
     * Returns whether or not this duration's individual parts are valid; e.g. it holds true
     * that mSeconds is less than 60 (60 seconds are instead added to mMinutes and mSeconds set
     * accordingly).
     */
    private boolean isNormalized() {
        // Days have no bound here and are not checked for sign.
        if ( mHours >= 24 ) { return false; }
        if ( mHours <    0 ) { return false; }

        if ( mMinutes >= 60 ) { return false; }
        if ( mMinutes <  0  ) { return false; }

        if ( mSeconds >= 60 ) { return false; }
        if ( mSeconds <  0  ) { return false; }

        if ( mMilliseconds >= 1000 ) { return false; }
        if ( mMilliseconds <  0    ) { return false; }

        return true;
    }


    /**
     * Carries a single overflow of each part into the next larger unit.
     */
    private void normalize() {
        // Callers must keep each part below twice its limit; larger values stay unnormalized.
        if ( mMilliseconds >= 1000 ) {
            mMilliseconds -= 1000;
            ++mSeconds;
        }

        if ( mSeconds >= 60 ) {
            mSeconds -= 60;
            ++mMinutes;
        }

        if ( mMinutes >= 60 ) {
            mMinutes -= 60;
            ++mHours;
        }

        if ( mHours >= 24 ) {
            mHours -= 24;
            ++mDays;
        }
    }


    private void normalizeInputs() {
        // Unlike normalize, carries any amount by division; negative parts are left untouched.
        if ( mMilliseconds >= 1000 ) {
            mSeconds += mMilliseconds/1000;
            mMilliseconds %= 1000;
        }

        if ( mSeconds >= 60 ) {
            mMinutes += mSeconds/60;
            mSeconds %= 60;
        }

        if ( mMinutes >= 60 ) {
            mHours += mMinutes/60;
            mMinutes %= 60;
        }

        if ( mHours >= 24 ) {
            mDays += mHours/24;
            mHours %= 24;
        }
    }


    /**
     * Borrows one day and spreads it over the smaller parts (23h 59m 59s 1000ms), so that
     * subtracting a duration that is not larger than this one leaves no part negative.
     */
    private void excite() {
        // The borrowed parts add up to exactly one day.
        --mDays;
        mHours        += 23;
        mMinutes      += 59;
        mSeconds      += 59;
        mMilliseconds += 1000;
    }


    private static int smMillisecondsPerDay = 24*60*60*1000;
    private static  int smMillisecondsPerHour = 60*60*1000;
    private static  int smMillisecondsPerMinute = 60*1000;

    private          int mDays;
    private          int mHours;
    private          int mMinutes;
    private          int mSeconds;
    private          int mMilliseconds;
    private Precision mPrecision;
}
