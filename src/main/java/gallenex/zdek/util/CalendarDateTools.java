/*
 * Calendar arithmetic on ZDate values: moving a date by years, months or days, and counting the
 * signed days between two dates. ZDate is read through the java.util.Date accessors, so getYear is
 * the year minus 1900, getMonth runs 0 to 11 and getDate 1 to 31. addDays and the day-difference
 * code switch to the full year before calling getDaysInMonth and isBissextileYear.
 * getDayDifference counts the days between the two 1 January dates, using a leap-year count from
 * countMultiplesInInterval, then adds each date's offset within its year.
 */
package gallenex.zdek.util;

import java.util.Date;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;

public class CalendarDateTools
{
    /**
     * Passes the 1900-based year from getYear straight back to the Date constructor, which expects
     * that same offset; the result is local midnight, so any time of day is dropped. A 29 February
     * moved into a non-leap year is carried by the constructor's normalization into 1 March.
     */
    public static ZDate addYears( ZDate date , int nbYears )
    {
        Date dateTrue = date ;
        
        int year = dateTrue.getYear() + nbYears;
        
        Date result = new Date( year , dateTrue.getMonth() , dateTrue.getDate() );
        return new ZDate( result , ZDate.Precision.DAY );
    }

    /**
     * Folds the month overflow into the year with truncating division, so the remainder stays
     * between -11 and 11 as the checks require. A negative remainder is left for the Date
     * constructor to carry into the previous year. Example: 2018-01-23 minus 35 gives month -35,
     * addYears -2, month -11 and year 116, and Date(116, -11, 23) is 23 February 2015. A day past
     * the end of the target month rolls into the next month the same way.
     */
    public static ZDate addMonths( ZDate date , int nbMonths )
    {        
        int year = date.getYear();
        int month = date.getMonth() + nbMonths;
        
        int addYears = month / 12;
        month -= addYears * 12;
        ZDek.CHECK( month > -12 );
        ZDek.CHECK( month < 12 );
        
        year += addYears;
        
        Date result = new Date( year , month , date.getDate() );
        return new ZDate( result , ZDate.Precision.DAY );
    }

    /**
     * Uses the full year and a zero-based day so the lengths from getDaysInMonth apply directly.
     * At most one of the two loops does any work, because day is either negative or not from the
     * start.
     */
    public static ZDate addDays( ZDate date , int nbDays )
    {
        int year = 1900 + date.getYear();
        int month = date.getMonth();
        int day = date.getDate() - 1 + nbDays;
        
        // Stops once the day is no greater than the month length, so a day equal to it passes
        // through. For 2015-01-31 plus 1, day is 31 in January, and the constructor below turns
        // day 32 into 1 February.
        while( day > getDaysInMonth( year , month ) )
        {
            day -= getDaysInMonth( year , month );
            month++;
            if ( month == 12 )
            {
                month = 0;
                year++;
            }
        }

        // Borrows the previous month's length. For 2015-03-01 minus 1, day -1 steps back to
        // February and gains 28, giving 27, which is 28 February after the +1 below.
        while( day < 0 )
        {
            month--;
            if ( month < 0 )
            {
                month = 11;
                year--;                
            }
            day += getDaysInMonth( year , month );
        }

        Date result = new Date( year - 1900 , month , day + 1 );
        return new ZDate( result , ZDate.Precision.DAY );
    }
    
    /**
     * When second is earlier, the arguments are swapped and the result negated. Example:
     * 2014-02-23 to 2015-03-09 is 365 days between the 1 January dates, plus 67 days into 2015,
     * minus 53 days into 2014, giving 379.
     */
    public static int getDayDifference( ZDate first , ZDate second )
    {
        if ( second.isBefore( first ) )
        {
            return - getDayDifference( second , first );
        }

        int daysAfterNewYear_first = daysAfterNewYear( first );
        int daysAfterNewYear_second = daysAfterNewYear( second );
        
        return
                dayDifferenceBetweenNewYearsDays( 1900 + first.getYear() , 1900 + second.getYear() )
                + daysAfterNewYear_second - daysAfterNewYear_first
                ;
    }

    //-------------------------------------------------------------------------
    
    static int getDaysInMonth( int year , int month )
    {
        // year yyyy
        // month from 0, ends with 11
        
        if ( month == 0 )
        {
            return 31;
        }
        else if ( month == 1 )
        {
            // February gains its 29th day only when the full four-digit year is a leap year.
            return 28 + ( isBissextileYear( year ) ? 1 : 0 );
        }
        else if ( month == 2 )
        {
            return 31;
        }
        else if ( month == 3 )
        {
            return 30;
        }
        else if ( month == 4 )
        {
            return 31;
        }
        else if ( month == 5 )
        {
            return 30;
        }
        else if ( month == 6 )
        {
            return 31;
        }
        else if ( month == 7 )
        {
            return 31;
        }
        else if ( month == 8 )
        {
            return 30;
        }
        else if ( month == 9 )
        {
            return 31;
        }
        else if ( month == 10 )
        {
            return 30;
        }
        else if ( month == 11 )
        {
            return 31;
        }
        
        // Months outside 0 to 11 yield 0.
        return 0;
    }
    
    /**
     * Applies the Gregorian rule from the widest divisor down, so 2000 is a leap year, 1900 is
     * not, and 2016 is. It needs the full year: the 1900-based value for 2000 is 100, which this
     * test rejects.
     */
    static boolean isBissextileYear( int year )
    {
        // year yyyy
        
        if ( year % 400 == 0 )
        {
            return true;
        }
        else if ( year % 100 == 0 )
        {
            return false;
        }
        else if ( year % 4 == 0 )
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Zero-based day of the year: the lengths of all earlier months plus the day of month minus
     * one. So 1 January gives 0 and 9 March 2015 gives 31 + 28 + 8 = 67.
     */
    private static int daysAfterNewYear( ZDate first )
    {
        int daySum = 0;
        
        int firstYear = 1900 + first.getYear();
        int firstMonth = first.getMonth();
        int firstDay = first.getDate() - 1;

        for( int monthIndex = 0 ; monthIndex < firstMonth ; monthIndex++ )
        {
            daySum += getDaysInMonth( firstYear , monthIndex );
        }

        daySum += firstDay;

        return daySum;
    }

    /**
     * Adds 365 per year plus one per leap year in the half-open range [firstYear, secondYear),
     * because a 29 February of year Y lies between 1 January Y and 1 January Y+1. Leap years are
     * counted as multiples of 4, minus multiples of 100, plus multiples of 400. Example: 1932 to
     * 1935 gives 1095 + 1 - 0 + 0 = 1096.
     */
    private static int dayDifferenceBetweenNewYearsDays(
            int firstYear , int secondYear )
    {
        // i.e., date[1-jan-secondYear] - date[1-jan-firstYear]
        
        if ( firstYear > secondYear )
        {
            return - dayDifferenceBetweenNewYearsDays( secondYear , firstYear );
        }
        else
        {
            return
                    ( 1 * ( secondYear - firstYear ) * 365 )
                    + countMultiplesInInterval( 4 , firstYear , secondYear )
                    - countMultiplesInInterval( 100 , firstYear , secondYear )
                    + countMultiplesInInterval( 400 , firstYear , secondYear )
                    ;
        }
    }

    /**
     * Counts multiples of m in [first, second). It finds the first multiple a at or above first,
     * then counts every m-th value below second. Example: m = 4, 2014 to 2017 gives a = 2016 and 1
     * + (2017 - 2016 - 1) / 4 = 1.
     */
    private static int countMultiplesInInterval( int m , int first , int second )
    {
        ZDek.CHECK( first <= second );
        
        if ( first == second )
        {
            return 0;
        }

        ZDek.CHECK( first < second );

        int a = smallestMultipleLargerThanOrEqualTo( m , first );
        
        if ( a >= second )
        {
            return 0;
        }

        ZDek.CHECK( a < second );

        return 1 + ( ( second - a - 1 ) / m );
    }

    /**
     * Rounds n up to a multiple of m for positive n, relying on integer division truncating. For m
     * = 4, n = 2014 gives (1 + 503) * 4 = 2016, and n = 2016 gives 2016 itself.
     */
    private static int smallestMultipleLargerThanOrEqualTo( int m , int n )
    {
        return ( 1 + ( ( n - 1 ) / m ) ) * m ;
    }


    //=========================================================================
    
    public static void test()
    throws Exception
    {
        testAddYears();
        testAddMonths();
        testAddDays();
        testGetDayDifference();
    }

    private static void testAddYears()
    throws Exception
    {
        ZDek.CHECK( addYears( ZDate.fromComparableString("20150223") , 0 ).toComparableString().equals( "20150223" ) );
        ZDek.CHECK( addYears( ZDate.fromComparableString("20150223") , +2 ).toComparableString().equals( "20170223" ) );
        ZDek.CHECK( addYears( ZDate.fromComparableString("20150223") , -1 ).toComparableString().equals( "20140223" ) );
    }

    private static void testAddMonths()
    throws Exception
    {
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20150223") , 0 ).toComparableString().equals( "20150223" ) );
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20150223") , +5 ).toComparableString().equals( "20150723" ) );
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20150223") , +11 ).toComparableString().equals( "20160123" ) );
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20150223") , +35 ).toComparableString().equals( "20180123" ) );
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20150723") , -5 ).toComparableString().equals( "20150223" ) );
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20160123") , -11 ).toComparableString().equals( "20150223" ) );
        ZDek.CHECK( addMonths( ZDate.fromComparableString("20180123") , -35 ).toComparableString().equals( "20150223" ) );
    }

    private static void testAddDays()
    throws Exception
    {
        // Each forward case is paired with its inverse, covering month ends, year ends, February
        // in 2015 and in leap 2016, and spans of over a year.
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150223") , 0 ).toComparableString().equals( "20150223" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150223") , +3 ).toComparableString().equals( "20150226" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150226") , -3 ).toComparableString().equals( "20150223" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150131") , 1 ).toComparableString().equals( "20150201" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150201") , -1 ).toComparableString().equals( "20150131" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20141231") , 1 ).toComparableString().equals( "20150101" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150101") , -1 ).toComparableString().equals( "20141231" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150228") , 1 ).toComparableString().equals( "20150301" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150301") , -1 ).toComparableString().equals( "20150228" ) );
        
        ZDek.CHECK( addDays( ZDate.fromComparableString("20160228") , 1 ).toComparableString().equals( "20160229" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20160229") , -1 ).toComparableString().equals( "20160228" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20160229") , 1 ).toComparableString().equals( "20160301" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20160301") , -1 ).toComparableString().equals( "20160229" ) );
        
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150223") , +380 ).toComparableString().equals( "20160309" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20160309") , -380 ).toComparableString().equals( "20150223" ) );
        
        ZDek.CHECK( addDays( ZDate.fromComparableString("20140223") , +379 ).toComparableString().equals( "20150309" ) );
        ZDek.CHECK( addDays( ZDate.fromComparableString("20150309") , -379 ).toComparableString().equals( "20140223" ) );

        // This span crosses only the leap day of 1932, since 1933 and 1934 are not leap years: 3 *
        // 365 + 1 lands on 1935-02-02, and 2 more days give the 4th.
        ZDek.CHECK( addDays( ZDate.fromComparableString("19320202") , 1098 ).toComparableString().equals( "19350204" ) );
    }

    private static void testGetDayDifference()
    throws Exception
    {
        // These pairs mirror the addDays cases, so both calculations are checked against the same
        // dates.
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150223") , ZDate.fromComparableString("20150223") ) == 0 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150223") , ZDate.fromComparableString("20150226") ) == +3 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150226") , ZDate.fromComparableString("20150223") ) == -3 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150131") , ZDate.fromComparableString("20150201") ) == 1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150201") , ZDate.fromComparableString("20150131") ) == -1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20141231") , ZDate.fromComparableString("20150101") ) == 1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150101") , ZDate.fromComparableString("20141231") ) == -1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150228") , ZDate.fromComparableString("20150301") ) == 1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150301") , ZDate.fromComparableString("20150228") ) == -1 );

        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20160228") , ZDate.fromComparableString("20160229") ) == 1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20160229") , ZDate.fromComparableString("20160228") ) == -1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20160229") , ZDate.fromComparableString("20160301") ) == 1 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20160301") , ZDate.fromComparableString("20160229") ) == -1 );

        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150223") , ZDate.fromComparableString("20160309") ) == 380 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20160309") , ZDate.fromComparableString("20150223") ) == -380 );

        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20140223") , ZDate.fromComparableString("20150309") ) == 379 );
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("20150309") , ZDate.fromComparableString("20140223") ) == -379 );
        
        ZDek.CHECK( getDayDifference( ZDate.fromComparableString("19320202") , ZDate.fromComparableString("19350204") ) == 1098 );
    }
}
