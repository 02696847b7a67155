/*
 * Stand-in for the card reader SDK (ae.emiratesid.idcard.toolkit), which is not published.
 * Only the members that the project calls are here.
 */
package ae.emiratesid.idcard.toolkit;

public class ToolkitException extends Exception {
	private static final long serialVersionUID = 1L;

	public ToolkitException(String message) {
		super(message);
	}
}
