/*
 * Adds AutoCloseable to AbstractReader so it can be used in try-with-resources.
 */
package gallenex.zdek.parser;

/**
 * Reader with default auto-closeable
 */
public class Reader extends AbstractReader implements AutoCloseable {
	public Reader(InputCharStream input)
	{ super(input); }
	
	@Override
	public void close()
	{ super.close();}
}
