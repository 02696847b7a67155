/*
 * Provides the SYS_PredictiveField table of the zdeksystem model as static handles: the Table, a
 * Sql.Selector over it, and a bare name, a qualified name and a Column for each of its four
 * columns, all set in the static block.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_PredictiveField {

	   public static final String NAME = "zdeksystem.SYS_PredictiveField";
	   public static final Table table;
	   public static final Sql.Selector selector;
	   
	   public static final String n_PredictiveField_Id = "PredictiveField_Id";
	   public static final String fn_PredictiveField_Id = "SYS_PredictiveField.PredictiveField_Id";
	   public static final Column col_PredictiveField_Id;
	   
	   public static final String n_FieldCode = "FieldCode";
	   public static final String fn_FieldCode = "SYS_PredictiveField.FieldCode";
	   public static final Column col_FieldCode;

	   public static final String n_FieldDefinition = "FieldDefinition";
	   public static final String fn_FieldDefinition = "SYS_PredictiveField.FieldDefinition";
	   public static final Column col_FieldDefinition;
		  
	   public static final String n_LastUpdate = "LastUpdate";
	   public static final String fn_LastUpdate = "SYS_PredictiveField.LastUpdate";
	   public static final Column col_LastUpdate;

	   static {
		   // Runs first, because the table fetched on the next line feeds both the selector and
		   // the column bindings.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_PredictiveField");
		   selector = new Sql.Selector(table);

		   // Indexes 0 to 3 follow the table's column order; if that order changes, these fields
		   // point at other columns.
		   col_PredictiveField_Id = table.getColumn(0);
		   col_FieldCode = table.getColumn(1);
		   col_FieldDefinition = table.getColumn(2);
		   col_LastUpdate = table.getColumn(3);
	   }
}
