/*
 * Declares static constants for the SYS_Session table of the zdeksystem model, so query code can
 * refer to its sixteen columns without string literals. For each column, n_ gives the bare name,
 * fn_ gives the name prefixed with "SYS_Session.", and col_ gives the Model.Column at that
 * position. The class-load sequence is fixed: zdeksystem.initialize() runs first, then the table
 * lookup, then the selector and the column handles.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_Session {
    static { zdeksystem.initialize(); }
    /**
     * NAME is qualified by model ("zdeksystem.SYS_Session"), while the fn_ constants are qualified
     * only by table ("SYS_Session.Token"), so the two forms are not interchangeable.
     */
    public static final String NAME = "zdeksystem.SYS_Session";
    public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_Session" );
    /**
     * Being static final, this is one selector instance, returned to every caller that reads
     * M_SYS_Session.selector.
     */
    public static final Sql.Selector selector = new Sql.Selector(table);
    public static final String n_Session_Id    = "Session_Id";
    /**
     * Each fn_ value is the table name, a dot, and the n_ value; for example, n_Token "Token"
     * becomes fn_Token "SYS_Session.Token".
     */
    public static final String fn_Session_Id    = "SYS_Session.Session_Id";
    /**
     * Column indices count from 0, and the index passed here, not the n_ string, decides which
     * column the handle refers to.
     */
    public static final Model.Column col_Session_Id = table.getColumn(0);
    public static final String n_User_Id    = "User_Id";
    public static final String fn_User_Id    = "SYS_Session.User_Id";
    public static final Model.Column col_User_Id = table.getColumn(1);
    public static final String n_UserName    = "UserName";
    public static final String fn_UserName    = "SYS_Session.UserName";
    public static final Model.Column col_UserName = table.getColumn(2);
    public static final String n_Token    = "Token";
    public static final String fn_Token    = "SYS_Session.Token";
    public static final Model.Column col_Token = table.getColumn(3);
    public static final String n_LastCallTime    = "LastCallTime";
    public static final String fn_LastCallTime    = "SYS_Session.LastCallTime";
    public static final Model.Column col_LastCallTime = table.getColumn(4);
    public static final String n_ManagingServerName    = "ManagingServerName";
    public static final String fn_ManagingServerName    = "SYS_Session.ManagingServerName";
    public static final Model.Column col_ManagingServerName = table.getColumn(5);
    public static final String n_ManagingServerPort    = "ManagingServerPort";
    public static final String fn_ManagingServerPort    = "SYS_Session.ManagingServerPort";
    public static final Model.Column col_ManagingServerPort = table.getColumn(6);
    public static final String n_LastProcessedNotification_Id    = "LastProcessedNotification_Id";
    public static final String fn_LastProcessedNotification_Id    = "SYS_Session.LastProcessedNotification_Id";
    public static final Model.Column col_LastProcessedNotification_Id = table.getColumn(7);
    public static final String n_LastProcessedNotificationTime    = "LastProcessedNotificationTime";
    public static final String fn_LastProcessedNotificationTime    = "SYS_Session.LastProcessedNotificationTime";
    public static final Model.Column col_LastProcessedNotificationTime = table.getColumn(8);
    public static final String n_DataServerClientIP    = "DataServerClientIP";
    public static final String fn_DataServerClientIP    = "SYS_Session.DataServerClientIP";
    public static final Model.Column col_DataServerClientIP = table.getColumn(9);
    public static final String n_DataServerClientDetails    = "DataServerClientDetails";
    public static final String fn_DataServerClientDetails    = "SYS_Session.DataServerClientDetails";
    public static final Model.Column col_DataServerClientDetails = table.getColumn(10);
    public static final String n_OriginatorClientIP    = "OriginatorClientIP";
    public static final String fn_OriginatorClientIP    = "SYS_Session.OriginatorClientIP";
    public static final Model.Column col_OriginatorClientIP = table.getColumn(11);
    public static final String n_OriginatorClientDetails    = "OriginatorClientDetails";
    public static final String fn_OriginatorClientDetails    = "SYS_Session.OriginatorClientDetails";
    public static final Model.Column col_OriginatorClientDetails = table.getColumn(12);
    public static final String n_PermanentSession_Id    = "PermanentSession_Id";
    public static final String fn_PermanentSession_Id    = "SYS_Session.PermanentSession_Id";
    public static final Model.Column col_PermanentSession_Id = table.getColumn(13);
    public static final String n_Locale    = "Locale";
    public static final String fn_Locale    = "SYS_Session.Locale";
    public static final Model.Column col_Locale = table.getColumn(14);
    public static final String n_ValidationToken    = "ValidationToken";
    public static final String fn_ValidationToken    = "SYS_Session.ValidationToken";
    /**
     * Index 15 is the highest used here, giving sixteen column handles in all. A column added to
     * the model needs a new set of three constants with the next index.
     */
    public static final Model.Column col_ValidationToken = table.getColumn(15);
}
