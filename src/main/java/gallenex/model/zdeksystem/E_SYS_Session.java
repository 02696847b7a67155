/*
 * Wraps one SYS_Session row in a typed facade over a generic Entity, with columns at positions 0
 * to 15. Three of them are links: column 1 to E_SYS_User, column 7 to E_SYS_Notification and
 * column 13 to E_SYS_PermanentSession. For each link there is a static pair, one listing every
 * session that points at a given target and one returning the first, both reading the target's
 * back-link slot for that column as given by M_SYS_Session. Facades are made by the constructors,
 * the create methods, or mFactory while a back-link is iterated.
 */
package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_Session extends Entity.Facade   {
	public E_SYS_Session(){
		super(null, M_SYS_Session.table);
	}
	
	public E_SYS_Session(Entity entity) {
		super(entity, M_SYS_Session.table);
	}
	
	public E_SYS_Session(DBag bag, long pk)  throws Exception {
		// Looks the session up by primary key and wraps whatever tryGetEntity returns.
		this( bag.tryGetEntity(M_SYS_Session.table, pk));
	}
	public static E_SYS_Session create(DBag bag) throws Exception{
 		return new E_SYS_Session(bag.createEntity(M_SYS_Session.table));
 	}
	
	public static E_SYS_Session create(DBag bag, long id) throws Exception{
 		return new E_SYS_Session(bag.createEntity(M_SYS_Session.table, id));
 	}
	
	public static final Entity.FacadeFactory<E_SYS_Session> mFactory = new Entity.FacadeFactory<E_SYS_Session> () {
		@Override
		public  E_SYS_Session createFacade(Entity e) {
			return new E_SYS_Session(e);
		}
	};
	
	public final Entity.LongAttribute Session_Id() { return mEntity.new LongAttribute(0); }
	/**
	 * Column 1 links to the owning user; E_SYS_User.mFactory builds the facade for the linked
	 * entity.
	 */
	public final Entity.FacadeLink<E_SYS_User> User_Id() { return mEntity.new FacadeLink<E_SYS_User>( 1, E_SYS_User.mFactory); }

	public static Iterable  <E_SYS_Session > allByUser_Id(E_SYS_User e) throws Exception {
		// An empty list for a void user keeps callers from needing a null check; otherwise the
		// user's back-link for col_User_Id is wrapped and each entry is turned into a session
		// facade by mFactory.
		return	Entity.isVoid(e) ?
		new LinkedList<E_SYS_Session>() : 
			new Entity.FacadeBackLink<E_SYS_Session> (e.getEntity().getBackLink(M_SYS_Session.col_User_Id.getBackLinkIndex()), mFactory);
	}
	public static E_SYS_Session firstByUser_Id(E_SYS_User e) throws Exception {
		if(Entity.isVoid(e)){
			return null;
		} else {
			Entity x = e.getEntity().getFirstBackLink(M_SYS_Session.col_User_Id.getBackLinkIndex());
			// Null means the user has no session pointing at it.
			return x==null ? null: new E_SYS_Session(x);
		}
	}
	public final Entity.ObjectAttribute<String> UserName() { return mEntity.new ObjectAttribute<String>(2); }
	public final Entity.ObjectAttribute<String> Token() { return mEntity.new ObjectAttribute<String>(3); }
	public final Entity.ObjectAttribute<ZDate> LastCallTime() { return mEntity.new ObjectAttribute<ZDate>(4); }
	public final Entity.ObjectAttribute<String> ManagingServerName() { return mEntity.new ObjectAttribute<String>(5); }
	/**
	 * The port is held as a long column, not an int.
	 */
	public final Entity.LongAttribute ManagingServerPort() { return mEntity.new LongAttribute(6); }
	/**
	 * Column 7 links to a notification, so many sessions can share one notification, as
	 * allByLastProcessedNotification_Id shows.
	 */
	public final Entity.FacadeLink<E_SYS_Notification> LastProcessedNotification_Id() { return mEntity.new FacadeLink<E_SYS_Notification>( 7, E_SYS_Notification.mFactory); }

	public static Iterable  <E_SYS_Session > allByLastProcessedNotification_Id(E_SYS_Notification e) throws Exception {
		// Same pattern as the user lookup, using the back-link index of
		// col_LastProcessedNotification_Id instead.
		return	Entity.isVoid(e) ?
		new LinkedList<E_SYS_Session>() : 
			new Entity.FacadeBackLink<E_SYS_Session> (e.getEntity().getBackLink(M_SYS_Session.col_LastProcessedNotification_Id.getBackLinkIndex()), mFactory);
	}
	public static E_SYS_Session firstByLastProcessedNotification_Id(E_SYS_Notification e) throws Exception {
		if(Entity.isVoid(e)){
			return null;
		} else {
			Entity x = e.getEntity().getFirstBackLink(M_SYS_Session.col_LastProcessedNotification_Id.getBackLinkIndex());
			return x==null ? null: new E_SYS_Session(x);
		}
	}
	public final Entity.ObjectAttribute<ZDate> LastProcessedNotificationTime() { return mEntity.new ObjectAttribute<ZDate>(8); }
	public final Entity.ObjectAttribute<String> DataServerClientIP() { return mEntity.new ObjectAttribute<String>(9); }
	public final Entity.ObjectAttribute<String> DataServerClientDetails() { return mEntity.new ObjectAttribute<String>(10); }
	public final Entity.ObjectAttribute<String> OriginatorClientIP() { return mEntity.new ObjectAttribute<String>(11); }
	public final Entity.ObjectAttribute<String> OriginatorClientDetails() { return mEntity.new ObjectAttribute<String>(12); }
	public final Entity.FacadeLink<E_SYS_PermanentSession> PermanentSession_Id() { return mEntity.new FacadeLink<E_SYS_PermanentSession>( 13, E_SYS_PermanentSession.mFactory); }

	public static Iterable  <E_SYS_Session > allByPermanentSession_Id(E_SYS_PermanentSession e) throws Exception {
		// Lists sessions whose column 13 points at the given permanent session; a void argument
		// gives an empty list.
		return	Entity.isVoid(e) ?
		new LinkedList<E_SYS_Session>() : 
			new Entity.FacadeBackLink<E_SYS_Session> (e.getEntity().getBackLink(M_SYS_Session.col_PermanentSession_Id.getBackLinkIndex()), mFactory);
	}
	public static E_SYS_Session firstByPermanentSession_Id(E_SYS_PermanentSession e) throws Exception {
		if(Entity.isVoid(e)){
			return null;
		} else {
			Entity x = e.getEntity().getFirstBackLink(M_SYS_Session.col_PermanentSession_Id.getBackLinkIndex());
			// Null when the permanent session is void or no session links to it.
			return x==null ? null: new E_SYS_Session(x);
		}
	}
	/**
	 * Columns 14 and 15 close the row; positions go on from the last link and must match the
	 * table's columns.
	 */
	public final Entity.ObjectAttribute<String> Locale() { return mEntity.new ObjectAttribute<String>(14); }
	public final Entity.ObjectAttribute<String> ValidationToken() { return mEntity.new ObjectAttribute<String>(15); }
}
