/*
 * Implements DatabaseConnection by sending statements straight to a physical connection borrowed
 * from a pool. A reference count decides when it is borrowed and returned: lock takes a connection
 * on the first call and unlock gives it back when the count returns to zero, so a transaction,
 * single statements and open selectors share one connection. Selects wrap their query texts in
 * MySelector, which holds its own count until it is closed and runs the queries one at a time. The
 * options maps and timestamp update lists passed to execute are not read.
 */
package gallenex.zdek.zql;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZLogger;
import gallenex.zdek.parser.SyntaxException;

/**
 * Connect to the database by SQL query only. The trigger is not used.
 *
 */
public class DirectConnection extends DatabaseConnection
{

	static ZLogger.DomainLogger smLogger = new MyLogger();

	/**
	 * Object lock
	 */
	private ZLock mObjectLock = new ZLock("DirectConnectionObject", FunctionContext.TimeScale.SECOND);

	/**
	 * Physical connection pool
	 */
	private PhysicalConnectionPool mConnectionPool;

	/**
	 * Physical connection to pass to MySelectors
	 */
	private PhysicalConnection mConnection = null;

	/**
	 * Number of lock calls on mConnection. Connection is released when this ref count reaches 0 again
	 */
	private int mConnectionLockCount = 0;


	/**
	 * No connection is taken here; the pool is first used by lock.
	 */
	public DirectConnection(PhysicalConnectionPool connectionPool)
	{
		// Initialize
		mConnectionPool = connectionPool;
	}


	/**
	 * The lock count taken here stays held for the whole transaction and is released by
	 * commitTrans or rollbackTrans. If the physical beginTrans throws, the count is dropped again
	 * so the connection can go back to the pool.
	 */
	public int beginTrans() throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock)){

			lock();
		}

		try{
			return mConnection.beginTrans();
		} catch (Exception e){
			unlock();
			throw e;
		}
	}


	public void commitTrans(int transactionId) throws Exception
	{
		assert isLocked();

		// The unlock after this call balances the lock taken in beginTrans.
		mConnection.commitTrans(transactionId);

		unlock();
	}


	public void rollbackTrans(int transactionId) throws Exception
	{
		// The finally block releases the count from beginTrans even when the rollback throws.
		try{
			mConnection.rollbackTrans(transactionId);
		} finally {
			try (ZLocker locker = new ZLocker(mObjectLock)){

				unlock();
			}
		}
	}


	public void keepTransactionAlive(int transactionId) throws Exception
	{
		mConnection.keepTransactionAlive(transactionId);
	}


	/**
	 * Runs as one statement through the private execute; no generated key is read, so the result
	 * is always -1.
	 */
	public long insert(String sqlInsert) throws Exception
	{
		execute(sqlInsert);

		return -1;
	}


	public void update(String sqlUpdate) throws Exception
	{
		execute(sqlUpdate);
	}


	public void delete(String sqlDelete) throws Exception
	{
		execute(sqlDelete);
	}


	public void execute(String ZQL, HashMap<String, String> sessionOptions) throws Exception
	{
		// The statement runs inside a Transaction on this connection, and commit is reached only
		// when execute does not throw.
		try (Transaction transaction = new Transaction(this)){

			mConnection.execute(ZQL);

			// Execute and commit
			transaction.commit();
		}
	}


	@Override
	public void execute(String ZQL, HashMap<String, String> factorOptions,LinkedList<LogicalConnection.TimeStampUpdate> timeStampUpdates) throws Exception
	{
		try (Transaction transaction = new Transaction(this)){

			mConnection.execute(ZQL);

			// Execute and commit
			transaction.commit();
		}
	}


	@Override
	public void executeDirect(String sql,HashMap<String, String> factorOptions, LinkedList<LogicalConnection.TimeStampUpdate> timeStampUpdates) throws Exception
	{
		// Takes the same path as execute; no separate direct mode exists here.
		execute(sql, factorOptions, timeStampUpdates);
	}


	public Selector select(String sqlSelect) throws Exception
	{
		LinkedList<String> selectQueries = new LinkedList<String>();
		selectQueries.add(sqlSelect);
		return select(selectQueries);
	}


	public Selector select(String selectQuery, int transactionWaitTimeout) throws Exception
	{

		// The wait timeout is not used, so this behaves like select without it.
		return select(selectQuery);
	}


	public Selector select(Collection<String> selectQueries, int transactionWaitTimeout) throws Exception
	{
		return select(selectQueries);
	}


	/**
	 * Each query text becomes one SelectData, and MySelector runs the first at once. An empty
	 * collection fails the non-empty check in the MySelector constructor.
	 */
	public Selector select(Collection<String> sqlSelects) throws Exception
	{
		LinkedList<LogicalConnection.SelectData> selectDatas = new LinkedList<LogicalConnection.SelectData>();
		{
			for (String sqlSelect : sqlSelects){

				LogicalConnection.SelectData selectData = getSelectData(sqlSelect);
				selectDatas.add(selectData);
			}
		}

		return new MySelector(this, selectDatas);
	}


	private LogicalConnection.SelectData getSelectData(String sqlSelect) throws SyntaxException
	{
		try (ZLocker locker = new ZLocker(mObjectLock)){

			// Only the query text is filled in; no query structure is built for a direct select.
			LogicalConnection.SelectData selectData = new LogicalConnection.SelectData();
			selectData.mQuery = sqlSelect;
			return selectData;
		}
	}


	public long getNextSequenceValue(String sequenceName) throws Exception
	{
		throw new AssertionError("Not implemented");
	}


	@Override
	public long resetSequenceValue(String sequenceName) throws Exception
	{
		throw new AssertionError("Not implemented");
	}


	/**
	 * Lock object used by this object
	 * (to prevent preempting)
	 */
	@SuppressWarnings("resource")
	public void lock() throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock)){

			// Only the first lock borrows from the pool; later calls just raise the count and
			// share mConnection. Example: beginTrans followed by a select gives a count of 2, and
			// the connection is released only after both have unlocked.
			if (mConnectionLockCount == 0){
				mConnection = mConnectionPool.getConnection();
			}
			++mConnectionLockCount;
		}
	}


	@SuppressWarnings("resource")
	public void unlock() throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock)){

			// An unlock with no matching lock fails this check, so the count cannot go below zero.
			ZDek.CHECK(mConnectionLockCount > 0);

			// Only the call that brings the count back to zero returns the connection to the pool.
			if (--mConnectionLockCount == 0){
				mConnectionPool.releaseConnection(mConnection);
			}
		}
	}


	protected boolean isLocked()
	{
		try (ZLocker locker = new ZLocker(mObjectLock)){

			return mConnectionLockCount > 0;
		}
	}


	/**
	 * The returned connection is the one last borrowed; it is only in use while the count is above
	 * zero.
	 */
	public PhysicalConnection getPhysicalConnection()
		{return mConnection;}


	/**
	 * Execute the input string on the locked connection
	 * @param sql
	 * @throws Exception
	 */
	private void execute(String sql) throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock)){

			// The count is held only for this one statement.
			lock();
		}

		try{
			mConnection.execute(sql);
		} finally {
			// The finally gives the connection back unless an open transaction or selector still
			// holds a count.
			unlock();
		}
	}


	@Override
	public LinkedList<PhysicalConnection.StatementParameterData> executeDirect(String sql, LinkedList<PhysicalConnection.StatementParameterData> params)
			throws PhysicalConnection.PhysicalConnectionException, SQLException
	{
		// No lock count is taken here, so a count must already be held, for example by beginTrans,
		// for mConnection to refer to a borrowed connection.
		return mConnection.executeDirect(sql, params);
	}

	/**
	 * Handle cycling through results of multiple selects.
	 *
	 *
	 */
	private static class MySelector extends Selector
	{
		/**
		 * Object lock
		 */
		private ZLock mObjectLock = new ZLock("SelectorObject", FunctionContext.TimeScale.SECOND);

		private DirectConnection mConnection;
		private PhysicalConnection mPhysicalConnection = null;
		private QueryColumn[] mColumnInfo;
		/**
		 * True from a successful query until its rows run out or close is called; it tells close
		 * whether endQuery is still needed.
		 */
		private boolean mIsExecutingQuery = false;

		/**
		 * Select queries that have been parsed/generated
		 * but not fetched yet
		 */
		private LinkedList<LogicalConnection.SelectData> mRemainingQueries;

		/**
		 * Select query that's being fetched currently
		 */
		private LogicalConnection.SelectData mCurrentQuery;

		/**
		 * This buffer is reused for every row of the current query, so a caller must copy any
		 * values it keeps past the next fetch.
		 */
		private Object[] mFetchedRow;
		private boolean[] mUsePreviousValue;


		/**
		 * Takes its own lock count so the connection stays borrowed until close, whatever the
		 * caller does with its own count.
		 */
		public MySelector(DirectConnection connection, LinkedList<LogicalConnection.SelectData> selectDatas) throws Exception
		{
			// Keep connection (lock)
			mConnection = connection;

			boolean success = false;
			try{

				mConnection.lock();
				mPhysicalConnection = mConnection.mConnection;
				mRemainingQueries = selectDatas;

				// If this check or the first query fails, success stays false and close releases
				// the count taken just above.
				ZDek.CHECK(!selectDatas.isEmpty());

				// Query first select
				nextSelect();

				success = true;

			} finally {

				if (!success){
					close();
				}
			}
		}


		/**
		 * Describes the query being read now; each nextSelect replaces it.
		 */
		public QueryColumn[] getColumns()
		{
			assert mPhysicalConnection != null
				: "Query has not been initiated";

			return mColumnInfo;
		}


		/**
		 * Fetch next row. Value returned is the value of columns at current row.
		 * @return next row, or null if all rows have been fetched
		 */
		public Object[] fetchNextRow() throws Exception
		{
			smLogger.debug("MySelector", "LogicalConnection: fetchNextRow");
			try (ZLocker locker = new ZLocker(mObjectLock)){

				assert mPhysicalConnection != null
					: "Query has not been initiated";
	
				ZDek.CHECK(mIsExecutingQuery);
	
				// Fetch next row
				if (mPhysicalConnection.fetchNextRow()){
	
					int nColumn = mPhysicalConnection.getNColumn();
	
					for (int iColumn = 0 ; iColumn < nColumn ; iColumn++){
	
						for ( ; iColumn < nColumn ; iColumn++){
	
							QueryColumn columnInfo = mColumnInfo[iColumn];
	
							// Each value is converted by its column's physical type. LONG and LINK
							// both read a long, STRING and WSTRING share the string getter, and
							// any other type raises an AssertionError.
							switch (columnInfo.mPhysicalType){
	
							case BOOL:
								// A stored 0 gives false, and 1 or any other nonzero value gives
								// true.
								mFetchedRow[iColumn] = (mPhysicalConnection.getLongValue(iColumn) != 0);
								break;
	
							case LONG:
							case LINK:
								mFetchedRow[iColumn] = mPhysicalConnection.getLongValue(iColumn);
								break;
	
							case FLOAT:
								mFetchedRow[iColumn] = mPhysicalConnection.getFloatValue(iColumn);
								break;
	
							case DATE:
								mFetchedRow[iColumn] = mPhysicalConnection.getDateValue(iColumn);
								break;
	
							case DATE_TIME:
								mFetchedRow[iColumn] = mPhysicalConnection.getDateTimeValue(iColumn);
								break;
	
							case MONEY:
								mFetchedRow[iColumn] = mPhysicalConnection.getMoneyValue(iColumn);
								break;
	
							case STRING:
							case WSTRING:
								mFetchedRow[iColumn] = mPhysicalConnection.getStringValue(iColumn);
								break;
	
							default:
								throw new AssertionError();
							}
						}
					}
	
					return mFetchedRow;
				}
			}

			// Reached when no rows remain: the query is ended and null is returned, but the
			// selector keeps its lock count until close. A later fetch then fails the
			// mIsExecutingQuery check.
			mIsExecutingQuery = false;

			// No more record, end query
			mPhysicalConnection.endQuery();

			return null;
		}


		@Override
		public void close() throws Exception
		{
			// After the first close, mPhysicalConnection is null and the method returns at once,
			// so the count on DirectConnection is released only once.
			try (ZLocker locker = new ZLocker(mObjectLock)) {

				// Check
				if (mPhysicalConnection == null) return;

				// Stop query
				if (mIsExecutingQuery){

					mIsExecutingQuery = false;
					mPhysicalConnection.endQuery();
				}

				// Release connection
				mConnection.unlock();
				mPhysicalConnection = null;
			}
		}


		public boolean nextSelect() throws Exception
		{
			try (ZLocker locker = new ZLocker(mObjectLock)) {

				// Returns false when no query remains. Otherwise it runs the next query and
				// rebuilds the column info and row buffer to fit its column count.
				if (mRemainingQueries.isEmpty()) return false;

				// Get next select
				mCurrentQuery = mRemainingQueries.removeFirst();
	
				// Execute query
				mPhysicalConnection.query(mCurrentQuery.mQuery);

				mIsExecutingQuery = true;

				int nColumn = mPhysicalConnection.getNColumn();

				// Get column info
				mColumnInfo = new QueryColumn[nColumn];
				for (int iColumn = 0 ; iColumn < nColumn ; iColumn++){
					mColumnInfo[iColumn] = mPhysicalConnection.getColumn(iColumn);
				}

				mFetchedRow = new Object[nColumn];

				return true;
			}
		}


		public boolean isSameAsPreviousValue(int columnIndex)
		{
			// A direct select has no query structure and reads every column of every row.
			if (mCurrentQuery.mStructure == null) return false;
			// For a structured query the answer depends on the table: every column from one table
			// shares the flag at that table's index in the query.
			QueryStructure.QueryColumn ZQLColumn = mCurrentQuery.mStructure.mColumns[columnIndex];
			QueryStructure.QueryTable queryTable = ZQLColumn.mTable;
			if (queryTable == null) return false;

			return mUsePreviousValue[queryTable.mIndexInQuery];
		}
	}


	static class MyLogger extends ZLogger.DomainLogger {
		private MyLogger() {
			super("ZQL.DirectConnection");
		}
	}
}
