/*
 * Shared database setup for tests. start runs its setup only once per JVM, under the class lock.
 * It writes a defaults file listing the compiled system model with console logging off, starts the
 * framework from it and initialises the model class. It then opens a pool over an in-memory
 * database and applies the schema. connect hands each test a logical connection over that one
 * pool, so every test sees the same database and its rows.
 */
package gallenex.test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.util.AuditLog;
import gallenex.zdek.zql.DatabaseSession;
import gallenex.zdek.zql.DirectConnection;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.PhysicalConnectionPool;
import gallenex.zdek.zql.SqlNotification;
import sqlserver.H2SqlServerConnection;

/**
 * Starts the framework with the system model over a new in-memory database of the SQL Server
 * stand-in, with the schema applied, as the README example does.
 */
public class TestDatabase {

	/** A session that records what the connection hands it. */
	public static class Session extends DatabaseSession implements AuditLog.AuditLogger {
		/**
		 * Public so tests can change the session's rights and user id, and read what was recorded.
		 */
		public boolean mSuperUser = true;
		public long mUserId = 7;
		public List<SqlNotification> mNotifications = new ArrayList<>();
		public List<AuditLog.AuditEvent> mAuditEvents = new ArrayList<>();

		@Override
		public boolean isSuperUser() {
			return mSuperUser;
		}

		@Override
		public long getUserId() {
			return mUserId;
		}

		@Override
		public void notify(LogicalConnection connection, ZDate timestamp, LinkedList<SqlNotification> notifications) {
			// Only appends; nothing here clears the lists, so they grow across transactions.
			mNotifications.addAll(notifications);
		}

		@Override
		public boolean canAccess(AccessType accessType, Model.Table table, long elementId, String accessKey) {
			return true;
		}

		@Override
		public AuditLog.AuditLogger getAuditLogger() {
			// The session is its own audit logger, so committed audit events end up in
			// mAuditEvents.
			return this;
		}

		@Override
		public void log(LinkedList<AuditLog.AuditEvent> events) {
			mAuditEvents.addAll(events);
		}
	}

	public static PhysicalConnectionPool smPool;

	/**
	 * Starts once per JVM; extra lines are added to the default properties.
	 */
	public static synchronized PhysicalConnectionPool start(String... properties) throws Exception {
		// Once the pool exists, properties passed to later calls are ignored.
		if (smPool == null) {
			Path dir = Files.createTempDirectory("zdek");
			Files.writeString(dir.resolve("defaultzdektest.properties"),
					"zql_compiled_models=zdeksystem\nzlogger_do_log_console=false\n" + String.join("\n", properties) + "\n");
			ZDek.startProgram("zdektest", dir.toString(), null);
			Model.initializeClass();
			smPool = new PhysicalConnectionPool("jdbc:h2:mem:zdek;MODE=MSSQLServer;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1", "sa", "",
					1, 2, 4, 1000, H2SqlServerConnection.FACTORY);
			applySchema(new DirectConnection(smPool));
		}
		return smPool;
	}

	public static void applySchema(DirectConnection connection) throws Exception {
		try (InputStream in = TestDatabase.class.getResourceAsStream("/gallenex/model/zdeksystem.sql")) {
			// Same splitting as the example: comments to line end are dropped, then the script is
			// split on semicolons, so neither may appear inside a literal.
			for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("--.*", "").split(";")) {
				if (!statement.isBlank())
					connection.execute(statement, null);
			}
		}
	}

	/**
	 * Calls start with no extra properties; if the framework has already started, the existing
	 * pool is reused.
	 */
	public static LogicalConnection connect(Session session) throws Exception {
		return new LogicalConnection(session, start());
	}
}
