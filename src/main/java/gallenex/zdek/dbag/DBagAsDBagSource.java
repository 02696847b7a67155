/*
 * Adapts one DBag as the source of another: requested entities and back-linked entities are read
 * from the source bag and copied into the requesting bag.
 */
package gallenex.zdek.dbag;

import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;

public class DBagAsDBagSource implements DBag.Source
{
	private DBag mSourceDbag;
	
	public DBagAsDBagSource(DBag i_sourceDbag){
		mSourceDbag=i_sourceDbag;
	}
	
	@Override
	public Entity getEntity(Table i_table, long i_id, DBag i_dbag) throws Exception {
		// A missing entity yields null rather than an error.
		Entity entity=mSourceDbag.tryGetEntity(i_table, i_id, true, true);
		if(entity!=null) return i_dbag.makeEntityFromSource(entity);
		return null;
	}

	@Override
	public void getBackLinkEntities(long i_backLinkId, Column i_requestedColumn, DBag i_dbag) throws Exception {
		Entity backLinkEntity=mSourceDbag.tryGetEntity(i_requestedColumn.getLinkTargetTable(), i_backLinkId, true);
		if(backLinkEntity!=null){
			for(Entity related: backLinkEntity.getBackLink(i_requestedColumn.getBackLinkIndex()))
				i_dbag.copy(related.mTable, related.getId(), mSourceDbag);
		}
	}
}
