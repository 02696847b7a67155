/*
 * Integer metric holding a running count that increment and decrement change by one, each change
 * recorded with the current time's comparable string as its context.
 */
package gallenex.zdek.system;

import gallenex.zdek.QuickLock;
import gallenex.zdek.ZDate;

public class MonitoredCounter extends MonitoredIntegerVariable
{
   private int mCounter = 0;

   public MonitoredCounter(String name)
   {
      super(name, "");
   }

   public void increment()
   {
      // Holding the inherited lock across the change and setValue records values in the same order
      // as the changes.
      try (QuickLock lock = lock())
      {
         setValue(++mCounter, ZDate.now().toComparableString());
      }
   }

   public void decrement()
   {
      try (QuickLock lock = lock())
      {
         setValue(--mCounter, ZDate.now().toComparableString());
      }
   }
}
