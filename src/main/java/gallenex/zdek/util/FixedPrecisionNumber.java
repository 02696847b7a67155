/*
 * Generic base for fixed-point numbers held in a single long, mLongRepresentation, which is the
 * value times the subclass's representation coefficient. Comparisons, add and subtract work
 * directly on the raw longs, which is valid because both operands share FinalType and so the same
 * coefficient. Multiply rescales through BigInteger, while divide and the double overloads go
 * through doubles. Each result is a new FinalType made by the subclass's createObject, and no
 * operation changes either operand.
 */
package gallenex.zdek.util;

import java.math.BigInteger;

// Represent numbers as a long integer.
abstract public class FixedPrecisionNumber<FinalType extends FixedPrecisionNumberAbstract>
        extends FixedPrecisionNumberAbstract {

    public boolean lt(FixedPrecisionNumber<FinalType> other) {
        return mLongRepresentation < other.mLongRepresentation;
    }

    public boolean gt(FixedPrecisionNumber<FinalType> other) {
        return mLongRepresentation > other.mLongRepresentation;
    }

    public boolean le(FixedPrecisionNumber<FinalType> other) {
        return !gt(other);
    }

    public boolean ge(FixedPrecisionNumber<FinalType> other) {
        return !lt(other);
    }

    public FinalType getAdditiveInverse() {
        return createObject(-mLongRepresentation);
    }
    /**
     * Raw long addition wraps silently on overflow, as Java long arithmetic does.
     */
    public FinalType add(FixedPrecisionNumber<FinalType> other) {
        return createObject(mLongRepresentation + other.mLongRepresentation);
    }
    public FinalType add(double other) {
        return createObject(mLongRepresentation + doubleToLongRepresentation(other));
    }
    public FinalType subtract(FixedPrecisionNumber<FinalType> other) {
        return createObject(mLongRepresentation - other.mLongRepresentation);
    }
    public FinalType subtract(double other) {
        return createObject(mLongRepresentation - doubleToLongRepresentation(other));
    }
    /**
     * The raw product is divided by the coefficient once. With 100, 1.50 times 2.00 is 150 × 200 =
     * 30000, and 30000 / 100 = 300, which is 3.00. BigInteger keeps the product from overflowing,
     * division truncates toward zero, and longValue keeps only the low 64 bits of an oversized
     * quotient.
     */
    public FinalType multiply(FixedPrecisionNumber<FinalType> other) {
        return createObject(BigInteger.valueOf(mLongRepresentation).multiply(BigInteger.valueOf(other.mLongRepresentation)).divide(BigInteger.valueOf(getRepresentationCoefficient())).longValue());
    }
    public FinalType multiply(double other) {
        return createObject((doubleToLongRepresentation(toDouble() * other)));
    }
    /**
     * Goes through doubles, so raw values above 2^53 lose precision, and a zero divisor gives an
     * infinite or NaN double before conversion.
     */
    public FinalType divide(FixedPrecisionNumber<FinalType> other) {
        return createObject(doubleToLongRepresentation(toDouble() / other.toDouble()));
    }
    public FinalType divide(double other) {
        return createObject(doubleToLongRepresentation(toDouble() / other));
    }

    protected FixedPrecisionNumber(long mantissa) {
        super(mantissa);
    }

    /**
     * Each subclass wraps a raw long in its own type here; every arithmetic result passes through
     * it.
     */
    @Override
    abstract protected FinalType createObject(long mantissa);
}
