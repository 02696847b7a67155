/*
 * Script context whose entity lookups are answered from an in-memory DBag. Given a database
 * connection, the bag is linked to the database as its global source; without one, the bag has no
 * source.
 */
package gallenex.zdek.script;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.DBagSourceLinker;
import gallenex.zdek.dbag.DatabaseAsDBagSource;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Model;

public class ScriptContextWithDBag extends ScriptContext {
	private DatabaseAsDBagSource mSource;
	private DBagSourceLinker mSourceLinker;
	private DBag mDBag;
	
	public ScriptContextWithDBag(DatabaseConnection dbConn) {
		mDBag = new DBag();
		mSource = new DatabaseAsDBagSource(dbConn);
		mSourceLinker = new DBagSourceLinker(mDBag);
		mSourceLinker.attachGlobalSource(mSource);
	}
	
	public ScriptContextWithDBag() {
		mDBag = new DBag();
		mSource = null;
		mSourceLinker = null;
	}
	
	public DBag getDBag() { return mDBag; }
	
	@Override
	public ScriptData getEntityLocal(Model.Table table, long id) throws Exception {
		Entity entity = mDBag.tryGetEntity(table,id);
		if (entity != null && entity.isGhost() == false)
			return new ScriptData(ScriptType.EntityClass.TYPE,entity);
		return null;
	}
}
