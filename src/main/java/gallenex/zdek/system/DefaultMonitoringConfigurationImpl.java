/*
 * Loads the warning and error limits for one named monitored value from a property set named
 * "zdek_monitor_" plus that name. Until loading succeeds, the getters return limits that never
 * trigger.
 */
package gallenex.zdek.system;

import gallenex.zdek.ZProperties;
import gallenex.zdek.ZProperty;

/**
 * Default implementation of {@link MonitoringConfiguration} configuration.
 */
public class DefaultMonitoringConfigurationImpl implements MonitoringConfiguration
{
   private Properties properties;
   /**
    * The MAX_VALUE and MIN_VALUE defaults mean no limit in that direction.
    */
   private int mValueMaxForWarning = Integer.MAX_VALUE;
   private int mValueMaxForError = Integer.MAX_VALUE;
   private int mValueMinForWarning = Integer.MIN_VALUE;
   private int mValueMinForError = Integer.MIN_VALUE;
   private boolean mIsInitialized = false;

   private static class Properties extends ZProperties
   {
      private Properties(String name)
      {
         super("zdek_monitor_" + name);
      }

      public long getLongValue(String name, long defaultValue)
      {
         return new LongProperty(name).get(defaultValue);
      }
   }

   @Override
   public void initialize(String name)
   {
      // Does nothing while the property system is not initialized, and the flag stays false, so a
      // later call can still load.
      if (!mIsInitialized && ZProperty.isInitialized())
      {
         try
         {
            properties = new Properties(name);

            mValueMaxForError = (int)properties.getLongValue("max_for_error", Integer.MAX_VALUE);
            // A warning limit defaults to the matching error limit; with max_for_error=90 and no
            // max_for_warning, both become 90.
            mValueMaxForWarning = (int)properties.getLongValue("max_for_warning", mValueMaxForError);
            mValueMinForError = (int)properties.getLongValue("min_for_error", Integer.MIN_VALUE);
            mValueMinForWarning = (int)properties.getLongValue("min_for_warning", mValueMinForError);
         }
         finally
         {
            // Set even when loading throws, so a failed load isn't retried and any limits read
            // before the failure are kept.
            mIsInitialized = true;
         }
      }
   }

   @Override
   public int getValueMaxForError()
   {
      return mValueMaxForError;
   }

   @Override
   public int getValueMaxForWarning()
   {
      return mValueMaxForWarning;
   }

   @Override
   public int getValueMinForError()
   {
      return mValueMinForError;
   }

   @Override
   public int getValueMinForWarning()
   {
      return mValueMinForWarning;
   }
}
