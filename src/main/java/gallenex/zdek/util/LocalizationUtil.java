/*
 * Resolves localized resources for the locale string held by the current ApplicationContext.
 * Message bundles are loaded once per bundle name and locale and kept in two static maps: one for
 * requests without a locale, and one keyed by bundle name and then by locale. Locale-specific
 * properties files are decoded as UTF-8 through the nested Control. Plain resource files are found
 * by trying locale-suffixed names from most to least specific, ending with the name as given.
 */
package gallenex.zdek.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import gallenex.zdek.ApplicationContext;
import gallenex.zdek.ZDek;

public class LocalizationUtil {
    
    /* locale specific resources */
    static private HashMap<String, HashMap<String, ResourceBundle>> smLocaleResources =
            new HashMap<String, HashMap<String, ResourceBundle>>();

    /* generic resources */
    static private HashMap<String, ResourceBundle> smDefaultResources = 
            new HashMap<String, ResourceBundle>();
    
    /**
     * Returns the cached bundle for the current context's locale and loads it on first use; with
     * no locale set, one shared default bundle per name is used.
     */
    public static ResourceBundle getLocalizedMessageBundle(String bundleName)  {

        ResourceBundle bundle;
        
        String locale = ApplicationContext.getCurrentContext().getLocaleContext();
        
        if (locale == null) {
            /* unless localization is requested use default bundle */
            bundle = smDefaultResources.get(bundleName);
            if (bundle == null) {
                // getBundle throws MissingResourceException when no bundle of that name exists,
                // and on this branch the exception reaches the caller.
                bundle = ResourceBundle.getBundle(bundleName);
                ZDek.CHECK(bundle != null);
                smDefaultResources.put(bundleName, bundle);
            }
        }
        else {
    
            HashMap<String, ResourceBundle> localeBundles = 
                    smLocaleResources.get(bundleName);
            if (localeBundles == null) {
                localeBundles = new HashMap<String, ResourceBundle>();
                smLocaleResources.put(bundleName, localeBundles);
            }
            
            if (localeBundles.get(locale) == null) {
                // Only a MissingResourceException from the UTF-8 lookup triggers the fallback. The
                // default bundle is then stored under this locale, so later calls do not repeat
                // the failing lookup.
                try {
                    /* try the localized bundle first, fall back to the default one */
                    localeBundles.put(locale, ResourceBundle.getBundle(
                        bundleName, new Locale(locale), new UTF8Control()));
                } catch (MissingResourceException e) {
                    localeBundles.put(locale, ResourceBundle.getBundle(bundleName));
                }
            }
            bundle = localeBundles.get(locale);
        }
        
        return bundle;
    }
    
    public static InputStream getLocalizedResourceFile(
            String fileNameOrig, Class clazz) {
        
        String locale = ApplicationContext.getCurrentContext().getLocaleContext();
        
        String fileName = fileNameOrig;
            
        // Splits at the last dot: "docs/help.html" gives path "docs/help" and suffix "html", while
        // a name without a dot gets an empty suffix.
        int idx = fileName.lastIndexOf(".");
        String suffix = idx >= 0 ? fileName.substring(idx + 1) : "";
        String path = (idx >= 0) ? fileName.substring(0, idx) : fileName;
        
        InputStream fileToRead = null;
        ResourceBundle.Control control = ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_DEFAULT);
        // The locale string is used as a language code. For "fr" the candidates are fr then ROOT,
        // so "help_fr.html" is tried before "help.html"; with no locale only ROOT is tried, which
        // is the plain name.
        for (Locale loc: control.getCandidateLocales(path,
                locale == null ? Locale.ROOT : new Locale(locale))) {
            
            String bundle =
                control.toBundleName(path, loc);
             // toResourceName also turns any dots left in the path into slashes and appends the
             // suffix; a name without a suffix is used as the bundle name unchanged.
             String localizedFileName = suffix.isEmpty() ? bundle :
                 control.toResourceName(bundle, suffix);
             
             // Resolved through clazz, so relative names are looked up in that class's package. A
             // null result moves on to the next candidate, and null is returned when none exists.
             fileToRead = clazz.getResourceAsStream(localizedFileName);
             if (fileToRead != null) {
                 break;
             }
         }
        return fileToRead;
    }

    static class UTF8Control extends ResourceBundle.Control {

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, 
            ClassLoader loader, boolean reload) throws IllegalAccessException, InstantiationException, IOException {
            
            // The format argument is not consulted: each call looks for a .properties file and
            // reads it as UTF-8.
            String bundleName = toBundleName(baseName, locale);
            String resourceName = toResourceName(bundleName, "properties");
            PropertyResourceBundle bundle = null;
    
            InputStream stream = null;
            // On reload the resource is opened through a URLConnection with caching off, so a
            // changed file is read again.
            if (reload) {
                URL url = loader.getResource(resourceName);
                if (url != null) {
                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        // Disable caches to get fresh data for reloading.
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }
            if (stream != null) {
                try {
                    bundle = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
                }
                finally {
                    
                    stream.close();
                }
            }
            // Returning null tells ResourceBundle to move on to the next candidate locale.
            return bundle;
        }
    }
}
