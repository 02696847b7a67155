/*
 * Tracks an integer measurement. setValue records the latest value with a context string, keeps a
 * running minimum and maximum, and checks the value against the configuration's warning and error
 * limits. sample later folds each new value once into a sum and a sum of squares, from which the
 * mean and standard deviation are derived. State is guarded by the object lock, while messages are
 * emitted after the lock is released. FetchedValue lets a subclass produce the value itself at
 * each sample.
 */
package gallenex.zdek.system;

import gallenex.model.zdeksystem.MonitoringMessageType;
import gallenex.zdek.QuickLock;
import gallenex.zdek.ZDate;

public class MonitoredIntegerVariable extends MonitoredVariable
{
    private int mCurrentValue;
    private int mMinimumValue;
    private long mMinimumValueTime;
    private String mMinimumContext;
    private int mMaximumValue;
    private long mMaximumValueTime;
    private String mMaximumContext;
    private String mCurrentContext;
    /**
     * Set by setValue and cleared by sample, so each value enters the statistics at most once; if
     * several values are set between samples, only the last is counted.
     */
    private boolean mCurrentValueIsNew;
    private long mValuesSum;
    /**
     * Sums are kept in long; each square is computed in long before it is added.
     */
    private long mSquaresSum;
    /**
     * Counts sampled values, not setValue calls; while it is zero, min and max restart from each
     * new value.
     */
    private int mNumberOfValues;
    private String mUnit;

    private boolean mIsInitialized = false;

    public MonitoredIntegerVariable(String name, String unit)
    {
        super(name);
        mCurrentValue = 0;
        // Extremes start at the opposite limits, though setValue overwrites both as long as no
        // value has been sampled.
        mMinimumValue = Integer.MAX_VALUE;
        mMaximumValue = Integer.MIN_VALUE;
        mUnit = unit;
    }    

    public MonitoredIntegerVariable(String name, MonitoringConfiguration config, String unit)
    {
        super(name, config);
        mCurrentValue = 0;
        mMinimumValue = Integer.MAX_VALUE;
        mMaximumValue = Integer.MIN_VALUE;
        mUnit = unit;
    }    

    /**
     * Calls configuration.initialize at most once per variable. The flag is set in finally, so an
     * initialize that throws is not retried. Nothing happens while the configuration is null.
     */
    private void initialize()
    {
        if (!mIsInitialized && configuration != null)
        {
            try
            {
                configuration.initialize(mName);
            }
            finally
            {
                mIsInitialized = true;
            }
        }
    }

    public void setValue(int value, String context)
    {
        int maxWarn;
        int maxErr;
        int minWarn;
        int minErr;
        int newValue;

        try (QuickLock l = lock())
        {
            initialize();
            newValue = value;

            mCurrentContext = context;
            mCurrentValue = newValue;
            mCurrentValueIsNew = true;

            // Before the first sample, every setValue resets min and max to the new value, so
            // extremes only accumulate once sample has counted a value.
            if (mNumberOfValues > 0)
            {
                if (newValue > mMaximumValue)
                {
                    mMaximumValue = newValue;
                    mMaximumContext = context;
                    mMaximumValueTime = System.currentTimeMillis();
                }
                if (newValue < mMinimumValue)
                {
                    mMinimumValue = newValue;
                    mMinimumContext = context;
                    mMinimumValueTime = System.currentTimeMillis();
                }
            }
            else
            {
                mMaximumValue = newValue;
                mMinimumValue = newValue;                
                mMaximumContext = context;
                mMinimumContext = context;
                mMaximumValueTime = System.currentTimeMillis();
                mMinimumValueTime = mMaximumValueTime;
            }

            // Limits are copied while the lock is held, so the messages below can be emitted after
            // it is released.
            maxWarn = configuration.getValueMaxForWarning();
            maxErr = configuration.getValueMaxForError();
            minWarn = configuration.getValueMinForWarning();
            minErr = configuration.getValueMinForError();

        }

        // The error limit is only checked inside the warning branch: with maxWarn 80 and maxErr
        // 90, the value 95 raises an error citing 90, and 85 raises a warning citing 80. A value
        // above maxWarn is never checked against the minimum limits.
        if (newValue > maxWarn)
        {
            String message = "Monitored variable %s has reached value %d, exceeding limit %d";

            if (newValue > maxErr)
            {
                error(String.format(message, mName, newValue, maxErr), MonitoringMessageType.TOO_HIGH, mUnit, newValue, context);
            }
            else
            {
                warning(String.format(message, mName, newValue, maxWarn), MonitoringMessageType.TOO_HIGH, mUnit, newValue, context);
            }
        }
        else if (newValue < minWarn)
        {
            String message = "Monitored variable %s has reached value %d, less than limit %d";
            if (newValue < minErr)
            {
                error(String.format(message, mName, newValue, minErr), MonitoringMessageType.TOO_LOW, mUnit, newValue, context);
            }
            else
            {
                warning(String.format(message, mName, newValue, minWarn), MonitoringMessageType.TOO_LOW, mUnit, newValue, context);
            }
        }

    }
    
    public final int getValue()
    {
        try (QuickLock l = lock())
        {
            return mCurrentValue;
        }
    }

    public final String getCurrentContext()
    {
        return mCurrentContext;
    }

    /**
     * Consumes the pending value. n and the sums are taken from before the value is added, so the
     * new value is compared with earlier samples only. With more than ten earlier samples, it
     * flags values outside the mean plus or minus two standard deviations; for example, mean 50
     * and deviation 5 flag 61 as high and 39 as low.
     */
    @Override
    void sample()
    {
        int value;
        String context;
        double average;
        double deviation;
        int n;
        long sum = 0;
        long sumsq = 0;

        try (QuickLock l = lock())
        {
            if (!mCurrentValueIsNew)
            {
                return;
            }

            value = mCurrentValue;
            context = mCurrentContext;
            n = mNumberOfValues;
            long square = (long)mCurrentValue * (long)mCurrentValue;
            // The first sample seeds the sums directly. sum and sumsq stay 0 here, which has no
            // effect because the comparison requires n > 10.
            if (mNumberOfValues == 0)
            {
                mValuesSum = mCurrentValue;
                mSquaresSum = square;
            }
            else
            {
                sum = mValuesSum;
                sumsq = mSquaresSum;
                mValuesSum += mCurrentValue;
                mSquaresSum += square;
            }
            mNumberOfValues += 1;
            mCurrentValueIsNew = false;
        }

        // Compare the new value with the statistics of the previous values
        if (n > 10)
        {
            average = (double)sum / n;
            // Rounding may make the variance slightly negative
            deviation = Math.sqrt(Math.abs((double) sumsq / n - average * average));
            if (value > average + 2.0 * deviation)
            {
                info("Value is higher than usual", MonitoringMessageType.TOO_HIGH, mUnit, value, context);
            }
            if (value < average - 2.0 * deviation)
            {
                info("Value is less than usual", MonitoringMessageType.TOO_LOW, mUnit, value, context);
            }
        }
    }

    /**
     * Appends one line with current, min, max, mean and deviation, each followed by the unit;
     * nothing is appended before the first sample. The deviation is the population form, sqrt(mean
     * of squares minus squared mean).
     */
    @Override
    void dumpStatistics(StringBuilder info)
    {
        double average;
        double deviation;

        try (QuickLock l = lock())
        {
            if (mNumberOfValues > 0)
            {
                average = (double)mValuesSum / mNumberOfValues;
                deviation = Math.sqrt(Math.abs((double) mSquaresSum / mNumberOfValues - average * average));
                info.append(String.format("%s: current=%d %s, min=%d %s, max=%d %s, avg=%.2f %s, dev=%.2f %s\n", 
                    mName, mCurrentValue, mUnit, mMinimumValue, mUnit, mMaximumValue, mUnit, average, mUnit, deviation, mUnit));
            }
        }
    }

    /**
     * Copies every field under the lock and calls the logger outside it; nothing is logged before
     * the first sample.
     */
    @Override
    void dumpState(MonitorLogger logger) throws Exception
    {
        int n;
        int min;
        int max;
        long maxTime;
        long minTime;
        String minContext;
        String maxContext;
        int current;
        String curContext;
        double average;
        double deviation;
        long sum;
        long sumsq;
        int warn;
        int err;

        try (QuickLock l = lock())
        {
            n = mNumberOfValues;
            min = mMinimumValue;
            minTime = mMinimumValueTime;
            minContext = mMinimumContext;
            max = mMaximumValue;
            maxTime = mMaximumValueTime;
            maxContext = mMaximumContext;
            current = mCurrentValue;
            curContext = mCurrentContext;
            sum = mValuesSum;
            sumsq = mSquaresSum;
            warn = mWarningCount;
            err = mErrorCount;
        }

        if (n > 0)
        {
            average = (double)sum / n;
            deviation = Math.sqrt(Math.abs((double) sumsq / n - average * average));
            logger.logState(mName, mUnit, current, curContext, min, new ZDate(minTime), minContext, max, new ZDate(maxTime), maxContext, average, deviation, warn, err);
        }

    }

    /**
     * Restarts the statistics from the current value as a single sample and clears the warning and
     * error counts, so the next limit breach emits a message at once. A variable that was never
     * sampled is left as it is.
     */
    @Override
    void reset()
    {
        try (QuickLock l = lock())
        {
            if (mNumberOfValues > 0)
            {
                mNumberOfValues = 1;
                mValuesSum = mCurrentValue;
                mSquaresSum = (long)mCurrentValue * mCurrentValue;
                mMinimumValue = mCurrentValue;
                mMaximumValue = mCurrentValue;
                mMaximumValueTime = System.currentTimeMillis();
                mMinimumValueTime = mMaximumValueTime;
                mMinimumContext = mCurrentContext;
                mMaximumContext = mCurrentContext;
                mErrorCount = 0;
                mWarningCount = 0;                
                
            }
        }
    }

    @Override
    public boolean needsMonitoring()
    {
        try (QuickLock l = lock())
        {
            // True once a value has been sampled or while one is pending.
            return (mNumberOfValues > 0) || mCurrentValueIsNew;
        }
    }

    /**
     * Variant whose value is pulled rather than pushed: sample first calls fetchAndSetValue, then
     * runs the normal sampling, so a value set during the fetch is counted in the same pass.
     */
    public static abstract class FetchedValue extends MonitoredIntegerVariable
    {
        public FetchedValue(String name, String unit)
        {
            super(name, unit);
        }        
        
        public FetchedValue(String name, MonitoringConfiguration config, String unit)
        {
            super(name, config, unit);
        }        
        
        @Override
        void sample()
        {
            fetchAndSetValue();
            super.sample();
        }
        public abstract void fetchAndSetValue();
    }
}
