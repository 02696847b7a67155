/*
 * Wraps one PredictiveFieldValue row of the zdeksystem model in a typed facade over a generic
 * Entity, with columns reached by positions 0 to 4. Facades come from the constructors, from the
 * static create methods that ask a DBag for a new entity, or from mFactory when a back-link is
 * walked. The static lookups start from an E_SYS_PredictiveField and read its back-link slot for
 * the PredictiveField_Id column, listing the value rows that point at that field.
 */
package gallenex.model.zdeksystem;

import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;

public class E_SYS_PredictiveFieldValue extends Entity.Facade   {
	public E_SYS_PredictiveFieldValue(){
		// Passes a null entity to the base class, so this facade is not tied to any row.
		super(null, M_SYS_PredictiveFieldValue.table);
	}
	
	public E_SYS_PredictiveFieldValue(Entity entity) {
		super(entity, M_SYS_PredictiveFieldValue.table);
	}
	
	public E_SYS_PredictiveFieldValue(DBag bag, long pk)  throws Exception {
		// Looks the row up by primary key in the bag and wraps whatever tryGetEntity hands back.
		this( bag.tryGetEntity(M_SYS_PredictiveFieldValue.table, pk));
	}
	public static E_SYS_PredictiveFieldValue create(DBag bag) throws Exception{
 		return new E_SYS_PredictiveFieldValue(bag.createEntity(M_SYS_PredictiveFieldValue.table));
 	}
	
	public static E_SYS_PredictiveFieldValue create(DBag bag, long id) throws Exception{
 		return new E_SYS_PredictiveFieldValue(bag.createEntity(M_SYS_PredictiveFieldValue.table, id));
 	}
	
	public static final Entity.FacadeFactory<E_SYS_PredictiveFieldValue> mFactory = new Entity.FacadeFactory<E_SYS_PredictiveFieldValue> () {
		@Override
		public  E_SYS_PredictiveFieldValue createFacade(Entity e) {
			return new E_SYS_PredictiveFieldValue(e);
		}
	};
	
	/**
	 * Every call builds a new attribute object over the wrapped entity; the number given is the
	 * column position it reads and writes.
	 */
	public final Entity.LongAttribute PredictiveFieldValue_Id() { return mEntity.new LongAttribute(0); }
	public final Entity.ObjectAttribute<String> FieldValue() { return mEntity.new ObjectAttribute<String>(1); }
	public final Entity.LongAttribute ValueCount() { return mEntity.new LongAttribute(2); }
	public final Entity.ObjectAttribute<ZDate> LastUpdate() { return mEntity.new ObjectAttribute<ZDate>(3); }
	/**
	 * Column 4 holds the referenced field, and E_SYS_PredictiveField.mFactory turns the linked
	 * entity into its facade.
	 */
	public final Entity.FacadeLink<E_SYS_PredictiveField> PredictiveField_Id() { return mEntity.new FacadeLink<E_SYS_PredictiveField>( 4, E_SYS_PredictiveField.mFactory); }

	public static Iterable  <E_SYS_PredictiveFieldValue > allByPredictiveField_Id(E_SYS_PredictiveField e) throws Exception {
		// A void field yields a fresh empty list rather than null, so callers can loop without a
		// check; otherwise each back-linked entity is wrapped through mFactory as it is iterated.
		return	Entity.isVoid(e) ?
		new LinkedList<E_SYS_PredictiveFieldValue>() : 
			new Entity.FacadeBackLink<E_SYS_PredictiveFieldValue> (e.getEntity().getBackLink(M_SYS_PredictiveFieldValue.col_PredictiveField_Id.getBackLinkIndex()), mFactory);
	}
	public static E_SYS_PredictiveFieldValue firstByPredictiveField_Id(E_SYS_PredictiveField e) throws Exception {
		if(Entity.isVoid(e)){
			return null;
		} else {
			Entity x = e.getEntity().getFirstBackLink(M_SYS_PredictiveFieldValue.col_PredictiveField_Id.getBackLinkIndex());
			// Null here means the field has no value row linked to it.
			return x==null ? null: new E_SYS_PredictiveFieldValue(x);
		}
	}
}
