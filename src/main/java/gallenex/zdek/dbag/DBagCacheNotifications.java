/*
 * Decides which database change notifications matter to a cached query, by mapping each notified
 * row id to a "scope" value and keeping only notifications whose scope a filter accepts. Filters
 * are registered by type name with factories and can be turned to and from strings through
 * ScopeEncoder, so a filter can be rebuilt from its type plus encoded data. DBCFilterByScope asks
 * its DBCScopeExtractor for all scopes in one call. The extractor serves recent answers from a
 * two-generation time-based cache and fetches the rest, in batches of at most 250 ids when it uses
 * a query. DBCNotificationFilters records, per query, which tables are excluded outright and which
 * are filtered.
 */
package gallenex.zdek.dbag;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.HashMapOfList;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Selector;
import gallenex.zdek.zql.Sql;

public class DBagCacheNotifications
{

	/**
	 * A cached scope is reused for a notification only if it was extracted more than this many
	 * milliseconds after the notification was emitted.
	 */
	private final static long NOTIFICATION_SAFETY_DELAY_MS = 1000;



	/*
	 *  Notification Filtering
	 */

	// Delegates

	public static interface DBCQueryBuilder
	{
		/**
		 * Builds the query whose rows carry each id in column 0 and its scope in another column,
		 * for at most 250 ids per call when used by DBCScopeExtractorByQuery.
		 */
		public Sql.Query getScopeQuery(LinkedList<Long> iLongIds);
	}

	public static interface DBCNotificationFilterFactory
	{
		/**
		 * Rebuilds a filter from the string its encodeFilterData produced.
		 */
		public DBCNotificationFilter createFilter(String iData);
	}


	// The class that Filters received notifications, they must be subclassed to implement a specific logic
	public abstract static class DBCNotificationFilter
	{
		/**
		 * Global registry from filter type to factory, shared by every subclass and filled through
		 * registerFilter.
		 */
		private static HashMap<String, DBCNotificationFilterFactory> smFilters = new HashMap<String, DBCNotificationFilterFactory>();
		private String mType;
		private DBCScopeExtractor mScopeExtractor;


		/**
		 * Returns the subset of iNotifications that should affect the cache; may query iConn.
		 */
		public abstract LinkedList<SqlNotificationWithDate>	getNotificationsToConsider(LinkedList<SqlNotificationWithDate>iNotifications, DatabaseConnection iConn) throws Exception;

		/**
		 * Must produce a string that the factory registered for getType can turn back into an
		 * equal filter.
		 */
		public abstract String encodeFilterData();

		protected DBCNotificationFilter(String iType, DBCScopeExtractor iScopeExtractor)
		{
			this.mType = iType;
			this.mScopeExtractor = iScopeExtractor;
		}
		public String getType()
		{
			return mType;
		}

		public Model.Table getTable()
		{
			return mScopeExtractor.getTable();
		}

		protected DBCScopeExtractor getScopeExtractor()
		{
			return mScopeExtractor;
		}

		/**
		 * A duplicate type trips the assert only when assertions are enabled; otherwise the new
		 * factory replaces the old one.
		 */
		public static void registerFilter(String iType, DBCNotificationFilterFactory iFactory)
		{
			assert(!smFilters.containsKey(iType));
			smFilters.put(iType, iFactory);
		}

		/**
		 * Looks up the factory registered for iType and throws InvalidParameterException if there
		 * is none.
		 */
		public static DBCNotificationFilter get(String iType, String iData)
		{
			DBCNotificationFilterFactory factory = smFilters.get(iType);
			if (factory==null) throw new InvalidParameterException("Unknown NotificationFilter");
			return factory.createFilter(iData);
		}
	}


	// A filter that uses the scope to match
	public abstract static class DBCFilterByScope extends DBCNotificationFilter
	{
		protected DBCFilterByScope(String iType, DBCScopeExtractor iScopeExtractor)
		{
			super(iType, iScopeExtractor);
		}
		
		/**
		 * Receives null for a notification whose id got no scope from the extractor.
		 */
		public abstract boolean	isValidScope(Object iScope) throws Exception;
		
		// The standard CacheNotificationFilter logic, that should be sufficient for most use cases
		public LinkedList<SqlNotificationWithDate>	getNotificationsToConsider(LinkedList<SqlNotificationWithDate>iNotifications, DatabaseConnection iConn) throws Exception
		{
			LinkedList<SqlNotificationWithDate> result = new LinkedList<SqlNotificationWithDate>();

			// All scopes are fetched in one call before the loop, so the database is hit per batch
			// rather than per notification.
			HashMap<Long,Object> scopes = getScopeExtractor().getScope(iNotifications, iConn);
			
			for (SqlNotificationWithDate notif : iNotifications)
			{
				assert(notif.mOperation != 'D'); // No delete supported
				// An id the extractor never registered maps to null here, and each subclass below
				// rejects null unless null was explicitly made a valid scope.
				Object scope = scopes.get(notif.mId);
				if (isValidScope(scope)) 
				{
					result.add(notif);
				}
			}
			return result;
		}
	}


	
	// Specialized Filter Types

	// Exactly one scope, which can be anything
	public static class DBCFilterByScopeEquals extends DBCFilterByScope
	{
		/**
		 * Compared with equals, so the scope's type must match what the extractor returns, e.g. a
		 * Long 5 never equals an Integer 5.
		 */
		Object mValidScope;
		private ScopeEncoder mScopeEncoder;
		
		public DBCFilterByScopeEquals(String iType, DBCScopeExtractor iScopeExtractor, ScopeEncoder iScopeEncoder, Object iValidScope)
		{
			super(iType, iScopeExtractor);
			this.mValidScope = iValidScope;
			this.mScopeEncoder = iScopeEncoder;
		}

		@Override
		public boolean	isValidScope(Object iScope) throws Exception
		{
			return mValidScope.equals(iScope);
		}

		/**
		 * iData is one scope in the encoder's format, not the separated list format used by the
		 * Belongs filters.
		 */
		public static DBCFilterByScopeEquals create(String iType, DBCScopeExtractor iScopeExtractor, ScopeEncoder iScopeEncoder, String iData)
		{
			return new DBCFilterByScopeEquals(iType, iScopeExtractor, iScopeEncoder, iScopeEncoder.decode(iData));
		}

		public String encodeFilterData()
		{
			return mScopeEncoder.encode(mValidScope); 
		}
	}
	

	// Multiple valid scope, that can be anything
	public static class DBCFilterByScopeBelongs extends DBCFilterByScope
	{
		/**
		 * Set membership, so duplicate valid scopes collapse and lookup cost does not grow with
		 * the number of scopes.
		 */
		private HashSet<Object> mValidScopes = new HashSet<Object>();
		private ScopeEncoder mScopeEncoder;
		
		protected DBCFilterByScopeBelongs(String iType, DBCScopeExtractor iScopeExtractor, ScopeEncoder iScopeEncoder)
		{
			super(iType, iScopeExtractor);
			this.mScopeEncoder = iScopeEncoder;
		}
		
		public DBCFilterByScopeBelongs(String iType, DBCScopeExtractor iScopeExtractor, ScopeEncoder iScopeEncoder, LinkedList<Object> iValidScopes)
		{
			super(iType, iScopeExtractor);
			this.mScopeEncoder = iScopeEncoder;
			for (Object scope : iValidScopes) this.mValidScopes.add(scope);
		}

		@Override
		public boolean	isValidScope(Object iScope) throws Exception
		{
			return mValidScopes.contains(iScope);
		}
		
		/**
		 * iData is the separated, escaped list produced by encodeScopes.
		 */
		public static DBCFilterByScopeBelongs create(String iType, DBCScopeExtractor iScopeExtractor, ScopeEncoder iScopeEncoder, String iData)
		{
			return new DBCFilterByScopeBelongs(iType, iScopeExtractor, iScopeEncoder, decodeScopes(iData, iScopeEncoder));
		}

		public void addValidScope(Object iScope)
		{
			mValidScopes.add(iScope);
		}

		public String encodeFilterData()
		{
			return encodeScopes(mValidScopes, mScopeEncoder); 
		}
	}



	// Extractors of Scope

	public static interface ScopeRegistration
	{
		/**
		 * Called once per id that has a scope; ids never registered simply get no entry in the
		 * result.
		 */
		public void register(long iId, Object iScope) throws Exception;
	}

	// This class extract Scope for a given set of id
	public abstract static class DBCScopeExtractor
	{
		private Model.Table mTable;
		/**
		 * Per-extractor cache, so filters sharing one extractor also share its cached scopes.
		 */
		private DCScopeExtractorCache mCache = new DCScopeExtractorCache();
		/**
		 * When false, every id is looked up again on each call.
		 */
		private boolean mUseCache = true;
		
		protected DBCScopeExtractor(Model.Table iTable)
		{
			mTable = iTable;
		}

		protected DBCScopeExtractor(Model.Table iTable, boolean iUseCache)
		{
			mUseCache = iUseCache;
			mTable = iTable;
		}

		public Model.Table getTable()
		{
			return mTable;
		}

		// Implementors register the scope of each id through iListener.
		protected abstract void			getScope(LinkedList<Long>iIds, DatabaseConnection iConn, ScopeRegistration iListener) throws Exception;
		

		// Returns the scope of each notified id, using the cache when enabled.
		public HashMap<Long,Object>		getScope(LinkedList<SqlNotificationWithDate>iNotifications, DatabaseConnection iConn) throws Exception
		{
			final HashMap<Long,Object> result = new HashMap<Long,Object>();

			LinkedList<Long> ids = new LinkedList<Long>();
			long currentTime = System.currentTimeMillis();
			// Ids found in the cache are answered directly and only the misses go to the abstract
			// getScope; duplicate ids collapse to one key in result.
			if (mUseCache)
			{
				for (SqlNotificationWithDate notif : iNotifications)
				{
					assert(notif.mTable==mTable);
					Object scope = mCache.getScope(notif, currentTime);
					if (scope != null)
					{
						result.put(notif.mId, scope);
						continue;
					}
					ids.add(notif.mId);
				}
			}
			else
			{
				for (SqlNotificationWithDate notif : iNotifications)
				{
					assert(notif.mTable==mTable);
					ids.add(notif.mId);
				}
			}
			// Skipping the call on an empty list avoids running a query for nothing.
			if (!ids.isEmpty())
			{
				// Each registered scope goes both into this call's result and into the new cache
				// generation, stamped with the time it was fetched.
				getScope(ids, iConn, new ScopeRegistration() {
					public void register(long iId, Object iScope) throws Exception
					{
						result.put(iId, iScope);
						mCache.put(iId, iScope, System.currentTimeMillis());
					}});
			}
			return result;
		}

	}


	// Extractor that fetches scopes with a query, in batches.
	public abstract static class DBCScopeExtractorByQuery extends DBCScopeExtractor
	{
		public DBCScopeExtractorByQuery(Model.Table iTable)
		{
			super(iTable);
		}

		protected abstract Sql.Query getScopeQuery(LinkedList<Long> iListIds);
		protected abstract Object getScopeFromRow(Object[] objs);


		// Its assumed here that the value received from source always have the id in first position.
		@Override
		protected void getScope(LinkedList<Long>iIds, DatabaseConnection iConn, ScopeRegistration iListener) throws Exception
		{
			// Consumes iIds by removing from its head, so the caller's list is empty afterwards.
			LinkedList<Long>localIds = new LinkedList<Long>();
			while(!iIds.isEmpty())
			{
				localIds.clear();
				int listSize = iIds.size();
				// For example 600 ids run as three queries of 250, 250 and 100.
				if (listSize>250) listSize = 250; // No Complex Query with more than 250 simultaneous reference ID
				for (int i=0; i<listSize; i++) localIds.add(iIds.removeFirst());

				Sql.Query query = getScopeQuery(localIds);
				Selector select = iConn.select(query.getSqlSelect());
				try
				{
					Object[] obj;
					while ((obj = select.fetchNextRow()) !=null)
					{

						// Column 0 must hold the id as a Long; any other type fails the cast with
						// a ClassCastException.
						long id = ((Long)(obj[0])).longValue();
						Object scope = getScopeFromRow(obj);
						iListener.register(id, scope);
					}
				}
				finally
				{
					// Closed in finally so a failing row or listener does not leave the selector
					// open before the next batch.
					if (select != null) select.close();
				}
			}
		}
	}


	// Query extractor where the scope is a column of the returned row

	public static class DBCScopeExtractorByQueryLong extends DBCScopeExtractorByQuery
	{
		DBCQueryBuilder mQueryBuilder;
		int mScopeColIndex;

		public DBCScopeExtractorByQueryLong(Model.Table iTable, int iScopeColIndex, DBCQueryBuilder iQueryBuilder)
		{
			super(iTable);
			this.mQueryBuilder = iQueryBuilder;
			this.mScopeColIndex = iScopeColIndex;
		}
		
		@Override
		protected Sql.Query getScopeQuery(LinkedList<Long> iListIds)
		{
			return mQueryBuilder.getScopeQuery(iListIds);
		}
		
		@Override
		protected Object getScopeFromRow(Object[] objs) 
		{
			// Returns the raw column value, so its Java type is whatever the driver gives for that
			// column.
			return objs[mScopeColIndex];
		}
	}


	// Extractor where the scope is the id itself, without caching.
	public static class DBCScopeExtractorSelf extends DBCScopeExtractor
	{
		public DBCScopeExtractorSelf(Model.Table iTable)
		{
			super(iTable, false);
		}

		@Override
		protected void	getScope(LinkedList<Long>iIds, DatabaseConnection iConn, ScopeRegistration iListener) throws Exception
		{
			// No query is needed: each id is its own scope, so a filter can match on row ids
			// directly.
			for (Long id : iIds) iListener.register(id, id);
		}
	}
	
	
	// Encodes scopes to and from strings.
	public static interface ScopeEncoder
	{
		/**
		 * Must return strings that decode back to an equal key; encodeScopes handles separator and
		 * escape characters, so encode need not avoid them.
		 */
		public String encode(Object iKey);
		public Object decode(String iEncodedKey);
	}
	
	// In order here, '^'.charAt is 94, and '#'.charAt is 35
	private final static char ESCAPE_CHAR = '#';
	private final static char SEP_CHAR = '^';

	public static LongScopeEncoder smLongScopeEncoder = new LongScopeEncoder();

	/**
	 * Splits on '^' and then undoes escaping: "##" becomes '#' and "#s" becomes '^'; for example
	 * "12^7" decodes to Longs 12 and 7 with LongScopeEncoder.
	 */
	public static LinkedList<Object> decodeScopes(String iEncoded, ScopeEncoder iScopeEncoder)
	{
		LinkedList<Object> scopes = new LinkedList<Object>();
		String subString;
		int lastIndex = 0;
		while (lastIndex<iEncoded.length())
		{
			// A separator at the very end ends the loop, so no empty trailing item is produced.
			int nextIndex = iEncoded.indexOf(SEP_CHAR, lastIndex);
			if (nextIndex<0)
			{
				subString = iEncoded.substring(lastIndex);
				lastIndex = iEncoded.length();
			}
			else
			{
				subString = iEncoded.substring(lastIndex,nextIndex);
				lastIndex = nextIndex+1;
			}
			// Unescaping is skipped when the piece holds no '#', which is the common case for
			// numeric scopes.
			if (subString.indexOf(ESCAPE_CHAR)>=0)
			{
				StringBuilder strBuilder = new StringBuilder(subString.length()*2);
				for (int i=0; i<subString.length(); i++)
				{
					char ch = subString.charAt(i);
					if (ch==ESCAPE_CHAR)
					{
						// Reads the character after '#'; anything other than '#' or 's' raises an
						// AssertionError.
						ch = subString.charAt(++i);
						switch (ch)
						{
							case ESCAPE_CHAR: break; 
							case 's': ch = SEP_CHAR; break;	
							default: throw new AssertionError("Invalid escape sequence");
						}
					}
					strBuilder.append(ch);
				}
				subString = strBuilder.toString();
			}
			scopes.add(iScopeEncoder.decode(subString));
		}
		return scopes;
	}

	/**
	 * Joins the encoded scopes with '^', escaping '#' as "##" and '^' as "#s" so decodeScopes can
	 * split unambiguously.
	 */
	public static String encodeScopes(Iterable<Object> iScopes, ScopeEncoder iScopeEncoder)
	{
		StringBuilder result = new StringBuilder();
		boolean isFirst = true;
		for (Object scope : iScopes)
		{
			// The separator goes between items only, so a single scope produces no '^' at all.
			if (isFirst) isFirst = false; else result.append(SEP_CHAR); 
			String encoded = iScopeEncoder.encode(scope);
			for (int i=0; i<encoded.length(); i++)
			{
				char ch = encoded.charAt(i);
				switch (ch)
				{
					case ESCAPE_CHAR: result.append(ESCAPE_CHAR); result.append(ESCAPE_CHAR); break;
					case SEP_CHAR: result.append(ESCAPE_CHAR); result.append('s'); break;
					default: result.append(ch);
				}
			}
		}
		return result.toString();
	}

	public static class LongScopeEncoder implements ScopeEncoder
	{
		@Override
		public String encode(Object iKey)
		{
			// Accepts only Long keys; any other type fails the cast.
			return ((Long)iKey).toString();
		}
	
		@Override
		public Object decode(String iEncodedKey)
		{
			return decodeLong(iEncodedKey);
		}
		
		public Long decodeLong(String iEncodedKey)
		{
			return Long.parseLong(iEncodedKey);
		}
	}


	public static class DBCFilterByScopeLongEquals extends DBCFilterByScopeEquals
	{
		/**
		 * Maps each type passed to define onto its extractor, so getFilter can build filters from
		 * just a type and an id.
		 */
		private static HashMap<String, DBCScopeExtractor> smFilterToExtractor = new HashMap<String, DBCScopeExtractor>();
		/**
		 * Guards smFilterToExtractor; getFilter takes the read lock and define takes the write
		 * lock.
		 */
		private static ZLock.ReadWrite smLock = new ZLock.ReadWrite("DBCFilterByScopeLongEquals", FunctionContext.TimeScale.MILLISECOND);

		public DBCFilterByScopeLongEquals(String iType, DBCScopeExtractor iidExtractor, Long iValidId)
		{
			super(iType, iidExtractor, smLongScopeEncoder, iValidId);
		}

		public static DBCFilterByScopeLongEquals create(String iType, DBCScopeExtractor iidExtractor, String iData)
		{
			return new DBCFilterByScopeLongEquals(iType, iidExtractor, (Long) smLongScopeEncoder.decode(iData));
		}


		/**
		 * Must run once per type before getFilter or the returned factory is used; without it
		 * getFilter builds a filter with no extractor.
		 */
		public static DBCFilterByScopeLongEqualsFactory define(String iType, DBCScopeExtractor iidExtractor)
		{
			try (ZLocker wl = new ZLocker(smLock.writeLock()))
			{
				smFilterToExtractor.put(iType, iidExtractor);
			}
			
	    	// The registered factory captures this type and extractor, so
	    	// DBCNotificationFilter.get can rebuild filters of this type from encoded data.
	    	registerFilter(iType, new DBCNotificationFilterFactory()
	    	{
				@Override
				public DBCNotificationFilter createFilter(String iData)
				{
					return create(iType, iidExtractor, iData);
				}
			});

	    	return new DBCFilterByScopeLongEqualsFactory(iType);
		}

		
		public static DBCFilterByScopeLongEquals getFilter(String iType, Long iValidId)
		{
			try (ZLocker rl = new ZLocker(smLock.readLock()))
			{
				return new DBCFilterByScopeLongEquals(iType, smFilterToExtractor.get(iType), iValidId);
			}			
		}
	}

	/**
	 * Handle returned by define, so callers build filters for their type without repeating the
	 * type name.
	 */
	public static class DBCFilterByScopeLongEqualsFactory
	{
		private String mType;
		
		private DBCFilterByScopeLongEqualsFactory(String iType)
		{
			this.mType = iType;
		}
		
		public DBCFilterByScopeLongEquals get(Long iValidId)
		{
			return DBCFilterByScopeLongEquals.getFilter(mType, iValidId);
		}
	}


	public static class DBCFilterByScopeLongBelongs extends DBCFilterByScopeBelongs
	{
		protected DBCFilterByScopeLongBelongs(String iType, DBCScopeExtractor iScopeExtractor)
		{
			super(iType, iScopeExtractor, smLongScopeEncoder);
		}

		public DBCFilterByScopeLongBelongs(String iType, DBCScopeExtractor iScopeExtractor, LinkedList<Long> iValidScopes)
		{
			super(iType, iScopeExtractor, smLongScopeEncoder);
			for (Long scope : iValidScopes) addValidScope(scope);
		}

		public static DBCFilterByScopeLongBelongs create(String iType, DBCScopeExtractor iScopeExtractor, String iData)
		{
			// Built empty and then filled from decoded data, because decodeScopes returns Objects
			// rather than Longs.
			DBCFilterByScopeLongBelongs result = new DBCFilterByScopeLongBelongs(iType, iScopeExtractor);
			LinkedList<Object> scopes = decodeScopes(iData, smLongScopeEncoder);
			for (Object scope : scopes) result.addValidScope(scope); 
			return result;
		}
	}



	/*
	 * Cache Optimization
	 */

	public static class DBCQueryWithFilters
	{
		/**
		 * Pairs a query with the filters deciding which notifications invalidate it; mFilters may
		 * be null.
		 */
		public Sql.Query mQuery;
		public DBCNotificationFilters mFilters;

		public DBCQueryWithFilters(Sql.Query iQuery, DBCNotificationFilters iFilters)
		{
			this.mQuery = iQuery;
			this.mFilters = iFilters;
		}
		
		public DBCQueryWithFilters(Sql.Query iQuery)
		{
			this(iQuery, null);
		}
	}

	
	/**
	 * A plain list of queries with shortcuts that wrap a query, with or without filters.
	 */
	public static class DBCQueriesWithFilters extends LinkedList<DBCQueryWithFilters>
	{
		public void add(Sql.Query iQuery, DBCNotificationFilters iFilters)
		{
			add(new DBCQueryWithFilters(iQuery, iFilters));
		}

		public void add(Sql.Query iQuery)
		{
			add(new DBCQueryWithFilters(iQuery));
		}
	}




	/**
	 * Per-query rules: notifications for excluded tables are ignored, and those for filtered
	 * tables go through their filters; one table can hold several filters.
	 */
	public static class DBCNotificationFilters
	{
		// Table that will be explicitly excluded
		HashSet<Model.Table> mExcludedTables;
		// Tables that will be Filtered
		HashMapOfList<Model.Table, DBCNotificationFilter> mFilteredTables;  

		public DBCNotificationFilters()
		{
			this.mExcludedTables = new HashSet<Model.Table>();
			this.mFilteredTables = new HashMapOfList<Model.Table, DBCNotificationFilter>();
		}
		
		/**
		 * Returns the selector unchanged so this call can wrap a selector inline while a query is
		 * built.
		 */
		public Sql.Selector addConstant(Sql.Selector iSelector)
		{
			mExcludedTables.add(iSelector.getTable());
			return iSelector;
		}

		/**
		 * Same inline style as addConstant; the filter is keyed by the selector's table.
		 */
		public Sql.Selector filter(Sql.Selector iSelector, DBCNotificationFilter iFilter)
		{
			mFilteredTables.add(iSelector.getTable(), iFilter);
			return iSelector;
		}
		
		public LinkedList<Model.Table> getExcludedTable()
		{
			// Returns null rather than an empty list when nothing is excluded, so callers must
			// check for null.
			if (mExcludedTables.isEmpty()) return null;
			LinkedList<Model.Table> result = new LinkedList<Model.Table>();
			for (Model.Table excludedTable : mExcludedTables) result.add(excludedTable);
			return result;
		}
	}

	
	private static class ScopeExtractorIdData
	{
		/**
		 * Time the scope was fetched, compared with a notification's emission time to decide
		 * whether the value can be reused.
		 */
		long mExtractionTime;
		Object mScope;
	}


	// Two-generation cache of extracted scopes, rotated roughly every 30s
	private static class DCScopeExtractorCache
	{
		/**
		 * Older generation; its entries are promoted into mCacheNewData on a trusted hit and
		 * otherwise disappear at the next rotation.
		 */
		private ConcurrentHashMap<Long, ScopeExtractorIdData> mCacheOldData = new ConcurrentHashMap<Long, ScopeExtractorIdData>();
		private ConcurrentHashMap<Long, ScopeExtractorIdData> mCacheNewData = new ConcurrentHashMap<Long, ScopeExtractorIdData>();
		
		/**
		 * Starts at 0, so the first lookup always triggers a rotation.
		 */
		private long mNewCacheTime = 0;
		private ZLock.ReadWrite mLock = new ZLock.ReadWrite("", FunctionContext.TimeScale.MILLISECOND);		

		public Object getScope(SqlNotificationWithDate iNotif, long iCurrentTime)
		{
			// The write lock is only taken when the cache generations must be rotated.
			ConcurrentHashMap<Long, ScopeExtractorIdData> oldCache = null;
			ConcurrentHashMap<Long, ScopeExtractorIdData> newCache = null; 
			
			// Read without the lock as a quick check; the thread id modulo 10 adds up to 9 ms of
			// per-thread spread to the 30000 ms generation length.
			long newCacheEndTime = mNewCacheTime+30000+Thread.currentThread().getId()%10;

			try (ZLocker rl = new ZLocker(mLock.readLock()))
			{
				if (iCurrentTime>newCacheEndTime)
				{
					// Rotation needed, handled under the write lock below
				}
				else
				{
					oldCache = mCacheOldData;
					newCache = mCacheNewData; 
				}
			}

			// Rotation drops the old generation, demotes the new one to old and starts an empty
			// new one.
			if (iCurrentTime>newCacheEndTime)
			{
				try (ZLocker wl = new ZLocker(mLock.writeLock()))
				{
					// Try again, another may get update before
					if (iCurrentTime>mNewCacheTime+30000+Thread.currentThread().getId()%10)
					{
						mNewCacheTime = iCurrentTime;
						mCacheOldData = mCacheNewData;
						mCacheNewData = new ConcurrentHashMap<Long, ScopeExtractorIdData>();
					}
					
					oldCache = mCacheOldData;
					newCache = mCacheNewData; 
				}
			}
			
			ScopeExtractorIdData scopeData;
			// Data extracted less than 1s after the notification was emitted is not trusted.
			scopeData = newCache.get(iNotif.mId);
			// Example: emitted at 5000 and extracted at 5800 is not above 6000 so it is refetched,
			// while extracted at 6200 is returned.
			if (scopeData!=null)
			{
				if (scopeData.mExtractionTime > iNotif.mEmissionTime+NOTIFICATION_SAFETY_DELAY_MS)
				{
					return scopeData.mScope;
				}
				// An untrusted entry in the new generation returns null without looking in the old
				// one.
				return null;
			}
			scopeData = oldCache.get(iNotif.mId);
			if (scopeData!=null)
			{
				if (scopeData.mExtractionTime > iNotif.mEmissionTime+NOTIFICATION_SAFETY_DELAY_MS)
				{
					// Promoting the entry keeps it alive across the next rotation.
					newCache.put(iNotif.mId, scopeData);
					return scopeData.mScope;
				}
			}
			return null;
		}

		/**
		 * Stores into the new generation only.
		 */
		public void put(long iId, Object iValidId, long iExtractionTime)
		{
			ScopeExtractorIdData scopeData = new ScopeExtractorIdData();
			scopeData.mScope = iValidId;
			scopeData.mExtractionTime = iExtractionTime;

			// Read lock keeps a rotation from happening while inserting
			try (ZLocker rl = new ZLocker(mLock.readLock()))
			{
				mCacheNewData.put(iId, scopeData);
			}
		}

	}


}
