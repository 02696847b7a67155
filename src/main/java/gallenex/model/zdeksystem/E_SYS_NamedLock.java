package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_NamedLock.table. It links to E_SYS_NamedLockType and
 * E_SYS_Session and offers the reverse lookups from those two types.
 */
public class E_SYS_NamedLock extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_NamedLock> mFactory = new Entity.FacadeFactory<E_SYS_NamedLock>() {
		@Override
		public E_SYS_NamedLock createFacade(Entity entity){
			return new E_SYS_NamedLock(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_NamedLock() {
		super(null, M_SYS_NamedLock.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_NamedLock(Entity entity) {
		super(entity, M_SYS_NamedLock.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_NamedLock(DBag bag, long predefId) throws Exception {
		this(bag.tryGetEntity(M_SYS_NamedLock.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_NamedLock create(DBag bag) throws Exception {
		return new E_SYS_NamedLock(bag.createEntity(M_SYS_NamedLock.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_NamedLock create(DBag bag, long predefId) throws Exception {
		return new E_SYS_NamedLock(bag.createEntity(M_SYS_NamedLock.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut NamedLock_ID de l'entité correspond.
	 */
	public final Entity.LongAttribute NamedLock_ID() {
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut LockName de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> LockName() {
		return mEntity.new ObjectAttribute<>(1);
	}
	/**
	 * Retourne l'attribut Message de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Message() {
		return mEntity.new ObjectAttribute<>(2);
	}
	/**
	 * Retourne l'attribut ExpireAt de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> ExpireAt() {
		return mEntity.new ObjectAttribute<>(3);
	}
	//foreign links
	/**
	 * Retourne l'attribut NamedLockType_ID de l'entité.
	 */
	public final Entity.FacadeLink<E_SYS_NamedLockType> NamedLockType_ID() {
		// Links share one index sequence with plain attributes. Indexes 4 and 5 sit between
		// ExpireAt at 3 and UserStamp at 6, so inserting a column shifts both kinds.
		return mEntity.new FacadeLink<>(4, E_SYS_NamedLockType.mFactory);
	}
	/**
	 * Retourne tous les facades qui pointent vers l'entité spécifiée sur le NamedLockType_ID.
	 */
	public static Iterable<E_SYS_NamedLock> allByNamedLockType_ID(E_SYS_NamedLockType entity) throws Exception {
		// A void type yields an empty LinkedList rather than null, so callers can iterate without
		// a check. Otherwise, entities pointing back on NamedLockType_ID are wrapped through
		// mFactory. The two branches return different classes, so only Iterable can be relied on.
		return Entity.isVoid(entity) ? new LinkedList<E_SYS_NamedLock>() : new Entity.FacadeBackLink<>(entity.getEntity().getBackLink(M_SYS_NamedLock.col_NamedLockType_ID.getBackLinkIndex()), mFactory);
	}
	/**
	 * Retourne le premier facade qui pointe vers l'entité spécifiée sur le NamedLockType_ID ou retourne nul.
	 */
	public static E_SYS_NamedLock firstByNamedLockType_ID(E_SYS_NamedLockType entity) throws Exception {
		// Null covers both a void argument and a type no lock points to; the result alone does not
		// tell which.
		if (Entity.isVoid(entity)) return null;
		Entity firstBackLink = entity.getEntity().getFirstBackLink(M_SYS_NamedLock.col_NamedLockType_ID.getBackLinkIndex());
		return firstBackLink == null ? null : new E_SYS_NamedLock(firstBackLink);
	}
	/**
	 * Retourne l'attribut Session_Id de l'entité.
	 */
	public final Entity.FacadeLink<E_SYS_Session> Session_Id() {
		return mEntity.new FacadeLink<>(5, E_SYS_Session.mFactory);
	}
	/**
	 * Retourne tous les facades qui pointent vers l'entité spécifiée sur le Session_Id.
	 */
	public static Iterable<E_SYS_NamedLock> allBySession_Id(E_SYS_Session entity) throws Exception {
		// Same rule as for NamedLockType_ID: a void session gives an empty list, never null.
		return Entity.isVoid(entity) ? new LinkedList<E_SYS_NamedLock>() : new Entity.FacadeBackLink<>(entity.getEntity().getBackLink(M_SYS_NamedLock.col_Session_Id.getBackLinkIndex()), mFactory);
	}
	/**
	 * Retourne le premier facade qui pointe vers l'entité spécifiée sur le Session_Id ou retourne nul.
	 */
	public static E_SYS_NamedLock firstBySession_Id(E_SYS_Session entity) throws Exception {
		// Null means either a void session or a session no lock points to.
		if (Entity.isVoid(entity)) return null;
		Entity firstBackLink = entity.getEntity().getFirstBackLink(M_SYS_NamedLock.col_Session_Id.getBackLinkIndex());
		return firstBackLink == null ? null : new E_SYS_NamedLock(firstBackLink);
	}
	/**
	 * Retourne l'attribut UserStamp de l'entité correspond.
	 */
	public final Entity.LongAttribute UserStamp() {
		return mEntity.new LongAttribute(6);
	}
	/**
	 * Retourne l'attribut TimeStamp de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> TimeStamp() {
		return mEntity.new ObjectAttribute<>(7);
	}
}
