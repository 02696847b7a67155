package gallenex.zdek.util;

import java.util.LinkedList;

import gallenex.zdek.ZDate;

/**
 * Records of what users did, handed to the application's AuditLogger.
 */
public class AuditLog
{
	/**
	 * Kind of an audited operation.
	 */
	public interface AuditType
	{
		String getCode();
	}

	/**
	 * Receives the events of a committed transaction.
	 */
	public interface AuditLogger
	{
		void log(LinkedList<AuditEvent> events) throws Exception;
	}

	public static class AuditEvent
	{
		public AuditType mType;
		public long mUserId;
		public String mParam0;
		public String mTableName;
		public long mRowId;
		public String mParam1;
		/**
		 * Set when the transaction commits.
		 */
		public ZDate mTime;

		public AuditEvent(AuditType type, long userId, String param0, String tableName, long rowId, String param1)
		{
			mType = type;
			mUserId = userId;
			mParam0 = param0;
			mTableName = tableName;
			mRowId = rowId;
			mParam1 = param1;
		}
	}
}
