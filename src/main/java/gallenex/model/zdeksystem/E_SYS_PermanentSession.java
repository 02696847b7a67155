package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_PermanentSession.table. It links to E_SYS_Notification and
 * offers the reverse lookup from a notification.
 */
public class E_SYS_PermanentSession extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_PermanentSession> mFactory = new Entity.FacadeFactory<E_SYS_PermanentSession>() {
		@Override
		public E_SYS_PermanentSession createFacade(Entity entity){
			return new E_SYS_PermanentSession(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_PermanentSession() {
		super(null, M_SYS_PermanentSession.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_PermanentSession(Entity entity) {
		super(entity, M_SYS_PermanentSession.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_PermanentSession(DBag bag, long predefId) throws Exception {
		// Wraps null when the id is unknown; check with Entity.isVoid first.
		this(bag.tryGetEntity(M_SYS_PermanentSession.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_PermanentSession create(DBag bag) throws Exception {
		return new E_SYS_PermanentSession(bag.createEntity(M_SYS_PermanentSession.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_PermanentSession create(DBag bag, long predefId) throws Exception {
		return new E_SYS_PermanentSession(bag.createEntity(M_SYS_PermanentSession.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut PermanentSession_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute PermanentSession_Id() {
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut Name de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Name() {
		return mEntity.new ObjectAttribute<>(1);
	}
	/**
	 * Retourne l'attribut LastAcknowledegedNotif_Id de l'entité.
	 */
	public final Entity.FacadeLink<E_SYS_Notification> LastAcknowledegedNotif_Id() {
		// The link at index 2 and LastAcknowledgedNotifTime at index 3 are separate attributes.
		// Nothing in this class keeps them in step.
		return mEntity.new FacadeLink<>(2, E_SYS_Notification.mFactory);
	}
	/**
	 * Retourne tous les facades qui pointent vers l'entité spécifiée sur le LastAcknowledegedNotif_Id.
	 */
	public static Iterable<E_SYS_PermanentSession> allByLastAcknowledegedNotif_Id(E_SYS_Notification entity) throws Exception {
		// A void notification gives an empty LinkedList, never null. Only Iterable is guaranteed,
		// since the other branch is a FacadeBackLink.
		return Entity.isVoid(entity) ? new LinkedList<E_SYS_PermanentSession>() : new Entity.FacadeBackLink<>(entity.getEntity().getBackLink(M_SYS_PermanentSession.col_LastAcknowledegedNotif_Id.getBackLinkIndex()), mFactory);
	}
	/**
	 * Retourne le premier facade qui pointe vers l'entité spécifiée sur le LastAcknowledegedNotif_Id ou retourne nul.
	 */
	public static E_SYS_PermanentSession firstByLastAcknowledegedNotif_Id(E_SYS_Notification entity) throws Exception {
		// Null both for a void notification and for one that no permanent session points to.
		if (Entity.isVoid(entity)) return null;
		Entity firstBackLink = entity.getEntity().getFirstBackLink(M_SYS_PermanentSession.col_LastAcknowledegedNotif_Id.getBackLinkIndex());
		return firstBackLink == null ? null : new E_SYS_PermanentSession(firstBackLink);
	}
	/**
	 * Retourne l'attribut LastAcknowledgedNotifTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> LastAcknowledgedNotifTime() {
		return mEntity.new ObjectAttribute<>(3);
	}
}
