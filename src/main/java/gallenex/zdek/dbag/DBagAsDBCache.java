package gallenex.zdek.dbag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import gallenex.zdek.HashMapOfList;
import gallenex.zdek.Reference;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLogger;
import gallenex.zdek.dbag.DBagCacheNotifications.DBCNotificationFilter;
import gallenex.zdek.dbag.DBagCacheNotifications.DBCNotificationFilters;
import gallenex.zdek.dbag.DBagCacheNotifications.DBCQueryWithFilters;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.system.MonitoredConcurrentEvent;
import gallenex.zdek.system.MonitoredFrequency;
import gallenex.zdek.system.ZScheduler;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Selector;
import gallenex.zdek.zql.Sql;

/**
 * This class is to be used as a cache of the content of a database. Sql queries are used to load the initial content
 * into memory. Then any change to the database (insertion, update, deletion) is notified to this cache which then
 * updates the content of memory-loaded entities or removes some of them.
 */
public class DBagAsDBCache extends DBag implements AutoCloseable {
/** Logger. */
static ZLogger.DomainLogger smLogger = new MyLogger();

public static class MyLogger extends ZLogger.DomainLogger
  {
  private MyLogger()
    {
    super("DBAG");
    }
  }

/**
 * Upper bound on ids per id filter; load asserts it.
 */
private static final int MAX_IN_SIZE = 100;
/**
 * Constant representing the notification event when the content of the cache has been updated.
 */
public static final String CACHE_UPDATE_NOTIF = "CACHE_UPDATE_NOTIF";

/** The Id of the next query to be added. */
private int mNextQueryId = 1;

/** This is the list of cached queries. */
private LinkedList<DBCQueryInfo> mCachedQueries = new LinkedList<>();

/** A count of how many times the entities have been
 * inserted in the cache via the loadQuery method. If a row referencing an entity is
 * removed then the count gets down. If the count gets to 0, then the entity is
 * removed from the data bag. */
private HashMap<EntityKey, Integer> mEntityCountTbl = new HashMap<>();

/** Map that associates a Table with a list of TableReferences.
 * All the cached queries reference a list of tables which are returned as a result set.*/
private HashMapOfList<Model.Table, TableReference> mTableUsageTbl = new HashMapOfList<>();

private DBagAsDBCache.NotificationManager mNotificationManager;

/**
 * 0 disables forcing an update by notification count.
 */
private int mNNotificationsToForceUpdate = 0;
/** The number of pending notifications that are not yet considered. */
private int mNPendingNotifications = 0;
/**This flag indicates that the cache has been reset, so that the next update back asks the receiver to reset its
 * queries. */
private boolean mHasBeenReset = false;
/**Local version of the content state. Use to ensure synchronization with client cache. */
private int mContentVersion = 0;

private DatabaseConnection.Provider mDBConnectionProvider;

/**
 * In seconds when the timer is scheduled; a delay of 0 disables the timer path.
 */
public static final int DEFAULT_UPDATE_TIMER_DELAY = 20;
int mUpdateTimerDelay = DEFAULT_UPDATE_TIMER_DELAY;
ScheduledFuture<?> mUpdateTimer = null;

public DBagAsDBCache(DBagAsDBCache.NotificationManager aNotificationManager,
          DatabaseConnection.Provider aDBConnectionProvider)
  {
  mNotificationManager = aNotificationManager;
  mDBConnectionProvider = aDBConnectionProvider;
  }

/**
 * Creates a cache without database connection provider.
 * @param aNotificationManager The manager that will get every registration/unregistration calls .
 */
public DBagAsDBCache(NotificationManager aNotificationManager)
  {
  mNotificationManager = aNotificationManager;
  mDBConnectionProvider = null;
  }

public DBagAsDBCache.NotificationManager getNotificationManager()
  {
  return mNotificationManager;
  }

@Override
public void clear() throws Exception
  {
  super.clear();
  resetQueries();
  }

private void unregisterNotifs()
  {
  if (mNotificationManager == null)
    return;

  for (DBCQueryInfo aInfo : mCachedQueries)
    {
    for (int i = 0; i < aInfo.mTables.length; i++)
      {
      Model.Table aTable = aInfo.mTables[i].mTable;
      mNotificationManager.unregister(aTable);
      }
    }
  }

/**
 * Notifications are unregistered before the query list is cleared, because the list is what names
 * the tables. The version bump makes older update-back strings stale.
 */
private void resetQueries()
  {
  // unregister from notifications
  unregisterNotifs();

  mCachedQueries.clear();
  mEntityCountTbl.clear();
  mTableUsageTbl.clear();
  mNextQueryId = 1;
  mNPendingNotifications = 0;
  mHasBeenReset = true;
  // To force synchronization.
  mContentVersion++;
  }

/**
 * This methods allows to define a set of queries at start that will be from there on synchronized and resynchronized on request.
 * Apart from that detail, it does exactly the same as the attachQuery method.
 * @see DBagAsDBCache#attachQuery(Sql.Query)
 * @param aQueries
 * @throws Exception
 */
synchronized public void attachQueries(Iterable<Sql.Query> aQueries) throws Exception
  {
  for (Sql.Query aQuery : aQueries)
    attachQuery(aQuery, true, 0);
  }

synchronized public void attachQueries(Iterable<Sql.Query> aQueries, LinkedList<Model.Table> aExcludedTables) throws Exception
  {
  for (Sql.Query aQuery : aQueries)
    attachQuery(aQuery, true, 0, aExcludedTables);
  }

synchronized public DBCQueryInfo attachQuery(Sql.Query aQuery) throws Exception
  {
  return attachQuery(aQuery, true);
  }

synchronized public DBCQueryInfo attachQuery(Sql.Query aQuery, LinkedList<Model.Table> aExcludedTables) throws Exception
  {
  return attachQuery(aQuery, true, 0, aExcludedTables);
  }

synchronized public DBCQueryInfo attachQuery(Sql.Query aQuery, boolean aStartLoading) throws Exception
  {
  return attachQuery(aQuery, aStartLoading, 0);
  }

/**
 * Adds a new query to be replicated in this cache. If needed the cache is loaded.
 * @param aQuery - The query to be replicated. This query can typically contains any condition clause.
 * @param aStartLoading - Indicates if the loading should start now.
 * @param aLoadingSize the maximum number of rows to be retrieved.
 * @return DBCQueryInfo - The newly created query information
 * @throws Exception
 *
 */
synchronized public DBCQueryInfo attachQuery(Sql.Query aQuery, boolean aStartLoading, int aLoadingSize) throws Exception
  {
  return attachQuery(aQuery, aStartLoading, aLoadingSize, null);
  }

synchronized public DBCQueryInfo attachQuery(Sql.Query aQuery, boolean aStartLoading, int aLoadingSize, LinkedList<Model.Table> aExcludedTables)
                                             throws Exception
  {
  LinkedList aSelectDescriptionLst = aQuery.getSelectDescriptionList();
  // Only queries with exactly one select description are supported; their table order sets the row
  // id positions.
  assert aSelectDescriptionLst.size() == 1;
  Sql.Query.SelectDescription aSelectDescription = (Sql.Query.SelectDescription) aSelectDescriptionLst.getFirst();
  DBCQueryInfo aQueryInfo = new DBCQueryInfo(mNextQueryId++, aQuery, aSelectDescription, aExcludedTables);
  mCachedQueries.add(aQueryInfo);
  HashMap<Model.Table, TableReference> aTableRefTbl = new HashMap<>();

  // Store reference information so as to accelerate search in function of table.
  for (int i = 0; i < aQueryInfo.mTables.length; i++)
    {
    Model.Table aTable = aQueryInfo.mTables[i].mTable;
    // Excluded tables get no reference and no registration, so changes to them never reach this
    // query.
    if (aQueryInfo.mExcludedTablesForNotifications.contains(aTable))
      continue;
    // For a given query that select t1 and t2. If you find a same table t1. before being inserted in the TableUsageTlb, a
    // check is performed if t1 not yet saved.
    TableReference aTableRef = aTableRefTbl.get(aTable);
    // One TableReference per table and query, holding every position of the table, so a self-join
    // is registered only once.
    if (aTableRef == null)
      {
      aTableRef = new TableReference(aQueryInfo);
      aTableRefTbl.put(aTable, aTableRef);
      // Without notification manager, there is no subscription.
      if (mNotificationManager != null)
        {
        // If is the first reference for the table, start listening for it.
        if (mTableUsageTbl.get(aTable).isEmpty())
          mNotificationManager.register(aTable);
        }
      mTableUsageTbl.add(aTable, aTableRef);
      }
    aTableRef.mTableIndexesInQuery.add(i);
    }

  if (aStartLoading)
    loadQuery(aQueryInfo, aSelectDescription, aLoadingSize); 
  
  // Attaching changes the content version, so update-back strings encoded earlier are rejected.
  mContentVersion++;
  return aQueryInfo;
  }

  synchronized public DBCQueryInfo attachQuery(DBCQueryWithFilters aQueryWithFilters) throws Exception
    {
    DBCQueryInfo aQueryInfo = attachQuery(aQueryWithFilters.mQuery,
        aQueryWithFilters.mFilters == null ? null : aQueryWithFilters.mFilters.getExcludedTable());
    if (aQueryWithFilters.mFilters != null)
      addNotificationFilter(aQueryInfo, aQueryWithFilters.mFilters);
    return aQueryInfo;
    }

  synchronized public void attachQueries(LinkedList<DBCQueryWithFilters> aQueryWithFilters) throws Exception
    {
    for (DBCQueryWithFilters aQueryWithFilter : aQueryWithFilters)
      attachQuery(aQueryWithFilter);
    }

  /**
   * Filters go both into the list, which is encoded, and into the per-table index, which update
   * uses; the two must stay in step.
   */
  public void addNotificationFilter(DBCQueryInfo aQueryInfo, DBCNotificationFilter aFilter)
    {
    aQueryInfo.mNotificationFilters.add(aFilter);
    aQueryInfo.mNotificationFiltersPerTable.add(aFilter.getTable(), aFilter);
    }

  public void addNotificationFilter(DBCQueryInfo aQueryInfo, Iterable<DBCNotificationFilter> aFilters)
    {
    for (DBCNotificationFilter aFilter : aFilters)
      {
      aQueryInfo.mNotificationFilters.add(aFilter);
      aQueryInfo.mNotificationFiltersPerTable.add(aFilter.getTable(), aFilter);
      }
    }

  public void addNotificationFilter(DBCQueryInfo aQueryInfo, DBCNotificationFilters aFilters)
    {
    for (Map.Entry<?, ?> aFilteredTable : aFilters.mFilteredTables.entrySet())
      {
      for (DBCNotificationFilter aFilter : (LinkedList<DBCNotificationFilter>) aFilteredTable.getValue())
        {
        aQueryInfo.mNotificationFilters.add(aFilter);
        aQueryInfo.mNotificationFiltersPerTable.add(aFilter.getTable(), aFilter);
        }
      }
    }


synchronized public void setNNotificationToForceUpdate(int aNNotificationsToForceUpdate)
  {
  mNNotificationsToForceUpdate = aNNotificationsToForceUpdate;
  }

  public void setUpdateTimer(int aDelay)
    {
    mUpdateTimerDelay = aDelay;
    }

  public int getUpdateTimerDelay()
    {
    return mUpdateTimerDelay;
    }

  private void encodeInteger(StringBuilder aBuilder, int aInteger, char aSep)
  {
    encodeLong(aBuilder, aInteger, aSep);
  }

  private void encodeInteger(StringBuilder aBuilder, int aInteger)
    {
    encodeLong(aBuilder, aInteger);
    }

  /**
   * The long is cast to int, so values outside the int range wrap.
   */
  private int getInteger(Lexer aLexer) throws Exception
    {
    return (int)getLong(aLexer);
    }

  private void encodeLong(StringBuilder aBuilder, long aLong, char aSep)
    {
    aBuilder.append(Long.toString(aLong));
    aBuilder.append(aSep);
    }

  private void encodeLong(StringBuilder aBuilder, long aLong)
    {
    encodeLong(aBuilder, aLong, '\n');
    }

  private long getLong(Lexer aLexer) throws Exception
    {
    // Fails when the next token is not an integer, as with a truncated or misordered encoding.
    ZDek.CHECK(aLexer.tryGetCInteger() != null);
    return aLexer.getTokenIntegerValue();
    }

  /**
   * Layout: entry count, then per entry "model table id count". "__" reuses the previous table and
   * "_" reuses the previous model. E.g. entries (M.T,5,2), (M.T,7,1), (M.U,3,1) give "3\nM T 5
   * 2\n__ 7 1\n_ U 3 1\n". The shorthands depend on HashMap iteration order happening to put
   * entries of one table next to each other.
   */
  private void encodeEntityCount(StringBuilder aBuilder)
    {
    encodeInteger(aBuilder, mEntityCountTbl.size());
    Model.Table aCurrentTable = null;
    for (HashMap.Entry<EntityKey, Integer> aTblEntry : mEntityCountTbl.entrySet())
      {
      EntityKey aEntityKey = aTblEntry.getKey();
      if (aEntityKey.mTable == aCurrentTable)
        // put in the buffer the special situation of same table
        aBuilder.append("__ ");
      else
        {
        Model aModel = aEntityKey.mTable.getModel();
        if (aCurrentTable != null && aCurrentTable.getModel() == aModel)
          // Symbol for same model as previous table.
          aBuilder.append("_ ");
        else
          {
          // Symbol for the table's model.
          aBuilder.append(aModel.getName());
          aBuilder.append(' ');
          }
        // Put the table name.
        aBuilder.append(aEntityKey.mTable.getName());
        aBuilder.append(' ');
        aCurrentTable = aEntityKey.mTable;
        }
      encodeLong(aBuilder, aEntityKey.mEntityId, ' ');
      encodeInteger(aBuilder, aTblEntry.getValue());
      }
    }

  private void updateEntityCountBack(Lexer aLexer) throws Exception
    {
    int aNEntities = getInteger(aLexer);
    Model.Table aCurrentTable = null;
    for (int i = 0; i < aNEntities; i++)
      {
      String aModelName = aLexer.tryGetCSymbol();
      assert aModelName != null;
      Model.Table aTable;
      if (aModelName.equals("__"))
        aTable = aCurrentTable;
      else
        {
        Model aModel;
        if (aModelName.equals("_"))
          aModel = aCurrentTable.getModel();
        else
          {
          aModel = Model.getModel(aModelName);
          assert aModel != null;
          }
          String aTableName = aLexer.tryGetCSymbol();
          assert aTableName != null;
          aTable = aModel.getTable(aTableName);
          assert aTable != null;
          aCurrentTable = aTable;
        }
      long aEntityId = getLong(aLexer);
      int aCount = getInteger(aLexer);
      EntityKey aKey = new EntityKey(aTable, aEntityId);
      Integer aExistingCount = mEntityCountTbl.get(aKey);
      if (aExistingCount != null)
        aCount += aExistingCount;
      // Incoming counts are added to any local count rather than replacing it.
      mEntityCountTbl.put(aKey, aCount);
      }
    }

  /**
   * Layout: query count, then per query the row count, then the row width (written once, as every
   * row of a query has one id per table), then one line of ids per row. E.g. one query over 2
   * tables with rows (10,20) and (11,21): "1\n2\n2\n10 20\n11 21\n". An empty query writes only
   * "0\n" and no width.
   */
  private void encodeRows(StringBuilder aBuilder)
    {
    encodeInteger(aBuilder, mCachedQueries.size());
    for (DBCQueryInfo aInfo : mCachedQueries)
      {
      // Number of rows
      encodeInteger(aBuilder, aInfo.mRowTbl.size());

      // Encode rows
      boolean aLengthWritten = false;
      for (HashMap.Entry<Long, QueryRow> aTblEntry : aInfo.mRowTbl.entrySet())
        {
        QueryRow aRow = aTblEntry.getValue();
        // Array length
        if (!aLengthWritten)
          {
          encodeInteger(aBuilder, aRow.mRowIds.length);
          aLengthWritten = true;
          }
        int aLengthMinus1 = aRow.mRowIds.length - 1;
        for (int i = 0; i < aLengthMinus1; i++)
          encodeLong(aBuilder, aRow.mRowIds[i], ' ');
        if (aLengthMinus1 >= 0)
          encodeLong(aBuilder, aRow.mRowIds[aLengthMinus1]);
        }
      }
    }

  private boolean updateRowsBack(Lexer aLexer) throws Exception
    {
    boolean aDataAdded = false;
    int aNQueries = getInteger(aLexer);
    // The check is skipped when no query is held locally. In every case rows are matched to
    // queries by list position, so both sides must hold their queries in the same order.
    if (mCachedQueries.size() != 0 && aNQueries != mCachedQueries.size())
      throw new ZException("Cache synchronization error!");

    for (DBCQueryInfo aInfo : mCachedQueries)
      {
      int aNRows = getInteger(aLexer);
      if (aNRows == 0)
        continue;
      aDataAdded = true;
      int aNElements = getInteger(aLexer);
      for (int i = 0; i < aNRows; i++)
        {
        QueryRow aRow = new QueryRow();
        aRow.mRowIds = new long[aNElements];
        for (int j = 0; j < aNElements; j++)
          aRow.mRowIds[j] = getLong(aLexer);
        // Each row gets a fresh local row index; the sender's indexes are not transmitted.
        aInfo.putRow(aRow);
        }
      }
    return aDataAdded;
    }
  
  private void encodeQueriesForUpdate(StringBuilder aBuilder)
    {
    encodeInteger(aBuilder, mNextQueryId);
    encodeInteger(aBuilder, mCachedQueries.size());
    for (DBCQueryInfo aInfo : mCachedQueries)
      {
      encodeInteger(aBuilder, aInfo.mId);
      encodeLong(aBuilder, aInfo.mNextRowId);
      aInfo.mQuery.encode(aBuilder);
      encodeExludedTableConfig(aBuilder, aInfo);
      encodeNotificationFiltersForUpdate(aBuilder, aInfo.mEncodedNotificationFilters);
      aBuilder.append('\n');
      }
    }

  private void updateConfig(Lexer aLexer) throws Exception
    {
    mUpdateTimerDelay = getInteger(aLexer);
    }

  private void updateQueries(Lexer aLexer) throws Exception
    {
    int aNewNextQueryId = getInteger(aLexer);
    int aNQueries = getInteger(aLexer);
    for (int i = 0; i < aNQueries; i++)
      {
      // attachQuery takes its id from mNextQueryId++, so setting it to the encoded id first gives
      // the copy the same id as on the sender. The sender's counter is restored after the loop.
      mNextQueryId = getInteger(aLexer);
      long aNextRowId = getLong(aLexer);
      Sql.Query aQuery = Sql.Query.decode(aLexer);
      DBCQueryInfo aQueryInfo = attachQuery(aQuery, false, 0, decodeExludedTableConfig(aLexer));
      decodeNotificationFilters(aLexer, aQueryInfo);
      // Restore the next row id to be used.
      aQueryInfo.mNextRowId = aNextRowId;
      // The new query is thought to be synchronized as it has the same informations as the host query.
      aQueryInfo.mIsSynchronized = true;
      }
    // Restore the number.
    mNextQueryId = aNewNextQueryId;
    }

  private void encodeConfig(StringBuilder aBuilder)
    {
    encodeInteger(aBuilder, mUpdateTimerDelay);
    }

  /**
   * Layout: " count:" then the table names with model, joined by ':'. decodeExludedTableConfig
   * reads each name as a model symbol, one separator character and a table symbol.
   */
  private void encodeExludedTableConfig(StringBuilder aBuilder, DBCQueryInfo aInfo)
    {
    String aSep = "";
    StringBuilder aExcludedTablesBuilder = new StringBuilder("");
    aBuilder.append(' ');
    encodeInteger(aBuilder, aInfo.mExcludedTablesForNotifications.size(), ':');
    for (Model.Table aTable : aInfo.mExcludedTablesForNotifications)
      {
      aExcludedTablesBuilder.append(aSep).append(aTable.getNameWithModel());
      aSep = ":";
      }
    aBuilder.append(aExcludedTablesBuilder.toString());
    }

  /**
   * Layout: " count:" then per filter "typeLength:type dataLength:data". E.g. type "AB" with data
   * "xyz" gives " 1:2:AB3:xyz". The length prefixes let type and data hold any character,
   * separators included.
   */
  private void encodeNotificationFiltersForUpdateBack(StringBuilder aBuilder, LinkedList<DBCNotificationFilter> aFilterLst)
    {
    aBuilder.append(' ');
    encodeInteger(aBuilder, aFilterLst.size(), ':');
    for (DBCNotificationFilter aFilter : aFilterLst)
      {
      String aFilterType = aFilter.getType();
      String aFilterData = aFilter.encodeFilterData();
      encodeInteger(aBuilder, aFilterType.length(), ':');
      aBuilder.append(aFilterType);
      encodeInteger(aBuilder, aFilterData.length(), ':');
      aBuilder.append(aFilterData);
      }
    }

  private void encodeNotificationFiltersForUpdate(StringBuilder aBuilder, LinkedList<String> aFilterLst)
    {
    aBuilder.append(' ');
    // The list holds type and data alternately, so the filter count is half its size.
    encodeInteger(aBuilder, aFilterLst.size()/2, ':');
    for (String aFilter : aFilterLst)
      {
      encodeInteger(aBuilder, aFilter.length(), ':');
      aBuilder.append(aFilter);
      }
    }

  /**
   * Mirrors encodeExludedTableConfig: skips the leading space, reads the count, skips ':', then
   * skips ':' between tables. With a count of 0 only " 0:" is consumed.
   */
  private LinkedList<Model.Table> decodeExludedTableConfig(Lexer aLexer) throws Exception
    {
    LinkedList<Model.Table> aExcludedTableLst = new LinkedList<>();
    aLexer.consumeCurrentChar();
    int aNExcludedTables = getInteger(aLexer);
    aLexer.consumeCurrentChar();
    for (int i = 0; i < aNExcludedTables; i++)
      {
      if (i != 0)
        aLexer.consumeCurrentChar();
      Model aModel = Model.getModel(aLexer.tryGetCSymbol());
      aLexer.consumeCurrentChar();
      Model.Table aTable = aModel.getTable(aLexer.tryGetCSymbol());
      aExcludedTableLst.add(aTable);
      }
    return aExcludedTableLst;
    }

  /**
   * Reads "length:chars" and takes exactly length characters whatever they are, without tokenizing
   * them.
   */
  private String getStringWithLength(Lexer aLexer) throws Exception
    {
    int aLength = getInteger(aLexer);
    aLexer.consumeCurrentChar();
    StringBuilder aBuilder = new StringBuilder(aLength);
    for (int i = 0; i < aLength; i++)
      {
      char aChar = (char)aLexer.getNextChar();
      aBuilder.append(aChar);
      aLexer.consumeCurrentChar();
      }
    return aBuilder.toString();
    }

  private void decodeNotificationFilters(Lexer aLexer, DBCQueryInfo aQueryInfo) throws Exception
    {
    aLexer.consumeCurrentChar();
    int aNFilters = getInteger(aLexer);
    aLexer.consumeCurrentChar();
    for (int i = 0; i < aNFilters; i++)
      {
      String aFilterType = getStringWithLength(aLexer);
      String aFilterData = getStringWithLength(aLexer);
      DBCNotificationFilter aFilter = DBCNotificationFilter.get(aFilterType, aFilterData);
      aQueryInfo.mNotificationFilters.add(aFilter);
      aQueryInfo.mNotificationFiltersPerTable.add(aFilter.getTable(), aFilter);
      }
    }

  private void decodeNotificationFiltersAsIs(Lexer aLexer, DBCQueryInfo aQueryInfo) throws Exception
    {
    aLexer.consumeCurrentChar();
    int aNFilters = getInteger(aLexer);
    aLexer.consumeCurrentChar();
    aQueryInfo.mEncodedNotificationFilters = new LinkedList<>();
    for (int i = 0; i < aNFilters; i++)
      {
      String aFilterType = getStringWithLength(aLexer);
      String aFilterData = getStringWithLength(aLexer);
      aQueryInfo.mEncodedNotificationFilters.add(aFilterType);
      aQueryInfo.mEncodedNotificationFilters.add(aFilterData);
      }
    }

  private void encodeQueriesForUpdateBack(StringBuilder aBuilder)
    {
    // One-shot flag: it is written once and then cleared, so only the first update back after a
    // reset asks the receiver to drop its queries.
    encodeInteger(aBuilder, mHasBeenReset ? 1 : 0);
    mHasBeenReset = false;
    int aNQueries = 0;
    for (DBCQueryInfo aInfo : mCachedQueries)
      if (!aInfo.mIsSynchronized)
        aNQueries++;
    encodeInteger(aBuilder, aNQueries);
    for (DBCQueryInfo aInfo : mCachedQueries)
      if (!aInfo.mIsSynchronized)
        {
        encodeInteger(aBuilder, aInfo.mId, ' ');
        aInfo.mQuery.encode(aBuilder);
        encodeExludedTableConfig(aBuilder, aInfo);
        encodeNotificationFiltersForUpdateBack(aBuilder, aInfo.mNotificationFilters);
        aBuilder.append('\n');
        // From now on this query is left out of later updates back, since the receiver is assumed
        // to hold it.
        aInfo.mIsSynchronized = true;
        }
    }
  
  private void updateQueriesBack(Lexer aLexer) throws Exception
    {
    boolean aCleanDBAg = getInteger(aLexer) != 0;
    if (aCleanDBAg)
      resetQueries();
    int aNQueries = getInteger(aLexer);
    for (int i = 0; i < aNQueries; i++)
      {
      // Same id trick as in updateQueries, but the counter is not restored afterwards and ends one
      // past the last received id.
      mNextQueryId = getInteger(aLexer);
      Sql.Query aQuery = Sql.Query.decode(aLexer);
      DBCQueryInfo aQueryInfo = attachQuery(aQuery, false, 0, decodeExludedTableConfig(aLexer));
      // Filters received back are kept as raw strings for relay by encodeQueriesForUpdate, not
      // instantiated, so they filter nothing on this side.
      decodeNotificationFiltersAsIs(aLexer, aQueryInfo);
      }
    }

  synchronized public String encodeForUpdateBack()
    {
    StringBuilder aBuilder = new StringBuilder();

    // Encoding has side effects: the reset flag is cleared and every query written is marked
    // synchronized, so a second call sends only queries attached since.
    encodeInteger(aBuilder, mContentVersion);
    encodeConfig(aBuilder);
    encodeQueriesForUpdateBack(aBuilder);
    encodeEntityCount(aBuilder);
    encodeRows(aBuilder);

    return aBuilder.toString();
    }

  synchronized public boolean updateBack(String aEncodedStr, boolean aClearCache) throws Exception
    {
    try (Reader aReader = new Reader(new StringInputCharStream(aEncodedStr)))
      {
      Lexer aLexer = new Lexer(aReader);
      aLexer.setComputeTokenValue(true);
      // The version sent by encodeForUpdateBack must equal the local one; a mismatch means this
      // side changed since that snapshot, so the whole update is dropped. With aClearCache the
      // incoming version is adopted first, so the check always passes.
      int aContentVersion = getInteger(aLexer);
    
      if (aClearCache)
        mContentVersion = aContentVersion;
      if (aContentVersion != mContentVersion)
        {
        smLogger.info(null, "DBagCache: desynchronized update is ignored.");
        return false;
        }
      // Accepting an update moves the local version forward, so replaying the same encoded string
      // a second time is rejected.
      mContentVersion++;
    
      // Sections are read in the order encodeForUpdateBack writes them: version, config, queries,
      // entity counts, rows. Changing one side's order without the other breaks decoding.
      updateConfig(aLexer);
      updateQueriesBack(aLexer);
      updateEntityCountBack(aLexer);
      return updateRowsBack(aLexer);
      }
    }
  
  synchronized public void encodeForUpdate(StringBuilder aBuilder)
    {
    encodeInteger(aBuilder, mContentVersion);
    encodeConfig(aBuilder);
    encodeQueriesForUpdate(aBuilder);
    }
  
  synchronized public void updateCacheMetaData(Lexer aLexer) throws Exception
    {
    // attachQuery increments the version for each query added, so the received version is restored
    // once all queries are attached.
    int aSavedContentVersion = mContentVersion = getInteger(aLexer);

    updateConfig(aLexer);
    updateQueries(aLexer);
    mContentVersion = aSavedContentVersion;
    }
  
/**
 * Once a query is defined and added its actual loading is done in this
 * function.
 * @param aQueryInfo The query info that contains the result rows to 'complete'.
 * @param aSelectDescription The description of the selection of the query.
 * @param aLoadingSize The maximum number of rows passed to the selection.
 * @return The number of entities loaded.
 * @throws Exception
 */
private int loadQuery(DBCQueryInfo aQueryInfo, Sql.Query.SelectDescription aSelectDescription, int aLoadingSize) throws Exception
  {
  int aNNewRows = 0;

  Sql.Query aSelectQuery = aQueryInfo.mQuery;
  int aTableCount = aSelectDescription.mTableCount;
  // Loading needs a connection provider, so a cache built without one only gets content through
  // updateBack or updateCacheMetaData. aLoadingSize is passed to the selector unchanged: 0 from
  // attach and update, -1 from reload.
  try (Selector aRst = mDBConnectionProvider.getDatabaseConnection().select(aSelectQuery.getSqlSelect(), aLoadingSize))
    {
    // A tables count is not maintained in the same manner. We need to determine the count of the same primary
    // keys into the same rows.
    long[] aPrimaryKeys = new long[aTableCount];
    int[] aTableCounters = new int[aTableCount];
    EntityKey[] aEntityKeys = new EntityKey[aTableCount];
    // The following table indicates, per table, the primary keys whose entity has already been loaded by this query,
    // so that each entity is loaded only once.
    HashMapLongBool[] aPrimaryKeyPassed = new HashMapLongBool[aTableCount];
    for (int i = 0; i < aTableCount; i++)
      {
      aPrimaryKeys[i] = 0;
      aPrimaryKeyPassed[i] = new HashMapLongBool();
      aTableCounters[i] = 0;
      aEntityKeys[i] = null;
      }
    Object[] aRowData;
    while ((aRowData = aRst.fetchNextRow()) != null)
      {
      QueryRow aQueryRow = new QueryRow();
      // Could not be directly saved in the map as we do not know the RowId.
      aQueryRow.mRowIds = new long[aTableCount];
      int aCurTableIndex = 0;
      // A row that the query already holds, e.g. selected by an earlier load of the same update,
      // is neither counted nor put again.
      for (Sql.Query.TableDescription aTableDescr : aSelectDescription.mTablesDescription)
        aQueryRow.mRowIds[aCurTableIndex++] = (Long) aRowData[aTableDescr.mPkColumnIndex];
      if (aQueryInfo.holdsRow(aQueryRow.mRowIds))
        continue;
      aCurTableIndex = 0;
      for(Sql.Query.TableDescription aTableDescr:aSelectDescription.mTablesDescription)
        {
        assert aCurTableIndex < aTableCount;
        Object aPrimaryKeyObj = aRowData[aTableDescr.mPkColumnIndex];
        // The primary key column must come back as a Long; any other type fails this cast.
        long aPrimaryKeyVal = (Long)aPrimaryKeyObj;
        // 0 serves as the "no previous key" value in aPrimaryKeys, so a real key of 0 would be
        // taken for a repeat; removeEntity also ignores id 0.
        assert aPrimaryKeyVal != 0;
        aQueryRow.mRowIds[aCurTableIndex] = aPrimaryKeyVal;
        // Each row adds one reference per table position. Consecutive rows with the same key only
        // bump the counter; a new key starts from the stored count plus one. E.g. keys 5,5,7 with
        // no stored count end with 5 -> 2 and 7 -> 1.
        if (aPrimaryKeyVal == aPrimaryKeys[aCurTableIndex])
          aTableCounters[aCurTableIndex]++;
        else
          {
          if (aEntityKeys[aCurTableIndex] != null)
            // Save the counter of the previous entity.
            mEntityCountTbl.put(aEntityKeys[aCurTableIndex], aTableCounters[aCurTableIndex]);
          aPrimaryKeys[aCurTableIndex] = aPrimaryKeyVal;
          aEntityKeys[aCurTableIndex] = new EntityKey(aTableDescr.mTable, aPrimaryKeyVal);
          // Start from the existing count, if any.
          Integer aCount = mEntityCountTbl.get(aEntityKeys[aCurTableIndex]);
          aTableCounters[aCurTableIndex] = aCount == null ? 1 : (aCount + 1);
          // Load the entity only once in the data source context
          // Once in the query context, as far as Data source is concerned, the entity is loaded several time
          if (!aPrimaryKeyPassed[aCurTableIndex].containsKey(aPrimaryKeyVal))
            {
            aPrimaryKeyPassed[aCurTableIndex].put(aPrimaryKeyVal, true);
            Reference aDummyRef = new Reference();
            Entity aEntity = startLoad(aPrimaryKeyVal, aTableDescr.mTable, aDummyRef);
            for(Sql.Query.ColumnDescription aColDescr:aTableDescr.mColumnsDescription)
              {
              Object aColValue = aRowData[aColDescr.mIndex];
              aEntity.setAttributeValue(aColDescr.mColumn.getIndex(), aColValue, Entity.State.LOADED);
              }
            endLoad(aEntity);
            aNNewRows++;
            }
          }
        aCurTableIndex++;
        }
      // Now save the counter per table.
      for (int i = 0; i < aTableCount; i++)
        if (aEntityKeys[i] != null)
          mEntityCountTbl.put(aEntityKeys[i], aTableCounters[i]);

      aQueryInfo.putRow(aQueryRow);
      }
    }
  catch (Throwable anException)
    {
    // Fail to load: mark the query as in error
    System.out.println("Cache has problem for query:" + anException.getMessage());
    // The query stays attached and keeps whatever rows were loaded before the failure; only its
    // state records the error, and the exception still propagates.
    aQueryInfo.mState = QueryState.ERROR;
    throw anException;
    }
  smLogger.debug("DBagAsBCache.loadquery", "loaded %d entities", aNNewRows);
  return aNNewRows;
  }

synchronized public void notifyChange(SqlNotificationWithDate aSqlNotification) throws Exception
  {
  Model.Table aTable = aSqlNotification.mTable;
  long aId = aSqlNotification.mId;
  char aOperation = aSqlNotification.mOperation;
  LinkedList<TableReference> aRefTbl = mTableUsageTbl.get(aTable);
  if (aRefTbl != null)
    {
    smLogger.debug("DbagAsDBCache.notifyChange()", "Table: %s, op %c, id %d ", aTable.getName(), aOperation, aId);
    TableMonitor aTableMonitor = TableMonitor.get(aTable);
    for (TableReference aRef : aRefTbl)
      {
      if (aRef.mQueryInfo.mExcludedTablesForNotifications.contains(aTable))
        continue;
      // A table joined more than once in a query receives the notification once per position, so
      // each position drops its own rows.
      for (Integer aTableIndex : aRef.mTableIndexesInQuery)
        {
        switch (aOperation)
          {
          case 'D':
            aTableMonitor.mDeleteFrequencyMonitor.declareOccurrence();
            aRef.mQueryInfo.notifyDelete(aTableIndex, aId);
            break;
          case 'I':
            aTableMonitor.mInsertFrequencyMonitor.declareOccurrence();
            aRef.mQueryInfo.notifyInsert(aSqlNotification);
            break;
          case 'U':
            aTableMonitor.mUpdateFrequencyMonitor.declareOccurrence();
            // An update is handled as a delete followed by an insert of the same entity.
            aRef.mQueryInfo.notifyDelete(aTableIndex, aId);
            aRef.mQueryInfo.notifyInsert(aSqlNotification);
            break;
          default:
            throw new AssertionError();
          }
        }
      }
    }

  // A threshold of 0 disables forced updates. Otherwise, once enough notifications are pending,
  // the update runs synchronously inside this call.
  if (mNNotificationsToForceUpdate != 0 && mNPendingNotifications >= mNNotificationsToForceUpdate)
    update();
  else if (mUpdateTimerDelay != 0)
    {
    if (mUpdateTimer == null || mUpdateTimer.isDone() || mUpdateTimer.getDelay(TimeUnit.MILLISECONDS) <= 0)
      {
      mUpdateTimer = ZScheduler.getDefault().schedule(new Runnable()
        {
        @Override
        public void run()
          {
          try
          {
            update();
          } 
          catch (Exception e)
          {
            smLogger.logException(e);
          }
          }
        } , mUpdateTimerDelay, TimeUnit.SECONDS);
      }
    }
  }

public void reload() throws Exception
  {
  mNPendingNotifications = 0;
  super.clear();
  mEntityCountTbl.clear();
  // Reload all queries.
  for (DBCQueryInfo aQueryInfo : mCachedQueries)
    {
    synchronized (aQueryInfo)
      {
      aQueryInfo.mRowsToDelete = new LinkedListLong[aQueryInfo.mTables.length];
      aQueryInfo.mNotificationsForInsert.clear();
      aQueryInfo.mRowTbl.clear();
      for (HashMapLongToMapLong aEntityTbl : aQueryInfo.mEntityToRowTbl)
        aEntityTbl.clear();
      }
    // The extra id filter is removed so the full query runs again.
    aQueryInfo.mQuery.setExtraFilterOnIds((Sql.Node)null);
    LinkedList aSelectDescriptionLst = aQueryInfo.mQuery.getSelectDescriptionList();
    assert aSelectDescriptionLst.size() == 1;
    Sql.Query.SelectDescription aSelectDescription = (Sql.Query.SelectDescription) aSelectDescriptionLst.getFirst();
    loadQuery(aQueryInfo, aSelectDescription, -1);
    }
  }

  /**
   * Passes the notifications through the filter, by chunks, and adds the ones to consider to the table of notifications
   * per table.
   */
  private void findNotificationsToConsider(
      DBCNotificationFilter aFilter,
      LinkedList<SqlNotificationWithDate> aNotificatiosnLst,
      HashMapOfList<Model.Table, SqlNotificationWithDate> aNotificationTbl) throws Exception
    {
    // Filters get at most 250 notifications per call. E.g. 600 notifications make calls of 250,
    // 250 and 100.
    final int MAX_NOTIFICATION_COUNT = 250;
    int aNotifCount = 0;
    LinkedList<SqlNotificationWithDate> aBuffer = new LinkedList<SqlNotificationWithDate>();
    for (SqlNotificationWithDate aNotif : aNotificatiosnLst)
      {
      aBuffer.add(aNotif);
      ++aNotifCount;
      if (aNotifCount >= MAX_NOTIFICATION_COUNT)
        {
        LinkedList<SqlNotificationWithDate> aNotificationsToConsider = aFilter.getNotificationsToConsider(
            aBuffer,
            mDBConnectionProvider.getDatabaseConnection());
        for (SqlNotificationWithDate aNotif2 : aNotificationsToConsider)
          aNotificationTbl.add(aFilter.getTable(), aNotif2);
        aNotifCount = 0;
        aBuffer.clear();
        }
      }
    // Sends the last partial chunk; none is sent when the count is an exact multiple of the chunk
    // size.
    if (aNotifCount > 0)
      {
      LinkedList<SqlNotificationWithDate> aNotificationsToConsider = aFilter.getNotificationsToConsider(
          aBuffer,
          mDBConnectionProvider.getDatabaseConnection());
      for (SqlNotificationWithDate aNotif2 : aNotificationsToConsider)
          aNotificationTbl.add(aFilter.getTable(), aNotif2);
      }
    }
  
  /**
   * This method triggers the update of the cache from the pending notifications: the rows of the deleted or updated
   * entities are removed, then the rows of the inserted or updated entities are loaded.
   * @return true in case of changes detected
   * @throws Exception
   */
  synchronized public boolean update() throws Exception
    {
    // This method is synchronized on the cache; it also locks each query while taking its
    // pending work, and while loading.
    boolean aDataChanged = false;
    mNPendingNotifications = 0;
    for (DBCQueryInfo aQueryInfo : mCachedQueries)
      {
      LinkedList<Long>[] aRowsToDelete;
      LinkedList<SqlNotificationWithDate> aNotificationsForInsert;
      // Taking the pending lists and putting empty ones in their place under the query's lock
      // means notifications arriving during the reload go into the next round instead of being
      // lost.
      synchronized(aQueryInfo)
        {
        aRowsToDelete = aQueryInfo.mRowsToDelete;
        aNotificationsForInsert = aQueryInfo.mNotificationsForInsert;
        aQueryInfo.mRowsToDelete = new LinkedListLong[aQueryInfo.mTables.length];
        aQueryInfo.mNotificationsForInsert = new LinkedList<>();
        }
      LinkedListLong[] aNewIds = new LinkedListLong[aQueryInfo.mTables.length];
      // Deletions run before loads, so an update ('U') first drops the old rows of the entity and
      // then reloads them.
      for (int i = 0; i < aQueryInfo.mTables.length; i++)
        {
        if (aRowsToDelete[i] == null)
          continue;
        for (Long aEntityIdObj : aRowsToDelete[i])
          {
          long aEntityId = aEntityIdObj;
          aDataChanged = true;
          aQueryInfo.removeRowsOfEntity(i, aEntityId);
          }
        }

      // Group the insert notifications per filter, or per table when the table has no filter.
      HashMapOfList<DBCNotificationFilter, SqlNotificationWithDate> aNotificationTbl = new HashMapOfList<>();
      HashMapOfList<Model.Table, SqlNotificationWithDate> aNotificationPerTable = new HashMapOfList<>();
      for (SqlNotificationWithDate aNotif : aNotificationsForInsert)
        {
        Model.Table aTable = aNotif.mTable;
        LinkedList<DBCNotificationFilter> aFilters = aQueryInfo.mNotificationFiltersPerTable.get(aTable);
        // A table without filters sends all its notifications straight to loading. With filters,
        // each filter receives the notifications and only those it keeps are loaded; a
        // notification kept by two filters is listed twice.
        if (aFilters.isEmpty())
          aNotificationPerTable.add(aTable, aNotif);
        else
          {
          for (DBCNotificationFilter aFilter : aFilters)
            {
            aNotificationTbl.add(aFilter, aNotif);
            }
          }
        }
      for (HashMap.Entry<DBCNotificationFilter, LinkedList<SqlNotificationWithDate>> aEntry : aNotificationTbl.entrySet())
        {
        findNotificationsToConsider(aEntry.getKey(), aEntry.getValue(), aNotificationPerTable);
        }

      // Split the ids to load per table in a first part and a remaining part.
      boolean aDataToLoad = false;
      boolean aNeedLoadingInMultipleTimes = false;
      HashMap<Integer, LinkedList<Long>> aFirstPartOfNotifications = new HashMap<>();
      HashMap<Integer, LinkedList<Long>> aReaminingPartOfNotifications = new HashMap<>();
      for (int i = 0; i < aQueryInfo.mTables.length; i++)
        {
        Model.Table aTable = aQueryInfo.mTables[i].mTable;
        LinkedList<SqlNotificationWithDate> aNotificationPerTableLst = aNotificationPerTable.get(aTable);
        if (aNotificationPerTableLst.isEmpty())
          continue;
        aDataToLoad = true;

        LinkedList<Long> aFirstPartOfNotificationLst = new LinkedList<>();
        aFirstPartOfNotifications.put(i, aFirstPartOfNotificationLst);
        LinkedList<Long> aRemainingPart = new LinkedList<>();
        aReaminingPartOfNotifications.put(i, aRemainingPart); 
        // At most MAX_IN_SIZE ids per table go into the first combined load; the rest load table
        // by table in batches of the same size. E.g. 250 ids for one table load as 100, then 100,
        // then 50.
        if (aNotificationPerTableLst.size() <= MAX_IN_SIZE)
          {
          for (SqlNotificationWithDate aNotification : aNotificationPerTableLst)
            aFirstPartOfNotificationLst.add(aNotification.mId);
          }
        else
          {
          aNeedLoadingInMultipleTimes = true;
          for (int j = 0; j < MAX_IN_SIZE; j++)
            aFirstPartOfNotificationLst.add(aNotificationPerTableLst.removeFirst().mId);
          for (SqlNotificationWithDate aNotification : aNotificationPerTableLst)
            aRemainingPart.add(aNotification.mId);
          }
        }
      if (aDataToLoad)
        {
        boolean aSuccessful = true;
        smLogger.debug("DbagAsDBCache.update()", "load new data query ");
        // aSuccessful is always true, so any first-pass load reports a change, even one that
        // brings no new entity. Only the final batch at 1025 depends on the loaded count.
        aDataChanged = aSuccessful | load(aQueryInfo, aFirstPartOfNotifications) > 0;
        }

      if (aNeedLoadingInMultipleTimes)
        {
        for (int i = 0; i < aQueryInfo.mTables.length; i++)
          {
          LinkedList<Long> aNewIdsBuffer = new LinkedList<>();
          LinkedList<Long> aLinkedList = aReaminingPartOfNotifications.get(i);
          if (aLinkedList != null)
            {
            for (Long aId : aLinkedList)
              {
              aNewIdsBuffer.add(aId);
              if (aNewIdsBuffer.size() >= MAX_IN_SIZE)
                {
                boolean aSuccessful = true;
                smLogger.debug(
                    "DbagAsDBCache.update()",
                    "load new data query %d table %s, Ids: ",
                    aQueryInfo.mId,
                    aQueryInfo.mTables[i].mTable.getName());
                aDataChanged = aSuccessful | load(aQueryInfo, i, aNewIdsBuffer) > 0;
                aNewIdsBuffer = new LinkedList<>();
                }
              }
            }
          if (aNewIdsBuffer.size() > 0)
            {
            smLogger.debug(
                "DbagAsDBCache.update()",
                "load new data query %d table %s, Ids: ",
                aQueryInfo.mId,
                aQueryInfo.mTables[i].mTable.getName());
            aDataChanged |= load(aQueryInfo, i, aNewIdsBuffer) > 0;
            }
          }
        }
      }
    if (aDataChanged)
      {
      smLogger.debug("DbagAsDBCache.update()", "modification -> send CACHE_UPDATE_NOTIF");
      triggerDBagNotificationPost(CACHE_UPDATE_NOTIF);
      }
    return aDataChanged;
    }

  private int load(DBCQueryInfo aQueryInfo, int aTableIndex, LinkedList<Long> aIds) throws Exception
    {
    int aNLoaded = 0;
    MonitoredConcurrentEvent aSelectEvent = aQueryInfo.mTableMonitors[aTableIndex].mSelectMonitor;
    String aSelectEventData = toString();
    long aSelectEventToken = aSelectEvent.start(aSelectEventData);
    try
      {
      synchronized (aQueryInfo)
        {
        assert aIds.size() <= MAX_IN_SIZE;
        Sql.QueryData aSelectQuery = aQueryInfo.mQuery.getQueryOfIndex(aTableIndex);
        // The id filter goes on the sub-query of the given table index only, so just rows
        // containing those entities are selected.
        aSelectQuery.setExtraFilterOnIds(aIds);
        try
          {
          aNLoaded += this.loadQuery(
              aQueryInfo,
              (Sql.Query.SelectDescription) aQueryInfo.mQuery.getSelectDescriptionList().getFirst(),
              0);
          }
        finally
          {
          // Allows garbage collection, and a failed load leaves no filter on later loads.
          aSelectQuery.setExtraFilterOnIds(null);
          }
        }
      }
    finally
      {
      aSelectEvent.end(aSelectEventToken, aSelectEventData);
      }
    return aNLoaded;
    }

  private int load(DBCQueryInfo aQueryInfo, HashMap<Integer, LinkedList<Long>> aIdsTbl) throws Exception
    {
    int aNLoaded = 0;
    // The combined load is timed on the monitor of the query's first table.
    MonitoredConcurrentEvent aSelectEvent = aQueryInfo.mTableMonitors[0].mSelectMonitor;
    String aSelectEventData = toString();
    long aSelectEventToken = aSelectEvent.start(aSelectEventData);
    try
      {
      synchronized (aQueryInfo)
        {
        Sql.Node aMergeNode = null;
        for(Map.Entry<Integer, LinkedList<Long>> aEntry:aIdsTbl.entrySet())
          {
          int aTableIndex = aEntry.getKey();
          LinkedList<Long> aIds = aEntry.getValue();
          if (aIds != null)
            {
            Sql.QueryData aConditionSQLCmd = aQueryInfo.mQuery.getQueryOfIndex(aTableIndex);
            aConditionSQLCmd.setExtraFilterOnIds(aIds);
            Sql.Node aExtraCondition = aConditionSQLCmd.buildExtraConditionNode();
            // The per-table id conditions are joined with OR, so one select reloads the rows
            // touching any notified entity in any table. The sub-query filters are cleared right
            // away, and the merged node once it is loaded.
            aMergeNode = Sql.combineWithOr(aMergeNode, aExtraCondition);
            aConditionSQLCmd.setExtraFilterOnIds(null);
            }
          }
        if (aMergeNode != null)
          {
          aQueryInfo.mQuery.setExtraFilterOnIds(aMergeNode);
          try
            {
            aNLoaded += this.loadQuery(
                aQueryInfo,
                (Sql.Query.SelectDescription) aQueryInfo.mQuery.getSelectDescriptionList().getFirst(),
                0);
            }
          finally
            {
            aQueryInfo.mQuery.setExtraFilterOnIds((Sql.Node) null);
            }
          }
        }
      }
    finally
      {
      aSelectEvent.end(aSelectEventToken, aSelectEventData);
      }
    return aNLoaded;
    }


  /**
   * Remove a reference from the cache.
   * @param aTable The table of the entity
   * @param aId The id of the entity
   * @return true if the entity is no longer counted in the cache
   * @throws Exception
   */
  boolean removeEntity(Model.Table aTable, long aId) throws Exception
    {
    // Id 0 is never counted and always reports the entity as still in use.
    if (aId != 0)
      {
      EntityKey aKey = new EntityKey(aTable, aId);
      Integer aCount = mEntityCountTbl.get(aKey);
      // An entity with no count is reported as no longer counted, which lets callers drop its row
      // metadata.
      if (aCount == null)
        return true;
      // The entity is unloaded from the bag only when its last reference goes, across all queries.
      int aCurrentCount = aCount.intValue();
      // Decrease the count; the entity is unloaded when no row references it anymore.
      if (--aCurrentCount == 0)
        {
        mEntityCountTbl.remove(aKey);
        // Remove from local cache if exists.
        Entity aEntity = tryGetEntity(aTable, aId);
        if (aEntity != null)
          unloadEntity(aEntity, false);
        return true;
        }
      mEntityCountTbl.put(aKey, aCurrentCount);
      }
    return false;
    }

  @Override
  public void close() throws Exception
    {
    unregisterNotifs();
    clear();
    }

  /**
   * Nested class for the DbagCache to store the reference from a table to a query that uses it, with the indexes at
   * which the table appears in that query.
   */
  private static class TableReference
    {
    DBCQueryInfo mQueryInfo;
    LinkedList<Integer> mTableIndexesInQuery = new LinkedList<>();

    TableReference(DBCQueryInfo aQueryInfo)
      {
      mQueryInfo = aQueryInfo;
      }
    }

  public class DBCQueryInfo
    {
    /**
     * Set once the query has been sent back or was received from a full update, so it is not
     * encoded back again.
     */
    boolean mIsSynchronized = false;
    /**
     * The Id of the query.
     */
    int mId;
    Sql.Query mQuery;
    QueryState mState = QueryState.OK;

    Sql.Query.TableDescription[] mTables;
    /** The rows of the query, by row index. */
    HashMap<Long, QueryRow> mRowTbl = new HashMap<>();
    /**
     * This array contains an association between an entity (identified by its Id) and a set of row indexes. The index of
     * the array represent the table index.
     */
    HashMapLongToMapLong[] mEntityToRowTbl;
    /** Per table index, the ids of the entities whose rows are to be removed. */
    LinkedList<Long>[] mRowsToDelete;
    /** The list of inserted items for a same query info. */
    LinkedList<SqlNotificationWithDate> mNotificationsForInsert = new LinkedList<>();
    HashSet<Model.Table> mExcludedTablesForNotifications = new HashSet<>();
    TableMonitor[] mTableMonitors;
    /** The next row index to use. */
    long mNextRowId = 1;
    LinkedList<DBCNotificationFilter> mNotificationFilters = new LinkedList<>();
    HashMapOfList<Model.Table, DBCNotificationFilter> mNotificationFiltersPerTable = new HashMapOfList<>();
    /**
     * Type and data strings in alternating order, as received from decodeNotificationFiltersAsIs.
     */
    LinkedList<String> mEncodedNotificationFilters = new LinkedList<>();

    DBCQueryInfo(int aId, Sql.Query aQuery, Sql.Query.SelectDescription aSelectDescription, LinkedList<Model.Table> aExcludedTables)
      {
      mId = aId;
      mQuery = aQuery;
      int aTableCount = aSelectDescription.mTableCount;
      mTables = new Sql.Query.TableDescription[aTableCount];
      mEntityToRowTbl = new DBagAsDBCache.HashMapLongToMapLong[aTableCount];
      mRowsToDelete = new DBagAsDBCache.LinkedListLong[aTableCount];
      if (aExcludedTables != null)
        for (Model.Table aTable : aExcludedTables)
          mExcludedTablesForNotifications.add(aTable);
      mTableMonitors = new TableMonitor[aTableCount];

      int aCurrentTableIndex = 0;
      for (Sql.Query.TableDescription aTableDescription : aSelectDescription.mTablesDescription)
        {
        mTables[aCurrentTableIndex] = aTableDescription;
        mEntityToRowTbl[aCurrentTableIndex] = new HashMapLongToMapLong();
        mTableMonitors[aCurrentTableIndex] = TableMonitor.get(aTableDescription.mTable);
        aCurrentTableIndex++;
        }
      }

    /**
     * True when a row with the same entity ids is already in the query.
     */
    synchronized boolean holdsRow(long[] aRowIds)
      {
      HashMap<Long, Object> aRowTbl = mEntityToRowTbl[0].get(aRowIds[0]);
      if (aRowTbl != null)
        for (Long aRowIndex : aRowTbl.keySet())
          if (Arrays.equals(mRowTbl.get(aRowIndex).mRowIds, aRowIds))
            return true;
      return false;
      }

    /**
     * Row indexes increase and are never reused within a query; each row is also indexed under its
     * entity at every table position, so deletes can find it.
     */
    synchronized void putRow(QueryRow aNewRow)
      {
      aNewRow.mIndex = mNextRowId++;
      mRowTbl.put(aNewRow.mIndex, aNewRow);
      for (int i = 0; i < mTables.length; i++)
        {
        HashMap<Long, Object> aEntityTbl = mEntityToRowTbl[i].get(aNewRow.mRowIds[i]);
        if (aEntityTbl == null)
          {
          aEntityTbl = new HashMap<>();
          mEntityToRowTbl[i].put(aNewRow.mRowIds[i], aEntityTbl);
          }
        aEntityTbl.put(aNewRow.mIndex, true);
        }
      }

    synchronized void removeRowsOfEntity(int aIndex, long aId) throws Exception
      {
      HashMap<Long, Object> aRowTbl = mEntityToRowTbl[aIndex].get(aId);
      if (aRowTbl == null)
        // No row references this entity.
        return;
      // Iterate on a copy. Remove each request row from memory.
      ArrayList<Long> aDummyArray = new ArrayList<>(aRowTbl.keySet());
      for (Long aRowIndexObj : aDummyArray)
        {
        long aRowIndex = aRowIndexObj;
        QueryRow aRow = mRowTbl.remove(aRowIndex);
        assert aRow != null;
        // Remove each entity reference from the query.
        for (int j = 0; j < mTables.length; j++)
          {
          long aRowEntityId = aRow.mRowIds[j];
          Model.Table aTable = mTables[j].mTable;
          boolean aEntityRemoved = removeEntity(aTable, aRowEntityId);
          // The deleted entity's own position is skipped here, since its whole entry is removed
          // after the loop.
          if (j != aIndex)
            if (aEntityRemoved)
              // If the entity is used no more, get rid of its rows meta-data.
              mEntityToRowTbl[j].remove(aRowEntityId);
            else
              mEntityToRowTbl[j].get(aRowEntityId).remove(aRowIndex);
          }
        }
      // Remove the entity from the identification table.
      mEntityToRowTbl[aIndex].remove(aId);
      }

    /**
     * Increments the cache's pending counter, which notifyChange compares with the force-update
     * threshold.
     */
    synchronized void notifyInsert(SqlNotificationWithDate aSqlNotification)
      {
      mNotificationsForInsert.add(aSqlNotification);
      ++mNPendingNotifications;
      }

    synchronized void notifyDelete(int aIndex, long aEntityId)
      {
      if (mRowsToDelete[aIndex] == null)
        mRowsToDelete[aIndex] = new DBagAsDBCache.LinkedListLong();
      mRowsToDelete[aIndex].add(aEntityId);
      ++mNPendingNotifications;
      }
    }

    enum QueryState
    {
      OK,
      ERROR
    }

    private static class HashMapLongToMapLong extends HashMap<Long, HashMap<Long, Object>>
    {
    }

    private static class HashMapLongToLinkedListLong extends HashMap<Long, LinkedList<Long>>
    {
    }

    private static class HashMapLongBool extends HashMap<Long, Boolean>
    {
    }

    private static class LinkedListLong extends LinkedList<Long>
    {
    }

    /**
     * mRowIds holds one entity id per table position of the query; mIndex is the key in mRowTbl.
     */
    private static class QueryRow
    {
    long mIndex;
    long[] mRowIds;
    }

  /**
   * Per-table activity counters, each over a window of 600.
   */
  private static class TableMonitor
    {
    MonitoredFrequency mInsertFrequencyMonitor;
    MonitoredFrequency mUpdateFrequencyMonitor;
    MonitoredFrequency mDeleteFrequencyMonitor;
    MonitoredConcurrentEvent mSelectMonitor;
    /**
     * Monitors are static and keyed by table name only, so caches, and tables of the same name in
     * different models, share them.
     */
    static HashMap<String, TableMonitor> smTables = new HashMap<>();

    static TableMonitor get(Model.Table aTable)
      {
      String aTableName = aTable.getName();
      synchronized (smTables)
        {
        TableMonitor aMonitor = smTables.get(aTableName);
        if (aMonitor == null)
          {
          aMonitor = new TableMonitor();
          aMonitor.mInsertFrequencyMonitor = new MonitoredFrequency("Cache_" + aTableName + "_InsertFrequency", 600);
          aMonitor.mUpdateFrequencyMonitor = new MonitoredFrequency("Cache_" + aTableName + "_UpdateFrequency", 600);
          aMonitor.mDeleteFrequencyMonitor = new MonitoredFrequency("Cache_" + aTableName + "_DeleteFrequency", 600);
          aMonitor.mSelectMonitor = new MonitoredConcurrentEvent("Cache_" + aTableName + "_Select",TimeUnit.MILLISECONDS, 600);
          smTables.put(aTableName, aMonitor);
          }
        return aMonitor;
        }
      }
    }

public abstract static class NotificationManager
  {
  /**
   * Called once per table when it gains its first query reference.
   */
  public abstract void register(Model.Table aTable);
  public abstract void unregister(Model.Table aTable);
  }
}
