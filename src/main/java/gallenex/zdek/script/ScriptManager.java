/*
 * Process-wide registry of the root script context and the single ScriptLoader. The loader records
 * which script names are loaded and which scripts each one uses. loadScript marks a name before
 * parsing it, so repeat and circular loads do nothing. clearLoadedScripts removes the classes and
 * script functions those loads added, then empties both tables. Static initialization binds true,
 * false and null in the root context and installs the file-based loader.
 */
package gallenex.zdek.script;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

import gallenex.zdek.ZException;
import gallenex.zdek.parser.FileInputCharStream;
import gallenex.zdek.parser.ReaderNotAutoCloseable;

public class ScriptManager {	
	/**
	 * One context shared by all loads. Script declarations land here when loads go through the
	 * one-argument loadScript.
	 */
	public static synchronized ScriptContext getRootContext() {
		return smRootContext;
	}
	
	/**
	 * Replacing the loader also replaces its tables, so names marked as loaded under the old
	 * loader are forgotten.
	 */
	public static synchronized void setScriptLoader(ScriptLoader loader) {		
		smScriptLoader = loader;
	}
	
	public synchronized static void declareScriptLoaded(String scriptName) {
		assert(smScriptLoader != null);
		
		smScriptLoader.declareScriptLoaded(scriptName);
	}
	
	public synchronized static boolean isScriptLoaded(String scriptName) {
		assert(smScriptLoader != null);
		
		return smScriptLoader.isScriptLoaded(scriptName);
	}

	/**
	 * Returns the loader's live map, so removals through it change what isScriptLoaded reports.
	 */
	public synchronized static HashMap<String, Boolean> getLoadedScripts() {
		return smScriptLoader.mLoadedScriptTbl;
	}
	
	public synchronized static LinkedList<String> getUsedScriptList(String scriptName) {
		assert(smScriptLoader != null);
		
		return smScriptLoader.getUsedScriptList(scriptName);
	}

	public synchronized static void addUsedScriptList(String scriptName, LinkedList<String> usedScriptList) {
		assert(smScriptLoader != null);
		
		smScriptLoader.addUsedScriptList(scriptName, usedScriptList);
	}
	
	/**
	 * The whole method holds the class lock, so two callers asking for the same name load it only
	 * once. The script is marked before loading, so scripts that import each other are loaded
	 * once; a load that throws is unmarked and is retried on the next call.
	 */
	public synchronized static void loadScript(String scriptName, ScriptContext.Manager manager) throws Exception {
		ScriptLoader loader;
		
		synchronized (ScriptManager.class) {
			loader = smScriptLoader;
		}
		// Throws even with assertions disabled, unlike the other accessors.
		if (loader == null) {
			throw new AssertionError();
		}
		if (!loader.isScriptLoaded(scriptName)) {
			loader.declareScriptLoaded(scriptName);
			try {
				loader.loadScript(scriptName, manager);
			} catch (Exception e) {
				getLoadedScripts().remove(scriptName);
				throw e;
			}
		}
	}

	/**
	 * Drops the classes of every loaded script and the functions written in scripts, then empties
	 * both tables, so the next loadScript parses the files again.
	 */
	public synchronized static void clearLoadedScripts() throws Exception {
		ScriptContext context = getRootContext();
		
		HashMap<String, Boolean> scriptTbl = getLoadedScripts();
		for (String key : scriptTbl.keySet()) {
			if (key != null) {
				// classes are registered under the last segment of the script name
				int pos = key.lastIndexOf(".");
				if (pos > 0) {
					key = key.substring(pos + 1);
				}
				// Only names registered as classes are removed, so scripts declaring no class of
				// that name are skipped.
				if (context.tryGetClass(key) != null) {
					context.removeClass(key);			
				}
			}
		}

		context.removeScriptFunctions();
		// Cleared after the loop, because the loop iterates over this table's keys.
		smScriptLoader.clearLoadedScriptTable();
		smScriptLoader.clearUsedScriptTable();
		
	}
	
	/**
	 * Builds a fresh manager whose only context is the root, so whatever the script declares goes
	 * into the root context.
	 */
	public static void loadScript(String scriptName) throws Exception {
		ScriptContext.Manager manager = new ScriptContext.Manager();
		manager.pushContext(getRootContext());
		loadScript(scriptName, manager);
	}
	
	/**
	 * Subclasses supply only the loading. The Boolean values are always true; only a key's
	 * presence counts.
	 */
	public static abstract class ScriptLoader {
		protected abstract void loadScript(String scriptName, ScriptContext.Manager manager) throws Exception;
		
		
		protected synchronized void declareScriptLoaded(String scriptName) {
			mLoadedScriptTbl.put(scriptName, true);
		}
			
		protected synchronized boolean isScriptLoaded(String scriptName) {
			return mLoadedScriptTbl.containsKey(scriptName);
		}
		
		protected synchronized LinkedList<String> getUsedScriptList(String scriptName) {
			return mUsedScriptListTbl.get(scriptName);
		}

		protected synchronized void addUsedScriptList(String scriptName, LinkedList<String> usedScriptList) {
			mUsedScriptListTbl.put(scriptName, usedScriptList);
		}
		
		protected synchronized void clearLoadedScriptTable() {
			mLoadedScriptTbl.clear();
		}
		
		protected synchronized void clearUsedScriptTable() {
			mUsedScriptListTbl.clear();
		}
		
		private HashMap<String, Boolean> mLoadedScriptTbl = new HashMap<String, Boolean>();
		private HashMap<String, LinkedList<String>> mUsedScriptListTbl = new HashMap<String, LinkedList<String>>();
	}
	
	public static class FileScriptLoader extends ScriptLoader {	
		/**
		 * Each load parses with a new parser bound to the caller's manager.
		 */
		public void loadScript(String scriptName, ScriptContext.Manager manager) throws Exception {			
			String scriptFile = getScriptFile(scriptName);
			ScriptParser parser = new ScriptParser(manager);
			
			ReaderNotAutoCloseable reader = new ReaderNotAutoCloseable(new FileInputCharStream(scriptFile)); 
			parser.parseScript(reader);
		}

		/**
		 * Dots become path separators and ".java" is appended. On a '/' system, "a.b.Foo" under
		 * directory /s becomes /s/a/b/Foo.java. The first configured directory holding a regular
		 * file wins; if none does, a ZException is thrown.
		 */
		public static String getScriptFile(String scriptName) throws Exception {
			String file = scriptName.replace('.', File.separatorChar);
			
			File result = null;
			
			String[] directories = ScriptProperties.smProperties.mDirectory.get();
			
			for (String directory : directories) {					
				result = new File(String.format("%s%c%s.java", directory, File.separatorChar, file));
				result = new File(String.format("%s%c%s.java", directory, File.separatorChar, file));
				if (result.isFile()) {
					return result.getPath();
				}
			}
				
			throw new ZException(String.format(Messages.getString("ScriptManager.5"), file)); //$NON-NLS-1$
		}
	}
		
	private static ScriptContext.BasicContext smRootContext = new ScriptContext.BasicContext();
	private static ScriptLoader smScriptLoader;
	
	static {
		try {
			// Failing to bind these constants aborts class initialization with an AssertionError.
			smRootContext.initializeVariable("true", new ScriptData(true)); //$NON-NLS-1$
			smRootContext.initializeVariable("false", new ScriptData(false)); //$NON-NLS-1$
			smRootContext.initializeVariable("null", new ScriptData(ScriptType.NONE, null)); //$NON-NLS-1$
		}
		catch (Exception e) {
			throw new AssertionError();
		}
		
		setScriptLoader(new FileScriptLoader());
	}
}
