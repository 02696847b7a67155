/*
 * Keeps a pool of database connections: idle ones wait in a FIFO list, handed-out ones are tracked
 * in a used set, and every pool connection, idle or in use, is in an allocated set, all guarded by
 * one ZLock. getConnection takes an idle connection, creates one while below the normal size,
 * lends a separate internal connection to system callers, or waits on a condition that
 * releaseConnection and createNewPoolConnection signal. Non-system callers that wait too long
 * create a connection beyond the normal size, up to the maximum. releaseConnection and
 * withdrawBadConnection take connections back, renewPool replaces idle connections older than its
 * call, and counters are copied into per-thread slots so getPoolSize and getPoolLoad read them
 * without the pool lock.
 */
package gallenex.zdek.zql;

import java.util.HashSet;
import java.util.LinkedList;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.QuickLock;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZLogger;
import gallenex.zdek.system.MonitoredIntegerVariable;

public class PhysicalConnectionPool {
	
	/**
	 * Time budget in milliseconds for the step of renewPool that disconnects and replaces idle
	 * connections created before the call.
	 */
	private static final int MAX_RENEWAL_TIME_MS = 10000;
	/**
	 * Headroom added to the peak usage since the last renewal when renewPool decides how many
	 * connections to keep; a peak of 3 gives 5, unless the normal size is smaller.
	 */
	private static final int NUMBER_OF_EXTRA_CONNECTIONS = 2;
	
	/**
	 * Domain logger shared by every pool instance.
	 */
	static ZLogger.DomainLogger smLogger = new MyLogger();

	private int mNormalPoolSize = -1; // Normal pool size, -1 while the pool is not initialized
	private int mMinPoolSize = 0; // At least these connections will be
									// instantiated and created at start up
	private int mMaxPoolSize = 0; // Absolute maximum pool size
	/**
	 * Extra connection kept outside the allocated set and lent to one system caller at a time once
	 * the pool has reached its normal size; mUsingInternalConnection marks it as lent.
	 */
	private PhysicalConnection mInternalConnection = null;
	/**
	 * Milliseconds a non-system getConnection waits for a freed connection before creating one
	 * above the normal size; it is added directly to System.currentTimeMillis().
	 */
	private int mTimeoutBeforeCreate = 60;
	/**
	 * Connections withdrawn while flagged corrupted are parked here instead of being closed.
	 */
	private ConnectionList mCorruptedConnections = new ConnectionList();
	
	/**
	 * Idle connections, taken from the front by getConnection and renewPool and appended at the
	 * back when created or released, so the front holds those added earliest.
	 */
	private ConnectionList mAvailableConnections = new ConnectionList();
	/**
	 * Every pool connection, idle or in use, but never the internal connection; its size is what
	 * the normal and maximum limits are checked against.
	 */
	private HashSet<PhysicalConnection> mAllocatedConnections = new HashSet<PhysicalConnection>();
	
	/**
	 * Connections currently handed out from the pool; the internal connection is never added here.
	 */
	private HashSet<PhysicalConnection> mUsedConnections = new HashSet<PhysicalConnection>();
	// The following variable is used to know how many connections are
	// effectively used
	private int mMaxUsedConnectionSinceLastRenew = 0;

	// Per-thread slots caching the connection counters, so that they can be
	// read without taking the pool lock
	private static class ThreadSlotData {
		QuickLock mLock = new QuickLock();
		int mNumberOfAllocatedConnections = 0;
		int mNumberOfUsedConnections = 0;
	}
	/**
	 * Number of counter copies; a reader picks its slot as thread id modulo 11, so threads spread
	 * over separate QuickLocks, while a writer must update all 11.
	 */
	private static final int THREAD_N_SLOT = 11;
	private ThreadSlotData[] mSlotData = new ThreadSlotData[THREAD_N_SLOT];
	
	/**
	 * Guards the connection lists and sets and the internal connection state; the availability
	 * condition below is tied to it.
	 */
	private ZLock mObjectLock = new ZLock("PhysicalConnectionPoolObjectLock", FunctionContext.TimeScale.MILLISECOND);
	private ZLock.Condition mConnectionAvailableCondition = mObjectLock.newCondition("PhysicalConnectionConnectionAvailableCondition");
	/**
	 * Separate from mObjectLock, so the 100 ms spacing in createNewConnection applies whether or
	 * not the caller holds the pool lock.
	 */
	private QuickLock mCreationLock = new QuickLock();
	private boolean mUsingInternalConnection = false;
	
	/**
	 * Taken from the first connection opened and then kept.
	 */
	private PhysicalConnection.DatabaseEngine mDatabaseEngine = PhysicalConnection.DatabaseEngine.UNKNOWN;

	/**
	 * Time of the last creation by any thread, read and written only under mCreationLock.
	 */
	private ZDate mLastCreationDate;
	private String mConnectionString;
	private String mConnectionUser;
	private String mConnectionPassword;
	private PhysicalConnectionFactory mConnectionFactory;
	/**
	 * Copied onto each new connection and, through setServerId, onto idle ones.
	 */
	private long mServerId;

	/**
	 * Static, so one gauge serves all pool instances and each pool overwrites it with its own
	 * allocated count.
	 */
	private static MonitoredIntegerVariable smNumberOfAllocConnectionMonitor = new MonitoredIntegerVariable(
			"PhysicalConnectionsAllocated", "");
	
	private class ConnectionList extends LinkedList<PhysicalConnection> {
		private static final long serialVersionUID = -9105932926956802801L;
	}

	public static class MyLogger extends ZLogger.DomainLogger {
		private MyLogger() {
			super("ZQL.PhysicalConnectionPool");
		}
	}
	
	/**
	 * Clamps the sizes before storing them: the normal size is raised to the minimum, and a
	 * positive maximum not above the normal size becomes normal + 1; min 5, normal 3, max 4 gives
	 * normal 5 and max 6. A maximum of 0 or less means no maximum. Then it creates the internal
	 * connection and fills the pool with idle connections up to the minimum.
	 */
	public PhysicalConnectionPool(String connectionString, String connectionUser, String connectionPassword, int minPoolSize, int normalPoolSize, int maxPoolSize, int timeoutBeforeCreate, PhysicalConnectionFactory factory) {
	    for (int i = 0; i < THREAD_N_SLOT; i++) {
	        mSlotData[i] = new ThreadSlotData();
	    }
	    mMinPoolSize = minPoolSize;
		if (normalPoolSize < mMinPoolSize) {
            normalPoolSize = mMinPoolSize;
        }
        if (maxPoolSize > 0 && maxPoolSize <= normalPoolSize) {
            maxPoolSize = (normalPoolSize + 1);
        }
		mMaxPoolSize = maxPoolSize;
		initPool(connectionString, connectionUser, connectionPassword, normalPoolSize, timeoutBeforeCreate, factory);
		try {
			// A failure is only logged; mInternalConnection stays null and getConnection(true)
			// creates it when it is first needed.
			mInternalConnection = createNewConnection();
		} catch (Exception e) {
		    smLogger.error("PhysicalConnectionPool", "Exception %s while creating internal connection", e.getMessage());
		}
		
		System.out.println("START init DB pool: " + mMinPoolSize);
		
		// Counts only pool connections, not the internal one; a failed creation is logged and the
		// loop tries again until the minimum is reached.
		while (mAllocatedConnections.size() < mMinPoolSize) {
			try {
			    createNewPoolConnection(false);
            } catch (Exception e) {
                smLogger.error("PhysicalConnectionPool", "Exception %s", e.getMessage());
                // It should also abort the function, or at least warn about not initializing the pool
            }
		}
		
		System.out.println("END init DB pool");
	}

	/**
	 * No minimum, so nothing beyond the internal connection is opened up front.
	 */
	public PhysicalConnectionPool(String connectionString, String connectionUser, String connectionPassword, int normalPoolSize, int maxPoolSize, int timeoutBeforeCreate, PhysicalConnectionFactory factory) {
		this(connectionString, connectionUser, connectionPassword, 0, normalPoolSize, maxPoolSize, timeoutBeforeCreate, factory);
	}
	
	public PhysicalConnectionPool(String connectionString, String connectionUser, String connectionPassword, int normalPoolSize, int timeoutBeforeCreate, PhysicalConnectionFactory factory) {
		// Uses 20000 as the maximum pool size.
		this(connectionString, connectionUser, connectionPassword, 0, normalPoolSize, 20000, timeoutBeforeCreate, factory);
	}
	
	/**
	 * Reads this thread's copy of the allocated count under that slot's own lock rather than
	 * mObjectLock, so the value is whatever updateNAllocatedConnections last wrote.
	 */
	public int getPoolSize() {
	    final int index = (int) (Thread.currentThread().getId() % THREAD_N_SLOT);
	    try (QuickLock l = mSlotData[index].mLock.lock()) {
	        return mSlotData[index].mNumberOfAllocatedConnections;
	    }
	}
	
	/**
	 * Percentage of the maximum pool size in use, rounded up and capped at 100; with no maximum
	 * the load is 0.
	 */
	public int getPoolLoad() {
        if (mMaxPoolSize <= 0) {
            return 0;
        }
        
        final int index = (int) (Thread.currentThread().getId() % THREAD_N_SLOT);
        try (QuickLock l = mSlotData[index].mLock.lock()) {
            // Adding mMaxPoolSize - 1 rounds up: 1 used of a maximum of 3 gives (100 + 2) / 3 =
            // 34.
            int ret = (mSlotData[index].mNumberOfUsedConnections * 100 + mMaxPoolSize - 1) / mMaxPoolSize;
            if (ret > 100) {
                ret = 100;
            }
            
            return ret;
        }
    }

	/**
	 * Writes the same counts into every slot, taking each slot lock in turn, so readers on any
	 * thread see them; callers pass sizes captured under mObjectLock and mostly call this after
	 * releasing it.
	 */
	private void updateNAllocatedConnections(int allocated, int used) {
		for (int i = 0; i < THREAD_N_SLOT; i++) {
			try (QuickLock l = mSlotData[i].mLock.lock()) {
				mSlotData[i].mNumberOfAllocatedConnections = allocated;
				mSlotData[i].mNumberOfUsedConnections = used;
			}
		}
	}
	
	/**
	 * Reads the set sizes directly; the callers here hold mObjectLock when calling it, so the two
	 * sizes are consistent.
	 */
	private void updateNAllocatedConnections() {
		updateNAllocatedConnections(mAllocatedConnections.size(), mUsedConnections.size());
	}

	/**
	 * Runs once: the CHECK on mNormalPoolSize < 0 rejects a second initialization. A null factory
	 * falls back to ZQLStandardConnectionFactory.
	 */
	private void initPool(String connectionString, String connectionUser, String connectionPassword, int normalPoolSize, int timeoutBeforeCreate, PhysicalConnectionFactory connectionFactory) {
	    try (FunctionContext ctx = new FunctionContext(ZLogger.FUNCTIONAL, FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND)) {
	        try (ZLocker l = new ZLocker(mObjectLock)) {
		        ZDek.CHECK(mNormalPoolSize < 0);
		        ZDek.CHECK(normalPoolSize >= 0);
		        ZDek.CHECK(timeoutBeforeCreate > 0);
		        mNormalPoolSize = normalPoolSize;
		        mTimeoutBeforeCreate = timeoutBeforeCreate;
		        mConnectionString = connectionString;
		        mConnectionUser = connectionUser;
		        mConnectionPassword = connectionPassword;
		        if (connectionFactory == null) mConnectionFactory = new ZQLStandardConnectionFactory();
		        else mConnectionFactory = connectionFactory;
	        }
	    }
	}

	/**
	 * Closes idle connections and the internal one unless it is lent, then forgets all tracking.
	 * Connections still in use are not closed here, but since they are no longer in the allocated
	 * set, releaseConnection closes them when they come back. Setting mNormalPoolSize to -1 marks
	 * the pool uninitialized again.
	 */
	public void close() {
	    try (FunctionContext ctx = new FunctionContext(ZLogger.FUNCTIONAL, FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND)) {
	        try (ZLocker l = new ZLocker(mObjectLock)) {
		        ZDek.CHECK(mNormalPoolSize >= 0);
		        for (PhysicalConnection c : mAvailableConnections) {
		            c.close();
		        }
		        mAvailableConnections.clear();
		        if (mInternalConnection != null && !mUsingInternalConnection) mInternalConnection.close();
		        mInternalConnection = null;
		        mUsingInternalConnection = false;
		        mAllocatedConnections.clear();
		        mUsedConnections.clear();
                updateNAllocatedConnections();
		        mNormalPoolSize = -1;
		        smNumberOfAllocConnectionMonitor.setValue(mAllocatedConnections.size(), "Close pool");
	        }
	    }
	}

	public PhysicalConnection getConnection() throws Exception {
		return getConnection(false);
	}
	
	/**
	 * System callers may receive the internal connection when the pool is at its normal size and
	 * nothing is idle.
	 */
	public PhysicalConnection getSystemConnection() throws Exception {
		return getConnection(true);
	}

	/**
	 * Returns a connection: the internal one is just marked free, one not in the allocated set
	 * (withdrawn, or left over after close) is closed, and a pool one is kept idle while fewer
	 * than the normal size are idle, otherwise dropped from the pool and closed. Closing happens
	 * after the lock is released.
	 */
	public void releaseConnection(PhysicalConnection connection) throws Exception {
		if (connection.connectionCanBeReleased() == false) return;

		boolean closeConnection = false;
		int numberOfAllocatedConnections = 0;
		int numberOfUsedConnections = 0;

		try (ZLocker l = new ZLocker(mObjectLock)) {
		    // Take care e rilasciare la tua connessione interna
            int normalPoolSize = mNormalPoolSize;
            // A normal size below 1, meaning 0 for no limit or -1 after close, keeps up to 10 idle
            // connections.
            if (normalPoolSize < 1) normalPoolSize = 10;
            if (connection == mInternalConnection) {
                mUsingInternalConnection = false;
            } else if (!mAllocatedConnections.contains(connection)) {
                closeConnection = true;
            } else if (mAvailableConnections.size() < normalPoolSize){
                mAvailableConnections.addLast(connection);
            } else {
                closeConnection = true;
                mAllocatedConnections.remove(connection);
            }
            // Has no effect for the internal connection, which is never in the used set.
            mUsedConnections.remove(connection);
            numberOfAllocatedConnections = mAllocatedConnections.size();
            numberOfUsedConnections = mUsedConnections.size();
            // Wakes a waiter in getConnection, which then re-checks the idle list from the top.
            mConnectionAvailableCondition.signal();
		}
		
		updateNAllocatedConnections(numberOfAllocatedConnections, numberOfUsedConnections);
		
		if (closeConnection) {
	        connection.close();
		}
	}

	/**
	 * Takes a failed connection out of the pool. For the internal connection a replacement is
	 * created at once under the lock, and a failure leaves it null for getConnection to recreate.
	 * A connection flagged mConnectionIsCorrupted is parked in mCorruptedConnections and not
	 * closed; any other is closed after the lock is released.
	 */
	public void withdrawBadConnection(PhysicalConnection connection) {
		try (FunctionContext ctx = new FunctionContext(FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND)) {
			boolean closeConnection = false;
			int numberOfAllocatedConnections = 0;
			int numberOfUsedConnections = 0;
			
			try (ZLocker l = new ZLocker(mObjectLock)) {
		        boolean internalConnection = false;
		        if (connection == mInternalConnection) {
		            mUsingInternalConnection = false;
		            mInternalConnection = null;
		            internalConnection = true;
		            try {
		                mInternalConnection = createNewConnection();
		            } catch (Exception e) {
		                smLogger.error("PhysicalConnectionPool", "Exception %s", e.getMessage());
		            }
		        }
		        
		        boolean corrupted = connection.mConnectionIsCorrupted;
		        if (corrupted) mCorruptedConnections.addFirst(connection);
		        else closeConnection = true;
		        
		        // The internal connection was never in the allocated or used sets.
		        if (!internalConnection) {
		            mAllocatedConnections.remove(connection);
		            mUsedConnections.remove(connection);
		        }
		        
		        smNumberOfAllocConnectionMonitor.setValue(mAllocatedConnections.size(), "withdrawBadConnection");
		        
		        smLogger.error("", "withdrawBadConnection %s : %X", corrupted ? "CORRUPTED" : "RELEASED", connection.hashCode());
		        
		        numberOfAllocatedConnections = mAllocatedConnections.size();
                numberOfUsedConnections = mUsedConnections.size();
			}

			updateNAllocatedConnections(numberOfAllocatedConnections, numberOfUsedConnections);
				
			if (closeConnection)
                connection.close();
		}
	}
	
	public PhysicalConnection.DatabaseEngine getDatabaseEngine() {
	    return mDatabaseEngine;
	}
	
	// Function to refresh pool
	public void renewPool() throws Exception {
	    try (FunctionContext ctx = new FunctionContext(ZLogger.INFO, FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.INHERITED)) {
    		// Connections whose mCreationDate is before this moment count as old and are replaced
    		// below; those created during the call are left alone.
    		long timeStamp = System.currentTimeMillis();
    		int newConnections = 0, reusedConnections = 0, totalRemoved = 0;
    		
    		// Maximum number of connection kept open
    		int desiredConnectionNumber = -1;
    		
    		// First step: add idle connections until the allocated count reaches the desired
    		// count; creation happens outside the lock, and a PoolSizeLimitReachedException ends
    		// the renewal.
    		for (;;) {
    		    try (ZLocker l = new ZLocker(mObjectLock)) {
    				// Initialize here maximum number of connections open
    			    if (desiredConnectionNumber < 0) {
    		            // Computed once, from the peak usage since the last renewal plus 2, capped
    		            // at the normal size when one is set: peak 3 with normal 4 gives 4.
    		            desiredConnectionNumber = mMaxUsedConnectionSinceLastRenew + NUMBER_OF_EXTRA_CONNECTIONS;
    		            if (mNormalPoolSize > 0 && desiredConnectionNumber > mNormalPoolSize) desiredConnectionNumber = mNormalPoolSize;
    			    }
    				
    				if (mAllocatedConnections.size() >= desiredConnectionNumber) break;
    		    }

    			createNewPoolConnection(false);
    			++newConnections;
    		}

	        int numberOfNewConnectionsToCreate = 0;
    		// Second step, limited to 10 s: take idle connections from the front; an old one is
    		// removed from the pool, disconnected and either replaced or dropped. A connection at
    		// the front created after timeStamp is put back and ends the step.
    		while (System.currentTimeMillis() - timeStamp < MAX_RENEWAL_TIME_MS) {
		        PhysicalConnection connectionToDelete = null;
                try (ZLocker b = new ZLocker(mObjectLock)) {
                    if (mAvailableConnections.isEmpty()) {
                        // With no idle connection left, one new connection is still added if the
                        // pool is below its normal size; it is created after the loop.
                        if (mAllocatedConnections.size() < mNormalPoolSize) {
                            numberOfNewConnectionsToCreate = 1;
                        }
                        break;
                    }
                    
                    PhysicalConnection connection = mAvailableConnections.removeFirst();
                    
                    if (connection.mCreationDate < timeStamp) {
                        // Checked before the removal: with a desired count of 4 and 4 allocated,
                        // the old one is replaced; with 6 allocated it is dropped, shrinking the
                        // pool toward the desired count.
                        if (mAllocatedConnections.size() <= desiredConnectionNumber) ++numberOfNewConnectionsToCreate;
                        mAllocatedConnections.remove(connection);
                        updateNAllocatedConnections();
                        connectionToDelete = connection;
                    } else {
                        mAvailableConnections.addFirst(connection);
                        break;
                    }
                }
                // Disconnected outside the lock; reached only when an old connection was removed,
                // because every other path breaks out first.
                connectionToDelete.disconnect();
    			
    			if (numberOfNewConnectionsToCreate != 0) {
    				createNewPoolConnection(false);
    				++reusedConnections;
    				numberOfNewConnectionsToCreate = 0;
    				continue;
    			}
    			
    			// Counts a connection dropped without replacement.
    			smNumberOfAllocConnectionMonitor.setValue(getPoolSize(), "remove unused");
    			++totalRemoved;
    		}
    		
    		if (numberOfNewConnectionsToCreate != 0) {
    			createNewPoolConnection(false);
    		}
    		
    		int connectionsStillToAdd = 0;
    		try (ZLocker l = new ZLocker(mObjectLock)) {
    	        // Third step: replace the internal connection. A lent one is not disconnected,
    	        // only swapped for a new one; when its holder releases it, releaseConnection no
    	        // longer recognizes it and closes it.
    	        if (mInternalConnection == null || mUsingInternalConnection) {
    	           ++newConnections;
    	        } else {
    	           mInternalConnection.disconnect();
    	           ++reusedConnections;
    	        }
    	        
    	        mInternalConnection = createNewConnection();
    	        mUsingInternalConnection = false;
    	        
    	        // Starts the next peak measurement from the current usage.
    	        mMaxUsedConnectionSinceLastRenew = mUsedConnections.size();
    	        
    	        // Includes the internal connection; Kept is this total minus the created and
    	        // renewed counts.
    	        connectionsStillToAdd = mAllocatedConnections.size() + 1;
    		}
    			
            ctx.setReturnMessage(
                    "Currently Allocated: %d [Created: %d, Renewed: %d, Kept: %d, Removed: %d]",
                    connectionsStillToAdd,
                    newConnections,
                    reusedConnections,
                    connectionsStillToAdd - newConnections - reusedConnections,
                    totalRemoved);
	    }
	}

	/**
	 * A normal size of 0 means no normal limit, so getConnection keeps creating until the maximum;
	 * -1 after close counts as reached.
	 */
	private boolean poolSizeReached() {
		if (mNormalPoolSize != 0 && mAllocatedConnections.size() >= mNormalPoolSize) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Loops under the lock until one outcome applies: take the front idle connection, create one
	 * while below the normal size, lend the internal connection to a system caller, or wait.
	 * System callers wait in 5 s rounds with no deadline; others wait at most mTimeoutBeforeCreate
	 * milliseconds in total and then create a connection beyond the normal size, which throws
	 * PoolSizeLimitReachedException at the maximum.
	 */
	PhysicalConnection getConnection(boolean system) throws Exception {
	    try (FunctionContext ctx = new FunctionContext(ZLogger.FUNCTIONAL, FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND)) {
			PhysicalConnection lConnection = null;
			boolean createConnection = false;
			long maxWaitingTime = 0;
			int numberOfAllocatedConnections = 0;
			int numberOfUsedConnections = 0;
			
			try (ZLocker l = new ZLocker(mObjectLock)) {
				for (;;) {
					if (mAvailableConnections.isEmpty() == false) {
						lConnection = mAvailableConnections.removeFirst();
						mUsedConnections.add(lConnection);
						break;
					} else if (poolSizeReached() == false) {
						createConnection = true;
						break;
					} else if (system == true && mUsingInternalConnection == false) {
	                    // Created while holding mObjectLock, so other pool callers block while it
	                    // opens.
	                    if (mInternalConnection == null) mInternalConnection = createNewConnection();
	                    lConnection = mInternalConnection;
	                    mUsingInternalConnection = true;
	                    break;
	                } else { // Wait for another freed connection
						long timeout = 5000;

						if (system == false) {
							if (maxWaitingTime == 0) {
								// Deadline is set on the first wait only, so repeated wake-ups
								// share one budget.
								maxWaitingTime = System.currentTimeMillis() + mTimeoutBeforeCreate;
							}
							
							timeout = maxWaitingTime - System.currentTimeMillis();
							
							if (timeout <= 0) {
								createConnection = true;
								break;
							}
						}
					
						// Woken by releaseConnection or createNewPoolConnection, after which the
						// loop re-checks from the top.
						mConnectionAvailableCondition.await(timeout);
					}
				}
				
				numberOfAllocatedConnections = mAllocatedConnections.size();
				numberOfUsedConnections = mUsedConnections.size();
			}

			// Creation happens after leaving the lock; the counts captured under the lock are
			// bumped by one to include the new connection.
			if (createConnection == true) {
	            lConnection = createNewPoolConnection(true);
	            ++numberOfAllocatedConnections;
	            ++numberOfUsedConnections;
			}
			
			updateNAllocatedConnections(numberOfAllocatedConnections, numberOfUsedConnections);
			
			// Records the peak that renewPool uses to size the pool.
			if (numberOfUsedConnections > mMaxUsedConnectionSinceLastRenew) {
				mMaxUsedConnectionSinceLastRenew = numberOfUsedConnections;
			}
			
			ctx.setReturnMessage("%s - Allocated=%d, Used=%d", lConnection.mSelfIdentifier, numberOfAllocatedConnections, numberOfUsedConnections);

			return lConnection;
		}
	}

	/**
	 * Waits until at least 100 ms have passed since the last creation by any thread, polling every
	 * 50 ms, then takes a connection from the factory, links it to this pool and server id, and
	 * opens it.
	 */
	private PhysicalConnection createNewConnection() throws Exception {
	    try (FunctionContext ctx = new FunctionContext(FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND)) {
            for (;;) {
                // Connections are created at least 100 ms apart from each other
                ZDate currentDate = ZDate.now();
                boolean create = false;

                try (QuickLock m = mCreationLock.lock()) {
                    // Checks and stamps the time in one step under mCreationLock, so two threads
                    // cannot both pass within the same 100 ms.
                    if (mLastCreationDate == null || (currentDate.getElapsedMilliseconds(mLastCreationDate) >= 100)) {
                        mLastCreationDate = currentDate;
                        create = true;
                    }
                }

                if (create == true) {
                    break;
                } else {
                    Thread.sleep(50);
                }
            }
            
            PhysicalConnection newConn = mConnectionFactory.getConnection();
            newConn.mServerId = mServerId;
            newConn.mDatabasePool = this;
            newConn.open(mConnectionString, mConnectionUser, mConnectionPassword);
            if (mDatabaseEngine == PhysicalConnection.DatabaseEngine.UNKNOWN)
                mDatabaseEngine = newConn.getDatabaseType();
            return newConn;
        }
	}

	/**
	 * Adds one connection to the pool, either handed out when used is true or idle. The maximum is
	 * checked before the slow creation and again under the lock afterwards; if the second check
	 * fails, the new connection is closed and PoolSizeLimitReachedException is thrown.
	 */
	private PhysicalConnection createNewPoolConnection(boolean used) throws Exception {
	    int poolSize = 0;
        try (ZLocker l = new ZLocker(mObjectLock)) {
            poolSize = mAllocatedConnections.size();
        }
        
	    try (FunctionContext ctx = new FunctionContext(ZLogger.FUNCTIONAL, FunctionContext.Layer.SYSTEM, FunctionContext.TimeScale.MILLISECOND, "pool size: %d", poolSize)) {
            PhysicalConnection ret;
	        
	        if (mMaxPoolSize > 0 && poolSize >= mMaxPoolSize) {
                throw new PoolSizeLimitReachedException();
	        }
	        
	        // The following instruction may be slow, then I won't do it with the lock
	        ret = createNewConnection();
	        
	        int dimTmp;
	        int dimUsedTmp;
	        try (ZLocker l = new ZLocker(mObjectLock)) {
	            // Other threads may have filled the pool in the meantime
	            if (mMaxPoolSize > 0 && mAllocatedConnections.size() >= mMaxPoolSize) {
	                ret.close();
	                throw new PoolSizeLimitReachedException();
	            }
	            
	            mAllocatedConnections.add(ret);
	            if (used) mUsedConnections.add(ret);
	            else mAvailableConnections.addLast(ret);
	            
	            smNumberOfAllocConnectionMonitor.setValue(mAllocatedConnections.size(), "allocate");
	            dimTmp = mAllocatedConnections.size();
	            dimUsedTmp = mUsedConnections.size();
	        }
	        updateNAllocatedConnections(dimTmp, dimUsedTmp);
	        
	        // Only an idle addition can satisfy a waiting getConnection.
	        if (!used) mConnectionAvailableCondition.signal();
	        
	        return ret;
	    }
	}

	/**
	 * Updates only idle connections; ones in use keep their old id, and later ones get it in
	 * createNewConnection.
	 */
	public void setServerId(long id) {
        mServerId = id;
        for (PhysicalConnection c : mAvailableConnections) {
            c.mServerId = id;
        }
	}
	
	/**
	 * Thrown by createNewPoolConnection when the allocated count has reached a positive maximum.
	 */
	public static class PoolSizeLimitReachedException extends ZException
    {
        private static final long serialVersionUID = -1484291981454342928L;

        @Override public String getLocalizedMessage() { return "PoolSizeLimitReachedException"; }
    }
}
