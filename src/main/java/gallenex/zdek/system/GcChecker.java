/*
 * Subscribes to the JVM's garbage collection notifications on every collector bean, keeps the
 * latest collection's info, declares each collection to a frequency metric and records its
 * duration in milliseconds. suspectGcOccurrenceSince asks whether a collection ended at or after a
 * given time. stop removes the listeners and clears the flag so initialize can register again. All
 * state is static and shared by the whole process.
 */
package gallenex.zdek.system;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import gallenex.zdek.QuickLock;

public class GcChecker
{
   /**
    * Written in the notification callback and read by suspectGcOccurrenceSince, so both go under
    * smQuickClassLock.
    */
   private static GcInfo smLastGc = null;
   private static boolean smIsInitialized = false;
   private static QuickLock smQuickClassLock = new QuickLock();
   private static MonitoredFrequency smGcFrequency = new MonitoredFrequency("GC_Frequency", 3600);
   private static MonitoredIntegerVariable smGcDuration = new MonitoredIntegerVariable("GC_Duration", "ms");

   private static HashMap<NotificationEmitter, NotificationListener> smListernerMap = new HashMap<>();

   public static void initialize()
   {
      // A repeated call returns here, so no bean gets a second listener.
      if (smIsInitialized)
      {
         return;
      }

      List<GarbageCollectorMXBean> gcbeans = java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();
      for (GarbageCollectorMXBean gcbean : gcbeans)
      {
         // The platform collector beans implement NotificationEmitter, which this cast relies on.
         NotificationEmitter emitter = (NotificationEmitter) gcbean;

         NotificationListener listener = new NotificationListener()
         {
            public void handleNotification(Notification notification, Object handback)
            {
               // Notifications of any other type are ignored.
               if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION))
               {
                  GarbageCollectionNotificationInfo info =
                     GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());

                  GcInfo gcInfo;
                  try (QuickLock lock = smQuickClassLock.lock())
                  {
                     smLastGc = gcInfo = info.getGcInfo();
                  }

                  smGcFrequency.declareOccurrence();
                  // The duration is recorded in milliseconds, with "gc" as its context.
                  smGcDuration.setValue((int)gcInfo.getDuration(), "gc");
               }
            }
         };

         emitter.addNotificationListener(listener, null, null);
         // Each listener is kept by emitter so that stop can remove exactly the one it added.
         smListernerMap.put(emitter, listener);
      }

      smIsInitialized = true;
   }

   public static boolean suspectGcOccurrenceSince(long sinceTime)
   {
      try (QuickLock lock = smQuickClassLock.lock())
      {
         // GcInfo end times are milliseconds since the JVM started, so sinceTime must be on that
         // scale; with no collection seen yet the answer is false.
         return (smLastGc == null) ? false : smLastGc.getEndTime() >= sinceTime;
      }
   }

   public static void stop()
   {
      for (GarbageCollectorMXBean gcbean : java.lang.management.ManagementFactory.getGarbageCollectorMXBeans())
      {
         NotificationEmitter emitter = (NotificationEmitter) gcbean;
         try
         {
            emitter.removeNotificationListener(smListernerMap.get(emitter));
         }
         catch (ListenerNotFoundException e)
         {
            // A failed removal is printed, and the loop goes on to the other beans.
            e.printStackTrace();
         }
      }

      smListernerMap.clear();
      smIsInitialized = false;
   }
}
