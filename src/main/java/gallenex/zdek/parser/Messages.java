package gallenex.zdek.parser;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

/**
 * messages for this package, read from the localized
 * "Messages" resource bundle
 */
public class Messages {
	private Messages() {
	}

	private static final String BUNDLE_NAME = "gallenex.zdek.parser.Messages"; //$NON-NLS-1$

	/**
	 * The bundle is looked up on every call. A missing key comes back as "!key!" instead of
	 * throwing.
	 */
	public static String getString(String key) {
		ResourceBundle RESOURCE_BUNDLE = LocalizationUtil
				.getLocalizedMessageBundle(BUNDLE_NAME);
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
