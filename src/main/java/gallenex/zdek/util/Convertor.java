/*
 * Defines a one-method conversion whose type parameters put the target type before the source
 * type. Nested factories supply identity, unchecked downcast, enum name, composition, toString,
 * Long and String conversion, map lookup, single quoting, map-entry and ZPair extraction, and
 * ZDate to and from its comparable string. getPipe chains two convertors, so larger conversions
 * can be assembled from these pieces. StringUtilities, ZDateFormatter and ZDateParser cache one
 * instance in a static field on first use; the other factories create a new anonymous instance on
 * every call.
 */
package gallenex.zdek.util;

import java.util.HashMap;
import java.util.Map;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;

public interface Convertor< ToType , FromType >
{
    ToType convert( FromType t );
    
    /**
     * Provides identity as a generic method whose type is inferred at the call site; Identity
     * below gives the same conversion as a class to instantiate.
     */
    static final class Identity_
    {
        public static < T > Convertor< T , T > get()
        {
            return new Convertor< T , T > ()
            {
                @Override
                public T convert( T t )
                {
                    return t;
                }
            };
        }
    }
    
    static final class Identity< T > implements Convertor< T , T >
    {
        @Override
        public T convert( T t )
        {
            return t;
        }
    }
    
    static class Utilities
    {
        /**
         * Returns the input unchanged but typed as its supertype ToType_, so a subtype value can
         * feed a stage that expects the wider type.
         */
        public static < ToType_ , FromType_ extends ToType_ >
        Convertor< ToType_ , FromType_ > getIdentity()
        {
            return new Convertor< ToType_ , FromType_ > ()
            {
                @Override
                public ToType_ convert( FromType_ t )
                {
                    return t;
                }
            };
        }
        
        /**
         * The cast to the type parameter Derived is erased at run time, so convert itself never
         * checks the type. A wrong object surfaces as a ClassCastException where the caller uses
         * the result as a concrete type.
         */
        public static < Derived extends Base , Base >
        Convertor< Derived , Base > getDownCast()
        {
            return new Convertor< Derived , Base > ()
            {
                @SuppressWarnings( "unchecked" )
                @Override
                public Derived convert( Base base )
                {
                    return ( Derived ) base;
                }
            };
        }

        public static < E extends Enum< E > >
        Convertor< String , E > getEnumToName()
        {
            return new Convertor< String , E >()
            {
                @Override
                public String convert( E e )
                {
                    return e.name();
                }
            };
        }

        /**
         * Composes f after g: g turns the input into IntermediateType, and f turns that into the
         * result. Example: getPipe(getLongToString(), getStringToLong()) maps "007" to 7 and then
         * to "7".
         */
        public static < ToType_ , FromType_ , IntermediateType >
        Convertor< ToType_ , FromType_ > getPipe(
                final Convertor< ToType_ , ? super IntermediateType > f ,
                final Convertor< IntermediateType , ? super FromType_ > g )
        {
            ZDek.CHECK( f != null );
            ZDek.CHECK( g != null );

            return new Convertor< ToType_ , FromType_ > ()
            {
                @Override
                @SuppressWarnings( "unchecked" )
                public ToType_ convert( FromType_ x )
                {
                    ToType_ y;
                    
                    IntermediateType intermediate = g.convert( x );
                    y = f.convert( intermediate ); 
                    
                    return y;
                }
            };
        }
        
        /**
         * Delegates to the object's own toString, so a null input throws NullPointerException.
         */
        public static < T > Convertor< String , T > getToString()
        {
            return new Convertor< String , T >()
            {
                @Override
                public String convert( T o )
                {
                    return o.toString();
                }
            };
        }
        
        /**
         * String concatenation turns a null Long into the text "null" instead of throwing.
         */
        public static Convertor< String , Long > getLongToString()
        {
            return new Convertor< String , Long >()
            {
                @Override
                public String convert( Long x )
                {
                    return "" + x;
                }
            };
        }
        
        /**
         * Long.parseLong throws NumberFormatException for text that is not a decimal long.
         */
        public static Convertor< Long , String > getStringToLong()
        {
            return new Convertor< Long , String >()
            {
                @Override
                public Long convert( String s )
                {
                    return Long.parseLong( s );
                }
            };
        }
        
        private Utilities() {}
    }
    
    static class KeyToValue
    {
        /**
         * Holds the map by reference, so later changes to it show up in later conversions. A key
         * absent from the map yields null.
         */
        public static < K , V >
        Convertor< V , K > get(
                final HashMap< K , V > keyToValueMap )
        {
            ZDek.CHECK( keyToValueMap != null );
            
            return new Convertor< V , K >()
            {
                @Override
                public V convert( K o )
                {
                    return keyToValueMap.get( o );
                }
            };
        }
    }
    
    static class StringUtilities
    {
        /**
         * Wraps the input in single quotes, so abc becomes 'abc', and null becomes two quotes with
         * nothing between them. The convertor is built on the first call and reused.
         */
        public static Convertor< String , String > getQuotedString()
        {
            if ( sStringQuoter == null )
            {
                sStringQuoter = new Convertor< String , String >()
                        {
                            @Override
                            public String convert( String s )
                            {
                                if ( s == null )
                                {
                                    return "''";
                                }
                                return "\'" + s + "\'";
                            }
                        };
            }
            return sStringQuoter;
        }
        
        private static Convertor< String , String > sStringQuoter = null;
    }
    
    static class KeyValuePairUtilities
    {
        /**
         * K extends T, so the unchecked cast of the key only widens and cannot fail; the same
         * holds for values in getValueExtractor.
         */
        public static < T , K extends T , V > Convertor< T , Map.Entry< K , V > >
        getKeyExtractor()
        {
            return new Convertor< T , Map.Entry< K , V > >()
            {
                @SuppressWarnings( "unchecked" )
                @Override
                public T convert( Map.Entry< K , V > t )
                {
                    return ( T ) t.getKey();
                }
            };
        }
        
        public static < T , K , V extends T > Convertor< T , Map.Entry< K , V > >
        getValueExtractor()
        {
            return new Convertor< T , Map.Entry< K , V > >()
            {
                @SuppressWarnings( "unchecked" )
                @Override
                public T convert( Map.Entry< K , V > t )
                {
                    return ( T ) t.getValue();
                }
            };
        }
        
        private KeyValuePairUtilities() {}
    }
    
    static class ZPairUtilities
    {
        /**
         * Returns first() of a ZPair, for example as the key convertor passed to
         * ComparatorUtilities.getComparator.
         */
        public static < First , Second > Convertor< First , ZPair< First , Second > >
        getFirstExtractor()
        {
            return new Convertor< First , ZPair< First , Second > >()
            {
                @Override
                public First convert( ZPair< First , Second > t )
                {
                    return t.first();
                }
            };
        }
        
        public static < First , Second > Convertor< Second , ZPair< First , Second > >
        getSecondExtractor()
        {
            return new Convertor< Second , ZPair< First , Second > >()
            {
                @Override
                public Second convert( ZPair< First , Second > t )
                {
                    return t.second();
                }
            };
        }
        
        private ZPairUtilities() {}
    }
    
    //++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    
    public static class ZDateFormatter
    {
        /**
         * Formats with toComparableString, the text form that ZDateParser reads back; one shared
         * instance is created on the first call.
         */
        public static Convertor< String , ZDate > instance()
        {
            if ( smInstance == null )
            {
                smInstance = create();
            }
            
            return smInstance;
        }
        
        //------------------------------------------------------------------------
        
        private static Convertor< String , ZDate > smInstance = null;
        
        private static Convertor< String , ZDate > create()
        {
            return new Convertor< String , ZDate >()
            {
                @Override
                public String convert( ZDate date )
                {
                    return date.toComparableString();
                }
            };
        }
        
    }
    
    public static class ZDateParser
    {
        public static Convertor< ZDate , String > instance()
        {
            if ( smInstance == null )
            {
                smInstance = create();
            }
            
            return smInstance;
        }
        
        //------------------------------------------------------------------------
        
        private static Convertor< ZDate , String > smInstance = null;
        
        private static Convertor< ZDate , String > create()
        {
            return new Convertor< ZDate , String >()
            {
                @Override
                public ZDate convert( String s )
                {
                    // Any exception from fromComparableString is rethrown wrapped in an
                    // AssertionError. A bad string therefore fails as an Error, which catch
                    // (Exception) blocks do not intercept.
                    try
                    {
                        ZDate res = ZDate.fromComparableString( s );
                        return res;
                    }
                    catch( Exception ex )
                    {
                        throw new AssertionError( ex );
                    }
                }
            };
        }
        
    }
}
