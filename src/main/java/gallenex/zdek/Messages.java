/*
 * Looks up message text by key in the localized gallenex.zdek.Messages bundle.
 */
package gallenex.zdek;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

public class Messages {
	private static final String BUNDLE_NAME = "gallenex.zdek.Messages"; //$NON-NLS-1$


	private Messages() {
	}

	public static String getString(String key) {
		
		ResourceBundle aBundle = LocalizationUtil.getLocalizedMessageBundle (BUNDLE_NAME);
		
		try {
			return aBundle.getString(key);
		}
		catch (MissingResourceException aExc) {
			// A missing key yields the key wrapped in exclamation marks instead of throwing.
			return '!' + key + '!';
		}
		
	}
}
