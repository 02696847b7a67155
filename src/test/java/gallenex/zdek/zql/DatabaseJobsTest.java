/*
 * Exercises the ZQL layer against the test database: models loaded from source text, ZQL compiled
 * to the SQL Server and Oracle dialects, writes with their notifications, audit events and stamps,
 * scripts with variables, transactions, named counters and id ranges, stored procedures, named
 * locks, sequence regeneration, access rules and checksums. The static session and
 * LogicalConnection are opened once and shared by all tests. Where a test counts rows, it uses
 * names that no other test writes. A DirectConnection from TestDatabase.start() sets up or checks
 * rows beside the logical layer, and the logical connection sees what it writes.
 */
package gallenex.zdek.zql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gallenex.model.zdeksystem.M_SYS_Blob;
import gallenex.model.zdeksystem.M_SYS_MonitoringValue;
import gallenex.model.zdeksystem.M_SYS_NamedLock;
import gallenex.model.zdeksystem.M_SYS_PredictiveField;
import gallenex.model.zdeksystem.M_SYS_Server;
import gallenex.model.zdeksystem.M_SYS_Session;
import gallenex.model.zdeksystem.M_SYS_User;
import gallenex.test.TestDatabase;

/**
 * The ZQL database jobs, through LogicalConnection and the SQL Server stand-in.
 */
public class DatabaseJobsTest {

	/**
	 * Shared by all tests. A test that asserts on mNotifications or mAuditEvents clears them
	 * first, so its asserts see only its own writes.
	 */
	static TestDatabase.Session smSession = new TestDatabase.Session();
	static LogicalConnection smConnection;

	@BeforeAll
	static void start() throws Exception {
		// Runs once before any test, so every test writes through this one connection.
		smConnection = TestDatabase.connect(smSession);
	}

	/**
	 * Reads every row of a select into a list. Each row is cloned before it is kept, so the list
	 * never shares an array with the selector. The try closes the selector even when the select or
	 * the iteration throws.
	 */
	static List<Object[]> rows(DatabaseConnection connection, String select) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		try (Selector selector = connection.select(select)) {
			for (Object[] row : selector)
				rows.add(row.clone());
		}
		return rows;
	}

	static List<Object[]> users(String name) throws Exception {
		// Rows of SYS_User whose UserName equals name, built as a Sql.Query and compiled to its
		// select text.
		return rows(smConnection, new Sql.Query(M_SYS_User.selector, Sql.eq(M_SYS_User.col_UserName, name)).getSqlSelect());
	}

	@Test
	void systemModelAndOtherModelsLoad() throws Exception {
		Model shop = new ModelLoader().loadModelFromString("package gallenex.model.definition;\n"
				+ "import gallenex.zdek.zql.ModelDefinitionLanguage.*;\n"
				+ "public class shop extends MODEL {\n static final String version = \"V2\";\n"
				+ " public static class Numbers extends SEQUENCE { }\n"
				+ " public static class Item extends TABLE { AUTO_PK Item_Id; WSTRING Label; REF<zdeksystem.SYS_User> Owner_Id; }\n}\n", false);
		// The three columns of Item are its auto key, Label and the REF into the zdeksystem model,
		// so a reference counts as a column.
		assertEquals("V2", shop.getVersion());
		assertNotNull(shop.getSequence("Numbers", false));
		assertEquals(3, shop.getTable("Item").getColumnCount());
	}

	@Test
	void zqlCompilesToBothDialects() throws Exception {
		String zql = "SELECT SUBSTRING(zdeksystem.SYS_User.UserName, 1, 2), LEN(zdeksystem.SYS_User.UserName), BITAND(zdeksystem.SYS_User.NumberOfFailedLogins, 2)"
				+ ", CAST(zdeksystem.SYS_User.NumberOfFailedLogins AS DOUBLE) FROM zdeksystem.SYS_User"
				+ " LEFT JOIN zdeksystem.SYS_Session ON zdeksystem.SYS_Session.User_Id = zdeksystem.SYS_User.User_Id;";
		// The same ZQL text gives different SQL per engine. SQL Server keeps SUBSTRING and LEN,
		// writes BITAND as the & operator and DOUBLE as FLOAT. Oracle uses SUBSTR, LENGTH and
		// BITAND. Both spell LEFT JOIN as LEFT OUTER JOIN.
		String sqlServer = new ZqlParser(PhysicalConnection.DatabaseEngine.SQL_SERVER).parse(zql).getInDBDialect();
		String oracle = new ZqlParser(PhysicalConnection.DatabaseEngine.ORACLE).parse(zql).getInDBDialect();
		assertTrue(sqlServer.contains("SUBSTRING(") && sqlServer.contains("LEN(") && sqlServer.contains(" & "), sqlServer);
		assertTrue(sqlServer.contains("AS FLOAT") && sqlServer.contains("LEFT OUTER JOIN"), sqlServer);
		assertTrue(oracle.contains("SUBSTR(") && oracle.contains("LENGTH(") && oracle.contains("BITAND("), oracle);
		assertTrue(oracle.contains("LEFT OUTER JOIN"), oracle);

		String exists = new ZqlParser(PhysicalConnection.DatabaseEngine.SQL_SERVER).parse("SELECT zdeksystem.SYS_User.User_Id FROM zdeksystem.SYS_User WHERE EXISTS TABLE SYS_User;").getInDBDialect();
		// On SQL Server, EXISTS TABLE becomes a lookup of the table's name in SYS.TABLES.
		assertTrue(exists.contains("(EXISTS (SELECT * FROM SYS.TABLES WHERE (NAME = 'SYS_User')))"), exists);

		// A table with logical deletion leaves its deleted rows out, with or without a WHERE, and an
		// UPDATE keeps its FROM.
		new ModelLoader().loadModelFromString("package gallenex.model.definition;\n"
				+ "public class bin extends MODEL {\n static final String version = \"1\";\n"
				+ " public static class Note extends TABLE { AUTO_PK Note_Id; WSTRING Text; BOOLEAN IsDeleted; }\n}\n", false);
		// For bin.Note! the compiled select gets IsDeleted = 0 as its whole WHERE, and the model
		// prefix bin. is dropped from the names.
		assertEquals("SELECT Note.Text FROM Note WHERE (Note.IsDeleted = 0)",
				new ZqlParser(PhysicalConnection.DatabaseEngine.SQL_SERVER).parse("SELECT bin.Note.Text FROM bin.Note!;").getInDBDialect());
		String update = new ZqlParser(PhysicalConnection.DatabaseEngine.SQL_SERVER).parse("UPDATE zdeksystem.SYS_User SET zdeksystem.SYS_User.UserName = 'x'"
				+ " FROM zdeksystem.SYS_User JOIN zdeksystem.SYS_Session ON zdeksystem.SYS_Session.User_Id = zdeksystem.SYS_User.User_Id"
				+ " WHERE zdeksystem.SYS_Session.Session_Id = 1;").getInDBDialect();
		// The compiled UPDATE keeps its FROM and join, with the ON condition put in parentheses.
		assertTrue(update.contains(" FROM SYS_User JOIN SYS_Session ON (SYS_Session.User_Id = SYS_User.User_Id) WHERE "), update);

		// A join given by its selector alone finds its link to a table joined before it.
		Sql.Query query = new Sql.Query(M_SYS_User.selector, null, Sql.Join.inner(M_SYS_Session.col_User_Id, (Sql.Node) null),
				Sql.Join.inner(gallenex.model.zdeksystem.M_SYS_PermanentSession.selector));
		// SYS_Session is joined through its User_Id column with no condition given, and
		// SYS_PermanentSession through its selector alone. Both still need an ON clause, and the
		// query must also run, giving no rows here.
		assertTrue(query.getSqlSelect().contains("JOIN zdeksystem.SYS_PermanentSession ON"), query.getSqlSelect());
		assertTrue(rows(smConnection, query.getSqlSelect()).isEmpty());
	}

	@Test
	void writeReadUpdateDeleteWithStampsNotificationsAndAudit() throws Exception {
		// Both lists collect events from every write on the shared session, so they are cleared
		// before this test's writes.
		smSession.mNotifications.clear();
		smSession.mAuditEvents.clear();
		long id = smConnection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "alpha"));
		long other = smConnection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "beta"));
		// The second insert into the same table gets a higher id than the first.
		assertTrue(other > id);
		smConnection.update(Sql.buildUpdate(M_SYS_Server.table, id, M_SYS_Server.col_Name, "gamma"));
		List<Object[]> rows = rows(smConnection, new Sql.Query(M_SYS_Server.selector, Sql.eq(M_SYS_Server.col_Server_Id, id)).getSqlSelect());
		// A column is read from a row by the index its column object gives.
		assertEquals("gamma", rows.get(0)[M_SYS_Server.col_Name.getIndex()]);
		smConnection.delete(Sql.buildDelete(M_SYS_Server.table, id));
		assertTrue(rows(smConnection, new Sql.Query(M_SYS_Server.selector, Sql.eq(M_SYS_Server.col_Server_Id, id)).getSqlSelect()).isEmpty());

		// One character per write, in order: two inserts, one update and one delete give IIUD. The
		// fourth notification, the delete, carries the deleted row's id.
		assertEquals("IIUD", smSession.mNotifications.stream().map(n -> "" + n.mOperation).reduce("", String::concat));
		assertEquals(id, smSession.mNotifications.get(3).mId);
		assertEquals("SQL.INSERT", smSession.mAuditEvents.get(0).mType.getCode());
		// The audit event and the UserStamp below both expect 7, so both take the same user id
		// from the session.
		assertEquals(7, smSession.mAuditEvents.get(0).mUserId);
		assertNotNull(smSession.mAuditEvents.get(0).mTime);

		// Stamps: UserStamp and TimeStamp are filled on write.
		long lockId = smConnection.insert(Sql.buildInsert(M_SYS_NamedLock.table, M_SYS_NamedLock.col_LockName, "stamped"));
		Object[] lock = rows(smConnection, new Sql.Query(M_SYS_NamedLock.selector, Sql.eq(M_SYS_NamedLock.col_NamedLock_ID, lockId)).getSqlSelect()).get(0);
		// UserStamp may come back as any Number type, so it is compared through longValue.
		// TimeStamp only has to be filled, with no particular value.
		assertEquals(7L, ((Number) lock[M_SYS_NamedLock.col_UserStamp.getIndex()]).longValue());
		assertFalse(lock[M_SYS_NamedLock.col_TimeStamp.getIndex()].toString().isEmpty());
	}

	@Test
	void doublesAndDistinctFirstRowsReadBack() throws Exception {
		// The boxed Double 12.34 must read back equal, so the value has to return as a Double
		// without rounding.
		long id = smConnection.insert(Sql.buildInsert(M_SYS_MonitoringValue.table, M_SYS_MonitoringValue.col_CurrValue, 12.34));
		Sql.Query value = new Sql.Query(M_SYS_MonitoringValue.selector, Sql.eq(M_SYS_MonitoringValue.col_MonitoringValue_Id, id));
		assertEquals(12.34, rows(smConnection, value.getSqlSelect()).get(0)[M_SYS_MonitoringValue.col_CurrValue.getIndex()]);

		for (int i = 0; i < 3; i++)
			smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "distinct"));
		// Three matching rows exist. With DISTINCT and at most two rows, the select must give
		// exactly two.
		Sql.Query first = new Sql.Query(M_SYS_User.selector, Sql.eq(M_SYS_User.col_UserName, "distinct"));
		first.setDistinct();
		first.setMaxRows(2);
		assertEquals(2, rows(smConnection, first.getSqlSelect()).size());
	}

	@Test
	void scriptWithVariablesTransactionsAndRollback() throws Exception {
		HashMap<String, String> variables = new HashMap<>();
		variables.put("name", "'scripted'");
		// $name is replaced by the map's text as it stands, quotes included, so each of the two
		// statements inserts the name scripted.
		smConnection.execute("INSERT INTO zdeksystem.SYS_User(UserName) VALUES ($name); INSERT INTO zdeksystem.SYS_User(UserName) VALUES ($name);", variables);
		assertEquals(2, users("scripted").size());

		// Inside the transaction the same connection already sees the row. Closing without commit
		// rolls it back.
		try (Transaction transaction = new Transaction(smConnection)) {
			smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "rolled back"));
			assertEquals(1, users("rolled back").size());
		}
		assertTrue(users("rolled back").isEmpty());

		try (Transaction transaction = new Transaction(smConnection)) {
			smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "kept"));
			// Committing before the try closes the transaction keeps the row.
			transaction.commit();
		}
		assertEquals(1, users("kept").size());
	}

	@Test
	void namedCountersAndIdRanges() throws Exception {
		// A DirectConnection on the test database writes the counter and range rows that the
		// logical connection then reads.
		DirectConnection direct = new DirectConnection(TestDatabase.start());
		direct.execute("INSERT INTO SYS_FunctionalSequence (Name, NextValue) VALUES ('INVOICE', 1)", null);
		// NextValue 1 is handed out and then advanced, giving 1, then 2. After resetSequenceValue
		// returns 1, the next call gives 2, so the reset hands out 1 itself.
		assertEquals(1, smConnection.getNextSequenceValue("INVOICE"));
		assertEquals(2, smConnection.getNextSequenceValue("INVOICE"));
		assertEquals(1, smConnection.resetSequenceValue("INVOICE"));
		assertEquals(2, smConnection.getNextSequenceValue("INVOICE"));

		// Ids of a table are taken from its ranges; a range running out leads to the next one.
		direct.execute("INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_SYS_OTP', 1000, 1002, NULL)", null);
		// The range from 1000 to MaxValue 1002 gives only 1000 and 1001, so MaxValue is excluded.
		// The table's range with MaxValue 0 is moved to start at 5000 and takes over when the
		// first runs out, giving 5000 and 5001.
		direct.execute("UPDATE SYS_Sequence SET NextValue = 5000 WHERE Name = '$TBL_SYS_OTP' AND MaxValue = 0", null);
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			ids.add(smConnection.insert("INSERT INTO zdeksystem.SYS_Otp(OtpCode) VALUES ('x');"));
		assertEquals(List.of(1000L, 1001L, 5000L, 5001L), ids);

		// A batch takes exactly its ids: one row keeps 2..99 of its block, a batch of 100 uses them
		// and 2 more, and a whole block leaves no range behind.
		String device = "INSERT INTO zdeksystem.SYS_RegisteredDevice(DeviceName) VALUES ('d');";
		assertEquals(1, smConnection.insert(device));
		smConnection.execute(device.repeat(100), new HashMap<>());
		assertEquals(103, smConnection.insert(device));
		smConnection.execute("INSERT INTO zdeksystem.SYS_IdCardData(CardData) VALUES ('c');".repeat(100), new HashMap<>());
		// After a batch of 100 fills a whole block, no range may be left with NextValue past its
		// MaxValue. Ranges with MaxValue 0 are not part of this check.
		assertTrue(rows(direct, "SELECT NextValue FROM SYS_Sequence WHERE NextValue > MaxValue AND MaxValue > 0").isEmpty());

		// Without any range, the insert fails with the reason.
		direct.execute("DELETE FROM SYS_Sequence WHERE Name = '$TBL_SYS_PREDICTIVEFIELDVALUE'", null);
		// Any Throwable is accepted; only its message is checked.
		Throwable failure = assertThrows(Throwable.class, () -> smConnection.insert("INSERT INTO zdeksystem.SYS_PredictiveFieldValue(FieldValue) VALUES ('v');"));
		assertTrue(failure.getMessage().contains("please maintain sequence"), failure.toString());
	}

	/** Called by the database as the stored procedure ADD_SERVER. */
	public static void addServer(Connection connection, String name) throws Exception {
		// H2 passes the calling connection as the first argument, so this insert runs in the
		// caller's transaction. The fixed id 99 lets the test find and delete the row.
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO SYS_Server (Server_Id, Name) VALUES (99, ?)")) {
			statement.setString(1, name);
			statement.execute();
		}
	}

	@Test
	void rawSqlAndStoredProcedures() throws Exception {
		DirectConnection direct = new DirectConnection(TestDatabase.start());
		// Registers the static method above as the database function ADD_SERVER, named by its
		// class and method.
		direct.execute("CREATE ALIAS ADD_SERVER FOR \"" + getClass().getName() + ".addServer\"", null);
		LinkedList<PhysicalConnection.StatementParameterData> parameters = new LinkedList<>();
		PhysicalConnection.StatementParameterData name = new PhysicalConnection.StatementParameterData();
		// Parameters are given by position, starting at 1, each with its value type.
		name.setIndex(1);
		name.setValueType(ValueType.STRING);
		name.setValue("by procedure");
		parameters.add(name);
		try (Transaction transaction = new Transaction(smConnection)) {
			// The procedure's insert is committed before the direct connection reads it.
			smConnection.executeDirect("ADD_SERVER", parameters);
			transaction.commit();
		}
		List<Object[]> rows = rows(direct, "SELECT Name FROM SYS_Server WHERE Server_Id = 99");
		assertEquals("by procedure", rows.get(0)[0]);
		try (Selector selector = direct.select("SELECT Name FROM SYS_Server WHERE Server_Id = 99")) {
			selector.fetchNextRow();
			// Only one row has been read, so column 0 has no previous value to match and the call
			// gives false.
			assertFalse(selector.isSameAsPreviousValue(0));
		}
		// executeDirect also runs plain SQL text, with no parameters.
		direct.executeDirect("DELETE FROM SYS_Server WHERE Server_Id = 99", null, null);
		assertTrue(rows(direct, "SELECT Name FROM SYS_Server WHERE Server_Id = 99").isEmpty());
	}

	@Test
	void namedLocksAndSequenceRegeneration() throws Exception {
		DBLock.Type type = new DBLock.Type("TEST", "test lock");
		try (DBLock lock = new DBLock(type, smConnection, "L1", "held by the test", 0)) {
			// While L1 is held, a second lock on the same name fails, and its message is the first
			// holder's description.
			DBLock.AlreadyLockedException e = assertThrows(DBLock.AlreadyLockedException.class,
					() -> new DBLock(type, smConnection, "L1", "second", 0));
			assertEquals("held by the test", e.getMessage());
			lock.keepLocked();
		}
		// Once the try has closed the first lock, L1 can be taken again, even though keepLocked
		// was called on it.
		new DBLock(type, smConnection, "L1", "again", 0).close();

		DirectConnection direct = new DirectConnection(TestDatabase.start());
		direct.execute("INSERT INTO SYS_PredictiveField (PredictiveField_Id, FieldCode) VALUES (3, 'a')", null);
		direct.execute("INSERT INTO SYS_PredictiveField (PredictiveField_Id, FieldCode) VALUES (8, 'b')", null);
		// Ids 3 and 8 are in use and the table has no range left, so regeneration must build its
		// ranges from the gaps.
		direct.execute("DELETE FROM SYS_Sequence WHERE Name = '$TBL_SYS_PREDICTIVEFIELD'", null);
		new SequenceRegenerator(0, smConnection, M_SYS_PredictiveField.table).regenerateSequences();
		// The free ids are written as ranges from NextValue up to MaxValue excluded, and the
		// next rows take them in order.
		List<String> ranges = new ArrayList<>();
		for (Object[] range : rows(direct, "SELECT NextValue, MaxValue FROM SYS_Sequence WHERE Name = '$TBL_SYS_PREDICTIVEFIELD' ORDER BY NextValue"))
			ranges.add(range[0] + "-" + range[1]);
		// Around ids 3 and 8 the free ranges are 1-3, 4-8 and 9 up to Integer.MAX_VALUE + 1, each
		// MaxValue excluded. The 1L keeps that last bound a long, so it does not overflow to a
		// negative int.
		assertEquals(List.of("1-3", "4-8", "9-" + (Integer.MAX_VALUE + 1L)), ranges);
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			ids.add(smConnection.insert(Sql.buildInsert(M_SYS_PredictiveField.table, M_SYS_PredictiveField.col_FieldCode, "c" + i)));
		// The four inserts take 1 and 2, skip the used id 3, then take 4 and 5 from the next
		// range.
		assertEquals(List.of(1L, 2L, 4L, 5L), ids);
	}

	@Test
	void rowsWithoutAccessKeyAreReadableByAll() throws Exception {
		TestDatabase.Session user = new TestDatabase.Session();
		// A second session that is not a super user, with its own connection.
		user.mSuperUser = false;
		LogicalConnection connection = TestDatabase.connect(user);
		smConnection.insert(Sql.buildInsert(M_SYS_Blob.table, M_SYS_Blob.col_BlobName, "open"));
		// The shared connection wrote the blob without setting any access key, yet the non-super
		// user still reads it.
		assertEquals(1, rows(connection, "SELECT zdeksystem.SYS_Blob.BlobName FROM zdeksystem.SYS_Blob WHERE zdeksystem.SYS_Blob.BlobName = 'open';").size());
	}

	@Test
	void checksumsAreComputedPerRow() throws Exception {
		new ModelLoader().loadModelFromString("package gallenex.model.definition;\n"
				+ "public class chk extends MODEL {\n static final String version = \"1\";\n"
				+ " public static class Doc extends TABLE { AUTO_PK Doc_Id; WSTRING Title = new flags(Flag.CHECKSUM); INT CheckSum; }\n}\n", false);
		DirectConnection direct = new DirectConnection(TestDatabase.start());
		// The model only describes Doc, so its table and its range with MaxValue 0 are created by
		// hand.
		direct.execute("CREATE TABLE Doc (Doc_Id BIGINT NOT NULL PRIMARY KEY, Title NVARCHAR(100), CheckSum BIGINT)", null);
		direct.execute("INSERT INTO SYS_Sequence (Name, NextValue, MaxValue, Server_Id) VALUES ('$TBL_DOC', 1, 0, NULL)", null);
		smConnection.execute("INSERT INTO chk.Doc(Title) VALUES ('one'); INSERT INTO chk.Doc(Title) VALUES ('two');", new HashMap<>());
		// One update of both rows computes their checksums together.
		smConnection.execute("UPDATE chk.Doc SET Title = 'same' WHERE chk.Doc.Doc_Id > 0;", new HashMap<>());
		List<Object[]> sums = rows(direct, "SELECT CheckSum FROM Doc");
		assertEquals(2, sums.size());
		// Both rows now have the same Title, so their checksums must be equal, and a checksum of 0
		// fails the test.
		assertEquals(sums.get(0)[0], sums.get(1)[0]);
		assertTrue(((Number) sums.get(0)[0]).longValue() != 0);
	}

	@Test
	void failedSelectFreesTheConnection() throws Exception {
		DirectConnection direct = new DirectConnection(TestDatabase.start());
		// Six failing selects in a row, each closing its selector through rows, must still leave
		// the final select able to run.
		for (int i = 0; i < 6; i++)
			assertThrows(Exception.class, () -> rows(direct, "SELECT Nothing FROM NoTable"));
		assertFalse(rows(direct, "SELECT Name FROM SYS_Sequence").isEmpty());
	}
}
