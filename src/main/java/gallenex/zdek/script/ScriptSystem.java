/*
 * Defines the script class System, whose class method Today returns the current date. CLASS is
 * built once during class initialization, and TYPE is read from it.
 */
package gallenex.zdek.script;

import gallenex.zdek.ZDate;

public class ScriptSystem {
	public static class ScriptSystemClass extends ScriptType.JavaScriptClass<Object> {
		private ScriptSystemClass() {
			super("System", ScriptType.ObjectClass.CLASS); //$NON-NLS-1$
			
			declareClassMethod("Today", ScriptType.DATE, new ScriptDeclaration.FunctionImplementation() { //$NON-NLS-1$
				public ScriptData execute(ScriptContext.Manager manager, ScriptData... arguments) throws Exception {
					return new ScriptData(ScriptType.DATE, ZDate.now());
				}				
			});
		}
		
		/**
		 * Calling it forces class loading, which runs the static CLASS and TYPE initializers.
		 */
		static void initialize() {
			
		}
		
		public static final ScriptType.ScriptClass CLASS = new ScriptSystemClass();
		public static final ScriptType TYPE = CLASS.getScriptType(); 
	}
	
}
