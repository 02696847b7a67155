/*
 * Extends a SQL notification with an emission time in milliseconds-like long form, taken from a
 * ZDate, given directly, or parsed from text. The encoded form puts the time and a '|' before the
 * base encoding, and the string-parsing constructors reverse that by splitting at the first '|' at
 * or after the offset.
 */
package gallenex.zdek.dbag;

import gallenex.zdek.ZDate;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.SqlNotification;

/**
 * A {@link SqlNotification} that also carries the moment of its emission. It
 * is encoded as emissionTime|notification.
 *
 */
public class SqlNotificationWithDate extends SqlNotification {

	/**
	 * Date of emission
	 */
	long mEmissionTime;

	public SqlNotificationWithDate(ZDate emissionDate, char operation, Model.Table table, long id) {
		super(operation, table, id);
		this.mEmissionTime = emissionDate.getTime();
	}

	public SqlNotificationWithDate(long emissionTime, char operation, Model.Table table, long id) {
		super(operation, table, id);
		this.mEmissionTime = emissionTime;
	}

	public SqlNotificationWithDate(long emissionTime, String encoded) throws Exception {
		super(encoded);
		this.mEmissionTime = emissionTime;
	}

	public SqlNotificationWithDate(String encoded) throws Exception {
		this(encoded, 0, encoded.length());
	}

	public SqlNotificationWithDate(String encoded, int off, int len) throws Exception {
		// The emission time precedes the first '|' after off
		super(encoded, encoded.indexOf('|', off) + 1, len);
		// For "1500|rest" with off 0, indexOf finds '|' at 4, so the time is parsed from "1500"
		// and the base parser starts at index 5.
		this.mEmissionTime = Long.parseLong(encoded.substring(off, encoded.indexOf('|', off)));
	}

	public SqlNotificationWithDate(long emissionTime, String encoded, int off, int len) throws Exception {
		super(encoded, off, len);
		this.mEmissionTime = emissionTime;
	}

	@Override
	public String encode() {
		return Long.toString(mEmissionTime) + '|' + super.encode();
	}
}
