/*
 * Typed facade over a SYS_IdCardData entity: the id is at 0, the card data at 1, the link to its
 * registered device at 2, and the user and time stamps at 3 and 4. The static helpers go from a
 * device to the card-data rows that reference it, using the back-link index of
 * col_RegisteredDevice_ID, and treat a void device as having none.
 */
package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_IdCardData extends Entity.Facade
{
	static public final Entity.FacadeFactory<E_SYS_IdCardData> mFactory = new Entity.FacadeFactory<E_SYS_IdCardData>() {
		public E_SYS_IdCardData createFacade(Entity entity) { return new E_SYS_IdCardData(entity); } };

	public E_SYS_IdCardData()
	{
		super(null, M_SYS_IdCardData.table);
	}
	
	public E_SYS_IdCardData(Entity entity)
	{
		super(entity, M_SYS_IdCardData.table);
	}

	/**
	 * Wraps whatever tryGetEntity returns for this ID.
	 */
	public E_SYS_IdCardData(DBag bag, long ID) throws Exception
	{
		this((bag.tryGetEntity(M_SYS_IdCardData.table, ID)));
	}

	static public E_SYS_IdCardData create(DBag bag) throws Exception
	{
		return new E_SYS_IdCardData(bag.createEntity(M_SYS_IdCardData.table));
	}
	
	static public E_SYS_IdCardData create(DBag bag, long ID) throws Exception
	{
		return new E_SYS_IdCardData(bag.createEntity(M_SYS_IdCardData.table, ID));
	}

	public final Entity.LongAttribute IdCardData_ID()
	{
		return mEntity.new LongAttribute(0);
	}

	public final Entity.ObjectAttribute<String> CardData()
	{
		return mEntity.new ObjectAttribute<String>(1);
	}

	/**
	 * The link resolves through E_SYS_RegisteredDevice.mFactory, so the target comes back as that
	 * facade type.
	 */
	public final Entity.FacadeLink<E_SYS_RegisteredDevice> RegisteredDevice_ID()
	{
		return mEntity.new FacadeLink<E_SYS_RegisteredDevice>(2, E_SYS_RegisteredDevice.mFactory);
	}
	
	/**
	 * A void owner yields an empty LinkedList; otherwise each back-linked entity is wrapped as
	 * E_SYS_IdCardData through mFactory.
	 */
	static public Iterable<E_SYS_IdCardData> allByRegisteredDevice_ID(E_SYS_RegisteredDevice owner) throws Exception
	{
		return Entity.isVoid(owner) ? new LinkedList<E_SYS_IdCardData>() :
			new Entity.FacadeBackLink<E_SYS_IdCardData>(owner.getEntity().getBackLink(M_SYS_IdCardData.col_RegisteredDevice_ID.getBackLinkIndex()), mFactory);
	}

	/**
	 * Returns null when the device is void or when no card data references it.
	 */
	static public E_SYS_IdCardData firstByRegisteredDevice_ID(E_SYS_RegisteredDevice owner) throws Exception
	{
		if (Entity.isVoid(owner))
			return null;
		Entity ent = owner.getEntity().getFirstBackLink(M_SYS_IdCardData.col_RegisteredDevice_ID.getBackLinkIndex());
		return ent == null ? null: new E_SYS_IdCardData(ent);
	}

	public final Entity.LongAttribute UserStamp()
	{
		return mEntity.new LongAttribute(3);
	}

	/**
	 * The ZDate time stamp at index 4 follows the UserStamp at 3, matching the field order in
	 * SYS_IdCardData.
	 */
	public final Entity.ObjectAttribute<ZDate> TimeStamp()
	{
		return mEntity.new ObjectAttribute<ZDate>(4);
	}
}
