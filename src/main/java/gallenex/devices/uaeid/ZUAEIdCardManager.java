/*
 * Creates the card toolkit, lists readers and polls one chosen reader on a timer, forwarding
 * results to a server through ZUAEIdCardComm. The constructor points the toolkit at the working
 * directory if it contains config_ap, and connectDevice and disconnectDevice pass straight through
 * to comm. After startRefreshCardDataTimer, each poll waits until comm reports the device
 * connected and loads the timing parameters once. From then on it sends public data when the card
 * serial number changes, a removal notice when a sent card disappears, and keep-alive messages
 * whose intervals come from server JSON.
 */
package gallenex.devices.uaeid;

import ae.emiratesid.idcard.toolkit.CardReader;
import ae.emiratesid.idcard.toolkit.Toolkit;
import ae.emiratesid.idcard.toolkit.ToolkitException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import gallenex.devices.uaeid.client.ZUAEIdCardComm;
import gallenex.devices.uaeid.simulator.ZUAEIDReaderSimulatorImpl;

/**
 * Emirates ID Authentication Client
 */
public class ZUAEIdCardManager {

	// Polling interval of the card reader, in milliseconds.
	private static final long REFRESH_CARD_DATA_INTERVAL = 500;
	/**
	 * Keep-alive intervals in milliseconds, used when the server JSON is absent, invalid or lacks
	 * a key.
	 */
	private static final long DEFAULT_SEND_ALIVE_NOTIFICATION_INTERVAL = 8000;
	private static final long DEFAULT_UPDATE_CARD_DATA_TIMESTAMP_INTERVAL = 2000;
	/**
	 * JSON keys that the server may use to override the two intervals.
	 */
	private static final String SEND_ALIVE_NOTIFICATION_INTERVAL_PARAM_NAME = "SEND_ALIVE_NOTIFICATION_INTERVAL";
	private static final String UPDATE_CARD_DATA_TIMESTAMP_INTERVAL_PARAM_NAME = "UPDATE_CARD_DATA_TIMESTAMP_INTERVAL";

	public String configParams = "Not provided";
	Toolkit toolkit = null;
	/**
	 * Static and set only when config_ap exists; otherwise it keeps its previous value, which is
	 * null in a new JVM, giving the toolkit the text "config_directory = null".
	 */
	private static String filePath = null;
	private ZUAEIdCardComm comm;
	RefreshCardDataTimerTask mRefreshCardDataTimerTask = null;
	private Timer mRefreshCardDataTimer = null;
	/**
	 * Default Constructor
	 */
	public ZUAEIdCardManager() {
		comm = new ZUAEIdCardComm();
		try {
			String currentDir = System.getProperty("user.dir");
			final File currentPath = new File(currentDir + "/config_ap");
			if (!(currentPath.exists())) {
				System.out.println("unable to read configuration file config_ap");
			} else {
				filePath = currentDir;
			}
			Config.CONFIG_DIR_PATH = filePath;
			StringBuilder sb = new StringBuilder();
			sb.append("config_directory = " + Config.CONFIG_DIR_PATH + "\n");
			System.out.println("ConfigParams :: " + "\n" + sb.toString());
			// If this throws, toolkit stays null and getConnectedReaders returns only the
			// simulator, if debug mode adds one.
			toolkit = new Toolkit(true, sb.toString());
		} catch (ToolkitException e) {
			System.out.println("unable to instantiate the toolkit");
			e.printStackTrace();
		}
	}

	// Public Interface of Manager
	public String connectDevice(String clientUri) {
		// Returns comm's response unchanged, including null.
		String response = comm.connectDevice(clientUri);
		if (response == null)
			return null;
		return response;
	}

	public String disconnectDevice(String clientUri) {
		return comm.unregisterDevice(clientUri);
	}

	/**
	 * Each call creates a new Timer with its own thread; the first poll runs at once and later
	 * polls follow every 500 ms, measured from the end of the previous run.
	 */
	public void startRefreshCardDataTimer(ZUAEIDReader reader, String clientUri) {
		mRefreshCardDataTimerTask = new RefreshCardDataTimerTask(clientUri, reader);
		mRefreshCardDataTimer = new Timer();
		mRefreshCardDataTimer.schedule(mRefreshCardDataTimerTask, 0, REFRESH_CARD_DATA_INTERVAL);
	}

	/**
	 * Must be called after startRefreshCardDataTimer, since the timer field is set only there; it
	 * cancels the timer from the most recent start.
	 */
	public void stopRefreshCardDataTimer(String clientUri) {

		mRefreshCardDataTimer.cancel();
	}

	public List<ZUAEIDReader> getConnectedReaders() {

		List<ZUAEIDReader> readerList = new ArrayList<ZUAEIDReader>();
		// In debug mode the simulator is listed first, followed by one ZUAEIDReaderImpl per
		// toolkit reader; the list may be empty.
		if (ZUAEIDCardReaderProperties.smProperties.getIsDebugMode())
			readerList.add(new ZUAEIDReaderSimulatorImpl());

		CardReader[] readers = null;
		
		if (toolkit == null) {
			System.out.println("unable to get reader list: toolkit is not available.");
			return readerList;
		}
		try {
			readers = toolkit.listReaders();
		} catch (ToolkitException e) {
			System.out.println("unable to get reader list.");
			e.printStackTrace();
			return readerList;
		}
		if (readers == null || readers.length == 0) {
			// The message is printed only when no simulator was added either.
			if (readerList.size() == 0)
				System.out.println("There is no PCSC readers found.");
		} else {
			for (CardReader reader : readers) {
				readerList.add(new ZUAEIDReaderImpl(reader));
			}
		}
		return readerList;
	}

	/**
	 * Per-poll state for one reader and client. The counters are milliseconds left until the next
	 * keep-alive and drop by 500 per poll: mAliveNotificationCounter while no card is present,
	 * mUpdateCardDataTimestampCounter while an unchanged card stays present.
	 */
	private class RefreshCardDataTimerTask extends TimerTask {

		private ZUAEIDReader mReader = null;

		private String mClientUri = null;
		private long mSendAliveNotificationInterval;
		private long mUpdateCardDataTimestampInterval;
		private long mAliveNotificationCounter;
		private long mUpdateCardDataTimestampCounter;
		/**
		 * Serial number of the last card whose data was delivered; null when none has been
		 * delivered or the card was removed.
		 */
		private String mCardSerialNumber = null;
		private boolean mDeviceConnected = false;

		public RefreshCardDataTimerTask(String clientUri, ZUAEIDReader reader) {
			mReader = reader;
			mClientUri = clientUri;
		}

		public void run() {

			// Until comm confirms the device, each poll returns here; the parameters are loaded
			// only on the first confirmed poll.
			if (!mDeviceConnected) {
				mDeviceConnected = comm.checkDeviceConnected(mClientUri);
				if (!mDeviceConnected)
					return;

				loadAppParameters();
			}

			// Reconnects on every poll because read disconnects after each read.
			mReader.connect();
			if (!mReader.isConnected()) {
				checkAndRemoveCardData();
				return;
			}

			mReader.readBasicCardInfo();
			// A missing card or serial number is handled the same way as card removal.
			if (mReader.getCardInfo() == null || mReader.getCardInfo().mCardSerialNumber == null) {
				checkAndRemoveCardData();
				return;
			}

			// A new or different serial triggers a full read of public data and photo. If sending
			// fails, mCardSerialNumber keeps its old value, so the next poll reads and sends
			// again.
			if (mCardSerialNumber == null || !mCardSerialNumber.equals(mReader.getCardInfo().mCardSerialNumber)) {

				mReader.read(true, false, true);

				// Send card data to server; returns true on success.
				if (comm.sendCardData(mClientUri, mReader.getPublicData())) {

					// If message was successfully delivered, update the card
					// serial number and reset the timestamp update counter.
					mCardSerialNumber = mReader.getCardInfo().mCardSerialNumber;
					resetCardDataTimestampUpdateCounter();
				}

				// Cached results are dropped so a later read starts fresh.
				mReader.clearData();
			} else {
				// The card is present and hasn't changed, so only count down
				// towards the next keep-alive message.
				mUpdateCardDataTimestampCounter -= REFRESH_CARD_DATA_INTERVAL;
			}

			// Both counters start at 0, so a keep-alive can go out on the first confirmed poll.
			// With the default 2000 ms and an unchanged card, the counter goes 1500, 1000, 500, 0,
			// so a keep-alive goes out every fourth poll, about every 2 s.
			if (mUpdateCardDataTimestampCounter <= 0) {

				// Send keep-alive message and reset the counter for next
				// notification.
				sendAliveNotification();
				resetCardDataTimestampUpdateCounter();
			}
		}

		/**
		 * On the first poll without a card, the counter drops from 0 to -500 and a keep-alive is
		 * sent right away. With the default 8000 ms, later keep-alives follow every 16 polls
		 * without a card; after a removal notice the counter restarts at the full interval.
		 */
		private void checkAndRemoveCardData() {

			// If reader exists but there is no data on it and we previously had
			// some data
			// that was successfully sent then remove card data. Otherwise
			// decrement the
			// keep-alive notification counter.

			if (mCardSerialNumber != null) {
				mCardSerialNumber = null;
				comm.removeCardData(mClientUri);
				resetSendAliveNotificationCounter();
			} else {
				mAliveNotificationCounter -= REFRESH_CARD_DATA_INTERVAL;
			}

			if (mAliveNotificationCounter <= 0) {
				sendAliveNotification();
				resetSendAliveNotificationCounter();
			}
		}

		private void resetSendAliveNotificationCounter() {
			mAliveNotificationCounter = mSendAliveNotificationInterval;
		}

		private void resetCardDataTimestampUpdateCounter() {
			mUpdateCardDataTimestampCounter = mUpdateCardDataTimestampInterval;
		}

		private void sendAliveNotification() {

			// Every keep-alive reply can carry new intervals; callers reset the counter right
			// after this call, so a changed interval takes effect immediately.
			String appParams = comm.sendAliveNotification(mClientUri);
			updateAppParameters(appParams);
		}

		private void loadAppParameters() {

			String appParams = comm.getAppParameters();
			updateAppParameters(appParams);
		}

		/**
		 * Null, empty or unparseable JSON sets both intervals to their defaults, and a missing key
		 * sets only that interval to its default. For example,
		 * {"SEND_ALIVE_NOTIFICATION_INTERVAL":4000} gives 4000 and 2000. Any interval of 500 or
		 * less reaches zero within one poll, so a keep-alive goes out on every poll.
		 */
		private void updateAppParameters(String appParamsJson) {

			if (appParamsJson == null || appParamsJson.isEmpty()) {
				// Set defaults.
				mSendAliveNotificationInterval = DEFAULT_SEND_ALIVE_NOTIFICATION_INTERVAL;
				mUpdateCardDataTimestampInterval = DEFAULT_UPDATE_CARD_DATA_TIMESTAMP_INTERVAL;
				return;
			}

			try {
				JSONObject obj = new JSONObject(appParamsJson);

				if (obj.has(SEND_ALIVE_NOTIFICATION_INTERVAL_PARAM_NAME))
					mSendAliveNotificationInterval = obj.getLong(SEND_ALIVE_NOTIFICATION_INTERVAL_PARAM_NAME);
				else
					mSendAliveNotificationInterval = DEFAULT_SEND_ALIVE_NOTIFICATION_INTERVAL;

				if (obj.has(UPDATE_CARD_DATA_TIMESTAMP_INTERVAL_PARAM_NAME))
					mUpdateCardDataTimestampInterval = obj.getLong(UPDATE_CARD_DATA_TIMESTAMP_INTERVAL_PARAM_NAME);
				else
					mUpdateCardDataTimestampInterval = DEFAULT_UPDATE_CARD_DATA_TIMESTAMP_INTERVAL;

			} catch (JSONException e) {
				// Set defaults.
				mSendAliveNotificationInterval = DEFAULT_SEND_ALIVE_NOTIFICATION_INTERVAL;
				mUpdateCardDataTimestampInterval = DEFAULT_UPDATE_CARD_DATA_TIMESTAMP_INTERVAL;
				e.printStackTrace();
			}
		}
	}
}
