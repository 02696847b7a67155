/*
 * Keeps a registry of data sources for a DBag and routes entity and back-link requests to them.
 * Sources can be attached per table, per foreign-key column, per pk-entity plus column pair, or
 * globally, and all methods but the constructor and getSource run under mLock. getEntity asks the
 * table's source and falls back to the global one. getBackLinkEntities picks a source through
 * getSource, from the most specific key to the global source, and records each pair it has loaded
 * so that pair is requested only once. The constructor registers the linker on its DBag, so each
 * DBag is meant to have one linker.
 */
package gallenex.zdek.dbag;

import java.util.HashMap;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;

public class DBagSourceLinker
{
  ZLock                            mLock                    = new ZLock("DBagSourceLinkerLock", FunctionContext.TimeScale.SECOND);

  DBag                             mDBag;

  /**
   * Fallback used by getEntity and getSource when no more specific source is registered; it may be
   * null.
   */
  DBag.Source                      mGlobalSource            = null;
  HashMap<Table, DBag.Source>      mEntitySourceTbl         = new HashMap<Table,  DBag.Source>();
  HashMap<Column, DBag.Source>     mBackLinkSourceTbl       = new HashMap<Column, DBag.Source>();
  HashMap<BackLinkKey, DBag.Source>mEntityBackLinkSourceTbl = new HashMap<BackLinkKey, DBag.Source>();

  HashMap<Table, Boolean>          mEntitySourceLoadedTbl   = new HashMap<Table, Boolean>();
  /**
   * Any entry here, whatever its value, makes getBackLinkEntities skip that pair.
   */
  HashMap<BackLinkKey, Boolean>    mBackLinkSourceLoadedTbl = new HashMap<BackLinkKey, Boolean>();

  // Guards against re-entrant requests to the sources.
  boolean                          mIsWorking               = false;

  public DBagSourceLinker(DBag dbag)
  {
    mDBag = dbag;

    // With assertions enabled, this stops a second linker from replacing the one already attached
    // to the same DBag.
    assert mDBag.mSourceLinker == null;
    mDBag.mSourceLinker = this;
  }

  public void attachGlobalSource(DBag.Source source)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      // Attaching the same source again does nothing, but attaching a different one throws
      // AssertionError, so detach the current source before replacing it.
      if (mGlobalSource != null)
      {
        if (mGlobalSource == source)
          return;
        throw new AssertionError();
      }

      mGlobalSource = source;
    }
  }

  public void attachEntitySource(Table table, DBag.Source source)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      DBag.Source registered_source;
      // Same rule per table: re-attaching the same source is a no-op, and a different source
      // throws.
      if ((registered_source = mEntitySourceTbl.get(table)) != null)
      {
        if (registered_source == source)
          return;
        throw new AssertionError();
      }

      mEntitySourceTbl.put(table, source);
    }
  }

  public void attachBackLinkSource(Column fk_column, DBag.Source source)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      DBag.Source registered_source;
      if ((registered_source = mBackLinkSourceTbl.get(fk_column)) != null)
      {
        if (registered_source == source)
          return;
        throw new AssertionError();
      }

      mBackLinkSourceTbl.put(fk_column, source);
    }
  }

  public void attachBackLinkSource(Entity pk_entity, Column fk_column, DBag.Source source)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      // A new key is built on each call; lookups still hit because BackLinkKey equality compares
      // the entity and column references, not the key object.
      BackLinkKey key = new BackLinkKey(pk_entity, fk_column);
      DBag.Source registered_source;
      if ((registered_source = mEntityBackLinkSourceTbl.get(key)) != null)
      {
        if (registered_source == source)
          return;
        throw new AssertionError();
      }

      mEntityBackLinkSourceTbl.put(key, source);
    }
  }

  /**
   * Marks the pair as loaded from source and registers source for the pair only if none is set, so
   * an existing source is kept; later getBackLinkEntities calls then skip the pair.
   */
  void markBackLinkAsLoaded(Entity pk_entity, Column fk_column, DBag.Source source)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      BackLinkKey key = new BackLinkKey(pk_entity, fk_column);
      DBag.Source backlSource = mEntityBackLinkSourceTbl.get(key);
      if (backlSource == null)
        mEntityBackLinkSourceTbl.put(key, source);

      Boolean loaded = mBackLinkSourceLoadedTbl.get(key);
      if (loaded == null || !loaded)
        mBackLinkSourceLoadedTbl.put(key, true);
    }
  }

  public DBag.Source getGlobalSource()
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      return mGlobalSource;
    }
  }

  public DBag.Source getEntitySource(Table table)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      return mEntitySourceTbl.get(table);
    }
  }

  public DBag.Source getBackLinkSource(Column fk_column)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      return mBackLinkSourceTbl.get(fk_column);
    }
  }

  public DBag.Source getBackLinkSource(Entity pk_entity, Column fk_column)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      BackLinkKey key = new BackLinkKey(pk_entity, fk_column);
      return mEntityBackLinkSourceTbl.get(key);
    }
  }

  public void detachGlobalSource()
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      mGlobalSource = null;
    }
  }

  public void detachEntitySource(Table table)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      mEntitySourceTbl.remove(table);
    }
  }

  public void detachBackLinkSource(Column fk_column)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      mBackLinkSourceTbl.remove(fk_column);
    }
  }

  public void detachBackLinkSource(Entity pk_entity, Column fk_column)
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      BackLinkKey key = new BackLinkKey(pk_entity, fk_column);
      mEntityBackLinkSourceTbl.remove(key);
    }
  }

  public Entity getEntity(Table table, long row_id) throws Exception
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      Entity entity = null;

      // A nested request made while another one is running here returns null instead of asking a
      // source again.
      if (!mIsWorking)
      {
        try
        {
          mIsWorking = true;

          // The table's own source wins over the global one; with neither, entity stays null.
          DBag.Source source = mEntitySourceTbl.get(table);
          if (source != null)
            entity = source.getEntity(table, row_id, mDBag);
          else if (mGlobalSource != null)
            entity = mGlobalSource.getEntity(table, row_id, mDBag);
        }
        finally
        {
          // Cleared in finally, so a source that throws does not leave later requests blocked.
          mIsWorking = false;
        }
      }

      return entity;
    }
  }

  /**
   * Example: a key with no pair entry but a registered column returns the column's source; with
   * neither, it returns mGlobalSource, which may be null. Reads the maps without mLock;
   * getBackLinkEntities calls it while holding the lock.
   */
  public DBag.Source getSource(BackLinkKey key)
  {
    // Try find source of back-link by pk-entity + fk_column.
    DBag.Source source = mEntityBackLinkSourceTbl.get(key);
    if (source == null)
    {
      // Try find source of back-link by fk_column.
      source = mBackLinkSourceTbl.get(key.mColumn);
      if (source == null)
        // Fall back to the global source.
        source = mGlobalSource;
    }

    return source;
  }

  public void getBackLinkEntities(Entity pk_entity, Column fk_column) throws Exception
  {
    try(ZLocker locker = new ZLocker(mLock))
    {
      if (!mIsWorking)
      {
        try
        {
          mIsWorking = true;

          BackLinkKey key = new BackLinkKey(pk_entity, fk_column);
          DBag.Source source = getSource(key);
          if (source == null)
            return;

          // Avoid duplicate requests for a pair already marked, whether by an earlier call or by
          // markBackLinkAsLoaded.
          if (mBackLinkSourceLoadedTbl.get(key) != null)
            // Avoid duplicate requests for same backlink column.
            return;

          source.getBackLinkEntities(pk_entity.getId(), fk_column, mDBag);
          // Marked only after the source returns normally, so a request that throws is tried again
          // on the next call.
          mBackLinkSourceLoadedTbl.put(key, true);
        }
        finally
        {
          mIsWorking = false;
        }
      }
    }
  }

  static class BackLinkKey
  {
    Entity mEntity;
    Column mColumn;

    public BackLinkKey(Entity entity, Column column)
    {
      mEntity = entity;
      mColumn = column;
    }

    @Override
    public int hashCode()
    {
      // Uses different multipliers for the two fields' hashes; both fields must be non-null,
      // because each one is dereferenced here.
      return (5 * mEntity.hashCode()) ^ (7 * mColumn.hashCode());
    }

    public boolean equals(Object o)
    {
      BackLinkKey otherkey = (BackLinkKey)o;

      // Compares by reference, so two keys match only when they hold the same Entity and Column
      // instances.
      return mEntity == otherkey.mEntity && mColumn == otherkey.mColumn;
    }
  }
}
