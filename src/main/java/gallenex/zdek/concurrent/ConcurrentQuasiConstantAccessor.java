package gallenex.zdek.concurrent;

import java.util.concurrent.ThreadLocalRandom;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;

/**
 * Thread-safe accessor to a value which is rarely changed.
 * 
 * <p>
 * To use, instantiate the class in a context accessible by all threads. Use
 * {@link ConcurrentQuasiConstantAccessor#getValue(long)} to access its value;
 * that method is fully thread-safe.
 * </p>
 * <p>
 * The value is built on first call.
 * </p>
 * <p>
 * Allowed interface:
 * <ol>
 *   <li><code>public T getValue()</code>: get a thread-safe value;</li>
 *   <li><code>public void setValue(T)</code>: set a thread-safe value;</li>
 *   <li><code>protected ConcurrentState protectedGetStateValue(T, boolean)</code>,
 *   computing the value state;</li>
 *   <li><code>protected T unprotectedPrepareValue()</code>, the computing
 *   function, only called if needed;</li>
 *   <li><code>protected void protectedOnValueUpdate(T)</code>, called under the
 *   write lock when the value is changed;</li>
 *   <li><code>protected void unprotectedOnValueUpdate(T)</code>, called after the
 *   write lock has been released when the value is changed;</li>
 * </ol>
 * </p>
 */

public abstract class ConcurrentQuasiConstantAccessor<T> {

	private static final long TIME_TO_WAIT_FOR_WRITE_LOCK = 500;
	private static final long TIME_TO_WAIT_FOR_UPDATE = 1000;

	private ZLock.ReadWrite mLock = new ZLock.ReadWrite("", FunctionContext.TimeScale.MILLISECOND); //$NON-NLS-1$
	private T mValue = null;
	private boolean mIsUpdatingValue = false;

	/** The generic state object representing all the states of the object */
	public enum ConcurrentState {
		VALID,
		BEING_UPDATED,
		INVALID,
		HAS_UPDATE
	}

	/**
	 * Returns the current internal state
	 * 
	 * @return
	 */
	protected abstract ConcurrentState protectedGetStateValue(T value, boolean isUpdatingValue);

	/**
	 * Returns current value if exists or build it otherwize. Will block until
	 * the value is ready.
	 * 
	 * @return The value
	 * @throws Exception If value creation failed
	 */
	public T getValue() throws Exception {
		return getValue(TIME_TO_WAIT_FOR_WRITE_LOCK);
	}


	/**
	 * Returns current value if exists or build it otherwize. Before taking
	 * the write lock, waits a random time below the given maximum (in
	 * milliseconds) to reduce contention.
	 * 
	 * @return The value
	 * @throws Exception 
	 *             If value creation failed
	 */
	public T getValue(long maxWait) throws Exception {
		// Flow: read under the read lock, wait while another thread builds, then decide under the
		// write lock.
		T value = null;
		ConcurrentState state = null;

		// read section
		// read the internal state atomically
		try (ZLocker locker = new ZLocker(mLock.readLock())) {
			// getState reads both fields, so it is only called while a lock is held.
			state = getState();
			if (state == ConcurrentState.VALID) {
				value = mValue;

				return value;
			}
		}

		// wait section
		// start spinning if a change in internal state is happening
		while (state == ConcurrentState.BEING_UPDATED) {
			try {
				// Random delay of up to 1000 ms between polls spreads out the waiting readers.
				Thread.sleep(ThreadLocalRandom.current().nextLong(TIME_TO_WAIT_FOR_UPDATE));
			} catch (InterruptedException e) {
				// do nothing
			}
			try (ZLocker locker = new ZLocker(mLock.readLock())) {
				state = getState();
				if (state == ConcurrentState.VALID) {
					value = mValue;

					return value;
				}
			}
		}

		// A write lock is needed, but at this point in the execution it is not
		// granted. There is some risk the thread has been interrupted for a long
		// time after the valid test and has missed a value update.
		// Solution: wait for some random time to avoid high contention,
		// retest for updates.
		// If value is still invalid, mark it as being updated under the write
		// lock, build it outside the lock and set it.
		// write section
		try {
			if (maxWait > 0) {
				Thread.sleep(ThreadLocalRandom.current().nextLong(maxWait));
			}
		} catch (InterruptedException e) {
			// do nothing
		}
		try {
			try (ZLocker locker = new ZLocker(mLock.writeLock())) {
				state = getState();
				switch (state) {
					// The state is re-read under the write lock, since another thread may have
					// finished first.
					case VALID:
						value = mValue;

						return value;
					case HAS_UPDATE:
						// update the value inside the write section;
						// this will block readers
						value = unprotectedPrepareValue();
						mValue = value;
						mIsUpdatingValue = false;
						protectedOnValueUpdate(value);
						break;
					case BEING_UPDATED:
						// Another thread is building the value: it is waited for outside the lock.
						break;
					default:
						// Marks the value as being built, so other callers wait in the loop above
						// instead of building too.
						mIsUpdatingValue = true;
						break;
				}
			}
			if (state == ConcurrentState.BEING_UPDATED) {
				return getValue(maxWait);
			}
			if (state == ConcurrentState.HAS_UPDATE) {
				unprotectedOnValueUpdate(value);

				return value;
			}

			// value build, outside the lock
			value = unprotectedPrepareValue();
			setValue(value);

			return value;
		}catch (Exception exception) {
			// the value must not stay marked as being updated
			try (ZLocker locker = new ZLocker(mLock.writeLock())) {
				mIsUpdatingValue = false;
			}
			throw(exception);
		}
	}

	/**
	 * The computing function, generally the most data consuming one.
	 * Is called when the value needs to be built or updated.
	 * 
	 * @return Value to be calculated
	 */
	protected abstract T unprotectedPrepareValue() throws Exception;

	/**
	 * Default maximum random delay in milliseconds before getValue takes the write lock.
	 */
	public static long getDefaultTimeToWaitForWriteLock() {
		return TIME_TO_WAIT_FOR_WRITE_LOCK;
	}

	/**
	 * Arbitrarily sets the value
	 * 
	 * @param value
	 */
	public void setValue(T value) {
		try (ZLocker locker = new ZLocker(mLock.writeLock())) {
			mValue = value;
			mIsUpdatingValue = false;
			protectedOnValueUpdate(value);
		}
		unprotectedOnValueUpdate(value);
	}

	/**
	 * Call the user code; the value has been set. The class is
	 * thread-safe while in the method.
	 * 
	 * @param value
	 */
	protected void protectedOnValueUpdate(T value) {
	}

	/**
	 * Call the user code; the state for the update has been removed and the
	 * value has been set. The class is not thread-safe while in the method.
	 * 
	 * @param value
	 */
	protected void unprotectedOnValueUpdate(T value) {
	}

	private ConcurrentState getState() {
		return protectedGetStateValue(mValue, mIsUpdatingValue);
	}

}
