/*
 * Looks up localized message text by key, fetching the bundle through LocalizationUtil on every
 * call. A missing key returns the key wrapped in exclamation marks, such as !DataProvider.0!,
 * instead of throwing.
 */
package gallenex.zdek.data;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

public class Messages {
  private static final String BUNDLE_NAME = "gallenex.zdek.data.Messages"; //$NON-NLS-1$

  private Messages() {
  }

  public static String getString(String key) {
    ResourceBundle RESOURCE_BUNDLE = LocalizationUtil.getLocalizedMessageBundle(BUNDLE_NAME);
    try {
      return RESOURCE_BUNDLE.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
