/*
 * Provides static handles on the SYS_IdCardData table of the zdeksystem model: the Table, a
 * selector built on it, and a bare name, a qualified name and a Column for each of its five
 * columns. Every non-constant handle is assigned in the static block when the class is first
 * initialized.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_IdCardData {

	   public static final String NAME = "zdeksystem.SYS_IdCardData";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   public static final String n_IdCardData_ID  = "IdCardData_ID";
	   public static final String fn_IdCardData_ID = "SYS_IdCardData.IdCardData_ID";
	   public static final Column col_IdCardData_ID;
	   
	   public static final String n_CardData  = "CardData";
	   public static final String fn_CardData = "SYS_IdCardData.CardData";
	   public static final Column col_CardData;
	   
	   public static final String n_RegisteredDevice_ID = "RegisteredDevice_ID";
	   public static final String fn_RegisteredDevice_ID = "SYS_IdCardData.RegisteredDevice_ID";
	   public static final Column col_RegisteredDevice_ID;

	   public static final String n_UserStamp = "UserStamp";
	   public static final String fn_UserStamp = "SYS_IdCardData.UserStamp";
	   public static final Column col_UserStamp;

	   public static final String n_TimeStamp = "TimeStamp";
	   public static final String fn_TimeStamp = "SYS_IdCardData.TimeStamp";
	   public static final Column col_TimeStamp;

	   
	   static {
		   // Called before the table lookup, which feeds the selector and every col_ field
		   // assigned below.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_IdCardData");
		   selector = new Sql.Selector(table);

		   // Indexes 0 to 4 follow the table's column order; the n_ strings play no part in
		   // deciding which Column each field receives.
		   col_IdCardData_ID = table.getColumn(0);
		   col_CardData = table.getColumn(1);
		   col_RegisteredDevice_ID = table.getColumn(2);
		   col_UserStamp = table.getColumn(3);
		   col_TimeStamp = table.getColumn(4);

	   }
}
