/*
 * Maps the SYS_MonitoringMessage table of the zdeksystem model onto static constants and handles
 * so that queries can refer to it without repeating literal names. Each of the eleven columns has
 * three members: the bare column name, the name qualified with the table, and the Column object.
 * The static block sets the Table, the Sql.Selector built on it and the Column objects in that
 * order, because the selector and the columns both come from the fetched table.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_MonitoringMessage {

	   /**
	    * NAME puts the model name in front of the table name, whereas the fn_ constants use the
	    * table name as their prefix, as in fn_Unit, which is "SYS_MonitoringMessage.Unit".
	    */
	   public static final String NAME = "zdeksystem.SYS_MonitoringMessage";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   /**
	    * These String fields are constant expressions, so code that reads them compiles in the
	    * literal value and does not trigger the static block.
	    */
	   public static final String n_MonitoringMessage_Id = "MonitoringMessage_Id";
	   public static final String fn_MonitoringMessage_Id = "SYS_MonitoringMessage.MonitoringMessage_Id";
	   public static final Column col_MonitoringMessage_Id;
	   
	   public static final String n_MessageDateTime = "MessageDateTime";
	   public static final String fn_MessageDateTime = "SYS_MonitoringMessage.MessageDateTime";
	   public static final Column col_MessageDateTime;
	   
	   public static final String n_Message = "Message";
	   public static final String fn_Message = "SYS_MonitoringMessage.Message";
	   public static final Column col_Message;
	   
	   public static final String n_AppName = "AppName";
	   public static final String fn_AppName = "SYS_MonitoringMessage.AppName";
	   public static final Column col_AppName;
	   
	   public static final String n_AppIdentifier = "AppIdentifier";
	   public static final String fn_AppIdentifier = "SYS_MonitoringMessage.AppIdentifier";
	   public static final Column col_AppIdentifier;
	   
	   public static final String n_VariableName = "VariableName";
	   public static final String fn_VariableName = "SYS_MonitoringMessage.VariableName";
	   public static final Column col_VariableName;

	   public static final String n_Unit = "Unit";
	   public static final String fn_Unit = "SYS_MonitoringMessage.Unit";
	   public static final Column col_Unit;
	   
	   public static final String n_Value = "Value";
	   public static final String fn_Value = "SYS_MonitoringMessage.Value";
	   public static final Column col_Value;

	   public static final String n_MessageContext  = "MessageContext";
	   public static final String fn_MessageContext = "SYS_MonitoringMessage.MessageContext";
	   public static final Column col_MessageContext;
	   
	   public static final String n_MessageType  = "MessageType";
	   public static final String fn_MessageType = "SYS_MonitoringMessage.MessageType";
	   public static final Column col_MessageType;
	   
	   public static final String n_MessageLevel  = "MessageLevel";
	   public static final String fn_MessageLevel = "SYS_MonitoringMessage.MessageLevel";
	   public static final Column col_MessageLevel;
	
	   
	   static {
		   // Runs first so that the model lookup on the next line takes place after this setup; an
		   // exception anywhere in the block leaves the class unusable for the rest of the run.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_MonitoringMessage");
		   selector = new Sql.Selector(table);

		   // Binding is positional: index 0 is MonitoringMessage_Id and index 10 is MessageLevel.
		   // Java requires each blank final col_ field to be assigned exactly once here, so adding
		   // a column means declaring a field and assigning it the next index.
		   col_MonitoringMessage_Id = table.getColumn(0);
		   col_MessageDateTime = table.getColumn(1);
		   col_Message = table.getColumn(2);
		   col_AppName = table.getColumn(3);
		   col_AppIdentifier = table.getColumn(4);
		   col_VariableName = table.getColumn(5);
		   col_Unit = table.getColumn(6);
		   col_Value = table.getColumn(7);
		   col_MessageContext = table.getColumn(8);
		   col_MessageType = table.getColumn(9);
		   col_MessageLevel = table.getColumn(10);
	   }
}
