/*
 * Keeps context values in slots indexed by integer entry ids, with one context per thread plus one
 * master context shared by all threads. allocateEntryId hands out ids from an atomic counter and
 * records each id's name under the class lock; the built-in constants and each
 * ApplicationContextDef draw from that same counter. Application name, alias and WEB-INF path live
 * in the master context, while user, detailed user and locale values are set on a chosen instance.
 * ContextSetter overrides one entry and restores the previous value on close, so it fits
 * try-with-resources blocks.
 */
package gallenex.zdek;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class ApplicationContext {
	
    /**
     * Guards writes to the id-to-name vector in allocateEntryId.
     */
    private static QuickLock smClassLock = new QuickLock();
    
    /**
     * Each thread lazily gets its own empty context on first get, so values set on one thread are
     * not visible from another.
     */
    private static final ThreadLocal <ApplicationContext> smCurrentContext =
            new ThreadLocal <ApplicationContext> () {
                @Override
                protected ApplicationContext initialValue() {
                    return new ApplicationContext();
                }
    };
    
    private static ApplicationContext smMasterContext = new ApplicationContext();
    
    private static Vector <String> smEntryVector = new Vector <String> ();

    /**
     * Must stay above the CTX_ constants: static initializers run in textual order, and
     * allocateEntryId would otherwise find this counter, the lock and the vector still null.
     */
    private static AtomicInteger smNextEntryId = new AtomicInteger(0);
    
    // specified constants 
    
    public static final int CTX_APPLICATION_NAME = allocateEntryId("ApplicationName");
    
    /**
     * Ids follow declaration order: name 0, alias 1, user 2, detailed user 3, locale 4, WEB-INF 5;
     * ApplicationContextDef ids start at 6.
     */
    public static final int CTX_APPLICATION_ALIAS = allocateEntryId("ApplicationAlias");
    
    public static final int CTX_USER_CONTEXT = allocateEntryId ("UserContext");
    
    public static final int CTX_USER_DETAILED_CONTEXT = allocateEntryId ("UserDetailedContext");
    
    public static final int CTX_LOCALE_CONTEXT = allocateEntryId ("Locale");
    
    public static final int CTX_WEB_INF_DIRECTORY_CONTEXT = allocateEntryId ("WEB-INF_Directory");
    
    /** Context data. Should be accessed only by ApplicationContext object itself 
     */
    private Vector <Object> mContextData = new Vector <Object> ();
    
    /**
     * Instances come only from the thread-local initializer and the master field.
     */
    private ApplicationContext () {
        
    }
    
    public static ApplicationContext getCurrentContext() {
        
        return smCurrentContext.get();
    }
    
    public static ApplicationContext getMasterContext () {
        
        return smMasterContext;
    }

    public static void setApplicationName(String aName) {
        
        getMasterContext().setContext(CTX_APPLICATION_NAME, aName); 
    }
    
    public static void setApplicationAlias(String aName) {
        
        getMasterContext().setContext(CTX_APPLICATION_ALIAS, aName); 
    }
    
    public static String getApplicationName() {
        
        return getMasterContext().getContext(CTX_APPLICATION_NAME); 
    }
    
    public static String getApplicationAlias() {
        
        return getMasterContext().getContext(CTX_APPLICATION_ALIAS); 
    }


    /**
     * The id is taken atomically before locking, so ids may be stored out of order; growing to
     * id+1 first lets set succeed, e.g. id 7 on size 5 gives size 8 with nulls at 5 and 6.
     */
    private static int allocateEntryId (String aName) {
        
        int anId = smNextEntryId.getAndAdd(1);

        try (QuickLock autoLock = smClassLock.lock()) {
            if (smEntryVector.size() <= anId)
                smEntryVector.setSize(anId + 1);
            smEntryVector.set(anId,  aName);
        }
        
        return anId;
    }
    
    public void setObjectContext(final int anEntry, Object aValue) {

        // Checked only when assertions are enabled; it rejects ids not yet allocated.
        assert anEntry < smNextEntryId.get();
        
        // Grows the slot table on demand, e.g. entry 4 on an empty context gives size 5 with the
        // other slots null.
        if (mContextData.size() <= anEntry)
            mContextData.setSize(anEntry + 1);
        
        mContextData.set(anEntry, aValue);
    }
    
    public Object getObjectContext(final int anEntry) {

        // An entry beyond the table reads null, the same as an entry explicitly set to null.
        if (mContextData.size() > anEntry) {
            return mContextData.get(anEntry);
        }
        else
            return null;
    }
    
    /**
     * @param anEntry - entry index to set context into
     * @param aValue - context value to store
     */
    public <T> void setContext(final int anEntry, T aValue) {
        
        setObjectContext(anEntry, aValue);
    }
    
    /**
     * @param anEntry - entry index get context from
     * @return context value  from specified entry 
     */
    public <T>  T getContext(final int anEntry) {
        
        // Unchecked cast: a wrong T surfaces as ClassCastException at the caller's assignment, not
        // here.
        return (T) getObjectContext(anEntry);
    }
    
///////////////////////////////////////////////////////////////////////////////////
///////////////// Special contexts support
///////////////////////////////////////////////////////////////////////////////////
    
    public String getContextName () {
        
        // Ignores this instance and reads the calling thread's context: detailed user first, then
        // user, then the localized default message.
        ApplicationContext aContext = ApplicationContext.getCurrentContext();
        String aName = aContext.getContext(CTX_USER_DETAILED_CONTEXT);
        if (aName == null) {
            aName = aContext.getContext(CTX_USER_CONTEXT);
            if (aName == null)
                aName = Messages.getString("ApplicationContext.3");
        }
        return aName;
    }

    public static String getCurrentContextName () {
        
        return getCurrentContext().getContextName();
    }
    
    public void setUserContext (String aUserName) {
        
        setContext(CTX_USER_CONTEXT, aUserName);
    }
    
    public void setLocaleContext (String aLocale) {
        
        setContext(CTX_LOCALE_CONTEXT, aLocale);
    }
    
    public String getLocaleContext () {
        
        return getContext(CTX_LOCALE_CONTEXT);
    }
    
    public void setUserDetailedContext (String aUserName) {
        
        setContext(CTX_USER_DETAILED_CONTEXT, aUserName);
    }
    
    public static void setWebInfDirectoryPathContext (String aDirPath) {
        
        getMasterContext().setContext(CTX_WEB_INF_DIRECTORY_CONTEXT, aDirPath);
    }
    
    public static String getWebInfDirectoryPath ( ) {
        
        return getMasterContext().getContext(CTX_WEB_INF_DIRECTORY_CONTEXT);
    }

 
/////////////////////////////////////////////////////////////////////////
/////////////// Application can define it's own context entries
/////////////////////////////////////////////////////////////////////////

    public static class ApplicationContextDef {
        
        private int mId;
        
        /**
         * Each construction allocates a fresh id, so two defs with the same name get different
         * slots; construct once and keep the id.
         */
        public ApplicationContextDef (String aName) {
            mId = allocateEntryId(aName);
        }
        
        public int getId () {
            
            return mId;
        }
        
    }

/////////////////////////////////////////////////////////////////////////////////////////
// support for one level overriding corresponding context value for some time
/////////////////////////////////////////////////////////////////////////////////////////
    
    public static class ContextSetter <T> implements AutoCloseable {

        int mEntry;

        private ApplicationContext mContext;

        // previous value of the corresonding entry. 
        private Object mPreviousValue;
        
        public ContextSetter(int anEntry, T aValue) {
            mEntry = anEntry;
            // Binds to the constructing thread's context; close restores into that same instance
            // whichever thread calls it.
            mContext = getCurrentContext();
            // Captured before overwriting; null when the entry was never set, and close then
            // writes null back.
            mPreviousValue = mContext.getObjectContext(anEntry);
            mContext.setContext(anEntry, aValue);
        }
        
        public ContextSetter(ApplicationContext aContext, int anEntry, T aValue) {
            mEntry = anEntry;
            mContext = aContext;
            mPreviousValue = mContext.getObjectContext(anEntry);
            mContext.setContext(anEntry, aValue);
        }
        
        /**
         * Restores unconditionally, so setters on the same entry must close in reverse order of
         * creation or an outdated value is reinstated.
         */
        @Override
        public void close() throws Exception {
            mContext.setObjectContext(mEntry, mPreviousValue);
        }
    }

};
