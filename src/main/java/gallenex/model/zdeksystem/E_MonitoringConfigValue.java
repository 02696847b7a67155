/*
 * Wraps an Entity of the MonitoringConfigValue table and exposes its columns as typed attribute
 * objects by index: 0 is the id, 1 the name and 2 the value. Instances come from the factory, the
 * constructors, or create, which asks the DBag for a new entity, optionally with a given ID.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_MonitoringConfigValue extends Entity.Facade
{
	static public final Entity.FacadeFactory<E_MonitoringConfigValue> mFactory = new Entity.FacadeFactory<E_MonitoringConfigValue>() {
		public E_MonitoringConfigValue createFacade(Entity entity) { return new E_MonitoringConfigValue(entity); } };

	public E_MonitoringConfigValue()
	{
		super(null, M_MonitoringConfigValue.table);
	}
	
	public E_MonitoringConfigValue(Entity entity)
	{
		super(entity, M_MonitoringConfigValue.table);
	}

	/**
	 * Wraps whatever tryGetEntity returns for this ID.
	 */
	public E_MonitoringConfigValue(DBag bag, long ID) throws Exception
	{
		this((bag.tryGetEntity(M_MonitoringConfigValue.table, ID)));
	}

	static public E_MonitoringConfigValue create(DBag bag) throws Exception
	{
		return new E_MonitoringConfigValue(bag.createEntity(M_MonitoringConfigValue.table));
	}
	
	static public E_MonitoringConfigValue create(DBag bag, long ID) throws Exception
	{
		return new E_MonitoringConfigValue(bag.createEntity(M_MonitoringConfigValue.table, ID));
	}

	public final Entity.LongAttribute MonitoringConfigValue_Id()
	{
		return mEntity.new LongAttribute(0);
	}

	public final Entity.ObjectAttribute<String> Name()
	{
		return mEntity.new ObjectAttribute<String>(1);
	}

	public final Entity.LongAttribute Value()
	{
		// The INT Value column from the definition is read through a LongAttribute.
		return mEntity.new LongAttribute(2);
	}
}
