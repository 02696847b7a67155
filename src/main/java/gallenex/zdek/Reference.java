/*
 * Public mutable box holding one value of type T, initially null.
 */
package gallenex.zdek;

public class Reference <T> {

	public T mValue;
}
