/*
 * Fixed-point decimal numbers, each held as one long equal to the value times a power-of-ten
 * coefficient, with subclasses supplying the coefficient and object creation. Subclasses hand an
 * ImplementingClassApi to registerImplementingClassApi, which files it under the coefficient's
 * decimal shift. The static fromDouble, fromLong, fromLongRepresentation and
 * parseFixedPrecisionNumber methods look that entry up and delegate to it, so registration must
 * come before any of them is called. When two values have different coefficients, arithmetic and
 * comparison rescale the coarser operand by the ratio of the coefficients. Sums, differences and
 * products keep the finer coefficient, and quotients keep the coarser one.
 */
package gallenex.zdek.util;

import java.util.HashMap;

import gallenex.zdek.ZDek;

public abstract class FixedPrecisionNumberAbstract
{
    /**
     * Registry of per-coefficient factories keyed by decimal shift (0 for coefficient 1 up to 4
     * for 10000), created on the first registration; a lookup before any registration fails the
     * CHECK in getImplementingClassApi.
     */
    static HashMap< Long, ImplementingClassApi > smImplementationClassApis = null;

    public static FixedPrecisionNumberAbstract fromDouble
    (
        double dblValue
    ,   long lRepresentationCoefficient
    )
    {
        return getImplementingClassApi( lRepresentationCoefficient ).fromDouble( dblValue );
    }

    public static FixedPrecisionNumberAbstract fromLong
    (
        long lValue
    ,   long lRepresentationCoefficient
    )
    {
        return getImplementingClassApi( lRepresentationCoefficient ).fromLong( lValue );
    }

    public static FixedPrecisionNumberAbstract fromLongRepresentation
    (
        long lLongRepresentation
    ,   long lRepresentationCoefficient
    )
    {
        return getImplementingClassApi( lRepresentationCoefficient ).fromLongRepresentation( lLongRepresentation );
    }

    /**
     * Parsing rules belong entirely to the registered implementation for the coefficient; this
     * method only selects it.
     */
    public static FixedPrecisionNumberAbstract parseFixedPrecisionNumber
    (
        String  strText
    ,   long    lRepresentationCoefficient
    )
    throws  NumberFormatException
    {
        return getImplementingClassApi( lRepresentationCoefficient ).parseFixedPrecisionNumber( strText );
    }

    @Override
    public String toString()
    {
        // Coefficient 100 gives 2 places; a coefficient other than 1, 10, 100, 1000 or 10000 makes
        // representationCoefficientToDecimalShift throw UnsupportedOperationException.
        int iDecimalPlaces = (int)representationCoefficientToDecimalShift( (int)getRepresentationCoefficient() );

        String strResult = Long.toString( mLongRepresentation );

        if( iDecimalPlaces == 0 )
        {
            return strResult;
        }
        else
        {
            // The sign is kept apart so that the padding goes between it and the digits
            String strSign = "";
            if( mLongRepresentation < 0 )
            {
                strSign = "-";
                // Trace: -5 at 2 places becomes sign "-" and digits "5", is padded to "005" below,
                // and is printed as "-0.05".
                strResult = strResult.substring( 1 );
            }

            // e.g. 101 with 3 decimal places = 0.101, which requires a leading zero
            if( strResult.length() <= iDecimalPlaces )
            {
                strResult = StringTools.buildString( '0', iDecimalPlaces + 1 - strResult.length() ) + strResult;
            }

            // Splits the digits at the decimal point, e.g. 12345 at 3 places gives "12" + "." +
            // "345".
            return   strSign
                   + strResult.substring( 0, strResult.length() - iDecimalPlaces )
                   + "."
                   + strResult.substring( strResult.length() - iDecimalPlaces, strResult.length() );
        }
    }

    @Override
    public boolean equals( Object other )
    {
        // Whole numbers are scaled by this coefficient, so 2 equals a stored 200 at coefficient
        // 100; a Double is rounded first, so 1.004 also equals a stored 100 at 100.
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
        if( other instanceof FixedPrecisionNumberAbstract )
        {
            FixedPrecisionNumberAbstract fixedPrecisionNumberAbstractOther = (FixedPrecisionNumberAbstract)other;

            long lCoeff1 = getRepresentationCoefficient();
            long lCoeff2 = fixedPrecisionNumberAbstractOther.getRepresentationCoefficient();

            // If the two coefficients are equal, just compare the long values

            if( lCoeff1 == lCoeff2 )
            {
                return mLongRepresentation == fixedPrecisionNumberAbstractOther.mLongRepresentation;
            }
            else
            {
                // Dividing the larger coefficient by the smaller gives the exact factor for
                // power-of-ten coefficients, e.g. 100 / 10 = 10, so 150 at 100 equals 15 at 10
                // because 150 == 10 * 15.
                long lPositiveRatio;

                // If coeff1 is larger than coeff2, convert coeff2 to coeff1

                if( lCoeff1 > lCoeff2 )
                {
                    lPositiveRatio = lCoeff1 / lCoeff2;

                    return     mLongRepresentation
                            == lPositiveRatio * fixedPrecisionNumberAbstractOther.mLongRepresentation;
                }
                // If coeff2 is larger than coeff1, convert coeff1 to coeff2
                else
                {
                    ZDek.CHECK( lCoeff1 < lCoeff2 );
                    lPositiveRatio = lCoeff2 / lCoeff1;

                    return     lPositiveRatio * mLongRepresentation
                            == fixedPrecisionNumberAbstractOther.mLongRepresentation;
                }
            }
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Trailing zeros are stripped so that equal values at different coefficients hash alike
        long lValue = mLongRepresentation;
        long lCoeff = getRepresentationCoefficient();
        // Trace: 150 at 100 reduces to 15 at 10, the same pair that 15 at 10 hashes from, so the
        // hash agrees with equals across coefficients; zero reduces all the way to 0 at 1.
        while( lCoeff > 1 && lValue % 10 == 0 )
        {
            lValue /= 10;
            lCoeff /= 10;
        }
        return 31 * Long.hashCode( lValue ) + Long.hashCode( lCoeff );
    }

    public boolean isZero()
    {
        return mLongRepresentation == 0;
    }

    public boolean isInteger()
    {
        // 300 at 100 and -300 at 100 both leave remainder 0 and count as integers; 301 does not.
        return mLongRepresentation % getRepresentationCoefficient() == 0;
    }

    /**
     * Trace: 25 at 100 (0.25) against 3 at 10 (0.3) takes ratio 10 and compares 25 < 30, which is
     * true.
     */
    public boolean lt( FixedPrecisionNumberAbstract other)
    {
        long lCoeff1 = getRepresentationCoefficient();
        long lCoeff2 = other.getRepresentationCoefficient();

        // If the two coefficients are equal, just compare the long values

        if( lCoeff1 == lCoeff2 )
        {
            return mLongRepresentation < other.mLongRepresentation;
        }
        else
        {
            long lPositiveRatio;

            // If coeff1 is larger than coeff2, convert coeff2 to coeff1

            if( lCoeff1 > lCoeff2 )
            {
                lPositiveRatio = lCoeff1 / lCoeff2;

                return mLongRepresentation < lPositiveRatio * other.mLongRepresentation;
            }
            // If coeff2 is larger than coeff1, convert coeff1 to coeff2
            else
            {
                ZDek.CHECK( lCoeff1 < lCoeff2 );
                lPositiveRatio = lCoeff2 / lCoeff1;

                return lPositiveRatio * mLongRepresentation < other.mLongRepresentation;
            }
        }
    }

    public boolean lt( double other )
    {
        // The double is rounded to this coefficient before comparing, so at 100 lt(1.004) compares
        // 100 < 100 and is false for a stored 100.
        return mLongRepresentation < doubleToLongRepresentation( other );
    }

    public boolean gt( FixedPrecisionNumberAbstract other )
    {
        long lCoeff1 = getRepresentationCoefficient();
        long lCoeff2 = other.getRepresentationCoefficient();

        // If the two coefficients are equal, just compare the long values

        if( lCoeff1 == lCoeff2 )
        {
            return mLongRepresentation > other.mLongRepresentation;
        }
        else
        {
            long lPositiveRatio;

            // If coeff1 is larger than coeff2, convert coeff2 to coeff1

            if( lCoeff1 > lCoeff2 )
            {
                lPositiveRatio = lCoeff1 / lCoeff2;

                return mLongRepresentation > lPositiveRatio * other.mLongRepresentation;
            }
            // If coeff2 is larger than coeff1, convert coeff1 to coeff2
            else
            {
                ZDek.CHECK( lCoeff1 < lCoeff2 );
                lPositiveRatio = lCoeff2 / lCoeff1;

                return lPositiveRatio * mLongRepresentation > other.mLongRepresentation;
            }
        }
    }

    public boolean gt( double other )
    {
        return mLongRepresentation > doubleToLongRepresentation( other );
    }

    /**
     * Each of these negates the opposite strict test, so le and ge are true when both sides are
     * equal after rescaling or rounding.
     */
    public boolean le( FixedPrecisionNumberAbstract other)  { return !gt( other ); }
    public boolean le( double other )                       { return !gt( other ); }
    public boolean ge( FixedPrecisionNumberAbstract other)  { return !lt( other ); }
    public boolean ge( double other )                       { return !lt( other ); }

    /**
     * Trace: 15 at 10 (1.5) plus 25 at 100 (0.25) takes the else branch with ratio 10 and returns
     * other.createObject(175), i.e. 1.75 at 100.
     */
    public FixedPrecisionNumberAbstract add( FixedPrecisionNumberAbstract other )
    {
        long lCoeff1 = getRepresentationCoefficient();
        long lCoeff2 = other.getRepresentationCoefficient();

        // If the two coefficients are equal, just add the long values

        if( lCoeff1 == lCoeff2 )
        {
            return createObject( mLongRepresentation + other.mLongRepresentation );
        }
        else
        {
            long lPositiveRatio;

            // If coeff1 is larger than coeff2, convert coeff2 to coeff1

            if( lCoeff1 > lCoeff2 )
            {
                lPositiveRatio = lCoeff1 / lCoeff2;

                return this.createObject( mLongRepresentation + lPositiveRatio * other.mLongRepresentation );
            }
            // If coeff2 is larger than coeff1, convert coeff1 to coeff2
            else
            {
                ZDek.CHECK( lCoeff1 < lCoeff2 );
                lPositiveRatio = lCoeff2 / lCoeff1;

                return other.createObject( lPositiveRatio * mLongRepresentation + other.mLongRepresentation );
            }
        }
    }

    /**
     * Both branches keep the operand order, this minus other, and only change which side is
     * multiplied by the ratio.
     */
    public FixedPrecisionNumberAbstract subtract( FixedPrecisionNumberAbstract other )
    {
        long lCoeff1 = getRepresentationCoefficient();
        long lCoeff2 = other.getRepresentationCoefficient();

        // If the two coefficients are equal, just subtract the long values

        if( lCoeff1 == lCoeff2 )
        {
            return createObject( mLongRepresentation - other.mLongRepresentation );
        }
        else
        {
            long lPositiveRatio;

            // If coeff1 is larger than coeff2, convert coeff2 to coeff1

            if( lCoeff1 > lCoeff2 )
            {
                lPositiveRatio = lCoeff1 / lCoeff2;

                return this.createObject( mLongRepresentation - lPositiveRatio * other.mLongRepresentation );
            }
            // If coeff2 is larger than coeff1, convert coeff1 to coeff2
            else
            {
                ZDek.CHECK( lCoeff1 < lCoeff2 );
                lPositiveRatio = lCoeff2 / lCoeff1;

                return other.createObject( lPositiveRatio * mLongRepresentation - other.mLongRepresentation );
            }
        }
    }

    public FixedPrecisionNumberAbstract multiply( FixedPrecisionNumberAbstract other )
    {
        long lCoeff1 = getRepresentationCoefficient();
        long lCoeff2 = other.getRepresentationCoefficient();

        // If the two coefficients are equal, just multiply the long values and rescale

        if( lCoeff1 == lCoeff2 )
        {
            // Both factors carry the coefficient once, so one division restores the scale: 150 *
            // 250 / 100 = 375, i.e. 1.50 * 2.50 = 3.75. The long division truncates toward zero,
            // so 0.05 * 0.05 at 100 gives 25 / 100 = 0.
            return createObject( mLongRepresentation * other.mLongRepresentation / getRepresentationCoefficient() );
        }
        else
        {
            long lPositiveRatio;

            // If coeff1 is larger than coeff2, convert coeff2 to coeff1

            if( lCoeff1 > lCoeff2 )
            {
                lPositiveRatio = lCoeff1 / lCoeff2;

                // Trace: 1500 at 1000 (1.5) times 25 at 10 (2.5) gives 1500 * 100 * 25 / 1000 =
                // 3750, i.e. 3.75 at 1000.
                return this.createObject( mLongRepresentation * lPositiveRatio * other.mLongRepresentation / lCoeff1 );
            }
            // If coeff2 is larger than coeff1, convert coeff1 to coeff2
            else
            {
                ZDek.CHECK( lCoeff1 < lCoeff2 );
                lPositiveRatio = lCoeff2 / lCoeff1;

                return other.createObject( (lPositiveRatio * mLongRepresentation * other.mLongRepresentation) / lCoeff2 );
            }
        }
    }

    /**
     * Trace: 100 at 100 (1.00) divided by 30 at 10 (3.0) is 0.333..., and because 100 > 10 it is
     * rounded at coefficient 10 to 3, i.e. 0.3.
     */
    public FixedPrecisionNumberAbstract divide( FixedPrecisionNumberAbstract other )
    {
        long lCoeff1 = getRepresentationCoefficient();
        long lCoeff2 = other.getRepresentationCoefficient();

        // The quotient is computed in double and stored with the smaller coefficient

        double dblThis  = this.toDouble();
        double dblOther = other.toDouble();

        double dblQuotient = dblThis / dblOther;

        if( lCoeff1 <= lCoeff2 )
        {
            return createObject( doubleToLongRepresentation( dblQuotient ) );
        }
        else
        {
            return other.createObject( other.doubleToLongRepresentation( dblQuotient ) );
        }
    }

    public double toDouble()
    {
        // Divides in double, so 125 at 100 yields 1.25.
        return (double)mLongRepresentation / (double)getRepresentationCoefficient();
    }

    public long toLongRepresentation() { return mLongRepresentation; }

    // PROTECTED =======================================================================================================

    protected FixedPrecisionNumberAbstract( long lLongRepresentation )
    {
        mLongRepresentation = lLongRepresentation;
    }

    protected long longToLongRepresentation( long lValue )
    {
        return longToLongRepresentation( lValue, getRepresentationCoefficient() );
    }

    protected static long longToLongRepresentation( long lValue, long lRepresentationCoefficient )
    {
        // Example: 5 at coefficient 100 gives 500. The product must lie strictly inside the int
        // range even though it is returned as a long.
        long lProduct = lValue * lRepresentationCoefficient;

        ZDek.CHECK( lProduct < Integer.MAX_VALUE );
        ZDek.CHECK( lProduct > Integer.MIN_VALUE );

        return lProduct;
    }

    protected long doubleToLongRepresentation( double dblValue )
    {
        return doubleToLongRepresentation( dblValue, getRepresentationCoefficient() );
    }


    protected static long doubleToLongRepresentation( double dblValue, long lRepresentationCoefficient )
    {
        // Math.round rounds halves toward positive infinity, so at coefficient 1, 2.5 becomes 3
        // and -2.5 becomes -2. The scaled value must lie strictly inside the int range.
        double dblProduct = dblValue * (double) lRepresentationCoefficient;

        ZDek.CHECK( dblProduct < Integer.MAX_VALUE );
        ZDek.CHECK( dblProduct > Integer.MIN_VALUE );

        return Math.round(dblProduct);
    }

    /**
     * A second registration for the same decimal shift replaces the first, because HashMap.put
     * overwrites the earlier entry.
     */
    protected static void registerImplementingClassApi( ImplementingClassApi  api )
    {
        ZDek.CHECK( api != null );

        if( smImplementationClassApis == null )
        {
            smImplementationClassApis = new HashMap<>();
        }

        long lDecimalShift = representationCoefficientToDecimalShift( api.getRepresentationCoefficient() );

        smImplementationClassApis.put( lDecimalShift, api );
    }

    /**
     * Must be one of the powers of ten handled by representationCoefficientToDecimalShift for
     * toString and registration to work; the mixed-coefficient arithmetic divides one coefficient
     * by the other.
     */
    abstract protected long                           getRepresentationCoefficient();
    /**
     * Builds a value of the same subclass, and therefore the same coefficient, from an already
     * scaled long; add, subtract, multiply and divide choose which operand calls it.
     */
    abstract protected FixedPrecisionNumberAbstract   createObject( long lLongrepresentation );

    // PRIVATE =========================================================================================================

    final protected  long mLongRepresentation;

    private static ImplementingClassApi getImplementingClassApi( long lRepresentationCoefficient )
    {
        // The coefficient is converted to a decimal shift so that the lookup key matches the key
        // used by registerImplementingClassApi.
        ZDek.CHECK( smImplementationClassApis != null );

        // Implementations are registered under their decimal shift.
        ImplementingClassApi api = smImplementationClassApis.get( representationCoefficientToDecimalShift( lRepresentationCoefficient ) );

        ZDek.CHECK( api != null );

        return api;
    }

    private static long representationCoefficientToDecimalShift( long lCoeff )
    {
        // The long is cast to int before matching, and any value that is not one of the five
        // listed powers of ten falls to default.
        switch( (int)lCoeff )
        {
            case 1:
            {
                return 0;
            }
            case 10:
            {
                return 1;
            }
            case 100:
            {
                return 2;
            }
            case 1000:
            {
                return 3;
            }
            case 10000:
            {
                return 4;
            }
            default:
            {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * The static factory set that a subclass registers for its coefficient;
     * getRepresentationCoefficient supplies the registry key.
     */
    protected interface ImplementingClassApi
    {
        long                            getRepresentationCoefficient();
        FixedPrecisionNumberAbstract    fromDouble( double dblValue );
        FixedPrecisionNumberAbstract    fromLong( long lValue );
        FixedPrecisionNumberAbstract    fromLongRepresentation( long lLongRepresentation );
        FixedPrecisionNumberAbstract    parseFixedPrecisionNumber( String strText );
    }
}
