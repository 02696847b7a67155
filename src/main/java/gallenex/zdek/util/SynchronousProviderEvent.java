/*
 * A one-publisher, many-subscriber event: fire calls each registered handler in turn on the
 * caller's thread, in registration order. get() builds an Implementation, whose Vector holds every
 * handler. The publisher keeps the event, and subscribers receive only the registration view from
 * getSubscriberRegistration, which can register and unregister but not fire. A derived
 * registration lets a handler of another type subscribe: each value is converted before it is
 * passed on. Chained derivations compose their convertors, so every handler, direct or derived,
 * sits in the same single list.
 */
package gallenex.zdek.util;

import java.util.Vector;

// An event for which there is one publisher and possibly multiple subscribers. Subscribers are called synchronously by the
// publisher.
public abstract class SynchronousProviderEvent<T>
{
    public interface SubscriberRegistration<T>
    {
        interface Handler<T>
        {
            void execute (T value);
        }
        void register (Handler<T> handler);
        void unregister (Handler<T> handler);
        <U> SynchronousProviderEvent.SubscriberRegistration<U>
            getDerivedSubscriber (Convertor<U, T> toDerived);
    }

    public abstract void fire (T value);
    public abstract SubscriberRegistration<T> getSubscriberRegistration ();
    /**
     * Each call creates an independent event with its own empty handler list.
     */
    public static<T> SynchronousProviderEvent<T> get ()
    {
        SynchronousProviderEvent<T> result = new Implementation<T> ();
        return result;
    }

    /**
     * Because the constructor is private, only nested classes can extend this class.
     */
    private SynchronousProviderEvent ()
    {
      // nothing to do here
    }

  // Derived subscribers wrap their handlers in a DerivedHandler that converts each fired value with the given convertor
  // before passing it on.

    private static class Implementation<T> extends SynchronousProviderEvent<T>
    {
      /**
       * Insertion order here is the order fire calls handlers. contains and removeElement match
       * handlers by equals, which DerivedHandler overrides.
       */
      private java.util.Vector<SubscriberRegistration.Handler<T>> mSubscribers = new Vector<SubscriberRegistration.Handler<T>> ();

      private Implementation () { }

      public void register (SubscriberRegistration.Handler<T> handler)
      {
          // Rejecting null at registration keeps fire from ever calling a null handler.
          if (handler == null)
          {
              throw new NullPointerException ();
          }
          // singleton registration test mainly for problems involving derived subscribers.
          if (!mSubscribers.contains (handler)) // also prevents double-subscription of derived handlers.
          {
              mSubscribers.addElement (handler);
          }
      }

      public void unregister (SynchronousProviderEvent.SubscriberRegistration.Handler<T> handler)
      {
          // Removes the first equal handler and does nothing if none is registered.
          mSubscribers.removeElement (handler);
      }

      public void fire (T value)
      {
          // The Vector's iterator is fail-fast, so handlers must not register or unregister on
          // this event while it fires. An exception thrown by one handler also stops the handlers
          // after it.
          for (SubscriberRegistration.Handler<T> sub : mSubscribers)
          {
              sub.execute (value);
          }
      }

      public SubscriberRegistration<T> getSubscriberRegistration ()
      {
          SynchronousProviderEvent.SubscriberRegistration<T> result =
              new SubscriberRegistration<T> ()
              {
                  public void register (SynchronousProviderEvent.SubscriberRegistration.Handler<T> handler)
                  {
                      Implementation.this.register (handler);
                  }

                  public void unregister (SynchronousProviderEvent.SubscriberRegistration.Handler<T> handler)
                  {
                      Implementation.this.unregister (handler);
                  }

                  public <U> SynchronousProviderEvent.SubscriberRegistration<U>
                      getDerivedSubscriber (Convertor<U, T> toDerived)
                  {
                      SynchronousProviderEvent.SubscriberRegistration<U> result = Implementation.this.getDerivedSubscriber (toDerived);
                      return result;
                  }
              };
          return result;
      }

      public <U> SubscriberRegistration<U> getDerivedSubscriber (Convertor<U, T> toDerived)
      {
          SynchronousProviderEvent.SubscriberRegistration<U> result =
              new SubscriberRegistration<U> ()
              {
                  public void register (SynchronousProviderEvent.SubscriberRegistration.Handler<U> handler)
                  {
                      // A fresh wrapper is made on each call. The contains check still finds an
                      // equal wrapper, so the same handler with the same convertor is registered
                      // only once.
                      SynchronousProviderEvent.DerivedHandler<U, T> derivativeHandler = 
                          new SynchronousProviderEvent.DerivedHandler<U, T> (handler, toDerived);
                      Implementation.this.register (derivativeHandler);
                  }

                  public void unregister (SynchronousProviderEvent.SubscriberRegistration.Handler<U> handler)
                  {
                      SynchronousProviderEvent.DerivedHandler<U, T> derivativeHandler =
                          new SynchronousProviderEvent.DerivedHandler<U, T> (handler, toDerived);
                      // This works only because DerivedHandler equality compares the handler and
                      // convertor by identity. The toDerived captured here is the same object used
                      // by register on this registration.
                      Implementation.this.unregister (derivativeHandler);
                  }

                  public <V> SubscriberRegistration<V>
                      getDerivedSubscriber (Convertor<V, U> toNext)
                  {
                      // Composes both steps into one Convertor<V, T> so the new handler still
                      // hangs directly on the base list. The piped convertor is a new object, so
                      // register and unregister must go through the registration returned here.
                      Convertor<V, T> derivedConvertor = Convertor.Utilities.getPipe (toNext, toDerived);
                      SynchronousProviderEvent.SubscriberRegistration<V> result =
                          Implementation.this.getDerivedSubscriber (derivedConvertor);
                      return result;
                  }
              };

          return result;
      }
  }

  private static class DerivedHandler<To, From> implements SubscriberRegistration.Handler<From>
  {
      public DerivedHandler (SubscriberRegistration.Handler<To> derivedSubscriber, Convertor<To, From> convertor)
      {
          mDerivedSubscriber = derivedSubscriber;
          mConvertor = convertor;
      }
      public void execute (From value)
      {
          To derivedValue = mConvertor.convert (value);
          mDerivedSubscriber.execute (derivedValue);
      }

      // wrappers of the same subscriber and convertor are equal, so they can be found again on unregister
      @Override
      public boolean equals (Object other)
      {
          if (!(other instanceof DerivedHandler))
          {
              return false;
          }
          DerivedHandler<?, ?> that = (DerivedHandler<?, ?>) other;
          // Compares by reference rather than equals, so wrappers match only when they share the
          // very same handler and convertor objects.
          return mDerivedSubscriber == that.mDerivedSubscriber && mConvertor == that.mConvertor;
      }

      @Override
      public int hashCode ()
      {
          // Built from the same two identities as equals, so equal wrappers always have equal hash
          // codes.
          return 31 * System.identityHashCode (mDerivedSubscriber) + System.identityHashCode (mConvertor);
      }

      SubscriberRegistration.Handler<To> mDerivedSubscriber;
      Convertor<To, From> mConvertor;
  }
}
