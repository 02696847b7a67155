/*
 * Drives periodic monitoring through one lazily created singleton. initialize creates it and
 * enables monitoring, and sample asks every monitored variable to take a reading. The dump methods
 * write each variable's state to the MonitorLogger, either all at once or in batches of at most
 * 200. After each batch the logger is flushed, and once the reset period in days has passed, every
 * variable is reset. initialize(MonitorLogger) must run before setApplicationId or any dump,
 * because those dereference the singleton and its logger.
 */
package gallenex.zdek.system;

import java.util.LinkedList;

import gallenex.model.zdeksystem.MonitoringMessageLevel;
import gallenex.model.zdeksystem.MonitoringMessageType;
import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLogger;

public class SystemMonitor {
	static final int MAX_ITEMS_IN_TRANSACTION = 200;
	
	static ZLogger.DomainLogger smLogger = new MyLogger();
	private static long smResetTime = System.currentTimeMillis();
			
	private static SystemMonitor smMonitor;
	public static int smSamplingPeriodInSeconds = 5;
	public static int smDumpingPeriodInSeconds = 300;
	private int mResetPeriodInDays = 1;

	private long mPreviousResetTime = 0;
	private MonitorLogger mLogger;
	private static boolean smMonitoringEnabled = false;

	/**
	 * Calls the no-argument form first so that the singleton exists before its logger is assigned.
	 */
	public static void initialize(MonitorLogger logger) {
		initialize();
		smMonitor.mLogger = logger;
	}

	public static void setApplicationId(String applicationId) {
		smMonitor.mLogger.setApplicationId(applicationId);
	}

	/**
	 * A repeated call keeps the existing instance and logger but turns monitoring back on, even
	 * after disableMontiroing.
	 */
	public static void initialize() {
		if (smMonitor == null) {
			smMonitor = new SystemMonitor();
		}
		smMonitoringEnabled = true;

	}

	/**
	 * Until initialize has run, or while monitoring is disabled, messages are dropped without
	 * notice.
	 */
	public static void message(String variableName, MonitoringMessageLevel threshold, MonitoringMessageType messageType, String unitName, String message, double value, String context) {
		if (smMonitor != null && smMonitoringEnabled) {
			smMonitor.mLogger.message(variableName, threshold, messageType, unitName, message, value, context);
		}
	}

	private SystemMonitor() {
	}

	public static void sample() {
		for (MonitoredVariable v : MonitoredVariable.getAllVariables()) {
			// A variable that throws is logged and skipped, so the remaining variables are still
			// sampled.
			try {
				v.sample();
			} catch (Throwable t) {
				smLogger.error("sample", ZException.getMessageDetailsWithStack(t));
			}
		}
	}

	public static void dump() throws Exception {
		try (FunctionContext c = new FunctionContext(ZLogger.API, FunctionContext.Layer.API, FunctionContext.TimeScale.MILLISECOND)) {
			dumpInLogs();
			for (MonitoredVariable v : MonitoredVariable.getAllVariables()) {
				v.dumpState(smMonitor.mLogger);
			}
			completeDumpBatch();
		}
	}
	
	/**
	 * Example with 450 variables: this call dumps the first 200 and returns the other 250.
	 * dumpNextBatch then dumps 200 and returns 50, and a final call dumps those 50 and returns
	 * null.
	 */
	public static LinkedList<MonitoredVariable> dumpFirstBatch() throws Exception {
		try (FunctionContext c = new FunctionContext(ZLogger.API, FunctionContext.Layer.API, FunctionContext.TimeScale.MILLISECOND)) {
			dumpInLogs();
			int count = 0;
			LinkedList<MonitoredVariable> remained = new LinkedList<MonitoredVariable>();
			for (MonitoredVariable v : MonitoredVariable.getAllVariables()) {
				if (count < MAX_ITEMS_IN_TRANSACTION) {
					v.dumpState(smMonitor.mLogger);
					count++;
				}
				else {
					remained.add(v);
				}
			}
			completeDumpBatch();
			
			if (remained.isEmpty()) {
				return null;
			}
			return remained;
		}
	}

	
	//returns null if whole batch was processed. Otherwise, returns list with remaining items
	public static LinkedList<MonitoredVariable> dumpNextBatch(LinkedList<MonitoredVariable> remained) throws Exception {
		if (remained == null) {
			return null;
		}
		int count = 0;
		while (count < MAX_ITEMS_IN_TRANSACTION && !remained.isEmpty()) {
			MonitoredVariable v = remained.removeFirst();
			v.dumpState(smMonitor.mLogger);
			count++;
		}
		completeDumpBatch();
		
		if (remained.isEmpty()) {
			return null;
		}
		return remained;
	}

	

	private static void dumpInLogs() {
		String resetTime = new ZDate(smResetTime).toComparableString();
		StringBuilder sb = new StringBuilder();
		// The statistics text is built only when the FUNCTIONAL level is loggable, which avoids
		// walking all variables otherwise.
		if (smLogger.isLoggable(ZLogger.FUNCTIONAL)) {
			sb.append(String.format("======== DUMP SYSTEM STATISTICS SINCE %s ========\n", resetTime));
			for (MonitoredVariable v : MonitoredVariable.getAllVariables()) {
				v.dumpStatistics(sb);
			}
			smLogger.functional("", "%s", sb);
		}
	}

	private static void completeDumpBatch() throws Exception {
		smMonitor.mLogger.flushState();

		long current = System.currentTimeMillis();
		// The period in milliseconds is days × 86,400,000, and the L suffix makes that product a
		// long. With one day, the check passes once a full day has passed since the stored time.
		if ((current - smMonitor.mPreviousResetTime >= smMonitor.mResetPeriodInDays * (1000 * 60 * 60 * 24L))) {
			// mPreviousResetTime starts at 0, so the first batch only records the time. Resets
			// begin once a full period has passed after that.
			if (smMonitor.mPreviousResetTime > 0) {
				reset();
			}
			smMonitor.mPreviousResetTime = current;
		}
	}

	public static void reset() {
		smResetTime = System.currentTimeMillis();
		for (MonitoredVariable v : MonitoredVariable.getAllVariables()) {
			v.reset();
		}
	}

	public static boolean isMonitoringEnabled() {
		return smMonitoringEnabled;
	}

	public static void enableMontiroing() {
		smMonitoringEnabled = true;

	}

	public static void disableMontiroing() {
		smMonitoringEnabled = false;

	}

	static public class MyLogger extends ZLogger.DomainLogger {
		private MyLogger() {
			super("ZMonitoring");
		}
	}

	static class MessageInfo {
		ZDate mDate;
		String mMessage;
		MonitoringMessageLevel mLevel;
		MonitoringMessageType mType;
		String mVariable;
		String mUnit;
		double mValue;
		String mContext;
	}

}
