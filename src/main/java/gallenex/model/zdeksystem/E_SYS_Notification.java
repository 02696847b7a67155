package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_Notification.table. It links to E_SYS_User through SenderUser_Id
 * and is the target of E_SYS_PermanentSession.LastAcknowledegedNotif_Id.
 */
public class E_SYS_Notification extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_Notification> mFactory = new Entity.FacadeFactory<E_SYS_Notification>() {
		@Override
		public E_SYS_Notification createFacade(Entity entity){
			return new E_SYS_Notification(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_Notification() {
		super(null, M_SYS_Notification.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_Notification(Entity entity) {
		super(entity, M_SYS_Notification.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_Notification(DBag bag, long predefId) throws Exception {
		// Wraps null when the id is unknown; check with Entity.isVoid before reading attributes.
		this(bag.tryGetEntity(M_SYS_Notification.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_Notification create(DBag bag) throws Exception {
		return new E_SYS_Notification(bag.createEntity(M_SYS_Notification.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_Notification create(DBag bag, long predefId) throws Exception {
		return new E_SYS_Notification(bag.createEntity(M_SYS_Notification.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut Notification_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute Notification_Id() {
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut SenderSession_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute SenderSession_Id() {
		// A plain long, not a FacadeLink, so it is never resolved to an entity and has no
		// back-link lookup from a session.
		return mEntity.new LongAttribute(1);
	}
	/**
	 * Retourne l'attribut SenderUser_Id de l'entité.
	 */
	public final Entity.FacadeLink<E_SYS_User> SenderUser_Id() {
		return mEntity.new FacadeLink<>(2, E_SYS_User.mFactory);
	}
	/**
	 * Retourne tous les facades qui pointent vers l'entité spécifiée sur le SenderUser_Id.
	 */
	public static Iterable<E_SYS_Notification> allBySenderUser_Id(E_SYS_User entity) throws Exception {
		// A void user gives an empty list, never null. Otherwise, notifications pointing back on
		// SenderUser_Id are wrapped through mFactory.
		return Entity.isVoid(entity) ? new LinkedList<E_SYS_Notification>() : new Entity.FacadeBackLink<>(entity.getEntity().getBackLink(M_SYS_Notification.col_SenderUser_Id.getBackLinkIndex()), mFactory);
	}
	/**
	 * Retourne le premier facade qui pointe vers l'entité spécifiée sur le SenderUser_Id ou retourne nul.
	 */
	public static E_SYS_Notification firstBySenderUser_Id(E_SYS_User entity) throws Exception {
		// Null for a void user and also for a user with no notification pointing to it.
		if (Entity.isVoid(entity)) return null;
		Entity firstBackLink = entity.getEntity().getFirstBackLink(M_SYS_Notification.col_SenderUser_Id.getBackLinkIndex());
		return firstBackLink == null ? null : new E_SYS_Notification(firstBackLink);
	}
	/**
	 * Retourne l'attribut EmissionTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> EmissionTime() {
		return mEntity.new ObjectAttribute<>(3);
	}
	/**
	 * Retourne l'attribut Subject de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Subject() {
		return mEntity.new ObjectAttribute<>(4);
	}
	/**
	 * Retourne l'attribut Message de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Message() {
		return mEntity.new ObjectAttribute<>(5);
	}
}
