package gallenex.model.zdeksystem;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ModelLoader;

/**
 * The compiled system model. Its class initialisation registers the model "zdeksystem" from its
 * definition, gallenex/model/definition/zdeksystem.java, which the build puts on the class path,
 * and the model's script classes (S_*).
 */
public class zdeksystem
{
	/**
	 * Calling this only forces the static block below to run.
	 */
	public static void initialize() { }

	static {
		try (InputStream in = zdeksystem.class.getResourceAsStream("/gallenex/model/definition/zdeksystem.java"))
		{
			Model model = new ModelLoader().loadModelFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8), false);
			// Each table's script class registers itself with the script language when loaded.
			for (Model.Table table : model.getAllTables())
				Class.forName(zdeksystem.class.getPackageName() + ".S_" + table.getName());
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
}
