/*
 * Counts occurrences reported by declareOccurrence or addPacket. Each time the monitor samples it,
 * it turns the count into a rate per second, minute or hour, once at least the configured delay
 * has passed since the window start. The count and window start are shared with reporting threads
 * under the object lock. Each computed rate clears the count, restarts the window, and goes
 * through setValue with the window bounds as context.
 */
package gallenex.zdek.system;

import gallenex.zdek.QuickLock;
import gallenex.zdek.ZDate;

/**
 * A counter variable that computes an occurrence frequency every given period of time.
 */
public class MonitoredFrequency extends MonitoredIntegerVariable.FetchedValue
{
    /**
     * Delay in milliseconds; the constructor argument is in seconds, so 60 becomes 60000.
     */
    private int mMinimumDelayForFrequencyComputation;
    private int mOccurrenceCount;
    private long mWindowStart;

    public MonitoredFrequency(String name, MonitoringConfiguration config, int delay, String suffix)
    {
        super(name, config, getUnitFor(delay, suffix));
        mWindowStart = System.currentTimeMillis();
        mOccurrenceCount = 0;
        mMinimumDelayForFrequencyComputation = delay * 1000;
    }

    public MonitoredFrequency(String name, int delay, String suffix)
    {
        super(name, getUnitFor(delay, suffix));
        mWindowStart = System.currentTimeMillis();
        mOccurrenceCount = 0;
        mMinimumDelayForFrequencyComputation = delay * 1000;
    }

    /**
     * Picks the rate unit from the delay in seconds: 1 or less gives "/s", up to 60 gives "/min",
     * above that "/h", so delay 60 with suffix "req" yields "req/min".
     */
    private static String getUnitFor(int delay, String baseUnit)
    {
        if (delay <= 1)
        {
            return baseUnit + "/s";
        }
        if (delay <= 60)
        {
            return baseUnit + "/min";
        }
        return baseUnit + "/h";
    }

    /**
     * Same thresholds as getUnitFor, but on milliseconds; returns the length of that unit so the
     * computed rate matches the unit label.
     */
    private static int getTimeScaleFor(int delay)
    {
        if (delay <= 1000)
        {
            return 1000;
        }
        if (delay <= 60000)
        {
            return 60000;
        }
        return 3600000;
    }

    public MonitoredFrequency(String name, MonitoringConfiguration config, int delay)
    {
        this(name, config, delay, "");
    }

    public MonitoredFrequency(String name, int delay)
    {
        this(name, delay, "");
    }

    public void declareOccurrence()
    {
        try (QuickLock l = lock())
        {
            mOccurrenceCount += 1;
        }
    }

    public void addPacket(int nPackets)
    {
        try (QuickLock l = lock())
        {
            mOccurrenceCount += nPackets;
        }        
    }

    @Override
    public void fetchAndSetValue()
    {
        long now = System.currentTimeMillis();

        int frequency;
        long ws;
        try (QuickLock l = lock())
        {
            if (!needsMonitoring())
            {
                return;
            }

            // A window shorter than the delay keeps accumulating; the next sample retries from the
            // same start.
            long elapsed = now - mWindowStart;
            if (elapsed < mMinimumDelayForFrequencyComputation)
            {
                return;
            }

            // Scales the count per elapsed millisecond to the unit: with a 60 s delay, 30
            // occurrences over 75000 ms give 30*60000/75000 = 24 per minute. The product is
            // computed in long, and the division truncates.
            long freq = (long) mOccurrenceCount * getTimeScaleFor(mMinimumDelayForFrequencyComputation) / elapsed;
            frequency = (int) freq;
            ws = mWindowStart;
            mOccurrenceCount = 0;
            mWindowStart = now;
        }

        // Called after the lock is released; setValue acquires the lock on its own and may emit
        // messages.
        setValue(frequency, String.format("from %s to %s", new ZDate(ws).toComparableString(), new ZDate(now).toComparableString()));
    }

    @Override
    public boolean needsMonitoring()
    {
        try (QuickLock l = lock())
        {
            // Also true once occurrences have arrived, before any rate has been recorded, so the
            // first window gets computed.
            return super.needsMonitoring() || (mOccurrenceCount > 0);
        }
    }

}
