package gallenex.zdek.util;

/**
 * A cursor over a string. At the end of the text, peekCharacter and readCharacter give '\0'.
 */
public class TextParser
{
	private final String mText;
	private int mOffset = 0;

	public TextParser(String text)
	{
		mText = text;
	}

	public boolean isEof()
	{
		return mOffset >= mText.length();
	}

	public int getOffset()
	{
		return mOffset;
	}

	/**
	 * Number of characters left.
	 */
	public int length()
	{
		return mText.length() - mOffset;
	}

	public char peekCharacter()
	{
		return isEof() ? '\0' : mText.charAt(mOffset);
	}

	public char readCharacter()
	{
		char c = peekCharacter();
		if (!isEof()) mOffset++;
		return c;
	}

	public void skipCharacter()
	{
		readCharacter();
	}

	/**
	 * Reads up to n characters.
	 */
	public String readCharacters(int n)
	{
		int end = Math.min(mText.length(), mOffset + n);
		String result = mText.substring(mOffset, end);
		mOffset = end;
		return result;
	}

	public void skipWhitespace()
	{
		while (!isEof() && Character.isWhitespace(peekCharacter())) mOffset++;
	}

	/**
	 * Reads the decimal digits at the cursor.
	 * @throws NumberFormatException when there is no digit or the number is too large
	 */
	public int parseNaturalNumber()
	{
		int start = mOffset;
		while (!isEof() && Character.isDigit(peekCharacter())) mOffset++;
		if (start == mOffset) throw new NumberFormatException("Expected a number at position " + start);
		return Integer.parseInt(mText.substring(start, mOffset));
	}

	/**
	 * Reads up to the sentinel or the end of the text; the sentinel itself is skipped.
	 */
	public String readUpToAndSkippingSentinel(String sentinel)
	{
		int end = mText.indexOf(sentinel, mOffset);
		String result;
		if (end < 0)
		{
			result = mText.substring(mOffset);
			mOffset = mText.length();
		}
		else
		{
			result = mText.substring(mOffset, end);
			mOffset = end + sentinel.length();
		}
		return result;
	}
}
