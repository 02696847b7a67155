/*
 * Holds the client's settings, loaded from ZUAEIdCard.properties in the working directory when an
 * instance is constructed; smProperties is the shared instance, created when the class
 * initializes. Each getter returns the stored value or a default. The application and REST URLs
 * fall back to system properties prefixed with "jnlp.", with ##appName replaced by a name taken
 * from the codebase URL. setDefaultCardReader is the only method here that changes a value, and it
 * rewrites the whole file through saveProperties with only the eight keys listed there, so other
 * keys in the file do not survive a save.
 */
package gallenex.devices.uaeid;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Emirates ID Authentication Client
 */
public class ZUAEIDCardReaderProperties extends Properties {

	private static final long serialVersionUID = -819444802221431088L;

	/**
	 * Keys as they appear in the properties file; the two URL keys, prefixed with "jnlp.", also
	 * name the system properties that supply their defaults.
	 */
	private static final String APP_NAME = "zuaeid_application_name";
	private static final String APP_URL_PROPERTY = "zweb_application_url";
	private static final String REST_URI_PROPERTY = "zuaeid_wsrs_rest_uri";
	private static final String AUTO_START_SESSION_PROPERTY = "zuaeid_auto_start_session";
	private static final String DEFAULT_CARD_READER_PROPERTY = "zuaeid_default_card_reader";
	private static final String PORT_PROPERTY = "zuaeid_port";
	private static final String IS_DEBUG_PROPERTY = "is_debug";
	private static final String SIM_CARD_DATA_FILE_PROPERTY = "sim_card_data_file";

	/**
	 * Shared instance loaded once at class initialization; the manager reads its debug flag to
	 * decide whether to list the simulator reader.
	 */
	public static ZUAEIDCardReaderProperties smProperties = new ZUAEIDCardReaderProperties();

	/**
	 * Loads in the constructor so the getters see file values at once; if the file is missing or
	 * unreadable, the set stays empty and every getter returns its default.
	 */
	public ZUAEIDCardReaderProperties() {
		super();
		loadProperties();
	}

	public String getCardReaderApplicationName() {
		return getProperty(APP_NAME, "Smart Card Reader");
	}

	// Application URL
	public String getApplicationUrl() {
		String url = System.getProperty("jnlp."+APP_URL_PROPERTY, "http://127.0.0.1:8888/ZLMSWeb.html?gwt.codesvr=127.0.0.1:9997");
		String appName = getAppName();
		url = url.replaceAll(appName.isEmpty() ? "/##appName" : "##appName", appName);
		System.out.println("APP:" + url);
		// A value from the file wins; the computed URL is only the fallback, although it is
		// computed and printed on every call.
		return getProperty(APP_URL_PROPERTY, url);
	}

	public String getRestUri() {
		String url = System.getProperty("jnlp."+REST_URI_PROPERTY, "http://127.0.0.1:8888/WSRS/ZUAEId");
		String appName = getAppName();
		// Same ##appName substitution as getApplicationUrl, applied to the REST default.
		url = url.replaceAll(appName.isEmpty() ? "/##appName" : "##appName", appName);
		System.out.println("REST:" + url);
		return getProperty(REST_URI_PROPERTY, url);
	}

	public boolean getAutoStartSession() {
		// Any value other than "true", ignoring case, reads as false.
		return Boolean.parseBoolean(getProperty(AUTO_START_SESSION_PROPERTY, "true"));
	}

	public int getPort() {
		// A non-numeric port value makes parseInt throw NumberFormatException to the caller.
		return Integer.parseInt(getProperty(PORT_PROPERTY, "5220"));
	}

	public String getDefaultCardReader() {
		return getProperty(DEFAULT_CARD_READER_PROPERTY, "");
	}

	/**
	 * Persists at once: the value is set in memory and then the whole file is rewritten.
	 */
	public void setDefaultCardReader(String readerName) {
		setProperty(DEFAULT_CARD_READER_PROPERTY, readerName);
		saveProperties();
	}

	public boolean getIsDebugMode() {
		return Boolean.parseBoolean(getProperty(IS_DEBUG_PROPERTY, "false"));
	}

	public String getSimCardDataFile() {
		return getProperty(SIM_CARD_DATA_FILE_PROPERTY, "");
	}

	// Private Utility Methods
	private void loadProperties() {
		try {
			// Relative name, so it resolves against the working directory, the same file
			// saveProperties writes.
			FileInputStream in = new FileInputStream("ZUAEIdCard.properties");
			// Read as saveProperties writes it, in UTF-8.
			load(new InputStreamReader(in, StandardCharsets.UTF_8));
			in.close();
		} catch (FileNotFoundException e) {
			System.out.println("Properties file not found!!!");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Properties file not found!!!");
			e.printStackTrace();
		}
	}

	/**
	 * Overwrites the file with each key on a "key = value" line, with two comment lines before it
	 * and a blank line after it. Values come from the getters, so defaults are written out: a
	 * missing port is saved as 5220, and the URLs are saved as whatever getApplicationUrl and
	 * getRestUri resolve at that moment.
	 */
	private void saveProperties() {
		try {
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("ZUAEIdCard.properties"), "UTF-8"));

			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(APP_NAME);
			writer.write(" = ");
			writer.write(getCardReaderApplicationName());
			writer.newLine();
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(APP_URL_PROPERTY);
			writer.write(" = ");
			writer.write(getApplicationUrl());
			writer.newLine();
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(REST_URI_PROPERTY);
			writer.write(" = ");
			writer.write(getRestUri());
			writer.newLine();
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(AUTO_START_SESSION_PROPERTY);
			writer.write(" = ");
			writer.write(getProperty(AUTO_START_SESSION_PROPERTY, "true"));
			writer.newLine();
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(PORT_PROPERTY);
			writer.write(" = ");
			writer.write(getProperty(PORT_PROPERTY, "5220"));
			writer.newLine();
			writer.newLine();
			// These two lines mark the default reader entry as one the application maintains
			// through setDefaultCardReader.
			writer.write("#This property is not meant to be edited manualy.");
			writer.newLine();
			writer.write("#It's being populated by application.");
			writer.newLine();
			writer.write(DEFAULT_CARD_READER_PROPERTY);
			writer.write(" = ");
			writer.write(getDefaultCardReader());
			writer.newLine();
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(IS_DEBUG_PROPERTY);
			writer.write(" = ");
			writer.write(getProperty(IS_DEBUG_PROPERTY, "false"));
			writer.newLine();
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write("#");
			writer.newLine();
			writer.write(SIM_CARD_DATA_FILE_PROPERTY);
			writer.write(" = ");
			writer.write(getSimCardDataFile());
			writer.newLine();
			writer.newLine();
			writer.flush();
			writer.close();
		} catch (FileNotFoundException e) {
			System.out.println("Properties file not found!!!");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("Properties file not found!!!");
			e.printStackTrace();
		}
	}
	
	private String getAppName() {
		String jnlp = System.getProperty("jnlp.jnlp_file_name");
		String codeBaseUrl = System.getProperty("jnlp.zweb_codebase_url");
		if (jnlp == null || codeBaseUrl == null)
			return "";
		jnlp = jnlp.substring(0, jnlp.indexOf(".jnlp"));
		System.out.println("CODEBASE:" + codeBaseUrl + " jnlpName:" + jnlp);
		String appUrl = codeBaseUrl.substring(0, codeBaseUrl.indexOf("/" + jnlp));
		String appUrlNoProtocol = appUrl.substring(appUrl.indexOf("://") + 3);
		System.out.println("APPURLNOPROTOCOL:" + appUrlNoProtocol);
		if (appUrlNoProtocol.indexOf("/") < 0)
			return "";
		// Only the last path segment is kept: "h/a/b" yields "b".
		String appName = appUrlNoProtocol.substring(appUrlNoProtocol.lastIndexOf("/"));
		if (appName.startsWith("/"))
			appName = appName.substring(1);
		System.out.println("APPURL:" + appUrl + " APPNAME:" + appName);
		return appName;
	}
}
