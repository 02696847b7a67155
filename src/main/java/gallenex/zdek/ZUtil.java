/*
 * Static helpers for null-safe emptiness tests, equality and string building; the empty methods
 * and the false debug constant do nothing at run time.
 */
package gallenex.zdek;

import java.util.Collection;
import java.util.HashMap;

import gallenex.zdek.dbag.Entity;

public class ZUtil {

	public static final boolean DEBUG_MASTER_SWITCH = false;

	public static <T> void touchDebugVariable(T variable){
	}
	
	public static void voidInstruction(){
	}

	public static final boolean isVoid(String value) {
		return value == null || value.isEmpty();
	}

	public static final boolean isVoid(ZDate value) {
		return value == null || value.equals(ZDate.nullDate());
	}

	/**
	 * Creates an iterator only to test whether a first element exists.
	 */
	public static final boolean isVoid(Iterable<?> values) {
		return values == null || !values.iterator().hasNext();
	}

	public static final boolean isVoid(Collection<?> values) {
		return values == null || values.isEmpty();
	}

	public static final boolean isVoid(HashMap<?, ?> values) {
		return values == null || values.isEmpty();
	}

	public static final boolean isVoid(Entity.Facade facade) {
		return facade == null || facade.isNull();
	}

	public static final String getNotNull(String str) {
		return str != null ? str : ""; //$NON-NLS-1$
	}

	/**
	 * Null equals only null; otherwise x's equals decides, so an asymmetric equals follows the
	 * first argument.
	 */
	public static final <T> boolean areEqual(T x, T y) {
		if (x == null) {
			return y == null;
		}
		return x.equals(y);
	}

	public static final void appendStrings(StringBuilder builder, String... params) {
		for (int i = 0; i < params.length; i++) {
			builder.append(params[i]);
		}
	}

	public static final String removeTrailingZeros(double value) {
		// Whole values print without a fractional part: 3.0 gives "3", while 3.5 gives "3.5".
		if (value == (long) value)
			return Long.toString((long) value);
		else
			return Double.toString(value);
	}
}
