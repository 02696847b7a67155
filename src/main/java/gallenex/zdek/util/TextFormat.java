package gallenex.zdek.util;

import gallenex.zdek.throwables.ZInvalidTextFormatException;

/**
 * Converts values to text and back.
 */
public interface TextFormat<T>
{
	String format(T t);

	/**
	 * Returns null where parse would throw.
	 */
	T tryParse(String s);

	T parse(String s) throws ZInvalidTextFormatException;

	/**
	 * Joins a pair of strings unambiguously: the length of the first, a colon, then both.
	 */
	public static class StringPairFormat implements TextFormat<ZPair<String, String>>
	{
		private static final StringPairFormat smInstance = new StringPairFormat();

		public static StringPairFormat instance()
		{
			return smInstance;
		}

		@Override
		public String format(ZPair<String, String> pair)
		{
			return pair.first().length() + ":" + pair.first() + pair.second();
		}

		@Override
		public ZPair<String, String> tryParse(String s)
		{
			try
			{
				return parse(s);
			}
			catch (ZInvalidTextFormatException e)
			{
				return null;
			}
		}

		@Override
		public ZPair<String, String> parse(String s) throws ZInvalidTextFormatException
		{
			try
			{
				int colon = s.indexOf(':');
				int end = colon + 1 + Integer.parseInt(s.substring(0, colon));
				return new ZPair<String, String>(s.substring(colon + 1, end), s.substring(end));
			}
			catch (RuntimeException e)
			{
				throw new ZInvalidTextFormatException("Invalid string pair: " + s);
			}
		}
	}
}
