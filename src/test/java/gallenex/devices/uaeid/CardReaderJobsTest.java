/*
 * Tests the card reader client against a local card server without its window. Before all tests,
 * start writes the client's properties file pointing at the server, a simulator data file and a
 * card file. It also names one reader and that card file to the toolkit through system properties.
 * The manager then lists the simulator first and the configured reader second. All tests share
 * these files and the one running server, which is stopped after the last test.
 */
package gallenex.devices.uaeid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ae.emiratesid.idcard.toolkit.Toolkit;
import gallenex.devices.uaeid.simulator.ZUAEIDReaderSimulatorImpl;
import uaeidserver.CardServer;

/**
 * The card reader client without its window: readers, the card manager and the server calls,
 * against the card server stand-in.
 */
class CardReaderJobsTest {

	static CardServer smServer;
	static Path smCard = Path.of("card.txt");

	@BeforeAll
	static void start() throws Exception {
		smServer = new CardServer(0, "/WSRS/ZUAEId", 300, 200);
		// The tests run in target/ (see the pom), where the client reads its settings.
		Files.writeString(Path.of("ZUAEIdCard.properties"), "zuaeid_wsrs_rest_uri = " + smServer.getUri() + "\n"
				+ "zweb_application_url = " + smServer.getUri() + "\nis_debug = true\nsim_card_data_file = sim.txt\n");
		// Data the simulator reader serves, named by sim_card_data_file above.
		Files.writeString(Path.of("sim.txt"), "CardSerialNumber: S1\nFullName: Sim Card\nIdNumber: 784-1\n");
		// The card the configured reader reads; multi-part fields are comma-separated, and the
		// empty third part of the English name is dropped when the names are mapped.
		Files.writeString(smCard, "CardSerialNumber: C1\nReaderSerialNumber: R1\nIDNumber: 784,1985,1\nCardNumber: 99\n"
				+ "Gender: F\nFullNameEnglish: Sara,Ali,,Omar\nFullNameArabic: سارة,عمر\nMaritalStatusCode: 2\nCardHolderPhoto: cGhvdG8=\n");
		System.setProperty(Toolkit.READERS_PROPERTY, "Reader A");
		System.setProperty(Toolkit.CARD_FILE_PROPERTY, smCard.toString());
	}

	@AfterAll
	static void stop() {
		smServer.stop();
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so that a
	 * condition still false fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void connectSendRemoveAndDisconnect() throws Exception {
		ZUAEIdCardManager manager = new ZUAEIdCardManager();
		List<ZUAEIDReader> readers = manager.getConnectedReaders();
		// Exactly two readers: the simulator at index 0 and the reader named by the system
		// property at index 1.
		assertEquals(2, readers.size());
		assertTrue(readers.get(0) instanceof ZUAEIDReaderSimulatorImpl);
		ZUAEIDReader reader = readers.get(1);
		assertEquals("Reader A", reader.getReaderName());

		// The returned id is the key under which the server keeps the device.
		String id = manager.connectDevice(reader.getReaderName());
		CardServer.Device device = smServer.mDevices.get(id);
		assertEquals("Reader A", device.mReaderName);

		// The refresh timer sends the card data and alive times to the server; the test waits for
		// each in turn.
		manager.startRefreshCardDataTimer(reader, id);
		waitFor(() -> device.mCardData != null);
		assertTrue(device.mCardData.contains("\"mFullName\":\"Sara Ali Omar\""), device.mCardData);
		waitFor(() -> device.mLastAliveTime > 0);

		// With the card file moved away the reader finds no card and the server's card data is
		// expected to clear; finally puts the file back so later tests still find it.
		Files.move(smCard, Path.of("card.off"));
		try {
			waitFor(() -> device.mCardData == null);
		} finally {
			Files.move(Path.of("card.off"), smCard);
		}
		manager.stopRefreshCardDataTimer(id);
		manager.disconnectDevice(id);
		// After disconnecting, the server no longer knows the device.
		assertNull(smServer.mDevices.get(id));
	}

	@Test
	void publicDataMapping() throws Exception {
		// Index 1 is the file-backed reader, since index 0 is the simulator.
		ZUAEIDReader reader = new ZUAEIdCardManager().getConnectedReaders().get(1);
		reader.connect();
		reader.read(true, false, true);
		ZUAEIDCardPublicData data = reader.getPublicData();
		assertEquals("C1", reader.getCardInfo().mCardSerialNumber);
		// Commas in the ID number become spaces, gender F maps to Female and marital status code 2
		// to Married.
		assertEquals("784 1985 1", data.mIdNumber);
		assertEquals("Female", data.mSex);
		assertEquals("Married", data.mMaritalStatus);
		assertEquals("Sara", data.mFirstName);
		assertEquals("Ali", data.mSecondName);
		assertEquals("Omar", data.mFamilyName);
		assertEquals("سارة", data.mArabicFirstName);
		assertEquals("عمر", data.mArabicFamilyName);
		assertEquals("cGhvdG8=", data.mPhotoBlob);
		// Reading leaves the reader disconnected.
		assertTrue(!reader.isConnected());

		ZUAEIDReader simulator = new ZUAEIDReaderSimulatorImpl();
		simulator.readBasicCardInfo();
		simulator.read(true, false, false);
		// The simulator's serial number keeps a leading space.
		assertEquals(" S1", simulator.getCardInfo().mCardSerialNumber);
		assertEquals("Sim Card", simulator.getPublicData().mFullName);
		// Unknown codes map to "Unknown" for sex and to an empty string for sponsor type.
		assertEquals("Unknown", PublicDataUtils.getSex("X"));
		assertEquals("", PublicDataUtils.getSponsorType("99"));
	}

	@Test
	void defaultReaderIsWrittenAndReadBack() throws Exception {
		// Setting the default reader writes it to the settings file, and a freshly built
		// properties object must read the non-ASCII name back unchanged.
		ZUAEIDCardReaderProperties.smProperties.setDefaultCardReader("Lecteur é");
		ZUAEIDCardReaderProperties reread = new ZUAEIDCardReaderProperties();
		assertEquals("Lecteur é", reread.getDefaultCardReader());
	}
}
