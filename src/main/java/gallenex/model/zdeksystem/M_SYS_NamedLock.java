/*
 * Holds static handles for the SYS_NamedLock table of the zdeksystem model: the Table, a
 * Sql.Selector built from it, and a bare name, a qualified name and a Column for each of its eight
 * columns. The static block assigns them in a fixed order, first model setup, then the table
 * lookup, then the selector and the columns taken from that table.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_NamedLock {

	   public static final String NAME = "zdeksystem.SYS_NamedLock";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   public static final String n_NamedLock_ID = "NamedLock_ID";
	   public static final String fn_NamedLock_ID = "SYS_NamedLock.NamedLock_ID";
	   public static final Column col_NamedLock_ID;
	   
	   public static final String n_LockName = "LockName";
	   public static final String fn_LockName = "SYS_NamedLock.LockName";
	   public static final Column col_LockName;
	   
	   public static final String n_Message = "Message";
	   public static final String fn_Message = "SYS_NamedLock.Message";
	   public static final Column col_Message;
	   
	   public static final String n_ExpireAt = "ExpireAt";
	   public static final String fn_ExpireAt = "SYS_NamedLock.ExpireAt";
	   public static final Column col_ExpireAt;
	   
	   /**
	    * n_NamedLockType_ID holds the same string as the constant of the same name in
	    * M_SYS_NamedLockType, so only the fn_ strings, with their table prefixes, tell the two
	    * columns apart.
	    */
	   public static final String n_NamedLockType_ID = "NamedLockType_ID";
	   public static final String fn_NamedLockType_ID = "SYS_NamedLock.NamedLockType_ID";
	   public static final Column col_NamedLockType_ID;
	   
	   public static final String n_Session_Id = "Session_Id";
	   public static final String fn_Session_Id = "SYS_NamedLock.Session_Id";
	   public static final Column col_Session_Id;

	   public static final String n_UserStamp = "UserStamp";
	   public static final String fn_UserStamp = "SYS_NamedLock.UserStamp";
	   public static final Column col_UserStamp;

	   public static final String n_TimeStamp = "TimeStamp";
	   public static final String fn_TimeStamp = "SYS_NamedLock.TimeStamp";
	   public static final Column col_TimeStamp;

	   
	   static {
		   // Called before the model lookup on the next line, which the selector and the col_
		   // fields depend on.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_NamedLock");
		   selector = new Sql.Selector(table);

		   // Columns are taken by position from 0 to 7, so these indexes must keep matching the
		   // table's column order.
		   col_NamedLock_ID = table.getColumn(0);
		   col_LockName = table.getColumn(1);
		   col_Message = table.getColumn(2);
		   col_ExpireAt = table.getColumn(3);
		   col_NamedLockType_ID = table.getColumn(4);
		   col_Session_Id = table.getColumn(5);
		   col_UserStamp = table.getColumn(6);
		   col_TimeStamp = table.getColumn(7);

	   }
}
