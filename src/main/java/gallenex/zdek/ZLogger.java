/*
 * Routes domain-tagged log calls through one java.util.logging root logger that writes to an
 * optional console handler, an optional rotating file and an optional remote handler, and keeps a
 * separate file logger per registered client. Each DomainLogger filters by its own level when it
 * has one and otherwise by the root logger's level, then hands a LogData to doLog. doLog writes
 * directly when it can take the root lock; otherwise it parks the record in per-thread slot lists
 * that the next lock holder drains. ZFormatter turns every record into a timestamped line with a
 * hex thread id and a short level tag. initialize must run before logging or client registration,
 * because it creates the root logger and the client map.
 */
package gallenex.zdek;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import gallenex.zdek.system.MonitoredFrequency;

public class ZLogger
{
   // Class level lock
   //
   private static QuickLock smClassLock = new QuickLock();

   public static final String  CLIENT_LOG_HANDLER_NAME = "LOG_RECORD_HANDLER";
   public static final String  MESSAGE_SEPARATOR       = "&amp;";

   /**
    * Maps this logger's level names onto java.util.logging levels, so the root logger and its
    * handlers filter them with the standard ordering.
    */
   public static final Level  ERROR = Level.SEVERE;
   public static final Level  WARNING = Level.WARNING;
   public static final Level  INFO = Level.INFO;
   public static final Level  API = Level.CONFIG;
   public static final Level  FUNCTIONAL = Level.FINE;
   public static final Level  DEBUG = Level.FINER;
   public static final Level  FINE_DEBUG = Level.FINEST;
   
   public static Properties smProperties = new Properties();

   
   private static String smLevelsProperty;
   /**
    * Key for records that carry no LogData, such as logServiceMessage output; -1 matches none of
    * the level values used as the other keys.
    */
   private static final int SERVICE_LEVEL_VALUE = -1;

   /**
    * Keyed by Level.intValue, or by SERVICE_LEVEL_VALUE, and read by ZFormatter to find the short
    * tag and the frequency monitor to bump for each record.
    */
   private static HashMap<Integer, LevelInfo> smLevelInfo = new HashMap<Integer, LevelInfo>();
   
   private static Logger smLogger;
   private static Logger smDefaultClientLogger;
   private static HashMap<Long, Logger> smClientLoggers;
   private static ZLogFileHandler mFileHandler;
   private static ConsoleHandler mConsoleHandler;
   private static Handler mRemoteHandler;
   private static String mIdentifier = null;

   static
   {
      // The last argument is handed straight to MonitoredFrequency as its time scale; the first is
      // the tag printed between '=' signs.
      smLevelInfo.put(SERVICE_LEVEL_VALUE, new LevelInfo("LOG",  "LogService",3600));
      smLevelInfo.put(ERROR.intValue(),    new LevelInfo("ERR",  "LogError",3600));
      smLevelInfo.put(WARNING.intValue(),  new LevelInfo("WRN",  "LogWarning",3600));
      smLevelInfo.put(INFO.intValue(),     new LevelInfo("INF",  "LogInfo",3600));
      smLevelInfo.put(API.intValue(),      new LevelInfo("API",  "LogApi",60));
      smLevelInfo.put(FUNCTIONAL.intValue(), new LevelInfo("FUN", "LogFunctional",60));
      smLevelInfo.put(DEBUG.intValue(),      new LevelInfo("DBG", "LogDebug",60));
      smLevelInfo.put(FINE_DEBUG.intValue(), new LevelInfo("FDB", "LogFineDebug",60));
   }

   /**
    * Returns null when no domain, real or stub, has been registered under that name.
    */
   public static DomainLogger tryGetDomain(String domainName)
   {
      try (QuickLock lock = smClassLock.lock())
      {
         return DomainLogger.smDomainTbl.get(domainName);
      }
   }

   /**
    * A stub registers itself in the table through the DomainLogger constructor, so a level set
    * from the settings before the real domain exists is copied over when that domain is created.
    */
   private static DomainLogger getDomainOrStub(String domainName)
   {
      try (QuickLock lock = smClassLock.lock())
      {
         DomainLogger logger = DomainLogger.smDomainTbl.get(domainName);

         if (logger == null)
         {
            logger = new UnspecifiedDomain(domainName);
         }

         return logger;
      }
   }
   
   /**
    * Only log_file, log_level, do_log_console, file_limit and file_count are read in this class,
    * all by initialize; refreshLogLevels re-reads log_level alone.
    */
   public static class Properties extends ZProperties
   {
      protected Properties()
      {
         super("zlogger");
      }

      public StringProperty mLogFile  = new StringProperty("log_file"); 
      public StringProperty mLogLevel = new StringProperty("log_level"); 

      public BoolProperty mDoLogConsole = new BoolProperty("do_log_console", true);

      public IntProperty  mFileLimit   = new IntProperty("file_limit");
      public IntProperty  mFileCount   = new IntProperty("file_count");
      public IntProperty  mLowLimit    = new IntProperty("low_limit");
      public IntProperty  mHighLimit   = new IntProperty("high_limit");
      public IntProperty  mMaxDelayedLogs   = new IntProperty("max_delayed_logs");
      public IntProperty  mSlotCount   = new IntProperty("slot_count");

      
   }
   
   public enum Action
   {
      LOG_RECORD,
      LOG_BULK_RECORDS
   }

   public enum ActionParameter
   {
      USER_ID,
      LOG_FILE,
      LOG_FILE_LIMIT,
      LOG_FILE_COUNT,
      MESSAGE
   }

   public enum ResponseParameter
   {
      LOG_LEVEL,
      CLIENTS_TO_LOG
   }

   /**
    * Any formatting failure, such as a placeholder with no matching parameter, is rethrown
    * unchecked, so the caller's log call fails instead of writing a partial line.
    */
   static String applyStringFormat(String message, Object[] parameters)
   {
      String formatted;

      try
      {
         formatted = String.format(message, parameters);
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }

      return formatted;
   }

   /**
    * Unlike setLevel, this also clears every registered domain's own level, so afterwards all
    * domains follow the root level until they are given a level again.
    */
   public static final void resetLevelsTo(Level logLevel)
   {
      smLogger.setLevel(logLevel);

      try (QuickLock lock = smClassLock.lock())
      {
         for (DomainLogger logger : DomainLogger.smDomainTbl.values())
         {
            logger.mHasSpecificLogLevel = false;
         }
      }
   }

   public static final void setLevel(Level logLevel)
   {
      smLogger.setLevel(logLevel);
   }

   /**
    * Heavy-load state and the two drain flags are written only inside logForAllThreads under the
    * heavy-load write lock, and smIsUnderHeavyLoad is read by doLog under the read lock.
    */
   private static boolean smIsUnderHeavyLoad = false;
   private static boolean smMustCheckL1Slots = true;
   private static boolean smMustCheckL2Slots = false;
   private static long smLastLogFlush = 0;
   private static final int N_LOG_SLOT_L1 = 5;
   private static final int N_LOG_SLOT_L2 = 25;

   private static Lock smRootLogLock = new ReentrantLock();
   private static ZLock.ReadWrite smHeavyLoadLock = new ZLock.ReadWrite("LogHeavyLoadLock", FunctionContext.TimeScale.MILLISECOND);
   
   /**
    * Holds the raw message and parameters so formatting is put off until a handler's formatter
    * calls toString; mActualLevel keeps the caller's level even when the record is sent at ERROR.
    */
   private static class LogData
   {
      public long mThreadId;
      public String mDomainName;
      public String mContext;
      public String mMessage;
      public Object[] mParameters;
      public Level mActualLevel;

      public LogData(long threadId, Level actualLevel, String domainName, String context, String message, Object[] parameters)
      {
         mActualLevel = actualLevel;
         mDomainName = domainName;
         mContext = context;
         mMessage = message;
         mParameters = parameters;
         mThreadId = threadId;
      }

      public String toString()
      {
         String formatted;

         try
         {
            // The domain name and context are joined in front of the message before formatting, so
            // a '%' inside either one is read as a format specifier.
            formatted = applyStringFormat("[" + mDomainName + "] " + mContext + ": " + mMessage, mParameters);
         }
         catch (Exception e)
         {
            throw new RuntimeException(e);
         }

         return formatted;
      }
   }

   private static class LogElement
   {
      long mLogTime;
      Level mLogLevel;
      LogData mLogData;
   }

   private static class LogSlotData
   {
      LinkedList<LogElement> mLogElements = null;      
   }

   /**
    * An array of monitors, each owning a list that is null when empty; threads are spread over the
    * slots by id to lower contention.
    */
   private static class LogSlotsLevel
   {
      public LogSlotData mSlots[];

      public LogSlotsLevel(int size) 
      {
         mSlots = new LogSlotData[size];

         for (int i = 0; i < size; i++)
         {
            mSlots[i] = new LogSlotData();
         }
      }
   }

   private static LogSlotsLevel smLevel1Slots = new LogSlotsLevel(N_LOG_SLOT_L1);
   private static LogSlotsLevel smLevel2Slots = new LogSlotsLevel(N_LOG_SLOT_L2);

   private static void putLogInSlot(LogSlotsLevel slotLevel, long logTimeMs, Level level, LogData logData, long threadId)
   {
      LogElement element = new LogElement();
      // Thread ids are reduced modulo the slot count: thread 17 goes to slot 2 of the 5 level-1
      // slots and to slot 17 of the 25 level-2 slots.
      int slot = (int)(threadId % slotLevel.mSlots.length);
      
      element.mLogTime = logTimeMs;
      element.mLogLevel = level;
      element.mLogData = logData;

      synchronized (slotLevel.mSlots[slot])
      {
         LinkedList<LogElement> elements = slotLevel.mSlots[slot].mLogElements;

         // The list is created lazily, because a null list is how logLevelSlots and hasQueuedLogs
         // tell that a slot is empty.
         if (elements == null)
         {
            elements = new LinkedList<LogElement>();
            slotLevel.mSlots[slot].mLogElements = elements;
         }

         elements.add(element);
      }
   }

   /**
    * Must be called while holding smRootLogLock; returns how many queued records were written.
    */
   private static int logLevelSlots(LogSlotsLevel slotLevel)
   {
      int size = 0;

      for (int i = 0; i < slotLevel.mSlots.length; i++)
      {
         LinkedList<LogElement> elements;

         // The list is detached under the slot monitor and written afterwards, so producers block
         // only for the swap and not while handlers do I/O.
         synchronized (slotLevel.mSlots[i])
         {
            elements = slotLevel.mSlots[i].mLogElements;
            slotLevel.mSlots[i].mLogElements = null;
         }

         if (elements != null)
         {
            for (LogElement element : elements)
            {
               // The original enqueue time is restored on the record, and the message "%s" with
               // the LogData parameter lets ZFormatter format it the same way as a direct log
               // call.
               LogRecord record = new LogRecord(element.mLogLevel, "%s");
               record.setMillis(element.mLogTime);
               record.setParameters(new Object[] { element.mLogData });
               record.setLoggerName(smLogger.getName());
               smLogger.log(record);
            }

            size += elements.size();
         }
      }

      return size;
   }

   /**
    * Runs only under smRootLogLock: drains whichever slot levels the previous flush chose, writes
    * the current record, then decides from the drained count which level later writers should
    * queue into.
    */
   private static void logForAllThreads(long currentTimeMs, Level level, LogData logData)
   {
      int totalDelayedLogs = 0;

      // Let's check Level 1 slots first

      if (smMustCheckL1Slots)
      {
         totalDelayedLogs += logLevelSlots(smLevel1Slots);
      }

      if (smMustCheckL2Slots)
      {
         totalDelayedLogs += logLevelSlots(smLevel2Slots);
      }

      // Queued records are written before this one, so its line comes after the older lines it was
      // held behind.
      smLogger.log(level, "%s", logData);

      // Adjust the high/low state

      long timeSinceLastFlush = currentTimeMs - smLastLogFlush;

      if (timeSinceLastFlush == 0)
      {
         timeSinceLastFlush = 1;
      }

      // Long integer division of queued records by elapsed milliseconds: 50 records over 2 ms
      // gives 25, which is heavy load, while 100 over 10 ms gives 10, which is not.
      boolean isUnderHeavyLoad = (totalDelayedLogs / timeSinceLastFlush) > 20;
      boolean mustCheckSlots1_next = false;
      boolean mustCheckSlots2_next = false;
      
      if (isUnderHeavyLoad)
      {
         if (smIsUnderHeavyLoad)
         {
               
         }

         mustCheckSlots2_next = true;
      }
      else
      {
         if (smIsUnderHeavyLoad)
         {

         }

         mustCheckSlots1_next = true;
      }

      // Only one slot level is drained on the next flush. While under heavy load, records already
      // waiting in level 1 are written once the root lock is released.
      try (ZLocker lock = new ZLocker(smHeavyLoadLock.writeLock()))
      {
         smIsUnderHeavyLoad = isUnderHeavyLoad;

         smMustCheckL1Slots = mustCheckSlots1_next;
         smMustCheckL2Slots = mustCheckSlots2_next;

         smLastLogFlush = currentTimeMs;
      }
   }

   /**
    * When the root lock is busy the record is queued rather than waited on, so a logging thread
    * never blocks on another thread's handler I/O.
    */
   private static void doLog(Level level, LogData logData)
   {
      long currentTimeMs = System.currentTimeMillis();
      long threadId = logData.mThreadId;

      if (smRootLogLock.tryLock())
      {
         try
         {
            logForAllThreads(currentTimeMs, level, logData);
         }
         finally
         {
            smRootLogLock.unlock();
         }
      }
      else
      {
         boolean doMustCheckL2Slots;

         try (ZLocker lock = new ZLocker(smHeavyLoadLock.readLock()))
         {
            doMustCheckL2Slots = smIsUnderHeavyLoad;
         }

         // Under heavy load new records go to the 25 level-2 slots, which spreads threads over
         // more monitors than the 5 level-1 slots.
         putLogInSlot(doMustCheckL2Slots? smLevel2Slots : smLevel1Slots, currentTimeMs, level, logData, threadId);
      }

      // Records queued while another thread held the root lock are written here once it is free.
      while (hasQueuedLogs() && smRootLogLock.tryLock())
      {
         try
         {
            // Both levels are drained here, whichever level the heavy-load flags currently select.
            logLevelSlots(smLevel1Slots);
            logLevelSlots(smLevel2Slots);
         }
         finally
         {
            smRootLogLock.unlock();
         }
      }
   }

   /**
    * Stops at the first slot holding a non-null list, which logLevelSlots resets to null after
    * draining.
    */
   private static boolean hasQueuedLogs()
   {
      for (LogSlotsLevel slotLevel : new LogSlotsLevel[] {smLevel1Slots, smLevel2Slots})
      {
         for (LogSlotData slotData : slotLevel.mSlots)
         {
            synchronized (slotData)
            {
               if (slotData.mLogElements != null)
               {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Does nothing until initialize has set smLogger. A record passes when its level is at or above
    * the domain's own level, or else the root level.
    */
   public static final void log(Level level, DomainLogger domain, String context, String message, Object... parameters)
   {
      Level actualLevel = level;

      if (smLogger != null)
      {
         // A domain with its own level is filtered here and then logged as ERROR,
         // so that the root logger's level does not filter it again.

         if (domain.mHasSpecificLogLevel)
         {
            if (level.intValue() < domain.mSpecificLogLevel.intValue())
            {
               return;
            }

            level = ERROR;
         }
         
         if (!smLogger.isLoggable(level))
         {
            return;
         }

         long threadId = Thread.currentThread().getId();

         LogData logData = new LogData(threadId, actualLevel, domain.mName, context, message, parameters);

         // Here the record is formatted at once and logged as a plain string; doubling each '%'
         // makes a later String.format over the message give back a single literal '%'.
         if (ZDek.isInGWT())
         {
            smLogger.log(level, logData.toString().replace("%", "%%"));
         }
         else
         {
            doLog(level, logData);
         }
      }
   }

   /**
    * Sent at ERROR without parameters, so it gets past any root level except OFF and is tagged as
    * a service message by ZFormatter.
    */
   private static final void logServiceMessage(String message)
   {
      smLogger.log(ERROR, message);
   }

   /**
    * Index 0 is OFF and 1 to 7 run from ERROR down to FINE_DEBUG, so 3 gives INFO; any other value
    * throws ZException.
    */
   public static final Level getLevel(int value) throws Exception
   {
      final Level levelTbl[] = {Level.OFF, ERROR, WARNING, INFO, API, FUNCTIONAL, DEBUG, FINE_DEBUG};
      Level level;

      if ((value >= 0) && (value < levelTbl.length))
      {
         level = levelTbl[value];
      }
      else
      {
         throw new ZException(String.format("Invalid log level: %d", value));
      }

      return level;
   }

   /**
    * Must run after initialize, since the handler is attached to smLogger; it accepts every level
    * and uses the same line format as the other handlers.
    */
   public static void setRemoteHandler(Handler r)
   {
      mRemoteHandler = r;
      smLogger.addHandler(mRemoteHandler);
      mRemoteHandler.setLevel(Level.ALL);
      mRemoteHandler.setFormatter(new ZFormatter());
   }
   
   public static void refreshLogLevels() throws Exception
   {
      ZProperty.refresh(smProperties.mLogLevel);
      updateLogLevels();
   }

   public static void refreshLogLevels(InputStream options) throws Exception
   {
      ZProperty.refresh(options, smProperties.mLogLevel);
      updateLogLevels();
   }

   /**
    * Reapplies log_level only when the string differs from the last one applied. Entries split on
    * ';' with blanks and tabs removed: "3;net=5" first resets everything to INFO and clears every
    * domain level, then gives domain "net" FUNCTIONAL.
    */
   static void updateLogLevels() throws Exception
   {
      String levels = smProperties.mLogLevel.get();
      
      if (Objects.equals(levels, smLevelsProperty))
      {
         return;
      }

      // The string is recorded before parsing, so if an entry throws, the same string is skipped
      // by the next refresh.
      logServiceMessage("=========> Update Log levels to: " + levels + "\n");
      smLevelsProperty = levels;

      String logSettings[] = null;
      String logLevelSplits[];

      if (levels != null)
      {
         logSettings = levels.replaceAll("[ \\t]", "").split(";");
      }

      if (logSettings != null)
      {
         for (int i = 0; i < logSettings.length; i++)
         {
            logLevelSplits = logSettings[i].split("=");

            if (logLevelSplits.length == 1)
            {
               Level newLevel = getLevel(Integer.parseInt(logLevelSplits[0]));

               // resetLevelsTo clears domain levels, so a bare level placed after domain entries
               // wipes the levels those entries just set.
               resetLevelsTo(newLevel);
            }
            else if (logLevelSplits.length == 2)
            {
               int newLevel = Integer.parseInt(logLevelSplits[1]);
               DomainLogger logger = getDomainOrStub(logLevelSplits[0]);

               logger.setLevel(getLevel(newLevel));
            }
            else
            {
               // An entry with more than one '=' fails here; entries read before it have already
               // been applied.
               throw new ZException(String.format("Invalid log setting: %s", logSettings[i]));
            }
         }
      }      
   }

   private static class LevelInfo
   {
      String mShortName;
      MonitoredFrequency mFrequencyMonitor;

      LevelInfo(String shortName, String freqName, int timeScale)
      {
         mShortName = shortName;
         mFrequencyMonitor = new MonitoredFrequency(freqName + "Frequency", timeScale);
      }
   }

   /**
    * A second call returns at once, so handler settings are fixed by the first call.
    */
   public static void initialize(String loggerName) throws Exception
   {
      if (smLogger != null)
      {
         return;
      }

      String logFile = smProperties.mLogFile.get();

      if (logFile != null && logFile.isEmpty())
      {
         logFile = null;
      }

      String levels = smProperties.mLogLevel.get();
         
      String logSettings[] = null;
      String logLevelSplits[];

      if (levels != null)
      {
         logSettings = levels.replaceAll("[ \\t]", "").split(";");
      }

         //
         // The client logger is initialized with the same values of the logger
         //
      smLogger = Logger.getLogger(loggerName);
      smLogger.setLevel(Level.OFF);
      smLogger.setLevel(Level.ALL);
   
      smDefaultClientLogger = Logger.getLogger("default_client_logger");
      smDefaultClientLogger.setLevel(Level.ALL);
      smDefaultClientLogger.setUseParentHandlers(false);
      smClientLoggers = new HashMap<>();

      smLogger.setUseParentHandlers(false);

      // The console handler, and the file handler below, are shared with the default client
      // logger, so client records with no registered client reach the same outputs.
      if (smProperties.mDoLogConsole.get())
      {
         mConsoleHandler = new ConsoleHandler();
         smLogger.addHandler(mConsoleHandler);
         mConsoleHandler.setLevel(Level.ALL);
      
         smDefaultClientLogger.addHandler(mConsoleHandler);
      }

      if (logFile != null)
      {
         int fileLimit = smProperties.mFileLimit.get();
         int fileCount = smProperties.mFileCount.get();

         // A zero limit becomes 1 MiB and anything under 10 KiB is raised to 10 KiB, so a
         // configured 4096 becomes 10240; a zero count becomes 10 files.
         if (fileLimit == 0)
         {
            fileLimit = 1 * 1024 * 1024;
         }

         if (fileLimit < (10 * 1024))
         {
            fileLimit = 10 * 1024;
         }
            
         if (fileCount == 0)
         {
            fileCount = 10;
         }

         mFileHandler = new ZLogFileHandler(logFile, fileLimit, fileCount, false);
         mFileHandler.setEncoding("UTF-8");

         smLogger.addHandler(mFileHandler);
         smDefaultClientLogger.addHandler(mFileHandler);
      }

      // Runs after all handlers are attached, which gives the shared console and file handlers
      // ZFormatter for client records too.
      for (Handler h : smLogger.getHandlers())
      {
         h.setFormatter(new ZFormatter());
      }


      if (logSettings != null)
      {
         for (int i = 0; i < logSettings.length; i++)
         {
            logLevelSplits = logSettings[i].split("=");

            if (logLevelSplits.length == 1)
            {
               // A bare level here only sets the root level; no domain has a level of its own yet
               // except those set by earlier entries.
               setLevel(getLevel(Integer.parseInt(logLevelSplits[0])));
            }
            else if (logLevelSplits.length == 2)
            {
               int newLevel = Integer.parseInt(logLevelSplits[1]);
               DomainLogger logger = getDomainOrStub(logLevelSplits[0]);

               logger.setLevel(getLevel(newLevel));
            }
            else
            {
               throw new ZException(String.format("Invalid log setting: %s", logSettings[i]));
            }
         }
      }      

      logServiceMessage("Start logging -- loggerName: " + loggerName);
   }

   /**
    * Closes the handlers and empties the client map but leaves smLogger set, so a later initialize
    * returns early and does not reopen them.
    */
   public static void stop()
   {
      if (mFileHandler != null)
      {
         smLogger.removeHandler(mFileHandler);
         smDefaultClientLogger.removeHandler(mFileHandler);
         mFileHandler.close();
      }

      if (mConsoleHandler != null)
      {
         smLogger.removeHandler(mConsoleHandler);
         smDefaultClientLogger.removeHandler(mConsoleHandler);
         mConsoleHandler.close();
      }

      // Keys are copied to an array first because entries are removed from the map inside the
      // loop.
      for (Object handlerId :smClientLoggers.keySet().toArray())
      {
         Logger logger = smClientLoggers.remove(handlerId);

         for (Handler h : logger.getHandlers())
         {
            h.close();
            logger.removeHandler(h);
         }
      }

      if (mRemoteHandler != null)
      {
         smLogger.removeHandler(mRemoteHandler);
         mRemoteHandler.close();
      }
   }

   /**
    * Unknown or unregistered client ids fall back to the default client logger, which writes to
    * the main console and file handlers.
    */
   private static Logger getClientLogger(Long clientId)
   {
      Logger mClientLogger = smClientLoggers.get(clientId);

      if (mClientLogger == null)
      {
            //
            // It may be that actually the client identifier was not sent so let's log into the default file
            //
         mClientLogger = smDefaultClientLogger;
      }

      return mClientLogger;
   }

   private ZLogger()
   {
      
   }

   /**
    * Register a new listener of client log events
    * 
    * @param clientId The ID of the client
    */
   public static void registerClientLogger(Long clientId, String logFile, int fileLimit, int fileCount)
   {
      synchronized (smClientLoggers)
      {
         if (smClientLoggers.containsKey(clientId))
         {
               //
               // The client is already registered
               //
            return;
         }

         try
         {
            Logger mClientLogger = Logger.getLogger("client_logger:" + clientId);

            mClientLogger.setLevel(Level.ALL);

            ZLogFileHandler clientFileHandler = new ZLogFileHandler(logFile, fileLimit, fileCount, false);
            // Client lines are written exactly as received, with no timestamp or level tag.
            clientFileHandler.setFormatter(new ZClientLogRecordFormatter());
            mClientLogger.addHandler(clientFileHandler);

            smClientLoggers.put(clientId, mClientLogger);
         }
         catch (SecurityException | IOException e)
         {
            logServiceMessage("Could not initialize file logger for client " + clientId + " and file location " + logFile);
            e.printStackTrace();
         }
      }
   }

   /**
    * Unregister a listener of client events. Closes all handlers,
    * and removes them from the client logger
    * 
    * @param clientId
    */
   public static void unregisterClientLogger(Long clientId)
   {
      synchronized (smClientLoggers)
      {
         if (!smClientLoggers.containsKey(clientId))
         {
            return;
         }

         Logger mClientLogger = smClientLoggers.remove(clientId);

         // Each handler is flushed before closing so buffered lines reach the client's file.
         for (Handler h : mClientLogger.getHandlers())
         {
            h.flush();
            h.close();
            mClientLogger.removeHandler(h);
         }
      }
   }

   public static void logRecordFromClient(long clientId, String message)
   {
      // Level.ALL lets the record past any logger level, and because it carries no parameters
      // ZFormatter treats it as a service record.
      getClientLogger(clientId).log(Level.ALL, message);
   }

   private static class ZClientLogRecordFormatter extends Formatter
   {
      public String format(LogRecord record)
      {
         return record.getMessage();
      }
   } 

   private static class ZFormatter extends Formatter
   {
      @Override
      public String format(LogRecord record)
      {
         // The timestamp comes from the record's own time, which for queued records is when they
         // were logged and not when they were written.
         ZDate timestamp = new ZDate(new Date(record.getMillis()), ZDate.Precision.MILLISECOND);
         String threadDesignator = null;
         long threadId = Thread.currentThread().getId();
         String identifier = mIdentifier;
         int actualLevel = SERVICE_LEVEL_VALUE;

         // Records from the domain path carry exactly one LogData; its thread id and original
         // level replace the formatting thread's id and the possibly raised ERROR level.
         Object logParameters[] = record.getParameters();

         // Domain logs carry a single LogData parameter; records without
         // parameters are treated as service messages
         //
         if ((logParameters == null) || (logParameters.length == 0))
         {
            actualLevel = SERVICE_LEVEL_VALUE;
         }
         else
         {
            LogData logData = (LogData)logParameters[0];

            actualLevel = logData.mActualLevel.intValue();
            threadId = logData.mThreadId;
         }

         if (threadDesignator == null)
         {
            // The thread id is printed as at least four hex digits: thread 26 becomes "001A".
            threadDesignator = String.format("%04X", threadId);
         }

         LevelInfo levelInfo = smLevelInfo.get(actualLevel);
         assert(levelInfo != null);
         
         // Every formatted record, client lines included, is counted on the monitor for its level.
         levelInfo.mFrequencyMonitor.declareOccurrence();

         // Client records going through the shared console and file handlers are returned as is,
         // after being counted.
         if (record.getLoggerName().equals("default_client_logger"))
         {
            return record.getMessage();
         }
         else
         {
            // Lines read "<timestamp> <thread> =<tag>= <message>"; String.format expands the "%s"
            // with the LogData parameter, whose toString does the deferred formatting.
            return String.format("%s %s =%s= %s\n", timestamp.toComparableString(), threadDesignator, levelInfo.mShortName, String.format(record.getMessage(), logParameters));
         }
      }
   }

   /**
    * Identifies this installation, for log purposes. For example, this installation may be
    * identified with a specific client name.
    * 
    * @param identifier a unique identifier for this installation.
    */
   public static void setIdentifier(String identifier)
   {
      mIdentifier = identifier;
   }

   /**
    * One instance per name: creating a second non-stub domain with a name already taken throws
    * AssertionError, while a stub created earlier from log_level is replaced and its level kept.
    */
   public static class DomainLogger
   {
      private static HashMap<String, DomainLogger> smDomainTbl = new HashMap<>();

      private String mName;
      private boolean mHasSpecificLogLevel = false;
      private Level mSpecificLogLevel;
      boolean mIsStub = false;
      
      protected DomainLogger(String domainName)
      {
         try (QuickLock lock = smClassLock.lock())
         {
            DomainLogger existingLogger = smDomainTbl.get(domainName);

            if (existingLogger != null)
            {
               if (existingLogger.mIsStub)
               {
                  smDomainTbl.remove(domainName);
                  mHasSpecificLogLevel = existingLogger.mHasSpecificLogLevel;
                  mSpecificLogLevel = existingLogger.mSpecificLogLevel;
               }
               else
               {
                  throw new AssertionError("Logger Domain already defined");
               } 
            }

            mName = domainName;
            smDomainTbl.put(domainName, this);
         }
      }

      /**
       * Same test log applies before writing, so callers can skip building costly arguments when
       * nothing would be written.
       */
      public boolean isLoggable(Level level)
      {
         if (mHasSpecificLogLevel)
         {
            return level.intValue() >= mSpecificLogLevel.intValue();
         }

         return smLogger.isLoggable(level);
      }

      /**
       * Takes effect on the next log call; resetLevelsTo or a bare level in a later refresh clears
       * it.
       */
      public final void setLevel(Level level)
      {
         mHasSpecificLogLevel = true;
            mSpecificLogLevel = level;
      }
      
      public final void setDefaultLevel()
      {
         mHasSpecificLogLevel = false;
      }
      
      public final void log(Level level, String context, String message, Object... parameters)
      {
         ZLogger.log(level, this, context, message, parameters);
      }
      
      public final void error(String context, String message, Object... parameters)
      {
         ZLogger.log(ERROR, this, context, message, parameters);
      }
      
      public final void warning(String context, String message, Object... parameters)
      {
         ZLogger.log(WARNING, this, context, message, parameters);
      }

      public final void info(String context, String message, Object... parameters)
      {
         ZLogger.log(INFO, this, context, message, parameters);
      }

      public final void api(String context, String message, Object... parameters)
      {
         ZLogger.log(API, this, context, message, parameters);
      }

      public final void functional(String context, String message, Object... parameters)
      {
         ZLogger.log(FUNCTIONAL, this, context, message, parameters);
      }
      
      public final void debug(String context, String message, Object... parameters)
      {
         ZLogger.log(DEBUG, this, context, message, parameters);
      }
      
      public final void fineDebug(String context, String message, Object... parameters)
      {
         ZLogger.log(FINE_DEBUG, this, context, message, parameters);
      }

      public final void logException(Throwable e)
      {
         logException(e, ERROR);
      }

      /**
       * The stack trace is passed as a format parameter, so '%' signs in it are not read as format
       * specifiers.
       */
      public final void logException(Throwable e, Level level)
      {
         // The level decides whether anything is written, and the entry goes out at that level.
         if (isLoggable(level))
         {
            StringWriter sWriter   = new StringWriter();
            PrintWriter  pWriter   = new PrintWriter(sWriter);

            e.printStackTrace(pWriter);
            log(level, ApplicationContext.getCurrentContextName(), Messages.getString("ZLogger.1"), ZException.getMessageWithDetails(e), sWriter.toString()); 
         }     
      }
   }

   /**
    * Placeholder made by getDomainOrStub so a level from the settings can be held for a domain
    * that has not been created yet.
    */
   private static class UnspecifiedDomain extends DomainLogger
   {
      protected UnspecifiedDomain(String domainName)
      {
         super(domainName);
         mIsStub = true; // NOTE This flag is necessary to mark is as a temporary instance of the logger
      }
   }
}
