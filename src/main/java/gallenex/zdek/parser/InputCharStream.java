/*
 * Base for character sources shared by readers and their marks: positions are opaque objects
 * handed back to the same stream, and reference counting closes the stream when the count reaches
 * zero.
 */
package gallenex.zdek.parser;

import java.io.IOException;

public abstract class InputCharStream {

	private int mRefCount = 0;

	abstract public String getName();
	abstract public Object getCurrentPos();
	abstract public void setCurrentPos(Object state);
	abstract public void releasePos(Object state);
	abstract public int getChar() throws IOException;
	abstract public void close();

	public final void addRef() {
		++mRefCount;
	}
	
	public final void delRef() {
		--mRefCount;
		if (mRefCount == 0) {
			close();
		}
	}

}
