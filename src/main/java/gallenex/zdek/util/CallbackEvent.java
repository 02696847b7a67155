/*
 * Keeps a set of parameterless Handler callbacks and runs each registered one when fire is called.
 * Registering a handler that is already present changes nothing, and both register and unregister
 * reject null.
 */
package gallenex.zdek.util;

import java.util.HashSet;

public class CallbackEvent
{
    public interface Handler
    {
        void execute();
    }
    
    private HashSet< Handler > mSubscribers = new HashSet< Handler >();
    
    //-------------------------------------------------------------------------
    
    public void registerSubscriber( Handler subscriber )
    {
        if ( subscriber == null )
        {
            throw new NullPointerException();
        }
        
        if ( ! mSubscribers.contains( subscriber ) )
        {
            mSubscribers.add( subscriber );
        }
    }
    
    public void unregisterSubscriber( Handler subscriber )
    {
        if ( subscriber == null )
        {
            throw new NullPointerException();
        }
        
        mSubscribers.remove( subscriber );
    }
    
    //-------------------------------------------------------------------------
    
    public void fire()
    {
        // Iterates the list built from the set and rechecks membership at each step, so a handler
        // unregistered by an earlier handler during the same fire is skipped. Call order follows
        // the HashSet and is not defined.
        for( Handler subscriber : Iterables.toLinkedList( mSubscribers ) )
        {
            if ( mSubscribers.contains( subscriber ) == false )
            {
                // Subscriber was unregistered before we got to it
                continue;
            }
            
            subscriber.execute();
        }
    }
}
