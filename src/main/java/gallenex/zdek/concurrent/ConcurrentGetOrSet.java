package gallenex.zdek.concurrent;

import java.util.concurrent.ThreadLocalRandom;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;

/**
 * Thread-safe getter which can build missing value when called. 
 *         <p>
 *         To use, instantiate the class in a context
 *         accessible by all threads. Use {@link ConcurrentGetOrSet#getValue(gallenex.zdek.concurrent.ConcurrentGetOrSet.GetAndSet)}
 *         to access its value; that method is fully thread-safe.
 *         </p>
 *         <p>
 *         The value is built on first call.
 *         </p>
 * 
 * @param <T> Type of the value
 */

public abstract class ConcurrentGetOrSet<T> {

	private static final long TIME_TO_WAIT_FOR_WRITE_LOCK = 100;

	private ZLock.ReadWrite mLock = new ZLock.ReadWrite("ConcurrentGetOrSet", FunctionContext.TimeScale.MILLISECOND); //$NON-NLS-1$

	private long mTimeToWaitForWriteLock = TIME_TO_WAIT_FOR_WRITE_LOCK;

	public ConcurrentGetOrSet(){
		
	}
	
	/**
	 * Maximum random delay in milliseconds before the write attempt.
	 */
	public ConcurrentGetOrSet(int timeToWaitForWriteLock){
		mTimeToWaitForWriteLock = timeToWaitForWriteLock;
	}
	
	/**
	 * Returns current value if exists or build it otherwize
	 * 
	 * @return The value
	 * @throws Exception 
	 *             If value creation failed
	 */
	public T getValue(GetAndSet<T> functions) throws Exception {
		return getValue(mTimeToWaitForWriteLock, functions);
	}

	/**
	 * Returns current value if exists or build it otherwize
	 * 
	 * @return The value
	 * @throws Exception 
	 *             If value creation failed
	 */
	public T getValue(long timeToWait, GetAndSet<T> functions) throws Exception {
		
		// A null from protectedGetValue means the value is missing, so a builder returning null
		// forces a rebuild on the next call.
		T value = null;
		try (ZLocker locker = new ZLocker(mLock.readLock())) {
			value = functions.protectedGetValue();
		}
		if (value != null )
			return value;
		
		// A write lock is needed, but at this point in the execution it is not
		// granted. There is some risk the thread has been interrupted for a long
		// time after the valid test and has missed a value update. 
		// Solution: wait for some random time to avoid high contention,
		// retest for updates.
		// If value is still invalid, trigger an update, block any concurrent
		// update/read with a write lock and set the value.
		try {
			// nextLong needs a positive bound; zero or less skips the delay.
			if (timeToWait > 0){
				Thread.sleep(ThreadLocalRandom.current().nextLong(timeToWait));
			}
		} catch (InterruptedException e) {
			// do nothing
		}
		// Recheck, because another thread may have built the value during the delay.
		try (ZLocker locker = new ZLocker(mLock.readLock())) {
			value = functions.protectedGetValue();
		}
		if (value == null )
			value = setValue(functions);
		return value;
	}

	/**
	 * Rechecks under the write lock, so concurrent callers build the value only once.
	 */
	public T setValue(GetAndSet<T> functions) throws Exception {
		T value = null;
		try (ZLocker locker = new ZLocker(mLock.writeLock())) {
			value = functions.protectedGetValue();
			if (value == null ){
				value = functions.protectedSetValue();
			}
		}
		return value;

	}
	
	public interface GetAndSet<T>{
		public T protectedGetValue() throws Exception;
		public T protectedSetValue() throws Exception;
	}
}
