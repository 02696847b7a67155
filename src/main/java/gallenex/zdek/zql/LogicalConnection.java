/*
 * Runs ZQL statements for one DatabaseSession over a PhysicalConnection borrowed from a pool, and
 * adds row-level access keys, encrypted columns, user and time stamps, row versions, checksums,
 * audit events and change notifications around plain SQL. Writes go from the public
 * insert/update/delete/execute methods through the parser to execute(NodeList), where
 * prepareInsert, prepareUpdate and prepareDelete queue Instruction objects in a BatchEnvironment,
 * and executeInstructions later sends them as one batch. Reads go through getSelectData, which
 * appends access-key columns, and then MySelector, which filters and decrypts rows. The physical
 * connection is reference-counted by lock/unlock, so every statement method must run while the
 * count is above zero. Notifications and audit events queued during a transaction are released
 * only by commitTrans and dropped by rollbackTrans.
 */
package gallenex.zdek.zql;

import java.io.BufferedReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;

import gallenex.zdek.FunctionContext.TimeScale;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZLogger.DomainLogger;
import gallenex.zdek.ZTechnicalMessage;
import gallenex.zdek.ZUtil;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.util.AuditLog;
import gallenex.zdek.util.AuditLog.AuditLogger;
import gallenex.zdek.util.AuditLog.AuditType;
import gallenex.zdek.util.Encryptor;
import gallenex.zdek.zql.DatabaseSession.AccessType;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Sequence;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.PhysicalConnection.IterableSequenceData;
import gallenex.zdek.zql.PhysicalConnection.PhysicalConnectionException;
import gallenex.zdek.zql.PhysicalConnection.StatementParameterData;
import gallenex.zdek.zql.QueryStructure.QueryTable;
import gallenex.zdek.zql.ZqlParser.AST.ColRef;
import gallenex.zdek.zql.ZqlParser.AST.Delete;
import gallenex.zdek.zql.ZqlParser.AST.Insert;
import gallenex.zdek.zql.ZqlParser.AST.Literal;
import gallenex.zdek.zql.ZqlParser.AST.LiteralType;
import gallenex.zdek.zql.ZqlParser.AST.Node;
import gallenex.zdek.zql.ZqlParser.AST.NodeList;
import gallenex.zdek.zql.ZqlParser.AST.Operator;
import gallenex.zdek.zql.ZqlParser.AST.TableRef;
import gallenex.zdek.zql.ZqlParser.AST.Update;
import gallenex.zdek.zql.ZqlParser.AST.Variable;

public class LogicalConnection extends DatabaseConnection
{
	/**
	 * Shared by every instance and by MySelector, which uses it for a fine-grained trace on each
	 * fetch.
	 */
	static DomainLogger smLogger = new MyLogger();
	
	// Synchro
	private ZLock mObjectLock = new ZLock("LogicalConnectionObject", TimeScale.SECOND);

	// Connection
	private DatabaseSession mSession;
	/**
	 * Supplies the physical connection taken by lock() and the database engine handed to every
	 * ZqlParser built here.
	 */
	private PhysicalConnectionPool mConnectionPool;
	/**
	 * Non-null only while mConnectionLockCount is above zero. Most statement helpers read it
	 * directly, so they must run inside a Transaction, a Locker, a MySelector or a
	 * beginTrans/commitTrans pair, or they hit a null connection.
	 */
	private PhysicalConnection mConnection = null; // Used to connect to the database
	/**
	 * Reference count that lets nested users share one physical connection. For example,
	 * beginTrans makes it 1, a Locker in prepareAllInserts makes it 2 and then 1 again, and
	 * commitTrans brings it to 0, which returns the connection to the pool.
	 */
	private int mConnectionLockCount = 0;
	/**
	 * When true, lock() asks the pool for its system connection instead of an ordinary one.
	 */
	private boolean mUseSystemConnection = false;
	private int mTransactionCounter = 0;
	/**
	 * Change notifications gathered while a transaction runs. The list is null until the first one
	 * is added, handed to the session by the outermost commit, and cleared by rollback.
	 */
	private LinkedList<SqlNotification> mNotifications;
	/**
	 * Audit events buffered until commit. commitTrans overwrites their time with the commit time
	 * before logging them, and rollback clears them.
	 */
	private LinkedList<AuditLog.AuditEvent> mAuditEvents;
	
	// Parsing SQL
	private ZqlParser.AST mAST;

	// |||||||||||||||||||||||||||||||||| Private top-level methods ||||||||||||||||||||||||||||||||||

	private void triggerTransactionNotifications(ZDate commitTime) throws Exception
	{
		// The list is detached and set to null under the object lock, so notifications added
		// afterwards start a fresh list. session.notify is then called after the lock is released.
		LinkedList<SqlNotification> notifications;
		DatabaseSession session;
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			// With nothing queued, the method returns without calling the session at all.
			if (ZUtil.isVoid(mNotifications))
				return;
			notifications = mNotifications;
			session = mSession;
			mNotifications = null;
		}

		// The session receives this connection, the commit time and every change made in the
		// transaction in one call. An exception here makes commitTrans roll back.
		session.notify(this, commitTime, notifications);
	}
	
	private void addNotificationToTransaction(SqlNotification notif)
	{
		assert(mTransactionCounter > 0);
		// The list is created lazily, so a transaction without writes keeps mNotifications null
		// and triggerTransactionNotifications returns early.
		if (mNotifications == null)
			mNotifications = new LinkedList<>();
		mNotifications.add(notif);
	}

	// |||||||||||||||||||||||||||||||||| Ctors and initialization ||||||||||||||||||||||||||||||||||

	public LogicalConnection(DatabaseSession session, PhysicalConnectionPool pool) 
	{
		// Ordinary connections are the default, and only the three-argument form can request the
		// system connection.
		this(session, pool, false);
	}

	public LogicalConnection(DatabaseSession session, PhysicalConnectionPool pool, boolean useSystemConnection)
	{
		mSession = session;
		mConnectionPool = pool;
		mUseSystemConnection = useSystemConnection;
		// Used only as a factory for the ColRef, Literal and Operator nodes this class adds to
		// parsed statements, such as stamps, version dates, primary keys and rewritten WHERE
		// clauses.
		mAST = new ZqlParser.AST(null, mConnectionPool.getDatabaseEngine());
	}

	// |||||||||||||||||||||||||||||||||| Connection pool management ||||||||||||||||||||||||||||||||||

	private void lock() throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			// Only the first holder borrows a connection. Later nested calls reuse mConnection and
			// just raise the count.
			if (mConnectionLockCount == 0)
				mConnection = mUseSystemConnection ? mConnectionPool.getSystemConnection() : mConnectionPool.getConnection();
			++mConnectionLockCount;
		}
	}

	protected void unlock() throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			// Fails on an unlock without a matching lock, rather than letting the count go
			// negative and releasing a connection twice.
			ZDek.CHECK(mConnectionLockCount > 0);
			if (--mConnectionLockCount == 0)
			{
				// The connection goes back to the pool only when the last holder leaves, and
				// mConnection is nulled so stale use fails fast.
				mConnectionPool.releaseConnection(mConnection);
				mConnection = null;
			}
		}
	}

	/**
	 * Used by commitTrans to assert that beginTrans acquired the connection.
	 */
	protected boolean isLocked()
	{
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			return mConnectionLockCount > 0;
		}
	}

	/**
	 * Returns null whenever no lock is held, so callers such as encryptDb call lock() before using
	 * the result.
	 */
	public PhysicalConnection getPhysicalConnection()
	{
		return mConnection;
	}

	// |||||||||||||||||||||||||||||||||| Parsed SQL ||||||||||||||||||||||||||||||||||

	/**
	 * Check wether the operation is an aggregator.
	 * @return Whether the operation is an aggregator.
	 */
	private static boolean isAggregatorOperation(ZqlParser.AST.Node node)
	{
		// Only operator nodes can be aggregators. A column such as COUNT(*) makes getSelectData
		// skip access-key filtering, because an aggregated row no longer maps to a single primary
		// key.
		if (node.getNodeType() != ZqlParser.AST.Node.Type.OPERATOR)
			return false;
		return ((ZqlParser.AST.Operator) node).mIsAggregator;
	}

	// |||||||||||||||||||||||||||||||||| AccessKey management ||||||||||||||||||||||||||||||||||

	private static final long hashAccessKey(Model.Table table, long pkId)
	{
		// Binds an access key to its table and row. For example, a table-name hash of 100 and pkId
		// 7 give (700 + 21) % 991 = 721, so the value fits the three digits that encryptAccessKey
		// formats with %03d.
		return (table.getName().hashCode() * 7 + pkId * 3) % 991L;
	}

	private final static String encryptAccessKey(String accessKey, Table table, long pkId) throws Exception 
	{
		// The plain text is a time-derived number, the three-digit hash, a colon and the key, for
		// example 1234 and 42 give "1234042:abc". decryptAccessKey checks the hash digits, so a
		// ciphertext copied to another row or table decrypts to an empty key.
		long hashResult = hashAccessKey(table, pkId);

		// With a null pin, the key comes from configuration on the first use in the process and is
		// cached afterwards.
		initEncryptionKey(null);
		Encryptor encryptor = new Encryptor(ENCRYPTION_KEY);
		return encryptor.encryptToString(String.format("%04d%03d:%s", System.currentTimeMillis() & 0xFFFF, hashResult, accessKey));
	}

	/**
	 * 
	 * @param accessKey
	 *            The encrypted accessKey to decrypt
	 * @param table
	 *            The table in which this access Key is stored. If null, function will return null.
	 * @param pkId
	 *            The id of the row containing this accessKey
	 * @return
	 *            Can be null, empty or the decrypted accessKey.
	 *            Is null if table is null
	 *            Is empty if the accessKey is empty, if the decrypted text is too short or if the stored hash does not correspond to the hash of the table.name and the pkId
	 */
	private final static String decryptAccessKey(String accessKey, Table table, long pkId) throws Exception
	{
		// An empty stored key is returned as empty without decrypting. fetchNextRow treats an
		// empty key as a refused read.
		if (accessKey.isEmpty())
		{
			return "";
		}

		initEncryptionKey(null);
		Encryptor encryptor = new Encryptor(ENCRYPTION_KEY);
		String unencryptedAccessKey = encryptor.decrypt(accessKey);

		// The text is decrypted before the table check, so a bad ciphertext throws even when table
		// is null. A null result is treated by fetchNextRow as no restriction.
		if (table == null)
		{
			return null;
		}
		else if (unencryptedAccessKey.length() < 8) // 4 chars for time + 3 digits for hash + separator
		{
			// Too short to hold the prefix and separator, so the key is treated as invalid, and an
			// empty result denies access.
			return "";
		}
		else
		{
			// check hash
			if (hashAccessKey(table, pkId) != Character.getNumericValue(unencryptedAccessKey.charAt(4)) * 100 + Character.getNumericValue(unencryptedAccessKey.charAt(5)) * 10 + Character.getNumericValue(unencryptedAccessKey.charAt(6)))
				return "";
			// Skips the eight prefix characters, so "1234042:abc" yields "abc".
			return unencryptedAccessKey.substring(8); // We remove the time and the hash
		}
	}

	// |||||||||||||||||||||||||||||||||| Reading ||||||||||||||||||||||||||||||||||

	private SelectData getSelectData(ZqlParser.AST.Select select) throws SyntaxException
	{
		// Runs under the object lock and mutates the given Select by appending columns. The same
		// Select object should therefore not be turned into SelectData twice.
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			SelectData selectData = new SelectData();
			// QueryStructure is built before any columns are appended, so its column array
			// describes only the caller's columns, which MySelector indexes up to
			// mInitialColumnCount.
			selectData.mStructure = new QueryStructure(select);
			
			// Captured before access-key columns are added. MySelector returns only these leading
			// columns and reads the appended pairs from this index onward.
			selectData.mInitialColumnCount = select.mColumns.size();

			// add access key columns if needed
			boolean needAccessKeys = select.mGroup == null && !mSession.isSuperUser();
			if (needAccessKeys)
			{
				// Check if contains aggregator
				for (ZqlParser.AST.Node node : select.mColumns)
				{
					if (isAggregatorOperation(node))
					{
						needAccessKeys = false;
						break;
					}
				}
			}
			if (needAccessKeys)
			{
				// Each table with an access key gets two columns appended, the key and the row id,
				// qualified by the alias when one is used. The pairs follow the order of
				// mTablesWithAccessKey, which fetchNextRow walks in step.
				for (ZqlParser.AST.Node node : select.mTableList)
				{
					assert(node.getNodeType() == ZqlParser.AST.Node.Type.TABLE_REF);
					ZqlParser.AST.TableRef tableRef = (ZqlParser.AST.TableRef) node;
					assert(tableRef.mTable != null);
					if (tableRef.mTable.mHasAccessKey)
					{
						String tableName = tableRef.mTableName;
						if (tableRef.mAlias != null)
							tableName = tableRef.mAlias;
						ZqlParser.AST.ColRef colRef = mAST.new ColRef(tableRef.mTable.getAKColumn());
						colRef.mTableName = tableName;
						select.mColumns.addLast(colRef);
						colRef = mAST.new ColRef(tableRef.mTable.getAKIdColumn());
						colRef.mTableName = tableName;
						select.mColumns.addLast(colRef);
						
						selectData.mTablesWithAccessKey.addLast(tableRef);
					}
				}
			}

			// The SQL is rendered after the columns are appended, so the extra pairs appear in the
			// query sent to the database.
			selectData.mQuery = select.getInDBDialect();
			return selectData;
		}
	}

	/**
	 * Per-call state of one execute(NodeList). mInstructions holds every pending write in order,
	 * mInserts holds the inserts still waiting for an id, mAccessToCheck holds updates and deletes
	 * whose row key must be checked, and mTablesToVersion holds the rows to copy into version
	 * tables.
	 */
	private static class BatchEnvironment
	{
		HashMap<String, String> mVariables;
		boolean mIsDirectToDatabase;
		LinkedList<TimeStampUpdate> mTimeStampUpdates;
		LinkedList<Instruction> mInstructions = new LinkedList<>();
		LinkedList<Instruction> mInserts = new LinkedList<>();
		LinkedList<Instruction> mAccessToCheck = new LinkedList<>();
		HashMap<String, TableAndRows> mTablesToVersion = null;
		long mLastInsertId = 0;
		
		BatchEnvironment(boolean directToDatabase, HashMap<String, String> variables, LinkedList<TimeStampUpdate> timeStampUpdates)
		{
			mIsDirectToDatabase = directToDatabase;
			mVariables = variables;
			mTimeStampUpdates = timeStampUpdates;
		}
		
		/**
		 * Called after a batch has been sent, so the next batch starts with no instructions, no
		 * pending inserts and no version rows.
		 */
		void reset()
		{
			mInstructions = new LinkedList<>();
			mInserts = new LinkedList<>();
			mTablesToVersion = null;
		}
		
		/**
		 * The map is created on the first call, so mTablesToVersion stays null when nothing is
		 * versioned, and saveVersions returns at once.
		 */
		void addRowVersionToSave(Table table, long pkId)
		{
			mTablesToVersion = addRow(mTablesToVersion, table, pkId);
		}
		
	}
	
	/**
	 * Runs a list of nodes inside one Transaction. Writes are queued and flushed in batches, any
	 * SET or nested SCRIPT flushes first, and tr.commit is reached only after the final flush. It
	 * returns the last id allocated to an insert, or 0 if there was none.
	 */
	private long execute(NodeList nodes, HashMap<String, String> variables, boolean directToDatabase, LinkedList<TimeStampUpdate> timeStampUpdates) throws Exception
	{
		BatchEnvironment environment = new BatchEnvironment(directToDatabase, variables, timeStampUpdates);
		// Every statement of the list, including nested scripts, runs under this transaction
		// object, which also supplies the id used for keep-alive calls.
		try (Transaction tr = new Transaction(this))
		{
			int instructionsSinceKeepAlive = 0;
			for (ZqlParser.AST.Node node : nodes)
			{
				Node.Type type = node.getNodeType();

				switch (type)
				{
					// Pending writes are flushed first, so the SET query sees the effect of
					// statements that come before it.
					case SET: {
						// Execute instructions for the previous queries (if any)
						executeInstructions(environment);
						// Set a variable
						ZqlParser.AST.Set set = (ZqlParser.AST.Set) node;
						LinkedList<SelectData> selectDatas = new LinkedList<>();
						selectDatas.add(getSelectData(set.mSelect));
						try (Selector selector = new MySelector(this, selectDatas))
						{
							// The query must yield exactly one row with one column; otherwise a
							// CHECK fails. The value is stored as a string so later statements can
							// refer to the variable.
							Object[] row = selector.fetchNextRow();
							ZDek.CHECK(row != null);
							ZDek.CHECK(row.length == 1);
							Object value = row[0];
							variables.put(set.mVariable, Sql.getAsString(value));
							ZDek.CHECK(selector.fetchNextRow() == null);
						}
						break;
					}
					case INSERT:
						prepareInsert((ZqlParser.AST.Insert) node, environment);
						break;
					case UPDATE:
						prepareUpdate((ZqlParser.AST.Update) node, environment);
						break;
					case DELETE:
						prepareDelete((ZqlParser.AST.Delete) node, environment);
						break;
					case SCRIPT:
						// We first execute current instructions in order to execute the script
						executeInstructions(environment);
						// The nested script shares the variable map and the time-stamp list, and
						// opens its own Transaction inside this one.
						execute(((ZqlParser.AST.Script) node).mInstructions, variables, directToDatabase, timeStampUpdates);
						break;
					default:
						throw new AssertionError(String.format(Messages.getString("LogicalConnection.6"), node.getNodeType())); //$NON-NLS-1$
				}
				// Counts nodes, not SQL statements, so a long script pings the transaction every
				// 100 nodes to keep it alive.
				if (++instructionsSinceKeepAlive >= 100)
				{
					keepTransactionAlive(tr.getTransactionId());
					instructionsSinceKeepAlive = 0;
				}
			}
			// Last executions of instructions
			executeInstructions(environment);

			tr.commit();
		}
		// The value is set by prepareAllInserts. Inserts without a sequence leave it unchanged.
		return environment.mLastInsertId;
	}

	/**
	 * Lets single statements and scripts share one path: a lone node is wrapped in a one-element
	 * list.
	 */
	private long execute(Node root, HashMap<String, String> variables, boolean directToDatabase, LinkedList<TimeStampUpdate> timeStampUpdates) throws Exception
	{
		if (root.getNodeType() == Node.Type.SCRIPT)
		{
			return execute(((ZqlParser.AST.Script) root).mInstructions, variables, directToDatabase, timeStampUpdates);
		}
		else
		{
			NodeList instructions = new NodeList();
			instructions.add(root);
			return execute(instructions, variables, directToDatabase, timeStampUpdates);
		}
	}

	/**
	 * Finds the primary keys an UPDATE or DELETE will touch by running "SELECT pk FROM table" with
	 * the statement's own WHERE tree attached. FOR UPDATE locks the rows until commit. Requires
	 * mConnection to be held.
	 */
	LinkedList<Long> getWhereIds(Table table, Column pkColumn, Node where, HashMap<String, String> variables) throws Exception
	{
		LinkedList<Long> list = new LinkedList<>();
		ZqlParser zqlParser = new ZqlParser(variables, mConnectionPool.getDatabaseEngine());
		final String query = String.format("SELECT %s FROM %s;", pkColumn.getName(), table.getNameWithModel());
		ZqlParser.AST.Select select = (ZqlParser.AST.Select) zqlParser.parse(query);
		select.mWhere = where;
		select.mIsForUpdate = true;

		mConnection.query(select.getInDBDialect());
		try
		{

			for (;;)
			{
				if (!mConnection.fetchNextRow())
					break;
				long id = mConnection.getLongValue(0);
				list.add(id);
				// Stops with an AssertionError once more than 10000 ids are found, for example at
				// the 10001st row, which aborts the batch.
				if (list.size() > 10000) // Just to avoid catastrophes
					throw new AssertionError();
			}
		}
		finally
		{
			// The query is always ended, even when the cap or a fetch throws, so the physical
			// connection can run the next statement.
			mConnection.endQuery();
		}
		return list;
	}

	/**
	 * 
	 * @param root
	 *            E.g. The where clause of the update
	 * @param pkColumn
	 * @return If of the where clause is in the form:
	 *         1) ColRef=Literal (ORDER IS IMPORTANT, and the first operand must be property of this table!)
	 *         2) Literal implicitly in LONG format
	 *         Otherwise return 0
	 */
	private long getIdOfWhereClause(Node root, Column pkColumn)
	{
		// Returns 0 for anything but "pk = long literal". For example, "Id = 15" gives 15, while
		// "15 = Id", "Id = 15 AND x = 1" or "Id = '15'" give 0. A literal 0 is indistinguishable
		// from no match, and callers then take the getWhereIds path.
		if (root instanceof ZqlParser.AST.Operator == false)
			return 0;
		ZqlParser.AST.Operator operator = (ZqlParser.AST.Operator) root;
		if (operator.is("=") == false)
			return 0;
		Node node = operator.mOperands.peekFirst();
		if (node instanceof ZqlParser.AST.ColRef == false)
			return 0;
		ZqlParser.AST.ColRef colRef = (ZqlParser.AST.ColRef) node;
		// Compares by identity, so the ColRef must have been resolved by the parser to this very
		// Column object.
		if (colRef.mColumn != pkColumn)
			return 0;
		node = operator.mOperands.peekLast();
		if (node instanceof ZqlParser.AST.Literal == false)
			return 0;
		ZqlParser.AST.Literal literal = (ZqlParser.AST.Literal) node;
		if (literal.mType != ZqlParser.AST.LiteralType.LONG)
			return 0;
		return (Long) literal.mValue;
	}

	// |||||||||||||||||||||||||||||||||| Modifications ||||||||||||||||||||||||||||||||||

	private final void addLongToUpdate(ZqlParser.AST.Update update, Column column, long value)
	{
		// Appends a column and its value at the same position. encrypt and
		// setPrimaryKeyValueFromAST pair mColumns with mValues by index, so the two lists must
		// grow together.
		ZqlParser.AST.ColRef colRef = mAST.new ColRef(column);
		ZqlParser.AST.Literal literal = mAST.new Literal(ZqlParser.AST.LiteralType.LONG, value);
		update.mColumns.add(colRef);
		update.mValues.add(literal);
	}

	private final void addStringToUpdate(ZqlParser.AST.Update update, Column column, String value)
	{
		ZqlParser.AST.ColRef colRef = mAST.new ColRef(column);
		ZqlParser.AST.Literal literal = mAST.new Literal(ZqlParser.AST.LiteralType.STRING, value);
		update.mColumns.add(colRef);
		update.mValues.add(literal);
	}

	private final void addLongToInsert(ZqlParser.AST.Insert insert, Column column, long value)
	{
		ZqlParser.AST.ColRef colRef = mAST.new ColRef(column);
		ZqlParser.AST.Literal literal = mAST.new Literal(ZqlParser.AST.LiteralType.LONG, value);
		insert.mColumns.add(colRef);
		insert.mValues.add(literal);
	}

	private final void addStringToInsert(ZqlParser.AST.Insert insert, Column column, String value)
	{
		ZqlParser.AST.ColRef colRef = mAST.new ColRef(column);
		ZqlParser.AST.Literal literal = mAST.new Literal(ZqlParser.AST.LiteralType.STRING, value);
		insert.mColumns.add(colRef);
		insert.mValues.add(literal);
	}

	/**
	 * Folds the low size bytes of value into hash, least significant byte first, shifting 8 bits
	 * per byte. For example, hash 0, value 0x01020304 and size 4 go through 0x04, 0x0403 and
	 * 0x040302, ending at 0x04030201.
	 */
	private static long hash(long hash, long value, int size)
	{
		while (size > 0)
		{
			hash = (hash << 8) + (value & 255);
			long upper6 = hash & 0L;
			if (upper6 != 0)
			{
				hash ^= upper6 >> 48;
				hash &= ~0L;
			}
			value >>= 8;
			--size;
		}
		return hash;
	}

	// |||||||||||||||||||||||||||||||||| Ciphered columns ||||||||||||||||||||||||||||||||||

	private static String ENCRYPTION_KEY = null;

	/**
	 * Rebuilds a number from base-100000 digits. For example, {5, 2} gives 5 + 2*100000 = 200005.
	 */
	private static BigInteger buildBigInteger(int[] The_data)
	{
		BigInteger shift = new BigInteger("100000"); //$NON-NLS-1$
		BigInteger mul = new BigInteger("1"); //$NON-NLS-1$
		BigInteger v = new BigInteger("0"); //$NON-NLS-1$
		for (int i = 0; i < The_data.length; ++i)
		{
			BigInteger val = new BigInteger(Integer.toString(The_data[i]));
			v = mul.multiply(val).add(v);
			mul = mul.multiply(shift);
		}
		return v;
	}

	/**
	 * Returns the algorithm name "RSA", used both for KeyFactory and for Cipher.
	 */
	private static String RSA()
	{
		int R = (int) 'R';
		int S = (int) 'S';
		int A = (int) 'A';
		StringBuilder builder = new StringBuilder();
		builder.append((char) R);
		builder.append((char) S);
		builder.append((char) A);
		return builder.toString();
	}

	// Key values in base-100000 digits, least significant digit first
	static private int[] smPublicKeyMod = new int[]
	{ 0, };

	private static int[] smPublicKeyExp = new int[]
	{ 65537, };

	static private int smPrivateKeyMod[] =
			{ 0, };

	static private int smPrivateKeyExp[] =
			{ 0, };

	// ||||||
	
	public static String generatePublicKey(String b64PublicKey) throws Exception
	{
		// Read public key
		BigInteger mod = buildBigInteger(smPublicKeyMod);
		// Encrypts the argument's UTF-8 bytes with the RSA public key rebuilt from the static
		// arrays and returns Base64 text. Input longer than the key size allows makes doFinal
		// throw.
		BigInteger exp = buildBigInteger(smPublicKeyExp);

		// Instanciate a public RSA key using the parsed data
		KeySpec keySpec = new RSAPublicKeySpec(mod, exp);
		String rsa = RSA();
		KeyFactory keyFactory = KeyFactory.getInstance(rsa);
		PublicKey publicKey = keyFactory.generatePublic(keySpec);

		// Instanciate a cipher with the public key
		Cipher cipher = Cipher.getInstance(rsa);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);

		// We encrypt our message with the cipher
		byte[] encryptedBytes = cipher.doFinal(b64PublicKey.getBytes("UTF-8")); //$NON-NLS-1$

		Base64.Encoder enc = Base64.getEncoder();
		return enc.encodeToString(encryptedBytes);
	}

	/**
	 * Computes the process-wide ENCRYPTION_KEY once, and the first caller decides it. A given pin
	 * is used as it is. Otherwise the configured value, or the first line of the text file it
	 * names, is Base64-decoded and RSA-decrypted with the private key. Later calls return at once,
	 * whatever pin they pass.
	 */
	private static void initEncryptionKey(String pin) throws Exception
	{
		if (ENCRYPTION_KEY == null)
		{
			if (pin == null)
			{
				pin = ZqlProperties.smProperties.mEncryptionKey.get();

				// The configured value may be the path of a text file holding the key
				if (pin.endsWith(".txt")) //$NON-NLS-1$
				{
					try (BufferedReader br = Files.newBufferedReader(Paths.get(pin), StandardCharsets.UTF_8))
					{
						// Only the first line of the file is used, so the key must be on one line.
						pin = br.readLine();
					}
				}

				// Create key private
				//

				BigInteger mod = buildBigInteger(smPrivateKeyMod);
				BigInteger exp = buildBigInteger(smPrivateKeyExp);
				// Generate private key
				KeySpec keySpec = new RSAPrivateKeySpec(mod, exp);
				String rsa = RSA();
				KeyFactory keyFactory = KeyFactory.getInstance(rsa);
				PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

				// Create encryptionKey using pin.
				// Get a cipher instance and initialize it for decryption.
				Cipher cipher = Cipher.getInstance(rsa);
				cipher.init(Cipher.DECRYPT_MODE, privateKey);

				// The configured value must be Base64, otherwise decoding throws and the key stays
				// null for the next attempt.
				byte[] encryptedKey = Base64.getDecoder().decode(pin);
				byte[] originalKey = cipher.doFinal(encryptedKey);
				pin = new String(originalKey, "UTF-8"); //$NON-NLS-1$
			}
			// A fixed hex suffix is appended to the pin to form the key that every Encryptor in
			// this class is built with.
			ENCRYPTION_KEY = pin + Long.toHexString(262911L);
		}
	}

	/**
	 * Result of getEncryptionStatus: no marker row, a marker that decrypts to the challenge text,
	 * or a marker that does not.
	 */
	public enum DatabaseEncryptionStatus
	{
		NOT_ENCRYPTED, ENCRYPTED_WITH_CORRECT_KEY, ENCRYPTED_WITH_WRONG_KEY
	}

	/**
	 * These three constants identify the DIC_PARAM marker row. Its Value holds
	 * ENCRYPTION_CHALLENGE_TEXT encrypted with the pin, which getEncryptionStatus later tries to
	 * decrypt.
	 */
	private static final String ENCRYPTION_PARAM_DOMAIN = "SYSTEM"; //$NON-NLS-1$
	private static final String ENCRYPTION_PARAM_NAME = "SYS_DB_ENCRYPTION_INFO"; //$NON-NLS-1$
	private static final String ENCRYPTION_CHALLENGE_TEXT = "This is the expected text"; //$NON-NLS-1$

	/**
	 * Rewrites every crypted column of every model table, then adds the marker row when encrypting
	 * or deletes it when decrypting. Each table takes and releases the connection on its own, and
	 * the marker is written only after all tables are done.
	 */
	public void encryptDb(String pin, boolean encrypt) throws Exception
	{
		for (Model model : Model.getAllModels())
		{
			for (Table table : model.getAllTables())
			{
				LinkedList<Column> columns = new LinkedList<>();
				for (Column column : table.getColumns())
				{
					if (column.isCrypted())
					{
						columns.add(column);
					}
				}
				if (!columns.isEmpty())
				{
					encryptTable(table, columns, pin, encrypt);
				}
			}
		}

		try
		{
			lock();
			PhysicalConnection physicalConnection = getPhysicalConnection();
		
			// Add or delete ENCRYPTION_PARAM_NAME
			String request;
			if (encrypt)
			{
				// Allocates one value from the parameter table's sequence, and the loop keeps the
				// last value yielded as the new row's id.
				IterableSequenceData it = physicalConnection.getNextSequenceValue("$TBL_DIC_PARAM", 1L); //$NON-NLS-1$
				long paramId = 0;
				for (Long id : it)
				{
					paramId = id;
				}
	
				Random random = new Random();
				// The salt is a random value masked to 16 bits and printed in a four-character
				// field, so decrypt's substring(4) removes exactly the salt.
				String mark = encrypt(ENCRYPTION_CHALLENGE_TEXT, String.format("%4X", random.nextInt() & 0xFFFF), pin); //$NON-NLS-1$
				request = String.format("INSERT INTO DIC_PARAM(Param_Id, Domain, Name, Value) VALUES(%d, %s, %s, %s)", //$NON-NLS-1$
						paramId, ValueParser.getSqlString(ENCRYPTION_PARAM_DOMAIN), ValueParser.getSqlString(ENCRYPTION_PARAM_NAME),
						ValueParser.getSqlString(mark));
			}
			else
			{
				request = String.format("DELETE FROM DIC_PARAM WHERE Domain = %s AND Name = %s", //$NON-NLS-1$
						ValueParser.getSqlString(ENCRYPTION_PARAM_DOMAIN), ValueParser.getSqlString(ENCRYPTION_PARAM_NAME));
			}
			// String values pass through ValueParser.getSqlString before being placed into the
			// statement.
			physicalConnection.execute(request);
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Reads rows in primary-key pages of 10000 between 0 and MAX(pk), and builds one UPDATE per
	 * row that has at least one non-empty crypted value. Each page's updates run together. For
	 * example, a maximum id of 25000 gives the pages [0,10000), [10000,20000) and [20000,30000).
	 */
	private void encryptTable(Table table, LinkedList<Column> columns, String pin, boolean encrypt) throws Exception
	{
		try
		{
			lock();	
			String pkName = table.getPKColumn().getName();

			// Get row count
			long maxIdRow = 0;
			PhysicalConnection physicalConnection = getPhysicalConnection();
			physicalConnection.query(String.format("SELECT MAX(%s) FROM %s", pkName, table.getName())); //$NON-NLS-1$
			try
			{
				// Without a result row there is nothing to rewrite. The finally block still
				// releases the lock.
				if (!physicalConnection.fetchNextRow())
				{
					return;
				}
				maxIdRow = physicalConnection.getLongValue(0);
			}
			finally
			{
				physicalConnection.endQuery();
			}
	
			// build and run query
			StringBuilder query = new StringBuilder(); 
			query.append(pkName);
			for (Column column : columns)
			{
				query.append(", "); //$NON-NLS-1$
				query.append(column.getName());
			}
			final String selectString = query.toString();
	
			Random random = new Random();
			for (long i = 0; i <= maxIdRow; i += 10000 /* page size */)
			{
				// The builder is reused both for the page query and for each row's SET list, so it
				// is cleared before each use.
				query.setLength(0);
	
				query.append("SELECT "); //$NON-NLS-1$
				query.append(selectString);
				query.append(" FROM "); //$NON-NLS-1$
				query.append(table.getName());
				query.append(" WHERE "); //$NON-NLS-1$
				query.append(pkName);
				query.append(" >= "); //$NON-NLS-1$
				query.append(i);
				query.append(" AND "); //$NON-NLS-1$
				query.append(pkName);
				query.append(" < "); //$NON-NLS-1$
				query.append(i + 10000);
				
				LinkedList<String> updates = new LinkedList<>();
				physicalConnection.query(query.toString());
				try
				{
					String saltString;
					while (physicalConnection.fetchNextRow())
					{
						// A fresh salt for each row, so equal plain values in different rows
						// encrypt differently.
						saltString = String.format("%4X", random.nextInt() & 0xFFFF); //$NON-NLS-1$
						query.setLength(0);
			
						int iParam = 0;
						long ii = physicalConnection.getLongValue(iParam++);
			
						String prefix = ""; //$NON-NLS-1$
						for (Column column : columns)
						{
							// Null or empty values are left out of the SET list, matching encrypt
							// and decrypt, which return such values unchanged.
							String value = physicalConnection.getStringValue(iParam++);
							if (value != null && !value.isEmpty())
							{
								String crypted;
								// Encrypted text is always written as a plain string literal,
								// while decrypted WSTRING columns get a wide-string literal.
								if (encrypt)
									crypted = ValueParser.getSqlString(encrypt(value, saltString, pin));
								else
								{
									String raw = decrypt(value, pin);
									if (column.getValueType() == ValueType.WSTRING)
										crypted = ValueParser.getSqlWString(raw);
									else
										crypted = ValueParser.getSqlString(raw);
								}
								query.append(String.format("%s%s = %s", prefix, column.getName(), crypted)); //$NON-NLS-1$
								prefix = ", "; //$NON-NLS-1$
							}
						}
			
						// Rows whose crypted columns are all empty get no UPDATE.
						if (query.length() > 0)
							updates.add(String.format("UPDATE %s SET %s WHERE %s = %d", table.getName(), query.toString(), pkName, ii)); //$NON-NLS-1$
					}
				}
				finally
				{
					physicalConnection.endQuery();
				}

				// Updates are executed after endQuery, so the physical connection is not reading
				// and writing at the same time.
				if (!updates.isEmpty())
				{
					physicalConnection.execute(updates);
				}
			}
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * No marker row means NOT_ENCRYPTED. Otherwise the stored marker is decrypted with the pin and
	 * compared with the challenge text, and any decryption failure counts as a wrong key.
	 */
	public DatabaseEncryptionStatus getEncryptionStatus(String pin) throws Exception
	{
		String query = String.format("SELECT Value FROM zmeddictionary.DIC_Param WHERE Domain = %s AND Name = %s;", //$NON-NLS-1$
				ValueParser.getSqlString(ENCRYPTION_PARAM_DOMAIN), ValueParser.getSqlString(ENCRYPTION_PARAM_NAME));
		try (Selector selector = select(query))
		{
			Object[] row = selector.fetchNextRow();
			if (row == null)
			{
				return DatabaseEncryptionStatus.NOT_ENCRYPTED;
			}

			String encryptedText = (String) row[0];
			try
			{
				if (decrypt(encryptedText, pin).equals(ENCRYPTION_CHALLENGE_TEXT))
				{
					return DatabaseEncryptionStatus.ENCRYPTED_WITH_CORRECT_KEY;
				}
				return DatabaseEncryptionStatus.ENCRYPTED_WITH_WRONG_KEY;
			}
			catch (Exception e)
			{
				/// OK no warning.
				return DatabaseEncryptionStatus.ENCRYPTED_WITH_WRONG_KEY;
			}
		}
	}

	/**
	 * Prefixes the salt and encrypts with the cached key. Null and empty values are returned
	 * unchanged, so they stay recognisable as empty in the database.
	 */
	private static String encrypt(final String toEncrypt, String salt, String pin)
			throws Exception
	{
		if (toEncrypt != null && !toEncrypt.isEmpty())
		{
			initEncryptionKey(pin);
			Encryptor encryptor = new Encryptor(ENCRYPTION_KEY);
			return encryptor.encryptToString(salt + toEncrypt);
		}
		return toEncrypt;
	}

	/**
	 * Drops the first four characters after decryption, which are the salt. For example,
	 * "0A1Fhello" becomes "hello". Null and empty values pass through unchanged.
	 */
	private static String decrypt(String toDecrypt, String pin) throws Exception
	{
		if (toDecrypt != null && !toDecrypt.isEmpty())
		{
			initEncryptionKey(pin);
			Encryptor encryptor = new Encryptor(ENCRYPTION_KEY);
			String result = encryptor.decrypt(toDecrypt);
			result = result.substring(4);
			return result;
		}
		return toDecrypt;
	}

	/**
	 * Passes a null pin, so the key used is the cached one or the one loaded from configuration.
	 */
	public static String decryptString(String source, String pin) throws Exception
	{
		return decrypt(source, (String) null);
	}

	/**
	 * Turns a numeric or string literal into an encrypted STRING literal in place. A LONG 42
	 * becomes "42" before encryption, and a FLOAT uses %f. The salt must be four characters
	 * because decrypt strips exactly four.
	 */
	static void encrypt(Literal literal, String salt) throws Exception
	{
		assert(salt.length() == 4);
		String value;
		switch (literal.mType)
		{
			case LONG:
				value = String.format("%d", literal.mValue); //$NON-NLS-1$
				break;
			case FLOAT:
				value = String.format("%f", literal.mValue); //$NON-NLS-1$
				break;
			case STRING:
			case WSTRING:
				value = (String) literal.mValue;
				break;
			default:
				throw new AssertionError();
		}
		value = encrypt(value, salt, null);
		literal.mValue = value;
		literal.mType = LiteralType.STRING;
	}

	/**
	 * Reverses the literal encryption. A null value gives null, an empty numeric result gives
	 * null, and a FLOAT text such as "3.500000" gives 3.5.
	 */
	static Object decrypt(String value, ValueType type) throws Exception
	{
		if (value == null)
			return null;
		value = decrypt(value, (String) null);
		switch (type)
		{
			case LONG:
				if (value.isEmpty())
					return null;
				return Long.parseLong(value);
			case FLOAT:
				if (value.isEmpty())
					return null;
				return Double.parseDouble(value);
			case STRING:
			case WSTRING:
				return value;
			default:
				throw new AssertionError();
		}
	}
	
	/**
	 * Walks the column and value lists in parallel and changes only literal values. Variables and
	 * expressions stay untouched. Access keys are bound to pkId, so callers run this only after
	 * the row id is known: prepareAllInserts after allocation, and prepareUpdate per id.
	 */
	private void encrypt(Table table, long pkId, NodeList columns, NodeList values) throws Exception
	{
		Iterator<Node> vit = values.iterator();
		Iterator<Node> cit = columns.iterator();
		// One salt for the whole statement, taken from the clock's low 16 bits as four zero-padded
		// hex digits. For example, 0x00AF gives "00AF".
		String saltString = String.format("%04X", System.currentTimeMillis() & 0xFFFF); //$NON-NLS-1$
		
		while (cit.hasNext())
		{
			assert(vit.hasNext());
			Column column = ((ColRef) cit.next()).mColumn;
			Node node = vit.next();
			if (node instanceof Literal == false)
				continue;
			Literal literal = (Literal) node;
			if (column.isCrypted())
			{
				encrypt(literal, saltString);
			}
			else if (column.mName.equalsIgnoreCase("AccessKey")) //$NON-NLS-1$
			{
				assert(literal.mType == LiteralType.STRING);
				literal.mValue = encryptAccessKey((String) literal.mValue, table, pkId);
			}
		}
	}

	// |||||||||||||||||||||||||||||||||| Database statements ||||||||||||||||||||||||||||||||||

	private long execute(String stmt, Node.Type expectedType, boolean directToDatabase, LinkedList<TimeStampUpdate> timeStampUpdates) throws Exception
	{
		// The CHECK rejects statements of another kind, and scripts too, so insert() cannot run a
		// DELETE. Variables are passed as null.
		ZqlParser parser = new ZqlParser(mConnectionPool.getDatabaseEngine());
		Node statement = parser.parse(stmt);
		ZDek.CHECK(statement.getNodeType() == expectedType);
		return execute(statement, null, directToDatabase, timeStampUpdates);
	}

	/**
	 * Keeps the logical connection locked from construction until close, runs the queued
	 * SelectData one after another, and hands out rows through fetchNextRow. It holds its own
	 * lock, separate from the connection's object lock.
	 */
	private static class MySelector extends Selector
	{
		// Synchro
		private ZLock mObjectLock = new ZLock("SelectorObject", TimeScale.SECOND);

		// Connection
		private LogicalConnection mConnection;
		private PhysicalConnection mPhysicalConnection = null; // Used to connect to the database

		// State
		private QueryColumn[] mColumnInfo;
		private boolean mIsExecutingQuery = false;
		private LinkedList<SelectData> mRemainingQueries;
		private SelectData mCurrentQuery;
		
		private Object[] mFetchedRow;
		private boolean[] mUsePreviousValue;

		public MySelector(LogicalConnection conn, LinkedList<SelectData> selectDatas) throws Exception
		{
			mConnection = conn;
			try
			{
				// The lock keeps the logical connection's physical connection from going back to
				// the pool while rows are read.
				mConnection.lock();
				mPhysicalConnection = mConnection.mConnection;
				mRemainingQueries = selectDatas;
				// Rejects an empty query list, so a selector always has a current query once
				// constructed.
				ZDek.CHECK(!selectDatas.isEmpty());
				nextSelect();
			}
			catch (Throwable t)
			{
				// Undoes the lock on failure. close only unlocks when mPhysicalConnection was set,
				// so a failing lock() does not unlock twice.
				close();
				throw t;
			}
		}

		@Override
		public QueryColumn[] getColumns()
		{
			assert(mPhysicalConnection != null): "Query has not been initiated";

			return mColumnInfo;
		}

		@Override
		public Object[] fetchNextRow() throws Exception
		{
			smLogger.fineDebug("MySelector", "LogicalConnection: fetchNextRow"); //$NON-NLS-1$ //$NON-NLS-2$
			try (ZLocker locker = new ZLocker(mObjectLock))
			{
				assert(mPhysicalConnection != null): "Query has not been initiated";
	
				// Fails when called after the last row or before a query started, until nextSelect
				// opens the next query.
				ZDek.CHECK(mIsExecutingQuery);
	
				for (;;)
				{
					if (mPhysicalConnection.fetchNextRow() == false)
					{
						break;
					}
					// Filter rows if we don't have a passe-droit and if the query has no grouped columns.
					int numberOfColumnToQuery = mCurrentQuery.mInitialColumnCount;
					boolean isAllowedToRead = true; 
					// For each table with an access key, the key and row id are read as a pair. An
					// SQL NULL key means no restriction, an empty decrypted key denies access, and
					// otherwise session.canAccess decides. One refused table hides the whole row.
					if (!mConnection.mSession.isSuperUser())
					{
						int iCol = numberOfColumnToQuery;
						for (TableRef tableRef : mCurrentQuery.mTablesWithAccessKey)
						{
							String encryptedAk = mPhysicalConnection.getStringValue(iCol++);
							// wasNull refers to the last value read, so it must follow
							// getStringValue before the id is read.
							if (mPhysicalConnection.wasNull())
								encryptedAk = null;
							long pkId = mPhysicalConnection.getLongValue(iCol++);
							String ak = encryptedAk == null ? null : decryptAccessKey(encryptedAk, tableRef.mTable, pkId);
							
							if (ak != null)
							{
								if (ak.isEmpty() || !mConnection.mSession.canAccess(AccessType.READ, tableRef.mTable, pkId, ak))
								{
									isAllowedToRead = false;
									break;
								}
							}
						}
					}
					if (!isAllowedToRead) // Go to the next row
					{
						continue;
					}
	
					// Columns are read table by table. When a table's primary key equals the
					// previous row's value, its other columns are skipped and keep their earlier
					// values in mFetchedRow. For example, rows (1,'A',10) and (1,'A',11) of a join
					// re-read only the second table's columns.
					for (int iCol = 0; iCol < numberOfColumnToQuery; ++iCol)
					{
						QueryTable queryTable = mCurrentQuery.mStructure.mColumns[iCol].mTable;
						
						// For the PK of a table, we check if it is the same as the previous row by comparing it immediately.
						// Then the remaining columns for this table are not fetched.
						// This algorithm is valid if the PK column of one table is before the others columns of the same table in the query (e.g. Clients.PK, Clients.*, ...)
						if (queryTable != null)
						{
							if (queryTable.mPkIndexInQuery == iCol)
							{
								assert(mColumnInfo[iCol].mPhysicalType == ValueType.LONG);
								long pkValue = mPhysicalConnection.getLongValue(iCol);
								// Comparing through Long.equals handles the first row, where
								// mFetchedRow holds null and the comparison is false.
								if (Long.valueOf(pkValue).equals(mFetchedRow[iCol])) // Careful To compare NON-NULL values
								{
									// This is the same table and the same Id as the previous one, we skip all next table columns (they are the same)
									mUsePreviousValue[queryTable.mIndexInQuery] = true;
									continue;
								}
								else
								{
									mUsePreviousValue[queryTable.mIndexInQuery] = false;
									mFetchedRow[iCol] = pkValue;
									continue;
								}
							}
							else
							{
								// A column after an unchanged primary key skips the whole run of
								// following columns from the same table. The final decrement
								// offsets the outer loop's increment.
								if (iCol > queryTable.mPkIndexInQuery && mUsePreviousValue[queryTable.mIndexInQuery]) // the PK of this table is earlier in the query and the value has not changed
								{
									// We skip next columns from the same table
									// Since the query is on some column and not "*", then, we don't have to fetch columns in the order of the table and we can find this table later, above
									for (++iCol;
											iCol < numberOfColumnToQuery && queryTable == mCurrentQuery.mStructure.mColumns[iCol].mTable;
											++iCol)
										;
									--iCol;
									continue;
								}
							}
						}
	
						// Reads the run of consecutive columns that share this table, or share no
						// table, as with computed columns. The decrement after the loop leaves
						// iCol on the last column read.
						for (; iCol < numberOfColumnToQuery
								&& (queryTable == mCurrentQuery.mStructure.mColumns[iCol].mTable);
								++iCol)
						{
							Column column = mCurrentQuery.mStructure.mColumns[iCol].mColumn;
	
							// Crypted columns are read as text and decrypted, and the column
							// info's logical type is set to the column's real type for callers of
							// getColumns.
							if (column != null && column.isCrypted())
							{
								mFetchedRow[iCol] = decrypt(mPhysicalConnection.getStringValue(iCol), column.getValueType());
								mColumnInfo[iCol].mLogicalType = column.getValueType();
							}
							else
							{
								switch (mColumnInfo[iCol].mPhysicalType)
								{
									case BOOL:
										// BOOL columns are read as integers, and any non-zero
										// value is true.
										mFetchedRow[iCol] = mPhysicalConnection.getLongValue(iCol) != 0;
										break;
									case LONG:
									case LINK:
										mFetchedRow[iCol] = mPhysicalConnection.getLongValue(iCol);
										break;
									case FLOAT:
										mFetchedRow[iCol] = mPhysicalConnection.getFloatValue(iCol);
										break;
									case DATE:
										mFetchedRow[iCol] = mPhysicalConnection.getDateValue(iCol);
										break;
									case DATE_TIME:
										mFetchedRow[iCol] = mPhysicalConnection.getDateTimeValue(iCol);
										break;
									case MONEY:
										mFetchedRow[iCol] = mPhysicalConnection.getMoneyValue(iCol);
										break;
									case STRING:
									case WSTRING:
										mFetchedRow[iCol] = mPhysicalConnection.getStringValue(iCol);
										break;
									default:
										throw new AssertionError();
								}
							}
						} // End of columns
						--iCol;
					} // End of fields
					// The same array is returned on every call and overwritten by the next fetch,
					// so callers must copy values they keep.
					return mFetchedRow;
				} // End of rows
			}

			// End of rows: the query is closed and the selector stays locked until close.
			// nextSelect can start the next query.
			mIsExecutingQuery = false;
			mPhysicalConnection.endQuery();
			return null;
		}

		@Override
		public void close() throws Exception
		{
			// Can be called more than once: mPhysicalConnection is nulled after the first unlock,
			// so later calls do nothing.
			try (ZLocker locker = new ZLocker(mObjectLock))
			{
				if (mPhysicalConnection != null)
				{
					if (mIsExecutingQuery)
					{
						mIsExecutingQuery = false;
						mPhysicalConnection.endQuery();
					}
					mConnection.unlock();
					mPhysicalConnection = null;
				}
			}
		}

		@Override
		public boolean nextSelect() throws Exception
		{
			// Pops the next SelectData and starts its query. Column info is fetched only for the
			// caller's columns, and the row and reuse arrays are sized per query, since each query
			// can differ.
			try (ZLocker locker = new ZLocker(mObjectLock))
			{
				if (mRemainingQueries.isEmpty())
				{
					return false;
				}
				
				mCurrentQuery = mRemainingQueries.removeFirst();
				mPhysicalConnection.query(mCurrentQuery.mQuery);
				mIsExecutingQuery = true;

				int numberOfColumnToQuery = mCurrentQuery.mInitialColumnCount;
				mColumnInfo = new QueryColumn[numberOfColumnToQuery];
				for (int i=0; i<numberOfColumnToQuery; ++i)
				{
					QueryColumn queryColumn = mPhysicalConnection.getColumn(i);
					mColumnInfo[i] = queryColumn;
				}
	
				mFetchedRow = new Object[mColumnInfo.length];
				mUsePreviousValue = new boolean[mCurrentQuery.mStructure.mTables.length];
				return true;
			}
		}

		/**
		 * True when the column's table had the same primary key as in the previous row. Computed
		 * columns with no table always give false.
		 */
		@Override
		public boolean isSameAsPreviousValue(int colIndex)
		{
			QueryTable queryTable = mCurrentQuery.mStructure.mColumns[colIndex].mTable;
			if (queryTable == null)
				return false;
			return mUsePreviousValue[queryTable.mIndexInQuery];
		}
	}

	/**
	 * Pairs lock() with unlock() for try-with-resources, so short operations such as sequence
	 * allocation hold a connection even outside a transaction.
	 */
	public static class Locker implements AutoCloseable
	{
		private LogicalConnection mConnection;

		public Locker(LogicalConnection connection) throws Exception
		{
			mConnection = connection;
			mConnection.lock();
		}

		@Override
		public void close() throws Exception
		{
			mConnection.unlock();
		}
	}

	// =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-
	// Statement parsing
	// =-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-=-

	static class SelectData
	{
		/**
		 * mQuery is the dialect SQL including the appended access-key pairs. mInitialColumnCount
		 * is the caller's column count, and mTablesWithAccessKey lists the tables in the same
		 * order as those pairs.
		 */
		String mQuery;
		int mInitialColumnCount;
		LinkedList<TableRef> mTablesWithAccessKey = new LinkedList<>();
		QueryStructure mStructure;
	}

	/**
	 * One pending write. mRowId is its primary key, or 0 on the direct path, mDBInstruction is its
	 * SQL captured when prepared, and mInstructionNode is set to null by checkAccessRights when
	 * the row no longer exists.
	 */
	private static class Instruction
	{
		Node mInstructionNode;
		Table mTable;
		Sequence mSequence = null;
		long mRowId = 0;
		SqlNotification mNotification = null;
		boolean mNeedToUpdateChecksum = false;
		String mDBInstruction = null; // This is used to cache the DB translation of an instruction.

		AccessType mAccessType;
		
		/**
		 * Only inserts take the primary-key sequence and set the checksum flag here. Updates set
		 * the flag later, and only on the non-direct path.
		 */
		Instruction(Insert iinsert)
		{
			mInstructionNode = iinsert;
			mTable = iinsert.mTable.mTable;
			mSequence = mTable.getPKSequence();
			mNeedToUpdateChecksum = mTable.hasChecksum();
			mAccessType = AccessType.CREATE;
		}

		Instruction(Update update)
		{
			mInstructionNode = update;
			mTable = update.mTable.mTable;
			mAccessType = AccessType.UPDATE;
		}

		Instruction(Delete delete)
		{
			mInstructionNode = delete;
			mTable = delete.mTable.mTable;
			mAccessType = AccessType.DELETE;
		}

		/**
		 * 
		 * @return the DB dialect for this instruction, as cached in the
		 *         mDBInstruction variable.
		 */
		String getInDBDialect() throws SyntaxException
		{
			// Returns null until prepareInsert's batch reaches prepareAllInserts, or until the
			// update or delete preparation stores the SQL.
			return mDBInstruction;
		}
	}
	
	/**
	 * One stamped row reported back to a caller-supplied list: model, table, id, user and time.
	 */
	public static class TimeStampUpdate
	{
		public String mModelName;
		public String mTableName;
		public long mId;
		public ZDate mTimeStamp;
		public long mUserId;
		
		public TimeStampUpdate(String modelName, String tableName, long id, long userId, ZDate timeStamp)
		{
			mModelName = modelName;
			mTableName = tableName;
			mId = id;
			mUserId = userId;
			mTimeStamp = timeStamp;
		}
	}
	
	private static class TableAndRows
	{
		Table mTable;
		LinkedList<Long> mRows = new LinkedList<>();
	}
	
	/**
	 * Groups primary keys by table name and creates the map on first use, so callers must keep the
	 * returned map. The same id can appear twice.
	 */
	private static HashMap<String, TableAndRows> addRow(HashMap<String, TableAndRows> tables, Table table, long pkId)
	{
		if (tables == null)
			tables = new HashMap<>();
		TableAndRows rows = tables.get(table.getName());
		if (rows == null)
		{
			rows = new TableAndRows();
			rows.mTable = table;
			tables.put(table.getName(), rows);
		}
		rows.mRows.add(pkId);
		return tables;
	}
	
	private void prepareInsert(Insert insert, BatchEnvironment environment) throws AccessException
	{
		// The create right is checked for the table as a whole, with id 0 and no key, before
		// anything is queued.
		if (!mSession.canAccess(AccessType.CREATE, insert.mTable.mTable, 0, null))
		{
			throw new AccessException(AccessType.CREATE, insert.mTable.mTable);
		}
		Instruction instruction = new Instruction(insert);
		environment.mInstructions.addLast(instruction);
		// Queued in both lists: mInstructions keeps the execution order, and mInserts marks the
		// inserts still waiting for an id and SQL.
		environment.mInserts.addLast(instruction);
		insert.mTable.mTable.mInsertMonitor.declareOccurrence();
	}
	
	/**
	 * Counts pending inserts per sequence, allocates all values in one call, then gives ids in
	 * queue order. For example, three Clients inserts on sequence S request {S: 3} and receive
	 * successive values.
	 */
	private void prepareAllInserts(BatchEnvironment environment) throws Exception
	{
		// Allocate values for sequences
		HashMap<String, Long> allocations = new HashMap<>();
		
		for (Instruction instruction : environment.mInserts)
		{
			Sequence sequence = instruction.mSequence;
			if (sequence != null)
			{
				String sequenceName = sequence.getName();
				Long count = allocations.get(sequenceName);
				if (count == null)
					count = 1L;
				else
					++count;
				allocations.put(sequenceName, count);
			}
		}

		Map<String, IterableSequenceData> sequenceData;
		// A Locker makes mConnection non-null even when no transaction holds the connection.
		try (Locker locker = new Locker(this))
		{
			sequenceData = mConnection.allocateSequenceValues(allocations);
		}
		
		// Allocations
		for (Instruction instruction : environment.mInserts)
		{
			Insert insert = (Insert) instruction.mInstructionNode;
			Table table = instruction.mTable;
			Sequence sequence = instruction.mSequence;
			if (sequence != null)
			{
				instruction.mRowId = sequenceData.get(sequence.getName()).iterator().next();
				addLongToInsert(insert, table.getPKColumn(), instruction.mRowId);
				// Overwritten by each insert, so execute returns the id of the last
				// sequence-backed insert.
				environment.mLastInsertId = instruction.mRowId;
				// Are we staring to use a variable?
				if (!ZUtil.isVoid(insert.mResultVariable))
				{
					// A result variable needs a variable map. Statements run through insert() pass
					// null and fail this CHECK.
					ZDek.CHECK(environment.mVariables != null);
					environment.mVariables.put(insert.mResultVariable, Long.toString(instruction.mRowId));
				}
			}
			else
			{	
				// Tables without a sequence take their primary key from the statement itself.
				setPrimaryKeyValueFromAST(instruction);
			}
	
			// The direct path skips notifications, stamps, encryption and version dates, and only
			// gets its id and SQL.
			if (!environment.mIsDirectToDatabase)
			{
				instruction.mNotification = new SqlNotification('I', table, instruction.mRowId);
				
				// User and time stamps are added as extra column and value pairs, and are reported
				// to the caller's list when one is given.
				if (table.mHasTimestamp)
				{
					// Set user id and insert date
					long userId = mSession.getUserId();
					assert(userId != 0);
					ZDate timeStamp = ZDate.now();
					Column userStampCol = table.tryGetColumn("UserStamp"); //$NON-NLS-1$
					Column timeStampCol = table.tryGetColumn("TimeStamp"); //$NON-NLS-1$
					assert(userStampCol != null && timeStampCol != null);
					addLongToInsert(insert, userStampCol, userId);
					addStringToInsert(insert, timeStampCol, timeStamp.toComparableString());
					
					if (environment.mTimeStampUpdates != null)
					{
						TimeStampUpdate update = new TimeStampUpdate(table.getModel().getName(), table.getName(), instruction.mRowId, userId, timeStamp);
						environment.mTimeStampUpdates.add(update);
					}
				}
				
				// Runs after the id is known and the stamps are added, so access keys are bound to
				// the final id.
				if (table.mHasEncryption)
				{
					encrypt(table, instruction.mRowId, insert.mColumns, insert.mValues);
				}
				
				// The version start is the transaction start time, so all rows written in one
				// transaction share the same start date.
				if (table.mIsVersionned)
				{
					String systemVersionStart = ValueParser.getSqlDate(mConnection.getTransactionStartTime());

					insert.mColumns.add(mAST.new Literal(LiteralType.AS_IS, "VStartDate")); //$NON-NLS-1$
					insert.mValues.add(mAST.new Literal(LiteralType.AS_IS, systemVersionStart));
				}
			}
			
			// The SQL is captured now. Later changes to the AST do not reach the queued
			// instruction.
			instruction.mDBInstruction = insert.getInDBDialect();
		}
		environment.mInserts.clear();
	}
	
	/**
	 * Finds the primary-key column in the insert's column list and reads the value at the same
	 * position. Every column node before it must be a ColRef. A Long literal or a variable holding
	 * a decimal number is accepted, and anything else throws.
	 */
	private void setPrimaryKeyValueFromAST(Instruction instruction) throws Exception
	{
		Insert insert = (Insert) instruction.mInstructionNode;
		
		for (int i = 0; i < insert.mColumns.size(); ++i)
		{
			Node columnNode = insert.mColumns.get(i);
			// this is in case the autoincrement column is not first : 
			// INSERT INTO Clients (FirstName, Id) VALUES('Toto',0);
			if (columnNode instanceof ColRef)
			{
				ColRef colRef = (ColRef) columnNode;
				if (colRef.mColumn.isPK())
				{
					Node valueNode = insert.mValues.get(i);
					if (valueNode instanceof Literal)
					{
						Object value = ((Literal) valueNode).mValue;
						if (value instanceof Long)
							instruction.mRowId = (long) value;
						else
							throw new Exception(ZTechnicalMessage.message("Error getting PK value: value contained within the Node is not of type long!"));
					}
					else if (valueNode instanceof Variable)
					{
						Variable valueVariable = (Variable) valueNode;
						String varValue = valueVariable.getVariableValue();
						if (varValue == null)
							throw new Exception(ZTechnicalMessage.message("Error getting PK value: error parsing value node: variable value is null"));
						else
						{
							try
							{
								instruction.mRowId = Long.parseLong(varValue);
							}
							catch (NumberFormatException nfe)
							{
								throw new Exception(ZTechnicalMessage.message("Error getting PK value: error parsing value node: variable value is not of type long"));
							}
						}
					}
					else
					{
						throw new Exception(ZTechnicalMessage.message("Error getting PK value: error parsing value node: type %s not expected!", valueNode.getClass().getCanonicalName()));
					}
					return;
				}
			}
			else
			{
				throw new Exception(ZTechnicalMessage.message("Error getting PK value: error parsing column node: type %s found where gallenex.zdek.zql.ZqlParser.AST.ColRef is expected!", columnNode.getClass().getCanonicalName()));
			}
		}
		throw new Exception(ZTechnicalMessage.message("Error getting PK value: Node representing primary key column was not found!"));
	}

	/**
	 * Queues one update for a known id. The SQL is captured at the end because the caller reuses
	 * the same Update, changing its WHERE literal for each id.
	 */
	private void prepareUpdate(Update update, long pkId, long userId, ZDate timeStamp, BatchEnvironment environment) throws Exception
	{
		Instruction instruction = new Instruction(update);
		instruction.mRowId = pkId;
		environment.mInstructions.addLast(instruction);
		if (!environment.mIsDirectToDatabase)
		{	
			// Access-key checks are deferred to checkAccessRights, which reads all keys for the
			// batch at once.
			if (instruction.mTable.hasAccessKey())
				environment.mAccessToCheck.addLast(instruction);
		}
		
		if (instruction.mTable.mHasEncryption)
		{
			encrypt(instruction.mTable, pkId, update.mColumns, update.mValues);
		}
		
		if (!environment.mIsDirectToDatabase)
		{
			if (instruction.mTable.mHasTimestamp && environment.mTimeStampUpdates != null)
			{
				TimeStampUpdate timeStampUpdate = new TimeStampUpdate(instruction.mTable.getModel().getName(), instruction.mTable.getName(), pkId, userId, timeStamp);
				environment.mTimeStampUpdates.add(timeStampUpdate);
			}
			
			instruction.mNeedToUpdateChecksum = instruction.mTable.hasChecksum();
			instruction.mNotification = new SqlNotification('U', instruction.mTable, instruction.mRowId);
			// Versioned rows are recorded so saveVersions copies them before the update runs.
			if (instruction.mTable.isVersionned())
				environment.addRowVersionToSave(instruction.mTable, instruction.mRowId);
		}
		
		instruction.mDBInstruction = update.getInDBDialect();
		instruction.mTable.mUpdateMonitor.declareOccurrence();
	}
	
	/**
	 * Pending inserts get their ids first. On the direct path the update is queued once with id 0.
	 * Otherwise the stamps and version date are added once, and the statement becomes one
	 * instruction per affected primary key.
	 */
	private void prepareUpdate(Update update, BatchEnvironment environment) throws Exception
	{
		prepareAllInserts(environment);
		
		if (environment.mIsDirectToDatabase)
		{
			prepareUpdate(update, 0, 0, null, environment);
		}
		else
		{
			Table table = update.mTable.mTable;
			Column pkColumn = table.getPKColumn();
			
			if (table.mIsVersionned)
			{
				String systemVersionStart = ValueParser.getSqlDate(mConnection.getTransactionStartTime());

				update.mColumns.add(mAST.new Literal(LiteralType.AS_IS, "VStartDate")); //$NON-NLS-1$
				update.mValues.add(mAST.new Literal(LiteralType.AS_IS, systemVersionStart));
			}
			
			long userId = 0;
			ZDate timeStamp = null;
			if (table.mHasTimestamp)
			{
				// Set user id and insert date
				userId = mSession.getUserId();
				assert(userId != 0);
				timeStamp = ZDate.now();
				Column userStampCol = table.tryGetColumn("UserStamp"); //$NON-NLS-1$
				Column timeStampCol = table.tryGetColumn("TimeStamp"); //$NON-NLS-1$
				assert(userStampCol != null && timeStampCol != null);
				addLongToUpdate(update, userStampCol, userId);
				addStringToUpdate(update, timeStampCol, timeStamp.toComparableString());
			}
			
			// When the WHERE clause names a single id, that id is used without querying the
			// database.
			long pkId = getIdOfWhereClause(update.mWhere, pkColumn);
			// If this is not of the righ format, we just submit the instruction: this needs a list of primary keys
			if (pkId == 0)
			{
				// Submit and reset the pending instructions first
				executeInstructions(environment);
				
				// For example, "UPDATE Clients SET x = 1 WHERE City = 'Paris'" matching ids 4 and
				// 9 is rewritten to "... WHERE Id = 4" and "... WHERE Id = 9". No matching id
				// means nothing is queued.
				LinkedList<Long> ids = getWhereIds(table, pkColumn, update.mWhere, environment.mVariables);
				
				// Create the new where that will apply an update to each ID
				ColRef colRef = mAST.new ColRef(pkColumn);
				Literal literal = mAST.new Literal();
				literal.mType = LiteralType.LONG;
				Operator operator = mAST.new Operator();
				operator.mName = "="; //$NON-NLS-1$
				operator.mOperands.add(colRef);
				operator.mOperands.add(literal);
				update.mWhere = operator;
				
				// Apply an update for each ID
				for (Long id : ids)
				{
					literal.mValue = (long) id;
					prepareUpdate(update, id, userId, timeStamp, environment);
				}
			}
			else
			{
				prepareUpdate(update, pkId, userId, timeStamp, environment);
			}
		}
	}
	
	/**
	 * Flushes pending inserts into SQL first, then queues one delete for a known id. The SQL is
	 * captured at once because the caller changes the shared WHERE literal for each id.
	 */
	private void prepareDelete(Delete delete, long pkId, long userId, ZDate timeStamp, BatchEnvironment environment) throws Exception
	{
		prepareAllInserts(environment);
		
		Instruction instruction = new Instruction(delete);
		instruction.mRowId = pkId;
		instruction.mDBInstruction = delete.getInDBDialect();
		environment.mInstructions.addLast(instruction);
		if (!environment.mIsDirectToDatabase)
		{
			if (instruction.mTable.hasAccessKey())
				environment.mAccessToCheck.addLast(instruction);
		}
		
		if (!environment.mIsDirectToDatabase)
		{
			instruction.mNotification = new SqlNotification('D', instruction.mTable, instruction.mRowId);
			// Rows of versioned tables, and of tables that keep deleted rows, are copied by
			// saveVersions before the delete runs.
			if (instruction.mTable.isVersionned() || instruction.mTable.saveDeletedRows())
				environment.addRowVersionToSave(instruction.mTable, instruction.mRowId);
		}
		instruction.mTable.mDeleteMonitor.declareOccurrence();
	}
	
	/**
	 * Same rewriting as prepareUpdate: a single-id WHERE is used directly, and any other WHERE is
	 * expanded to one delete per id returned by getWhereIds.
	 */
	private void prepareDelete(Delete delete, BatchEnvironment environment) throws Exception
	{
		if (environment.mIsDirectToDatabase)
		{
			prepareDelete(delete, 0, 0, null, environment);
		}
		else 
		{	
			Table table = delete.mTable.mTable;
			Column pkColumn = table.getPKColumn();
			
			long userId = 0;
			ZDate timeStamp = null;
			
			long pkId = getIdOfWhereClause(delete.mWhere, pkColumn);
			// If this is not of the righ format, we just submit the instruction: this needs a list of primary keys
			if (pkId == 0)
			{
				// Submit and reset the pending instructions first
				executeInstructions(environment);
				
				LinkedList<Long> ids = getWhereIds(table, pkColumn, delete.mWhere, environment.mVariables);
				
				// Create the new where that will apply a delete to each ID
				ColRef colRef = mAST.new ColRef(pkColumn);
				Literal literal = mAST.new Literal();
				literal.mType = LiteralType.LONG;
				Operator operator = mAST.new Operator();
				operator.mName = "="; //$NON-NLS-1$
				operator.mOperands.add(colRef);
				operator.mOperands.add(literal);
				delete.mWhere = operator;
				
				// Apply a delete for each ID
				for (Long id : ids)
				{
					literal.mValue = (long) id;
					prepareDelete(delete, id, userId, timeStamp, environment);
				}
			}
			else
			{
				prepareDelete(delete, pkId, userId, timeStamp, environment);
			}
		}
	}
	
	/**
	 * Builds one INSERT ... SELECT per recorded row, copying the current row into its version
	 * table with a new id and the transaction start as end date. For example: "INSERT INTO
	 * V(VId,a, b, VEndDate) SELECT 17,a, b, <date> FROM T WHERE Id = 5".
	 */
	private void saveVersions(BatchEnvironment environment, LinkedList<String> resultList) throws Exception
	{
		if (environment.mTablesToVersion == null)
			return;
		
		// Get sequence values
		HashMap<String, Long> sequenceAllocation = new HashMap<>();
		// Version tables sharing a sequence have their row counts added up, so one allocation
		// covers them all.
		for (TableAndRows tar : environment.mTablesToVersion.values())
		{
			String sequenceName = tar.mTable.mVersionTable.getPKSequence().getName();
			Long seqValue = sequenceAllocation.get(sequenceName);
			if (seqValue == null)
				sequenceAllocation.put(sequenceName, (long) tar.mRows.size());
			else
				sequenceAllocation.put(sequenceName, seqValue.longValue() + tar.mRows.size());
		}
		
		Map<String, IterableSequenceData> sequenceData;
		try (Locker locker = new Locker(this))
		{
			sequenceData = mConnection.allocateSequenceValues(sequenceAllocation);
		}
		
		String systemVersionEnd = ValueParser.getSqlDate(mConnection.getTransactionStartTime());

		for (TableAndRows tar : environment.mTablesToVersion.values())
		{
			Table table = tar.mTable;
			Table versionTable = table.mVersionTable;
			assert(versionTable != null);
			
			String tableName = table.getName();
			String versionTableName = versionTable.getName();
			
			// Create partial query
			StringBuilder query = new StringBuilder();
			for (Column column : table.getColumns()) 
			{
				query.append(column.getName());
				query.append(", "); //$NON-NLS-1$
			}
			final String selectString = query.toString();
			
			query.append(systemVersionEnd);
			
			// Create insert queries
			IterableSequenceData sequenceValues = sequenceData.get(versionTable.getPKSequence().getName());
			// The first id is taken before the loop and the next one after each row, one per
			// copied row.
			Long pkVersion = sequenceValues.iterator().next();
			final String beginInsert = String.format("INSERT INTO %s(%s,%sVEndDate) SELECT ", //$NON-NLS-1$
					versionTableName, versionTable.getPKColumn().getName(), selectString);
			final String endInsert = String.format(",%s%s FROM %s WHERE %s = ", //$NON-NLS-1$
					selectString, systemVersionEnd, tableName, table.getPKColumn().getName());
			for (Long pkId : tar.mRows)
			{
				String stmt = beginInsert + pkVersion.toString() + endInsert + pkId.toString();
				// The copies go into the same list as the instructions, ahead of them, so they
				// capture values from before the change.
				resultList.addLast(stmt);
				pkVersion = sequenceValues.iterator().next();
			}
		}
	}
	
	/**
	 * Groups pending updates and deletes by table and row, reads the rows' stored keys with IN
	 * queries, and checks each against the instruction's access type. A refusal throws before any
	 * SQL of the batch runs. Only the last instruction is kept for a row queued twice.
	 */
	private void checkAccessRights(BatchEnvironment environment) throws PhysicalConnectionException, SQLException, AccessException
	{
		// Check the rights on all accessible rows
		HashMap<String, TableAndRows> tables = new HashMap<>();
		HashMap<String, HashMap<Long, Instruction>> instructions = new HashMap<>();
		for (Instruction instruction : environment.mAccessToCheck)
		{
			HashMap<Long, Instruction> tableInstructions = instructions.get(instruction.mTable.getName());
			if (tableInstructions == null)
			{
				tableInstructions = new HashMap<>();
				instructions.put(instruction.mTable.getName(), tableInstructions);
			}
			tableInstructions.put(instruction.mRowId, instruction);

			tables = addRow(tables, instruction.mTable, instruction.mRowId);
		}

		int QUERY_LIMIT = 100;

		for (TableAndRows tableRows : tables.values())
		{
			Table table = tableRows.mTable;
			HashMap<Long, Instruction> tableInstructions = instructions.get(table.getName());

			StringBuilder query = new StringBuilder();
			String prefix = ""; //$NON-NLS-1$
			int accessToCheckCount = 0;
			while (!tableRows.mRows.isEmpty())
			{
				Long pkId = tableRows.mRows.removeFirst();
				++accessToCheckCount;
				query.append(prefix);
				query.append(pkId.toString());
				prefix = ", ";
				
				// Keys keep accumulating until the list is empty or the count reaches QUERY_LIMIT,
				// and only then is a query sent.
				if (!tableRows.mRows.isEmpty() && accessToCheckCount != QUERY_LIMIT)
					continue;
				String columnName = table.getPKColumn().getName();
				String queryStr = String.format("SELECT %s, %s FROM %s WHERE %S IN (%S)", columnName, table.getAKColumn().getName(), table.getName(), columnName, query.toString());
				prefix = "";
				query.setLength(0);
				
				mConnection.query(queryStr);
				
				try
				{
					for (;;)
					{
						if (!mConnection.fetchNextRow()) // There should not be more "existing" rows than expected rows to check
							break;
						long rowId = mConnection.getLongValue(0);
						String ak = mConnection.getStringValue(1);
						
						// Matched instructions are removed, so the ones left afterwards are for
						// rows the query did not return.
						Instruction instruction = tableInstructions.remove(rowId);
						
						if (!mSession.canAccess(instruction.mAccessType, table, rowId, ak))
							throw new AccessException(instruction.mAccessType, table);
					}
				}
				finally
				{
					mConnection.endQuery();
				}
			}
			// Any access left is for a deleted row
			for (Instruction instruction : tableInstructions.values())
			{
				instruction.mInstructionNode = null;
			}
		}
	}

	/**
	 * Adds an audit event with the instruction's type, table, id and SQL. A delete of a known row
	 * logs an empty text instead of the SQL. Events wait in mAuditEvents until commit sets their
	 * time.
	 */
	private void saveAuditLog(AuditLogger logger, Instruction instruction, String instructionString)
	{
		if (logger != null)
		{
			ZqlParser.AST.Node.Type instrType = instruction.mInstructionNode.getNodeType();
			long pkId = instruction.mRowId;
			AuditType type;
			Table table;
			String logParam0 = null;
			String logParam1 = instructionString;

			switch (instrType)
			{
				case INSERT:
					type = AuditDBInsert.smInstance;
					table = ((ZqlParser.AST.Insert) instruction.mInstructionNode).mTable.mTable;
					break;
				case UPDATE:
					type = AuditDBUpdate.smInstance;
					table = ((ZqlParser.AST.Update) instruction.mInstructionNode).mTable.mTable;
					break;
				case DELETE:
					type = AuditDBDelete.smInstance;
					table = ((ZqlParser.AST.Delete) instruction.mInstructionNode).mTable.mTable;
					if (pkId != 0)
						logParam1 = "";
					break;
				default: {
					throw new AssertionError();
				}
			}
			AuditLog.AuditEvent event = new AuditLog.AuditEvent(type, mSession.getUserId(), logParam0, table.getName(), pkId, logParam1);

			if (mAuditEvents == null)
				mAuditEvents = new LinkedList<>();
			mAuditEvents.addLast(event);
		}
	}

	/**
	 * Flushes a batch in a fixed order: ids for inserts, access checks, version copies, then the
	 * instructions' SQL, all sent in one execute call. Afterwards, on the non-direct path,
	 * checksums are recomputed and notifications queued, and the environment is reset.
	 */
	private void executeInstructions(BatchEnvironment environment) throws Exception
	{
		if (environment.mInstructions.isEmpty())
			return;
		
		prepareAllInserts(environment);
		
		checkAccessRights(environment);
		
		// Save table versions if necessary
		LinkedList<String> queries = new LinkedList<>();
		saveVersions(environment, queries);
		
		// Now, we execute the instruction list. First we transform all to the DB dialect and we save audits.
		AuditLogger auditLogger = mSession.getAuditLogger();
		for (Instruction instruction : environment.mInstructions)
		{
			String instrStr = instruction.getInDBDialect();
			queries.add(instrStr);

			if (!environment.mIsDirectToDatabase)
				saveAuditLog(auditLogger, instruction, instrStr);
		}
		// Version copies and instructions go in one call, in list order.
		mConnection.execute(queries);
		
		if (!environment.mIsDirectToDatabase)
		{
			// Update the checksum
			HashMap<String, TableAndRows> tables = null;
			// Checksums are recomputed only after the write, from the values now in the database.
			for (Instruction instruction : environment.mInstructions)
			{
				if (instruction.mNeedToUpdateChecksum)
				{
					tables = addRow(tables, instruction.mTable, instruction.mRowId);
				}
				if (instruction.mNotification != null)
				{
					addNotificationToTransaction(instruction.mNotification);
				}
			}
			if (tables != null)
			{	
				updateChecksum(tables);
			}
		}

		// This is not needed anymore
		environment.reset();
	}

	/**
	 * Re-reads each row's checksum columns in IN queries of up to 100 ids. Every value's 32-bit
	 * hash goes through hash(...,4), and the result is stored as the row's Checksum. For example,
	 * 250 ids give queries of 100, 100 and 50.
	 */
	private void updateChecksum(HashMap<String, TableAndRows> tables) throws Exception
	{
		LinkedList<String> queries = new LinkedList<>();
		for (TableAndRows tableRows : tables.values())
		{
			// There should be a non-zero number of rows per table
			Table table = tableRows.mTable;

			StringBuilder query = new StringBuilder();
			query.append(table.getPKColumn().getName());
			int columnsReadCount = 0;
			// The column order, the order of the SELECT and the order of the later reads must
			// match, since values are read by position.
			for (Column column : table.mColumns)
			{
				if (!column.isInChecksum())
					continue;
				query.append(", ");
				query.append(column.mName);
				++columnsReadCount;
			}
			final String selectString = query.toString();

			query.setLength(0);
			String prefix = "";
			int accessToCheckCount = 0;
			while (!tableRows.mRows.isEmpty())
			{
				Long pkId = tableRows.mRows.removeFirst();
				++accessToCheckCount;
				query.append(prefix);
				query.append(pkId.toString());
				prefix = ", ";
				
				int QUERY_LIMIT = 100;
				if (!tableRows.mRows.isEmpty() && accessToCheckCount != QUERY_LIMIT)
					continue;
				long checksum = 0;
				String queryStr = String.format("SELECT %s FROM %s WHERE %s IN (%s)", selectString, table.mName, table.getPKColumn().mName, query.toString()); //$NON-NLS-1$
				query.setLength(0);
				prefix = "";
				
				mConnection.query(queryStr);
				try
				{
					// Reads exactly as many rows as ids were sent. A short result throws an
					// AssertionError.
					for (int i = 0; i < accessToCheckCount; ++i)
					{
						if (mConnection.fetchNextRow() == false)
							throw new AssertionError();
						long rowId = mConnection.getLongValue(0);
						checksum = 0;
						
						int iCol = 1;
						for (Column column : table.mColumns) // Important to keep the order like a SELECT *
						{
							if (!column.isInChecksum())
								continue;
							switch (column.getValueType())
							{
								case BOOL:
								case LONG:
								case LINK:
								case MONEY:
									checksum = hash(checksum, Long.hashCode(mConnection.getLongValue(iCol++)), 4);
									break;
								case FLOAT:
									checksum = hash(checksum, Double.hashCode(mConnection.getFloatValue(iCol++)), 4);
									break;
								case DATE:
								case DATE_TIME:
									checksum = hash(checksum, mConnection.getDateTimeValue(iCol++).hashCode(), 4);
									break;
								case STRING:
								case WSTRING:
									checksum = hash(checksum, mConnection.getStringValue(iCol++).hashCode(), 4);
									break;
								default:
									throw new AssertionError();
							}
							assert(iCol <= columnsReadCount + 1);
						}
						// Only the low 32 bits are kept, as a signed int. For example, 0xFFFFFFFF
						// is stored as -1.
						String checksumUpdateStmt = String.format("UPDATE %s SET %s = %d WHERE %s = %d", table.mName, "Checksum", (int) (checksum & 0xFFFFFFFFL), table.getPKColumn().mName, rowId); //$NON-NLS-1$
						queries.add(checksumUpdateStmt);
					}
				}
				finally
				{
					mConnection.endQuery();
				}
				
				// Resetting the count starts a new IN list of up to 100 ids.
				accessToCheckCount = 0;
			}
		}
		if (!queries.isEmpty())
			mConnection.execute(queries);
	}

	/**
	 * Runs a single INSERT with stamps, encryption, versioning and notifications, and returns its
	 * allocated id, or 0 when the table has no sequence.
	 */
	@Override
	public long insert(String stmt) throws Exception
	{
		return execute(stmt, Node.Type.INSERT, false, null);
	}

	private long insert(String stmt, boolean directToDatabase) throws Exception
	{
		return execute(stmt, Node.Type.INSERT, true, null);
	}

	/**
	 * Direct insert: the id is allocated and SQL sent, with no stamps, encryption, notifications
	 * or audit.
	 */
	public long insertDirect(String stmt) throws Exception
	{
		return insert(stmt, true);
	}

	@Override
	public void update(String stmt) throws Exception
	{
		execute(stmt, Node.Type.UPDATE, false, null);
	}

	/**
	 * Runs a single UPDATE on the direct path, with id 0 and no access, version or checksum
	 * handling.
	 */
	public void updateDirect(String stmt, LinkedList<TimeStampUpdate> timeStamps) throws Exception
	{
		execute(stmt, Node.Type.UPDATE, true, timeStamps);
	}

	@Override
	public void delete(String stmt) throws Exception
	{
		execute(stmt, Node.Type.DELETE, false, null);
	}
	
	/**
	 * Runs a single DELETE on the direct path, with no access checks, versions, notifications or
	 * audit.
	 */
	public void deleteDirect(String stmt) throws Exception
	{
		execute(stmt, Node.Type.DELETE, true, null);
	}

	@Override
	public void execute(String stmt, HashMap<String, String> variables) throws Exception
	{
		execute(stmt, variables, null);
	}
	
	/**
	 * Parses with the variable map, so scripts and SET statements are allowed. The same map
	 * collects SET values and insert result ids.
	 */
	@Override
	public void execute(String stmt, HashMap<String, String> variables, LinkedList<TimeStampUpdate> timeStamps) throws Exception
	{
		Node statement = new ZqlParser(variables, mConnectionPool.getDatabaseEngine()).parse(stmt);
		execute(statement, variables, false, timeStamps);
	}
	
	@Override
	public void executeDirect(String stmt, HashMap<String, String> variables, LinkedList<TimeStampUpdate> timeStamps) throws Exception
	{
		Node statement = new ZqlParser(variables, mConnectionPool.getDatabaseEngine()).parse(stmt);
		execute(statement, variables, true, timeStamps);
	}
	
	@Override
	public Selector select(String stmt, int options) throws Exception
	{
		return select(stmt);
	}
	
	@Override
	public Selector select(String stmt) throws Exception
	{
		LinkedList<String> list = new LinkedList<String>();
		list.add(stmt);
		return select(list);
	}

	@Override
	public Selector select(Collection<String> stmts, int options) throws Exception
	{
		return select(stmts);
	}
	
	/**
	 * Parses every statement before opening the selector. Each must be a SELECT, and MySelector
	 * runs them in the given order through nextSelect.
	 */
	@Override
	public Selector select(Collection<String> stmts) throws Exception
	{
		LinkedList<SelectData> selectDatas = new LinkedList<>();
		ZqlParser parser = new ZqlParser(mConnectionPool.getDatabaseEngine());
		for (String stmt : stmts)
		{
			Node selectNode = parser.parse(stmt);
			ZDek.CHECK(selectNode.getNodeType() == Node.Type.SELECT);
			selectDatas.add(getSelectData((ZqlParser.AST.Select) selectNode));
		}
		return new MySelector(this, selectDatas);
	}

	@Override
	public int beginTrans() throws Exception
	{
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			// Raises the lock count. The connection stays held until commitTrans or rollbackTrans
			// calls unlock.
			lock();
		}
		return mConnection.beginTrans();
	}

	@Override
	public void commitTrans(int transactionId) throws Exception
	{
		assert(isLocked());
		
		ZDate commitTime = ZDate.now();
		// Only the outermost transaction id, 1, that has not been rolled back sends notifications.
		// A failure to notify rolls the transaction back and rethrows.
		if (transactionId == 1 && !mConnection.transactionIsRollbacked())
		{
			try
			{
				triggerTransactionNotifications(commitTime);
			}
			catch (Exception e)
			{
				// If we can't notify, we abort the transaction
				mConnection.rollbackTrans(transactionId);
				throw e;
			}
		}
		
		mConnection.commitTrans(transactionId);
		
		// Audit events are logged only after the database commit, stamped with the same commit
		// time as the notifications, and the list is cleared even when logging throws.
		if (mAuditEvents != null && !mAuditEvents.isEmpty())
		{
			try
			{
				for (AuditLog.AuditEvent event : mAuditEvents)
				{
					event.mTime = commitTime;
				}
				mSession.getAuditLogger().log(mAuditEvents);
			}
			finally
			{
				mAuditEvents.clear();
			}
		}
		
		unlock();
	}

	@Override
	public void rollbackTrans(int transactionId) throws Exception
	{
		// Pending notifications and audit events are dropped first, so a rolled-back transaction
		// reports nothing.
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			if (mNotifications != null)
				mNotifications.clear();
			if (mAuditEvents != null)
				mAuditEvents.clear();
		}
		
		mConnection.rollbackTrans(transactionId);
		
		try (ZLocker locker = new ZLocker(mObjectLock))
		{
			unlock();
		}
	}
	
	@Override
	public void keepTransactionAlive(int transactionId) throws Exception
	{
		mConnection.keepTransactionAlive(transactionId);
	}

	/**
	 * A Locker makes the call work outside a transaction by holding the connection just for its
	 * duration.
	 */
	@Override
	public long getNextSequenceValue(String sequenceName) throws Exception
	{
		try (Locker locker = new Locker(this))
		{
			return mConnection.getNextSequenceValue(sequenceName);
		}
	}
	
	@Override
	public long resetSequenceValue(String sequenceName) throws Exception
	{
		try (Locker locker = new Locker(this))
		{
			return mConnection.resetSequenceValue(sequenceName);
		}
	}

	@Override
	public LinkedList<StatementParameterData> executeDirect(String request, LinkedList<StatementParameterData> parameters) throws PhysicalConnectionException, SQLException
	{
		// As in DirectConnection, the caller holds the connection, for example inside a transaction.
		return mConnection.executeDirect(request, parameters);
	}

	public static class AccessException extends ZException
	{
		private static final long serialVersionUID = -3910799301309737808L;
		
		public AccessException(AccessType accessType, Table accessTable)
		{
			// The message names only the access type, through getAccessName.
			super(String.format("No right for %s", getAccessName(accessType))); //$NON-NLS-1$
		}
		
		private static String getAccessName(AccessType accessType)
		{
			switch (accessType)
			{
				case CHANGE_RIGHT:
					return "chaning right"; //$NON-NLS-1$
				case CREATE:
					return "creation"; //$NON-NLS-1$
				case DELETE:
					return "deleting"; //$NON-NLS-1$
				case READ:
					return "reading"; //$NON-NLS-1$
				case UPDATE:
					return "updating"; //$NON-NLS-1$
				default:
					throw new AssertionError();
			}
		}
	}
	
	/**
	 * Single instance used by saveAuditLog for inserts. The private constructor prevents others.
	 */
	public static class AuditDBInsert implements AuditType
	{
		private static AuditDBInsert smInstance = new AuditDBInsert();
		@Override
		public String getCode()
		{
			return "SQL.INSERT";
		}

		private AuditDBInsert()
		{
		}
	}
	
	/**
	 * Single instance used by saveAuditLog for updates.
	 */
	public static class AuditDBUpdate implements AuditType
	{
		private static AuditDBUpdate smInstance = new AuditDBUpdate();
		@Override
		public String getCode()
		{
			return "SQL.UPDATE";
		}

		private AuditDBUpdate()
		{
		}
	}
	
	/**
	 * Single instance used by saveAuditLog for deletes.
	 */
	public static class AuditDBDelete implements AuditType
	{
		private static AuditDBDelete smInstance = new AuditDBDelete();
		@Override
		public String getCode()
		{
			return "SQL.DELETE";
		}

		private AuditDBDelete()
		{
		}
	}

	/**
	 * Domain logger under the name "ZQL.LogicalConnection", created once for smLogger.
	 */
	static class MyLogger extends DomainLogger
	{
		private MyLogger()
		{
			super("ZQL.LogicalConnection");
		}
	}
}
