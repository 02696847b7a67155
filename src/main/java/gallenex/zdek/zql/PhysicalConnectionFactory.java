package gallenex.zdek.zql;

import java.sql.SQLException;

/**
 *  Interface implemented by physical connection factories
 */
public interface PhysicalConnectionFactory
{
  /**
   * Failures to obtain a connection are reported as SQLException.
   */
  PhysicalConnection getConnection() throws SQLException;
}
