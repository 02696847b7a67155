package gallenex.zdek.zql;

import gallenex.model.zdeksystem.M_SYS_NamedLock;
import gallenex.model.zdeksystem.M_SYS_NamedLockType;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;

/**
 * A lock shared by every process of the database, kept as a row of SYS_NamedLock. The row holds
 * the lock until it is released by close or until its expiry time passes, so a process that died
 * does not hold it forever; keepLocked moves the expiry time on.
 */
public class DBLock implements AutoCloseable
{
	/**
	 * Time for which a lock is held without a call to keepLocked.
	 */
	private static final long LOCK_DURATION = 5 * 60 * 1000;

	/**
	 * Kind of lock, kept as a row of SYS_NamedLockType.
	 */
	public static class Type
	{
		String mCode;
		String mDescription;

		public Type(String code, String description)
		{
			mCode = code;
			mDescription = description;
		}
	}

	/**
	 * The lock is held by somebody else; the message is the one its holder gave.
	 */
	public static class AlreadyLockedException extends ZException
	{
		private static final long serialVersionUID = 1L;

		public AlreadyLockedException(String message)
		{
			super(message);
		}
	}

	private LogicalConnection mConnection;
	private long mLockId;

	/**
	 * Takes the lock or throws AlreadyLockedException.
	 */
	public DBLock(Type type, LogicalConnection connection, String name, String message, long sessionId) throws Exception
	{
		mConnection = connection;
		int transaction = connection.beginTrans();
		try
		{
			long typeId = getTypeId(type);
			Sql.Node where = Sql.and(Sql.eq(M_SYS_NamedLock.col_NamedLockType_ID, typeId), Sql.eq(M_SYS_NamedLock.col_LockName, name));
			connection.delete(Sql.buildDelete(M_SYS_NamedLock.table, Sql.and(where, Sql.lt(M_SYS_NamedLock.col_ExpireAt, ZDate.now()))));
			Sql.Query query = new Sql.Query(M_SYS_NamedLock.selector, where);
			query.setForUpdate();
			try (Selector selector = connection.select(query.getSqlSelect()))
			{
				Object[] row = selector.fetchNextRow();
				if (row != null)
				{
					throw new AlreadyLockedException((String) row[M_SYS_NamedLock.col_Message.getIndex()]);
				}
			}
			mLockId = connection.insert(Sql.buildInsert(M_SYS_NamedLock.table,
					M_SYS_NamedLock.col_NamedLockType_ID, typeId,
					M_SYS_NamedLock.col_LockName, name,
					M_SYS_NamedLock.col_Message, message,
					M_SYS_NamedLock.col_ExpireAt, getExpiryTime(),
					M_SYS_NamedLock.col_Session_Id, (sessionId == 0) ? null : sessionId));
			connection.commitTrans(transaction);
		}
		catch (Exception e)
		{
			connection.rollbackTrans(transaction);
			throw e;
		}
	}

	/**
	 * Moves the expiry time of the lock on.
	 */
	public void keepLocked() throws Exception
	{
		mConnection.update(Sql.buildUpdate(M_SYS_NamedLock.table, mLockId, M_SYS_NamedLock.col_ExpireAt, getExpiryTime()));
	}

	/**
	 * Releases the lock.
	 */
	@Override
	public void close() throws Exception
	{
		mConnection.delete(Sql.buildDelete(M_SYS_NamedLock.table, mLockId));
	}

	private static ZDate getExpiryTime()
	{
		return new ZDate(System.currentTimeMillis() + LOCK_DURATION);
	}

	/**
	 * The id of the type's row, which is created on first use.
	 */
	private long getTypeId(Type type) throws Exception
	{
		Sql.Query query = new Sql.Query(M_SYS_NamedLockType.selector, Sql.eq(M_SYS_NamedLockType.col_LockTypeName, type.mCode));
		try (Selector selector = mConnection.select(query.getSqlSelect()))
		{
			Object[] row = selector.fetchNextRow();
			if (row != null)
			{
				return (Long) row[M_SYS_NamedLockType.col_NamedLockType_ID.getIndex()];
			}
		}
		return mConnection.insert(Sql.buildInsert(M_SYS_NamedLockType.table,
				M_SYS_NamedLockType.col_LockTypeName, type.mCode,
				M_SYS_NamedLockType.col_Description, type.mDescription));
	}
}
