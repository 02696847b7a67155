/*
 * Builds technical message text by prefixing the localized string under key "ZTechnicalMessage.0"
 * to a plain or formatted message.
 */
package gallenex.zdek;

public class ZTechnicalMessage {

	public static String message(String string) {
		return Messages.getString("ZTechnicalMessage.0") + string; //$NON-NLS-1$
	}

	public static String message(String message, Object... parameters) {
		return Messages.getString("ZTechnicalMessage.0") + ZDek.format(message, parameters); //$NON-NLS-1$
	}
}
