/*
 * Singleton group of "zscript" settings listing directories to search for scripts.
 */
package gallenex.zdek.script;

import gallenex.zdek.ZProperties;

public class ScriptProperties extends ZProperties {
	private ScriptProperties() {
		super("zscript"); //$NON-NLS-1$
	}
	
	/**
	 * FileScriptLoader.getScriptFile searches these in order.
	 */
	public StringListProperty mDirectory = new StringListProperty("directory"); //$NON-NLS-1$
	
	public StringListProperty mSystemDirectory = new StringListProperty("system_directory"); //$NON-NLS-1$
	
	
	public static ScriptProperties smProperties = new ScriptProperties();
}
