package gallenex.model.zdeksystem;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_MonitoringMessage.table. Every accessor reads and writes through
 * the wrapped entity, so the facade holds no field values of its own.
 */
public class E_SYS_MonitoringMessage extends Entity.Facade {
	/**
	 * Turns a raw entity into this type for generic code that takes a factory, such as links and
	 * back-link lists.
	 */
	public static final Entity.FacadeFactory<E_SYS_MonitoringMessage> mFactory = new Entity.FacadeFactory<E_SYS_MonitoringMessage>() {
		@Override
		public E_SYS_MonitoringMessage createFacade(Entity entity){
			return new E_SYS_MonitoringMessage(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_MonitoringMessage() {
		// No entity is attached, so no attribute accessor can be used yet. A qualified inner-class
		// creation on a null mEntity throws NullPointerException.
		super(null, M_SYS_MonitoringMessage.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_MonitoringMessage(Entity entity) {
		super(entity, M_SYS_MonitoringMessage.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_MonitoringMessage(DBag bag, long predefId) throws Exception {
		// If no entity has this id, the facade wraps null; check it with Entity.isVoid before
		// reading attributes.
		this(bag.tryGetEntity(M_SYS_MonitoringMessage.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_MonitoringMessage create(DBag bag) throws Exception {
		return new E_SYS_MonitoringMessage(bag.createEntity(M_SYS_MonitoringMessage.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_MonitoringMessage create(DBag bag, long predefId) throws Exception {
		return new E_SYS_MonitoringMessage(bag.createEntity(M_SYS_MonitoringMessage.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut MonitoringMessage_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute MonitoringMessage_Id() {
		// Each call builds a new attribute object. Indexes run 0 to 10 in declaration order and
		// must stay distinct, or two accessors address the same value.
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut MessageDateTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> MessageDateTime() {
		return mEntity.new ObjectAttribute<>(1);
	}
	/**
	 * Retourne l'attribut Message de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Message() {
		return mEntity.new ObjectAttribute<>(2);
	}
	/**
	 * Retourne l'attribut AppName de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> AppName() {
		return mEntity.new ObjectAttribute<>(3);
	}
	/**
	 * Retourne l'attribut AppIdentifier de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> AppIdentifier() {
		return mEntity.new ObjectAttribute<>(4);
	}
	/**
	 * Retourne l'attribut VariableName de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> VariableName() {
		return mEntity.new ObjectAttribute<>(5);
	}
	/**
	 * Retourne l'attribut Unit de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Unit() {
		return mEntity.new ObjectAttribute<>(6);
	}
	/**
	 * Retourne l'attribut Value de l'entité correspond.
	 */
	public final Entity.DoubleAttribute Value() {
		return mEntity.new DoubleAttribute(7);
	}
	/**
	 * Retourne l'attribut MessageContext de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> MessageContext() {
		return mEntity.new ObjectAttribute<>(8);
	}
	/**
	 * Retourne l'attribut MessageType de l'entité correspond.
	 */
	public final Entity.EnumAttribute<MonitoringMessageType> MessageType() {
		// The value goes through mEnumFromInt and mEnumToInt, so it is held as an int and both
		// mappings must agree.
		return mEntity.new EnumAttribute<>(9, MonitoringMessageType.mEnumFromInt, MonitoringMessageType.mEnumToInt);
	}
	/**
	 * Retourne l'attribut MessageLevel de l'entité correspond.
	 */
	public final Entity.EnumAttribute<MonitoringMessageLevel> MessageLevel() {
		return mEntity.new EnumAttribute<>(10, MonitoringMessageLevel.mEnumFromInt, MonitoringMessageLevel.mEnumToInt);
	}
}
