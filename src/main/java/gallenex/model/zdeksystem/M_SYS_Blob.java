/*
 * Holds the model handles for the SYS_Blob table: the table, a Sql.Selector over it, and for each
 * of the twelve columns at positions 0 to 11 a bare name, a table-qualified name and the
 * Model.Column taken by position. The static block calls zdeksystem.initialize() before any field
 * is set, because static initializers run in textual order.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_Blob {

	static { zdeksystem.initialize(); }

	public static final String NAME = "zdeksystem.SYS_Blob";
	/**
	 * Resolved only after the model has been initialized in the static block above.
	 */
	public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_Blob");
	/**
	 * Built from table, so it has to be declared after it.
	 */
	public static final Sql.Selector selector = new Sql.Selector(table);

	public static final String n_Blob_Id = "Blob_Id";
	public static final String fn_Blob_Id = "SYS_Blob.Blob_Id";
	/**
	 * Columns are taken by index; changing the table's column order would change which column each
	 * handle names.
	 */
	public final static Model.Column col_Blob_Id = table.getColumn(0);
	public static final String n_Version = "Version";
	public static final String fn_Version = "SYS_Blob.Version";
	public final static Model.Column col_Version = table.getColumn(1);
	public static final String n_IsReady = "IsReady";
	public static final String fn_IsReady = "SYS_Blob.IsReady";
	public final static Model.Column col_IsReady = table.getColumn(2);
	public static final String n_BlobLocation = "BlobLocation";
	public static final String fn_BlobLocation = "SYS_Blob.BlobLocation";
	public final static Model.Column col_BlobLocation = table.getColumn(3);
	public static final String n_BlobName = "BlobName";
	public static final String fn_BlobName = "SYS_Blob.BlobName";
	public final static Model.Column col_BlobName = table.getColumn(4);
	public static final String n_FileName = "FileName";
	public static final String fn_FileName = "SYS_Blob.FileName";
	public final static Model.Column col_FileName = table.getColumn(5);
	public static final String n_AccessKey = "AccessKey";
	public static final String fn_AccessKey = "SYS_Blob.AccessKey";
	public final static Model.Column col_AccessKey = table.getColumn(6);
	public static final String n_EncryptKey = "EncryptKey";
	public static final String fn_EncryptKey = "SYS_Blob.EncryptKey";
	public final static Model.Column col_EncryptKey = table.getColumn(7);
	public static final String n_IsCrypted = "IsCrypted";
	public static final String fn_IsCrypted = "SYS_Blob.IsCrypted";
	public final static Model.Column col_IsCrypted = table.getColumn(8);
	public static final String n_Session_Id = "Session_Id";
	public static final String fn_Session_Id = "SYS_Blob.Session_Id";
	/**
	 * Column 9 holds the session reference; its Model.Column is the kind of handle whose
	 * getBackLinkIndex the facades use to walk links.
	 */
	public final static Model.Column col_Session_Id = table.getColumn(9);
	public static final String n_UserStamp = "UserStamp";
	public static final String fn_UserStamp = "SYS_Blob.UserStamp";
	public final static Model.Column col_UserStamp = table.getColumn(10);
	public static final String n_TimeStamp = "TimeStamp";
	public static final String fn_TimeStamp = "SYS_Blob.TimeStamp";
	/**
	 * The last handle is position 11, the twelfth column.
	 */
	public final static Model.Column col_TimeStamp = table.getColumn(11);
	}
