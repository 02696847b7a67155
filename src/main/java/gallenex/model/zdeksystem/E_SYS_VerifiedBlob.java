/*
 * Wraps one SYS_VerifiedBlob row in a typed facade over a generic Entity, with columns at
 * positions 0 to 5. Column 0, the id, is itself a link to an E_SYS_Blob, so each verified row
 * hangs off a blob row. The static pair walks from a blob to the verified rows that point at it,
 * through the back-link slot M_SYS_VerifiedBlob gives for that column.
 */
package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_VerifiedBlob extends Entity.Facade   {
	public E_SYS_VerifiedBlob(){
		super(null, M_SYS_VerifiedBlob.table);
	}
	
	public E_SYS_VerifiedBlob(Entity entity) {
		super(entity, M_SYS_VerifiedBlob.table);
	}
	
	public E_SYS_VerifiedBlob(DBag bag, long pk)  throws Exception {
		// Looks the row up by primary key; because column 0 is a link, the key is the linked
		// blob's id.
		this( bag.tryGetEntity(M_SYS_VerifiedBlob.table, pk));
	}
	public static E_SYS_VerifiedBlob create(DBag bag) throws Exception{
 		return new E_SYS_VerifiedBlob(bag.createEntity(M_SYS_VerifiedBlob.table));
 	}
	
	public static E_SYS_VerifiedBlob create(DBag bag, long id) throws Exception{
 		return new E_SYS_VerifiedBlob(bag.createEntity(M_SYS_VerifiedBlob.table, id));
 	}
	
	public static final Entity.FacadeFactory<E_SYS_VerifiedBlob> mFactory = new Entity.FacadeFactory<E_SYS_VerifiedBlob> () {
		@Override
		public  E_SYS_VerifiedBlob createFacade(Entity e) {
			return new E_SYS_VerifiedBlob(e);
		}
	};
	
	/**
	 * Position 0 is a link rather than a plain long, and E_SYS_Blob.mFactory builds the target
	 * facade.
	 */
	public final Entity.FacadeLink<E_SYS_Blob> VerifiedBlob_Id() { return mEntity.new FacadeLink<E_SYS_Blob>( 0, E_SYS_Blob.mFactory); }

	public static Iterable  <E_SYS_VerifiedBlob > allByVerifiedBlob_Id(E_SYS_Blob e) throws Exception {
		// A void blob gives an empty list; otherwise each entity in the blob's back-link comes out
		// through mFactory.
		return	Entity.isVoid(e) ?
		new LinkedList<E_SYS_VerifiedBlob>() : 
			new Entity.FacadeBackLink<E_SYS_VerifiedBlob> (e.getEntity().getBackLink(M_SYS_VerifiedBlob.col_VerifiedBlob_Id.getBackLinkIndex()), mFactory);
	}
	public static E_SYS_VerifiedBlob firstByVerifiedBlob_Id(E_SYS_Blob e) throws Exception {
		if(Entity.isVoid(e)){
			return null;
		} else {
			Entity x = e.getEntity().getFirstBackLink(M_SYS_VerifiedBlob.col_VerifiedBlob_Id.getBackLinkIndex());
			// Null when the blob is void or no verified row links to it.
			return x==null ? null: new E_SYS_VerifiedBlob(x);
		}
	}
	/**
	 * Status and BlobType are plain long columns at positions 1 and 4.
	 */
	public final Entity.LongAttribute Status() { return mEntity.new LongAttribute(1); }
	public final Entity.ObjectAttribute<String> ReplacedBy() { return mEntity.new ObjectAttribute<String>(2); }
	public final Entity.ObjectAttribute<String> GUID() { return mEntity.new ObjectAttribute<String>(3); }
	public final Entity.LongAttribute BlobType() { return mEntity.new LongAttribute(4); }
	public final Entity.ObjectAttribute<String> Metadata() { return mEntity.new ObjectAttribute<String>(5); }
}
