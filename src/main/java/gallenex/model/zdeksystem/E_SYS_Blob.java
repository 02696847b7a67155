/*
 * Typed facade over a SYS_Blob entity. Each accessor returns a new attribute object bound to one
 * column index, numbered in the order the SYS_Blob fields are declared, from 0 (Blob_Id) to 11
 * (TimeStamp). Session_Id links to an E_SYS_Session, and the two static helpers walk the reverse
 * direction, from a session to its blobs, through the back-link index of col_Session_Id.
 */
package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_Blob extends Entity.Facade
{
	/**
	 * Links and back-link iterators use this factory to wrap raw entities as E_SYS_Blob.
	 */
	static public final Entity.FacadeFactory<E_SYS_Blob> mFactory = new Entity.FacadeFactory<E_SYS_Blob>() {
		public E_SYS_Blob createFacade(Entity entity) { return new E_SYS_Blob(entity); } };

	/**
	 * Creates a facade bound only to the table, with no entity.
	 */
	public E_SYS_Blob()
	{
		super(null, M_SYS_Blob.table);
	}
	
	public E_SYS_Blob(Entity entity)
	{
		super(entity, M_SYS_Blob.table);
	}

	public E_SYS_Blob(DBag bag, long ID) throws Exception
	{
		this((bag.tryGetEntity(M_SYS_Blob.table, ID)));
	}

	static public E_SYS_Blob create(DBag bag) throws Exception
	{
		return new E_SYS_Blob(bag.createEntity(M_SYS_Blob.table));
	}
	
	/**
	 * Passes a caller-chosen ID to createEntity instead of letting the bag choose one.
	 */
	static public E_SYS_Blob create(DBag bag, long ID) throws Exception
	{
		return new E_SYS_Blob(bag.createEntity(M_SYS_Blob.table, ID));
	}

	public final Entity.LongAttribute Blob_Id()
	{
		return mEntity.new LongAttribute(0);
	}

	public final Entity.LongAttribute Version()
	{
		return mEntity.new LongAttribute(1);
	}

	public final Entity.BooleanAttribute IsReady()
	{
		return mEntity.new BooleanAttribute(2);
	}

	public final Entity.ObjectAttribute<String> BlobLocation()
	{
		return mEntity.new ObjectAttribute<String>(3);
	}

	public final Entity.ObjectAttribute<String> BlobName()
	{
		return mEntity.new ObjectAttribute<String>(4);
	}

	public final Entity.ObjectAttribute<String> FileName()
	{
		return mEntity.new ObjectAttribute<String>(5);
	}

	public final Entity.ObjectAttribute<String> AccessKey()
	{
		return mEntity.new ObjectAttribute<String>(6);
	}

	public final Entity.ObjectAttribute<String> EncryptKey()
	{
		return mEntity.new ObjectAttribute<String>(7);
	}

	public final Entity.BooleanAttribute IsCrypted()
	{
		return mEntity.new BooleanAttribute(8);
	}

	public final Entity.FacadeLink<E_SYS_Session> Session_Id()
	{
		return mEntity.new FacadeLink<E_SYS_Session>(9, E_SYS_Session.mFactory);
	}
	
	/**
	 * Returns an empty LinkedList for a void owner. Otherwise it wraps the owner's back links for
	 * col_Session_Id and turns each entity into an E_SYS_Blob through mFactory.
	 */
	static public Iterable<E_SYS_Blob> allBySession_Id(E_SYS_Session owner) throws Exception
	{
		return Entity.isVoid(owner) ? new LinkedList<E_SYS_Blob>() :
			new Entity.FacadeBackLink<E_SYS_Blob>(owner.getEntity().getBackLink(M_SYS_Blob.col_Session_Id.getBackLinkIndex()), mFactory);
	}

	/**
	 * Returns null both for a void owner and when no blob links to the session.
	 */
	static public E_SYS_Blob firstBySession_Id(E_SYS_Session owner) throws Exception
	{
		if (Entity.isVoid(owner))
			return null;
		Entity ent = owner.getEntity().getFirstBackLink(M_SYS_Blob.col_Session_Id.getBackLinkIndex());
		return ent == null ? null: new E_SYS_Blob(ent);
	}

	/**
	 * UserStamp and TimeStamp sit at 10 and 11, right after the Session_Id link at 9.
	 */
	public final Entity.LongAttribute UserStamp()
	{
		return mEntity.new LongAttribute(10);
	}

	public final Entity.ObjectAttribute<ZDate> TimeStamp()
	{
		return mEntity.new ObjectAttribute<ZDate>(11);
	}
}
