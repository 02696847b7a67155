/*
 * Defines the string constants the monitoring code uses as configuration keys, monitored variable
 * names and unit labels. The nested abstract classes have no behaviour and only group these
 * constants. Most variable names are built from a base name. Timed event groups add ".duration",
 * ".nConcurrent" and ".frequency" to the base. Bandwidth groups append "PacketSize" and "Rate"
 * directly, with no dot. Every field is a compile-time constant made by joining literals and other
 * constants, so each full name is fixed when the code is compiled.
 */
package gallenex.zdek.system;

public abstract class MonitoringConstants {
	
	/**
	 * Keys for the warning thresholds and the dump period. Apart from the dump period, each key is
	 * "zdek_monitor_" followed by the name given to the matching IntProperty in
	 * MonitoringProperties, whose prefix is "zdek_monitor". This is an inner (non-static) class,
	 * and it may declare these static fields only because they are constant variables.
	 */
	public abstract class ConfigurationParameters {
		/**
		 * Unlike the other keys here, this one has no "zdek_monitor_" prefix.
		 */
		public static final String GEN_MONITORING_DUMP_PERIOD_SECONDS = "MonitoringDumpPeriodSeconds";

		/**
		 * After the prefix comes "DBTransaction.duration_max_for_warning", which is the text of
		 * VariableNames.PHYS_CON_DB_TRANSACTION_DURATION followed by "_max_for_warning". The two
		 * are separate literals, so renaming one does not rename the other.
		 */
		public static final String PHYS_CON_DB_TRANSACTION_DURATION_MAX_FOR_WARNING = "zdek_monitor_DBTransaction.duration_max_for_warning";
		public static final String PHYS_CON_DB_EXECUTE_DURATION_MAX_FOR_WARNING = "zdek_monitor_DBExecute.duration_max_for_warning";

		/**
		 * The rate keys follow the same pattern over CLIENTCALL_OUTPUT_RATE and
		 * CLIENTCALL_INPUT_RATE: "zdek_monitor_" + "OutputRate" + "_max_for_warning".
		 */
		public static final String CLIENTCALL_OUTPUT_RATE_MAX_FOR_WARNING = "zdek_monitor_OutputRate_max_for_warning";
		public static final String CLIENTCALL_INPUT_RATE_MAX_FOR_WARNING = "zdek_monitor_InputRate_max_for_warning";
	}
	
	/**
	 * Names under which values are reported. A timed event group such as DBTransaction yields
	 * three names: "DBTransaction.duration", "DBTransaction.nConcurrent" and
	 * "DBTransaction.frequency". The suffixes are spelled the same in every group, so a new group
	 * can copy an existing block and change only its base.
	 */
	public abstract static class VariableNames {

		//================================ Local (physical) connections ================================
		public static final String PHYS_CON_DB_TRANSACTION_BASE = "DBTransaction";
		/**
		 * Worked example: PHYS_CON_DB_TRANSACTION_BASE + ".duration" gives
		 * "DBTransaction.duration".
		 */
		public static final String PHYS_CON_DB_TRANSACTION_DURATION = PHYS_CON_DB_TRANSACTION_BASE + ".duration";
		public static final String PHYS_CON_DB_TRANSACTION_NCONCURRENT = PHYS_CON_DB_TRANSACTION_BASE + ".nConcurrent";
		public static final String PHYS_CON_DB_TRANSACTION_FREQUENCY = PHYS_CON_DB_TRANSACTION_BASE + ".frequency";

		/**
		 * A single name with no base and suffix split.
		 */
		public static final String PHYS_CON_DB_CONNECTIONS = "DBConnections";

		public static final String PHYS_CON_DB_QUERY_BASE = "DBQuery";
		public static final String PHYS_CON_DB_QUERY_DURATION = PHYS_CON_DB_QUERY_BASE + ".duration";
		public static final String PHYS_CON_DB_QUERY_NCONCURRENT = PHYS_CON_DB_QUERY_BASE + ".nConcurrent";
		public static final String PHYS_CON_DB_QUERY_FREQUENCY = PHYS_CON_DB_QUERY_BASE + ".frequency";
		/**
		 * Not derived from PHYS_CON_DB_QUERY_BASE. "DBQueryRowCount" has no dot, so it is a
		 * separate name rather than a fourth suffix of the DBQuery group.
		 */
		public static final String PHYS_CON_DB_QUERY_ROW_COUNT = "DBQueryRowCount";

		public static final String PHYS_CON_DB_EXECUTE_BASE = "DBExecute";
		public static final String PHYS_CON_DB_EXECUTE_DURATION = PHYS_CON_DB_EXECUTE_BASE + ".duration";
		public static final String PHYS_CON_DB_EXECUTE_NCONCURRENT = PHYS_CON_DB_EXECUTE_BASE + ".nConcurrent";
		public static final String PHYS_CON_DB_EXECUTE_FREQUENCY = PHYS_CON_DB_EXECUTE_BASE + ".frequency";

		//================================ Local (logical) info ================================
		public static final String SERV_EXPIRED_SERVERS = "ExpiredServers";
		/**
		 * Like SERV_EXPIRED_SERVERS just above, these expiry, count, memory and disk names are
		 * plain literals with no shared base. Each value is independent of the others.
		 */
		public static final String SESS_EXPIRED_SESSIONS = "ExpiredSessions";
		public static final String SESS_EXPIRED_SESSION_BLOBS = "ExpiredSessionsBlobs";
		public static final String SESS_EXPIRED_NAMED_LOCKS = "ExpiredNamedLocks";
		public static final String SESS_EXPIRED_SESSION_NAMED_LOCKS = "ExpiredSessionsNamedLocks";
		public static final String SESS_EXPIRED_NOTIFICATIONS = "ExpiredNotifications";
		public static final String SESS_EXPIRED_MONITOR_VALUES = "ExpiredMonitorValues";
		public static final String SESS_EXPIRED_MONITOR_MESSAGES = "ExpiredMonitorMessages";
		public static final String SESS_LOADED_SESSIONS_COUNT = "LoadedSessionsCount";
		public static final String SESS_EXPIRED_CACHE_SESSIONS_COUNT = "ExpiredCacheSessionsCount";
		public static final String SESS_SESSIONS_COUNT = "SessionsCount";
		public static final String SESS_MEM_CURRENT = "CurrentMemory";
		public static final String SESS_MEM_EXTRA_AVAILABLE = "MemoryExtraAvailable";
		public static final String SESS_MEM_USED = "MemoryUsed";
		public static final String SESS_DISK_LOG_SPACE = "DiskLogSpace";
		public static final String SESS_DISK_TEMP_SPACE = "DiskTmpSpace";
		public static final String SESS_DISK_SERVER_SPACE = "DiskServerSpace";
		public static final String SESS_DISK_AUDIT_SPACE = "DiskAuditSpace";
		public static final String SESS_SERVER_GOT_NOTIFICATION_COUNT = "ServerGotNotificationCount";
		public static final String SESS_SERVER_NOTIFICATION_MAX_REACHED = "ServerNotificationMaxReached";
		//================================ Client-service call info ================================
		public static final String CLIENTCALL_TIMERS_DURATION = "TimersDuration";

		/**
		 * Same three-suffix pattern as the database groups, giving "CallBundle.duration",
		 * "CallBundle.nConcurrent" and "CallBundle.frequency".
		 */
		public static final String CLIENTCALL_CALL_BUNDLE_BASE = "CallBundle";
		public static final String CLIENTCALL_CALL_BUNDLE_DURATION = CLIENTCALL_CALL_BUNDLE_BASE + ".duration";
		public static final String CLIENTCALL_CALL_BUNDLE_NCONCURRENT = CLIENTCALL_CALL_BUNDLE_BASE + ".nConcurrent";
		public static final String CLIENTCALL_CALL_BUNDLE_FREQUENCY = CLIENTCALL_CALL_BUNDLE_BASE + ".frequency";

		/**
		 * Only the base is defined here; this class builds no derived name from it.
		 */
		public static final String CLIENTCALL_CALL_BASE = "Call";

		/**
		 * Bandwidth groups append without a dot: "Input" + "PacketSize" gives "InputPacketSize",
		 * and "Input" + "Rate" gives "InputRate". "InputRate" is the name that
		 * ConfigurationParameters.CLIENTCALL_INPUT_RATE_MAX_FOR_WARNING extends.
		 */
		public static final String CLIENTCALL_INPUT_BWBASE = "Input";
		public static final String CLIENTCALL_INPUT_PACKET_SIZE = CLIENTCALL_INPUT_BWBASE + "PacketSize";
		public static final String CLIENTCALL_INPUT_RATE = CLIENTCALL_INPUT_BWBASE + "Rate";

		public static final String CLIENTCALL_OUTPUT_BWBASE = "Output";
		public static final String CLIENTCALL_OUTPUT_PACKET_SIZE = CLIENTCALL_OUTPUT_BWBASE + "PacketSize";
		public static final String CLIENTCALL_OUTPUT_RATE = CLIENTCALL_OUTPUT_BWBASE + "Rate";

		//================================ Client-service download info ================================
		public static final String CALLTOSERVER_TIMERS_DURATION = "CallToServer.duration";

		/**
		 * The longer base keeps download names distinct from the call bandwidth names, for example
		 * "DownloadInputRate" versus "InputRate".
		 */
		public static final String DWN_SERV_INPUT_BWBASE = "DownloadInput";
		public static final String DWN_SERV_INPUT_PACKET_SIZE = DWN_SERV_INPUT_BWBASE + "PacketSize";
		public static final String DWN_SERV_INPUT_RATE = DWN_SERV_INPUT_BWBASE + "Rate";

		public static final String DWN_SERV_OUTPUT_BWBASE = "DownloadOutput";
		public static final String DWN_SERV_OUTPUT_PACKET_SIZE = DWN_SERV_OUTPUT_BWBASE + "PacketSize";
		public static final String DWN_SERV_OUTPUT_RATE = DWN_SERV_OUTPUT_BWBASE + "Rate";

		//================================ Server (logical) call info ================================
		public static final String DSSRV_SERVER_CALL_BASE = "ServerCall";
		/**
		 * "ServerCall" is also the start of the notification and server-time bases below. Those
		 * bases are separate literals, so each group keeps its own three names, for example
		 * "ServerCall.duration" versus "ServerCallGetServerTime.duration".
		 */
		public static final String DSSRV_SERVER_CALL_DURATION = DSSRV_SERVER_CALL_BASE + ".duration";
		public static final String DSSRV_SERVER_CALL_NCONCURRENT = DSSRV_SERVER_CALL_BASE + ".nConcurrent";
		public static final String DSSRV_SERVER_CALL_FREQUENCY = DSSRV_SERVER_CALL_BASE + ".frequency";

		public static final String DSSRV_SERVER_CALL_NOTIFICATIONS_BASE = "ServerCallSendNotifications";
		public static final String DSSRV_SERVER_CALL_NOTIFICATIONS_DURATION = DSSRV_SERVER_CALL_NOTIFICATIONS_BASE + ".duration";
		public static final String DSSRV_SERVER_CALL_NOTIFICATIONS_NCONCURRENT = DSSRV_SERVER_CALL_NOTIFICATIONS_BASE + ".nConcurrent";
		public static final String DSSRV_SERVER_CALL_NOTIFICATIONS_FREQUENCY = DSSRV_SERVER_CALL_NOTIFICATIONS_BASE + ".frequency";


		public static final String DSSRV_SERVER_CALL_GET_NOTIFICATIONS_BASE = "ServerCallGetNotifications";
		public static final String DSSRV_SERVER_CALL_GET_NOTIFICATIONS_DURATION = DSSRV_SERVER_CALL_GET_NOTIFICATIONS_BASE + ".duration";
		public static final String DSSRV_SERVER_CALL_GET_NOTIFICATIONS_NCONCURRENT = DSSRV_SERVER_CALL_GET_NOTIFICATIONS_BASE + ".nConcurrent";
		public static final String DSSRV_SERVER_CALL_GET_NOTIFICATIONS_FREQUENCY = DSSRV_SERVER_CALL_GET_NOTIFICATIONS_BASE + ".frequency";

		public static final String DSSRV_SERVER_CALL_GET_SERVER_TIME_BASE = "ServerCallGetServerTime";
		public static final String DSSRV_SERVER_CALL_GET_SERVER_TIME_DURATION = DSSRV_SERVER_CALL_GET_SERVER_TIME_BASE + ".duration";
		public static final String DSSRV_SERVER_CALL_GET_SERVER_TIME_NCONCURRENT = DSSRV_SERVER_CALL_GET_SERVER_TIME_BASE + ".nConcurrent";
		public static final String DSSRV_SERVER_CALL_GET_SERVER_TIME_FREQUENCY = DSSRV_SERVER_CALL_GET_SERVER_TIME_BASE + ".frequency";

		//================================ Server (physical) download info ================================
		public static final String DSSRV_SERVER_BLOB_RECEIVING_BWBASE = "ServerBlobReceiving";
		/**
		 * Server bandwidth groups use the no-dot pattern too, for example
		 * "ServerBlobReceivingRate".
		 */
		public static final String DSSRV_SERVER_BLOB_RECEIVING_PACKET_SIZE = DSSRV_SERVER_BLOB_RECEIVING_BWBASE + "PacketSize";
		public static final String DSSRV_SERVER_BLOB_RECEIVING_RATE = DSSRV_SERVER_BLOB_RECEIVING_BWBASE + "Rate";

		public static final String DSSRV_SERVER_FILE_SENDING_BWBASE = "ServerFileSending";
		public static final String DSSRV_SERVER_FILE_SENDING_PACKET_SIZE = DSSRV_SERVER_FILE_SENDING_BWBASE + "PacketSize";
		public static final String DSSRV_SERVER_FILE_SENDING_RATE = DSSRV_SERVER_FILE_SENDING_BWBASE + "Rate";

		public static final String DSSRV_SERVER_SELECT_RESULT_BWBASE = "ServerSelectResult";
		public static final String DSSRV_SERVER_SELECT_RESULT_PACKET_SIZE = DSSRV_SERVER_SELECT_RESULT_BWBASE + "PacketSize";
		public static final String DSSRV_SERVER_SELECT_RESULT_RATE = DSSRV_SERVER_SELECT_RESULT_BWBASE + "Rate";

		//========================= Locking ==================================
		public static final String ZLOCK_LOCK_BASE = "Lock";
		/**
		 * Lock, LongLock, LockWait and LongLockWait each produce the three dotted names.
		 * "Lock.duration" and "LockWait.duration" differ only in their base.
		 */
		public static final String ZLOCK_LOCK_DURATION = ZLOCK_LOCK_BASE + ".duration";
		public static final String ZLOCK_LOCK_NCONCURRENT = ZLOCK_LOCK_BASE + ".nConcurrent";
		public static final String ZLOCK_LOCK_FREQUENCY = ZLOCK_LOCK_BASE + ".frequency";

		public static final String ZLOCK_LONG_LOCK_BASE = "LongLock";
		public static final String ZLOCK_LONG_LOCK_DURATION = ZLOCK_LONG_LOCK_BASE + ".duration";
		public static final String ZLOCK_LONG_LOCK_NCONCURRENT = ZLOCK_LONG_LOCK_BASE + ".nConcurrent";
		public static final String ZLOCK_LONG_LOCK_FREQUENCY = ZLOCK_LONG_LOCK_BASE + ".frequency";

		public static final String ZLOCK_LOCK_WAIT_BASE = "LockWait";
		public static final String ZLOCK_LOCK_WAIT_DURATION = ZLOCK_LOCK_WAIT_BASE + ".duration";
		public static final String ZLOCK_LOCK_WAIT_NCONCURRENT = ZLOCK_LOCK_WAIT_BASE + ".nConcurrent";
		public static final String ZLOCK_LOCK_WAIT_FREQUENCY = ZLOCK_LOCK_WAIT_BASE + ".frequency";

		public static final String ZLOCK_LONG_LOCK_WAIT_BASE = "LongLockWait";
		public static final String ZLOCK_LONG_LOCK_WAIT_DURATION = ZLOCK_LONG_LOCK_WAIT_BASE + ".duration";
		public static final String ZLOCK_LONG_LOCK_WAIT_NCONCURRENT = ZLOCK_LONG_LOCK_WAIT_BASE + ".nConcurrent";
		public static final String ZLOCK_LONG_LOCK_WAIT_FREQUENCY = ZLOCK_LONG_LOCK_WAIT_BASE + ".frequency";

		/**
		 * Single timer names written as full literals with ".duration" already included, not built
		 * from a base constant.
		 */
		public static final String DATAVIEWRESIZE_TIMERS_DURATION = "DataViewResize.duration";
		public static final String DATAVIEWUPDATEDISPLAY_TIMERS_DURATION = "DataViewWithDbagCacheUpdateDisplay.duration";

		public static final String EVENTMANAGERBLOCKING_TIMERS_DURATION = "EventManagerBlocking.duration";
		public static final String EVENTMANAGERHANDLECLICK_TIMERS_DURATION = "EventManagerHandleClick.duration";

		/**
		 * Both names start with "TriggerNotification", but no base constant holds that text, so
		 * editing one literal leaves the other unchanged.
		 */
		public static final String TRIGGER_NOTIFICATION_FREQUENCY = "TriggerNotification.frequency";
		public static final String TRIGGER_NOTIFICATION_TIMERS_DURATION = "TriggerNotification.duration";

		//========================== Java ==============================
		public static final String GC_DURATION = "GC_Duration";
		
		/**
		 * Like GC_DURATION, this is a standalone literal outside the base and suffix scheme.
		 */
		public static final String PHYS_CON_POOL_CONNECTIONS_ALLOCATED = "PhysicalConnectionsAllocated";
	}

	/**
	 * Display labels for units. The strings carry no conversion factors, and the per-second and
	 * per-minute forms are separate constants.
	 */
	public abstract static class Units {
		public static final String BIT = "bit";
		public static final String BYTE = "B";
		public static final String KILO_BIT = "kbit";
		public static final String KILO_BYTE = "kB";
		public static final String MEGA_BIT = "Mb";
		public static final String MEGA_BYTE = "MB";
		public static final String BIT_PER_SEC = "bit/s";
		public static final String BIT_PER_MIN = "bit/min";
		public static final String BYTE_PER_SEC = "B/s";
		public static final String BYTE_PER_MIN = "B/min";
		public static final String KILO_BIT_PER_SEC = "kbit/s";
		public static final String KILO_BIT_PER_MIN = "kbit/min";
		public static final String KILO_BYTE_PER_SEC = "kB/s";
		public static final String KILO_BYTE_PER_MIN = "kB/min";
		public static final String MEGA_BIT_PER_SEC = "Mbit/s";
		public static final String MEGA_BIT_PER_MIN = "Mbit/min";
		public static final String MEGA_BYTE_PER_SEC = "MB/s";
		public static final String MEGA_BYTE_PER_MIN = "MB/min";
		public static final String MILLISEC = "ms";
		public static final String SECOND = "s";
		public static final String MINUTE = "min";
	}
}
