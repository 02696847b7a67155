package gallenex.zdek.dbag;

import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;

/**
 * Supplies entities to a DBag by copying them from another DBag.
 */
public class DBagAsDBagSource implements DBag.Source
{
	private DBag mSourceDbag;
	
	public DBagAsDBagSource(DBag i_sourceDbag){
		mSourceDbag=i_sourceDbag;
	}
	
	@Override
	public Entity getEntity(Table i_table, long i_id, DBag i_dbag) throws Exception {
		Entity entity=mSourceDbag.tryGetEntity(i_table, i_id, true, true);
		if(entity!=null) return i_dbag.makeEntityFromSource(entity);
		return null;
	}

	@Override
	public void getBackLinkEntities(long i_backLinkId, Column i_requestedColumn, DBag i_dbag) throws Exception {
		Entity backLinkEntity=mSourceDbag.tryGetEntity(i_requestedColumn.getLinkTargetTable(), i_backLinkId, true);
		if(backLinkEntity!=null){
			// Back-link columns are numbered after the attributes, so the attribute count is
			// subtracted. For example, with 5 attributes, back-link index 7 selects back link 2.
			for(Entity related: backLinkEntity.getBackLink(i_requestedColumn.getBackLinkIndex()-backLinkEntity.getAttributeCount()))
				i_dbag.copy(related.mTable, related.getId(), mSourceDbag);
		}
	}
}
