/*
 * Collects monitoring output for up to two sinks chosen from the configured monitor outputs: a
 * text dump sent to the monitor logger ("log") and a batch of SQL insert statements run on a
 * database connection ("db"). logState appends one metric's state to each enabled buffer under the
 * object lock, and once 200 calls have built up it calls flushState itself. message only queues a
 * record under a separate lock. flushState swaps out that queue, writes its records as inserts in
 * batches of up to 200 and logs errors and warnings, then empties the state buffers under the
 * object lock and runs the saved state inserts after releasing it.
 */
package gallenex.zdek.system;

import java.util.LinkedList;

import gallenex.model.zdeksystem.M_SYS_MonitoringMessage;
import gallenex.model.zdeksystem.M_SYS_MonitoringValue;
import gallenex.model.zdeksystem.MonitoringMessageLevel;
import gallenex.model.zdeksystem.MonitoringMessageType;
import gallenex.zdek.FunctionContext;
import gallenex.zdek.QuickLock;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDekProperties;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZLogger;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Sql;

public class DBLogger implements MonitorLogger
{
   /**
    * Guards mLogString, mDBString, mLogCount and mDumpDate; mMessagesLock guards only
    * mMessagesList, so message() never waits on a state flush.
    */
   private ZLock mObjectLock = new ZLock("MonitorDBLoggerLock", FunctionContext.TimeScale.MILLISECOND);
   private QuickLock mMessagesLock = new QuickLock();
   private DatabaseConnection.Provider mDBProvider;
   private String mApplicationName;
   private String mApplicationId;
   /**
    * Stays null unless "db" is a configured output; while null, neither state rows nor message
    * rows are sent to the database.
    */
   private StringBuilder mDBString = null;
   private StringBuilder mLogString = null;
   private int mLogCount = 0;
   /**
    * Timestamp shared by every state row written since the last flush; flushState resets it to
    * null so the next dump gets a fresh one.
    */
   private String mDumpDate = null;
   private LinkedList<SystemMonitor.MessageInfo> mMessagesList = new LinkedList<>();

   /**
    * Used in three roles: the context truncation length, the number of logState calls that forces
    * a flush, and the size of each message insert batch.
    */
   private static final int MAX_CONTEXT = 200;

   private static String getContextWithLimitedSize(String context)
   {
      // A 250-character context keeps its first 200 characters, a shorter one is kept whole, and
      // null becomes an empty string.
      return (context == null) ? "" : context.substring(0, Math.min(context.length(), MAX_CONTEXT));
   }

   public DBLogger(String applicationName, String applicationId, DatabaseConnection.Provider DBProvider)
      throws ZException
   {
      mApplicationName = applicationName;
      mApplicationId = applicationId;
      mDBProvider = DBProvider;
      // Any name other than "db" or "log" aborts construction with a ZException; an empty list
      // leaves both buffers null, so flushes write nothing.
      for (String type : ZDekProperties.smProperties.mMonitorOutputs.get())
      {
         switch (type)
         {
            case "db" : mDBString = new StringBuilder(); break;
            case "log" : mLogString = new StringBuilder(); break;
            default : throw new ZException("Unknown monitoring output: " + type);
         }
      }
   }

   @Override
   public void setApplicationId(String applicationId)
   {
      mApplicationId = applicationId;
   }

   @Override
   public void logState(
      String name, String unit,
      double currValue, String currContext,
      double minValue, ZDate minValueTime, String minValueContext,
      double maxValue, ZDate maxValueTime, String maxValueContext,
      double average, double standardDeviation,
      int warningCount, int errorCount) throws Exception
   {
      try (ZLocker locker = new ZLocker(mObjectLock))
      {
         // The text dump is built only when the logger accepts FUNCTIONAL entries; the database
         // side fills up either way.
         if (mLogString != null && SystemMonitor.smLogger.isLoggable(ZLogger.FUNCTIONAL))
         {
            // An empty buffer means this is the first entry since the last flush, so the dump
            // header goes in once per dump.
            if (mLogString.length() == 0)
            {
               mLogString.append("======== DUMP SYSTEM STATE ========\n");
            }
            mLogString.append(String.format("%s:\n", name));
            mLogString.append(String.format(
               "\tmin: %g %s at %s for %s\n", minValue, unit, minValueTime.toComparableString(), minValueContext));
            mLogString.append(String.format(
               "\tmax: %g %s at %s for %s\n", maxValue, unit, maxValueTime.toComparableString(), maxValueContext));
            mLogString.append(String.format(
               "\tnow: %g %s for %s\n", currValue, unit, currContext));
         }

         if (mDBString != null)
         {
            // The first state row after a flush fixes the dump date, and later rows reuse it until
            // the next flush.
            if (mDumpDate == null)
            {
               mDumpDate = ZDate.now().toComparableString();
            }

            mDBString.append(Sql.buildInsert(
               M_SYS_MonitoringValue.table,
               M_SYS_MonitoringValue.col_DumpDateTime, mDumpDate,
               M_SYS_MonitoringValue.col_AppName, mApplicationName,
               M_SYS_MonitoringValue.col_AppIdentifier, mApplicationId,
               M_SYS_MonitoringValue.col_VariableName, name,
               M_SYS_MonitoringValue.col_Unit, unit,
               M_SYS_MonitoringValue.col_CurrValue, currValue,
               M_SYS_MonitoringValue.col_MinValue, minValue,
               M_SYS_MonitoringValue.col_MinValueTime, minValueTime,
               M_SYS_MonitoringValue.col_MinValueContext, getContextWithLimitedSize(minValueContext),
               M_SYS_MonitoringValue.col_MaxValue, maxValue,
               M_SYS_MonitoringValue.col_MaxValueTime, maxValueTime,
               M_SYS_MonitoringValue.col_MaxValueContext, getContextWithLimitedSize(maxValueContext),
               M_SYS_MonitoringValue.col_Average, average,
               M_SYS_MonitoringValue.col_StandardDeviation, standardDeviation,
               M_SYS_MonitoringValue.col_WarningCount, warningCount,
               M_SYS_MonitoringValue.col_ErrorCount, errorCount));
         }

         // Counts every call whatever outputs are enabled, so the 200th call flushes at once and
         // flushState sets the count back to zero.
         mLogCount++;
         if (mLogCount >= MAX_CONTEXT)
         {
            flushState();
         }
      }
   }

   @Override
   public void flushState() throws Exception
   {
      LinkedList<SystemMonitor.MessageInfo> messagesList = null;
      try (QuickLock lock = mMessagesLock.lock())
      {
         if (!mMessagesList.isEmpty())
         {
            // Taking the list reference and putting a fresh list in its place lets the lock be
            // released before any database work; messages arriving meanwhile go into the new list.
            messagesList = mMessagesList;
            mMessagesList = new LinkedList<>();
         }
      }

      if (messagesList != null)
      {
         // Number of inserts waiting in dbMessageString, sent once it reaches 200.
         int count = 0;
         StringBuilder dbMessageString = new StringBuilder();
         for (SystemMonitor.MessageInfo info : messagesList)
         {
            if (mDBString != null)
            {
               dbMessageString.append(Sql.buildInsert(
                  M_SYS_MonitoringMessage.table,
                  M_SYS_MonitoringMessage.col_MessageDateTime, info.mDate,
                  M_SYS_MonitoringMessage.col_AppName, mApplicationName,
                  M_SYS_MonitoringMessage.col_AppIdentifier, mApplicationId,
                  M_SYS_MonitoringMessage.col_Message, info.mMessage,
                  M_SYS_MonitoringMessage.col_MessageLevel, info.mLevel.toInt(),
                  M_SYS_MonitoringMessage.col_MessageType, info.mType.toInt(),
                  M_SYS_MonitoringMessage.col_VariableName, info.mVariable,
                  M_SYS_MonitoringMessage.col_Unit, info.mUnit,
                  M_SYS_MonitoringMessage.col_Value, info.mValue,
                  M_SYS_MonitoringMessage.col_MessageContext, getContextWithLimitedSize(info.mContext)));
            }

            // Errors and warnings are also written to the text log whatever the outputs are; other
            // levels go only to the database.
            if (info.mLevel == MonitoringMessageLevel.ERROR)
            {
               SystemMonitor.smLogger.error(info.mContext, "%s (%.02f %s)", info.mMessage, info.mValue, info.mUnit);
            }
            else if (info.mLevel == MonitoringMessageLevel.WARNING)
            {
               SystemMonitor.smLogger.warning(info.mContext, "%s (%.02f %s)", info.mMessage, info.mValue, info.mUnit);
            }

            count++;
            // With 450 queued messages, batches run after the 200th and 400th, and the last 50 run
            // after the loop.
            if (count >= MAX_CONTEXT && mDBString != null)
            {
               mDBProvider.getDatabaseConnection().executeDirect(dbMessageString.toString(), null, null);
               dbMessageString.setLength(0);
               count = 0;
            }
         }

         if (count > 0 && mDBString != null)
         {
            mDBProvider.getDatabaseConnection().executeDirect(dbMessageString.toString(), null, null);
         }
      }

      String databaseString = null;
      try (ZLocker locker = new ZLocker(mObjectLock))
      {
         // Clearing the dump date makes the next logState start a new dump timestamp.
         mDumpDate = null;
         if (mLogString != null)
         {
            // The whole dump goes out as one functional log entry.
            SystemMonitor.smLogger.functional("", "%s", mLogString);
            mLogString.setLength(0);
         }

         if (mDBString != null)
         {
            // The SQL text is copied under the lock and run after the lock is released, so
            // logState callers don't wait on the database.
            databaseString = mDBString.toString();
            mDBString.setLength(0);
         }

         mLogCount = 0;
      }

      if (databaseString != null)
      {
         mDBProvider.getDatabaseConnection().executeDirect(databaseString, null, null);
      }
   }

   @Override
   public void message(String message, MonitoringMessageLevel level, MonitoringMessageType type,
                                String variable, String unit, double value, String context)
   {
      // The timestamp is taken when the message is queued, not when it is flushed.
      SystemMonitor.MessageInfo info = new SystemMonitor.MessageInfo();
      info.mDate = ZDate.now();
      info.mMessage = message;
      info.mLevel = level;
      info.mType = type;
      info.mVariable = variable;
      info.mUnit = unit;
      info.mValue = value;
      info.mContext = context;

      try (QuickLock lock = mMessagesLock.lock())
      {
         mMessagesList.add(info);
      }
   }
}
