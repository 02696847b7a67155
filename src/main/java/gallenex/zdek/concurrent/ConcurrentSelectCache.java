/*
 * Caches the result of one or more SQL queries as a DBag through the time-based cache base class,
 * passing 23 as its slot count. Whenever the base class asks for a value, loadValue takes a
 * connection from the provider and loads the query list into a fresh DBag.
 */
package gallenex.zdek.concurrent;

import java.util.LinkedList;

import gallenex.zdek.dbag.DBag;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.Sql;

/**
 * Cached select
 * This class is a cache for a select statement.
 * Configure the timeout as needed.
 */

public class ConcurrentSelectCache extends ConcurrentTimeBasedCache<DBag> {

	private static final int N_SLOT = 23;
	private LinkedList<Sql.Query> mQueryList;
	private DatabaseConnection.Provider mDBProvider;
	
	public ConcurrentSelectCache(DatabaseConnection.Provider dbProvider, Sql.Query query, int maxTotalSleep, int stepTotalSleep) {
		super(maxTotalSleep, stepTotalSleep, N_SLOT);
		mQueryList = new LinkedList<Sql.Query>();
		mQueryList.add(query);
		mDBProvider = dbProvider;
	}
	
	public ConcurrentSelectCache(DatabaseConnection.Provider dbProvider, LinkedList<Sql.Query> queryList, int maxTotalSleep, int stepTotalSleep) {
		super(maxTotalSleep, stepTotalSleep, N_SLOT);
		// Keeps the caller's list itself, so later changes to it affect subsequent loads.
		mQueryList = queryList;
		mDBProvider = dbProvider;
	}
	
	@Override
	public DBag loadValue() throws Exception {
		DBag data = new DBag();
		data.load(mDBProvider.getDatabaseConnection(), mQueryList);
		
		return data;
	}
}
