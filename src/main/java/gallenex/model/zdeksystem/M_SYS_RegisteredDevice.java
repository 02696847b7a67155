/*
 * Holds constants for the SYS_RegisteredDevice table in the zdeksystem model: its model-qualified
 * name, the table handle, a selector over it, and, for each of its eight columns, a bare name, a
 * "SYS_RegisteredDevice."-prefixed name and a column handle. All fields are static final and are
 * set once, in declaration order, when the class is first loaded.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_RegisteredDevice {
    static { zdeksystem.initialize(); }
    public static final String NAME = "zdeksystem.SYS_RegisteredDevice";
    public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_RegisteredDevice" );
    /**
     * The selector is built from the table handle, so it must stay after the table field, since a
     * simple-name reference to a later static field does not compile.
     */
    public static final Sql.Selector selector = new Sql.Selector(table);
    public static final String n_RegisteredDevice_Id    = "RegisteredDevice_Id";
    public static final String fn_RegisteredDevice_Id    = "SYS_RegisteredDevice.RegisteredDevice_Id";
    public static final Model.Column col_RegisteredDevice_Id = table.getColumn(0);
    public static final String n_Generated_Id    = "Generated_Id";
    public static final String fn_Generated_Id    = "SYS_RegisteredDevice.Generated_Id";
    public static final Model.Column col_Generated_Id = table.getColumn(1);
    public static final String n_DeviceName    = "DeviceName";
    public static final String fn_DeviceName    = "SYS_RegisteredDevice.DeviceName";
    public static final Model.Column col_DeviceName = table.getColumn(2);
    public static final String n_DeviceType    = "DeviceType";
    public static final String fn_DeviceType    = "SYS_RegisteredDevice.DeviceType";
    public static final Model.Column col_DeviceType = table.getColumn(3);
    public static final String n_Session_Id    = "Session_Id";
    public static final String fn_Session_Id    = "SYS_RegisteredDevice.Session_Id";
    public static final Model.Column col_Session_Id = table.getColumn(4);
    public static final String n_CreationTime    = "CreationTime";
    public static final String fn_CreationTime    = "SYS_RegisteredDevice.CreationTime";
    public static final Model.Column col_CreationTime = table.getColumn(5);
    public static final String n_UserStamp    = "UserStamp";
    public static final String fn_UserStamp    = "SYS_RegisteredDevice.UserStamp";
    public static final Model.Column col_UserStamp = table.getColumn(6);
    public static final String n_TimeStamp    = "TimeStamp";
    public static final String fn_TimeStamp    = "SYS_RegisteredDevice.TimeStamp";
    /**
     * Column 7 is the last index used, so the handles cover positions 0 through 7 in order.
     */
    public static final Model.Column col_TimeStamp = table.getColumn(7);
}
