/*
 * Stand-in for Microsoft SQL Server, which can't run here: H2 in its SQL Server mode, with a URL
 * such as "jdbc:h2:mem:db;MODE=MSSQLServer;NON_KEYWORDS=VALUE". The pool reaches it through its
 * factory argument: new PhysicalConnectionPool(url, user, pwd, ..., H2SqlServerConnection.FACTORY).
 * The connection reports SQL_SERVER, and rewrites the few T-SQL forms that H2 lacks before they
 * reach H2; the project's own code keeps them.
 */
package sqlserver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import gallenex.zdek.zql.PhysicalConnection;
import gallenex.zdek.zql.PhysicalConnectionFactory;

public class H2SqlServerConnection extends PhysicalConnection {

	public static final PhysicalConnectionFactory FACTORY = H2SqlServerConnection::new;

	private static final Pattern INSERT_COLUMNS = Pattern.compile("(INSERT\\s+INTO\\s+\\S+\\s*\\()([^)]*)\\)", Pattern.CASE_INSENSITIVE);

	public H2SqlServerConnection() throws SQLException {
		super();
	}

	@Override
	public void getConnectInfo() {
	}

	@Override
	public DatabaseEngine getDatabaseType() {
		return DatabaseEngine.SQL_SERVER;
	}

	@Override
	public void query(String query) throws PhysicalConnectionException, SQLException {
		super.query(toH2(query));
	}

	@Override
	public void execute(String query) throws PhysicalConnectionException, SQLException {
		super.execute(toH2(query));
	}

	@Override
	public void execute(Iterable<String> queries) throws PhysicalConnectionException, SQLException {
		ArrayList<String> h2Queries = new ArrayList<>();
		for (String query : queries)
			h2Queries.add(toH2(query));
		super.execute(h2Queries);
	}

	/**
	 * H2 takes table hints only with a comma, no table prefix on the columns of an INSERT, TOP
	 * only before DISTINCT, and has no CONVERT style 112 (yyyyMMdd).
	 */
	static String toH2(String sql) {
		sql = sql.replace("WITH (UPDLOCK HOLDLOCK)", "WITH (UPDLOCK, HOLDLOCK)")
				.replaceAll("(?i)SELECT\\s+DISTINCT\\s+TOP\\s+(\\d+)", "SELECT TOP $1 DISTINCT")
				.replace("CONVERT(NVARCHAR(10), GETDATE(), 112)", "FORMATDATETIME(CURRENT_TIMESTAMP, 'yyyyMMdd')");
		Matcher m = INSERT_COLUMNS.matcher(sql);
		StringBuilder sb = new StringBuilder();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2).replaceAll("\\w+\\.(\\w+)", "$1") + ")"));
		m.appendTail(sb);
		return sb.toString();
	}
}
