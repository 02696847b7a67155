/*
 * Gives static names and Column handles for the five columns of the SYS_Otp table of the
 * zdeksystem model, together with the Table and a Sql.Selector over it. The static block assigns
 * each handle once, at class initialization.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Sql;

public class M_SYS_Otp {

	   public static final String NAME = "zdeksystem.SYS_Otp";
	   public static final Table table;
	   public static final Sql.Selector selector;

	   public static final String n_Otp_Id  = "Otp_Id";
	   public static final String fn_Otp_Id = "SYS_Otp.Otp_Id";
	   public static final Column col_Otp_Id;

	   public static final String n_Session_Id  = "Session_Id";
	   public static final String fn_Session_Id = "SYS_Otp.Session_Id";
	   public static final Column col_Session_Id;

	   public static final String n_OtpCode  = "OtpCode";
	   public static final String fn_OtpCode = "SYS_Otp.OtpCode";
	   public static final Column col_OtpCode;

	   public static final String n_GenerationTime  = "GenerationTime";
	   public static final String fn_GenerationTime = "SYS_Otp.GenerationTime";
	   public static final Column col_GenerationTime;

	   public static final String n_Owner  = "Owner";
	   public static final String fn_Owner = "SYS_Otp.Owner";
	   public static final Column col_Owner;


	   static {
		   // Runs first; the lookup on the next line, and everything built from it, comes after.
		   zdeksystem.initialize();
		   table = Model.getModel("zdeksystem").getTable("SYS_Otp");
		   selector = new Sql.Selector(table);

		   // Indexes 0 to 4 follow the table's column order; the declared names do not affect
		   // which Column each field receives.
		   col_Otp_Id = table.getColumn(0);
		   col_Session_Id = table.getColumn(1);
		   col_OtpCode = table.getColumn(2);
		   col_GenerationTime = table.getColumn(3);
		   col_Owner = table.getColumn(4);

	   }
}
