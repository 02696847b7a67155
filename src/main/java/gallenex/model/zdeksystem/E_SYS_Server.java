/*
 * Wraps one SYS_Server row in a typed facade over a generic Entity, with a long id, a name and two
 * ZDate columns at positions 0 to 3. It has no links, so it offers only the constructors, the
 * create methods and mFactory.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_Server extends Entity.Facade   {
	public E_SYS_Server(){
		super(null, M_SYS_Server.table);
	}
	
	public E_SYS_Server(Entity entity) {
		super(entity, M_SYS_Server.table);
	}
	
	public E_SYS_Server(DBag bag, long pk)  throws Exception {
		this( bag.tryGetEntity(M_SYS_Server.table, pk));
	}
	public static E_SYS_Server create(DBag bag) throws Exception{
 		return new E_SYS_Server(bag.createEntity(M_SYS_Server.table));
 	}
	
	public static E_SYS_Server create(DBag bag, long id) throws Exception{
 		return new E_SYS_Server(bag.createEntity(M_SYS_Server.table, id));
 	}
	
	public static final Entity.FacadeFactory<E_SYS_Server> mFactory = new Entity.FacadeFactory<E_SYS_Server> () {
		@Override
		public  E_SYS_Server createFacade(Entity e) {
			return new E_SYS_Server(e);
		}
	};
	
	/**
	 * Each accessor makes a new attribute object bound to the column position given.
	 */
	public final Entity.LongAttribute Server_Id() { return mEntity.new LongAttribute(0); }
	public final Entity.ObjectAttribute<String> Name() { return mEntity.new ObjectAttribute<String>(1); }
	public final Entity.ObjectAttribute<ZDate> StartTime() { return mEntity.new ObjectAttribute<ZDate>(2); }
	public final Entity.ObjectAttribute<ZDate> LastCallTime() { return mEntity.new ObjectAttribute<ZDate>(3); }
}
