/*
 * Wraps a ReentrantLock for short critical sections timed in both directions. lock() retries
 * tryLock in 50 ms slices and asserts when a failed slice is not explained by a suspected GC
 * pause, and close() unlocks, then throws if the hold exceeded 50 ms without such a pause; both
 * checks are skipped in debug mode. lock() returns this for try-with-resources use, and await and
 * signal share one lazily created Condition of the same lock.
 */
package gallenex.zdek;

import java.lang.management.ManagementFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import gallenex.zdek.system.GcChecker;

/**
 *  Additional testing logic to detect if short lock work increases some threshold value.
 */
public class QuickLock implements AutoCloseable {

	private static final int ERROR_TIMEOUT_MILLISECONDS = 50;
	/**
	 * 50 × 1,000,000 = 50,000,000 ns; the long literal makes the product long.
	 */
	private static final long ERROR_TIMEOUT_NANOSECONDS = ERROR_TIMEOUT_MILLISECONDS * 1000000l;
    
	private Lock mSystemLock = new ReentrantLock();
    
    private Condition mWaitCondition = null;
    

    private long mStartMoment;
    

	public QuickLock lock() {
        
        try {
			while (!mSystemLock.tryLock(ERROR_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)) {
	        
		        // check for gc pause
		        
		        if (!GcChecker.suspectGcOccurrenceSince(ManagementFactory.getRuntimeMXBean().getUptime() - ERROR_TIMEOUT_MILLISECONDS)) {
		        	// The GC window covers the last 50 ms of JVM uptime.
		        	if (!ZDek.isInDebug()) // we can be in debug mode
		        		throw new AssertionError (Messages.getString("QuickLock.0")); 
		        }
		        
	        
	        }
				
		} catch (InterruptedException e) {
			throw new AssertionError ();
		}
			
        mStartMoment = System.nanoTime();
		
		return this;
	
	}

    @Override
    public void close() {

    	// Measured before unlocking, and the exception comes after unlock, so the lock is released
    	// even when close throws.
    	long aLockTime = System.nanoTime() - mStartMoment;
    	
        mSystemLock.unlock();

        // assertion time is exceeded. 
        
        if (aLockTime > ERROR_TIMEOUT_NANOSECONDS) {
        
	        // check if gc pause can be reason
        	if (!GcChecker.suspectGcOccurrenceSince(ManagementFactory.getRuntimeMXBean().getUptime() - aLockTime / 1000000)) {

		        if (!ZDek.isInDebug()) // we can be in debug mode)
		            throw new RuntimeException (Messages.getString("QuickLock.1")); 
	        }
        }
        
    }

    public void await() throws InterruptedException {
        
        // Condition methods require the lock to be held by the caller.
        if (mWaitCondition == null)
            mWaitCondition = mSystemLock.newCondition();
        
        mWaitCondition.await();
    }

    public void await(long anAwaitTime) throws InterruptedException {
        
        if (mWaitCondition == null)
            mWaitCondition = mSystemLock.newCondition();
        
        mWaitCondition.await(anAwaitTime, TimeUnit.MILLISECONDS);
    }

    public void signal() {
        
        if (mWaitCondition == null)
            mWaitCondition = mSystemLock.newCondition();
        
        mWaitCondition.signal();
    }

}
