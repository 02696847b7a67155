package gallenex.zdek.util;

import gallenex.zdek.ZDek;
import gallenex.zdek.throwables.OutOfOptionsError;

public abstract class FixedPrecisionNumberAlt< FinalType >  // CRTP
{
    @Override
    public String toString()
    {
        int iDecimalPlaces = 0;
        // The cases fall through on purpose and count the zeros: 100 enters at case 100 and is
        // incremented twice, giving 2 places.
        switch( (int)getRepresentationCoefficient() )
        {
            case 10000: iDecimalPlaces++;
            case 1000:  iDecimalPlaces++;
            case 100:   iDecimalPlaces++;
            case 10:    iDecimalPlaces++;
            case 1:     break;
            default:    throw new UnsupportedOperationException();
        }

        // String.format without a Locale uses the default locale, so the decimal separator may not
        // be a dot; the digits are rounded from the double value.
        return String.format( "%." + iDecimalPlaces + "f", toDouble() );
    }

    @Override
    public boolean equals( Object other )
    {
        if( other instanceof Long )
        {
            long lOther = (Long)other;
            return mLongRepresentation == longToLongRepresentation( lOther );
        }
        else
        if( other instanceof Integer )
        {
            long lOther = (Integer)other;
            return mLongRepresentation == longToLongRepresentation( lOther );
        }
        else
        if( other instanceof Double )
        {
            double dblOther = (Double)other;
            return mLongRepresentation == doubleToLongRepresentation( dblOther );
        }
        else
        if( other instanceof FixedPrecisionNumberAlt )
        {
            FixedPrecisionNumberAlt fixedPrecisionNumberAltOther = (FixedPrecisionNumberAlt)other;
            // Cross-multiplying avoids a ratio: 150 at 100 and 15 at 10 give 150 * 10 == 15 * 100,
            // both 1500.
            return mLongRepresentation * fixedPrecisionNumberAltOther.getRepresentationCoefficient()
                == fixedPrecisionNumberAltOther.mLongRepresentation * getRepresentationCoefficient();
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes through the double, so equal values at different coefficients (1.5 from 150/100
        // and from 15/10) give the same hash.
        return Double.hashCode( toDouble() );
    }

    public boolean isZero()
    {
        return mLongRepresentation == 0;
    }

    public boolean isPositive()
    {
        // Zero counts as positive here, and isNegative below also returns true for zero.
        return mLongRepresentation >= 0;
    }

    public boolean isStrictlyPositive()
    {
        return mLongRepresentation > 0;
    }

    public boolean isNegative()
    {
        return mLongRepresentation <= 0;
    }

    public boolean isStrictlyNegative()
    {
        return mLongRepresentation < 0;
    }

    public boolean isInteger()
    {
        return mLongRepresentation % getRepresentationCoefficient() == 0;
    }

    /**
     * Integer division truncates toward zero: 199 at 100 gives 1 and -199 gives -1.
     */
    public long round()
    {
        return round( mLongRepresentation );
    }

    /**
     * NEAREST rounds halves away from zero, so -250 at 100 becomes -300 and then -3.
     */
    public long round( RoundingDirection eDirection )
    {
        switch( eDirection )
        {
            // DOWN is the same truncation as round(), which moves toward zero, so -250 at 100
            // gives -2 here, the same as UP.
            case DOWN:      return round( mLongRepresentation );
            // Adding coefficient - 1 before flooring rounds values up: 201 at 100
            // becomes 300, i.e. 3, while 200 stays 2 and -250 gives -2.
            case UP:        return Math.floorDiv( mLongRepresentation + getRepresentationCoefficient() - 1, getRepresentationCoefficient() );
            // Adding half the coefficient away from zero before truncating: 250 at 100 gives 3.
            case NEAREST:   return round( mLongRepresentation + Long.signum( mLongRepresentation ) * ( getRepresentationCoefficient() / 2 ) );
            default:        throw new OutOfOptionsError( eDirection );
        }
    }

    public double toDouble()
    {
        return (double)mLongRepresentation / (double)getRepresentationCoefficient();
    }

    /**
     * Returns the stored long widened to double, not the scaled value, so 125 at 100 gives 125.0.
     */
    public double toLongRepresentation() { return mLongRepresentation; }

    /**
     * Compares the stored longs directly, which is only meaningful when both operands share one
     * coefficient.
     */
    public boolean lt( FixedPrecisionNumberAlt< FinalType > other)
    {
        return mLongRepresentation < other.mLongRepresentation;
    }

    public boolean lt( double other )
    {
        return mLongRepresentation < doubleToLongRepresentation( other );
    }

    public boolean gt( FixedPrecisionNumberAlt< FinalType > other )
    {
        return mLongRepresentation > other.mLongRepresentation;
    }

    public boolean gt( double other )
    {
        return mLongRepresentation > doubleToLongRepresentation( other );
    }

    public boolean le( FixedPrecisionNumberAlt< FinalType > other)  { return !gt( other ); }
    public boolean le( double other )                               { return !gt( other ); }
    public boolean ge( FixedPrecisionNumberAlt< FinalType > other)  { return !lt( other ); }
    public boolean ge( double other )                               { return !lt( other ); }

    /**
     * Negates the stored long, e.g. 125 at 100 becomes -125, i.e. -1.25.
     */
    public FinalType getAdditiveInverse() { return createObject( -mLongRepresentation ); }

    public FinalType add( FixedPrecisionNumberAlt< FinalType > other )
    {
        return createObject( this.mLongRepresentation + other.mLongRepresentation );
    }

    public FinalType add( double other )
    {
        return createObject( this.mLongRepresentation + doubleToLongRepresentation( other ) );
    }

    public FinalType subtract( FixedPrecisionNumberAlt< FinalType > other )
    {
        return createObject( mLongRepresentation - other.mLongRepresentation );
    }

    public FinalType subtract( double other )
    {
        return createObject( mLongRepresentation - doubleToLongRepresentation( other ) );
    }

    public FinalType multiply( FixedPrecisionNumberAlt< FinalType > other )
    {
        // Rescales once after multiplying: 150 * 250 / 100 = 375 at 100, with the division
        // truncating toward zero.
        return createObject( mLongRepresentation * other.mLongRepresentation / getRepresentationCoefficient() );
    }

    public FinalType multiply( double other )
    {
        // Goes through double and is rounded back at this coefficient, e.g. 1.25 * 0.5 = 0.625
        // becomes 63 at 100 because 62.5 rounds up.
        return createObject( doubleToLongRepresentation( toDouble() * other ) );
    }

    public FinalType divide( FixedPrecisionNumberAlt< FinalType > other )
    {
        // Trace: 1.00 / 3.00 at 100 is 0.333..., scaled to 33.3 and rounded to 33, i.e. 0.33.
        return createObject( doubleToLongRepresentation( toDouble() / other.toDouble() ) );
    }

    public FinalType divide( double other )
    {
        return createObject( doubleToLongRepresentation( toDouble() / other ) );
    }

    // PROTECTED =======================================================================================================

    protected FixedPrecisionNumberAlt( long lLongRepresentation )
    {
        mLongRepresentation = lLongRepresentation;
    }

    protected long longToLongRepresentation( long lValue )
    {
        return longToLongRepresentation( lValue, getRepresentationCoefficient() );
    }

    protected static long longToLongRepresentation( long lValue, long lRepresentationCoefficient )
    {
        // Example: 5 at 100 gives 500. The product must lie strictly inside the int range.
        long lProduct = lValue * lRepresentationCoefficient;

        ZDek.CHECK( lProduct < Integer.MAX_VALUE );
        ZDek.CHECK( lProduct > Integer.MIN_VALUE );

        return lProduct;
    }

    protected long doubleToLongRepresentation( double dblValue )
    {
        return doubleToLongRepresentation( dblValue, getRepresentationCoefficient() );
    }


    /**
     * Math.round rounds halves toward positive infinity, so at coefficient 1, 2.5 gives 3 and -2.5
     * gives -2.
     */
    protected static long doubleToLongRepresentation( double dblValue, long lRepresentationCoefficient )
    {
        double dblProduct = dblValue * (double) lRepresentationCoefficient;

        ZDek.CHECK( dblProduct < Integer.MAX_VALUE );
        ZDek.CHECK( dblProduct > Integer.MIN_VALUE );

        return Math.round(dblProduct);
    }

    abstract protected long     getRepresentationCoefficient();
    abstract protected FinalType createObject( long lLongrepresentation );

    // PRIVATE =========================================================================================================

    private long round( long lLongRepresentation ) { return lLongRepresentation / getRepresentationCoefficient(); }

    /**
     * The value times the coefficient, e.g. 1.25 at coefficient 100 is held as 125; it is final,
     * so every operation builds a new object.
     */
    final protected  long mLongRepresentation;

    /**
     * Rounding modes for round(RoundingDirection); it is package-private, so only code in this
     * package can pass one.
     */
    enum RoundingDirection
    {
        UP,
        DOWN,
        NEAREST
    }
}
