/*
 * Looks up localized docgen message text by key from a resource bundle, wrapping the key in
 * exclamation marks when the bundle lacks it.
 */
package gallenex.zdek.docgen;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import gallenex.zdek.util.LocalizationUtil;

/**
 * Resources
 *
 */
public class Messages
{
    private static final String BUNDLE_NAME = "gallenex.zdek.docgen.Messages";

    private Messages()
    {
    	// private constructor to prevent instantiation
    }

    public static String getString(String key)
    {
        ResourceBundle localizedBundle = LocalizationUtil.getLocalizedMessageBundle(BUNDLE_NAME);
        try
        {
            return localizedBundle.getString(key);
        }
        catch (MissingResourceException e)
        {
            // For key "title" this yields "!title!", so a missing entry shows in output instead of
            // throwing.
            return '!' + key + '!';
        }
    }
}
