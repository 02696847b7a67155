/*
 * Three-decimal fixed-point number: with a coefficient of 1000, a raw long of 1234 means 1.234.
 * Instances come only from the static factories or the copy constructor, because the raw-long
 * constructor is private. initialize passes
 * FixedPrecisionNumberAbstract.registerImplementingClassApi an adapter whose five methods forward
 * to this class's coefficient and static factories.
 */
package gallenex.zdek.util;

// Represent numbers as a long integer with three decimal places.
public class FixedPrecisionNumber3 extends FixedPrecisionNumber<FixedPrecisionNumber3> {
    private static final long REPRESENTATION_COEFFICIENT = 1000;


    /**
     * Scaling by 1000 and any rounding happen in the shared helper, not here.
     */
    public static FixedPrecisionNumber3 fromDouble(double val) {
        return new FixedPrecisionNumber3(FixedPrecisionNumberAbstract.doubleToLongRepresentation(val, REPRESENTATION_COEFFICIENT));
    }

    public static FixedPrecisionNumber3 fromLong(long val) {
        return new FixedPrecisionNumber3(FixedPrecisionNumberAbstract.longToLongRepresentation(val, REPRESENTATION_COEFFICIENT));
    }

    /**
     * Stores the raw long unscaled, so 5 means 0.005, unlike fromLong(5), which passes through the
     * scaling helper.
     */
    public static FixedPrecisionNumber3 fromLongRepresentation(long val) {
        return new FixedPrecisionNumber3(val);
    }


    /**
     * Accepts any text Double.parseDouble accepts, such as "2.5e-1", throws NumberFormatException
     * for anything else, and then converts through a double.
     */
    public static FixedPrecisionNumber3 parseFixedPrecisionNumber(String val) throws NumberFormatException {
        return fromDouble(Double.parseDouble(val));
    }

    public FixedPrecisionNumber3 (FixedPrecisionNumber3 other) {
        super(other.mLongRepresentation);
    }

    @Override
    protected long getRepresentationCoefficient() {
        return REPRESENTATION_COEFFICIENT;
    }

    /**
     * The base class's arithmetic wraps every raw result through this, keeping results in this
     * class.
     */
    @Override
    protected FixedPrecisionNumber3 createObject(long val) {
        return fromLongRepresentation(val);
    }

    private FixedPrecisionNumber3(long mantissa) {
        super(mantissa);
    }

    /**
     * Registration happens only when this method runs, not when the class loads.
     */
    public static void initialize() {
        FixedPrecisionNumberAbstract.registerImplementingClassApi(new ImplementingClassApi() {
            @Override
            public long getRepresentationCoefficient() {
                return FixedPrecisionNumber3.REPRESENTATION_COEFFICIENT;
            }

            @Override
            public FixedPrecisionNumberAbstract fromLongRepresentation(long val) {
                return FixedPrecisionNumber3.fromLongRepresentation(val);
            }

            @Override
            public FixedPrecisionNumberAbstract fromLong(long val) {
                return FixedPrecisionNumber3.fromLong(val);
            }

            @Override
            public FixedPrecisionNumberAbstract fromDouble(double val) {
                return FixedPrecisionNumber3.fromDouble(val);
            }

            @Override
            public FixedPrecisionNumberAbstract parseFixedPrecisionNumber(String val) {
                return FixedPrecisionNumber3.parseFixedPrecisionNumber(val);
            }
        });
    }
}
