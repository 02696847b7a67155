/*
 * Declares static constants for the SYS_PredictiveFieldValue table of the zdeksystem model, for
 * use with Sql.Selector. Each of the five columns gets three constants: the bare name (n_), the
 * name prefixed with the table (fn_), and the Model.Column looked up by position (col_).
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_PredictiveFieldValue {
    static { zdeksystem.initialize(); }
    public static final String NAME = "zdeksystem.SYS_PredictiveFieldValue";
    public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_PredictiveFieldValue" );
    public static final Sql.Selector selector = new Sql.Selector(table);
    public static final String n_PredictiveFieldValue_Id    = "PredictiveFieldValue_Id";
    public static final String fn_PredictiveFieldValue_Id    = "SYS_PredictiveFieldValue.PredictiveFieldValue_Id";
    /**
     * Columns are fetched by index, so indices 0 to 4 must follow this table's column order in the
     * model.
     */
    public static final Model.Column col_PredictiveFieldValue_Id = table.getColumn(0);
    public static final String n_FieldValue    = "FieldValue";
    public static final String fn_FieldValue    = "SYS_PredictiveFieldValue.FieldValue";
    public static final Model.Column col_FieldValue = table.getColumn(1);
    public static final String n_ValueCount    = "ValueCount";
    public static final String fn_ValueCount    = "SYS_PredictiveFieldValue.ValueCount";
    public static final Model.Column col_ValueCount = table.getColumn(2);
    public static final String n_LastUpdate    = "LastUpdate";
    public static final String fn_LastUpdate    = "SYS_PredictiveFieldValue.LastUpdate";
    public static final Model.Column col_LastUpdate = table.getColumn(3);
    public static final String n_PredictiveField_Id    = "PredictiveField_Id";
    public static final String fn_PredictiveField_Id    = "SYS_PredictiveFieldValue.PredictiveField_Id";
    public static final Model.Column col_PredictiveField_Id = table.getColumn(4);
}
