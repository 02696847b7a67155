package gallenex.zdek.zql;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Abstract parent class for database connections such as DirectConnection.
 */
public abstract class DatabaseConnection
{

	/**
	 * Provides DatabaseConnection interface to objects that require one for an operation.
	 */
	public interface Provider
	{
		/**
		 * Provides a DatabaseConnection object for an operation. Only methods from the interface DatabaseConnection should be invoked.
		 * @return
		 */
		DatabaseConnection getDatabaseConnection();
	}

	/**
	 * Opens a transaction and returns its id. Pass the id to commitTrans or rollbackTrans to end
	 * it, and to keepTransactionAlive to reset its timeout. In DirectConnection, a pooled
	 * connection stays held from this call until the transaction ends.
	 */
	public abstract int beginTrans() throws Exception;


	/**
	 * Commit the transaction opened with beginTrans
	 */
	public abstract void commitTrans(int transactionId) throws Exception;


	/**
	 * Rollback transaction opened with beginTrans()
	 */
	public abstract void rollbackTrans(int transactionId) throws Exception;


	/**
	 * Reset the time out timer for the given transaction.
	 */
	public abstract void keepTransactionAlive(int transactionId) throws Exception;


	/**
	 * Insert to a table.
	 * @param sqlInsert
	 * @return
	 * @throws Exception
	 */
	public abstract long insert(String sqlInsert) throws Exception;


	/**
	 * Update to a table.
	 * @param update
	 * @throws Exception
	 */
	public abstract void update(String update) throws Exception;


	/**
	 * Delete from a table.
	 * @param delete
	 * @throws Exception
	 */
	public abstract void delete(String delete) throws Exception;


	/**
	 * Execute an operation.
	 * @param ZQL
	 * @throws Exception
	 */
	public abstract void execute(String ZQL, HashMap<String, String> factorOptions) throws Exception;


	/**
	 * Execute an operation.
	 * @param ZQL
	 * @throws Exception
	 */
	public abstract void execute(String ZQL, HashMap<String,String> sessionOptions, LinkedList<LogicalConnection.TimeStampUpdate> timeStampUpdates) throws Exception;


	/**
	 * Execute an operation directly with SQL.
	 * @param sql
	 * @throws Exception
	 */
	public abstract void executeDirect(String sql, HashMap<String,String> sessionOptions, LinkedList<LogicalConnection.TimeStampUpdate> timeStampUpdates) throws Exception;


	/**
	 * Execute a statement with raw SQL and parameters.
	 * 
	 * @param sql SQL statement
	 * @param params parameter values with indices of parameters to be set within SQL statement
	 * @return parameters with updated values (if provided)
	 * @throws Exception
	 */
	public abstract LinkedList<PhysicalConnection.StatementParameterData> executeDirect(String sql, LinkedList<PhysicalConnection.StatementParameterData> params)
		throws PhysicalConnection.PhysicalConnectionException, SQLException;


	/**
	 * Execute a select.
	 * @param selectQuery
	 * @return
	 * @throws Exception
	 */
	public abstract Selector select(String selectQuery) throws Exception;


	/**
	 * Execute a select with transaction waiting option.
	 * 
	 * @param selectQuery a select query
	 * @param transactionWaitTimeout maximum time to wait for transaction
	 * @return
	 * @throws Exception
	 */
	public abstract Selector select(String selectQuery, int transactionWaitTimeout) throws Exception;


	/**
	 * Execute a multiple selects and let the reader cycle through them.
	 * @param selectQueries
	 * @return
	 * @throws Exception
	 */
	public abstract Selector select(Collection<String> selectQueries) throws Exception;


	/**
	 * Execute a multiple selects and let the reader cycle through them, with transaction waiting option.
	 * 
	 * @param selectQueries selecet queries
	 * @param transactionWaitTimeout maximum time to wait for transaction
	 * @return
	 * @throws Exception
	 */
	public abstract Selector select(Collection<String> selectQueries, int transactionWaitTimeout) throws Exception;


	/**
	 * Get next value from database sequence.
	 * @param sequenceName name of sequence to fetch the next value from
	 * @return next value within the sequence
	 * @throws Exception
	 */
	public abstract long getNextSequenceValue(String sequenceName) throws Exception;


	/**
	 * Counterpart of getNextSequenceValue for the named sequence. Implementations without sequence
	 * support, such as DirectConnection, throw.
	 */
	public abstract long resetSequenceValue(String sequenceName) throws Exception;
}
