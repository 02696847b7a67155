/*
 * Creates one static domain logger under the domain name "Script", reachable through smLogger.
 */
package gallenex.zdek.script;

import gallenex.zdek.ZLogger;

public class Script {
	static ZLogger.DomainLogger smLogger = new MyLogger();
	
	public static class MyLogger extends ZLogger.DomainLogger {
		private MyLogger() {
			super("Script");
		}
	}
}
