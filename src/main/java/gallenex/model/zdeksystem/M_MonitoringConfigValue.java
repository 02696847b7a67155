/*
 * Holds the model handles for the MonitoringConfigValue table, with three columns at positions 0
 * to 2. For each column it gives the bare name, the table-qualified name, and the Model.Column
 * taken by position.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_MonitoringConfigValue {

	static { zdeksystem.initialize(); }

	public static final String NAME = "zdeksystem.MonitoringConfigValue";
	/**
	 * Runs after the static block above, since static initializers run in textual order, so
	 * zdeksystem.initialize() has run before the model is looked up.
	 */
	public static final Model.Table table = Model.getModel("zdeksystem").getTable("MonitoringConfigValue");
	public static final Sql.Selector selector = new Sql.Selector(table);

	public static final String n_MonitoringConfigValue_Id = "MonitoringConfigValue_Id";
	public static final String fn_MonitoringConfigValue_Id = "MonitoringConfigValue.MonitoringConfigValue_Id";
	/**
	 * The column is taken by position, so the index has to follow the table's column order.
	 */
	public final static Model.Column col_MonitoringConfigValue_Id = table.getColumn(0);
	public static final String n_Name = "Name";
	public static final String fn_Name = "MonitoringConfigValue.Name";
	public final static Model.Column col_Name = table.getColumn(1);
	public static final String n_Value = "Value";
	public static final String fn_Value = "MonitoringConfigValue.Value";
	public final static Model.Column col_Value = table.getColumn(2);
	}
