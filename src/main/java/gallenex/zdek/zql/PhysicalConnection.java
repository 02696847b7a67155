/*
 * Wraps one JDBC connection: opening it, detecting the engine, running one query at a time whose
 * rows are read column by column, executing single statements or batches, calling stored
 * procedures, and keeping nested transactions as a depth counter. Only the outermost beginTrans
 * starts a real transaction, and it is committed or rolled back only when the depth returns to
 * zero. A scheduled check rolls back a transaction that runs past its time limit. Sequence values
 * come from in-memory ranges shared by all instances, which are topped up from SYS_Sequence rows
 * under a lock per sequence name. Per-instance state is guarded by an object lock, and a query
 * must end with endQuery before another query or close.
 */
package gallenex.zdek.zql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZLogger;
import gallenex.zdek.ZMoney;
import gallenex.zdek.system.MonitoredConcurrentEvent;
import gallenex.zdek.system.MonitoredCounter;
import gallenex.zdek.system.MonitoredIntegerVariable;
import gallenex.zdek.system.ZScheduler;

/**
 * encapsulates the physical connection to the database
 */
public class PhysicalConnection
{
	/**
	 * Seconds between timer checks of an open transaction; beginTrans uses 3600 for the first
	 * check in debug mode, but every later check is rescheduled with this value.
	 */
	private static final long TRANSACTION_CHECK_DELAY = 30;
	/**
	 * Seconds added to the transaction start, or to the time of keepTransactionAlive, to form
	 * mTransactionTimeLimit; a timer check that finds the clock past this limit rolls the
	 * transaction back.
	 */
	private static final long TRANSACTION_MAX_DELAY = 60;
	
	/**
	 * Block size taken from the main pool row when a request is smaller than it; read from
	 * ZqlProperties, with 100 passed to the getter.
	 */
	private static final long NUMBER_OF_SEQ_TO_ALLOCATE = ZqlProperties.smProperties.mSequencesToAllocate.get(100);

	/**
	 * Batch statements containing this text are only logged and never sent.
	 */
	private static final String BYPASSED_STATEMENT = "UPDATE BHV_BehaviorEventDef";

	/**
	 * One logger shared by every instance; MyLogger's constructor is private, so this is its only
	 * instance.
	 */
	static ZLogger.DomainLogger smLogger = new MyLogger(); 
		
	/**
	 * Shared by all instances and changed only under smClassLock; see the constructor for how it
	 * wraps.
	 */
	private static int smIdentificationCounter = 0;
	String mSelfIdentifier; // identifier of this Connection (different from hashcode in that it is shorted and may be reused in time)

	/**
	 * Column descriptors of the current result set, rebuilt by each query; index 0 here is JDBC
	 * column 1.
	 */
	protected QueryColumn[] mColumnTbl;
	/**
	 * Null until open succeeds, and again after close or disconnect.
	 */
	private Connection mConnection;
	
	/**
	 * One pending table notification; the list holding these is cleared on a normal rollback and
	 * when the connection is released to the pool.
	 */
	public static class TableNotificationData
	{
		long mId;
		Model.Table mTable;
		char mOp;
		long mOpId;
	}
	
	/**
	 * Turns a list of half-open ranges [mNext, mMax) into a sequence of Long values; the iterator
	 * is created once in the constructor and every iterator() call returns that same object, so
	 * iteration progress is shared.
	 */
	public class IterableSequenceData implements Iterable<Long>
	{
		private SeqIterator mSeqIterator ;
        public IterableSequenceData(Iterable<SequenceData> iterable) 
        {
           mSeqIterator = new SeqIterator(iterable);
        }
        public Iterator<Long> iterator() 
        {
           return mSeqIterator;
        }
        
        private class SeqIterator implements Iterator<Long>
        {
        	/**
        	 * Only stores the ranges; the inner iterator is fetched on the first hasNext or next
        	 * call.
        	 */
        	SeqIterator(Iterable<SequenceData> iterable) 
        	{ 
        		mSeqData = iterable;
        	}
        	
        	private Iterable<SequenceData> mSeqData; 
        	private Iterator<SequenceData> mSeqIterator; 
        	private SequenceData mCurrentSequenceData = null;
        	private Long mNextValue = null;
        	/**
        	 * Moves past exhausted ranges without consuming a value, so calling it several times
        	 * in a row is harmless.
        	 */
        	public boolean hasNext() 
        	{
        		checkGetNnext();
        		return mNextValue != null;
        	}

        	/**
        	 * Returns the current range's mNext and then increments it, so the range itself is
        	 * consumed; once no range is left it returns null instead of throwing. Example: the
        	 * range [5,7) yields 5, then 6, then the next range or null.
        	 */
        	public Long next() 
        	{
        		checkGetNnext();
        		
        		return mCurrentSequenceData != null ? mCurrentSequenceData.mNext++ : null;		
        	}

        	/**
        	 * Positions mCurrentSequenceData on the first range that still has a value and records
        	 * that value in mNextValue; a null iterable or an empty list leaves mNextValue null.
        	 */
        	private void checkGetNnext()
        	{
        		if (mSeqData == null)
        		{
        			mNextValue = null;
        		}
        		else
        		{
        			if (mSeqIterator == null)
        			{
        				mSeqIterator =  mSeqData.iterator();
        				mCurrentSequenceData = mSeqIterator.hasNext() ? mSeqIterator.next() : null;
        			}
        			if (mCurrentSequenceData == null)
        			{
        				mNextValue = null;
        			}
        			else
        			{
        				// Loops because several exhausted ranges can follow each other; a range
        				// with mNext equal to mMax has no value left.
        				while (mCurrentSequenceData.mNext == mCurrentSequenceData.mMax)
        				{
        					mCurrentSequenceData = mSeqIterator.hasNext() ? mSeqIterator.next() : null;
        					if (mCurrentSequenceData == null)
        					{
        						mNextValue = null;
        						return;       						
        					}
        				}
        				// mNextValue only tells hasNext whether a value exists; next() reads from
        				// mCurrentSequenceData itself.
        				mNextValue = new Long(mCurrentSequenceData.mNext);
        			}
        		}
        	}
        }

    }
	
	/**
	 * A block of sequence values: mNext is the first unused value and the iterator stops when it
	 * reaches mMax. In SYS_Sequence rows, a MaxValue of 0 marks the main pool row of a name.
	 */
	public static class SequenceData
	{
		public String mName;
		public long mNext;
		public long mMax;
	}
	
	public static  class MyLogger extends ZLogger.DomainLogger
	{
		private MyLogger()
		{
			super("ZQL.PhysicalConnection");
		}
		
	}

	/**
	 * Thrown for state errors of this connection, such as a corrupted connection, a second open
	 * query or an unsupported engine.
	 */
	public static class PhysicalConnectionException extends ZException
	{
		private static final long serialVersionUID = 7253513992309715750L;

		PhysicalConnectionException(String pMessage)
		{
			super(pMessage);
		}
		
	}
	
	/**
	 * Reported once per detected timeout: checkConnectionValidity and rollbackTrans clear
	 * mTransactionTimedOut before throwing it, so the next call proceeds.
	 */
	public static class TransactionTimeoutException	extends PhysicalConnectionException
	{
		private static final long serialVersionUID = -2709215228677620548L;

		TransactionTimeoutException()
		{
			super(Messages.getString("PhysicalConnection.0")); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Handle returned by smTransactionMonitor.start at the outermost beginTrans and passed to end
	 * when the depth returns to zero.
	 */
	private long mTransactionMonitorEvent;
	/**
	 * Set by any rollback, even at an inner depth, so that a later commitTrans turns into a
	 * rollback; reset at the outermost beginTrans and after the real commit or rollback.
	 */
	private boolean mTransactionRollbacked;
	/**
	 * Written into the Server_Id of SYS_Sequence rows this instance claims or creates, and used to
	 * match its own rows on delete.
	 */
	long mServerId = 0;
	
	/**
	 * Monitors declared static are shared by every connection in the process, each keyed by the
	 * text passed to start and end.
	 */
	private static MonitoredConcurrentEvent smTransactionMonitor = new MonitoredConcurrentEvent("DBTransaction", TimeUnit.MILLISECONDS, 60);
	
	/**
	 * Handle for the current query's monitor event; ended by endQuery.
	 */
	private long mQueryMonitorEvent;
	
	/**
	 * Incremented when open succeeds and decremented when close or disconnect closes the JDBC
	 * connection without error.
	 */
	private static MonitoredCounter smConnectionCountMonitor = new MonitoredCounter("DBConnections");
	
	private static MonitoredConcurrentEvent smQueryMonitor = new MonitoredConcurrentEvent("DBQuery", TimeUnit.MILLISECONDS, 60);
	
	/**
	 * Receives the row count of each query when endQuery closes it.
	 */
	private static MonitoredIntegerVariable smRowCountMonitor = new MonitoredIntegerVariable("DBQueryRowCount", "");

	private static MonitoredConcurrentEvent smExecuteMonitor = new MonitoredConcurrentEvent("DBExecute", TimeUnit.MILLISECONDS, 60);

	/**
	 * Leaves the object unconnected, with no query or transaction open; open must be called before
	 * any database work. The identifier is taken under the class lock because the counter is
	 * shared.
	 */
	public PhysicalConnection() throws SQLException
	{
		mConnection = null;
		mQueryStatement = null;
		mDatabaseType = DatabaseEngine.UNKNOWN;
		mRowCount = mColumnCount = 0;
		mColumnTbl = null;
		mAcceptTransaction = false;
		mTransactionDepth = 0;
		mTransactionTimer = null;
		mConnectionIsCorrupted = false;
		mTransactionTimedOut = false;
		
		mCreationDate = System.currentTimeMillis();
		
		try (ZLocker locker = new ZLocker(smClassLock))
		{
		 
		// Pre-increment runs before the modulo, so identifiers go DB0001 to DB9999, then DB0000,
		// DB0001 again.
		smIdentificationCounter = ++smIdentificationCounter%10000 ;
		mSelfIdentifier = String.format("DB%04d",smIdentificationCounter);
		}
		
		
	} // PhysicalConnection

	/**
	 * Increments the depth and returns it; the caller passes that number back to commitTrans or
	 * rollbackTrans. Only the call that reaches depth 1 turns autocommit off, records the start
	 * time and limit, and schedules the timeout check. Example: a first call returns 1, a nested
	 * call returns 2 and does nothing else.
	 */
	public int beginTrans() throws PhysicalConnectionException, SQLException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
				// A pending timeout or corruption throws here, before the depth changes.
				checkConnectionValidity();
	
				++mTransactionDepth;
				
				c.setReturnMessage( "depth=%d", mTransactionDepth);
				
				if (mTransactionDepth > 1)
				{
					return mTransactionDepth;
				}
				
				mTransactionMonitorEvent  = smTransactionMonitor.start(mSelfIdentifier);
				
				mNeedToReloadGroups = false;
		
				mTransactionRollbacked = false;
				mConnection.setAutoCommit(false);
				mTransactionStartTime = ZDate.now();
				mTransactionTimeLimit = mTransactionStartTime.getTime() + TRANSACTION_MAX_DELAY * 1000;
				mTransactionTimedOut = false;
				// The timer captures this id and compares it with mTransactionId, so a check
				// firing after the transaction has ended stops rescheduling itself.
				int transactionId = ++mTransactionId;
				long seconds = ZDek.isInDebug() ? 3600 : TRANSACTION_CHECK_DELAY;
				mTransactionTimer = ZScheduler.getDefault().schedule(new Runnable()
				{
					public void run()
					{
						transactionTimerCallback(transactionId);
					}
				},
				seconds, TimeUnit.SECONDS);
				return mTransactionDepth;
			}
		}
	} // beginTrans

	/**
	 * Start of the current outer transaction; outside a transaction, query also sets it, so it
	 * then holds the time of the last query.
	 */
	public ZDate getTransactionStartTime()
	{
		return mTransactionStartTime;
	}

	/**
	 * Requires that no query is open; a failure while closing the JDBC connection is logged and
	 * swallowed, and mConnection is set to null in any case. Unlike disconnect, the transaction
	 * depth is not checked.
	 */
	public void close()
	{
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
				ZDek.CHECK(mQueryStatement == null);
				if (mConnection != null)
				{
					try
					{
						mConnection.close();
						// The connection counter is decremented only when close did not throw.
						smConnectionCountMonitor.decrement();
					} catch (Throwable pThrowable)
					{
						smLogger.error("close", ZException.getMessage(pThrowable));
					}
					mConnection = null;
				}
			}
		}
	} // close

	public boolean transactionIsRollbacked()
	{
		return mTransactionRollbacked;
	}

	/**
	 * commits the current transaction.
	 * 
	 * @param pDepth
	 * must be equals to mTransactionDepth
	 * because that insures that we really want to commit
	 * @throws java.sql.SQLException
	 */
	public void commitTrans(int pDepth) throws SQLException, PhysicalConnectionException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{

		try (ZLocker locker = new ZLocker(c, mObjectLock))
		{

		// A depth mismatch is logged and nothing is committed; a timed-out or corrupted connection then throws.
		if (pDepth != mTransactionDepth)
		{
			smLogger.error(null, "commitTrans: depth given (%d) does not match current depth (%d)",pDepth, mTransactionDepth); //$NON-NLS-1$
			checkConnectionValidity();
		} 
		else
		{
			// A rollback made earlier inside this transaction turns the commit into a rollback at
			// the same depth, which decrements the depth and, at zero, rolls back the real
			// transaction.
			if (mTransactionRollbacked)
			{
				c.setReturnValue("rollback");
				rollbackTrans(pDepth);
			} 
			else
			{
				// Inner commits only decrement the depth. Example: beginTrans returns 1, a nested
				// call returns 2; commitTrans(2) leaves depth 1 and sends nothing, then
				// commitTrans(1) commits.
				--mTransactionDepth;
				c.setReturnMessage( "depth=%d", mTransactionDepth);
				if (mTransactionDepth <= 0)
				{
					if (mTransactionTimer != null)
					{
						// cancel(false) does not interrupt a check that is already running.
						mTransactionTimer.cancel(false);
					}
					mConnection.commit();
					mTransactionTimedOut = false;
					mTransactionRollbacked = false;
					mConnection.setAutoCommit(true);
					// mTransactionId returns to 0 outside a transaction, so the id compared by the
					// timer is cleared.
					mTransactionId = 0;
					smTransactionMonitor.end(mTransactionMonitorEvent,mSelfIdentifier);
			
				}
			}
		}
	}} // commitTrans
	}

	/**
	 * rollbacks the current transaction.
	 * 
	 * @param pDepth
	 * must be equal to the current transaction depth
	 * because that insures that we really want to rollback
	 */
	public void rollbackTrans(int pDepth) throws PhysicalConnectionException, SQLException
	{
		// Four cases: a depth mismatch is logged and ignored; a corrupted connection resets the
		// depth to 0 without a JDBC rollback and throws; a pending timeout is reported once and
		// throws; otherwise the depth drops by one and only at zero is the real transaction rolled
		// back.
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
					if (pDepth != mTransactionDepth)
					{
						smLogger.error(null,
								"rollbackTrans: depth given (%d) does not match current depth (%d)",pDepth, mTransactionDepth); 
					} 
					else if (mConnectionIsCorrupted)
					{
						if (mTransactionDepth > 0)
						{
							// The depth is forced to 0 so the connection no longer reports being
							// in a transaction after this exception.
							mTransactionDepth = 0;
							if (mTransactionTimer != null)
							{
								mTransactionTimer.cancel(false);
							}
						}
						c.setReturnValue("Connection corrupted");
						mTransactionRollbacked = true;
						throw new PhysicalConnectionException(Messages.getString("PhysicalConnection.17")); //$NON-NLS-1$
					} 
					else if (mTransactionTimedOut)
					{
						c.setReturnValue("Transaction timed out");
						// The timer callback already rolled the transaction back and left the
						// depth at zero, so only the flag is cleared here.
						mTransactionTimedOut = false;
						throw new TransactionTimeoutException();
					} 
					else
					{
						ZDek.CHECK(mTransactionDepth > 0);
						mNeedToReloadGroups = false;
						// Notifications queued inside the transaction are dropped with it.
						mTableNotificationList.clear();
						mTransactionRollbacked = true;
						c.setReturnMessage( "depth=%d", mTransactionDepth);
						// Example: at depth 2, rollbackTrans(2) leaves depth 1 with
						// mTransactionRollbacked set; a following commitTrans(1) sees the flag,
						// calls rollbackTrans(1), and the JDBC rollback runs.
						if (--mTransactionDepth <= 0)
						{
							if (mTransactionTimer != null)
							{
								mTransactionTimer.cancel(false);
							}
							mConnection.rollback();
							mTransactionRollbacked = false;
							mConnection.setAutoCommit(true);
							mTransactionId = 0;
							smTransactionMonitor.end(mTransactionMonitorEvent,mSelfIdentifier);
						}
					}
			}
			
		}
	}

	/**
	 * Refuses to close while a transaction is open and marks the connection corrupted, so every
	 * later checked call throws; otherwise it closes the JDBC connection like close, logging and
	 * swallowing errors, but without the open-query check.
	 */
	public void disconnect() throws PhysicalConnectionException, SQLException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.API,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
				if (mTransactionDepth > 0)
				{
					c.setReturnMessage("Was in transaction => connection corrupted");
					mConnectionIsCorrupted = true;
					throw new PhysicalConnectionException(Messages.getString("PhysicalConnection.21")); //$NON-NLS-1$
				}
	
				try
				{
					mConnection.close();
					smConnectionCountMonitor.decrement();
				} catch (Throwable pThrowable)
				{
					smLogger.error("disconnect", ZException.getMessage(pThrowable));
				}
				mConnection = null;
			}
		}
	}

	/**
	 * Closes the result set before its statement and reports the query's time and row count to the
	 * monitors; with no query open it only resets the counters, so it can be called more than
	 * once.
	 */
	public void endQuery() throws SQLException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
				if (mQueryStatement != null)
				{
					if (mResultSet != null)
					{
						mResultSet.close();
					}
					mQueryStatement.close();
					mQueryStatement = null;
					mResultSet = null;
					smQueryMonitor.end(mQueryMonitorEvent,mCurrentQuery);
					smRowCountMonitor.setValue(mRowCount,mCurrentQuery);
				}
				c.setReturnMessage( "%d columns, %d rows", mColumnCount, mRowCount);
				mRowCount = 0;
				mColumnCount = 0;
			}
		}
	} // endQuery

	/**
	 * Called by beginTrans, commitTrans on a depth mismatch, execute and query before they touch
	 * the connection. A timeout takes precedence over corruption and is reported only once,
	 * because the flag is cleared before the throw.
	 */
	private void checkConnectionValidity() throws PhysicalConnectionException
		{

		if (mTransactionTimedOut)
		{
			mTransactionTimedOut = false;
			throw new TransactionTimeoutException();
		} 
		else if (mConnectionIsCorrupted)
		{
			throw new PhysicalConnectionException(Messages.getString("PhysicalConnection.23")); //$NON-NLS-1$
		}
	} 
	
	/**
	 * Decides whether the pool may take this connection back: false while a query is open;
	 * otherwise any open transaction is rolled back level by level and pending notifications are
	 * dropped.
	 */
	boolean connectionCanBeReleased() throws PhysicalConnectionException, SQLException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.DEBUG,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			try (ZLocker mLocker = new ZLocker(c, mObjectLock))
			{
	
				if (isBusy())
				{
					smLogger.error("", "Cannot release busy connection: %X", hashCode()); //$NON-NLS-1$
					return false;
				}

				// Clearing the timeout flag first keeps rollbackTrans from throwing
				// TransactionTimeoutException inside the loop below.
				mTransactionTimedOut = false;

				if (mTransactionDepth > 0)
				{
					smLogger.error("", "Release a connection while in transaction: %X", hashCode()); //$NON-NLS-1$

					// Each rollbackTrans call lowers the depth by one, so the loop ends at zero;
					// on a corrupted connection the first call sets the depth to 0 and throws, and
					// this method throws instead of returning.
					while (mTransactionDepth > 0)
					{
						rollbackTrans(mTransactionDepth); // eats mTransactionDepth
					}
				}

				assert mTableNotificationList.isEmpty();
				
				mTableNotificationList.clear();

				return true;
			}
		}
	}

	/**
	 * Runs one statement on a fresh Statement under the object lock; the statement is closed and
	 * the monitor event ended in finally, even when execution throws.
	 */
	public void execute(String pQuery) throws PhysicalConnectionException, SQLException
	{

		Statement s = null;
		// Stays 0 until start returns a handle, so finally ends only an event that was started.
		long monitorEvent = 0;

		try
		{
			try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.UNLIMITED,
							"%s - %s",mSelfIdentifier,pQuery))
			{
				try (ZLocker mLocker = new ZLocker(c, mObjectLock))
				{	
					checkConnectionValidity();
					
					monitorEvent = smExecuteMonitor.start(pQuery);
					
					s = mConnection.createStatement();
					
					s.execute(pQuery);
					s.executeBatch();
				}
					
			}
		} finally
		{
			if (s != null)
			{
				s.close();
			}
			if (monitorEvent != 0)
			{
				smExecuteMonitor.end(monitorEvent,pQuery);
			}
		}


	}


	/**
	 * Sends all statements as one JDBC batch; a statement containing BYPASSED_STATEMENT is only
	 * logged. On failure the error is logged and rethrown, and the statement and monitor event are
	 * closed in finally.
	 */
	public void execute(Iterable<String> pQuery) throws PhysicalConnectionException, SQLException
	{
		Statement s = null;
		long l = 0;
		String monitorValue = null;
		try
		{
			try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.UNLIMITED,mSelfIdentifier))
			{
				try (ZLocker mLocker = new ZLocker(c, mObjectLock))
				{	
					checkConnectionValidity();
					
					// The iterable's own toString is used as the monitor key for the whole batch.
					monitorValue = pQuery.toString();
					l = smExecuteMonitor.start(monitorValue);
					s = mConnection.createStatement();
					

					for (String sql : pQuery)
					{
						if	(sql.contains(BYPASSED_STATEMENT))
						{
							c.log("=> BYPASS %s", sql);
						}
						else
						{
							s.addBatch(sql);
							c.log("=> %s", sql);
						}
					}
	
					s.executeBatch();
				}
					
			}
			
		}
		catch (java.sql.BatchUpdateException pEx)
		{
			
			System.out.println(pEx.getMessage());
			
			int[] updatedCountArray = pEx.getUpdateCounts();
			int c = 0;
					
			// Walks the statements again, skipping bypassed ones so that c keeps pace with the
			// update counts of the batch. Example: A, a bypassed B, then C with counts [1,
			// EXECUTE_FAILED] reports C.
			for (String sql : pQuery)
			{
			if (sql.contains(BYPASSED_STATEMENT))
			{
				continue;
			}
			// The length test matters because JDBC lets a driver stop at the first failure and
			// return fewer counts than there were statements.
			if (updatedCountArray.length> c && updatedCountArray[c] == Statement.EXECUTE_FAILED)
					{
				smLogger.warning("execute","FAILED BATCH STATEMENT => " + sql);
					}
					
			c++;
				}
			
			throw pEx;
		}
		catch (Throwable pEx)
		{
			smLogger.error("execute","Failed:" + pEx.getMessage());
			throw pEx;
		}
		finally
		{
			if (l != 0)
			{
				smExecuteMonitor.end(l,monitorValue);
			}
			if (s != null)
			{
				s.close();
			}
		}
	}
	
	/**
	 * Calls a stored procedure through the JDBC escape syntax, binding each parameter at its own
	 * mIndex rather than its list position. After executeUpdate the out values are written back
	 * into the same parameter objects, and only those are returned, in input order. Example: two
	 * parameters give "{ call proc(?,?)}".
	 */
	public LinkedList<StatementParameterData> executeDirect(String pSQL, LinkedList<StatementParameterData> mInput)
	throws PhysicalConnectionException, SQLException 
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("{ call ").append(pSQL).append("(");
		boolean first = true;
	
		// Only the number of parameters matters here: one marker per entry, comma-separated.
		for (StatementParameterData p : mInput)
		{
			
			if (!first)
			{
				builder.append(",");
			}
			first = false;
			builder.append("?");
			
		}	
		
		builder.append(")}");
		
		
		java.sql.CallableStatement cStmt = mConnection.prepareCall(builder.toString());
		try
		{
		
		for (StatementParameterData p : mInput)
		{
			// Value types without a case here, such as LINK, are neither bound nor registered.
			switch (p.mValueType)
			{
				case BOOL:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.BOOLEAN);
					}
					else
					{
						cStmt.setBoolean(p.mIndex,(Boolean) p.mValue);
					}
					break;
				case LONG:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.INTEGER);
					}
					else
					{
						// An input LONG must hold an Integer, since it is cast and bound with
						// setInt; the matching out value comes back as a Long read with getLong.
						cStmt.setInt(p.mIndex,(Integer) p.mValue);
					}
					break;
				case FLOAT:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.FLOAT);
					}
					else
					{
						cStmt.setFloat(p.mIndex,(Float) p.mValue);
					}
					break;
				case MONEY:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.BIGINT);
					}
					else
					{
						ZMoney value = (ZMoney) p.mValue;
						// Money is passed as its long form from toLong, and an out value is
						// rebuilt with new ZMoney from the BIGINT read back.
						cStmt.setLong(p.mIndex, value.toLong());
					}
					break;
				case DATE:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.DATE);
					}
					else
					{
						ZDate d = (ZDate) p.mValue;
						java.sql.Date sqlDate = new java.sql.Date(d.getTime()); // ignore time of day
						cStmt.setDate(p.mIndex, sqlDate);
					}
					break;	
				case DATE_TIME:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.TIMESTAMP);
					}
					else
					{
						ZDate d = (ZDate) p.mValue;
						java.sql.Timestamp sqlTimeStamp = new java.sql.Timestamp(d.getTime());
						cStmt.setTimestamp(p.mIndex, sqlTimeStamp);
					}
					break;
				case STRING:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.VARCHAR);
					}
					else
					{
						cStmt.setString(p.mIndex, (String)p.mValue);
					}
					break;
				case WSTRING:
					if (p.mIsOutParameter)
					{
						cStmt.registerOutParameter(p.mIndex, Types.NVARCHAR);
					}
					else
					{
						// WSTRING input is bound with setString like STRING; only the registered
						// out type differs (NVARCHAR).
						cStmt.setString(p.mIndex, (String)p.mValue);
					}
					break;					
	
			}
		}
		
		cStmt.executeUpdate();
	
		LinkedList<StatementParameterData> result = new LinkedList<StatementParameterData>();
	
		for (StatementParameterData p : mInput)
		{
			switch (p.mValueType)
			{
				case BOOL:
					if (p.mIsOutParameter)
					{
						p.mValue = new Boolean(cStmt.getBoolean(p.mIndex));
						result.add(p);
					}
					break;
				case LONG:
					if (p.mIsOutParameter)
					{
						p.mValue = new Long(cStmt.getLong(p.mIndex));
						result.add(p);
					}
					break;
				case FLOAT:
					if (p.mIsOutParameter)
					{
						p.mValue = new Float(cStmt.getFloat(p.mIndex));
						result.add(p);
					}
					break;
				case MONEY:
					if (p.mIsOutParameter)
					{
						long l = cStmt.getLong(p.mIndex);
						
						p.mValue = new ZMoney(l);
						result.add(p);
					}
					break;	
				case DATE:
					if (p.mIsOutParameter)
					{
						java.sql.Date sqlDate = cStmt.getDate(p.mIndex);
						p.mValue = new ZDate(sqlDate.getTime());
						result.add(p);
					}
					break;
				case DATE_TIME:
					if (p.mIsOutParameter)
					{
						java.sql.Timestamp sqlTimeStamp = cStmt.getTimestamp(p.mIndex);
						p.mValue = new ZDate(sqlTimeStamp.getTime());
						result.add(p);
					}
					break;
				case STRING:
					if (p.mIsOutParameter)
					{
						p.mValue = cStmt.getString(p.mIndex);
						result.add(p);
					}
					break;
				case WSTRING:
					if (p.mIsOutParameter)
					{
						p.mValue = cStmt.getString(p.mIndex);
						result.add(p);
					}
					break;					
			}
		}
	
		return result;
		}
		finally
		{
			// The callable statement is closed whether binding, execution or reading the out
			// values failed or succeeded.
			cStmt.close();
		}
	}


	/**
	 * One stored procedure parameter: mIndex is its JDBC position, starting at 1; mValue holds the
	 * input and, for an out parameter, receives the result.
	 */
	public static class StatementParameterData
	{
		int mIndex;		
		String mName;
		ValueType mValueType;
		Object mValue;
		boolean mIsOutParameter;

		public int getIndex()
		{
			return mIndex;
		}

		public void setIndex(int pIndex)
		{
			mIndex = pIndex;
		}

		public String getName()
		{
			return mName;
		}

		public void setName(String pName)
		{
			mName = pName;
		}

		public ValueType getValueType()
		{
			return mValueType;
		}

		public void setValueType(ValueType pValueType)
		{
			mValueType = pValueType;
		}

		public Object getValue()
		{
			return mValue;
		}

		public void setValue(Object pValue)
		{
			mValue = pValue;
		}

		public boolean isIsOutParameter()
		{
			return mIsOutParameter;
		}

		public void setIsOutParameter(boolean pIsOutParameter)
		{
			mIsOutParameter = pIsOutParameter;
		}	
	}

	/**
	 * Builds a row-locking SELECT for the current engine. Example with table T, what "a" and where
	 * "id=1": Oracle gives "SELECT a FROM T WHERE id=1 FOR UPDATE", SQL Server gives "SELECT a
	 * FROM T WITH (UPDLOCK, HOLDLOCK) WHERE id=1"; any other engine raises AssertionError.
	 */
	public String buildQueryForUpdate(String table, String what, String where)
	{
		String query;
		switch (getDatabaseType())
		{
		case ORACLE:
			query = "SELECT " + what + " FROM " + table + " WHERE " + where + " FOR UPDATE"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			break;
		case SQL_SERVER:
			query = "SELECT " + what + " FROM " + table + " WITH (UPDLOCK, HOLDLOCK) WHERE " + where; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			break;
		default:
			throw new java.lang.AssertionError(String.format("FOR UPDATE for %s not implemented", getDatabaseType().toString())); //$NON-NLS-1$
		}
		return query;

	} // BuildQueryForUpdate

	/**
	 * Needs an open query; each row fetched is counted so endQuery can report the total.
	 */
	public boolean fetchNextRow() throws SQLException
	{
		smLogger.fineDebug("PhysicalConnection", "%s fetchNextRow ", mSelfIdentifier);
		if (mResultSet.next())
		{
			mRowCount++;
			return true;
		} else
		{
			return false;
		}
	} // fetchNextRow

	public boolean getConnectionIsCorrupted()
	{
		return mConnectionIsCorrupted;
	}

	/**
	 * pI is 0-based, as in mColumnTbl.
	 */
	public QueryColumn getColumn(int pI)
	{
		return mColumnTbl[pI];
	}

	/**
	 * Called by open right after connecting. The product name must match exactly: "Oracle" and
	 * "DB2/NT" both count as ORACLE, and any other name throws with mConnection still set.
	 */
	public void getConnectInfo() throws SQLException, PhysicalConnectionException
	{
		String dbProductName;

		// A non-NONE isolation level is what marks the connection as accepting transactions.
		if (mConnection.getTransactionIsolation() != Connection.TRANSACTION_NONE)
		{
			mAcceptTransaction = true;
		}

		DatabaseMetaData dbMetaData = mConnection.getMetaData();
		dbProductName = dbMetaData.getDatabaseProductName();

		if (dbProductName.equals("Oracle") || dbProductName.equals("DB2/NT")) //$NON-NLS-1$ //$NON-NLS-2$
		{

			mDatabaseType = DatabaseEngine.ORACLE;

		} else if (dbProductName.equals("Microsoft SQL Server")) //$NON-NLS-1$
		{
			mDatabaseType = DatabaseEngine.SQL_SERVER;
		} else
		{
			throw new PhysicalConnectionException(String.format(Messages.getString("PhysicalConnection.29"), dbProductName)); //$NON-NLS-1$
		}
	} // getConnectInfo

	/**
	 * The column is read as a string through getStringValue and parsed with
	 * ZDate.fromComparableString; getDateValue does the same.
	 */
	public ZDate getDateTimeValue(int i) throws Exception
	{
		String comparableString = getStringValue(i);
		return ZDate.fromComparableString(comparableString);
	} // getDateTimeValue

	public ZDate getDateValue(int i) throws Exception
	{
		String comparableString = getStringValue(i);
		return ZDate.fromComparableString(comparableString);
	} // getDateValue

	/**
	 * The column is read through getLongValue and wrapped as ZMoney.
	 */
	public ZMoney getMoneyValue(int i) throws SQLException
	{
		{
			assert i>=0 &&  i < mColumnCount;
			
			long c = getLongValue(i);
			return new ZMoney(c);
		} 
	} // getMoneyValue

	public DatabaseEngine getDatabaseType()
	{
		return mDatabaseType;
	}

	/**
	 * Refers to the column read by the most recent getter, as JDBC defines it.
	 */
	public boolean wasNull() throws SQLException
	{
		return mResultSet.wasNull();
	}

	/**
	 * pI is 0-based; the JDBC column is pI + 1.
	 */
	public double getFloatValue(int pI) throws SQLException
	{
		assert pI>=0 &&  pI < mColumnCount;
		
		assert mColumnTbl[pI].mPhysicalType == ValueType.FLOAT;
		return mResultSet.getDouble(pI + 1);
	} // getFloatValue

	/**
	 * pI is 0-based. The assertion accepts integer-like physical types, and also FLOAT on Oracle.
	 * A SQL NULL reads as 0 through getLong, so wasNull is how to tell the two apart.
	 */
	public long getLongValue(int pI) throws SQLException
	{
		assert pI>=0 &&  pI < mColumnCount;
		
		assert mColumnTbl[pI].mPhysicalType == ValueType.LONG 
			|| mColumnTbl[pI].mPhysicalType == ValueType.LINK
			|| mColumnTbl[pI].mPhysicalType == ValueType.MONEY  
			|| mColumnTbl[pI].mPhysicalType == ValueType.BOOL 
			|| (getDatabaseType() == DatabaseEngine.ORACLE && mColumnTbl[pI].mPhysicalType == ValueType.FLOAT);

		final long value = mResultSet.getLong(pI + 1);

		return value;
	} // getLongValue

	public int getNColumn()
	{
		return mColumnCount;
	}

	/**
	 * A SQL NULL comes back as an empty string, not null; wasNull tells the two apart.
	 */
	public String getStringValue(int pI) throws SQLException
	{
		
		assert pI>=0 &&  pI < mColumnCount;

		assert mColumnTbl[pI].mPhysicalType == ValueType.STRING 
			|| mColumnTbl[pI].mPhysicalType == ValueType.WSTRING 
			|| mColumnTbl[pI].mPhysicalType == ValueType.DATE
			|| mColumnTbl[pI].mPhysicalType == ValueType.DATE_TIME;

		String s = mResultSet.getString(pI + 1);

		if (s == null)
		{
			s = ""; //$NON-NLS-1$
		}
		return s;

	} // getStringValue

	/**
	 * True from query until endQuery, and the pool will not take back a busy connection.
	 */
	public boolean isBusy()
	{
		return mQueryStatement != null;
	}

	public boolean isInTransaction()
	{
		return mTransactionDepth > 0;
	}

	/**
	 * Pushes the timeout limit to now plus TRANSACTION_MAX_DELAY; the timer is not rescheduled,
	 * and its next check compares against the new limit. Example: called 50 s into a transaction,
	 * the limit moves to 110 s, so the check at 60 s passes. A depth mismatch is logged and the
	 * limit is left unchanged.
	 */
	public void keepTransactionAlive(int pDepth)
	{
		try (FunctionContext c = new FunctionContext(ZLogger.DEBUG,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
		if (pDepth != mTransactionDepth)
		{
			smLogger.error(null, "keepTransactionAlive: depth given (%d) does not match current depth (%d)", pDepth, mTransactionDepth); //$NON-NLS-1$
			return;
		}
		mTransactionTimeLimit = System.currentTimeMillis() + TRANSACTION_MAX_DELAY * 1000;
	}} // keepTransactAlive
	
	/**
	 * Requires no open connection; after connecting, the counter is incremented and getConnectInfo
	 * sets the engine type, throwing for an unsupported product.
	 */
	public void open(String pConnectUrl, String pUser, String pPassword) throws SQLException, PhysicalConnectionException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,
						"%s - %s",mSelfIdentifier,pConnectUrl))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
				ZDek.CHECK(mConnection == null);

				mConnection = DriverManager.getConnection(pConnectUrl, pUser, pPassword);
				smConnectionCountMonitor.increment();
				getConnectInfo();
			}
		}

	}
	
	/**
	 * Opens a statement under the object lock, which marks the connection busy, then runs the
	 * query and builds mColumnTbl after that lock is released. A second query before endQuery
	 * throws, and a failure while executing or reading metadata closes the query before
	 * rethrowing.
	 */
	public void query(String pQuery) throws PhysicalConnectionException, SQLException
	{
		try (FunctionContext c = new FunctionContext(ZLogger.FUNCTIONAL,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.UNLIMITED,
						"%s - %s",mSelfIdentifier,pQuery))
		{
		try (ZLocker locker = new ZLocker(c, mObjectLock))
		{
			checkConnectionValidity();
			mRowCount = 0;

			// Only one open query per connection, since mQueryStatement and mResultSet hold a
			// single cursor.
			if (mQueryStatement != null)
			{
				throw new PhysicalConnectionException(Messages.getString("PhysicalConnection.34")); //$NON-NLS-1$
			}

			mQueryStatement = mConnection.createStatement();
		}
		
		mCurrentQuery = pQuery;
		mQueryMonitorEvent  = smQueryMonitor.start(mCurrentQuery);
		
		smLogger.debug("query","call executeQuery");
		try
		{
			mResultSet = mQueryStatement.executeQuery(pQuery);
		}
		catch (SQLException e)
		{
			// A failed query leaves the connection free for the pool.
			endQuery();
			throw e;
		}
		
		smLogger.debug("query","getMetaData");
		try
		{
		ResultSetMetaData metaData = mResultSet.getMetaData();
		
		mColumnCount = metaData.getColumnCount();
		mColumnTbl = new QueryColumn[mColumnCount];
		for (int i = 1; i <= mColumnCount; ++i)
		{
			mColumnTbl[i - 1] = new QueryColumn();
			mColumnTbl[i - 1].mName = metaData.getColumnName(i);			
			mColumnTbl[i - 1].mTableName = metaData.getTableName(i); //===== determine physical type
			ValueType physicalType;
			// Maps each JDBC column type to the physical type used by the getters: integer kinds
			// and BIT give LONG, floating kinds give FLOAT, character kinds and TIMESTAMP give
			// STRING, and NUMERIC or DECIMAL depends on scale and engine. Example: Oracle
			// NUMBER(10) with scale 0 gives LONG, while SQL Server DECIMAL(10,0) gives FLOAT.
			switch (metaData.getColumnType(i))
			{
			case java.sql.Types.BIGINT:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.TINYINT:
			case java.sql.Types.BIT:
				physicalType = ValueType.LONG;
				break;
				
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case java.sql.Types.REAL:
				physicalType = ValueType.FLOAT;
				break;
				
			case java.sql.Types.CHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.LONGVARCHAR:
				physicalType = ValueType.STRING;
				break;
				
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.TIMESTAMP:
				physicalType = ValueType.STRING;
				break;
				
			// These types fall through to default and raise AssertionError, which the catch below
			// turns into endQuery and a rethrow.
			case java.sql.Types.BINARY:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.NULL:
			case java.sql.Types.OTHER:
			case java.sql.Types.STRUCT:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.CLOB:
			case java.sql.Types.BLOB:
			case java.sql.Types.JAVA_OBJECT:
			case java.sql.Types.REF:
				
			default:
				throw new AssertionError();
				
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL: // scale 0 is read as LONG on Oracle only
				if (metaData.getScale(i) == 0)
				{
					DatabaseEngine databaseType = getDatabaseType();
					switch (databaseType)
					{
					case ORACLE:
						physicalType = ValueType.LONG;
						break;
					default:
						physicalType = ValueType.FLOAT;
						break;
					}
				} else
				{
					physicalType = ValueType.FLOAT;
				}
				break;
			}
			// The logical type starts equal to the physical one.
			mColumnTbl[i - 1].mLogicalType = mColumnTbl[i - 1].mPhysicalType = physicalType;
		}

		}
		catch (Throwable e)
		{
			endQuery();
			throw e;
		}

		// Outside a transaction each query sets the start time, which getTransactionStartTime then
		// returns.
		if (mTransactionDepth == 0)
		{
			mTransactionStartTime = ZDate.now();
		}
	}
	} // query

	public void setConnectionIsCorrupted(boolean pConnectionIsCorrupted)
	{
		mConnectionIsCorrupted = pConnectionIsCorrupted;
	}

	/**
	 * Runs on the scheduler thread. A stale id stops the checks; past the limit, with no query
	 * open, the transaction is rolled back whatever its nesting. A query in progress delays the
	 * abort to a later check. Example: started at 0 s with a 60 s limit, checks run near 30, 60
	 * and 90 s, and the first one past 60 s aborts.
	 */
	public void transactionTimerCallback(final int pTransactionId)
	{
		boolean retrigger = true;

		try (FunctionContext c = new FunctionContext(ZLogger.DEBUG,  FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			try (ZLocker locker = new ZLocker(c, mObjectLock))
			{
			
			if (pTransactionId != mTransactionId)
			{
				retrigger = false;
			} 
			else
			{	
				// This run is the scheduled task, so the old future is dropped; the finally block
				// may store a new one.
				mTransactionTimer = null;
				if (ZDate.now().getTime() > mTransactionTimeLimit)
				{
					if (mQueryStatement == null)
					{
						smLogger.error(null, "transactionTimerCallback: Transaction %x is too long; aborting it", hashCode()); //$NON-NLS-1$
						// Forcing depth 1 lets one rollbackTrans call end every nesting level and
						// roll back the JDBC transaction.
						mTransactionDepth = 1;
						retrigger = false;
						rollbackTrans(mTransactionDepth);
						// Set only after the rollback, because rollbackTrans throws
						// TransactionTimeoutException while this flag is true.
						mTransactionTimedOut = true;
					}
				}
			}
		}
	} 
		catch (Throwable pThrowable)
		{
			smLogger.logException(pThrowable);
		}
		finally
		{
			// The check keeps rescheduling itself until the transaction ends or an abort is
			// attempted, even when the check threw.
			if (retrigger)
			{
				mTransactionTimer = ZScheduler.getDefault().schedule(new Runnable()
				{
					public void run()
					{
						transactionTimerCallback(pTransactionId);
					}
				},
				TRANSACTION_CHECK_DELAY, TimeUnit.SECONDS);
			}
		}
	}
	
	/**
	 * Delegates by name to the SYS_FunctionalSequence path.
	 */
	public final long getNextSequenceValue(Model.Sequence pSequence) throws Exception
	{
		return getNextSequenceValue(pSequence.getName());
	}
	
	/**
	 * Returns null for an empty map; otherwise allocates each name separately, each in its own
	 * transactions, and keeps the map's key order in the result.
	 */
	public final Map<String, IterableSequenceData> allocateSequenceValues(HashMap<String,Long> pSequenceMapSizes) throws Exception
	{
		if (pSequenceMapSizes.isEmpty()) return null;
		
		try (FunctionContext ctx = new FunctionContext(ZLogger.DEBUG, FunctionContext.Layer.SYSTEM,  FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			LinkedHashMap<String,IterableSequenceData> result = new LinkedHashMap<String,IterableSequenceData>();
			
			for (String k : pSequenceMapSizes.keySet())
			{
				IterableSequenceData next = getNextSequenceValue(k, pSequenceMapSizes.get(k));
				result.put(k, next);
			}
			
			return result;
		}
	}
	
	/**
	 * Takes one value from SYS_FunctionalSequence, not from the in-memory ranges used by the
	 * counted overload.
	 */
	public final long getNextSequenceValue(String pSequenceName) throws Exception
	{
		return getNextSequenceFromUserSequence(pSequenceName, 1);
	}
	
	public final long resetSequenceValue(String pSequenceName) throws Exception
	{
		return resetUserSequence(pSequenceName);
	}

	/**
	 * Takes pCount values from the in-memory ranges, which are refilled from SYS_Sequence when
	 * they run short.
	 */
	public final IterableSequenceData getNextSequenceValue(String pSequenceName, long pCount) throws Exception
	{
		return getNextSequenceValueFromMemory(pSequenceName,pCount);
	}

	/**
	 * Spare ranges for each sequence name, shared by all connections of the process; read and
	 * changed under smSequenceLock.
	 */
	static LinkedHashMap<String,LinkedList<SequenceData>> smMySequenceValues = new LinkedHashMap<String,LinkedList<SequenceData>>();
	/**
	 * Guards smMySequenceValues and smSequenceLockPerTable.
	 */
	static ZLock smSequenceLock = new ZLock("smSequenceLock.GlobalLock", FunctionContext.TimeScale.SECOND);
	/**
	 * One lock per sequence name, created on first use and kept afterwards.
	 */
	static LinkedHashMap<String,ZLock> smSequenceLockPerTable = new LinkedHashMap<String,ZLock>();

	
	/**
	 * Locks the SYS_FunctionalSequence row for the name inside a transaction, reads NextValue,
	 * stores NextValue + pCount and returns the value read. Example: NextValue 42 with pCount 1
	 * returns 42 and leaves 43. Inside an outer transaction the commit only lowers the depth, so
	 * the row lock lasts until that outer transaction ends.
	 */
	final long getNextSequenceFromUserSequence(String pSequenceName, int pCount) throws Exception
	{
		try (FunctionContext ctx = new FunctionContext(ZLogger.DEBUG, FunctionContext.Layer.SYSTEM,  FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			String query;
			switch (getDatabaseType())
			{
				case ORACLE:
					query = "SELECT NextValue FROM SYS_FunctionalSequence WHERE Name = '%s' FOR UPDATE"; //$NON-NLS-1$
					break;
					
				case SQL_SERVER:
					query = "SELECT NextValue FROM SYS_FunctionalSequence WITH (UPDLOCK, HOLDLOCK) WHERE Name = '%s'"; //$NON-NLS-1$
					break;
					
				default:
					throw new java.lang.AssertionError(String.format("Functional Sequence for %s not implemented", getDatabaseType().toString())); //$NON-NLS-1$	
			}
			
			String stmt = String.format(query, pSequenceName);

			boolean commit = false;
			int beforeTransactionDepth = beginTrans();
			try
			{
				query(stmt);
				long next;
				try
				{
					// A missing row fails this check, and finally rolls the transaction back.
					ZDek.CHECK(fetchNextRow(), "Sequence Name not found:" + pSequenceName); //$NON-NLS-1$
					next  = getLongValue(0);
				}
				finally
				{
					endQuery();
				}
				
				stmt = String.format("UPDATE SYS_FunctionalSequence SET NextValue = %d WHERE Name = '%s'", next + pCount, pSequenceName); //$NON-NLS-1$
				execute(stmt);
				commit = true;
				ctx.setReturnValue(next);
				return next;
			}
			finally
			{
				// The commit flag is set only after the update, so any exception between
				// beginTrans and return ends in a rollback.
				if (commit)
				{
					commitTrans(beforeTransactionDepth);
				}
				else
				{
					rollbackTrans(beforeTransactionDepth);
				}
			}
		}

	} // getNextSequenceFromUserSequence
	
	/**
	 * Stores 2 as NextValue and returns 1, treating value 1 as already handed out; the next
	 * getNextSequenceValue call then returns 2.
	 */
	final long resetUserSequence(String pSequenceName) throws Exception
	{
		try (FunctionContext ctx = new FunctionContext(ZLogger.DEBUG, FunctionContext.Layer.SYSTEM,  FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{

			boolean commit = false;
			int beforeTransactionDepth = beginTrans();
			try
			{
				String stmt;

				long next  = 1;

				stmt = String.format("UPDATE SYS_FunctionalSequence SET NextValue = %d WHERE Name = '%s'", next + 1, pSequenceName); //$NON-NLS-1$
				execute(stmt);
				commit = true;
				ctx.setReturnValue(next);
				return next;
			}
			finally
			{
				if (commit)
				{
					commitTrans(beforeTransactionDepth);
				}
				else
				{
					rollbackTrans(beforeTransactionDepth);
				}
			}
		}

	} // resetUserSequence
	
	/**
	 * Adds a SYS_Sequence row owned by server_id holding the given range; it runs on pConnection,
	 * so it joins that connection's open transaction.
	 */
	void insertNewEntryInSYSsequence(PhysicalConnection pConnection, String pSequenceName, long next, long max, long server_id) throws Exception
	{
		String insertQuery = "INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('" + pSequenceName  +"'," + next + "," + max + "," + server_id + ")";
		pConnection.execute(insertQuery);
	}
		
	
	/**
	 * Reads every row of the name with no owning server, locked and ordered by NextValue, and
	 * carves the requested values from them. The main pool row (MaxValue 0) gives a block, and
	 * other rows are used whole or in part. Afterwards emptied rows are deleted, the pool row is
	 * advanced and partly used rows are claimed for mServerId. Leftovers go to the in-memory
	 * ranges. The SQL is chosen from this connection's engine but runs on pConnection.
	 */
	final LinkedList<SequenceData> getNextSequenceFromDBRanges(final PhysicalConnection pConnection, String pSequenceName, long pCount) throws Exception
	{
		smLogger.functional("getNextSequenceFromDBRanges","DB %s Name %s count %d",pConnection.mSelfIdentifier,pSequenceName,pCount);
		
		try (FunctionContext ctx = new FunctionContext(ZLogger.DEBUG, FunctionContext.Layer.SYSTEM,  FunctionContext.TimeScale.MILLISECOND,mSelfIdentifier))
		{
			String query;
			switch (getDatabaseType())
			{
				case ORACLE:
					query = "SELECT NextValue, MaxValue FROM SYS_Sequence WHERE Name = '%s' AND Server_Id IS NULL FOR UPDATE"; //$NON-NLS-1$
					break;
					
				case SQL_SERVER:
					query = "SELECT NextValue, MaxValue FROM SYS_Sequence WITH (UPDLOCK HOLDLOCK) WHERE Name = '%s' AND  Server_Id IS NULL"; //$NON-NLS-1$
					break;
					
				default:
					throw new java.lang.AssertionError(String.format("Sequence for %s not implemented", getDatabaseType()));
			}
			
			query = String.format(query, pSequenceName);

			query += " ORDER BY NextValue"; //$NON-NLS-1$ //$NON-NLS-0$
			
			boolean commit = false;
			
			LinkedList<SequenceData>  result = null;
			
			LinkedList<SequenceData> allMine = new LinkedList<SequenceData>();
			
			int beforeTransactionDepth = pConnection.beginTrans();
			try
			{
				pConnection.query(query);
				try
				{
					while (pConnection.fetchNextRow())
					{
						SequenceData m = new SequenceData();
						m.mNext = pConnection.getLongValue(0);
						m.mMax = pConnection.getLongValue(1);
						
						allMine.add(m);
					} 
				}
				finally
				{
					pConnection.endQuery();
				}
				
	
				// At least the pool row must exist; otherwise the check throws and the transaction
				// is rolled back.
				ZDek.CHECK(allMine.size() > 0,
						String.format("Invalid SEQUENCE data in database for %s: please maintain sequence", pSequenceName));
				
				result = new LinkedList<PhysicalConnection.SequenceData>();
				LinkedList<SequenceData> myMemoryRanges = new LinkedList<PhysicalConnection.SequenceData>();
				 SequenceData newSYSSequnceToAKllocate= null;
				
				// let's try to use  DB that have not been allocated to a server
				
				long toAllocateLeft = pCount;
				

				LinkedList<SequenceData> usedDBRanges = new LinkedList<PhysicalConnection.SequenceData>();
				
				for (SequenceData subRange : allMine)
				{ 
					// The main pool row; its block size and the in-memory and new-row leftovers
					// are traced in the comment below.
					if (subRange.mMax == 0)
					{
						// main pool row (MaxValue = 0)
						if (toAllocateLeft != 0)
						{
							SequenceData newRange = new SequenceData();
							newRange.mNext = subRange.mNext;
							newRange.mMax =  newRange.mNext + toAllocateLeft;
							
							long toAllocate = 0;
							// Example with the pool at 1000, 5 requested and a block of 100: the
							// caller gets 1000..1004 and memory plus a new server-owned row get
							// [1005,1099). The pool row moves to 1100. Requests of at least the
							// block size take exactly what was asked.
							if (toAllocateLeft >= NUMBER_OF_SEQ_TO_ALLOCATE )
							{
								toAllocate = toAllocateLeft;
							}
							else 
							{
								// take NUMBER_OF_SEQ_TO_ALLOCATE values; the remainder is kept in memory and in a new SYS_Sequence row
								toAllocate = NUMBER_OF_SEQ_TO_ALLOCATE;
								
								SequenceData myM = new SequenceData();
								myM.mNext = subRange.mNext + toAllocateLeft;
								myM.mMax = subRange.mNext + NUMBER_OF_SEQ_TO_ALLOCATE - 1;
								
								smLogger.debug("getNextSequenceFromDBRanges","Add in memory: %s range %d : %d",pSequenceName,myM.mNext, myM.mMax);
								myMemoryRanges.add(myM);
								
								newSYSSequnceToAKllocate = myM;
								smLogger.debug("getNextSequenceFromDBRanges","Add in DB: %s range %d : %d",pSequenceName,newSYSSequnceToAKllocate.mNext, newSYSSequnceToAKllocate.mMax);
								
							}
							
							subRange.mNext += toAllocate;
							
							smLogger.debug("getNextSequenceFromDBRanges","From main pool: %s return range %d : %d",pSequenceName,newRange.mNext , newRange.mMax);
							result.add(newRange);
							usedDBRanges.add(subRange);
							
						}
						else
						{
							// nothing left to allocate: leave the main pool row untouched
							subRange.mMax = -1;
						}
						continue;
					}
					
					// Number of values still free in an unowned row.
					long l = subRange.mMax - subRange.mNext;
					// Example of a partial use: the row [200,300) with 30 values left to allocate
					// returns [200,230) and keeps [230,300) in memory; the row keeps its NextValue
					// and is assigned to this server.
					if ( l> toAllocateLeft)
					{
						
						if (toAllocateLeft> 0)
						{
							// Only a part of that sub-range will be used not the whole range
							SequenceData newRange = new SequenceData();
							newRange.mNext = subRange.mNext;
							newRange.mMax =  subRange.mNext + toAllocateLeft;
							smLogger.debug("getNextSequenceFromDBRanges","PART: %s return range %d : %d",pSequenceName,newRange.mNext , newRange.mMax);
							result.add(newRange);
							usedDBRanges.add(subRange);
							
							SequenceData myM = new SequenceData();
							myM.mNext = subRange.mNext + toAllocateLeft;
							myM.mMax = subRange.mMax ;
							smLogger.debug("getNextSequenceFromDBRanges","Add in memory: %s range %d : %d",pSequenceName,myM.mNext, myM.mMax);
	
							myMemoryRanges.add(myM);
							toAllocateLeft = 0;
						}
					}
					else
					{
						// the whole range will be used
						
						SequenceData newRange = new SequenceData();
						newRange.mNext = subRange.mNext;
						newRange.mMax = subRange.mMax ;
						subRange.mNext = subRange.mMax;
						
						toAllocateLeft -= l;
						
						smLogger.debug("getNextSequenceFromDBRanges","FULL: %s return range %d : %d",pSequenceName,newRange.mNext , newRange.mMax);

						result.add(newRange);
						usedDBRanges.add(subRange);
					}
				}
		
				// Writes back each touched row: emptied rows are deleted, the pool row gets its
				// new NextValue and other rows are claimed for mServerId. Rows are matched by name
				// and MaxValue only.
				for (SequenceData used : usedDBRanges)
				{
					if (used.mNext == used.mMax)
					{
						String deleteQuery = String.format("DELETE FROM  SYS_Sequence WHERE Name = '%s' and MaxValue = %d", pSequenceName, used.mMax);
						smLogger.debug("getNextSequenceFromDBRanges","delete used range: %s return range %d : %d",pSequenceName,used.mNext , used.mMax);
						pConnection.execute(deleteQuery);
					}
					else
					{
						if (used.mMax == 0)
						{
							String updateQuery = String.format("UPDATE SYS_Sequence SET NextValue = %d WHERE Name = '%s' and MaxValue = 0",used.mNext,pSequenceName);
							smLogger.debug("getNextSequenceFromDBRanges","Update default range: %s  range %d : %d",pSequenceName,used.mNext , used.mMax);

							pConnection.execute(updateQuery);
						}
						else if (used.mMax > 0)
						{
							String updateQuery = String.format("UPDATE SYS_Sequence SET NextValue = %d, Server_Id = %d  WHERE Name = '%s' and MaxValue = %d ",used.mNext, mServerId,pSequenceName,used.mMax);
							smLogger.debug("getNextSequenceFromDBRanges","Take and Update range: %s  range %d : %d",pSequenceName,used.mNext , used.mMax);

							pConnection.execute(updateQuery);
						}
					}
				}
				
				// The caller already holds the per-name lock; the global lock is still needed
				// because the map is shared by all names.
				try (ZLocker sequenceLocker = new ZLocker(smSequenceLock))
				{
				LinkedList<SequenceData> myRanges = smMySequenceValues.get(pSequenceName);
				if (myRanges == null)
				{
					smMySequenceValues.put(pSequenceName, myMemoryRanges);
				}
				else
				{
					myRanges.addAll(myMemoryRanges);
				}
				}
				// The server-owned row for the pool leftover is inserted in the same transaction,
				// so a rollback also undoes it.
				if (newSYSSequnceToAKllocate != null)
				{
					insertNewEntryInSYSsequence(pConnection,pSequenceName,newSYSSequnceToAKllocate.mNext,newSYSSequnceToAKllocate.mMax,mServerId);
				}
		
				commit = true;
				
				ctx.setReturnValue(result);
				return result;
			}
			finally
			{
				if (commit)
				{
					pConnection.commitTrans(beforeTransactionDepth);
				}
				else
				{
					pConnection.rollbackTrans(beforeTransactionDepth);
				}
			}
			
			
		}

	} // getNextSequenceFromDBRanges
	
	/**
	 * Serves pCount values from the in-memory ranges first. When they fall short, or when a range
	 * was emptied, a second connection runs a transaction that fetches new ranges and deletes the
	 * emptied server-owned rows. Example: memory [10,20) and [50,60) with 15 requested returns
	 * [10,20) and [50,55), leaves [55,60) and deletes the row of the first range.
	 */
	final IterableSequenceData getNextSequenceValueFromMemory(String pSequenceName, long pCount) throws Exception
	{

		LinkedList<SequenceData> result = new LinkedList<PhysicalConnection.SequenceData>();
		
		LinkedList<SequenceData> values = null;
		LinkedList<SequenceData> inMemoryUsedDBRanges = null;
		
		ZLock lock = null;
		
		smLogger.debug("getNextSequenceValueFromMemory","%s  %d ",pSequenceName,pCount);
		
		try (ZLocker sequenceLocker = new ZLocker(smSequenceLock))
		{
			// The global lock is held only to find or create the per-name lock and to read or
			// update smMySequenceValues. Allocations for
			// different names run in parallel. Those for the same name are serialized across the
			// whole memory and database step.
			lock = smSequenceLockPerTable.get(pSequenceName);
			if (lock == null)
			{
				lock = new ZLock(pSequenceName, FunctionContext.TimeScale.SECOND);
				smSequenceLockPerTable.put(pSequenceName, lock);
			}
		}
			
		long toAllocateLeft = pCount;

		try (ZLocker locker = new ZLocker(lock))
		{
			
			try (ZLocker sequenceLocker = new ZLocker(smSequenceLock))
			{
				values = smMySequenceValues.get(pSequenceName);
			}
			if (values != null)
			{
				// let's try to use internal
				for (SequenceData myMemoryRange : values)
				{
					
					long toAllocate = myMemoryRange.mMax - myMemoryRange.mNext;

					SequenceData newMem = new SequenceData();

					
					// A range that can cover the rest is split, and its remainder stays in memory.
					if (toAllocate >= toAllocateLeft)
					{
						newMem.mNext = myMemoryRange.mNext ;
						newMem.mMax = newMem.mNext + toAllocateLeft;
						
						result.add(newMem);
					
						myMemoryRange.mNext = myMemoryRange.mNext + toAllocateLeft;
						
						toAllocateLeft = 0;
						break;
					}
					else
					{
						// use the rest of myMemoryRange
						newMem.mNext = myMemoryRange.mNext;
						newMem.mMax = myMemoryRange.mMax;
						
						result.add(newMem);
						
						if (inMemoryUsedDBRanges == null)
						{
							inMemoryUsedDBRanges = new LinkedList<PhysicalConnection.SequenceData>();
						}
						
						inMemoryUsedDBRanges.add(myMemoryRange);
						toAllocateLeft -= toAllocate;
					}				
				}
			}

			if (inMemoryUsedDBRanges != null)
			{
				// remove ranges that are no more usable
				for (SequenceData usedRange : inMemoryUsedDBRanges)
				{
					// Emptied ranges leave memory now and are put back by the catch below if the
					// database step fails.
					values.remove(usedRange);
				}
			}
		
	
			PhysicalConnection transactor = null;
			boolean commit = false;
			LinkedList<SequenceData> newDBRanges = null;
			

			// The database is used only when values are still missing or when a row must be
			// deleted for an emptied range.
			if ( toAllocateLeft !=0 || inMemoryUsedDBRanges != null)
			{
				smLogger.debug("getNextSequenceValueFromMemory","remain  %d ",toAllocateLeft);
				if (inMemoryUsedDBRanges != null)
				{
					smLogger.debug("getNextSequenceValueFromMemory","  %d ",inMemoryUsedDBRanges.size());
				}
				// A pool connection keeps this work out of this connection's own transaction; when
				// the pool returns null, this connection is used instead.
				transactor = mDatabasePool.getConnection(true);
				if (transactor == null)
				{
					transactor = this;
				}
				
				int transactionDepth = transactor.beginTrans();
				
				try
				{
					if (toAllocateLeft!=0)
					{
					
						newDBRanges = getNextSequenceFromDBRanges(transactor, pSequenceName, toAllocateLeft);
						
						if (newDBRanges != null)
						{
							result.addAll(newDBRanges);
						}
					}
					
					if (inMemoryUsedDBRanges!= null)
					{
						deleteMySequenceRanges(pSequenceName, transactor, inMemoryUsedDBRanges);
					}
					
					
					commit = true;
				}
				catch (Throwable e)
				{
					// Failures are logged, rolled back and rethrown. The caller gets no value, so
					// the memory ranges removed above are kept for the next call.
					smLogger.error("getNextSequenceValueFromMemory", e.getMessage());
					if (inMemoryUsedDBRanges != null)
					{
						// Puts the emptied ranges back so their rows and memory stay consistent
						// after the rollback.
						values.addAll(inMemoryUsedDBRanges);
					}
					throw e;
				}
				finally
				{
				try
				{
				if (commit)
				{
					transactor.commitTrans(transactionDepth);
				}
				else
				{
					transactor.rollbackTrans(transactionDepth);
				}
				
				}
				finally
				{
				// Only a connection borrowed from the pool is released; this connection is never
				// released here.
				if (transactor != this)
				{
					mDatabasePool.releaseConnection(transactor);
				}
				}
				}
			}
		}

	
		return new IterableSequenceData(result);

	}

	/**
	 * Deletes the SYS_Sequence rows owned by this instance's mServerId for ranges used up in
	 * memory, matching each by name and MaxValue, within pTransactor's transaction.
	 */
	private void deleteMySequenceRanges(String pSequenceName,
			PhysicalConnection pTransactor,
			LinkedList<SequenceData> inMemoryUsedDBRanges)
			throws PhysicalConnectionException, SQLException 
	{
		String query = "DELETE from SYS_SEquence WHERE Name = '%s' and MaxValue = %d and Server_Id = %d";
		for (SequenceData r : inMemoryUsedDBRanges)
		{
			String deleteQuery = String.format(query,pSequenceName,r.mMax,this.mServerId);
			pTransactor.execute(deleteQuery);
		}
	}
	
	/**
	 * The raw JDBC connection, null before open and after close or disconnect.
	 */
	public Connection getConnection()
	{
		return mConnection;
	}

	/**
	 * Guards smIdentificationCounter across instances.
	 */
	private static ZLock smClassLock = new ZLock("PhysicalConnection.ClassLock", FunctionContext.TimeScale.MILLISECOND);
	/**
	 * Guards this instance's connection, query and transaction state for the methods that take it.
	 */
	private ZLock mObjectLock = new ZLock("PhysicalConnection.ObjectLock", FunctionContext.TimeScale.SECOND);
	/**
	 * Cleared at the outermost beginTrans and on a normal rollback.
	 */
	boolean mNeedToReloadGroups;
	private DatabaseEngine mDatabaseType;
	/**
	 * Set by getConnectInfo when the isolation level is not NONE.
	 */
	private boolean mAcceptTransaction;
	protected int mColumnCount;
	/**
	 * Rows fetched since the last query; reported and reset by endQuery.
	 */
	private int mRowCount;
	protected ResultSet mResultSet;
	private Statement mQueryStatement;
	/**
	 * Text of the open query, used as the key of its monitor events.
	 */
	private String mCurrentQuery;
	LinkedList<TableNotificationData> mTableNotificationList = new LinkedList<TableNotificationData>();
	/**
	 * Nesting depth of transactions: 0 means none is open, and only the transition to or from 0
	 * touches the JDBC connection.
	 */
	int mTransactionDepth;
	/**
	 * Id of the current outer transaction, incremented by the outermost beginTrans and reset to 0
	 * when it ends.
	 */
	int mTransactionId = 0;
	private ZDate mTransactionStartTime;
	/**
	 * Epoch milliseconds after which the timer check aborts the transaction.
	 */
	private long mTransactionTimeLimit;
	/**
	 * Pool from which a separate connection is borrowed for sequence allocation.
	 */
	public PhysicalConnectionPool mDatabasePool;

	/**
	 * Pending timeout check, cancelled when the outermost transaction ends.
	 */
	private ScheduledFuture<?> mTransactionTimer;
	/**
	 * Set by disconnect during a transaction or by the setter; checkConnectionValidity and
	 * rollbackTrans throw while it is true.
	 */
	boolean mConnectionIsCorrupted;
	/**
	 * Set by the timer callback after its rollback and cleared by the first call that reports it.
	 */
	boolean mTransactionTimedOut;
	/** Time at which the connection is created */
	long mCreationDate;
	/**
	 * Set by getConnectInfo to ORACLE or SQL_SERVER; UNKNOWN until then, and engine-specific SQL
	 * builders raise AssertionError for it.
	 */
	public enum DatabaseEngine
	{
		UNKNOWN,
		ZDEK,
		ORACLE,
		SQL_SERVER
	} // DatabaseEngine
	
} // PhysicalConnection
