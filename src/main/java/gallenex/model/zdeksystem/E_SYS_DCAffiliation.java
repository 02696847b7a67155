/*
 * Typed facade over a SYS_DCAffiliation entity, with accessors for its twelve columns, indexed 0
 * to 11 in declaration order. It has no link columns, so unlike the blob and card-data facades it
 * declares no back-link helpers. Entities come from the constructors, the factory, or create,
 * which asks the DBag for a new row with or without a caller-chosen ID.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_DCAffiliation extends Entity.Facade
{
	/**
	 * Lets link and back-link code wrap raw entities of this table as E_SYS_DCAffiliation.
	 */
	static public final Entity.FacadeFactory<E_SYS_DCAffiliation> mFactory = new Entity.FacadeFactory<E_SYS_DCAffiliation>() {
		public E_SYS_DCAffiliation createFacade(Entity entity) { return new E_SYS_DCAffiliation(entity); } };

	public E_SYS_DCAffiliation()
	{
		super(null, M_SYS_DCAffiliation.table);
	}
	
	public E_SYS_DCAffiliation(Entity entity)
	{
		super(entity, M_SYS_DCAffiliation.table);
	}

	/**
	 * Wraps whatever tryGetEntity returns for this ID.
	 */
	public E_SYS_DCAffiliation(DBag bag, long ID) throws Exception
	{
		this((bag.tryGetEntity(M_SYS_DCAffiliation.table, ID)));
	}

	static public E_SYS_DCAffiliation create(DBag bag) throws Exception
	{
		return new E_SYS_DCAffiliation(bag.createEntity(M_SYS_DCAffiliation.table));
	}
	
	static public E_SYS_DCAffiliation create(DBag bag, long ID) throws Exception
	{
		return new E_SYS_DCAffiliation(bag.createEntity(M_SYS_DCAffiliation.table, ID));
	}

	/**
	 * The key column was declared as an INT with the AUTO and PK flags and is read as a long at
	 * index 0.
	 */
	public final Entity.LongAttribute DCAffiliation_ID()
	{
		return mEntity.new LongAttribute(0);
	}

	public final Entity.ObjectAttribute<String> InvocationId()
	{
		return mEntity.new ObjectAttribute<String>(1);
	}

	/**
	 * HighestCommittedUSN is an INT column exposed as a LongAttribute at index 2.
	 */
	public final Entity.LongAttribute HighestCommittedUSN()
	{
		return mEntity.new LongAttribute(2);
	}

	public final Entity.ObjectAttribute<String> Url()
	{
		return mEntity.new ObjectAttribute<String>(3);
	}

	public final Entity.ObjectAttribute<String> BindUser()
	{
		return mEntity.new ObjectAttribute<String>(4);
	}

	public final Entity.ObjectAttribute<String> BindPassword()
	{
		return mEntity.new ObjectAttribute<String>(5);
	}

	public final Entity.ObjectAttribute<String> SyncBaseDN()
	{
		return mEntity.new ObjectAttribute<String>(6);
	}

	public final Entity.ObjectAttribute<String> SearchFilter()
	{
		return mEntity.new ObjectAttribute<String>(7);
	}

	public final Entity.ObjectAttribute<String> SearchDeletedObjectsFilter()
	{
		return mEntity.new ObjectAttribute<String>(8);
	}

	public final Entity.ObjectAttribute<String> AttributesToSync()
	{
		return mEntity.new ObjectAttribute<String>(9);
	}

	public final Entity.ObjectAttribute<String> RootDN()
	{
		return mEntity.new ObjectAttribute<String>(10);
	}

	public final Entity.ObjectAttribute<String> DCGuid()
	{
		return mEntity.new ObjectAttribute<String>(11);
	}

}
