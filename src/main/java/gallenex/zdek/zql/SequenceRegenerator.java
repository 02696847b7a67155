package gallenex.zdek.zql;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;

/**
 * Rebuilds SYS_Sequence ranges for one table. It finds primary key ids in 1..MAX_ID that no row
 * uses and that no existing sequence range covers.
 */
public class SequenceRegenerator {
  /**
   * Upper bound of the id search. It also replaces a MaxValue of 0 read from SYS_Sequence.
   */
  private static final long MAX_ID = Integer.MAX_VALUE;

  /**
   * keepLocked() is called once per this many range queries, so the named lock is refreshed
   * throughout a long recursive search.
   */
  private static final int N_QUERY_PER_LOCK_REFRESH = 10;

  private static DBLock.Type smNamedLockType =
      new DBLock.Type("SEQ_REGENERATOR", "Prevents different processes to regenerate sequences at the same time"); //$NON-NLS-1$//$NON-NLS-2$

  private long mSessionId;
  private Model.Table mTable;
  private LogicalConnection mConnection;
  private String mSequenceName;
  private int mLockCounter;
  private DBLock mDBLock;
  private SequenceRange[] mCurrentRanges;
  private LinkedList<SequenceRange> mNewRanges = new LinkedList<>();

  /** Regenerator for the table of the given session */
  public SequenceRegenerator(long p_sessionId, LogicalConnection p_connection, Model.Table p_table) {
    mSessionId = p_sessionId;
    mConnection = p_connection;
    mTable = p_table;

    // Retrieve sequence name (by using the ZQL function $TBL_xxx)
    mSequenceName = ValueParser.getSqlString("$TBL_" + mTable.getName()).toUpperCase();
  }

  public void regenerateSequences() throws Exception {
    // With the counter starting at 10, the first refresh happens on the 10th query.
    mLockCounter = N_QUERY_PER_LOCK_REFRESH;
    // Only one process regenerates a given sequence at a time. If the lock is already held, the
    // whole run is skipped without error.
    try (DBLock lock = new DBLock(smNamedLockType, mConnection, mSequenceName, "Sequence regeneration already in progress", mSessionId)) {
      mDBLock = lock;
      // Must run before the search, because createNewRange clips against mCurrentRanges.
      loadCurrentRanges();

      try (LogicalConnection.Locker locker = new LogicalConnection.Locker(mConnection)) {
        findNewRanges(mConnection.getPhysicalConnection(), 1L, MAX_ID);
      }

      saveNewRanges();
    } catch (DBLock.AlreadyLockedException e) {
      // Locked by other process, skip it
    }
  }

  /**
   * Example for ids 1..10 with rows 3, 4 and 8. The query gives min 3, max 8, count 3, so ranges
   * 1..2 and 9..10 are created. The search then splits 4..7 into 4..5, which yields 5..5, and
   * 6..7, which has no rows.
   */
  private void findNewRanges(PhysicalConnection p_connection, long p_minId, long p_maxId) throws PhysicalConnection.PhysicalConnectionException, Exception {
    // Abort
    if (p_minId > p_maxId) {
      return;
    }

    // Refresh the lock if needed
    if (--mLockCounter <= 0) {
      mDBLock.keepLocked();
      mLockCounter = N_QUERY_PER_LOCK_REFRESH;
    }

    // Get the row count, the min Id and the max Id in the id range
    String l_pkColumnName = mTable.getPKColumn().getName();
    String l_sql = String.format("SELECT MIN(%1$s), MAX(%1$s), COUNT(*) FROM %2$s WHERE %1$s >= %3$d AND %1$s <= %4$d", //$NON-NLS-1$
        l_pkColumnName, mTable.getName(), p_minId, p_maxId);
    // When COUNT is 0, the MIN and MAX values are not used.
    long l_minPK = 0;
    long l_maxPK = 0;
    long l_nRows = 0;
    p_connection.query(l_sql);
    try {
      if (p_connection.fetchNextRow()) {
        l_minPK = p_connection.getLongValue(0);
        l_maxPK = p_connection.getLongValue(1);
        l_nRows = p_connection.getLongValue(2);
      }
    } finally {
      p_connection.endQuery();
    }

    // If all IDs are used, nothing to do.
    if (l_nRows == p_maxId - p_minId + 1) {
      return;
    }

    // If none of the IDs is used, create a range
    if (l_nRows == 0) {
      createNewRange(p_minId, p_maxId);
      return;
    }

    // Create two new ranges for the unused IDs at the beginning and at the end of the id range block
    if (l_minPK > p_minId) {
      createNewRange(p_minId, l_minPK - 1);
    }
    if (l_maxPK < p_maxId) {
      createNewRange(l_maxPK + 1, p_maxId);
    }

    // Compute middle of the id range block that still contains unused IDs
    l_minPK++;
    l_maxPK--;
    long l_middlePK = l_minPK + (l_maxPK - l_minPK) / 2;

    // Search recursively the lower half and the higher half of the id range block (splitting the range helps reduce the number of queries)
    findNewRanges(p_connection, l_minPK, l_middlePK);
    findNewRanges(p_connection, l_middlePK + 1, l_maxPK);
  }

  /**
   * mCurrentRanges must be sorted by ascending min value. Parts before an existing range are
   * added, overlapped parts are dropped, and scanning continues after it. Example: candidate
   * 1..100 with existing ranges 20..30 and 50..60 adds 1..19, 31..49 and 61..100.
   */
  private void createNewRange(long p_minPK, long p_maxPK) {
    // Avoid minValue and maxValue for which ranges already exist
    for (SequenceRange l_range : mCurrentRanges) {
      if (p_maxPK >= l_range.mMinValue && p_minPK <= l_range.mMaxValue) {
        // Selection overlaps existing range, then cut part (or all) of the current selected range
        if (p_maxPK <= l_range.mMaxValue) {
          if (p_minPK < l_range.mMinValue) {
            // MinValue is outside of existing range, then cut up to 1 before minValue.
            createNewRangeWithoutCheck(p_minPK, l_range.mMinValue - 1);
          }
          // Completely overlapped
          return;
        }

        // MaxValue is outside of existing range, then continue from 1 after its maxValue
        if (p_minPK < l_range.mMinValue) {
          // MinValue is outside of existing range, then cut up to 1 before minValue.
          createNewRangeWithoutCheck(p_minPK, l_range.mMinValue - 1);
        }
        // Partially overlapped
        p_minPK = l_range.mMaxValue + 1;
      }
    }
    createNewRangeWithoutCheck(p_minPK, p_maxPK);
  }

  private void createNewRangeWithoutCheck(long p_minPK, long p_maxPK) {
    SequenceRange l_range = new SequenceRange();
    l_range.mMinValue = p_minPK;
    l_range.mMaxValue = p_maxPK;
    mNewRanges.add(l_range);
  }

  /**
   * Each row with this name is an existing range from NextValue up to MaxValue excluded, as the
   * id allocator of PhysicalConnection takes it. A MaxValue of 0 is read as MAX_ID.
   */
  private void loadCurrentRanges() throws Exception {
    LinkedList<SequenceRange> l_ranges = new LinkedList<>();

    // mSequenceName is already a quoted SQL literal built by getSqlString, so no quotes are added
    // here.
    String l_sql = "SELECT NextValue, MaxValue FROM SYS_Sequence WHERE Name = " + mSequenceName; //$NON-NLS-1$
    try (LogicalConnection.Locker locker = new LogicalConnection.Locker(mConnection)) {
      PhysicalConnection l_connection = mConnection.getPhysicalConnection();

      l_connection.query(l_sql);
      try {
        while (l_connection.fetchNextRow()) {
          SequenceRange l_range = new SequenceRange();
          l_range.mMinValue = l_connection.getLongValue(0);
          l_range.mMaxValue = l_connection.getLongValue(1) - 1;
          if (l_range.mMaxValue == -1) {
            l_range.mMaxValue = MAX_ID;
          }
          l_ranges.add(l_range);
        }
      } finally {
        l_connection.endQuery();
      }
    }

    // Convert collection to array and sort it.
    mCurrentRanges = sortRanges(l_ranges);
  }

  /**
   * Walks from the highest range down, so adjacent ranges merge before the lower one is inserted.
   * For example, 5..5 and 6..7 become a single row with NextValue 5 and MaxValue 8, the first id
   * after the range.
   */
  private void saveNewRanges() throws Exception {
    // Convert collection to array and sort it.
    SequenceRange[] l_ranges = sortRanges(mNewRanges);

    String l_sql;
    try (LogicalConnection.Locker locker = new LogicalConnection.Locker(mConnection)) {
      PhysicalConnection l_connection = mConnection.getPhysicalConnection();

      for (int l_rangeIndex = l_ranges.length - 1; l_rangeIndex >= 0; l_rangeIndex--) {
        SequenceRange l_range = l_ranges[l_rangeIndex];

        if (l_rangeIndex > 0) {
          SequenceRange l_lowRange = l_ranges[l_rangeIndex - 1];
          // The lower range absorbs this range's max, and this range is not inserted itself.
          if (l_range.mMinValue == l_lowRange.mMaxValue + 1) {
            l_lowRange.mMaxValue = l_range.mMaxValue;
            continue;
          }
        }

        l_sql = String.format("INSERT INTO SYS_Sequence(Name, NextValue, MaxValue, Server_Id) VALUES(%s, %d, %d, NULL)", //$NON-NLS-1$
            mSequenceName, l_range.mMinValue, l_range.mMaxValue + 1);
        l_connection.execute(l_sql);
      }
    }
  }

  private SequenceRange[] sortRanges(LinkedList<SequenceRange> p_ranges) {
    SequenceRange[] l_array = new SequenceRange[p_ranges.size()];
    int l_index = 0;
    for (SequenceRange l_range : p_ranges) {
      l_array[l_index++] = l_range;
    }

    // Sort sequences by ascending minPK
    Arrays.sort(l_array, new RangeComparator());

    return l_array;
  }

  private static class SequenceRange {
    long mMinValue;
    long mMaxValue;
  }

  /**
   * Orders by min value only. Arrays.sort on objects is stable, so ranges with equal mins keep
   * their order.
   */
  private static class RangeComparator implements Comparator<SequenceRange> {
    @Override
    public int compare(SequenceRange p_range1, SequenceRange p_range2) {
      return Long.signum(p_range1.mMinValue - p_range2.mMinValue);
    }
  }
}
