/*
 * Exposes the SYS_DCAffiliation table of the zdeksystem model as static handles for building
 * queries: a model-qualified NAME, the Table itself, a Sql.Selector over it, and, for each of its
 * twelve columns, a bare name, a table-qualified name and a Column object. The static block fills
 * the non-constant handles once, when the class is first initialized. The order inside that block
 * matters: the model is initialized, the table is fetched, the selector is built on that table,
 * and the columns are then read from it by position.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_DCAffiliation {

	   /**
	    * NAME prefixes the table with the model name, while each fn_ constant prefixes the column
	    * with the table name only, for example fn_Url is "SYS_DCAffiliation" + "." + "Url".
	    */
	   public static final String NAME = "zdeksystem.SYS_DCAffiliation";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   /**
	    * The n_ and fn_ strings are compile-time constants, so Java inlines them into callers and
	    * reading one never runs the static block; only table, selector and the col_ fields trigger
	    * it.
	    */
	   public static final String n_DCAffiliation_ID = "DCAffiliation_ID";
	   public static final String fn_DCAffiliation_ID = "SYS_DCAffiliation.DCAffiliation_ID";
	   public static final Column col_DCAffiliation_ID;
	   
	   public static final String n_InvocationId = "InvocationId";
	   public static final String fn_InvocationId = "SYS_DCAffiliation.InvocationId";
	   public static final Column col_InvocationId;
	   
	   public static final String n_HighestCommittedUSN = "HighestCommittedUSN";
	   public static final String fn_HighestCommittedUSN = "SYS_DCAffiliation.HighestCommittedUSN";
	   public static final Column col_HighestCommittedUSN;
	   
	   public static final String n_Url = "Url";
	   public static final String fn_Url = "SYS_DCAffiliation.Url";
	   public static final Column col_Url;
	   
	   public static final String n_BindUser = "BindUser";
	   public static final String fn_BindUser = "SYS_DCAffiliation.BindUser";
	   public static final Column col_BindUser;
	   
	   public static final String n_BindPassword = "BindPassword";
	   public static final String fn_BindPassword = "SYS_DCAffiliation.BindPassword";
	   public static final Column col_BindPassword;
	   
	   public static final String n_SyncBaseDN = "SyncBaseDN";
	   public static final String fn_SyncBaseDN = "SYS_DCAffiliation.SyncBaseDN";
	   public static final Column col_SyncBaseDN;
	   
	   public static final String n_SearchFilter = "SearchFilter";
	   public static final String fn_SearchFilter = "SYS_DCAffiliation.SearchFilter";
	   public static final Column col_SearchFilter;
	   
	   public static final String n_SearchDeletedObjectsFilter = "SearchDeletedObjectsFilter";
	   public static final String fn_SearchDeletedObjectsFilter = "SYS_DCAffiliation.SearchDeletedObjectsFilter";
	   public static final Column col_SearchDeletedObjectsFilter;
	   
	   public static final String n_AttributesToSync = "AttributesToSync";
	   public static final String fn_AttributesToSync = "SYS_DCAffiliation.AttributesToSync";
	   public static final Column col_AttributesToSync;
	   
	   public static final String n_RootDN = "RootDN";
	   public static final String fn_RootDN = "SYS_DCAffiliation.RootDN";
	   public static final Column col_RootDN;
	   
	   public static final String n_DCGuid = "DCGuid";
	   public static final String fn_DCGuid = "SYS_DCAffiliation.DCGuid";
	   public static final Column col_DCGuid;
	   
	   static {
		   // Runs before Model.getModel so that the lookup happens after whatever setup initialize
		   // performs; if any step in this block throws, class initialization fails and every
		   // later use of the class raises NoClassDefFoundError.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_DCAffiliation");
		   selector = new Sql.Selector(table);

		   // Each Column is taken by index, not by the n_ names above, so the indexes must follow
		   // the table's column order, with 0 for DCAffiliation_ID through 11 for DCGuid; if that
		   // order changes, these fields point at other columns.
		   col_DCAffiliation_ID = table.getColumn(0);
		   col_InvocationId = table.getColumn(1);
		   col_HighestCommittedUSN = table.getColumn(2);
		   col_Url = table.getColumn(3);
		   col_BindUser = table.getColumn(4);
		   col_BindPassword = table.getColumn(5);
		   col_SyncBaseDN = table.getColumn(6);
		   col_SearchFilter = table.getColumn(7);
		   col_SearchDeletedObjectsFilter = table.getColumn(8);
		   col_AttributesToSync = table.getColumn(9);
		   col_RootDN = table.getColumn(10);
		   col_DCGuid = table.getColumn(11);
	   }
}
