package gallenex.zdek;

public class ZMoney {

	private long mAmount;

	public ZMoney(long amount) {
		mAmount = amount;
	}

	public long toLong() {
		return mAmount;
	}

	public double getValue() {
		return (((double) mAmount) / 100.0);
	}

	public void setValue(long amount) {
		mAmount = amount;
	}

	public static ZMoney fromDouble(double amount) {
		// Stores hundredths, rounded half away from zero. For example, 2.345 becomes (2345 + 5) / 10
		// = 235, and negative amounts subtract the offset instead.
		if (amount > 0)
			return new ZMoney((Math.round(amount * 1000.0) + 5) / 10);
		else
			return new ZMoney((Math.round(amount * 1000.0) - 5) / 10);
	}

	public String toUserString() {
		return ZDek.format("%0.02f", getValue());
	}

	public String toString() {
		return String.valueOf(mAmount);
	}
}
