package gallenex.zdek;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import gallenex.zdek.FunctionContext.TimeScale;
import gallenex.zdek.ZLogger.DomainLogger;

/**
 * A named lock whose wait is bounded by its TimeScale and which logs a warning when it has to
 * wait. The owner fields are written only after acquisition and read only by that warning. Unlock
 * does not clear them, so they may name the last holder.
 */
public class ZLock
{
   static DomainLogger smLogger = new MyLogger();

   private String mName;
   private TimeScale mTimeScale;
   protected SystemLock mSystemLock;
   long mOwnerThread;
   String mOwnerName;

   private void init(String name, TimeScale timeScale, SystemLock systemLock)
   {
      mName = name;
      mTimeScale = timeScale;
      mOwnerName = null;
      mOwnerThread = 0;
      mSystemLock = systemLock;
   }

   protected ZLock(String name, TimeScale timeScale, SystemLock systemLock)
   {
      init(name, timeScale, systemLock);
   }
   public ZLock(String name, TimeScale timeScale)
   {
      init(name, timeScale, new SystemReentrantLock());
   }

   /**
    * Acquires the lock on behalf of the given function context.
    * <p>
    * The time spent waiting for the lock is bounded according to the time scale of the lock.
    * @param fc
    */
   public void lock(FunctionContext fc)
   {
      lock(fc.getFunctionName(), 0);
   }
   /**
    * Alternative version to acquire the lock if it is not possible to put a FunctionContext
    * as parameter
    */
   public void lock()
   {
      lock(null, 1);
   }
   /**
    * stackDepth counts the extra frames between the real caller and this method. It is used only
    * when lockerName is null, to find a name to log.
    */
   void lock(String lockerName, int stackDepth)
   {
      long threadId = Thread.currentThread().getId();
      try
      {
         String owner = lockerName;
         if (owner == null)
         {
            owner = "???";
         }
         // This first short attempt lasts 1000, 250 or 50 ms for UNLIMITED, SECOND or MILLISECOND.
         // A MICROSECOND lock throws AssertionError here, so it can never be acquired.
         if (mSystemLock.tryLock(getFirstTimeOutValue()) == false)
         {
            // This check runs only after the first attempt fails. For a write lock it throws if
            // this thread already holds the read lock, since a ReentrantReadWriteLock read holder
            // cannot take the write lock and would otherwise wait until timeout.
            mSystemLock.checkLockValidity(mName);
            String by = lockerName;
            if (by == null)
            {
               by = getCallerName(stackDepth);
            }
            smLogger.warning("", "%s: Waiting for lock %s hold by <%04X> (%s)", by, mName, mOwnerThread, mOwnerName);

            // In milliseconds. With SECOND the full wait is about 250 ms plus 4000 ms before
            // LockException is thrown. In debug mode every scale waits up to one hour (3600*1000
            // ms).
            long timeOut = getTotalTimeOutValue();
            long nanoStart = System.nanoTime();
            long nanoNow = nanoStart;
            while (true)
            {
               boolean acquired = false;
               if (timeOut > 0) // unlimited if timeOut is negative or equal to 0
               {
                  acquired = mSystemLock.tryLock(timeOut);
               }
               else
               {
                  acquired = mSystemLock.tryLock();
               }

               if (acquired)
               {
                  smLogger.warning("", "Acquired lock %s by %s", mName, by);
                  break;
               }
               nanoNow = System.nanoTime();
               // timeOut is in milliseconds, so it is multiplied by 1000000 to compare with
               // nanoTime. A failed timed tryLock has normally used the whole span, so the loop
               // throws on its first pass. With no limit it keeps retrying without waiting between
               // tries.
               if ((nanoNow < (nanoStart + (timeOut*1000000))) || (timeOut <= 0))
               {
                  continue;
               }
               // If we come here, this means either a dead lock, or an intrinsic error
               smLogger.error("", "Timeout on lock %s in %s", mName, by);
               throw new LockException(String.format("System error: failed to acquire lock '%s'", mName));
            }
         }
         mOwnerThread = threadId;
         mOwnerName = owner;
      }
      catch (InterruptedException e)
      {
         // Interruption while waiting is not expected, so it is turned into an AssertionError
         // instead of a checked exception.
         throw new AssertionError("Unexpected exception while trying to acquire lock", e);
      }
   }
   public void lock(String functionName)
   {
      lock(functionName, 1);
   }

   /**
    * Aliases {@link ReentrantLock#unlock();}
    * @see ReentrantLock#unlock();
    */
   public void unlock()
   {
      // Releases one hold, so a thread that locked reentrantly must unlock as many times. Calling
      // this without holding the lock makes the underlying lock throw
      // IllegalMonitorStateException.
      mSystemLock.unlock();
   }

   /**
    * Creates a "condition" component close to {@link ReentrantLock#newCondition}
    */
   public Condition newCondition(String name)
   {
      return new Condition(name, this);
   }

   private long getFirstTimeOutValue()
   {
      switch (mTimeScale)
      {
      case UNLIMITED:
         return 1000;
      case SECOND:
         return 250;
      case MILLISECOND:
         return 50;
      case MICROSECOND:
         throw new AssertionError("Lock of short duration should use QuickLock");
      }
      throw new AssertionError();
   }
   private long getTotalTimeOutValue()
   {
      if (ZDek.isInDebug())
      {
         return 3600*1000*1;
      }
      switch (mTimeScale)
      {
      case UNLIMITED:
         return -1; // Explictly mean infinite
      case SECOND:
         return 4000;
      case MILLISECOND:
         return 800;
      case MICROSECOND:
         return 1;
      }
      throw new AssertionError();
   }

   public static class LockException extends RuntimeException
   {
      private static final long serialVersionUID = -7594314154461850820L;
      public LockException(String text)
      {
         super(text);
      }
   }

   private static final String getCallerName(int callerRank)
   {
      // Frame 0 is this method and frame 1 is lock(String, int), so index 2 is whoever called
      // lock(String, int). callerRank skips wrappers: 1 from lock() reaches lock()'s own caller.
      StackTraceElement lInfo = new Throwable().getStackTrace()[2 + callerRank];
      return lInfo.getClassName() + "." + lInfo.getMethodName();
   }

   /**
    * Simple condition bound to a ZLock, relying on the monitor of the condition object itself.
    */
   public static class Condition
   {
      String mName;
      ZLock mOwnerLock;
      private Condition(String name, ZLock ownerLock)
      {
         mName = name;
         mOwnerLock = ownerLock;
      }

      /**
       * @see Condition#await()
       */
      public void await()
      {
         // Releases one hold of the owner lock inside this object's monitor, so a signal sent
         // after the release is not lost, waits until signalled, then relocks through lock(), so
         // the relock is time-bounded like any other. The caller must hold the lock, and only one
         // hold is released.
         try
         {
            synchronized (this)
            {
               mOwnerLock.unlock();
               wait();
            }
            mOwnerLock.lock();
         }
         catch (InterruptedException e)
         {
            throw new AssertionError();
         }
      }
      /**
       * @see Condition#await(long, TimeUnit)
       * @param timeout in millisecond
       */
      public void await(long timeout)
      {
         // A timeout of 0 waits until signalled, as Object.wait does. An expired timeout returns
         // normally after relocking and cannot be told apart from a signal.
         try
         {
            synchronized (this)
            {
               mOwnerLock.unlock();
               wait(timeout);
            }
            mOwnerLock.lock();
         }
         catch (InterruptedException e)
         {
            throw new AssertionError();
         }
      }

      /**
       * @see Condition#signal()
       * Will mimic a notify
       */
      public synchronized void signal()
      {
         // Wakes one thread waiting in await, if any. A signal with no waiter has no effect on
         // later awaits.
         notify();
      }
   }

   private interface SystemLock
   {
      /**
       * Aliases {@link ReentrantLock#tryLock();}
       * @throws InterruptedException
       * @see ReentrantLock#tryLock()
       */
      boolean tryLock() throws InterruptedException;
      /**
       * Aliases {@link ReentrantLock#tryLock(long, TimeUnit)}
       * @see ReentrantLock#tryLock(long, TimeUnit)
       */
      boolean tryLock(long timeoutMillisecond) throws InterruptedException;
      /**
       * Aliases {@link ReentrantLock#unlock();}
       * @see ReentrantLock#unlock()
       */
      void unlock();
      /**
       * Replicates {@link ReentrantLock#getHoldCount()} to avoid encapsulation
       */
      int getHoldCount();

      /**
       * Wrong code detector
       */
      void checkLockValidity(String lockerName);
   }
   private static class SystemReentrantLock implements SystemLock
   {
      ReentrantLock mLock;
      SystemReentrantLock()
      {
         mLock = new ReentrantLock();
      }
      @Override
      public boolean tryLock() throws InterruptedException
      {
         return mLock.tryLock();
      }

      @Override
      public boolean tryLock(long timeoutMillisecond) throws InterruptedException
      {
         return mLock.tryLock(timeoutMillisecond, TimeUnit.MILLISECONDS);
      }

      @Override
      public void unlock()
      {
         mLock.unlock();
      }

      @Override
      public int getHoldCount()
      {
         return mLock.getHoldCount();
      }

      @Override
      public void checkLockValidity(String lockName)
      {
         // Nothing: this allows nested locks
      }
   }

   /**
    * Each readLock or writeLock call wraps the same ReentrantReadWriteLock in a new ZLock. Both
    * sides share lock state, but owner names are tracked per wrapper.
    */
   public static class ReadWrite
   {
      ReentrantReadWriteLock mSystemLock = null;
      String mName;
      TimeScale mTimeScale;

      /**
       * Creates a new pair of lock in a safe way:
       *  to lock, you need to do a first call to read or write lock: this allows the system to detect automatically stupid
       *  lock configuration.
       * @param timeScale
       */
      public ReadWrite(String name, TimeScale timeScale)
      {
         mName = name;
         mTimeScale = timeScale;
         mSystemLock = new ReentrantReadWriteLock();
      }

      public ZLock readLock()
      {
         ReadLock rl = mSystemLock.readLock();
         return new ZLockRead(mName, mTimeScale, mSystemLock, rl);
      }

      public ZLock writeLock()
      {
         WriteLock wl = mSystemLock.writeLock();
         return new ZLockWrite(mName, mTimeScale, mSystemLock, wl);
      }
   }
   private static class ZLockWrite extends ZLock
   {
      public ZLockWrite(String name, TimeScale timeScale, ReentrantReadWriteLock parentLock,
            WriteLock writeLock)
      {
         super(name, timeScale, new SystemReentrantWriteLock(parentLock, writeLock));
      }
      private ZLockWrite()
      {
         super("", TimeScale.MICROSECOND, null);
      }
   }
   private static class SystemReentrantWriteLock implements SystemLock
   {
      WriteLock mWriteLock;
      ReentrantReadWriteLock mParentLock;
      public SystemReentrantWriteLock(ReentrantReadWriteLock parentLock, WriteLock writeLock)
      {
         mParentLock = parentLock;
         mWriteLock = writeLock;
      }
      @Override
      public boolean tryLock() throws InterruptedException
      {
         return mWriteLock.tryLock();
      }
      @Override
      public boolean tryLock(long timeoutMillisecond) throws InterruptedException
      {
         return mWriteLock.tryLock(timeoutMillisecond, TimeUnit.MILLISECONDS);
      }
      @Override
      public void unlock()
      {
         mWriteLock.unlock();
      }

      @Override
      public int getHoldCount()
      {
         return mParentLock.getReadHoldCount() + mParentLock.getWriteHoldCount();
      }

      @Override
      public void checkLockValidity(String lname)
      {
         if (mParentLock.getReadHoldCount() > 0)
         {
            String detail = String.format("Trying to enter write lock <%s> while already in read lock", lname);
            smLogger.error("", detail);
            throw new LockException(detail);
         }
      }
   }
   private static class ZLockRead extends ZLock
   {
      public ZLockRead(String name, TimeScale timeScale, ReentrantReadWriteLock parentLock, ReadLock readLock)
      {
         super(name, timeScale, new SystemReentrantReadLock(parentLock, readLock));
      }
      private ZLockRead()
      {
         super("", TimeScale.MICROSECOND, null);
      }
   }
   private static class SystemReentrantReadLock implements SystemLock
   {
      ReadLock mReadLock;
      ReentrantReadWriteLock mParentLock;
      public SystemReentrantReadLock(ReentrantReadWriteLock parentLock, ReadLock readLock)
      {
         mParentLock = parentLock;
         mReadLock = readLock;
      }
      @Override
      public boolean tryLock() throws InterruptedException
      {
         return mReadLock.tryLock();
      }
      @Override
      public boolean tryLock(long timeoutMillisecond) throws InterruptedException
      {
         return mReadLock.tryLock(timeoutMillisecond, TimeUnit.MILLISECONDS);
      }
      @Override
      public void unlock()
      {
         mReadLock.unlock();
      }
      @Override
      public int getHoldCount()
      {
         return mParentLock.getReadHoldCount() + mParentLock.getWriteHoldCount();
      }

      @Override
      public void checkLockValidity(String lockName)
      {
         // always valid
      }
   }

   public static class MyLogger extends DomainLogger
   {
      private MyLogger()
      {
         super("ZLock");
      }
   }
}
