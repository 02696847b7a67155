package gallenex.zdek.parser;

/**
 * Reader that is not AutoCloseable, for use with try-catch-finally
 * instead of try-with-resources.
 * A finalize method closes the reader when it is collected.
 */
public class ReaderNotAutoCloseable extends AbstractReader {
	public ReaderNotAutoCloseable(InputCharStream input)
	{ super(input); }
	
	/**
	 * Runs only if and when the garbage collector finalizes the object, which may be never.
	 */
	@Override
	protected void finalize() throws Throwable{
		close();
		super.finalize();
	}
}
