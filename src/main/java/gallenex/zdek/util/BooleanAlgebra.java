/*
 * Named forms of exclusive or, implication and equivalence on two booleans.
 */
package gallenex.zdek.util;

/**
 * Boolean operators that Java lacks.
 */
public class BooleanAlgebra
{
	public static boolean xor(boolean a, boolean b)
	{
		return a != b;
	}

	public static boolean implies(boolean a, boolean b)
	{
		return !a || b;
	}

	public static boolean ifAndOnlyIf(boolean a, boolean b)
	{
		return a == b;
	}
}
