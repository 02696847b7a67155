package gallenex.zdek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start of the framework, each test in a JVM of its own (see the pom).
 */
class ZDekStartTest {

	public static int smTerminated = 0;

	/** A plugin named by zdek_plugins. */
	public static class Plugin {
		public static void terminate() {
			smTerminated++;
		}
	}

	@Test
	void startReadsDefaultsAndOverrideWritesLogAndTerminatesPlugins(@TempDir Path dir) throws Exception {
		Path logDir = dir.resolve("logs");
		Files.writeString(dir.resolve("defaultdemo.properties"),
				"zlogger_log_file=" + logDir.resolve("demo.log").toString().replace('\\', '/') + "\n"
				+ "zlogger_log_level=6\nzdek_is_debug=no\nzdek_plugins=" + Plugin.class.getName() + "\ndemo_colour=blue\n");
		Files.writeString(dir.resolve("site.properties"), "zdek_is_debug=yes\ndemo_colour=red\n");
		Files.createDirectories(logDir);

		ZDek.startProgram("demo", dir.toString(), "site");
		ZDek.loadPlugins();

		assertTrue(ZDek.isInDebug());
		assertEquals("red", ZProperty.getStringProperty("demo_colour"));
		ZDek.smLogger.warning("test", "written to the log %d", 42);
		ZDek.terminate();

		assertEquals(1, smTerminated);
		File[] logs = logDir.toFile().listFiles();
		assertEquals(1, logs.length);
		assertTrue(Files.readString(logs[0].toPath()).contains("written to the log 42"));
	}

	@Test
	void startWithoutDefaultPropertiesFails(@TempDir Path dir) {
		ZException e = assertThrows(ZException.class, () -> ZDek.startProgram("missing", dir.toString(), null));
		assertTrue(e.getMessage().contains("defaultmissing.properties"));
	}
}
