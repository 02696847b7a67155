/*
 * Starts the test database with only the log output and a DBLogger whose connection supplier is
 * null. It then sets a variable, samples it, sends a warning and dumps. The test passes when the
 * log directory's files contain both the message and an "alone:" line, with nothing needing a
 * connection along the way.
 */
package gallenex.zdek.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import gallenex.model.zdeksystem.MonitoringMessageLevel;
import gallenex.model.zdeksystem.MonitoringMessageType;
import gallenex.test.TestDatabase;

/**
 * With the "log" output alone, nothing needs a database.
 */
class MonitoringLogOutputTest {

	@Test
	void logOutputAloneNeedsNoDatabase() throws Exception {
		Path log = Files.createTempDirectory("monitoring").resolve("alone.log");
		TestDatabase.start("zdek_monitor_outputs=log", "zlogger_log_file=" + log.toString().replace('\\', '/'), "zlogger_log_level=6");
		SystemMonitor.initialize(new DBLogger("tests", "node1", null));
		new MonitoredIntegerVariable("alone", "items").setValue(3, "ctx");
		SystemMonitor.sample();
		SystemMonitor.message("only logged", MonitoringMessageLevel.WARNING, MonitoringMessageType.UNSPECIFIED, "alone", "items", 3, "ctx");
		SystemMonitor.dump();
		StringBuilder text = new StringBuilder();
		// Every file in the temporary directory is read, so output split across files still
		// counts.
		for (Path file : (Iterable<Path>) Files.list(log.getParent())::iterator)
			text.append(Files.readString(file));
		assertTrue(text.toString().contains("only logged") && text.toString().contains("alone:"), text.toString());
	}
}
