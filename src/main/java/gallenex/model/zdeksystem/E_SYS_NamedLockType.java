package gallenex.model.zdeksystem;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_NamedLockType.table. Locks of a type are found with
 * E_SYS_NamedLock.allByNamedLockType_ID and firstByNamedLockType_ID, not from this class.
 */
public class E_SYS_NamedLockType extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_NamedLockType> mFactory = new Entity.FacadeFactory<E_SYS_NamedLockType>() {
		@Override
		public E_SYS_NamedLockType createFacade(Entity entity){
			return new E_SYS_NamedLockType(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_NamedLockType() {
		super(null, M_SYS_NamedLockType.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_NamedLockType(Entity entity) {
		super(entity, M_SYS_NamedLockType.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_NamedLockType(DBag bag, long predefId) throws Exception {
		// Wraps null when no type has this id; check with Entity.isVoid first.
		this(bag.tryGetEntity(M_SYS_NamedLockType.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_NamedLockType create(DBag bag) throws Exception {
		return new E_SYS_NamedLockType(bag.createEntity(M_SYS_NamedLockType.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_NamedLockType create(DBag bag, long predefId) throws Exception {
		return new E_SYS_NamedLockType(bag.createEntity(M_SYS_NamedLockType.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut NamedLockType_ID de l'entité correspond.
	 */
	public final Entity.LongAttribute NamedLockType_ID() {
		// Indexes 0 to 2 in declaration order; each call returns a new attribute object.
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut LockTypeName de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> LockTypeName() {
		return mEntity.new ObjectAttribute<>(1);
	}
	/**
	 * Retourne l'attribut Description de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Description() {
		return mEntity.new ObjectAttribute<>(2);
	}
}
