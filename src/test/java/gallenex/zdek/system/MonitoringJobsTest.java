/*
 * Tests the system monitor with both the database and the log outputs and with configured limits:
 * error above 100, warning above 50, warning below 10 and error below 0. start creates a temporary
 * log file, starts the database, connects, and initializes SystemMonitor with a Recorder. The
 * Recorder appends "level variable type" to smMessages and then passes each message on to
 * DBLogger. New variables join MonitoredVariable's shared list, where variable finds them by name;
 * count and log read the database rows and the log files back. The monitor, its variables and
 * smMessages are static, so anything one test creates remains visible to the others.
 */
package gallenex.zdek.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gallenex.model.zdeksystem.MonitoringMessageLevel;
import gallenex.test.TestDatabase;
import gallenex.zdek.ZDate;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Selector;

/**
 * Monitored values with their limits, their dump to the database and the log, the GC checker
 * and the scheduler.
 */
class MonitoringJobsTest {

	/**
	 * The file sits in a new temporary directory, and log() reads every file in that directory,
	 * not only this one.
	 */
	static Path smLog;
	static LogicalConnection smConnection;
	/**
	 * Filled in arrival order and compared as a whole list.
	 */
	static List<String> smMessages = new ArrayList<>();

	/** Keeps what the monitor hands on, then passes it to the database logger. */
	static class Recorder extends DBLogger {
		Recorder() throws Exception {
			// The lambda reads smConnection only when it is called; start assigns it before
			// creating the Recorder.
			super("tests", "node1", () -> smConnection);
		}

		@Override
		public void message(String message, MonitoringMessageLevel level, gallenex.model.zdeksystem.MonitoringMessageType type,
				String variable, String unit, double value, String context) {
			// Gives entries such as "WARNING limited TOO_HIGH".
			smMessages.add(level + " " + variable + " " + type);
			super.message(message, level, type, variable, unit, value, context);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		smLog = Files.createTempDirectory("monitoring").resolve("monitoring.log");
		// Backslashes become forward slashes so that a Windows path survives inside the setting
		// string.
		TestDatabase.start("zdek_monitor_outputs=db;log", "zlogger_log_file=" + smLog.toString().replace('\\', '/'), "zlogger_log_level=6",
				"zdek_monitor_limited_max_for_error=100", "zdek_monitor_limited_max_for_warning=50",
				"zdek_monitor_low_min_for_warning=10", "zdek_monitor_low_min_for_error=0");
		smConnection = TestDatabase.connect(new TestDatabase.Session());
		SystemMonitor.initialize(new Recorder());
	}

	/**
	 * Counts rows by iterating the selector; try-with-resources closes it even when the query
	 * fails.
	 */
	static int count(String select) throws Exception {
		try (Selector selector = smConnection.select(select)) {
			int n = 0;
			for (Object[] row : selector)
				n++;
			return n;
		}
	}

	static String log() throws Exception {
		StringBuilder text = new StringBuilder();
		// The listing stream is closed by try-with-resources.
		try (var files = Files.list(smLog.getParent())) {
			for (Path file : (Iterable<Path>) files::iterator)
				text.append(Files.readString(file));
		}
		return text.toString();
	}

	@Test
	void limitsRaiseWarningsAndErrorsAndUnusualValuesInfo() throws Exception {
		MonitoredIntegerVariable limited = new MonitoredIntegerVariable("limited", "items");
		// 20 stays inside the limits; 60 passes 50 and gives a warning; 120 passes 100 and gives
		// an error. Next, 5 on "low" is under 10 and gives a warning, while -5 on "lower" gives no
		// message at all according to the expected list.
		limited.setValue(20, "fine");
		limited.setValue(60, "high");
		limited.setValue(120, "too high");
		new MonitoredIntegerVariable("low", "items").setValue(5, "low");
		new MonitoredIntegerVariable("lower", "items").setValue(-5, "no limits");
		MonitoredIntegerVariable usual = new MonitoredIntegerVariable("usual", "ms");
		// Twelve samples alternating 10 and 11 set what is usual. The sampled 500 then yields only
		// INFO usual TOO_HIGH.
		for (int i = 0; i < 12; i++) {
			usual.setValue(10 + i % 2, "usual");
			usual.sample();
		}
		usual.setValue(500, "unusual");
		usual.sample();
		assertEquals(List.of("WARNING limited TOO_HIGH", "ERROR limited TOO_HIGH", "WARNING low TOO_LOW", "INFO usual TOO_HIGH"), smMessages);
	}

	@Test
	void otherMonitoredValues() throws Exception {
		MonitoredCounter counter = new MonitoredCounter("counter");
		counter.increment();
		counter.increment();
		counter.decrement();
		assertEquals(1, counter.getValue());
		MonitoredDuration duration = new MonitoredDuration("duration", ZTimeUnit.MILLISECONDS);
		// start returns a timestamp; ending with that value minus 30 makes the measured duration
		// at least 30 without sleeping.
		duration.end(duration.start("work") - 30, "work");
		assertTrue(duration.getValue() >= 30);
		// Built with 60 as its delay, so two immediate occurrences leave its value at 0.
		MonitoredFrequency frequency = new MonitoredFrequency("frequency", 60);
		frequency.declareOccurrence();
		frequency.declareOccurrence();
		// No frequency is computed before its delay has passed.
		frequency.fetchAndSetValue();
		assertEquals(0, frequency.getValue());
		MonitoredConcurrentEvent event = new MonitoredConcurrentEvent("event", TimeUnit.MILLISECONDS, 60);
		event.start("call");
		// Three starts and one end leave two events open, and the ended one measured at least 20.
		event.end(event.start("call") - 20, "call");
		event.start("call");
		assertEquals(2, variable("event.nConcurrent").getValue());
		assertTrue(variable("event.duration").getValue() >= 20);
		// The bandwidth creates the variables bandwidthPacketSize, which holds the last packet
		// size (50), and bandwidthRate, a frequency.
		MonitoredBandwidth bandwidth = new MonitoredBandwidth("bandwidth", 1, "bytes");
		bandwidth.declarePacket(100, "packet");
		bandwidth.declarePacket(50, "packet");
		assertEquals(50, variable("bandwidthPacketSize").getValue());
		Thread.sleep(1100);
		((MonitoredFrequency) variable("bandwidthRate")).fetchAndSetValue();
		// 150 units were declared over a little more than one second, so the accepted range 50 to
		// 149 leaves room for timing.
		int rate = variable("bandwidthRate").getValue();
		assertTrue(rate >= 50 && rate < 150, "rate " + rate);
	}

	/**
	 * Linear search of the shared list by mName; returns null when no variable has that name.
	 */
	static MonitoredIntegerVariable variable(String name) {
		for (MonitoredVariable v : MonitoredVariable.getAllVariables())
			if (v.mName.equals(name))
				return (MonitoredIntegerVariable) v;
		return null;
	}

	@Test
	void sampleAndDumpToDatabaseAndLog() throws Exception {
		MonitoredIntegerVariable dumped = new MonitoredIntegerVariable("dumped", "items");
		dumped.setValue(7, "dump");
		SystemMonitor.sample();
		SystemMonitor.message("a note", MonitoringMessageLevel.INFO, gallenex.model.zdeksystem.MonitoringMessageType.UNSPECIFIED, "dumped", "items", 7, "ctx");
		SystemMonitor.dump();
		assertTrue(count("SELECT zdeksystem.SYS_MonitoringValue.VariableName FROM zdeksystem.SYS_MonitoringValue WHERE zdeksystem.SYS_MonitoringValue.VariableName = 'dumped';") >= 1);
		// Exactly one message row may carry this text.
		assertTrue(count("SELECT zdeksystem.SYS_MonitoringMessage.Message FROM zdeksystem.SYS_MonitoringMessage WHERE zdeksystem.SYS_MonitoringMessage.Message = 'a note';") == 1);
		String log = log();
		assertTrue(log.contains("DUMP SYSTEM STATE") && log.contains("dumped"), log);
		assertTrue(log.contains("a note"), log);
		// The dump header tells when the values were last reset.
		Thread.sleep(1100);
		String before = ZDate.now().toComparableString();
		SystemMonitor.reset();
		String after = ZDate.now().toComparableString();
		SystemMonitor.dump();
		log = log();
		// Adding 6 skips "SINCE " and lands on the time, which has the same length as before.
		int at = log.lastIndexOf("SINCE ") + 6;
		String since = log.substring(at, at + before.length());
		assertTrue(since.compareTo(before) >= 0 && since.compareTo(after) <= 0, since + " " + before);
	}

	@Test
	void dumpInBatches() throws Exception {
		// Using <= creates MAX_ITEMS_IN_TRANSACTION + 1 variables, one more than a batch holds.
		for (int i = 0; i <= SystemMonitor.MAX_ITEMS_IN_TRANSACTION; i++)
			new MonitoredIntegerVariable("zbatch" + i, "items").setValue(i, "batch");
		SystemMonitor.sample();
		LinkedList<MonitoredVariable> rest = SystemMonitor.dumpFirstBatch();
		// The first batch writes MAX_ITEMS_IN_TRANSACTION variables and returns the rest of the
		// shared list, including variables made by other tests.
		assertEquals(((List<MonitoredVariable>) MonitoredVariable.getAllVariables()).size() - SystemMonitor.MAX_ITEMS_IN_TRANSACTION, rest.size());
		assertNull(SystemMonitor.dumpNextBatch(rest));
		// All zbatch rows, from both batches, are found, so dumpNextBatch wrote the remainder
		// before it returned null.
		assertEquals(SystemMonitor.MAX_ITEMS_IN_TRANSACTION + 1, count("SELECT zdeksystem.SYS_MonitoringValue.VariableName FROM zdeksystem.SYS_MonitoringValue WHERE zdeksystem.SYS_MonitoringValue.VariableName LIKE 'zbatch%';"));
	}

	@Test
	void gcCheckerAndScheduler() throws Exception {
		// Up to 50 rounds of System.gc, 100 ms apart (about 5 s), until the checker reports a
		// collection after the uptime taken before.
		GcChecker.initialize();
		long before = ManagementFactory.getRuntimeMXBean().getUptime();
		boolean seen = false;
		for (int i = 0; i < 50 && !seen; i++) {
			System.gc();
			Thread.sleep(100);
			seen = GcChecker.suspectGcOccurrenceSince(before);
		}
		assertTrue(seen);
		GcChecker.stop();

		// Each task is scheduled 10 ms ahead and awaited for at most 5 seconds.
		assertEquals("ran", ZScheduler.getDefault().schedule(() -> "ran", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
		assertEquals("doc", ZScheduler.getDocGenPool().schedule(() -> "doc", 10, TimeUnit.MILLISECONDS).get(5, TimeUnit.SECONDS));
	}
}
