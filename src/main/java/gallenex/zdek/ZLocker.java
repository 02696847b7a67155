package gallenex.zdek;

/**
 * This class is intended to make lock easy in a try-with resource section: once the locker is created, then the lock is
 * put, and will be removed gracefully with no further thing to do
 *
 */
public class ZLocker implements AutoCloseable
{
   private ZLock mLock;
   /**
    * The lock is taken in the constructor and released once by close, for use in
    * try-with-resources. Depth 1 logs the code that created the locker.
    */
   public ZLocker(ZLock l)
   {
      mLock = l;
      l.lock(null, 1);
   }
   public ZLocker(String cname, ZLock l)
   {
      mLock = l;
      l.lock(cname, 0);
   }
   public ZLocker(FunctionContext fc, ZLock lck)
   {
      mLock = lck;
      lck.lock(fc);
   }
   @Override
   public void close()
   {
      mLock.unlock();
   }

   public static class Unlocker implements AutoCloseable
   {
      private ZLocker mLocker;
      /**
       * Releases the lock for the body of a try block and takes it again on close.
       */
      public Unlocker(ZLocker l)
      {
         mLocker = l;
         mLocker.mLock.unlock();
      }
      @Override
      public void close() throws Exception
      {
         mLocker.mLock.lock();

      }
   }
}
