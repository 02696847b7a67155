/*
 * Exposes the SYS_Server table of the zdeksystem model as static constants: the table handle, a
 * selector, and a name, a qualified name and a column handle for each of its four columns.
 * Everything is resolved once, at class load.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_Server {
    static { zdeksystem.initialize(); }
    public static final String NAME = "zdeksystem.SYS_Server";
    public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_Server" );
    public static final Sql.Selector selector = new Sql.Selector(table);
    public static final String n_Server_Id    = "Server_Id";
    public static final String fn_Server_Id    = "SYS_Server.Server_Id";
    public static final Model.Column col_Server_Id = table.getColumn(0);
    public static final String n_Name    = "Name";
    public static final String fn_Name    = "SYS_Server.Name";
    public static final Model.Column col_Name = table.getColumn(1);
    public static final String n_StartTime    = "StartTime";
    public static final String fn_StartTime    = "SYS_Server.StartTime";
    public static final Model.Column col_StartTime = table.getColumn(2);
    public static final String n_LastCallTime    = "LastCallTime";
    public static final String fn_LastCallTime    = "SYS_Server.LastCallTime";
    public static final Model.Column col_LastCallTime = table.getColumn(3);
}
