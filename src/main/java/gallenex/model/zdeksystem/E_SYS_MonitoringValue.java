package gallenex.model.zdeksystem;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_MonitoringValue.table. Values live in the wrapped entity, and
 * each accessor is a fresh view onto it.
 */
public class E_SYS_MonitoringValue extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_MonitoringValue> mFactory = new Entity.FacadeFactory<E_SYS_MonitoringValue>() {
		@Override
		public E_SYS_MonitoringValue createFacade(Entity entity){
			return new E_SYS_MonitoringValue(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_MonitoringValue() {
		super(null, M_SYS_MonitoringValue.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_MonitoringValue(Entity entity) {
		super(entity, M_SYS_MonitoringValue.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_MonitoringValue(DBag bag, long predefId) throws Exception {
		// Wraps null when the id is unknown; test with Entity.isVoid before using the accessors,
		// since they dereference mEntity.
		this(bag.tryGetEntity(M_SYS_MonitoringValue.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_MonitoringValue create(DBag bag) throws Exception {
		return new E_SYS_MonitoringValue(bag.createEntity(M_SYS_MonitoringValue.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_MonitoringValue create(DBag bag, long predefId) throws Exception {
		return new E_SYS_MonitoringValue(bag.createEntity(M_SYS_MonitoringValue.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut MonitoringValue_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute MonitoringValue_Id() {
		// Indexes run 0 to 16 in declaration order. Renumbering one accessor without the others
		// makes it read a neighbouring value.
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut DumpDateTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> DumpDateTime() {
		return mEntity.new ObjectAttribute<>(1);
	}
	/**
	 * Retourne l'attribut AppName de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> AppName() {
		return mEntity.new ObjectAttribute<>(2);
	}
	/**
	 * Retourne l'attribut AppIdentifier de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> AppIdentifier() {
		return mEntity.new ObjectAttribute<>(3);
	}
	/**
	 * Retourne l'attribut VariableName de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> VariableName() {
		return mEntity.new ObjectAttribute<>(4);
	}
	/**
	 * Retourne l'attribut Unit de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> Unit() {
		return mEntity.new ObjectAttribute<>(5);
	}
	/**
	 * Retourne l'attribut CurrValue de l'entité correspond.
	 */
	public final Entity.DoubleAttribute CurrValue() {
		// CurrValue, MinValue, MaxValue, Average and StandardDeviation are doubles. MinValue and
		// MaxValue are each followed by their time and context at the next two indexes.
		return mEntity.new DoubleAttribute(6);
	}
	/**
	 * Retourne l'attribut MinValue de l'entité correspond.
	 */
	public final Entity.DoubleAttribute MinValue() {
		return mEntity.new DoubleAttribute(7);
	}
	/**
	 * Retourne l'attribut MinValueTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> MinValueTime() {
		return mEntity.new ObjectAttribute<>(8);
	}
	/**
	 * Retourne l'attribut MinValueContext de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> MinValueContext() {
		return mEntity.new ObjectAttribute<>(9);
	}
	/**
	 * Retourne l'attribut MaxValue de l'entité correspond.
	 */
	public final Entity.DoubleAttribute MaxValue() {
		return mEntity.new DoubleAttribute(10);
	}
	/**
	 * Retourne l'attribut MaxValueTime de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> MaxValueTime() {
		return mEntity.new ObjectAttribute<>(11);
	}
	/**
	 * Retourne l'attribut MaxValueContext de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> MaxValueContext() {
		return mEntity.new ObjectAttribute<>(12);
	}
	/**
	 * Retourne l'attribut Average de l'entité correspond.
	 */
	public final Entity.DoubleAttribute Average() {
		return mEntity.new DoubleAttribute(13);
	}
	/**
	 * Retourne l'attribut StandardDeviation de l'entité correspond.
	 */
	public final Entity.DoubleAttribute StandardDeviation() {
		return mEntity.new DoubleAttribute(14);
	}
	/**
	 * Retourne l'attribut WarningCount de l'entité correspond.
	 */
	public final Entity.LongAttribute WarningCount() {
		// The counts are long attributes, unlike the double statistics above.
		return mEntity.new LongAttribute(15);
	}
	/**
	 * Retourne l'attribut ErrorCount de l'entité correspond.
	 */
	public final Entity.LongAttribute ErrorCount() {
		return mEntity.new LongAttribute(16);
	}
}
