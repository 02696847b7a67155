/*
 * Tests the script language against a test database whose scripts are read from
 * test-classes/scripts. start inserts one user with one session on a shared connection, and the
 * entity tests read them back by the stored id. Each evaluation builds a new Interpretor over a
 * stack of contexts: the shared root context from ScriptManager at the bottom and a fresh context
 * on top. Loaded scripts stay reachable through the root, while each call's own variables and
 * parsed functions stay in its own top context. run parses a declaration into that top context and
 * then calls it by name, so the declaration must define f.
 */
package gallenex.zdek.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gallenex.model.zdeksystem.M_SYS_Session;
import gallenex.model.zdeksystem.M_SYS_User;
import gallenex.test.TestDatabase;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;
import gallenex.zdek.parser.SyntaxException;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Sql;

/**
 * The script language: loading, evaluating, running, and reaching Java and entities.
 */
class ScriptJobsTest {

	/**
	 * Opened once in start and shared by every test, since BeforeAll runs once per class.
	 */
	static LogicalConnection smConnection;
	/**
	 * Id returned by the insert of "zoe"; entity paths embed it, as in
	 * zdeksystem.SYS_User[<id>].UserName.
	 */
	static long smUser;

	@BeforeAll
	static void start() throws Exception {
		// The tests run in target/ (see the pom).
		TestDatabase.start("zscript_directory=test-classes/scripts");
		smConnection = TestDatabase.connect(new TestDatabase.Session());
		// Four failed logins are stored so the facade test can read that exact count back.
		smUser = smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "zoe", M_SYS_User.col_NumberOfFailedLogins, 4));
		// The single session with token "s1" points at the user through User_Id, so the back link
		// from the user holds exactly one item.
		smConnection.insert(Sql.buildInsert(M_SYS_Session.table, M_SYS_Session.col_User_Id, smUser, M_SYS_Session.col_Token, "s1"));
	}

	/**
	 * The root context goes in first and a new BasicContext above it, so every interpretor sees
	 * the loaded scripts but gets its own top context.
	 */
	static Interpretor interpretor() {
		ScriptContext.Manager manager = new ScriptContext.Manager();
		manager.pushContext(ScriptManager.getRootContext());
		manager.pushContext(new ScriptContext.BasicContext());
		return new Interpretor(manager);
	}

	/**
	 * Uses "test" as the input name, which errorsGiveTheirPosition expects back from getInputName.
	 */
	static ScriptData value(String expression) throws Exception {
		return interpretor().computeValue("test", expression);
	}

	@Test
	void loadScriptsThatImportEachOtherAndReload() throws Exception {
		// After this load, Tools.twice, Tools.total, greet and partnerOf all resolve from a fresh
		// interpretor, which shows they are kept in the shared root context.
		ScriptManager.loadScript("demo.Tools");
		assertEquals(10, value("Tools.twice(5)").getValueLong());
		assertEquals(5, value("Tools.total").getValueLong());
		assertEquals("Hello ann", value("greet(\"ann\")").getValueString());
		assertEquals("bob's partner", value("partnerOf(\"bob\")").getValueString());

		// Clearing and loading the same script again must still leave greet working, so a reload
		// does not depend on what was loaded before.
		ScriptManager.clearLoadedScripts();
		ScriptManager.loadScript("demo.Tools");
		assertEquals("Hello cy", value("greet(\"cy\")").getValueString());
		// executeFunction calls greet by name with an argument array, without parsing any
		// expression text.
		assertEquals("Hello dee", interpretor().executeFunction("greet", new ScriptData[] { new ScriptData("dee") }).getValueString());
	}

	/** Parses the declaration of f, then calls it with executeFunction. */
	static ScriptData run(String function) throws Exception {
		Interpretor interpretor = interpretor();
		// Parsing into the interpretor's own execution context is what lets executeFunction find f
		// afterwards.
		new ScriptParser(interpretor.getExecutionContext()).parseScript("function", function);
		return interpretor.executeFunction("f", new ScriptData[0]);
	}

	@Test
	void evaluateAndExecute() throws Exception {
		// The loop takes sum through 1, 2 and 3, then stops when 3 < 3 fails, so 3 is returned.
		assertEquals(3, run("function f() = int { int sum = 0; while (sum < 3) { sum = sum + 1; } return sum; }").getValueLong());
		assertEquals("ab", run("function f() = String { String s = \"a\"; if (s == \"a\") { s = s + \"b\"; } else { s = \"x\"; } return s; }").getValueString());
		assertEquals(3, value("1+2").getValueLong());
		assertEquals(2, value("3-1").getValueLong());
		assertEquals(-4, value("-2 * 2").getValueLong());
		// Multiplication binds first: 2 * 3 = 6, plus 1 gives 7.
		assertEquals(7, value("1 + 2 * 3").getValueLong());
		// The cast makes the division floating point: 7 / 2.0 = 3.5, where integer division would
		// give 3.
		assertEquals(3.5, value("7 / (DOUBLE) 2").getValueDouble());
		assertEquals(5.0, value("5 AS DOUBLE").getValueDouble());
		assertTrue(value("true != false").getValueBoolean());
		assertTrue(value("\"a\" != \"b\"").getValueBoolean());
		assertTrue(value("!IsNull(\"x\")").getValueBoolean());

		// FormatDate leaves the date it is given as it was.
		ScriptContext.BasicContext dates = new ScriptContext.BasicContext();
		dates.initializeVariable("due", new ScriptData(ScriptType.DATE, ZDate.getFormatter().parse("05/03/2024 12:30")));
		dates.initializeVariable("feb", new ScriptData(ScriptType.DATE, ZDate.getFormatter().parse("01/02/2024 00:00")));
		// A separate stack puts the dates context on top so that due and feb can be read as
		// variables.
		ScriptContext.Manager manager = new ScriptContext.Manager();
		manager.pushContext(ScriptManager.getRootContext());
		manager.pushContext(dates);
		// due > feb is true and String renders it as "yes". Format 1 then gives "2024" and format
		// 3 gives the date as it was parsed; calling format 3 after format 1 proves the first call
		// left due unchanged.
		assertEquals("2024 yes 05/03/2024", new Interpretor(manager).computeValue("dates",
				"FormatDate(due,1) + \" \" + String(due > feb) + \" \" + FormatDate(due,3)").getValueString());
	}

	@Test
	void builtInClasses() throws Exception {
		// A newly created table has size 0.
		assertEquals(0, value("ExpendableObjectTable.create().getSize()").getValueLong());
		// Two items counted in two separate loops give 2 + 2 = 4, so the table can be iterated
		// again. contains("y") is true, which makes f return n rather than 0.
		assertEquals(4, run("function f() = int { ExpendableObjectTable t = ExpendableObjectTable.create(); t.add(\"x\"); t.add(\"y\");"
				+ " int n = 0; for (Object o : t) { n = n + 1; } for (Object o : t) { n = n + 1; }"
				+ " if (t.contains(\"y\")) { return n; } return 0; }").getValueLong());
	}

	@Test
	void entitiesInScripts() throws Exception {
		ScriptContext.Manager manager = new ScriptContext.Manager();
		manager.pushContext(ScriptManager.getRootContext());
		// A context holding a bag on the shared connection lets paths like zdeksystem.SYS_User[id]
		// load rows from the database.
		manager.pushContext(new ScriptContextWithDBag(smConnection));
		Interpretor interpretor = new Interpretor(manager);
		assertEquals("zoe", interpretor.computeValue("entity", "zdeksystem.SYS_User[" + smUser + "].UserName").getValueString());
		// S_SYS_User.create wraps the loaded user; its getter returns the 4 stored in start.
		assertEquals(4, interpretor.computeValue("facade", "S_SYS_User.create(zdeksystem.SYS_User[" + smUser + "]).getNumberOfFailedLogins()").getValueLong());
		// The ".." step follows the back link to the sessions whose User_Id points at the user. AS
		// ExpendableObjectTable turns the result into a table whose value is a Vector, of size 1
		// here.
		ScriptData sessions = interpretor.computeValue("backlink", "(zdeksystem.SYS_User[" + smUser + "]..SYS_Session@User_Id AS ExpendableObjectTable)");
		Object session = interpretor.computeValue("item", "(zdeksystem.SYS_User[" + smUser + "]..SYS_Session@User_Id AS ExpendableObjectTable).getAt(0)").getValue();
		// The token is read by the column index taken from M_SYS_Session.col_Token.
		assertEquals("s1", ((gallenex.zdek.dbag.Entity) session).getStringAttribute(M_SYS_Session.col_Token.getIndex()));
		assertEquals(1, ((java.util.Vector<?>) sessions.getValue()).size());

		// Through a link that is not set: nothing with '?', an error without.
		ScriptContextWithDBag memory = new ScriptContextWithDBag();
		// This bag has no connection; session 42 exists only in memory and its User_Id is never
		// set.
		memory.getDBag().createEntity(M_SYS_Session.table, 42);
		ScriptContext.Manager inMemory = new ScriptContext.Manager();
		inMemory.pushContext(ScriptManager.getRootContext());
		inMemory.pushContext(memory);
		// With a leading '?' the path yields null when a link on the way is unset.
		assertNull(new Interpretor(inMemory).computeValue("unset", "?zdeksystem.SYS_Session[42].User_Id.UserName").getValue());
		ZException e = assertThrows(ZException.class, () -> new Interpretor(inMemory).computeValue("unset", "zdeksystem.SYS_Session[42].User_Id.UserName"));
		assertEquals("No entity to read the attribute from: the entity is not set", e.getMessage());
		// Assigning through the unset link inside an executed block fails with the write-side
		// message.
		e = assertThrows(ZException.class, () -> new Interpretor(inMemory).execute("unset", "{ Entity u = zdeksystem.SYS_Session[42].User_Id; u.UserName = \"x\"; }"));
		assertEquals("No entity to write the attribute to: the entity is not set", e.getMessage());
	}

	@Test
	void errorsGiveTheirPosition() {
		SyntaxException e = assertThrows(SyntaxException.class, () -> value("1 +\n  2 +*2"));
		// The reader stands on line 2 just after the unexpected '*' (columns count from 1).
		assertEquals("test", e.getInputName());
		assertEquals(2, e.getLine());
		assertEquals(7, e.getIndexInLine());
	}
}
