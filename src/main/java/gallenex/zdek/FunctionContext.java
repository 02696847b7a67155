package gallenex.zdek;

import java.util.Date;
import java.util.logging.Level;

/**
 * Used with try-with-resources: the constructor logs entry and makes this the thread's current
 * function; close restores the caller and logs exit. Open and close on the same thread.
 */
public class FunctionContext implements AutoCloseable {

	 // Logging
	 
     private static ZLogger.DomainLogger smLogger = new MyLogger();



     /**************************** PUBLIC ENUMS **********************************/ 

     // time capacity, maximum expected time capacity 
     public static enum TimeScale {
         
         /**
          * Order matters: entry asserts a callee's scale is declared no earlier than its caller's,
          * so reordering changes which nestings pass.
          */
         MICROSECOND,       // for quick operations like simple logic or in memory data access
         MILLISECOND,       // for faster operations, but with small data amount
         SECOND,            // for not so quick op-s. Like linear processing of all entities in a system
         USER,              // for heavy system operations. These operations should be handled in special way for users. 
                            // Warning and exclusion of corresponding operations from user responsibility zone, or progress bar
         UNLIMITED,         // for any kind of operations. Use this scale with account of possible system performance degradation
         INHERITED;         // refers to time scale of a calling function. 
         
    }; // TimeScale
     
     /**
      * Order matters: entry asserts that a non-CALLBACK callee's layer is declared no later than
      * its caller's.
      */
     public static enum Layer { 
         
         CALLBACK,          // for event or asynchronuos call. use inherited level for child calls.
         USER,              // for web or user gui interface
         API,               // for api methods
         FUNCTIONAL,        // for functional business objects
         DATA,              // for database handling, basic business objects
         SYSTEM,            // for system support functions and other objects which is necessary for runtime only.
         MEMORY;            // for in-memory operations
         
     }; // Layer enum 

    
    
    /*************** Attributes used during function execution **********/

    private Level mLogLevel; // log level
    
    private Layer mLayer;
    
    private TimeScale mTimeScale;

    private long mStartTime;
    
    /**
     * 1 for the outermost function on the thread, caller's depth plus 1 when nested.
     */
    private int mCallDepth;
    
    private String mFunctionName;
    
    private String mContextName;
    
    private boolean mIsLogged;
    
    /**
     * Previous value of the thread's CTX_FUNCTION_CONTEXT; close puts it back, so the contexts
     * form a per-thread stack.
     */
    private FunctionContext mCallingFunction; // used by log nesting management
    
    // defined address of context record which holds information about current function
     
    private static final int CTX_FUNCTION_CONTEXT = new ApplicationContext.ApplicationContextDef ("FunctionContext").getId();
    
    
    /*************** Attributes set during closing **********/
  
    
    // return message format string. If null and return value is not null then "%s" should be used.
    // parameters for return message format
    
    private String mReturnFormat = null;
    private Object mReturnValue = null;
    private Object [] mReturnValues;
    /**
     * Set by either setter; whether mReturnFormat is null decides which of the two is logged.
     */
    private boolean mHasReturnValue = false;
    
    /**
     * Extra stack frames between the logged function and this class; 1 when FunctionLogger wraps
     * the call.
     */
    private int mFunctionDepthInStack = 0;
    
    private boolean mHasException = false;
    

    /*
     *********************** Constructors === FunctionContext 
     *********************** Constructors === FunctionContext 
     *********************** Constructors === FunctionContext 
     *********************** Constructors === FunctionContext 
     */

    
    // This constructor should be used in most of cases for standard function behavior
     
    public FunctionContext (         FunctionContext.Layer aLayer, 
                                FunctionContext.TimeScale aMaxTimeScale) {
                                   
        // A null level lets logFunction pick one from the layer or the time scale.
        logFunctionEnter (null, aLayer, aMaxTimeScale, null, null);
        
    }
    
    public FunctionContext (         FunctionContext.Layer aLayer, 
                                FunctionContext.TimeScale aMaxTimeScale,
                                          String aFormat, Object ... aParameters) {
                                   
        logFunctionEnter (null, aLayer, aMaxTimeScale, aFormat, aParameters);
        
    }
    
    public FunctionContext (      Level aLogLevel,
                       FunctionContext.Layer aLayer, 
                FunctionContext.TimeScale aMaxTimeScale) {
                                   
        logFunctionEnter (aLogLevel, aLayer, aMaxTimeScale, null, null);
        
    }

    public FunctionContext (      Level aLogLevel,
    		           FunctionContext.Layer aLayer, 
            FunctionContext.TimeScale aMaxTimeScale,
                                      String aFormat, Object ... aParameters) {

    	logFunctionEnter (aLogLevel, aLayer, aMaxTimeScale, aFormat, aParameters);

    }
    
    // used by FunctionLogger; aFunctionDepth is the number of extra stack frames above the logged function
    public FunctionContext (    int aFunctionDepth, 
	    		      Level aLogLevel,
	                     Layer aLayer, 
        FunctionContext.TimeScale aMaxTimeScale,
            String format, Object[] aParameters) {

    	// Must be set before logFunctionEnter, which uses it to pick the logged frame from the
    	// stack.
    	mFunctionDepthInStack = aFunctionDepth;
    	logFunctionEnter (aLogLevel, aLayer, aMaxTimeScale, format, aParameters);

	}
    
    /**
     * Sets return value which will be in target function line. 
     * @param aReturnValue - value which will be put calling trace line. It will be converteted to String with standard rules
     */
    public void setReturnValue(Object aReturnValue) {
        
        mReturnValue = aReturnValue;
        mHasReturnValue = true;
    }
        
    /**
     * Sets return message which will be in target function line.
     * 
     * @param aFormat - message format for the function exit line 
     * @param aValues - values for substitution. Any number of values may be used in order, then should correspond to format. Values are substituted by function {@link String#format}
     */
    public void setReturnMessage(String aFormat, Object ... aValues) {
        
        mReturnFormat = aFormat;
        mReturnValues = aValues;
        // Once a non-null format is set, this message is logged at exit even if setReturnValue is
        // called afterwards.
        mHasReturnValue = true;
    }
    

    public void setHasException (boolean aHasException) {
    	
         // When true, the exit line is logged at WARNING instead of the entry level.
         mHasException = aHasException;
         
    }
    
    @Override
    public void close () {
        
        ApplicationContext aContext = ApplicationContext.getCurrentContext();

        // Restores the caller first, so the chain is already popped even if the time check below
        // throws.
        aContext.setContext(CTX_FUNCTION_CONTEXT, mCallingFunction);
        
    	// MICROSECOND and UNLIMITED are never timed; INHERITED was resolved at entry and does not
    	// reach the switch.
    	if ((mTimeScale == TimeScale.MICROSECOND) || (mTimeScale == TimeScale.UNLIMITED))
            ;
        else {
            // check time 
            
            long aFunctionTime = (new Date().getTime()) - mStartTime;
            
            long aLimit;
            
            // Limits: MILLISECOND 200 ms, SECOND 1000 ms, USER 5000 ms; a SECOND function taking
            // 1200 ms logs a warning and still returns normally.
            switch (mTimeScale) {
            case MILLISECOND:
                aLimit = 200l; // 0,2 second
                break;
            case SECOND:
                aLimit = 1000l;
                break;
            case USER:
                aLimit = 5000l;
                break;
            /* It is not supposed that scale INERITED may be currently set. 
                We do not want to create artificial limit for ALL operations
             */
            default: 
            	throw new AssertionError ();
            }
            
            if (aFunctionTime > aLimit) {
                
            	// Frame 0 is close and frame 1 its caller, the method owning the try block;
            	// mFunctionDepthInStack skips wrapper frames such as FunctionLogger.log.
            	StackTraceElement aElement = new Throwable().getStackTrace()[mFunctionDepthInStack + 1];

                String aName = aElement.getClassName() + "." + aElement.getMethodName();
                String anExceptionContext = ApplicationContext.getCurrentContextName();

                smLogger.warning (anExceptionContext, String.format ("%s took too much time: %d ms", aName, aFunctionTime), (Object) null);
                
            }
            
        }
        
        // function exit
        
        logFunctionExit (mCallDepth, mLayer, mTimeScale);
    }
    
    

    public String getFunctionName() {
    	return mFunctionName;
    }



    /**
     * Uses the level chosen at entry; the exception-driven WARNING is only set during exit.
     */
    public void log(String aFormat, Object... aValues) {

    	log (mLogLevel, aFormat, aValues);

    }



    public void log(Level aLogLevel, String aFormat, Object... aValues) {

    	// String.format runs only when the level is loggable, so unlogged calls cost no
    	// formatting.
    	if (smLogger.isLoggable(aLogLevel))
    		ZLogger.log(aLogLevel, smLogger, mContextName, "        %s: %s", mFunctionName, String.format(aFormat, aValues));

    }



    ///////////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     *  Writes message into log according to domain and level parameters which may be set by constructor
     * @param aMetka - header added to every message 
     * @param aFormat - message text. If null, then only metka is written 
     * @param aValues - values for substitution into text
     */
    private void logFunction(int aCallDepth, String aMetka, String aFormat, Object... aValues) {

        // set log level if call is entering function for the first time.
        // depending on layer. return is invoked only in case of the same level as starting call
        
        if (mLogLevel == null) {

        	// microsecond scale is working only in memory
        	
   	    	if (mTimeScale == TimeScale.MICROSECOND) {
   	    		// The MICROSECOND scale forces FINE_DEBUG whatever the layer.
   	    		mLogLevel = ZLogger.FINE_DEBUG;
   	    	}
   	    	else {

                // default level is set for certain layer
	    		// depending on type of the first call, the desired level could be set 
	            
	            switch (mLayer) {

	            // Default levels: USER and API log at API, FUNCTIONAL at FUNCTIONAL, DATA and
	            // SYSTEM at DEBUG, MEMORY at FINE_DEBUG, CALLBACK falls to DEBUG.
	            case USER:
	            	mLogLevel = ZLogger.API;
	            	break;
	            case API:
	                mLogLevel = ZLogger.API;
	                break;

	            case FUNCTIONAL:
	                mLogLevel = ZLogger.FUNCTIONAL;
	                break;

	            case DATA:
	                mLogLevel = ZLogger.DEBUG;
	                break;

	            case MEMORY:
	            	mLogLevel = ZLogger.FINE_DEBUG;
	            	break;

	            case SYSTEM:
	                mLogLevel = ZLogger.DEBUG;
	                break;

	            default:
	                mLogLevel = ZLogger.DEBUG;
	            } // switch layer
	        }
        }
 
        // Recomputed on every call, so a WARNING exit can be logged even when the entry line was
        // filtered out.
        mIsLogged = smLogger.isLoggable(mLogLevel);
        
        if (mIsLogged) {
	        // name of called function is taken from call stack
	
	        StackTraceElement aElement = new Throwable().getStackTrace()[3 + mFunctionDepthInStack];
	
	        mFunctionName = aElement.getClassName () + "." + aElement.getMethodName();
	        mContextName = ApplicationContext.getCurrentContextName();
        }
        
        if (mIsLogged) {
        
	        // Lines read "<depth> -> Class.method" or, with text, "2 -> a.B.c : x=5"; the %%s
	        // survives this format as %s for the payload passed alongside.
	        if (aFormat == null) { 
	            // it's function exit without marker
	        	ZLogger.log (mLogLevel, smLogger, mContextName, String.format ("%d %s %s", aCallDepth, aMetka, mFunctionName));
	        }
	        else {
	        	ZLogger.log (mLogLevel, smLogger, mContextName, String.format ("%d %s %s : %%s", aCallDepth, aMetka, mFunctionName), (Object) String.format (aFormat, aValues));
	        }
        }

    } // logFunction
  
    private void logFunctionEnter(Level aLogLevel, Layer aLayer, TimeScale aMaxTimeScale,
            String aFormat, Object[] aParameters) {
    	
    	// prepare members of this instance 
    	
		mLogLevel = aLogLevel;
		mLayer = aLayer;
		mTimeScale = aMaxTimeScale;
		mStartTime = new Date (). getTime();
    	
        // first of all get previous context function and set this function

        ApplicationContext aContext = ApplicationContext.getCurrentContext();
        // Push: the previous current function is saved and this one becomes current until close.
        mCallingFunction = aContext.getContext(CTX_FUNCTION_CONTEXT);
        aContext.setContext(CTX_FUNCTION_CONTEXT, this);

        // calculate dynamic context for current function basing on call stack

        if (mCallingFunction != null) {

            // add last function parameters
            
			if (mTimeScale == TimeScale.INHERITED)
				mTimeScale = mCallingFunction.mTimeScale;

            mCallDepth = mCallingFunction.mCallDepth + 1;

            // any layer inside of the same layer is acceptable
            
            if (mLayer != Layer.CALLBACK) {
	            // These checks run only with assertions enabled; CALLBACK skips both.
	            assert (mLayer.compareTo(mCallingFunction.mLayer) <= 0) :
	            	Messages.getString("FunctionContext.2");
	
	            // time scale should be the same or longer
	            assert (mTimeScale.compareTo(mCallingFunction.mTimeScale) >= 0) :
	            	Messages.getString("FunctionContext.3");
            }

        } else {
        	// calling top is the default
            mCallDepth = 1;

            // A top-level INHERITED becomes UNLIMITED, so such a function is never timed.
            if (mTimeScale == TimeScale.INHERITED) { 
            	// UNLIMITED by default
            	mTimeScale = TimeScale.UNLIMITED;
            }

        }

        // check all restrictions basing on given layer
        switch (mLayer) {
        // USER layer needs scale USER or later; SYSTEM needs anything after MICROSECOND.
        case USER: assert (mTimeScale.compareTo (TimeScale.USER) >= 0 ) : Messages.getString("FunctionContext.4");
            break;
        case SYSTEM: assert (mTimeScale.compareTo(TimeScale.MICROSECOND)  >  0) : Messages.getString("FunctionContext.5");
            break;
        default:
        }

        // Logged after chaining, so the depth and inherited scale are already final.
        logFunction(mCallDepth, "->", aFormat, aParameters);

    } // logFunctionEnter
    
    private void logFunctionExit(int aCallDepth, FunctionContext.Layer aLayer, FunctionContext.TimeScale aMaxTimeScale) {
    	
    	// change log level in case of exception
    	if (mHasException)
    		mLogLevel = ZLogger.WARNING;
    	
    	// log exit
    	if (mHasReturnValue) {
    		// A plain return value goes through "%s", so null prints as "null".
    		if (mReturnFormat == null)
    			logFunction(aCallDepth, "<-", "%s", mReturnValue);
    		else 
    			logFunction(aCallDepth, "<-", mReturnFormat, mReturnValues);
    	}
    	else
            logFunction(aCallDepth, "<-", null);
    	
	}


    ///////////////////////////////////////////////////////////////////////////////
    ///////////////////// Logger ////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////

    private static class MyLogger extends ZLogger.DomainLogger {

        private MyLogger () {
        	// Domain name under which all function entry, exit and timing lines are logged.
        	super("FunctionCheck");
        }
    }
    
}; // class FunctionContext
