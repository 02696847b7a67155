/*
 * Two-decimal instance of the scaled-long base with coefficient 100, adding text parsing on top of
 * the double, long and raw-long factories. Parsing reads the text as a double and then rounds it
 * to hundredths.
 */
package gallenex.zdek.util;

import gallenex.zdek.ZUtil;

public class FixedPrecisionNumberAlt2 extends FixedPrecisionNumberAlt< FixedPrecisionNumberAlt2 >
{
    public static FixedPrecisionNumberAlt2 fromDouble( double dblValue )
    {
        return new FixedPrecisionNumberAlt2( doubleToLongRepresentation( dblValue, REPRESENTATION_COEFFICIENT ) );
    }

    public static FixedPrecisionNumberAlt2 fromLong( long lValue )
    {
        return new FixedPrecisionNumberAlt2( longToLongRepresentation( lValue, REPRESENTATION_COEFFICIENT ) );
    }

    public static FixedPrecisionNumberAlt2 fromLongRepresentation( long lLongRepresentation )
    {
        return new FixedPrecisionNumberAlt2( lLongRepresentation );
    }

    /**
     * Return fixed point number given a string representation, or null for a void string
     */
    public static FixedPrecisionNumberAlt2 fromString( String strText )
    throws  NumberFormatException
    {
        // Same as parseFixedPrecisionNumber, including the null result when ZUtil.isVoid reports
        // the text as void.
        return parseFixedPrecisionNumber( strText );
    }

    public static FixedPrecisionNumberAlt2 parseFixedPrecisionNumber( String strText )
    throws  NumberFormatException
    {
        // Returns null rather than a zero value when ZUtil.isVoid is true for the text, so callers
        // must check for null.
        if( ZUtil.isVoid( strText ) )
        {
            return null;
        }
        else
        {
            // Double.parseDouble throws NumberFormatException for text that is not a number;
            // otherwise the value is rounded to hundredths, e.g. "1.234" becomes 123, i.e. 1.23.
            double dbl = Double.parseDouble( strText );
            return fromDouble( dbl );
        }

    }

    public FixedPrecisionNumberAlt2( FixedPrecisionNumberAlt2 other )
    {
        super( other.mLongRepresentation );
    }

    @Override
    protected long getRepresentationCoefficient()
    {
        return REPRESENTATION_COEFFICIENT;
    }

    @Override
    protected FixedPrecisionNumberAlt2 createObject( long lLongrepresentation )
    {
        return fromLongRepresentation( lLongrepresentation );
    }

    // PRIVATE =========================================================================================================

    private static final long REPRESENTATION_COEFFICIENT = 100;

    private FixedPrecisionNumberAlt2( long lLongRepresentation )
    {
        super( lLongRepresentation );
    }
}
