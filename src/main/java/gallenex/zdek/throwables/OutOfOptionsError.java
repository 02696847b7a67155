package gallenex.zdek.throwables;

/**
 * Thrown from the default branch of a switch that covers every option: the option met was not
 * foreseen.
 */
public class OutOfOptionsError extends Error
{
	private static final long serialVersionUID = 1L;

	public OutOfOptionsError(Object option)
	{
		super("Unexpected option: " + option);
	}
}
