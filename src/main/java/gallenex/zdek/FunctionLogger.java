package gallenex.zdek;

import java.util.logging.Level;

/** One docs argumented call of the specified function. Function is passed either as lambda or as externall method or as internal reference.
 * Most of the parameters are copied from {@link FunctionContext}. See it's docs for details.
 */
public class FunctionLogger {

	
//////////////////////////////////////////////////////////////////////////////////////
//////////////////// Log with specified layer //////////////////////////
//////////////////////////////////////////////////////////////////////////////////////
	
	public static void log(FunctionContext.Layer aLayer, FunctionContext.TimeScale aMaxTimeScale, RunnableWithException aFunction, String aFormat, Object... aValues) throws Exception {

		// Depth 1 skips this log method's frame, so the logged name is the method that called
		// FunctionLogger.log.
		try (FunctionContext aContext = new FunctionContext (1, null, aLayer, aMaxTimeScale, aFormat, aValues)) {

			// call function with simple exception handling
			run (aContext, aFunction);
		}	    
	}

	public static void log(Level aLevel, FunctionContext.Layer aLayer, FunctionContext.TimeScale aMaxTimeScale, RunnableWithException aFunction, String aFormat, Object... aValues) throws Exception {

		try (FunctionContext aContext = new FunctionContext (1, aLevel, aLayer, aMaxTimeScale, aFormat, aValues)) {

			// call function with simple exception handling
			run (aContext, aFunction);
		}	    
	}

	public static <T> T log(FunctionContext.Layer aLayer, FunctionContext.TimeScale aMaxTimeScale, RunnableWithReturn<T> aFunction, String aFormat, Object... aValues) throws Exception  {

		try (FunctionContext aContext = new FunctionContext (1, null, aLayer, aMaxTimeScale, aFormat, aValues)) {

			// call function with simple exception handling
			return run (aContext, aFunction);
		}	    
	}

	public static <T> T log(Level aLevel, FunctionContext.Layer aLayer, FunctionContext.TimeScale aMaxTimeScale, RunnableWithReturn <T> aFunction, String aFormat, Object... aValues) throws Exception  {

		try (FunctionContext aContext = new FunctionContext (1, aLevel, aLayer, aMaxTimeScale, aFormat, aValues)) {

			// call function with simple exception handling
			return run (aContext, aFunction);
		}	    
	}

	/**
	 * Rethrowing a caught Throwable compiles under throws Exception because the block can only
	 * throw Exception or unchecked types.
	 */
	public static void run (FunctionContext aContext, RunnableWithException aFunction) throws Exception { 
		
		try {
			// run with simple exception handling
			aFunction.run();
		}
		catch (Throwable aThrowable) {
			// Marks the context before rethrow; close then logs the exit at WARNING with the stack
			// text.
			logException (aContext, aThrowable);
			throw aThrowable;
		}
	}

	public static <T> T run (FunctionContext aContext, RunnableWithReturn<T> aFunction) throws Exception {
		
		try {
			// run with simple exception handling
			return aFunction.run();
		}
		catch (Throwable aThrowable) {
			logException (aContext, aThrowable);
			throw aThrowable;
		}
	}
	
	/**
	 * Only records the result; the exit line itself is written when try-with-resources calls close
	 * afterwards.
	 */
	private static void logException(FunctionContext aContext, Throwable aThrowable) throws Exception {
		
		// log abnormal exit because of exception
		aContext.setReturnMessage("Throw %s", ZException.getMessageWithStack(aThrowable));
		aContext.setHasException(true);
	}
	
	//// Callback declarations
	
	public static abstract class RunnableWithException {

		/**
		 * Being abstract classes, these callbacks take anonymous subclasses, not lambdas.
		 */
		public abstract void run () throws Exception;
	};
	
	
	public static abstract class RunnableWithReturn <T> {

		public abstract T run () throws Exception;
	};
	

}
