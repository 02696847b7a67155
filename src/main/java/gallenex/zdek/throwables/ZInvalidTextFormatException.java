package gallenex.zdek.throwables;

/**
 * Thrown when a text does not match the format it is parsed with.
 */
public class ZInvalidTextFormatException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ZInvalidTextFormatException(String message)
	{
		super(message);
	}
}
