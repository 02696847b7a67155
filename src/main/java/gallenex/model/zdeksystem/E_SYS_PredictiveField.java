package gallenex.model.zdeksystem;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

/**
 * Facade over one entity of M_SYS_PredictiveField.table. Values live in the wrapped entity, and
 * each accessor call builds a new attribute view.
 */
public class E_SYS_PredictiveField extends Entity.Facade {
	public static final Entity.FacadeFactory<E_SYS_PredictiveField> mFactory = new Entity.FacadeFactory<E_SYS_PredictiveField>() {
		@Override
		public E_SYS_PredictiveField createFacade(Entity entity){
			return new E_SYS_PredictiveField(entity);
		}
	};
	/**
	 * Crée un facade sans entité DBag.
	 */
	public E_SYS_PredictiveField() {
		super(null, M_SYS_PredictiveField.table);
	}
	/**
	 * Crée un nouveau facade juste au dessus de l'entité DBag specifiée.
	 */
	public E_SYS_PredictiveField(Entity entity) {
		super(entity, M_SYS_PredictiveField.table);
	}
	/**
	 * Instantie l'entité portant le Id unique spécifié ou à défault un facade avec entité nulle.
	 */
	public E_SYS_PredictiveField(DBag bag, long predefId) throws Exception {
		// Wraps null when no entity has this id; test with Entity.isVoid before reading
		// attributes.
		this(bag.tryGetEntity(M_SYS_PredictiveField.table, predefId));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité prévu (pending) dans DBag.
	 */
	public static E_SYS_PredictiveField create(DBag bag) throws Exception {
		return new E_SYS_PredictiveField(bag.createEntity(M_SYS_PredictiveField.table));
	}
	/**
	 * Crée et retourne un facade correspond à une ajout d'entité avec Id predefini dans DBag.
	 */
	public static E_SYS_PredictiveField create(DBag bag, long predefId) throws Exception {
		return new E_SYS_PredictiveField(bag.createEntity(M_SYS_PredictiveField.table, predefId));
	}
	//attributes
	/**
	 * Retourne l'attribut PredictiveField_Id de l'entité correspond.
	 */
	public final Entity.LongAttribute PredictiveField_Id() {
		// Indexes run 0 to 3 in declaration order and must stay distinct, or two accessors address
		// the same value.
		return mEntity.new LongAttribute(0);
	}
	/**
	 * Retourne l'attribut FieldCode de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> FieldCode() {
		return mEntity.new ObjectAttribute<>(1);
	}
	/**
	 * Retourne l'attribut FieldDefinition de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<String> FieldDefinition() {
		return mEntity.new ObjectAttribute<>(2);
	}
	/**
	 * Retourne l'attribut LastUpdate de l'entité correspond.
	 */
	public final Entity.ObjectAttribute<ZDate> LastUpdate() {
		return mEntity.new ObjectAttribute<>(3);
	}
}
