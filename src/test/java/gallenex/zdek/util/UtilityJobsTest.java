/*
 * Tests number-to-words conversion, durations and times of day, fixed-precision arithmetic, text,
 * crypto, zip, image and cache helpers, the Java lexer, data paths and the concurrent caches.
 * start inserts user "yan" with one session "tok"; dataPaths and the select cache read them
 * through the shared connection. smDir holds the files written by the zip and image checks.
 */
package gallenex.zdek.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import gallenex.model.zdeksystem.M_SYS_Session;
import gallenex.model.zdeksystem.M_SYS_User;
import gallenex.test.TestDatabase;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;
import gallenex.zdek.concurrent.ConcurrentQuasiConstantAccessor;
import gallenex.zdek.concurrent.ConcurrentQuasiConstantAccessor.ConcurrentState;
import gallenex.zdek.concurrent.ConcurrentSelectCache;
import gallenex.zdek.dbag.DBag;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.ReaderNotAutoCloseable;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.data.DataInterpretor;
import gallenex.zdek.data.DataPiece;
import gallenex.zdek.data.GenericDataProvider;
import gallenex.zdek.throwables.ZInvalidTextFormatException;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Sql;

/**
 * The utilities, the data path interpreter and the concurrent caches.
 */
class UtilityJobsTest {

	/**
	 * A static TempDir is created once and shared by all tests of the class.
	 */
	@TempDir
	static Path smDir;
	static LogicalConnection smConnection;
	static long smUser;

	@BeforeAll
	static void start() throws Exception {
		TestDatabase.start();
		smConnection = TestDatabase.connect(new TestDatabase.Session());
		smUser = smConnection.insert(Sql.buildInsert(M_SYS_User.table, M_SYS_User.col_UserName, "yan"));
		smConnection.insert(Sql.buildInsert(M_SYS_Session.table, M_SYS_Session.col_User_Id, smUser, M_SYS_Session.col_Token, "tok"));
	}

	@Test
	void numbersInWords() {
		// The fraction .803 comes out as Eighty, a two-digit fraction. trim drops outer spaces,
		// but the double space inside is part of the expected output.
		assertEquals("One Thousand  Three Hundred and One L.E and Eighty pt", NumberToWords.convertNumberToEnglishWords("1301.803", "L.E", "pt").trim());
		String arabic = NumberToWords.convertNumberToArabicWords("12.5", "د", "ف");
		// 12.5 and 12.50 must give the same words, so a trailing zero in the fraction changes
		// nothing.
		assertEquals(NumberToWords.convertNumberToArabicWords("12.50", "د", "ف"), arabic);
		assertTrue(arabic.endsWith("ف"), arabic);
		String forty = NumberToWords.convertNumberToArabicWords("45000", "د", "ف");
		// Checks the wording that 45000 is expected to contain.
		assertTrue(forty.contains("و أربعون ألف"), forty);
	}

	@Test
	void durationsAndTimesOfDay() throws Exception {
		// 1.05 days is 1 day plus 0.05 × 24 = 1.2 h, that is 72 min. Adding 2 h 30 min gives 3 h
		// 42 min, so getHours is 3.
		ZDuration duration = ZDuration.fromISO8601Standard("P1.05DT2H30M");
		assertEquals(1, duration.getDays());
		assertEquals(3, duration.getHours());
		// 1.5 h splits into 1 h and 30 min; adding 30 more makes 120 minutes in total.
		ZDuration half = ZDuration.fromISO8601Standard("PT1.5H");
		assertEquals(1, half.getHours());
		assertEquals(30, half.getMinutes());
		// An unknown designator gives the format exception; years are rejected with some
		// exception.
		assertThrows(ZInvalidTextFormatException.class, () -> ZDuration.fromISO8601Standard("PT1X"));
		assertThrows(Exception.class, () -> ZDuration.fromISO8601Standard("P1Y"));
		half.add(ZDuration.fromISO8601Standard("PT30M"));
		assertEquals(120, half.getTotalMinutes());

		// Precision follows the finest field given: millisecond here, and minute for " 07:30
		// tail", where parse accepts the leading space and the trailing text. tryParse returns
		// null for a one-digit hour.
		ZDayTime time = ZDayTimeFormatISO8601.get().parse("07:30:15.250");
		assertEquals(250, time.getMilliseconds());
		assertEquals(ZDayTime.Precision.MILLISECOND, time.getPrecision());
		assertEquals(ZDayTime.Precision.MINUTE, ZDayTimeFormatISO8601.get().parse(" 07:30 tail").getPrecision());
		assertNull(ZDayTimeFormatISO8601.get().tryParse("7:30"));
		// Every form checks its ranges; hour 24 only with nothing after it.
		for (String wrong : new String[] { "25", "25:99", "13:75:10", "24:00:00.001" })
			assertNull(ZDayTimeFormatISO8601.get().tryParse(wrong), wrong);
		assertEquals(24, ZDayTimeFormatISO8601.get().parse("24:00").getHours());
		// A bad millisecond part is named in the message.
		ZInvalidTextFormatException e = assertThrows(ZInvalidTextFormatException.class, () -> ZDayTimeFormatISO8601.get().parse("07:30:15.abc"));
		assertTrue(e.getMessage().contains("millisecond"), e.getMessage());

		ZDate at = DateTimeTools.todayAt(time);
		assertEquals(ZDate.Precision.MILLISECOND, at.getPrecision());
		// The first 8 characters of today's comparable string are the date, followed by the time
		// with its milliseconds.
		assertEquals(DateTimeTools.today().toComparableString().substring(0, 8) + " 07:30:15.250", at.toComparableString());
		ZDate day = ZDate.fromComparableString("20240115");
		// One month after 20240115 is 20240215, which is 31 days later.
		assertEquals("20240215", CalendarDateTools.addMonths(day, 1).toComparableString());
		assertEquals(31, CalendarDateTools.getDayDifference(day, CalendarDateTools.addMonths(day, 1)));
	}

	@Test
	void fixedPrecisionNumbers() {
		FixedPrecisionNumber2.initialize();
		// A factor of 100 gives two decimals, so 1.5 prints as "1.50".
		assertEquals("1.50", FixedPrecisionNumberAbstract.fromDouble(1.5, 100).toString());
		assertEquals("3.75", FixedPrecisionNumber2.fromDouble(1.25).add(FixedPrecisionNumber2.fromDouble(2.5)).toString());
		// Mixed precisions give the finer one, whichever operand has it.
		FixedPrecisionNumber3 fine = FixedPrecisionNumber3.fromDouble(1.5);
		FixedPrecisionNumber2 coarse = FixedPrecisionNumber2.fromDouble(2.25);
		// 1.5 + 2.25 = 3.75 and 2.25 − 1.5 = 0.75. The product 3.375 needs three decimals, which
		// only the finer operand's precision holds; 3 / 2 = 1.5.
		assertEquals(3.75, fine.add(coarse).toDouble());
		assertEquals(3.75, coarse.add(fine).toDouble());
		assertEquals(0.75, coarse.subtract(fine).toDouble());
		assertEquals(3.375, fine.multiply(coarse).toDouble());
		assertEquals(1.5, FixedPrecisionNumber3.fromDouble(3).divide(FixedPrecisionNumber2.fromDouble(2)).toDouble());
		FixedPrecisionNumberAlt2 alt = FixedPrecisionNumberAlt2.fromDouble(2.5);
		// 2.5 rounds to 3 toward nearest and to 2 downward. 2.4 gives 2, and -2.5 gives -3, so
		// halves move away from zero here.
		assertEquals(3, alt.round(FixedPrecisionNumberAlt.RoundingDirection.NEAREST));
		assertEquals(2, alt.round(FixedPrecisionNumberAlt.RoundingDirection.DOWN));
		assertEquals(2, FixedPrecisionNumberAlt2.fromDouble(2.4).round(FixedPrecisionNumberAlt.RoundingDirection.NEAREST));
		assertEquals(-3, FixedPrecisionNumberAlt2.fromDouble(-2.5).round(FixedPrecisionNumberAlt.RoundingDirection.NEAREST));
	}

	@Test
	void textAndOtherHelpers() throws Exception {
		// Names that sound alike share a code.
		assertEquals(SoundEx.encode("Robert"), SoundEx.encode("Rupert"));
		// A leading zero is accepted; a letter is not.
		assertTrue(StringTools.isNaturalNumber("042"));
		assertFalse(StringTools.isNaturalNumber("4a"));
		// Splits on commas, parses each part to Long and keeps the values the predicate accepts,
		// which drops 2.
		assertEquals(Arrays.asList(1L, 3L), Iterables.toLinkedList("1,2,3", ",", Long::valueOf, (ZPredicate<Long>) v -> v != 2));

		Encryptor encryptor = new Encryptor("0123456789abcdef");
		String token = encryptor.encryptToUrlString("secret text");
		// The URL form must contain neither '/' nor '+', and it must decrypt back to the input.
		assertFalse(token.contains("/") || token.contains("+"), token);
		assertEquals("secret text", encryptor.decryptUrl(token));

		Path folder = Files.createDirectories(smDir.resolve("in/sub"));
		Files.writeString(folder.resolve("a.txt"), "alpha");
		File zip = smDir.resolve("in.zip").toFile();
		// Zipping the content of "in" and unzipping into "out" must keep the sub folder, so a.txt
		// ends up at out/sub/a.txt.
		ZFile.zipDirectoryContent(smDir.resolve("in").toString(), zip.getPath());
		ZFile.unzip(zip.getPath(), smDir.resolve("out").toString());
		assertEquals("alpha", Files.readString(smDir.resolve("out/sub/a.txt")));

		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", smDir.resolve("base.png").toFile());
		java.util.Vector<Object> drawing = new java.util.Vector<>();
		drawing.add("1||RECTANGLE||5||5||20||20||0||0");
		// A 10×10 base image with one drawing item must yield an image 40 wide whose pixel at (5,
		// 10) is red.
		File image = ZImage.createDrawingImage(smDir.resolve("base.png").toString(), 40, 30, drawing, smDir.resolve("d.png").toFile());
		java.awt.image.BufferedImage drawn = javax.imageio.ImageIO.read(image);
		assertEquals(40, drawn.getWidth());
		assertEquals(java.awt.Color.red.getRGB(), drawn.getRGB(5, 10));

		java.util.List<String> deleted = new java.util.ArrayList<>();
		// With room for 2 entries, reading 1, 2, 1 and then 3 removes 2, the entry not read since
		// 1 was read again, and passes "v2" to delete.
		SizeBasedCache<Integer, String> cache = new SizeBasedCache<>(new SizeBasedCache.ValueHandler<Integer, String>() {
			public String create(Integer key) {
				return "v" + key;
			}

			public void delete(String value) {
				deleted.add(value);
			}
		}, 2);
		cache.get(1);
		cache.get(2);
		cache.get(1);
		cache.get(3);
		assertEquals(Arrays.asList("v2"), deleted);

		// Dates between the bounds are contained; the next year is not.
		Period year = new Period(ZDate.fromComparableString("20240101"), ZDate.fromComparableString("20241231"));
		assertTrue(year.contains(ZDate.fromComparableString("20240615")));
		assertFalse(year.contains(ZDate.fromComparableString("20250101")));
	}

	@Test
	void javaTokensKeepSpacedOperatorsApart() throws Exception {
		// "> >" with a space stays two '>' tokens, while ">>=" stays a single token; getJavaToken
		// returns null at the end.
		Lexer lexer = new Lexer(new ReaderNotAutoCloseable(new StringInputCharStream("List<List<String> > a >>= b")));
		java.util.List<String> tokens = new java.util.ArrayList<>();
		for (Lexer.Token token = lexer.getJavaToken(); token != null; token = lexer.getJavaToken())
			tokens.add(token.mText);
		assertEquals(Arrays.asList("List", "<", "List", "<", "String", ">", ">", "a", ">>=", "b"), tokens);
	}

	@Test
	void dataPaths() throws Exception {
		DataInterpretor interpretor = new DataInterpretor(new GenericDataProvider(smConnection));
		// A path starting with '!' reads the attribute straight from the database.
		DataPiece name = interpretor.interpret("!zdeksystem.SYS_User[" + smUser + "].UserName");
		assertEquals("yan", name.getValueString());
		// The ".." step yields a BACK_LINK piece carrying the User_Id column rather than loaded
		// rows.
		DataPiece sessions = interpretor.interpret("!zdeksystem.SYS_User[" + smUser + "]..zdeksystem.SYS_Session@User_Id");
		assertEquals(DataPiece.Type.BACK_LINK, sessions.getType());
		assertEquals(M_SYS_Session.col_User_Id, sessions.getValueBackLink().mBackLinkColumn);
		// An undefined $ variable fails with a message naming it.
		assertEquals("Unknown variable nope", assertThrows(ZException.class, () -> interpretor.interpret("$nope.UserName")).getMessage());
	}

	@Test
	void concurrentCaches() throws Exception {
		AtomicInteger builds = new AtomicInteger();
		ConcurrentQuasiConstantAccessor<String> slow = new ConcurrentQuasiConstantAccessor<String>() {
			@Override
			protected ConcurrentState protectedGetStateValue(String value, boolean updating) {
				// A present value is valid; a missing one is being updated while a build runs, and
				// invalid otherwise.
				return value != null ? ConcurrentState.VALID : updating ? ConcurrentState.BEING_UPDATED : ConcurrentState.INVALID;
			}

			@Override
			protected String unprotectedPrepareValue() throws Exception {
				// The 300 ms build makes the four callers overlap; builds must still end at 1, so
				// only one of them prepared the value.
				builds.incrementAndGet();
				Thread.sleep(300);
				return "built";
			}
		};
		ExecutorService pool = Executors.newFixedThreadPool(4);
		LinkedList<Future<String>> results = new LinkedList<>();
		for (int i = 0; i < 4; i++)
			results.add(pool.submit((Callable<String>) () -> slow.getValue(0)));
		for (Future<String> result : results)
			assertEquals("built", result.get(10, TimeUnit.SECONDS));
		pool.shutdown();
		assertEquals(1, builds.get());

		// Valid for no time, with a tolerance of one second: a read past it loads again.
		ConcurrentSelectCache users = new ConcurrentSelectCache(() -> smConnection, new Sql.Query(M_SYS_User.selector, null), 0, 1);
		DBag bag = users.getValue();
		Thread.sleep(1100);
		DBag again = users.getValue();
		assertTrue(bag != again && again.tryGetEntity(M_SYS_User.table, smUser) != null);
	}
}
