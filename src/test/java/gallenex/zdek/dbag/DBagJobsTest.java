/*
 * Tests DBag and the classes built on it: loading, changing, creating, deleting and saving
 * entities; lazy loading from the database or another bag; encoding between bags, with selections
 * and deletions; synchronising a replica; entity trees, join trees and JSON; indexers; and
 * conceptual models read from files. The database is started once for the class with settings for
 * the conceptual models and the log file. The users ann, with 2 failed logins, and bob, and one
 * session of ann with token t1, are shared by all tests; a test that changes one in the database
 * puts it back, and tests needing rows to delete insert their own.
 */
package gallenex.zdek.dbag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import gallenex.model.zdeksystem.E_SYS_Session;
import gallenex.model.zdeksystem.E_SYS_User;
import gallenex.model.zdeksystem.M_SYS_Session;
import gallenex.model.zdeksystem.M_SYS_User;
import gallenex.test.TestDatabase;
import gallenex.zdek.ZMoney;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ModelLoader;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Selector;
import gallenex.zdek.zql.Sql;

/**
 * DBag jobs, against the database stand-in where a database is needed.
 */
class DBagJobsTest {

	/**
	 * Connection shared by every test, opened once in start.
	 */
	static LogicalConnection smConnection;
	static long smAnn;
	static long smBob;
	static long smAnnSession;
	/**
	 * Log file inside a new temporary directory; the unloading test reads that directory to find
	 * what was logged.
	 */
	static Path smLog;

	@BeforeAll
	static void start() throws Exception {
		// The tests run in target/ (see the pom).
		smLog = Files.createTempDirectory("dbag").resolve("dbag.log");
		// The log file setting is given the path with its backslashes turned to forward slashes.
		TestDatabase.start("zql_conceptual_model_path=test-classes/conceptual", "zql_conceptual_models=people.cm",
				"zlogger_log_file=" + smLog.toString().replace('\\', '/'));
		smConnection = TestDatabase.connect(new TestDatabase.Session());
		// Ann starts with 2 failed logins; loadChangeCreateDeleteAndSave checks this and restores
		// it.
		smAnn = smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "ann", M_SYS_User.col_NumberOfFailedLogins, 2));
		smBob = smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "bob"));
		smAnnSession = smConnection.insert(Sql.buildInsert(M_SYS_Session.table, M_SYS_Session.col_User_Id, smAnn, M_SYS_Session.col_Token, "t1"));
	}

	/**
	 * A new bag holding every SYS_User row.
	 */
	static DBag loadUsers() throws Exception {
		DBag bag = new DBag();
		bag.load(smConnection, new Sql.Query(M_SYS_User.selector, null));
		return bag;
	}

	/**
	 * Reads user names straight from the database with SQL, not through a bag, so checks see what
	 * save wrote; where is put into the statement as text.
	 */
	static List<String> names(String where) throws Exception {
		List<String> names = new ArrayList<>();
		try (Selector selector = smConnection.select("SELECT zdeksystem.SYS_User.UserName FROM zdeksystem.SYS_User WHERE " + where + ";")) {
			for (Object[] row : selector)
				names.add((String) row[0]);
		}
		return names;
	}

	@Test
	void loadChangeCreateDeleteAndSave() throws Exception {
		// Carl is inserted here so the deletion below touches none of the shared users.
		long carl = smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "carl"));
		DBag bag = loadUsers();
		E_SYS_User ann = new E_SYS_User(bag, smAnn);
		assertEquals("ann", ann.UserName().get());
		assertEquals(2, ann.NumberOfFailedLogins().get());
		ann.NumberOfFailedLogins().set(3L);
		E_SYS_User dora = E_SYS_User.create(bag);
		dora.UserName().set("dora");
		// Before save the new entity has a temporary id; after save its id is positive and differs
		// from it.
		long temporaryId = dora.getEntity().getId();
		new E_SYS_User(bag, carl).getEntity().delete(false);

		// One save writes the change to ann, the insert of dora and the deletion of carl.
		bag.save(smConnection);

		assertTrue(dora.getEntity().getId() > 0 && dora.getEntity().getId() != temporaryId, "" + dora.getEntity().getId());
		assertEquals(List.of("dora"), names("zdeksystem.SYS_User.User_Id = " + dora.getEntity().getId()));
		assertTrue(names("zdeksystem.SYS_User.User_Id = " + carl).isEmpty());
		assertEquals(List.of("ann"), names("zdeksystem.SYS_User.NumberOfFailedLogins = 3"));
		// Puts ann's count back to 2 for the other tests.
		smConnection.update(Sql.buildUpdate(M_SYS_User.table, smAnn, M_SYS_User.col_NumberOfFailedLogins, 2));
	}

	@Test
	void unloadingAChangedEntityIsRefusedAndLogged() throws Exception {
		DBag bag = loadUsers();
		Entity bob = bag.getEntity(M_SYS_User.table, smBob);
		new E_SYS_User(bag, smBob).UserPassword().set("unsaved");
		// Bob holds an unsaved change, so unloading him throws; the exception's class name and
		// message must then appear in one of the files of the log directory.
		DBag.EntityModifiedException e = assertThrows(DBag.EntityModifiedException.class, () -> bag.unloadEntity(bob, false));
		StringBuilder log = new StringBuilder();
		for (Path file : (Iterable<Path>) Files.list(smLog.getParent())::iterator)
			log.append(Files.readString(file));
		assertTrue(log.toString().contains(DBag.EntityModifiedException.class.getName() + ": " + e.getMessage()), log.toString());
	}

	@Test
	void lazyLoadingFromDatabaseAndFromAnotherBag() throws Exception {
		DBag bag = new DBag();
		// The bag starts empty and gets rows from the database on demand; reading the session's
		// user follows the link into a further load.
		new DBagSourceLinker(bag).attachGlobalSource(new DatabaseAsDBagSource(smConnection));
		E_SYS_Session session = new E_SYS_Session(bag.getEntityEvenIfGhost(M_SYS_Session.table, smAnnSession, true));
		assertEquals("t1", session.Token().get());
		assertEquals("ann", session.User_Id().derefE().UserName().get());

		DBag copy = new DBag();
		// The copy's source is the first bag, and the back link from ann finds her one session
		// through it.
		new DBagSourceLinker(copy).attachGlobalSource(new DBagAsDBagSource(bag));
		Entity ann = copy.getEntityEvenIfGhost(M_SYS_User.table, smAnn, true);
		int sessions = 0;
		for (Entity e : ann.getBackLink(M_SYS_Session.col_User_Id.getBackLinkIndex()))
			sessions++;
		assertEquals(1, sessions);
	}

	@Test
	void encodeAndDecodeBetweenBags() throws Exception {
		DBag bag = loadUsers();
		new E_SYS_User(bag, smBob).UserPassword().set("changed");
		DBag copy = new DBag();
		// Encoding with false sends the whole bag; with true only changed entities, so unchanged
		// ann is absent.
		new Encoder().decodeDBag(copy, new Encoder().encodeDBag(bag, false));
		assertEquals("changed", new E_SYS_User(copy, smBob).UserPassword().get());
		assertEquals("ann", new E_SYS_User(copy, smAnn).UserName().get());

		DBag changes = new DBag();
		new Encoder().decodeDBag(changes, new Encoder().encodeDBag(bag, true));
		assertNull(changes.tryGetEntity(M_SYS_User.table, smAnn));

		// A ghost that takes a deletion from another bag is sent as a deletion.
		DBag deleting = loadUsers();
		deleting.getEntity(M_SYS_User.table, smBob).delete(false);
		DBag taking = new DBag();
		// Bob is only a ghost in this bag when the deletion is copied into it, yet the changes
		// encoded carry bob's id as a deletion.
		taking.getEntityEvenIfGhost(M_SYS_User.table, smBob);
		taking.copy(deleting.getDeletedEntities().iterator().next());
		DBag deletions = new DBag();
		new Encoder().decodeDBag(deletions, new Encoder().encodeDBag(taking, true));
		assertEquals(smBob, deletions.getDeletedEntities().iterator().next().getId());

		// A selection sends a user with its sessions.
		bag.load(smConnection, new Sql.Query(M_SYS_Session.selector, null));
		// The selection names a user with the sessions and notifications linking to it, starting
		// from ann, so her session goes and bob does not.
		DBagSelection selection = new DBagSelection(new DBagSelection.DBagSelectionItem(
				MetaEntityDefinition.parse("zdeksystem.SYS_User [SYS_Session.User_Id, SYS_Notification.SenderUser_Id]"), bag.getEntity(M_SYS_User.table, smAnn)));
		DBag selected = new DBag();
		new Encoder().decodeDBag(selected, new Encoder().encodeDBag(bag, false, selection));
		assertEquals("t1", new E_SYS_Session(selected, smAnnSession).Token().get());
		assertNull(selected.tryGetEntity(M_SYS_User.table, smBob));
	}

	@Test
	void synchronisationBetweenTwoBags() throws Exception {
		// Eve is inserted here so the test can delete her.
		long eve = smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "eve"));
		DBag master = loadUsers();
		DBag replica = new DBag();
		// The synchronizer is built before the changes below, and the replica starts from a full
		// copy of the master.
		Synchronizer synchronizer = new Synchronizer(master);
		SynchronizationUpdater updater = new SynchronizationUpdater(replica);
		new Encoder().decodeDBag(replica, new Encoder().encodeDBag(master, false));

		new E_SYS_User(master, smBob).UserPassword().set("synced");
		new E_SYS_User(master, eve).getEntity().delete(false);
		updater.handleSynchronizationData(synchronizer.getSynchronizationData());
		assertEquals("synced", new E_SYS_User(replica, smBob).UserPassword().get());
		assertNull(replica.tryGetEntity(M_SYS_User.table, eve));
		assertTrue(replica.getDeletedEntities().iterator().hasNext());

		// Once saved, the deletion is forgotten on both sides.
		master.save(smConnection);
		updater.handleSynchronizationData(synchronizer.getSynchronizationData());
		assertFalse(replica.getDeletedEntities().iterator().hasNext());
		synchronizer.stop();
	}

	/**
	 * A tree rooted at the bag's sessions that follows each session's User_Id link to its user.
	 */
	static EntitySet.EntityTree sessionsWithUsers(DBag bag) throws Exception {
		EntitySet.EntityTreeDefinedByLinks.Definition definition = new EntitySet.EntityTreeDefinedByLinks.Definition(
				new EntitySet.EntitySetDefinedByTypes(M_SYS_Session.table));
		definition.setTraversalLinks(M_SYS_Session.col_User_Id);
		return new EntitySet.EntityTreeDefinedByLinks(definition, bag, EntitySet.DBagGraph.buildFrom(bag));
	}

	@Test
	void jsonRoundTripWithLinkedGhosts() throws Exception {
		DBag bag = new DBag();
		bag.load(smConnection, new Sql.Query(M_SYS_Session.selector, Sql.eq(M_SYS_Session.col_Session_Id, smAnnSession)));
		// Only ann's session is loaded, so one JSON node results; reading it back rebuilds the
		// session with its user id.
		List<JsonNode> json = DBagToJson.toJson(bag, sessionsWithUsers(bag));
		assertEquals(1, json.size(), json.toString());

		DBag target = new DBag();
		DBagToJson.fromJson((ObjectNode) json.get(0), target, sessionsWithUsers(target));
		E_SYS_Session session = new E_SYS_Session(target, smAnnSession);
		assertEquals("t1", session.Token().get());
		assertEquals(smAnn, session.User_Id().get());
	}

	@Test
	void treeWithoutBaselineTakesDeletedEntitiesAsRoots() throws Exception {
		DBag bag = loadUsers();
		Entity bob = bag.getEntity(M_SYS_User.table, smBob);
		bob.delete(false);
		// Without a baseline graph, the deleted bob is a root of the tree, and apply passes him to
		// the consumer exactly once.
		EntitySet.EntityTreeDefinedByLinks tree = new EntitySet.EntityTreeDefinedByLinks(
				new EntitySet.EntityTreeDefinedByLinks.Definition(new EntitySet.EntitySetDefinedByTypes(M_SYS_User.table)), bag, null);
		assertTrue(tree.isRoot(bob));
		List<Entity> applied = new ArrayList<>();
		tree.apply(bag, true, applied::add);
		assertEquals(1, applied.stream().filter(e -> e == bob).count());
	}

	@Test
	void treeWithBaselineFollowsItsLinks() throws Exception {
		DBag bag = loadUsers();
		bag.load(smConnection, new Sql.Query(M_SYS_Session.selector, null));
		Entity bob = bag.getEntity(M_SYS_User.table, smBob);
		Entity ann = bag.getEntity(M_SYS_User.table, smAnn);
		Entity session = bag.getEntity(M_SYS_Session.table, smAnnSession);
		// Ann is accepted as a child of her session through User_Id.
		assertNotNull(sessionsWithUsers(bag).acceptsChild(session, ann, M_SYS_Session.col_User_Id, false, 1));

		Entity withoutUser = bag.createEntity(M_SYS_Session.table);
		withoutUser.setLink(M_SYS_Session.col_User_Id.getIndex(), null);
		// The graph is built before the session and ann are deleted; the tree starts from bob and
		// the session without a user, following User_Id both ways.
		EntitySet.DBagGraph initial = EntitySet.DBagGraph.buildFrom(bag);
		session.delete(false);
		ann.delete(false);
		EntitySet.EntityTreeDefinedByLinks.Definition definition = new EntitySet.EntityTreeDefinedByLinks.Definition(
				new EntitySet.EntitySetDefinedByList(bob, withoutUser));
		definition.setTraversalLinks(M_SYS_Session.col_User_Id);
		definition.setTraversalBackLinks(M_SYS_Session.col_User_Id);
		EntitySet.EntityTreeDefinedByLinks tree = new EntitySet.EntityTreeDefinedByLinks(definition, bag, initial);
		// The deleted session and its deleted user lead only to each other.
		assertTrue(tree.contains(withoutUser));
		assertFalse(tree.contains(session));
	}

	@Test
	void jsonFromAJoinTree() throws Exception {
		DBag bag = loadUsers();
		bag.load(smConnection, new Sql.Query(M_SYS_Session.selector, null));
		// Users left-outer-joined with their sessions; ann's node holds her session's token.
		JoinTree.Definition definition = new JoinTree.Definition().root(M_SYS_User.table)
				.join(Sql.JoinType.LEFT_OUTER_JOIN, null, M_SYS_Session.col_User_Id, null, null);
		List<JsonNode> json = DBagToJson.toJson(bag, new JoinTree(definition, bag, null));
		JsonNode ann = json.stream().filter(n -> n.get("_id").asLong() == smAnn).findFirst().get();
		assertTrue(ann.toString().contains("\"Token\":\"t1\""), ann.toString());
	}

	@Test
	void jsonReadsSmallNumbersAndMoney() throws Exception {
		// A model built from text with one table: an id, a MONEY Price and an INT Stock, written
		// below as attributes 1 and 2.
		Model shop = new ModelLoader().loadModelFromString("package gallenex.model.definition;\n"
				+ "public class jsonshop extends MODEL {\n static final String version = \"1\";\n"
				+ " public static class Item extends TABLE { AUTO_PK Item_Id; MONEY Price; INT Stock; }\n}\n", false);
		Model.Table item = shop.getTable("Item");
		DBag bag = new DBag();
		Entity entity = bag.createEntity(item, 5);
		entity.setMoneyAttribute(1, ZMoney.fromDouble(12.5));
		entity.setLongAttribute(2, 3L);
		EntitySet.EntityTreeDefinedByLinks.Definition definition = new EntitySet.EntityTreeDefinedByLinks.Definition(
				new EntitySet.EntitySetDefinedByTypes(item));
		List<JsonNode> json = DBagToJson.toJson(bag, new EntitySet.EntityTreeDefinedByLinks(definition, bag, null));

		DBag target = new DBag();
		DBagToJson.fromJson((ObjectNode) json.get(0), target, new EntitySet.EntityTreeDefinedByLinks(definition, target, null));
		Entity copy = target.getEntity(item, 5);
		// 12.5 stored as money gives 1250 from toLong after the JSON round trip.
		assertEquals(1250, copy.getMoneyAttribute(1).toLong());
		assertEquals(3, copy.getLongAttribute(2));
	}

	@Test
	void indexesFollowChanges() throws Exception {
		DBag bag = loadUsers();
		// An automatic index by user name follows the rename: the old name finds nothing, the new
		// one finds ann.
		EntityIndexer byName = new EntityIndexer(bag, M_SYS_User.table, M_SYS_User.col_UserName, EntityIndexer.IndexType.AUTOMATIC);
		assertEquals(smAnn, byName.getFirst("ann").getId());
		new E_SYS_User(bag, smAnn).UserName().set("anne");
		assertNull(byName.getFirst("ann"));
		assertEquals(smAnn, byName.getFirst("anne").getId());

		bag.load(smConnection, new Sql.Query(M_SYS_Session.selector, null));
		// Ann's sessions, reached through User_Id back links and indexed by token.
		BackLinkIndexer sessions = new BackLinkIndexer(bag.getEntity(M_SYS_User.table, smAnn), M_SYS_Session.col_User_Id,
				M_SYS_Session.col_Token, EntityIndexer.IndexType.AUTOMATIC);
		assertEquals(smAnnSession, sessions.iterator().next().getId());
	}

	@Test
	void conceptualModelsFromFiles() throws Exception {
		// The people model comes from people.cm, named in the settings of start; its Person table
		// has 3 columns.
		assertNotNull(ConceptualModel.getModel("people"));
		assertEquals(3, ConceptualModel.getModel("people").getTable("Person").getColumnCount());
	}
}
