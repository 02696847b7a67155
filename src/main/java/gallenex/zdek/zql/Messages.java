/*
 * Looks up localized text by key in a resource bundle and falls back to a marked key if none is
 * found.
 */
package gallenex.zdek.zql;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

public class Messages {
	private static final String BUNDLE_NAME = "gallenex.zdek.zql.Messages"; //$NON-NLS-1$
	
	private Messages() {
	}
	
	public static String getString(String key) {
		ResourceBundle RESOURCE_BUNDLE = LocalizationUtil.getLocalizedMessageBundle(BUNDLE_NAME);
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// Example: missing key title yields !title!.
			return '!' + key + '!';
		}
	}
}
