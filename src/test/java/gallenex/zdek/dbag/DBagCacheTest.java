/*
 * Tests DBagAsDBCache against the test database. A cache is built with the shared notification
 * manager and a supplier of the connection, and attaching a query registers the query's table with
 * the manager. Rows changed in the database reach the cache only after the cache is told of them
 * with notifyChange and then applies them in update, or when reload reads everything again. With a
 * timer of 0 the tests call update themselves; only the delayed-update test sets a timer and
 * waits. The last test adds a filter that drops notifications outside its scope.
 */
package gallenex.zdek.dbag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import gallenex.model.zdeksystem.E_SYS_Server;
import gallenex.model.zdeksystem.M_SYS_Server;
import gallenex.model.zdeksystem.M_SYS_Session;
import gallenex.model.zdeksystem.M_SYS_User;
import gallenex.test.TestDatabase;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Sql;

/**
 * The database cache, its client caches and its notification filters.
 */
class DBagCacheTest {

	/**
	 * Tables the manager was told to watch. The list is static, so it keeps entries from earlier
	 * tests and from every cache built here.
	 */
	static List<Model.Table> smRegistered = new ArrayList<>();

	/**
	 * Handed to every cache of these tests; it only records registrations, so a test can check
	 * that attaching a query registers its table.
	 */
	static DBagAsDBCache.NotificationManager smManager = new DBagAsDBCache.NotificationManager() {
		@Override
		public void register(Model.Table table) {
			smRegistered.add(table);
		}

		@Override
		public void unregister(Model.Table table) {
			smRegistered.remove(table);
		}
	};

	/**
	 * A notification about the SYS_Server row with the given id, stamped with the current time.
	 */
	static SqlNotificationWithDate notification(char operation, long id) {
		return new SqlNotificationWithDate(System.currentTimeMillis(), operation, M_SYS_Server.table, id);
	}

	@Test
	void cacheFollowsNotifiedChangesAndFeedsClientCaches() throws Exception {
		LogicalConnection connection = TestDatabase.connect(new TestDatabase.Session());
		long first = connection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "first"));
		DBagAsDBCache cache = new DBagAsDBCache(smManager, () -> connection);
		// A timer of 0 leaves the applying of notified changes to the explicit update calls below.
		cache.setUpdateTimer(0);
		cache.attachQuery(new Sql.Query(M_SYS_Server.selector, null));
		assertTrue(smRegistered.contains(M_SYS_Server.table));
		// The row inserted before attachQuery is already in the cache, loaded when the query was
		// attached.
		assertEquals("first", new E_SYS_Server(cache, first).Name().get());

		long second = connection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "second"));
		connection.update(Sql.buildUpdate(M_SYS_Server.table, first, M_SYS_Server.col_Name, "renamed"));
		// The insert and rename above stay unseen until these notifications are applied; update
		// returns true here because it applied them.
		cache.notifyChange(notification('I', second));
		cache.notifyChange(notification('U', first));
		assertTrue(cache.update());
		assertEquals("second", new E_SYS_Server(cache, second).Name().get());
		assertEquals("renamed", new E_SYS_Server(cache, first).Name().get());

		// A client cache receives the queries and their rows (the entities travel apart), and
		// hands its queries on in turn to a cache that loads them from the database.
		DBagAsDBCache client = new DBagAsDBCache(smManager);
		// The client has no connection supplier; it is filled only from what the database cache
		// encodes.
		assertTrue(client.updateBack(cache.encodeForUpdateBack(), true));
		StringBuilder forUpdate = new StringBuilder();
		client.encodeForUpdate(forUpdate);
		DBagAsDBCache host = new DBagAsDBCache(smManager, () -> connection);
		// The host reads the client's queries through a lexer that computes token values, then
		// reload fetches their rows from the database.
		Lexer lexer = new Lexer(new Reader(new StringInputCharStream(forUpdate.toString())));
		lexer.setComputeTokenValue(true);
		host.updateCacheMetaData(lexer);
		host.reload();
		assertEquals("second", new E_SYS_Server(host, second).Name().get());

		// A deletion works the same way: once notified and applied, the entity is gone from the
		// cache.
		connection.delete(Sql.buildDelete(M_SYS_Server.table, second));
		cache.notifyChange(notification('D', second));
		cache.update();
		assertNull(cache.tryGetEntity(M_SYS_Server.table, second));

		// A change that no notification told of is seen once the cache reloads.
		connection.update(Sql.buildUpdate(M_SYS_Server.table, first, M_SYS_Server.col_Name, "unnotified"));
		cache.reload();
		assertEquals("unnotified", new E_SYS_Server(cache, first).Name().get());
	}

	/**
	 * Inserts count sessions of the user, notifying the cache of each; the ids come back in
	 * insertion order.
	 */
	static List<Long> insertSessions(LogicalConnection connection, DBagAsDBCache cache, long user, int count) throws Exception {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ids.add(connection.insert(Sql.buildInsert(M_SYS_Session.table, M_SYS_Session.col_User_Id, user)));
			cache.notifyChange(new SqlNotificationWithDate(System.currentTimeMillis(), 'I', M_SYS_Session.table, ids.get(i)));
		}
		return ids;
	}

	@Test
	void insertsPastTheFirstBatchAreLoadedOnce() throws Exception {
		LogicalConnection connection = TestDatabase.connect(new TestDatabase.Session());
		// Read by the connection supplier below: while it is true the supplier throws, so any load
		// fails.
		boolean[] down = { false };
		DBagAsDBCache cache = new DBagAsDBCache(smManager, () -> {
			if (down[0])
				throw new IllegalStateException("database down");
			return connection;
		});
		cache.setUpdateTimer(0);
		// Sessions inner-joined with their users, so a change to a user also concerns this query.
		DBagAsDBCache.DBCQueryInfo query = cache.attachQuery(
				new Sql.Query(M_SYS_Session.selector, null, new Sql.Join(Sql.JoinType.INNER_JOIN, M_SYS_Session.col_User_Id)));
		long user = connection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "many"));
		// A load that failed leaves no id filter on the loads after it.
		cache.notifyChange(new SqlNotificationWithDate(System.currentTimeMillis(), 'I', M_SYS_Session.table, 999999));
		down[0] = true;
		assertThrows(IllegalStateException.class, cache::update);
		down[0] = false;

		// All 130 inserted sessions are found after a single update.
		List<Long> ids = insertSessions(connection, cache, user, 130);
		cache.update();
		for (long id : ids)
			assertNotNull(cache.tryGetEntity(M_SYS_Session.table, id));

		// The first load takes every row of the changed user; the remaining sessions add none twice.
		insertSessions(connection, cache, user, 101);
		// The user's update notification and the 101 new session inserts load the same rows; 130 +
		// 101 gives the 231 rows expected, none counted twice.
		cache.notifyChange(new SqlNotificationWithDate(System.currentTimeMillis(), 'U', M_SYS_User.table, user));
		cache.update();
		assertEquals(231, query.mRowTbl.size());
	}

	@Test
	void delayedUpdateRunsAfterItsDelay() throws Exception {
		LogicalConnection connection = TestDatabase.connect(new TestDatabase.Session());
		DBagAsDBCache cache = new DBagAsDBCache(smManager, () -> connection);
		// With a timer the update runs on its own; the loop polls up to 50 times every 100 ms,
		// about five seconds, until the entity appears.
		cache.setUpdateTimer(1);
		cache.attachQuery(new Sql.Query(M_SYS_Server.selector, null));
		long id = connection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "later"));
		cache.notifyChange(notification('I', id));
		for (int i = 0; i < 50 && cache.tryGetEntity(M_SYS_Server.table, id) == null; i++)
			Thread.sleep(100);
		assertEquals("later", new E_SYS_Server(cache, id).Name().get());
	}

	@Test
	void filtersKeepOnlyNotificationsOfTheirScope() throws Exception {
		LogicalConnection connection = TestDatabase.connect(new TestDatabase.Session());
		DBagAsDBCache cache = new DBagAsDBCache(smManager, () -> connection);
		cache.setUpdateTimer(0);
		DBagAsDBCache.DBCQueryInfo query = cache.attachQuery(new Sql.Query(M_SYS_Server.selector, null));
		long kept = connection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "kept"));
		long dropped = connection.insert(Sql.buildInsert(M_SYS_Server.table, M_SYS_Server.col_Name, "dropped"));
		// Scope keys are row ids, written as decimal text and read back as Long.
		DBagCacheNotifications.ScopeEncoder encoder = new DBagCacheNotifications.ScopeEncoder() {
			public String encode(Object key) {
				return key.toString();
			}

			public Object decode(String key) {
				return Long.valueOf(key);
			}
		};
		// The filter named "self" takes each notification's own row id as its scope and keeps it
		// only when that equals kept, so the row dropped is never loaded.
		cache.addNotificationFilter(query, new DBagCacheNotifications.DBCFilterByScopeEquals("self",
				new DBagCacheNotifications.DBCScopeExtractorSelf(M_SYS_Server.table), encoder, kept));
		cache.notifyChange(notification('I', kept));
		cache.notifyChange(notification('I', dropped));
		cache.update();
		assertNotNull(cache.tryGetEntity(M_SYS_Server.table, kept));
		assertNull(cache.tryGetEntity(M_SYS_Server.table, dropped));
	}
}
