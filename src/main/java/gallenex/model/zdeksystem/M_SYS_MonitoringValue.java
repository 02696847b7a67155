/*
 * Gives query code static access to the SYS_MonitoringValue table of the zdeksystem model: its
 * qualified NAME, the Table, a Sql.Selector over it, and a bare name, a table-qualified name and a
 * Column for each of its seventeen columns. The class holds no per-instance state; the static
 * block fills the Table, the selector and the Column fields once, at class initialization. The
 * selector and the columns are derived from the fetched table, so the lookup has to come before
 * both.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_MonitoringValue {

	   /**
	    * The fn_ constants are written with the table name alone as their prefix, for example
	    * fn_Average is "SYS_MonitoringValue.Average", while NAME also carries the model name.
	    */
	   public static final String NAME = "zdeksystem.SYS_MonitoringValue";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   /**
	    * The n_ and fn_ values are compile-time constants that callers inline, so using them does
	    * not initialize this class, unlike table, selector and the col_ fields.
	    */
	   public static final String n_MonitoringValue_Id = "MonitoringValue_Id";
	   public static final String fn_MonitoringValue_Id = "SYS_MonitoringValue.MonitoringValue_Id";
	   public static final Column col_MonitoringValue_Id;
	   
	   public static final String n_DumpDateTime = "DumpDateTime";
	   public static final String fn_DumpDateTime = "SYS_MonitoringValue.DumpDateTime";
	   public static final Column col_DumpDateTime;
	   
	   public static final String n_AppName = "AppName";
	   public static final String fn_AppName = "SYS_MonitoringValue.AppName";
	   public static final Column col_AppName;
	   
	   public static final String n_AppIdentifier = "AppIdentifier";
	   public static final String fn_AppIdentifier = "SYS_MonitoringValue.AppIdentifier";
	   public static final Column col_AppIdentifier;
	   
	   public static final String n_VariableName = "VariableName";
	   public static final String fn_VariableName = "SYS_MonitoringValue.VariableName";
	   public static final Column col_VariableName;

	   public static final String n_Unit = "Unit";
	   public static final String fn_Unit = "SYS_MonitoringValue.Unit";
	   public static final Column col_Unit;
	   
	   public static final String n_CurrValue = "CurrValue";
	   public static final String fn_CurrValue = "SYS_MonitoringValue.CurrValue";
	   public static final Column col_CurrValue;
	   
	   public static final String n_MinValue = "MinValue";
	   public static final String fn_MinValue = "SYS_MonitoringValue.MinValue";
	   public static final Column col_MinValue;

	   /**
	    * The minimum and the maximum each span three columns, a value, a time and a context, and
	    * the static block binds them as consecutive indexes, 7 to 9 for the minimum and 10 to 12
	    * for the maximum.
	    */
	   public static final String n_MinValueTime  = "MinValueTime";
	   public static final String fn_MinValueTime = "SYS_MonitoringValue.MinValueTime";
	   public static final Column col_MinValueTime;
	   
	   public static final String n_MinValueContext  = "MinValueContext";
	   public static final String fn_MinValueContext = "SYS_MonitoringValue.MinValueContext";
	   public static final Column col_MinValueContext;

	   public static final String n_MaxValue = "MaxValue";
	   public static final String fn_MaxValue = "SYS_MonitoringValue.MaxValue";
	   public static final Column col_MaxValue;

	   public static final String n_MaxValueTime  = "MaxValueTime";
	   public static final String fn_MaxValueTime = "SYS_MonitoringValue.MaxValueTime";
	   public static final Column col_MaxValueTime;

	   public static final String n_MaxValueContext  = "MaxValueContext";
	   public static final String fn_MaxValueContext = "SYS_MonitoringValue.MaxValueContext";
	   public static final Column col_MaxValueContext;

	   public static final String n_Average = "Average";
	   public static final String fn_Average = "SYS_MonitoringValue.Average";
	   public static final Column col_Average;

	   public static final String n_StandardDeviation = "StandardDeviation";
	   public static final String fn_StandardDeviation = "SYS_MonitoringValue.StandardDeviation";
	   public static final Column col_StandardDeviation;

	   public static final String n_WarningCount = "WarningCount";
	   public static final String fn_WarningCount = "SYS_MonitoringValue.WarningCount";
	   public static final Column col_WarningCount;

	   public static final String n_ErrorCount = "ErrorCount";
	   public static final String fn_ErrorCount = "SYS_MonitoringValue.ErrorCount";
	   public static final Column col_ErrorCount;
	
	   
	   static {
		   // Runs before Model.getModel; if it or any later step throws, the class fails to
		   // initialize and later accesses raise NoClassDefFoundError.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_MonitoringValue");
		   selector = new Sql.Selector(table);

		   // Indexes 0 to 16 follow the table's column order rather than the declared names, so
		   // changing the column order in the model moves these bindings to other columns.
		   col_MonitoringValue_Id = table.getColumn(0);
		   col_DumpDateTime = table.getColumn(1);
		   col_AppName = table.getColumn(2);
		   col_AppIdentifier = table.getColumn(3);
		   col_VariableName = table.getColumn(4);
		   col_Unit = table.getColumn(5);
		   col_CurrValue = table.getColumn(6);
		   col_MinValue = table.getColumn(7);
		   col_MinValueTime = table.getColumn(8);
		   col_MinValueContext = table.getColumn(9);
		   col_MaxValue = table.getColumn(10);
		   col_MaxValueTime = table.getColumn(11);
		   col_MaxValueContext = table.getColumn(12);
		   col_Average = table.getColumn(13);
		   col_StandardDeviation = table.getColumn(14);
		   col_WarningCount = table.getColumn(15);
		   col_ErrorCount = table.getColumn(16);

	   }
}
