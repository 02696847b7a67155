/*
 * Whole-number instance of the scaled-long base with coefficient 1, so the stored long is the
 * value itself. Its factories and createObject all end in the private constructor.
 */
package gallenex.zdek.util;

public class  FixedPrecisionNumberAlt0 extends FixedPrecisionNumberAlt< FixedPrecisionNumberAlt0 >
{
    public static FixedPrecisionNumberAlt0 fromDouble( double dblValue )
    {
        // At coefficient 1 the double is rounded to a whole number, so 2.5 becomes 3 and -2.5
        // becomes -2.
        return new FixedPrecisionNumberAlt0( doubleToLongRepresentation( dblValue, REPRESENTATION_COEFFICIENT ) );
    }

    public static FixedPrecisionNumberAlt0 fromLong( long lValue )
    {
        return new FixedPrecisionNumberAlt0( longToLongRepresentation( lValue, REPRESENTATION_COEFFICIENT ) );
    }

    public static FixedPrecisionNumberAlt0 fromLongRepresentation( long lLongRepresentation )
    {
        return new FixedPrecisionNumberAlt0( lLongRepresentation );
    }

    /**
     * Copies only the stored long, which is the whole state of the value.
     */
    public FixedPrecisionNumberAlt0( FixedPrecisionNumberAlt0 other )
    {
        super( other.mLongRepresentation );
    }

    @Override
    protected long getRepresentationCoefficient()
    {
        return REPRESENTATION_COEFFICIENT;
    }

    @Override
    protected FixedPrecisionNumberAlt0 createObject( long lLongrepresentation )
    {
        return fromLongRepresentation( lLongrepresentation );
    }

    // PRIVATE =========================================================================================================

    private static final long REPRESENTATION_COEFFICIENT = 1;

    private FixedPrecisionNumberAlt0( long lLongRepresentation )
    {
        super( lLongRepresentation );
    }
}
