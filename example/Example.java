/*
 * Runs the framework end to end over an in-memory H2 database. It starts the program, builds a
 * connection pool, and runs each statement of the system schema script through a direct
 * connection. Then it opens a logical connection with a session that allows everything, inserts a
 * SYS_Server row and reads that row back by the id the insert returned. The schema has to be
 * applied before the logical connection touches the table. The pool is closed before the framework
 * terminates.
 */
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import gallenex.model.zdeksystem.M_SYS_Server;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.zql.DatabaseSession;
import gallenex.zdek.zql.DirectConnection;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.PhysicalConnectionPool;
import gallenex.zdek.zql.Selector;
import gallenex.zdek.zql.Sql;
import gallenex.zdek.zql.SqlNotification;
import sqlserver.H2SqlServerConnection;

/**
 * Starts the framework, opens the SQL Server stand-in, applies the system schema, then inserts
 * and selects a row of a system table with ZQL.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		ZDek.startProgram("example", "example", null);

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
		// schema written through the direct connection is still there for the logical connection.
		PhysicalConnectionPool pool = new PhysicalConnectionPool("jdbc:h2:mem:example;MODE=MSSQLServer;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1",
				"sa", "", 1, 2, 4, 1000, H2SqlServerConnection.FACTORY);
		DirectConnection direct = new DirectConnection(pool);
		try (InputStream in = Model.class.getResourceAsStream("/gallenex/model/zdeksystem.sql")) {
			// Everything from "--" to the end of a line is dropped, then the script is split on
			// ";", so the script must hold neither sequence inside a string literal; blank pieces
			// left between semicolons are skipped.
			for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";"))
				if (!statement.isBlank())
					direct.execute(statement, null);
		}

		// The session answers as a superuser with user id 1, grants every access and ignores
		// change notifications.
		LogicalConnection connection = new LogicalConnection(new DatabaseSession() {
			public boolean isSuperUser() { return true; }
			public long getUserId() { return 1; }
			public void notify(LogicalConnection c, ZDate time, LinkedList<SqlNotification> notifications) { }
			public boolean canAccess(AccessType type, Model.Table table, long id, String accessKey) { return true; }
		}, pool);
		long id = connection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "first server"));
		// The query filters on the id returned by the insert, so at most one row comes back; the
		// name is read at the column's own index in the row.
		try (Selector selector = connection.select(new Sql.Query(M_SYS_Server.selector, Sql.eq(M_SYS_Server.col_Server_Id, id)).getSqlSelect())) {
			Object[] row = selector.fetchNextRow();
			System.out.println("SYS_Server " + row[0] + ": " + row[M_SYS_Server.col_Name.getIndex()]);
		}
		// The pool is closed while the framework is still running, then the framework is
		// terminated.
		pool.close();
		ZDek.terminate();
		// The framework's scheduler threads stay until the program ends.
		System.exit(0);
	}
}
