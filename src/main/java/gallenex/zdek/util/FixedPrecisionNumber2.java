/*
 * Two-decimal fixed-point number: with a coefficient of 100, a raw long of 1234 means 12.34.
 * Instances come only from the static factories or the copy constructor, because the raw-long
 * constructor is private. initialize passes
 * FixedPrecisionNumberAbstract.registerImplementingClassApi an adapter whose five methods forward
 * to this class's coefficient and static factories.
 */
package gallenex.zdek.util;

// Represent numbers as a long integer with two decimal places.
public class FixedPrecisionNumber2 extends FixedPrecisionNumber<FixedPrecisionNumber2> {
    private static final long REPRESENTATION_COEFFICIENT = 100;


    /**
     * Scaling by 100 and any rounding happen in the shared helper, not here.
     */
    public static FixedPrecisionNumber2 fromDouble(double val) {
        return new FixedPrecisionNumber2(FixedPrecisionNumberAbstract.doubleToLongRepresentation(val, REPRESENTATION_COEFFICIENT));
    }

    public static FixedPrecisionNumber2 fromLong(long val) {
        return new FixedPrecisionNumber2(FixedPrecisionNumberAbstract.longToLongRepresentation(val, REPRESENTATION_COEFFICIENT));
    }

    /**
     * Stores the raw long unscaled, so 5 means 0.05, unlike fromLong(5), which passes through the
     * scaling helper.
     */
    public static FixedPrecisionNumber2 fromLongRepresentation(long val) {
        return new FixedPrecisionNumber2(val);
    }

    /**
     * Accepts any text Double.parseDouble accepts, such as "1e2", throws NumberFormatException for
     * anything else, and then converts through a double.
     */
    public static FixedPrecisionNumber2 parseFixedPrecisionNumber(String val) throws NumberFormatException {
        return fromDouble(Double.parseDouble(val));
    }

    public FixedPrecisionNumber2 (FixedPrecisionNumber2 other) {
        super(other.mLongRepresentation);
    }

    @Override
    protected long getRepresentationCoefficient() {
        return REPRESENTATION_COEFFICIENT;
    }

    /**
     * The base class's arithmetic wraps every raw result through this.
     */
    @Override
    protected FixedPrecisionNumber2 createObject(long val) {
        return fromLongRepresentation(val);
    }

    private FixedPrecisionNumber2(long mantissa) {
        super(mantissa);
    }

   /**
    * Registration happens only when this method runs, not when the class loads.
    */
   public static void initialize() {
        FixedPrecisionNumberAbstract.registerImplementingClassApi(new ImplementingClassApi() {
            @Override
            public long getRepresentationCoefficient() {
                return FixedPrecisionNumber2.REPRESENTATION_COEFFICIENT;
            }

            @Override
            public FixedPrecisionNumberAbstract fromLongRepresentation(long val) {
                return FixedPrecisionNumber2.fromLongRepresentation(val);
            }

            @Override
            public FixedPrecisionNumberAbstract fromLong(long val) {
                return FixedPrecisionNumber2.fromLong(val);
            }

            @Override
            public FixedPrecisionNumberAbstract fromDouble(double val) {
                return FixedPrecisionNumber2.fromDouble(val);
            }

            @Override
            public FixedPrecisionNumberAbstract parseFixedPrecisionNumber(String val) {
                return FixedPrecisionNumber2.parseFixedPrecisionNumber(val);
            }
        });
    }
}
