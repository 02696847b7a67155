package gallenex.model.zdeksystem;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_Otp.table. All values sit in the wrapped entity at indexes 0 to
 * 4.
 */
public class E_SYS_Otp extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_Otp> mFactory = new Entity.FacadeFactory<E_SYS_Otp>() {
		@Override
		public E_SYS_Otp createFacade(Entity entity){
			return new E_SYS_Otp(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_Otp() {
		super(null, M_SYS_Otp.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_Otp(Entity entity) {
		super(entity, M_SYS_Otp.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_Otp(DBag bag, long predefId) throws Exception {
		// Wraps null when no entity has this id; test with Entity.isVoid before use.
		this(bag.tryGetEntity(M_SYS_Otp.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_Otp create(DBag bag) throws Exception {
		return new E_SYS_Otp(bag.createEntity(M_SYS_Otp.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_Otp create(DBag bag, long predefId) throws Exception {
		return new E_SYS_Otp(bag.createEntity(M_SYS_Otp.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut Otp_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute Otp_Id() {
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut Session_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute Session_Id() {
		// A plain long, not a FacadeLink, so it is not resolved to E_SYS_Session and has no allBy
		// or firstBy lookup.
		return mEntity.new LongAttribute(1);
	}
	/**
	 * Retourne l'attribut OtpCode de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> OtpCode() {
		return mEntity.new ObjectAttribute<>(2);
	}
	/**
	 * Retourne l'attribut GenerationTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> GenerationTime() {
		return mEntity.new ObjectAttribute<>(3);
	}
	/**
	 * Retourne l'attribut Owner de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Owner() {
		return mEntity.new ObjectAttribute<>(4);
	}
}
