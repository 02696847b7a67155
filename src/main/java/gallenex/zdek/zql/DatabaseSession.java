package gallenex.zdek.zql;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.util.AuditLog;

/**
 *
 * Point of integration between ZQL and a solution.
 *
 * Defines user identification and security.
 *
 */
public abstract class DatabaseSession
{

	/**
	 * Kinds of access passed to canAccess together with the table, element id and column name.
	 */
	public enum AccessType
	{
		READ,
		CREATE,
		UPDATE,
		DELETE,
		CHANGE_RIGHT
	}


	/**
	 * @return true if session is super user
	 */
	public abstract boolean isSuperUser();


	/**
	 * @return identifier of the user of this session
	 */
	public abstract long getUserId();


	/**
	 * Notify all resulting notifications from an operation.
	 * @param notifications
	 */
	public abstract void notify(LogicalConnection connection, ZDate timestamp, LinkedList<SqlNotification> notifications)
		throws Exception;


	/**
	 * Check access to a table.
	 * @param accessType
	 * @param table
	 * @return
	 */
	public abstract boolean canAccess(
		AccessType accessType,
		Model.Table table,
		long elementId,
		String columnName);


	/**
	 * Return audit logger to record users database operations. 
	 * 
	 * @return Auditor to log user actions. null if auditing is not required.
	 */
	
	public AuditLog.AuditLogger getAuditLogger()
	{
		// Returning null turns auditing off. Subclasses override this when user operations must be
		// recorded.
		return null;
	}

}
