package gallenex.zdek.concurrent;

import java.util.concurrent.ThreadLocalRandom;

/**
 * WHY USE CACHE?
 * --------------
 * See ConcurrentQuasiConstantAccessor
 * 
 * WHAT IS A TIME BASED CACHE?
 * ---------------------------
 * A time based cache is a cache where each value has an expiration date:
 * once loaded, a value stays valid for validity_duration.
 * The cache keeps nSlot slots, each one with its own expiration date ED,
 * and a slot is picked from the id of the requesting thread. The slots
 * get their values from a single reference value, which calls loadValue.
 * Once ED is reached, a slot still keeps its value for a random extra
 * time taken in [0, validity_tolerance), so that the slots do not all
 * ask for a new value at the same time.
 * Note that unprotectedPrepareValue will be called by one thread only
 * at a time, that's a characteristic of ConcurrentQuasiConstantAccessor.
 */
public abstract class ConcurrentTimeBasedCache<T> {
  private int mNSlot;
  private long mValidityDuration;
  private long mValidityTolerance;

  private Object mSlots[]; /* Slot<T> */
  private ReferenceValue<T> mReference;

  public ConcurrentTimeBasedCache(int validityPeriodInSecond, int validityToleranceInSecond,
      int nSlot) {
    // Seconds become milliseconds, so 30 gives 30000 ms; the tolerance below is converted the same
    // way.
    mValidityDuration = validityPeriodInSecond * 1000;
    mValidityTolerance = validityToleranceInSecond * 1000;

    mNSlot = nSlot;
    // Java cannot create an array of a generic type, so slots are stored as Object and cast back
    // in getValue.
    mSlots = new Object[mNSlot];
    for (int i = 0; i < mNSlot; i++) {
      mSlots[i] = new Slot<>(this);
    }
    mReference = new ReferenceValue<>(this);
  }

  public abstract T loadValue() throws Exception;

  public T getValue() throws Exception {
    return getValue(ConcurrentQuasiConstantAccessor.getDefaultTimeToWaitForWriteLock());
  }

  public T getValue(long timeToWaitForWriteLock) throws Exception {
    // nSlot must be positive, since a modulo by zero throws. With 4 slots, thread id 17 uses slot
    // 1, and threads with equal remainders share a slot.
    int slotIndex = (int) (Thread.currentThread().getId() % mNSlot);
    @SuppressWarnings("unchecked")
    Slot<T> slot = (Slot<T>) mSlots[slotIndex];
    return slot.getValue(timeToWaitForWriteLock);
  }

  private static class ReferenceValue<T> extends ConcurrentQuasiConstantAccessor<T> {
    long mExpirationDate;
    ConcurrentTimeBasedCache<T> mParentCache;

    ReferenceValue(ConcurrentTimeBasedCache<T> parentCache) {
      mParentCache = parentCache;
    }

    @Override
    protected ConcurrentState protectedGetStateValue(T value, boolean isBeingUpdated) {
      ConcurrentState state;

      if (value == null) {
        state = (isBeingUpdated ? ConcurrentState.BEING_UPDATED : ConcurrentState.INVALID);
      } else if (isBeingUpdated) {
        state = ConcurrentState.VALID;
      } else {
        long now = System.currentTimeMillis();
        if (mExpirationDate > now) {
          state = ConcurrentState.VALID;
        } else {
          state = ConcurrentState.INVALID;
        }
      }

      return state;
    }

    @Override
    protected T unprotectedPrepareValue() throws Exception {
      return mParentCache.loadValue();
    }

    @Override
    protected void protectedOnValueUpdate(T value) {
      mExpirationDate = System.currentTimeMillis() + mParentCache.mValidityDuration;
    }
  }

  private static class Slot<T> extends ConcurrentQuasiConstantAccessor<T> {
    long mExpirationDate;
    ConcurrentTimeBasedCache<T> mParentCache;

    Slot(ConcurrentTimeBasedCache<T> parentCache) {
      mParentCache = parentCache;
    }

    @Override
    protected ConcurrentState protectedGetStateValue(T value, boolean isBeingUpdated) {
      ConcurrentState state;

      // A null value while an update runs means nothing is available yet; a non-null value stays
      // VALID during an update, so readers keep the old value.
      if (value == null) {
        state = (isBeingUpdated ? ConcurrentState.BEING_UPDATED : ConcurrentState.INVALID);
      } else if (isBeingUpdated) {
        state = ConcurrentState.VALID;
      } else {
        long now = System.currentTimeMillis();
        if (mExpirationDate > now) {
          state = ConcurrentState.VALID;
        } else {
          // A new extra delay is drawn on every check, so past ED each read has its own chance to
          // keep the value. nextLong rejects a bound of zero, so a zero tolerance adds no extra
          // delay. Example: ED passed 500 ms ago and tolerance is 2000 ms, so the value stays
          // valid if the draw exceeds 500.
          long newExpirationDate = mExpirationDate + (mParentCache.mValidityTolerance > 0
              ? ThreadLocalRandom.current().nextLong(mParentCache.mValidityTolerance) : 0);
          if (newExpirationDate > now) {
            state = ConcurrentState.VALID;
          } else {
            state = ConcurrentState.INVALID;
          }
        }
      }

      return state;
    }

    @Override
    protected T unprotectedPrepareValue() throws Exception {
      // Slots copy from the shared reference, so loadValue runs once per reference expiry, not
      // once per slot.
      return mParentCache.mReference.getValue();
    }

    @Override
    protected void protectedOnValueUpdate(T value) {
      // The slot's date starts when it copies the value, not when the reference loaded it. A slot
      // can therefore serve a value up to about two validity durations plus the tolerance old.
      mExpirationDate = System.currentTimeMillis() + mParentCache.mValidityDuration;
    }
  }
}
