/*
 * Exposes the three columns of the SYS_NamedLockType table of the zdeksystem model as name
 * constants and Column handles, with the Table and a Sql.Selector over it, all set once in the
 * static block.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_NamedLockType {

	   public static final String NAME = "zdeksystem.SYS_NamedLockType";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   public static final String n_NamedLockType_ID = "NamedLockType_ID";
	   public static final String fn_NamedLockType_ID = "SYS_NamedLockType.NamedLockType_ID";
	   public static final Column col_NamedLockType_ID;
	   
	   public static final String n_LockTypeName = "LockTypeName";
	   public static final String fn_LockTypeName = "SYS_NamedLockType.LockTypeName";
	   public static final Column col_LockTypeName;
	   
	   public static final String n_Description = "Description";
	   public static final String fn_Description = "SYS_NamedLockType.Description";
	   public static final Column col_Description;
	   
	   static {
		   // Runs first, because the table lookup, the selector and the positional column bindings
		   // all come after it.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_NamedLockType");
		   selector = new Sql.Selector(table);

		   // Indexes 0 to 2 follow the table's column order.
		   col_NamedLockType_ID = table.getColumn(0);
		   col_LockTypeName = table.getColumn(1);
		   col_Description = table.getColumn(2);
	   }
}
