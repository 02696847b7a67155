package gallenex.zdek;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class Notification {
    
    public String mSender;    // User context, session name or system
    public String mType;      // Special internal standard notifications and user-defined notification are allowed

    // optional
    
    public String mSubject;   // Can contain the same variables as message text
    public String mMessage;   // Template which may be later substituted with detailed information
    
    /**
     * Recipient can be object which supports this standard interface
     */
    public static interface Recipient {
        
        public void onNotify (Notification aNotification);
        
    };
    
    
    /**
     * Filter represent set of criteria. If not all conditions are correct, notification will not be
     * passed to recipients.
     */
    
    public static class Filter {
        
        LinkedList <TypeFilter> mTypeFilters;
        
    };
    
    public static class TypeFilter {
        
        String mAcceptedType;  // Notification type.
        String mSubjectPattern; // Mask to accept only subject titles which match the mask.
        
       }
    
    public static class Dispatcher {
        
        /**
         * TypeFilter declares no equals or hashCode, so keys match by identity and re-registering
         * the same filter object replaces its recipient.
         */
        private HashMap<TypeFilter, Recipient> mRegularRecipientTbl = new HashMap <TypeFilter, Recipient> ();
        private HashMap<TypeFilter, Recipient> mPriorityRecipientTbl = new HashMap <TypeFilter, Recipient> ();

        public void dispatch (Notification aNotification) {
            
        	// Priority recipients are dispatched before regular ones.
        	dispatch (aNotification, mPriorityRecipientTbl);
        	dispatch (aNotification, mRegularRecipientTbl);
        	
        }
        
        
        /**
         * A filter accepts a notification of its type (any type when it has none) whose subject
         * matches its pattern, a regular expression (any subject when it has none).
         */
        private void dispatch(Notification aNotification, HashMap<TypeFilter, Recipient> aRecipientTable) {
        	for (HashMap.Entry<TypeFilter, Recipient> aEntry : aRecipientTable.entrySet()) {
        		TypeFilter aFilter = aEntry.getKey();
        		if ((aFilter.mAcceptedType == null || aFilter.mAcceptedType.equals(aNotification.mType))
        				&& (aFilter.mSubjectPattern == null
        					|| (aNotification.mSubject != null && aNotification.mSubject.matches(aFilter.mSubjectPattern))))
        			aEntry.getValue().onNotify(aNotification);
        	}
		}


		/**
         * Can be called by recipient object to register listener for operation and/or specified attribute change.
         * @param aRecipient - recepient which will be notified of entity events 
         * @param aTypeList - list of types to register 
         * @param isPriority - special flag which allow to hook notification as more priority than all other listeners  
         * @return data structure which links register operation to register parameters and allow to unregister  
         */
        public Object register (Recipient aRecipient, Collection <TypeFilter> aTypeList, boolean isPriority) {
        	
        	// The returned list of registered filters is the handle passed to unregister.
        	LinkedList <TypeFilter> aUnregisterObject = new LinkedList <TypeFilter> ();

        	HashMap<TypeFilter, Recipient> aRecipientTbl;
        	
        	if (isPriority)
        		aRecipientTbl = mPriorityRecipientTbl;
		   	else
		   		aRecipientTbl = mRegularRecipientTbl;
        	
        	// An empty aTypeList registers nothing and returns an empty list.
        	for (TypeFilter aFilter : aTypeList) {
        		aUnregisterObject.add(aFilter);
        		aRecipientTbl.put(aFilter, aRecipient);
        	}
        	
        	return aUnregisterObject;
        }
        
        /**
         * Unregisters recipient from event changes
         * @param aRegisterObject
         */
        public void unregister (Object aRegisterObject) {
        	for (Object aFilter : (Collection<?>) aRegisterObject) {
        		mRegularRecipientTbl.remove(aFilter);
        		mPriorityRecipientTbl.remove(aFilter);
        	}
		}
           
        
    };
    
    
}
