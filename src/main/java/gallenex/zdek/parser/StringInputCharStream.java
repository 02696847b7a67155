/*
 * Serves characters one at a time from a string held in memory. The read position is handed out as
 * an Integer inside an Object, so a caller can save it with getCurrentPos and rewind to it with
 * setCurrentPos.
 */
package gallenex.zdek.parser;

import java.io.IOException;

import gallenex.zdek.ZDek;

public class StringInputCharStream extends InputCharStream
    // reads characters from an in-memory string
{
	private String mInputString;
	/**
	 * Index of the next char that getChar returns. It runs from 0 to the string length, and the
	 * length itself means end of input.
	 */
	private int mCurrentCharIndex;
	private String mName;

	// ---------------------------------------------------
	private void Initialize(String name, String inputString) {
		mName = name;
		mInputString = inputString;
		mCurrentCharIndex = 0;
	}

	// ---------------------------------------------------
	public StringInputCharStream(String inputString) {
		// fold name to something reasonable
		String name;
		// Strings under 50 chars are used whole as the name. Longer ones keep their first 30 chars
		// plus "...", so a 60-char input gets a 33-char name.
		if (inputString.length() < 50)
			name = inputString;
		else
			name = inputString.substring(0, 30) + "...";
		Initialize(name, inputString);
	}

	// ---------------------------------------------------
	public StringInputCharStream(String sourceName, String inputString) {
		Initialize(sourceName, inputString);
	}

	// ---------------------------------------------------
	public String getName() {
		return mName;
	}

	// ---------------------------------------------------
	public Object getCurrentPos() {
		return mCurrentCharIndex;
	}

	// ---------------------------------------------------
	public void setCurrentPos(Object pos) {
		// Unboxing expects an Integer such as getCurrentPos returns. The check accepts the length
		// itself so that end of input can be restored.
		int posInt = (int)pos;
		ZDek.CHECK(posInt >= 0 && posInt <= mInputString.length());
		mCurrentCharIndex = posInt;
	}

	// ---------------------------------------------------
	public void releasePos(Object pos) {
		// no-op
	}

	// ---------------------------------------------------
	public int getChar() throws IOException {
		if (mCurrentCharIndex >= mInputString.length()) {
			// at end of input
			return -1;
		} else {
			// Returns the UTF-16 unit (0 to 65535) and then advances, so it never collides with
			// the -1 end marker.
			return (int)mInputString.charAt(mCurrentCharIndex++);
		}
	}

	// ---------------------------------------------------
	public void close() {
		mInputString = null;
		mCurrentCharIndex = 0;
	}

}
