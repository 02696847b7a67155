/*
 * Wraps one SYS_RegisteredDevice row in a typed facade over a generic Entity, with columns at
 * positions 0 to 7. Column 3 is stored through DeviceType's int converters, and column 4 links the
 * device to an E_SYS_Session. The static lookups go the other way, from a session to its devices,
 * through the back-link slot that M_SYS_RegisteredDevice gives for the Session_Id column. The
 * constructors, the create methods and mFactory all end in the same Entity-taking constructor.
 */
package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_RegisteredDevice extends Entity.Facade   {
	public E_SYS_RegisteredDevice(){
		super(null, M_SYS_RegisteredDevice.table);
	}
	
	public E_SYS_RegisteredDevice(Entity entity) {
		super(entity, M_SYS_RegisteredDevice.table);
	}
	
	public E_SYS_RegisteredDevice(DBag bag, long pk)  throws Exception {
		// Fetches by primary key through the bag and wraps the result of tryGetEntity.
		this( bag.tryGetEntity(M_SYS_RegisteredDevice.table, pk));
	}
	public static E_SYS_RegisteredDevice create(DBag bag) throws Exception{
 		return new E_SYS_RegisteredDevice(bag.createEntity(M_SYS_RegisteredDevice.table));
 	}
	
	public static E_SYS_RegisteredDevice create(DBag bag, long id) throws Exception{
 		// Creates the entity with a caller-chosen id rather than one the bag assigns.
 		return new E_SYS_RegisteredDevice(bag.createEntity(M_SYS_RegisteredDevice.table, id));
 	}
	
	public static final Entity.FacadeFactory<E_SYS_RegisteredDevice> mFactory = new Entity.FacadeFactory<E_SYS_RegisteredDevice> () {
		@Override
		public  E_SYS_RegisteredDevice createFacade(Entity e) {
			return new E_SYS_RegisteredDevice(e);
		}
	};
	
	public final Entity.LongAttribute RegisteredDevice_Id() { return mEntity.new LongAttribute(0); }
	public final Entity.ObjectAttribute<String> Generated_Id() { return mEntity.new ObjectAttribute<String>(1); }
	public final Entity.ObjectAttribute<String> DeviceName() { return mEntity.new ObjectAttribute<String>(2); }
	/**
	 * DeviceType.mEnumFromInt and mEnumToInt convert between the stored int and the enum on each
	 * read and write.
	 */
	public final Entity.EnumAttribute<DeviceType> DeviceType() { return mEntity.new EnumAttribute<DeviceType>(3, DeviceType.mEnumFromInt, DeviceType.mEnumToInt); }
	public final Entity.FacadeLink<E_SYS_Session> Session_Id() { return mEntity.new FacadeLink<E_SYS_Session>( 4, E_SYS_Session.mFactory); }

	public static Iterable  <E_SYS_RegisteredDevice > allBySession_Id(E_SYS_Session e) throws Exception {
		// A void session gives an empty list; otherwise the session's back-link is wrapped so each
		// device comes out as a facade made by mFactory.
		return	Entity.isVoid(e) ?
		new LinkedList<E_SYS_RegisteredDevice>() : 
			new Entity.FacadeBackLink<E_SYS_RegisteredDevice> (e.getEntity().getBackLink(M_SYS_RegisteredDevice.col_Session_Id.getBackLinkIndex()), mFactory);
	}
	public static E_SYS_RegisteredDevice firstBySession_Id(E_SYS_Session e) throws Exception {
		if(Entity.isVoid(e)){
			return null;
		} else {
			Entity x = e.getEntity().getFirstBackLink(M_SYS_RegisteredDevice.col_Session_Id.getBackLinkIndex());
			// Returns null when the session is void or has no device linked to it.
			return x==null ? null: new E_SYS_RegisteredDevice(x);
		}
	}
	/**
	 * Column positions carry on from 5 after the link methods; the numbers, not the order of
	 * declaration, pick the column.
	 */
	public final Entity.ObjectAttribute<ZDate> CreationTime() { return mEntity.new ObjectAttribute<ZDate>(5); }
	public final Entity.LongAttribute UserStamp() { return mEntity.new LongAttribute(6); }
	public final Entity.ObjectAttribute<ZDate> TimeStamp() { return mEntity.new ObjectAttribute<ZDate>(7); }
}
