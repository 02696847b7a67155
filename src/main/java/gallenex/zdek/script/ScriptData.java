/*
 * Wraps one script value together with the ScriptType tag that says how to read it. Each typed
 * constructor picks the tag from the Java type of its argument, and the matching getValueX method
 * asserts that tag before casting the stored Object back. equals compares two wrappers by their
 * tag's own rule. BackLink and ConceptualBackLink carry an entity paired with a column as a single
 * value.
 */
package gallenex.zdek.script;

import java.util.Objects;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZMoney;
import gallenex.zdek.dbag.ConceptualModel;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.dbag.Entity;
import gallenex.zdek.zql.Model;

public class ScriptData {
	/**
	 * The VOID type serves as both the tag and the value, so this constant is never confused with
	 * a null value.
	 */
	public static final ScriptData VOID = new ScriptData(ScriptType.VOID, ScriptType.VOID);
	
	/**
	 * The tag is not checked against the value here, so the value must already be the class its
	 * getter casts to (a Long for LONG, a Double for DOUBLE); otherwise the getter throws
	 * ClassCastException.
	 */
	public ScriptData(ScriptType type, Object value) {
		mType = type;
		mValue = value;
	}
	
	/**
	 * Leaves the value null under the NONE tag, the same pair ScriptManager binds to the script
	 * name null.
	 */
	public ScriptData() {
		mType = ScriptType.NONE;
	}
	
	/**
	 * Primitives are autoboxed here (boolean to Boolean, and likewise for long and double below),
	 * and the getters unbox them again.
	 */
	public ScriptData(boolean value) {
		mType = ScriptType.BOOLEAN;
		mValue = value;
	}
	
	public ScriptData(long value) {
		mType = ScriptType.LONG;
		mValue = value;
	}
	
	public ScriptData(double value) {
		mType = ScriptType.DOUBLE;
		mValue = value;
	}
	
	public ScriptData(ZMoney value) {
		mType = ScriptType.MONEY;
		mValue = value;
	}
	
	public ScriptData(ZDate value) {
		mType = ScriptType.DATE;
		mValue = value;
	}
		
	public ScriptData(String value) {
		mType = ScriptType.STRING;
		mValue = value;
	}
	
	public ScriptData(ConceptualModel.ConceptualEntity value) {
		mType = ScriptType.CONCEPTUAL_ENTITY;
		mValue = value;
	}
	
	public ScriptData(Model.Table value) {
		mType = ScriptType.TABLE;
		mValue = value;
	}
	
	public ScriptData(ConceptualModel.ConceptualTable value) {
		mType = ScriptType.CONCEPTUAL_TABLE;
		mValue = value;
	}
	
	/**
	 * Two arguments are packed into one BackLink, which getValueBackLink returns whole.
	 */
	public ScriptData(Entity entity, Model.Column backLinkColumn) {
		mType = ScriptType.BACK_LINK;
		mValue = new BackLink(entity, backLinkColumn);
	}
	
	public ScriptData(ConceptualModel.ConceptualEntity entity, ConceptualModel.ConceptualColumn column) {
		mType = ScriptType.CONCEPTUAL_BACK_LINK;
		mValue = new ConceptualBackLink(entity, column);
	}
	
	public ScriptData(DBag dbag) {
		mType = ScriptType.DBAG;
		mValue = dbag;
	}
	
	/**
	 * Prints the type's tag, a colon, then the value's own toString, or "null" when the value is
	 * null.
	 */
	public String toString() {
		return String.format("%s:%s", mType.mTypeTag, mValue);
	}
	
	public final ScriptType getType() {
		return mType;
	}
	
	public final Object getValue() {
		return mValue;
	}
	
	/**
	 * Expects a ScriptData with the same tag, which is only asserted. LONG, BOOLEAN and DOUBLE
	 * compare primitives with ==, so a NaN double is unequal to itself and 0.0 equals -0.0. STRING
	 * tolerates nulls through Objects.equals. A tag with no branch asserts, and with assertions
	 * off it returns false.
	 */
	public boolean equals(Object obj) {
		final ScriptData right = (ScriptData)obj;
		if (obj != null) {
			assert(mType == right.getType());
			if (mType == ScriptType.LONG) {
				return right.getValueLong() == getValueLong();
			}
			else if (mType == ScriptType.BOOLEAN) {
				return right.getValueBoolean() == getValueBoolean();						
			}
			else if (mType == ScriptType.STRING) {
				return Objects.equals(right.getValueString(), getValueString());						
			}
			else if (mType == ScriptType.DOUBLE) {
				return right.getValueDouble() == getValueDouble();						
			}
			else if (mType == ScriptType.MONEY) {
				// Two amounts are equal when their toLong results match.
				return right.getValueMoney().toLong() == getValueMoney().toLong();						
			}
			else if (mType == ScriptType.DATE) {
				return right.getValueDate().equals(getValueDate());						
			}
			else if (mType == ScriptType.EntityClass.TYPE) {
				return right.getValue() == getValue();						
			}
			else {
				assert(false);
			}
		}
		return false;
	}
	
	private ScriptType mType;
	/**
	 * May be null, for example under NONE.
	 */
	private Object mValue;
	
	/**
	 * Every getter asserts the tag and then casts. With assertions off, a wrong tag surfaces as a
	 * ClassCastException, and a null boxed value surfaces as a NullPointerException on unboxing.
	 */
	public final boolean getValueBoolean() {
		assert(mType == ScriptType.BOOLEAN);
		return ((Boolean)mValue).booleanValue();
	}
	
	public final long getValueLong() {
		assert(mType == ScriptType.LONG);
		return ((Long)mValue).longValue();
	}
	
	public final double getValueDouble() {
		assert(mType == ScriptType.DOUBLE);
		return ((Double)mValue).doubleValue();
	}
	
	public final ZMoney getValueMoney() {
		assert(mType == ScriptType.MONEY);
		return ((ZMoney)mValue);
	}
	
	public final ZDate getValueDate() {
		assert(mType == ScriptType.DATE);
		return ((ZDate)mValue);
	}
	
	public final String getValueString() {
		assert(mType == ScriptType.STRING);
		return ((String)mValue);
	}
	
	public final ConceptualModel.ConceptualEntity getValueConceptualEntity() {
		assert(mType == ScriptType.CONCEPTUAL_ENTITY);		
		return (ConceptualModel.ConceptualEntity) mValue;
	}
	
	public final Model.Table getValueTable() {
		assert(mType == ScriptType.TABLE);		
		return (Model.Table) mValue;
	}
	
	public final ConceptualModel.ConceptualTable getValueConceptualTable() {
		assert(mType == ScriptType.CONCEPTUAL_TABLE);		
		return (ConceptualModel.ConceptualTable) mValue;
	}
	
	public final BackLink getValueBackLink() {
		assert(mType == ScriptType.BACK_LINK);		
		return (BackLink) mValue;
	}
	
	public final ConceptualBackLink getValueConceptualBackLink() {
		assert(mType == ScriptType.CONCEPTUAL_BACK_LINK);		
		return (ConceptualBackLink) mValue;
	}
	
	/**
	 * Immutable pair of an entity and the column that links back to it, stored under BACK_LINK.
	 */
	public static class BackLink {
		public BackLink (Entity entity, Model.Column backLinkColumn) {
			mEntity = entity;
			mBackLinkColumn = backLinkColumn;
		}
		
		public final Entity mEntity;
		public final Model.Column mBackLinkColumn;
	}
	
	/**
	 * The same pair at the conceptual-model level, stored under CONCEPTUAL_BACK_LINK.
	 */
	public static class ConceptualBackLink {
		public ConceptualBackLink (ConceptualModel.ConceptualEntity entity, ConceptualModel.ConceptualColumn backLinkColumn) {
			mEntity = entity;
			mBackLinkColumn = backLinkColumn;
		}
		
		public final ConceptualModel.ConceptualEntity mEntity;
		public final ConceptualModel.ConceptualColumn mBackLinkColumn;
	}
}
