/*
 * Provides static handles for the SYS_Notification table of the zdeksystem model: the Table, a
 * Sql.Selector built on it, and a bare name, a qualified name and a Column for each of its six
 * columns. Only the String constants can be read without initializing the class; the other fields
 * are set in the static block, in the order setup, lookup, selector, then columns.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_Notification {

	   public static final String NAME = "zdeksystem.SYS_Notification";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   public static final String n_Notification_Id = "Notification_Id";
	   public static final String fn_Notification_Id = "SYS_Notification.Notification_Id";
	   public static final Column col_Notification_Id;
	   
	   public static final String n_SenderSession_Id  = "SenderSession_Id";
	   public static final String fn_SenderSession_Id = "SYS_Notification.SenderSession_Id";
	   public static final Column col_SenderSession_Id;
	   
	   public static final String n_SenderUser_Id  = "SenderUser_Id";
	   public static final String fn_SenderUser_Id = "SYS_Notification.SenderUser_Id";
	   public static final Column col_SenderUser_Id;

	   public static final String n_EmissionTime = "EmissionTime";
	   public static final String fn_EmissionTime = "SYS_Notification.EmissionTime";
	   public static final Column col_EmissionTime;

	   public static final String n_Subject = "Subject";
	   public static final String fn_Subject = "SYS_Notification.Subject";
	   public static final Column col_Subject;

	   public static final String n_Message = "Message";
	   public static final String fn_Message = "SYS_Notification.Message";
	   public static final Column col_Message;	   
	   
	   static {
		   // Runs before Model.getModel so that the lookup takes place after this setup; a failure
		   // here makes the class fail to initialize.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_Notification");
		   selector = new Sql.Selector(table);

		   // Binding by position means index 1 is SenderSession_Id and index 2 is SenderUser_Id;
		   // if these two change places in the table's column order, each field receives the
		   // other's column.
		   col_Notification_Id = table.getColumn(0);
		   col_SenderSession_Id = table.getColumn(1);
		   col_SenderUser_Id  = table.getColumn(2);
		   col_EmissionTime = table.getColumn(3);
		   col_Subject = table.getColumn(4);
		   col_Message = table.getColumn(5);
	   }
}
