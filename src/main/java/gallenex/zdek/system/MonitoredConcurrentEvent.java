/*
 * Measures an event that can overlap with itself: start records a start time, raises the
 * in-progress count, records that count and declares an occurrence, while end records the duration
 * and lowers the count. Each start must be matched by one end given start's returned time, or the
 * count drifts.
 */
package gallenex.zdek.system;

import java.util.concurrent.TimeUnit;

import gallenex.zdek.QuickLock;

public class MonitoredConcurrentEvent implements Monitored
{
   private String mName;
   private MonitoredDuration mDuration;
   private MonitoredIntegerVariable mConcurrentCount;
   private MonitoredFrequency mFrequency;
   private int mNOccurrences = 0;
   private QuickLock mObjectLock = new QuickLock();

   public MonitoredConcurrentEvent(String name, TimeUnit unit, int nZones)
   {
      mName = name;
      mDuration = new MonitoredDuration(subname("duration"), ZTimeUnit.fromTimeUnit(unit));
      mConcurrentCount = new MonitoredIntegerVariable(subname("nConcurrent"), "");
      mFrequency = new MonitoredFrequency(subname("frequency"), nZones);
   }

   public long start(String context)
   {
      long startTime = mDuration.start(context);
      int n;
      try (QuickLock lock = mObjectLock.lock())
      {
         // Incremented under the lock so concurrent starts each see their own count; the value is
         // recorded after the lock is released.
         n = ++mNOccurrences;
      }

      mConcurrentCount.setValue(n, context);
      mFrequency.declareOccurrence();
      return startTime;
   }

   public void end(long startTime, String context)
   {
      mDuration.end(startTime, context);
      try (QuickLock lock = mObjectLock.lock())
      {
         // The lowered count is not recorded here; the concurrency variable changes only when a
         // new start records it.
         --mNOccurrences;
      }
   }

   private String subname(String subname)
   {
      // A name "db" gives sub-metrics such as "db.duration" and "db.nConcurrent".
      return mName + "." + subname;
   }
}
