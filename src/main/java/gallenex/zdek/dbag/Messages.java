/*
 * Looks up localized text by key in the dbag message bundle, fetching the bundle anew on each
 * call.
 */
package gallenex.zdek.dbag;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

public class Messages {
	private static final String BUNDLE_NAME = "gallenex.zdek.dbag.Messages";

	private Messages() {
	}

	public static String getString(String key) {
		ResourceBundle bundle = LocalizationUtil.getLocalizedMessageBundle(
				BUNDLE_NAME);
		
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns itself wrapped in exclamation marks, so "title" becomes
			// "!title!" rather than throwing.
			return '!' + key + '!';
		}
	}
}
