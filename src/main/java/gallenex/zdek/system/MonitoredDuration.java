/*
 * Integer metric of elapsed time: start returns the current clock in milliseconds, and end takes
 * the elapsed milliseconds, divides them into the chosen unit and records the result.
 */
package gallenex.zdek.system;

public class MonitoredDuration extends MonitoredIntegerVariable
{
   private ZTimeUnit mDurationUnit;

   public MonitoredDuration(String name, ZTimeUnit durationUnit)
   {
      super(name, getDurationUnit(durationUnit));
      mDurationUnit = durationUnit;
   }

   public MonitoredDuration(String name, MonitoringConfiguration configuration, ZTimeUnit durationUnit)
   {
      super(name, configuration, getDurationUnit(durationUnit));
      mDurationUnit = durationUnit;
   }

   public long start(String context)
   {
      return System.currentTimeMillis();
   }

   public void end(long startTime, String context)
   {
      long duration = System.currentTimeMillis() - startTime;
      // The cast applies to the duration before the division, which is integer division: 2500 ms
      // in SECONDS records 2500/1000 = 2.
      setValue((int)duration/getDurationScale(mDurationUnit), context);
   }

   private static String getDurationUnit(ZTimeUnit durationUnit)
   {
      switch (durationUnit)
      {
         // MICROSECONDS is recorded like MILLISECONDS, with unit "ms" and scale 1, since the clock
         // only gives milliseconds.
         case MICROSECONDS:
         case MILLISECONDS: return "ms";
         case SECONDS : return "s";
         case MINUTES : return "min";
         case HOURS : return "h";
      }

      // Reached only for a ZTimeUnit value not listed above.
      throw new AssertionError();
   }

   private static int getDurationScale(ZTimeUnit durationUnit)
   {
      switch (durationUnit)
      {
         case MICROSECONDS:
         case MILLISECONDS: return 1;
         case SECONDS : return 1000;
         case MINUTES : return 60*1000;
         case HOURS : return 3600*1000;
      }

      throw new AssertionError();
   }
}
