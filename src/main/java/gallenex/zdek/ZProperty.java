/*
 * Holds the application's configuration in one static Properties table layered over a defaults
 * table, and serves typed lookups to ZProperties handles. initialize or initializeFromStream must
 * run before any getter, since the getters read the table without a null check; isInitialized
 * reports whether either has run. initialize locates both files by walking up from each search
 * path entry, and refresh later re-reads a single key into the table.
 */
package gallenex.zdek;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

import gallenex.zdek.util.ZFile;

public class ZProperty {

	public static class MyLogger extends ZLogger.DomainLogger {

		private MyLogger() {
			super("ZProperty");
		}
	}

	static ZLogger.DomainLogger smLogger = new MyLogger();

	private static String smSearchPath;

	private static Properties smApplicationProperties;
	private static File smApplicationDirectory;
	private static File smDefaultPropertiesFile;
	private static File smPropertiesFile;

	private static File seachFileInPath(String fileName) {
		File file;
		// A null search path, including a null passed to initialize, falls back to the JVM class
		// path.
		if (smSearchPath == null) { 
			smSearchPath = System.getProperty("java.class.path"); //$NON-NLS-1$
		}
		ZDek.CHECK(smSearchPath != null);
		// Quoted so the platform separator is split on literally rather than read as a regular
		// expression.
		String[] dirs = smSearchPath.split(Pattern.quote(File.pathSeparator));
		File dir;
		for (int i = 0; i < dirs.length; i++) {
			dir = new File(dirs[i]);
			// Each entry and then every ancestor is tried in order: for "/app/lib/x.jar" the
			// candidates come from "/app/lib/x.jar", "/app/lib", "/app", then "/", and the first
			// existing regular file wins.
			while (dir != null) {
				file = ZFile.getSubfile(dir, fileName);
				if (file.exists() && file.isFile()) {
					return file;
				}
				dir = dir.getParentFile();
			}
		}
		return null;
	}

	public static void initialize(String searchPath) throws Exception {
		smSearchPath = searchPath;
		String propertiesFileName = ApplicationContext.getApplicationName();
		// The defaults file is mandatory: for application name "Foo" it is
		// "defaultFoo.properties", and its directory becomes the application directory.
		String defaultPropertiesFileName = "default" + propertiesFileName + ".properties"; //$NON-NLS-1$ //$NON-NLS-2$
		Properties defaultProperties = new Properties();
		smDefaultPropertiesFile = seachFileInPath(defaultPropertiesFileName);
		if (smDefaultPropertiesFile == null) {
			throw new ZException(String.format(Messages.getString("ZProperty.3"), //$NON-NLS-1$
			defaultPropertiesFileName, smSearchPath));
		}
		String applicationAlias = ApplicationContext.getApplicationAlias();
		String fileName;
		// A non-empty alias selects the configuration file name in place of the application name.
		if (!ZUtil.isVoid(applicationAlias)) {
			fileName = applicationAlias;
		} else {
			fileName = propertiesFileName;
		}
		smApplicationDirectory = smDefaultPropertiesFile.getParentFile();
		try (FileInputStream defaultStream = new FileInputStream(smDefaultPropertiesFile)) {
			defaultProperties.load(defaultStream);
		}
		// Chained defaults: keys missing from the configuration file fall through to the defaults
		// table.
		smApplicationProperties = new Properties(defaultProperties);
		fileName += ".properties"; //$NON-NLS-1$
		smPropertiesFile = seachFileInPath(fileName);
		// The configuration file is optional; when none is found only defaults apply and
		// smPropertiesFile stays null.
		if (smPropertiesFile != null) {
			try (FileInputStream configStream = new FileInputStream(smPropertiesFile)) {
				smApplicationProperties.load(configStream);
			}
		}
	}

	/**
	 * Same layering from streams, leaving the file fields as they were; the streams are read but
	 * not closed here.
	 */
	public static void initializeFromStream(InputStream default_properties, InputStream configuration) throws IOException {
		Properties defaultProperties = new Properties();
		defaultProperties.load(default_properties);
		smApplicationProperties = new Properties(defaultProperties);
		if (configuration != null) {
			smApplicationProperties.load(configuration);
		}
	}

	public static boolean isInitialized() {
		return smApplicationProperties != null;
	}

	static void logStart() {
		smLogger.functional(null, "default properties: %s", smDefaultPropertiesFile); //$NON-NLS-1$
		smLogger.functional(null, "configuration properties: %s", smPropertiesFile); //$NON-NLS-1$
	}

	public static File getApplicationDirectory() {
		ZDek.CHECK(smApplicationDirectory != null);
		return smApplicationDirectory;
	}

	static String getStringProperty(String property) {
		String value = smApplicationProperties.getProperty(property);
		if (value != null) {
			// Trimmed here, so every typed getter sees the value without surrounding whitespace.
			value = value.trim();
		}
		return value;
	}

	static int getIntProperty(String property, int default_value) {
		String strValue = getStringProperty(property);
		// An absent or empty value yields the default; any other non-numeric value throws
		// NumberFormatException.
		if (strValue != null && !strValue.isEmpty()) {
			return Integer.parseInt(strValue);
		} else {
			return default_value;
		}
	}

	static long getLongProperty(String property, long default_value) {
		String strValue = getStringProperty(property);
		// Only an absent key yields the default here; an empty value is still passed to
		// Long.parseLong.
		if (strValue != null) {
			return Long.parseLong(strValue);
		} else {
			return default_value;
		}
	}

	static boolean getBooleanProperty(String name, boolean default_value) throws Exception {
		String value = getStringProperty(name);
		if (value != null) {
			// Accepts true/yes and false/no in any letter case; anything else, such as "1", raises
			// ZException naming the key and the value.
			if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes")) { //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			} else if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) { //$NON-NLS-1$ //$NON-NLS-2$
				return false;
			} else {
				throw new ZException(String.format(Messages.getString("ZProperty.11"), name, value)); //$NON-NLS-1$
			}
		} else {
			return default_value;
		}
	}

	static String[] getStringListProperty(String property, String separator) {
		String strValue = getStringProperty(property);
		if (strValue != null && !strValue.isEmpty()) {
			// String.split treats the separator as a regular expression; with ";" the value "a;b"
			// gives ["a", "b"].
			return strValue.split(separator);
		} else {
			return new String[0];
		}
	}

	public static void refresh(ZProperties.StringProperty property) throws Exception {
		Properties local_property = new Properties();
		if (smPropertiesFile != null) {
			try (FileInputStream configStream = new FileInputStream(smPropertiesFile)) {
				local_property.load(configStream);
			}
		}
		// Only this one key is copied, and only when the re-read source still contains it; a key
		// removed from the file keeps its old value.
		String val = local_property.getProperty(property.getFullName());
		if (val != null) {
			// Written to the top table, so it overrides the default for that key.
			smApplicationProperties.setProperty(property.getFullName(), val);
		}
	}

	public static void refresh(InputStream configuration, ZProperties.StringProperty property) throws Exception {
		Properties local_property = new Properties();
		if (configuration != null) {
			local_property.load(configuration);
		}
		String val = local_property.getProperty(property.getFullName());
		if (val != null) {
			smApplicationProperties.setProperty(property.getFullName(), val);
		}
	}
}
