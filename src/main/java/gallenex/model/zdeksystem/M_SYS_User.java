/*
 * Provides static constants for the SYS_User table of the zdeksystem model: the model-qualified
 * NAME, the table handle, a selector, and for each of its ten columns a bare name, a
 * "SYS_User."-prefixed name and a positional column handle. Everything is built once, in
 * declaration order, when the class loads.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_User {
    static { zdeksystem.initialize(); }
    public static final String NAME = "zdeksystem.SYS_User";
    public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_User" );
    public static final Sql.Selector selector = new Sql.Selector(table);
    public static final String n_User_Id    = "User_Id";
    public static final String fn_User_Id    = "SYS_User.User_Id";
    /**
     * Each col_ handle is looked up by index during class load. Indices 0 to 9 must track the
     * column order of SYS_User in the model, or a handle will point at a different column than its
     * name says.
     */
    public static final Model.Column col_User_Id = table.getColumn(0);
    public static final String n_UserName    = "UserName";
    public static final String fn_UserName    = "SYS_User.UserName";
    public static final Model.Column col_UserName = table.getColumn(1);
    public static final String n_UserPassword    = "UserPassword";
    public static final String fn_UserPassword    = "SYS_User.UserPassword";
    public static final Model.Column col_UserPassword = table.getColumn(2);
    public static final String n_LastLoginDate    = "LastLoginDate";
    public static final String fn_LastLoginDate    = "SYS_User.LastLoginDate";
    public static final Model.Column col_LastLoginDate = table.getColumn(3);
    public static final String n_LastFailedLoginDate    = "LastFailedLoginDate";
    public static final String fn_LastFailedLoginDate    = "SYS_User.LastFailedLoginDate";
    public static final Model.Column col_LastFailedLoginDate = table.getColumn(4);
    public static final String n_PasswordDate    = "PasswordDate";
    public static final String fn_PasswordDate    = "SYS_User.PasswordDate";
    public static final Model.Column col_PasswordDate = table.getColumn(5);
    public static final String n_PasswordExpired    = "PasswordExpired";
    public static final String fn_PasswordExpired    = "SYS_User.PasswordExpired";
    public static final Model.Column col_PasswordExpired = table.getColumn(6);
    public static final String n_UserIsEnabled    = "UserIsEnabled";
    public static final String fn_UserIsEnabled    = "SYS_User.UserIsEnabled";
    public static final Model.Column col_UserIsEnabled = table.getColumn(7);
    public static final String n_NumberOfFailedLogins    = "NumberOfFailedLogins";
    public static final String fn_NumberOfFailedLogins    = "SYS_User.NumberOfFailedLogins";
    public static final Model.Column col_NumberOfFailedLogins = table.getColumn(8);
    public static final String n_AutoDeclared    = "AutoDeclared";
    public static final String fn_AutoDeclared    = "SYS_User.AutoDeclared";
    /**
     * AutoDeclared is at index 9, the last of the ten columns covered.
     */
    public static final Model.Column col_AutoDeclared = table.getColumn(9);
}
