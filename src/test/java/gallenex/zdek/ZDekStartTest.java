/*
 * Tests the start of the framework in a fixed order. Order 0 checks that a start without a
 * defaults file fails. Order 1 does a full start with site overrides, a log file, a plugin and
 * termination. JUnit runs the servlet test, which has no order, after the ordered ones.
 * smTerminated counts the calls to Plugin.terminate.
 */
package gallenex.zdek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the framework. A program starts once per JVM, so the start that fails comes first
 * and the start with a log file next.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ZDekStartTest {

	public static int smTerminated = 0;

	/** A plugin named by zdek_plugins. */
	public static class Plugin {
		public static void terminate() {
			smTerminated++;
		}
	}

	@Test
	@Order(1)
	void startReadsDefaultsAndOverrideWritesLogAndTerminatesPlugins(@TempDir Path dir) throws Exception {
		Path logDir = dir.resolve("logs");
		// The log path uses forward slashes because the properties format reads a backslash as an
		// escape.
		Files.writeString(dir.resolve("defaultdemo.properties"),
				"zlogger_log_file=" + logDir.resolve("demo.log").toString().replace('\\', '/') + "\n"
				+ "zlogger_log_level=6\nzdek_is_debug=no\nzdek_plugins=" + Plugin.class.getName() + "\ndemo_colour=blue\n");
		// The third argument to startProgram, "site", makes this file override the defaults.
		Files.writeString(dir.resolve("site.properties"), "zdek_is_debug=yes\ndemo_colour=red\n");
		// The log folder is created before the start.
		Files.createDirectories(logDir);

		ZDek.startProgram("demo", dir.toString(), "site");
		// Loads the class named by zdek_plugins; terminate later calls its static terminate once.
		ZDek.loadPlugins();

		assertTrue(ZDek.isInDebug());
		assertEquals("red", ZProperty.getStringProperty("demo_colour"));
		// Level 6 keeps this warning and the traced call, but drops the fineDebug line below.
		ZDek.smLogger.warning("test", "written to the log %d", 42);
		ZDek.smLogger.fineDebug("test", "below the configured level");
		// Returns the work's result, 7, and logs the formatted message.
		int traced = FunctionLogger.log(java.util.logging.Level.INFO, FunctionContext.Layer.API, FunctionContext.TimeScale.SECOND,
				new FunctionLogger.RunnableWithReturn<Integer>() {
					@Override
					public Integer run() {
						return 7;
					}
				}, "traced call %d", 1);
		assertEquals(7, traced);
		ZDek.terminate();

		assertEquals(1, smTerminated);
		File[] logs = logDir.toFile().listFiles();
		assertEquals(1, logs.length);
		String log = Files.readString(logs[0].toPath());
		assertTrue(log.contains("written to the log 42"), log);
		assertTrue(log.contains("traced call 1"), log);
		assertTrue(!log.contains("below the configured level"), log);
	}

	@Test
	void servletStartReadsStreams() throws Exception {
		// The first stream holds the defaults and the second the overrides, so web_size 1 becomes
		// 2.
		ZDek.startServlet("web", new java.io.ByteArrayInputStream("web_colour=green\nweb_size=1".getBytes()),
				new java.io.ByteArrayInputStream("web_size=2".getBytes()));
		assertEquals("green", ZProperty.getStringProperty("web_colour"));
		assertEquals("2", ZProperty.getStringProperty("web_size"));
	}

	@Test
	@Order(0)
	void startWithoutDefaultPropertiesFails(@TempDir Path dir) {
		ZException e = assertThrows(ZException.class, () -> ZDek.startProgram("missing", dir.toString(), null));
		// The error names the missing file, "default" plus the program name plus ".properties".
		assertTrue(e.getMessage().contains("defaultmissing.properties"));
	}
}
