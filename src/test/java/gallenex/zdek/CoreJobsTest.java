/*
 * Tests core framework pieces after one start of program "core" from a temporary directory holding
 * only defaultcore.properties. The pieces covered are typed properties, log levels, log file
 * creation, number and date formatting, in-process locks, application context, field encoding,
 * notification dispatch and exception messages. All tests share the started framework and its
 * settings. failureInOtherThread runs work on a new thread, so a lock held by the test thread
 * counts as held by someone else.
 */
package gallenex.zdek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The core jobs that rest on the framework's start.
 */
class CoreJobsTest {

	@TempDir
	static Path smDir;

	@BeforeAll
	static void start() throws Exception {
		// "maybe" is not a valid boolean; core_port feeds the typed property test below.
		Files.writeString(smDir.resolve("defaultcore.properties"), "zdek_is_debug=maybe\ncore_port=81\n");
		ZDek.startProgram("core", smDir.toString(), null);
	}

	@Test
	void typedSettingsAndRefresh() throws Exception {
		// The "core" prefix makes mPort read core_port, giving 81; core_debug has no entry, so
		// mDebug takes its default true.
		class CoreProperties extends ZProperties {
			CoreProperties() {
				super("core");
			}
			IntProperty mPort = new IntProperty("port");
			BoolProperty mDebug = new BoolProperty("debug", true);
		}
		CoreProperties properties = new CoreProperties();
		assertEquals(81, properties.mPort.get());
		assertTrue(properties.mDebug.get());
		// A bad boolean is refused, and the start only warns about it.
		assertFalse(ZDek.isInDebug());
		// Reading the bad value directly throws instead.
		assertThrows(ZException.class, () -> ZDekProperties.smProperties.mIsInDebug.get(false));
		// Without zlogger_log_level, refreshing the levels keeps them.
		ZLogger.DomainLogger domain = new ZLogger.DomainLogger("core");
		domain.setLevel(ZLogger.DEBUG);
		ZLogger.refreshLogLevels();
		assertTrue(domain.isLoggable(ZLogger.DEBUG));
	}

	@Test
	void logFileWithoutFolder() throws Exception {
		// The tests run in target/ (see the pom).
		String name = "bare" + System.nanoTime() + ".log";
		// The name has no folder, so the file lands in the working directory.
		new ZLogFileHandler(name, 0, 2, false).close();
		// Matching by prefix keeps the test independent of anything the handler adds to the name;
		// exactly one such file must exist.
		List<Path> written = Files.list(Path.of("")).filter(p -> p.getFileName().toString().startsWith(name)).toList();
		assertEquals(1, written.size());
		Files.delete(written.get(0));
	}

	@Test
	void formatAndUserStrings() {
		// Fixed decimals with no digit grouping.
		assertEquals("12345678.90", ZDek.format("%.02f", 12345678.9));
		// Width 3 pads 7 with spaces, %04d zero-pads 42, %X gives upper-case hex ff for 255 and %%
		// is a literal percent sign.
		assertEquals("  7|0042|ff|50%", ZDek.format("%3d|%04d|%X|%d%%", 7, 42, 255, 50));
		// The amount is kept in hundredths: 1234567890 shows as 12345678.90.
		assertEquals("12345678.90", new ZMoney(1234567890).toUserString());
		// 999999.9 is shown as 1E6, while 123.45 is shown as given.
		assertEquals("1E6", ZDek.toUserString(999999.9));
		assertEquals("123.45", ZDek.toUserString(123.45));
		// Rounds to the nearest hundredth: 2.344 gives 234, 2.345 gives 235 and -2.344 gives -234.
		assertEquals(234, ZMoney.fromDouble(2.344).toLong());
		assertEquals(235, ZMoney.fromDouble(2.345).toLong());
		assertEquals(-234, ZMoney.fromDouble(-2.344).toLong());
	}

	@Test
	void datesParseAndFormat() throws Exception {
		// The precision comes from the fields the text holds; a date with hours and minutes gives
		// MINUTE.
		ZDate date = ZDate.getFormatter().parse("05/03/2024 14:30");
		assertEquals(ZDate.Precision.MINUTE, date.getPrecision());
		assertEquals("05/03/2024 14:30", ZDate.getFormatter().toString(date));
		assertTrue(date.equals(ZDate.fromComparableString(date.toComparableString())));
		ZDate.DefaultFormatter formatter = new ZDate.DefaultFormatter();
		formatter.setPattern(ZDate.Precision.DAY, "dd/MM/y.");
		// Text left after the pattern's closing "." is refused with the ZDate.33 message.
		ZException e = assertThrows(ZException.class, () -> formatter.parse("05/03/2024.x"));
		assertEquals(Messages.getString("ZDate.33"), e.getMessage());
		assertThrows(ZException.class, () -> ZDate.getFormatter().parse("05/03/2024 14:30 AMX"));
		// The 1-12 hour with am/pm: 12 is the first hour of its half of the day.
		formatter.setPattern(ZDate.Precision.MINUTE, "dd.MM.y hh:mm a");
		// 10:30 PM gives 22:30, 12:10 PM stays 12:10 and 12:10 am becomes 00:10.
		assertEquals("20240305 22:30", formatter.parse("05.03.2024 10:30 PM").toComparableString());
		assertEquals("20240305 12:10", formatter.parse("05.03.2024 12:10 PM").toComparableString());
		assertEquals("20240305 00:10", formatter.parse("05.03.2024 12:10 am").toComparableString());
	}

	@Test
	void locksAndContext() throws Exception {
		// A lock held by another thread is given up after the time of its scale.
		ZLock lock = new ZLock("core", FunctionContext.TimeScale.MILLISECOND);
		// The same thread takes the lock twice without blocking, while another thread fails with
		// LockException.
		try (ZLocker l = new ZLocker(lock); ZLocker again = new ZLocker(lock)) {
			assertTrue(failureInOtherThread(() -> new ZLocker(lock).close()) instanceof ZLock.LockException);
		}
		// Once both lockers are closed, another thread can take the lock.
		assertNull(failureInOtherThread(() -> new ZLocker(lock).close()));
		ZLock.ReadWrite readWrite = new ZLock.ReadWrite("coreRW", FunctionContext.TimeScale.MILLISECOND);
		try (ZLocker r = new ZLocker(readWrite.readLock())) {
			// Readers share the lock, but a writer is refused while a reader holds it.
			assertNull(failureInOtherThread(() -> new ZLocker(readWrite.readLock()).close()));
			assertTrue(failureInOtherThread(() -> new ZLocker(readWrite.writeLock()).close()) instanceof ZLock.LockException);
		}
		QuickLock held = new QuickLock().lock();
		// The other thread waits 50 ms before giving up, so by the time close runs the lock has
		// been held for more than 50 ms and close throws.
		assertEquals("QuickLock: the lock could not be taken within 50 ms", failureInOtherThread(held::lock).getMessage());
		assertEquals("QuickLock: the lock was held for more than 50 ms", assertThrows(RuntimeException.class, held::close).getMessage());
		// Outside any setter the context name is the default message; ContextSetter sets the user
		// context for its try block only.
		assertEquals(Messages.getString("ApplicationContext.3"), ApplicationContext.getCurrentContextName());
		try (ApplicationContext.ContextSetter<String> s = new ApplicationContext.ContextSetter<>(ApplicationContext.CTX_USER_CONTEXT, "ann")) {
			assertEquals("ann", ApplicationContext.getCurrentContextName());
		}
	}

	static Throwable failureInOtherThread(Runnable work) throws Exception {
		// The array lets the lambda hand back the failure; join waits for the thread, so the value
		// is visible afterwards.
		Throwable[] failure = new Throwable[1];
		Thread thread = new Thread(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		thread.start();
		thread.join();
		return failure[0];
	}

	@Test
	void fieldEncoderRoundTrips() throws Exception {
		// Covers an embedded ";", an empty string and a backslash.
		List<String> texts = Arrays.asList("a;b", "", "c\\d");
		assertEquals(texts, ZFieldEncoder.decodeStringList(ZFieldEncoder.encodeStringList(texts)));
		assertEquals(-5L, ZFieldEncoder.decodeLong(ZFieldEncoder.encodeLong(-5L)));
		ZDate now = ZDate.now();
		assertTrue(now.equals(ZFieldEncoder.decodeDate(ZFieldEncoder.encodeDate(now))));
	}

	@Test
	void notificationsReachMatchingRecipientsUntilUnregistered() {
		List<String> received = new ArrayList<>();
		Notification.Dispatcher dispatcher = new Notification.Dispatcher();
		Notification.TypeFilter alerts = new Notification.TypeFilter();
		alerts.mAcceptedType = "alert";
		alerts.mSubjectPattern = "disk.*";
		Notification.TypeFilter any = new Notification.TypeFilter();
		// register returns the handle used to unregister; the last argument marks a priority
		// recipient.
		Object regular = dispatcher.register(n -> received.add("regular " + n.mSubject), Arrays.asList(alerts), false);
		dispatcher.register(n -> received.add("priority " + n.mSubject), Arrays.asList(any), true);

		Notification n = new Notification();
		n.mType = "alert";
		n.mSubject = "disk full";
		dispatcher.dispatch(n);
		n.mSubject = "cpu hot";
		dispatcher.dispatch(n);
		dispatcher.unregister(regular);
		n.mSubject = "disk again";
		dispatcher.dispatch(n);
		// For each notification the priority recipient comes first; "cpu hot" does not match
		// "disk.*", and after unregistering only the priority recipient remains.
		assertEquals(Arrays.asList("priority disk full", "regular disk full", "priority cpu hot", "priority disk again"), received);
	}

	@Test
	void unexpectedExceptionMessage() {
		// The message names the exception class and not the exception's own text.
		assertEquals("Unexpected error (class java.lang.IllegalStateException)", ZException.getMessage(new IllegalStateException("x")));
	}
}
