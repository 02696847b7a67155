/*
 * Maps the four columns of the SYS_PermanentSession table of the zdeksystem model to name
 * constants and Column handles, with the Table and a Sql.Selector built on it. The static block
 * assigns these once, when the class is first initialized, and the selector and the columns depend
 * on the table fetched there.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_PermanentSession {

	   public static final String NAME = "zdeksystem.SYS_PermanentSession";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   public static final String n_PermanentSession_Id  = "PermanentSession_Id";
	   public static final String fn_PermanentSession_Id = "SYS_PermanentSession.PermanentSession_Id";
	   public static final Column col_PermanentSession_Id;
	   
	   public static final String n_Name  = "Name";
	   public static final String fn_Name = "SYS_PermanentSession.Name";
	   public static final Column col_Name;
	   
	   public static final String n_LastAcknowledegedNotif_Id  = "LastAcknowledegedNotif_Id";
	   public static final String fn_LastAcknowledegedNotif_Id = "SYS_PermanentSession.LastAcknowledegedNotif_Id";
	   public static final Column col_LastAcknowledegedNotif_Id;
	   
	   public static final String n_LastAcknowledgedNotifTime  = "LastAcknowledgedNotifTime";
	   public static final String fn_LastAcknowledgedNotifTime = "SYS_PermanentSession.LastAcknowledgedNotifTime";
	   public static final Column col_LastAcknowledgedNotifTime;
	   
	   static {
		   // Runs before the model lookup, so the lookup happens after this setup.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_PermanentSession");
		   selector = new Sql.Selector(table);

		   // Columns are read by position, 0 to 3; the field names and their n_ strings have no
		   // effect on which Column each field gets.
		   col_PermanentSession_Id = table.getColumn(0);
		   col_Name = table.getColumn(1);
		   col_LastAcknowledegedNotif_Id = table.getColumn(2);
		   col_LastAcknowledgedNotifTime = table.getColumn(3);
	   }
}
