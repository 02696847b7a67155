/*
 * Looks up localized script messages by key in the bundle that LocalizationUtil returns for this
 * package's base name; an unknown key yields the key between exclamation marks instead of an
 * exception.
 */
package gallenex.zdek.script;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

public class Messages {

	private Messages() {
	}

	private static final String BUNDLE_NAME = "gallenex.zdek.script.Messages"; //$NON-NLS-1$

	public static String getString(String key) {
		ResourceBundle bundle = LocalizationUtil.getLocalizedMessageBundle(BUNDLE_NAME);
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
