/*
 * Adapts a single-method Closeable callback to AutoCloseable, so try-with-resources runs the
 * callback when the block exits.
 */
package gallenex.zdek;

public class Releaser implements AutoCloseable {
	private Closeable mResource;
	
	public Releaser(Closeable res) {
		mResource = res;
	}

	@Override
	public void close() {
		mResource.close();
	}
	
	public static interface Closeable {
		void close();
	}
}
