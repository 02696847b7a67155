/*
 * Wraps one SYS_User row in a typed facade over a generic Entity, with columns at positions 0 to
 * 9: text for name and password, ZDate values for login and password dates, booleans for flags,
 * and a long failed-login count. The user has no outgoing links here; sessions reach their user
 * through E_SYS_Session.allByUser_Id.
 */
package gallenex.model.zdeksystem;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_User extends Entity.Facade   {
	public E_SYS_User(){
		super(null, M_SYS_User.table);
	}
	
	public E_SYS_User(Entity entity) {
		super(entity, M_SYS_User.table);
	}
	
	public E_SYS_User(DBag bag, long pk)  throws Exception {
		// Fetches the user by primary key and wraps the result of tryGetEntity.
		this( bag.tryGetEntity(M_SYS_User.table, pk));
	}
	public static E_SYS_User create(DBag bag) throws Exception{
 		return new E_SYS_User(bag.createEntity(M_SYS_User.table));
 	}
	
	public static E_SYS_User create(DBag bag, long id) throws Exception{
 		return new E_SYS_User(bag.createEntity(M_SYS_User.table, id));
 	}
	
	public static final Entity.FacadeFactory<E_SYS_User> mFactory = new Entity.FacadeFactory<E_SYS_User> () {
		@Override
		public  E_SYS_User createFacade(Entity e) {
			return new E_SYS_User(e);
		}
	};
	
	/**
	 * Each call returns a new attribute object bound to the given column position of the wrapped
	 * entity.
	 */
	public final Entity.LongAttribute User_Id() { return mEntity.new LongAttribute(0); }
	public final Entity.ObjectAttribute<String> UserName() { return mEntity.new ObjectAttribute<String>(1); }
	public final Entity.ObjectAttribute<String> UserPassword() { return mEntity.new ObjectAttribute<String>(2); }
	public final Entity.ObjectAttribute<ZDate> LastLoginDate() { return mEntity.new ObjectAttribute<ZDate>(3); }
	public final Entity.ObjectAttribute<ZDate> LastFailedLoginDate() { return mEntity.new ObjectAttribute<ZDate>(4); }
	public final Entity.ObjectAttribute<ZDate> PasswordDate() { return mEntity.new ObjectAttribute<ZDate>(5); }
	/**
	 * Boolean attributes at positions 6, 7 and 9 hold the flag columns.
	 */
	public final Entity.BooleanAttribute PasswordExpired() { return mEntity.new BooleanAttribute(6); }
	public final Entity.BooleanAttribute UserIsEnabled() { return mEntity.new BooleanAttribute(7); }
	/**
	 * The failed-login counter is kept as a long.
	 */
	public final Entity.LongAttribute NumberOfFailedLogins() { return mEntity.new LongAttribute(8); }
	public final Entity.BooleanAttribute AutoDeclared() { return mEntity.new BooleanAttribute(9); }
}
