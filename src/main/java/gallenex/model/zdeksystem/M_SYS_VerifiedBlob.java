/*
 * Gives static names and handles for the SYS_VerifiedBlob table of the zdeksystem model: the
 * table, a selector over it, and a bare name, a qualified name and a column handle for each of its
 * six columns. All of these are resolved at class load.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

public class M_SYS_VerifiedBlob {
    static { zdeksystem.initialize(); }
    public static final String NAME = "zdeksystem.SYS_VerifiedBlob";
    public static final Model.Table table = Model.getModel("zdeksystem").getTable("SYS_VerifiedBlob" );
    public static final Sql.Selector selector = new Sql.Selector(table);
    public static final String n_VerifiedBlob_Id    = "VerifiedBlob_Id";
    public static final String fn_VerifiedBlob_Id    = "SYS_VerifiedBlob.VerifiedBlob_Id";
    /**
     * Like every col_ constant here, this is bound by position: VerifiedBlob_Id is index 0 and
     * Metadata is index 5.
     */
    public static final Model.Column col_VerifiedBlob_Id = table.getColumn(0);
    public static final String n_Status    = "Status";
    public static final String fn_Status    = "SYS_VerifiedBlob.Status";
    public static final Model.Column col_Status = table.getColumn(1);
    public static final String n_ReplacedBy    = "ReplacedBy";
    public static final String fn_ReplacedBy    = "SYS_VerifiedBlob.ReplacedBy";
    public static final Model.Column col_ReplacedBy = table.getColumn(2);
    public static final String n_GUID    = "GUID";
    public static final String fn_GUID    = "SYS_VerifiedBlob.GUID";
    public static final Model.Column col_GUID = table.getColumn(3);
    public static final String n_BlobType    = "BlobType";
    public static final String fn_BlobType    = "SYS_VerifiedBlob.BlobType";
    public static final Model.Column col_BlobType = table.getColumn(4);
    public static final String n_Metadata    = "Metadata";
    public static final String fn_Metadata    = "SYS_VerifiedBlob.Metadata";
    public static final Model.Column col_Metadata = table.getColumn(5);
}
