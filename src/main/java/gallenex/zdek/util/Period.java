package gallenex.zdek.util;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;

/**
 * Inclusive date range. A null date on either side makes that side unbounded.
 */
public class Period {


    private ZDate mStartDate;
    private ZDate mEndDate;

    /**
     * Implements a start/end date range. This is an inclusive date range,
     * meaning that the start and end dates form part of the range. The
     * start or end date may be a null date, indicating that the date range
     * has no start or no end. Known start and end dates are converted to
     * day level precision.
     * 
     * @param startDate
     *            the earliest possible date included in the range.
     * @param endDate
     *            the latest possible date included in the range.
     */
    public Period(ZDate startDate, ZDate endDate) {

        // The arguments must be ZDate objects, not Java null. An open side is expressed by a null
        // date. Converting to day precision makes comparisons ignore anything finer than a day.
        mStartDate = startDate.isNull() ||
            startDate.getPrecision().equals(ZDate.Precision.DAY) ?
                startDate : new ZDate(startDate,
                    ZDate.Precision.DAY);
        
        mEndDate = endDate.isNull() ||
            endDate.getPrecision().equals(ZDate.Precision.DAY) ?
                endDate : new ZDate(endDate,
                   ZDate.Precision.DAY);
    }

    /**
     * Returns the earliest date represented in this date range.
     * @return The earliest date represented in this date range. This may be
     *         a null date, in which case, such an 
     *         unbounded start date may be interpreted as being "minus
     *         infinity".
     */
    public ZDate getStartDate() {
        return mStartDate;
    }
    
    /**
     * Returns the latest date represented in this date range.
     * @return The latest date represented in this date range. This may be
     *         a null date, in which case, such an 
     *         unbounded end date may be interpreted as being "plus infinity".
     */
    public ZDate getEndDate() {
        return mEndDate;
    }

    /**
     * Tests whether a given date falls within this date range.
     * @param date The date to be tested.
     * @return true if the given date falls within this period and false if
     *         not.
     */
    public boolean contains(ZDate date) {

        // A date to test must be known, never the null date.
        ZDek.CHECK(!date.equals(ZDate.nullDate()));

        if(!date.getPrecision().equals(ZDate.Precision.DAY)) {
            date = new ZDate(date, ZDate.Precision.DAY);
        }
        ZDek.CHECK(date.getPrecision() == ZDate.Precision.DAY);
        ZDek.CHECK(mStartDate.isNull() ||
            mStartDate.getPrecision() == ZDate.Precision.DAY);
        ZDek.CHECK(mEndDate.isNull() ||
            mEndDate.getPrecision() == ZDate.Precision.DAY);
        
        if (mStartDate.isNull() == false ) {
            /* there is a known start date */
            if (date.isBefore(mStartDate)) {
                return false;
            }
        }
        if (mEndDate.isNull() == false) {
            /* there is a known end date */
            if (date.isAfter(mEndDate)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Test if a given period falls within this period
     * @param period The period to be tested.
     * @return true if the given period falls within this  period and false
     *  if not.
     */
    public boolean contains(Period period) {

        // If this side is bounded, an unbounded side in the other period cannot fit. The other
        // period's dates are already at day precision, because its constructor converted them.
        if (mStartDate.isNull() == false) {
            /*we have a known start date*/
            if (period.getStartDate().isNull()) {
                return false;
            }
            ZDek.CHECK(mStartDate.getPrecision() == ZDate.Precision.DAY);
            ZDek.CHECK(period.getStartDate().getPrecision() ==
                ZDate.Precision.DAY);
            if(period.getStartDate().isBefore(mStartDate)) {
                return false;
            }
        }
        if (mEndDate.isNull() == false) {
            /*we have a known end date*/
            if (period.getEndDate().isNull()) {
                return false;
            }
            ZDek.CHECK(mEndDate.getPrecision() == ZDate.Precision.DAY);
            ZDek.CHECK(period.getEndDate().getPrecision() ==
                ZDate.Precision.DAY);
            if(period.getEndDate().isAfter(mEndDate)) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * True when either side is open, not only when both are.
     */
    public boolean isInfinite() {
        if(mStartDate == null || mStartDate.isNull()) {
            return true;
        }
        
        if(mEndDate == null || mEndDate.isNull()) {
            return true;
        }
        
        return false;
    }
}
