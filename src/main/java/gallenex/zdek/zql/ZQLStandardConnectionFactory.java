/*
 * Factory that builds a new PhysicalConnection on every call, with no reuse.
 */
package gallenex.zdek.zql;

import java.sql.SQLException;

public class ZQLStandardConnectionFactory implements PhysicalConnectionFactory {

	@Override
	public PhysicalConnection getConnection() throws SQLException {
		return new PhysicalConnection();
	}
}
