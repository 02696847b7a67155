/*
 * Builds Comparator instances for common orderings: chaining several comparators, comparing after
 * a conversion, Long values, text that compares numerically when both sides are natural numbers,
 * and enum declaration order. The text comparator delegates to LongComparator or StringComparator,
 * and the conversion form takes a Convertor.
 */
package gallenex.zdek.util;

import java.util.Comparator;

import gallenex.zdek.ZDek;
import gallenex.zdek.ZUtil;

public class ComparatorUtilities
{
    /**
     * Tries each comparator in argument order and lets the first non-zero result decide, so later
     * comparators only break ties left by earlier ones. With no comparators, or when all return 0,
     * the result is 0.
     */
    @SafeVarargs
    public static final < T >
    Comparator< T > getComparator(
            final Comparator< ? super T > ... subcontractors )
    {
        return new Comparator< T >()
        {
            @Override
            public int compare( T a , T b )
            {
                int res = 0;
                for( Comparator< ? super T > subcontractor : subcontractors )
                {
                    res = subcontractor.compare( a , b );
                    if ( res != 0 )
                    {
                        return res;
                    }
                }
                return res;
            }
        };
    }
    
    /**
     * Converts both arguments and compares the converted values, ordering objects by a derived
     * key; the convertor runs twice on every comparison.
     */
    @SuppressWarnings( "hiding" )
    public static < T extends FromType, ToType , FromType >
    Comparator< T > getComparator(
            final Convertor< ToType , FromType > convertor ,
            final Comparator< ? super ToType > subcontractor )
    {
        return new Comparator< T >()
        {
            @Override
            public int compare( T a , T b )
            {
                ToType convertA = convertor.convert( a );
                ToType convertB = convertor.convert( b );
                
                return subcontractor.compare( convertA , convertB );
            }
        };
    }

    //-------------------------------------------------------------------------
    
    private ComparatorUtilities()
    {
    }
    
    //=========================================================================
    
    public static class LongComparator
    {
        /**
         * Created on the first instance call and reused afterwards.
         */
        private static Comparator< Long > smInstance = null;
        
        public static Comparator< Long > instance()
        {
            if ( smInstance == null )
            {
                smInstance = new Comparator< Long >()
                {                    
                    @Override
                    public int compare( Long a , Long b )
                    {
                        ZDek.CHECK( a != null );
                        ZDek.CHECK( b != null );
                        
                        if ( a < b ) return -1;
                        if ( b < a ) return +1;
                        return 0;
                    }
                };
            }
            
            return smInstance;
        }
    }
    
    //=========================================================================

    public static class TextComparatorTakingIntoAccountNumericValues
    {
        /**
         * Cached in the same way as LongComparator's instance.
         */
        private static Comparator< String > smInstance = null;
        
        public static Comparator< String > instance()
        {
            if ( smInstance == null )
            {
                smInstance = new Comparator< String >()
                {                    
                    @Override
                    public int compare( String a , String b )
                    {
                        ZDek.CHECK( ZUtil.isVoid( a ) == false );
                        ZDek.CHECK( ZUtil.isVoid( b ) == false );
                        
                        // Compares numerically only when both sides pass isNaturalNumber, so "9"
                        // sorts before "10". If either side fails, as with "9" against "a", the
                        // string comparator decides.
                        if ( StringTools.isNaturalNumber( a ) &&
                             StringTools.isNaturalNumber( b ) )
                        {
                            long aL = Long.parseLong( a );
                            long bL = Long.parseLong( b );
                            return LongComparator.instance().compare( aL , bL );
                        }
                        else
                        {
                            return StringComparator.instance().compare( a , b );
                        }
                    }
                };
            }
            
            return smInstance;
        }
    }

    //=========================================================================
    
    public static class EnumComparatorByOrdinalValue
    {
        /**
         * Orders constants by ordinal, which is declaration order; each call makes a new
         * comparator.
         */
        public static < E extends Enum< E > > Comparator< E > get()
        {
            return new Comparator< E >()
            {                    
                @Override
                public int compare( E a , E b )
                {
                    if ( a.ordinal() < b.ordinal() ) return -1;
                    if ( a.ordinal() > b.ordinal() ) return +1;
                    return 0;
                }
            };
        }
    }

}
