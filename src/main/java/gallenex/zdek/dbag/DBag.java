/*
 * Keeps an in-memory set of database entities, indexed by table and then by id, and keeps it in
 * step with a database through a DatabaseConnection. Rows are loaded into entities under a
 * read/write lock. Local changes are tracked through entity states. A save turns them into one SQL
 * script of inserts, then updates, then deletes, and afterwards marks everything LOADED and swaps
 * placeholder ids for generated ones. Ghost entities are referenced but not yet loaded, and most
 * lookups hide them. Loads, saves, clears and attribute changes fire events through a
 * NotificationManager to handlers registered per entity, column, table or bag. An optional
 * DBagSourceLinker lets lookups pull missing entities from elsewhere.
 */
package gallenex.zdek.dbag;

import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.FunctionContext.Layer;
import gallenex.zdek.FunctionContext.TimeScale;
import gallenex.zdek.QuickLock;
import gallenex.zdek.Reference;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZMoney;
import gallenex.zdek.dbag.DBagSourceLinker.BackLinkKey;
import gallenex.zdek.dbag.Entity.LinkElement;
import gallenex.zdek.dbag.Entity.State;
import gallenex.zdek.util.Iterables;
import gallenex.zdek.zql.DatabaseConnection;
import gallenex.zdek.zql.LogicalConnection;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.Selector;
import gallenex.zdek.zql.Sql;
import gallenex.zdek.zql.Sql.Query;
import gallenex.zdek.zql.Sql.Query.SelectDescription;
import gallenex.zdek.zql.Sql.Query.TableDescription;
import gallenex.zdek.zql.ValueParser;
import gallenex.zdek.zql.ValueType;

public class DBag implements Iterable<Entity>
{
	/**
	 * getLockForRead hands out the write side of this lock when a source linker is set, because
	 * reads may then fetch entities and insert them into the maps.
	 */
	ZLock.ReadWrite mLock = new ZLock.ReadWrite("DBagLock", FunctionContext.TimeScale.SECOND);
	/**
	 * mEntityCreationNextId starts negative: -1 by default, or -synchronizationId. A negative id
	 * marks an entity with no database row yet, and getLinkValueAsSql turns such ids into script
	 * placeholders.
	 */
	long mSynchronizationId, mNumberOfSynchronizers, mEntityCreationNextId;
	/**
	 * Table to (id to entity), ghosts included; an inner map exists only once an entity of that
	 * table has been stored.
	 */
	HashMap<Table, HashMap<Long, Entity>> mEntitiesByTableTbl;
	DBagSourceLinker mSourceLinker;
	/**
	 * save builds and runs a script only when this flag is set; resetIsDBModified and
	 * declareDBagSaved clear it.
	 */
	boolean mIsModifiedFromDatabase;
	/**
	 * Entities already written into the current save script, used as a visited set so an entity
	 * reached through several links is written once; save clears it afterwards.
	 */
	protected HashMap<Entity, Entity> mSavedEntitiesTbl;
	/**
	 * Deleted entities keyed by table and id so load can find them; both deletion collections are
	 * created lazily together, so null means no deletion was ever registered.
	 */
	protected LinkedHashMap<EntityKey, Entity> mDeletedEntitiesTbl;
	/**
	 * The same deleted entities in registration order, which is the order their DELETE statements
	 * are written.
	 */
	protected LinkedList<Entity> mDeletedEntitiesList;
	private NotificationManager mNotificationManager = new NotificationManager();
	/**
	 * With TAKE_DBAG, load skips database rows for entities deleted in this bag.
	 */
	protected DBConflictAction mDBConflictAction = DBConflictAction.TAKE_DBAG;
	
	/**
	 * Defaults to synchronizer 1 of 1, so the first created id is -1.
	 */
	public DBag()
	{
		mEntitiesByTableTbl = new HashMap<Table, HashMap<Long, Entity>>();
		mIsModifiedFromDatabase = false;
		mSynchronizationId = 1;
		mEntityCreationNextId = -1;
		mSourceLinker = null;
		mNumberOfSynchronizers = 1;
	}
	
	/**
	 * synchronizationId must lie in 1..numberOfSynchronizers (asserted); for example (3, 16)
	 * starts created ids at -3.
	 */
	public DBag(int synchronizationId, int numberOfSynchronizers)
	{
		this();
		assert synchronizationId > 0 && synchronizationId <= numberOfSynchronizers;
		mSynchronizationId = synchronizationId;
		mEntityCreationNextId = -synchronizationId;
		mNumberOfSynchronizers = numberOfSynchronizers;
	}

	public DBag(int synchronizationId)
	{
		this(synchronizationId, 16);
	}
	
	public boolean getIsModifiedFromDatabase()
	{
		ZLocker locker = new ZLocker(getLockForRead());
		try { return mIsModifiedFromDatabase; } finally { locker.close(); }		
	}
	/**
	 * Makes the bag look in sync with the database without writing anything: modified attributes
	 * and entities become LOADED and deletions are forgotten. Nothing happens when the flag is
	 * already clear.
	 */
	public void resetIsDBModified()
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			if(mIsModifiedFromDatabase)
			{
				mIsModifiedFromDatabase = false;
				
				for(HashMap<Long, Entity> ents : mEntitiesByTableTbl.values())
				{
					for(Entity ent : ents.values())
					{
						if(ent.isModified())
						{
							// Attribute states are reset before the entity state so that no
							// modified attribute is left on a LOADED entity.
							int columnCount = ent.mTable.getColumnCount();
							for(int i = 0; i < columnCount; ++i)
								if(ent.attributeIsModifiedNoLock(i))
									ent.setAttributeStateNoLock(i, Entity.State.LOADED);
							ent.setState(Entity.State.LOADED);
						}
					}
					
				}
				clearDeletedEntities();
			}
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	public void setActionOnDConflict(DBConflictAction action)
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			mDBConflictAction = action;
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	public DBConflictAction getActionOnDBConflict()
	{
		ZLocker locker = new ZLocker(getLockForRead());
		try { return mDBConflictAction; } finally { locker.close(); }		
	}
	
	/**
	 * clear runs first so that its DBAG_PRE_CLEAR and DBAG_POST_CLEAR events still reach the
	 * handlers that are removed afterwards.
	 */
	public void reset() throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			clear();
			mNotificationManager.reset();
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	
	/**
	 * The maps are emptied before resetIsDBModified, so its loop finds no entities and only clears
	 * the flag and the deleted entities.
	 */
	public void clear() throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			triggerNotification(DBag.Event.DBAG_PRE_CLEAR);
			mEntitiesByTableTbl.clear();
			resetIsDBModified();
			triggerNotification(DBag.Event.DBAG_POST_CLEAR);
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	
	/**
	 * The result filters ghosts lazily over the table map's live values view, not a snapshot; it
	 * is walked after the lock has been released.
	 */
	public Iterable<Entity> getEntities(Table table)
	{		
		ZLocker zlocker = new ZLocker(getLockForRead());
		try
		{
			HashMap<Long, Entity> tblInTable = mEntitiesByTableTbl.get(table);
			// No entity of this table was ever stored, so an empty sequence is returned.
			if(tblInTable == null)
				return new IterableWithoutGhost(new LinkedList<Entity>());
			return new IterableWithoutGhost(tblInTable.values());
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}

	
	public Stream<Entity> getEntitiesStream(Table table)
	{
	    // Sequential stream over the same ghost-filtering iterable.
	    return StreamSupport.stream(getEntities(table).spliterator(), false);		
	}
	
	/**
	 * Builds a snapshot list of every entity in every table, ghosts included.
	 */
	public Iterable<Entity> getEntitiesEvenIfGhosts()
	{
		ZLocker locker = new ZLocker(getLockForRead());
		try
		{
			LinkedList<Entity> lst = new LinkedList<Entity>();
			for(HashMap<Long, Entity> tblInTable : mEntitiesByTableTbl.values())
			{
				if(tblInTable == null)
					continue;
				Iterables.merge(lst, tblInTable.values());
			}
			return lst;
		} 
		finally
		{ 
			locker.close(); 
		}
	}
	/**
	 * When includeGhost is false this is the filtered getEntities view; when true it is the raw
	 * values view of the table map.
	 */
	public Iterable<Entity> getEntitiesEvenIfGhosts(Table table, boolean includeGhost)
	{
		ZLocker locker = new ZLocker(getLockForRead());
		try
		{
			if(!includeGhost)
				return getEntities(table);
			
			HashMap<Long, Entity> tblInTable = mEntitiesByTableTbl.get(table);
			if(tblInTable == null)
				return new LinkedList<Entity>();
			return tblInTable.values();
		} 
		finally
		{ 
			locker.close(); 
		}
	}
	
	/**
	 * Returns the shared deletion list itself, not a copy, or a new empty list when nothing was
	 * ever deleted.
	 */
	public Iterable<Entity> getDeletedEntities()
	{
		ZLocker locker = new ZLocker(getLockForRead());
		try
		{
			if(mDeletedEntitiesTbl != null)
				return mDeletedEntitiesList;
			return new LinkedList<Entity>();
		} 
		finally
		{ 
			locker.close(); 
		}
	}
	
	/**
	 * Records that (table, id) is deleted without loading it, so the next save writes a DELETE and
	 * load handles that row according to the conflict action. Any entity already in the bag for
	 * that id, even a ghost, is rejected; the source is not consulted.
	 */
	public Entity declareDeletedEntity(Table table, long id) throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			if(tryGetEntity(table, id, true, false) != null)
				throw new InvalidParameterException("An existing or referenced entity cannot be declared deleted");
			Entity deletedEntity = new Entity(this, table, id, Entity.State.DELETED);
			
			registerDeletedEntity(deletedEntity);
			return deletedEntity;
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	/**
	 * Caller holds the write lock. A repeated key replaces the map entry, but the list gets a
	 * second entry.
	 */
	void registerDeletedEntity(Entity deletedEntity)
	{
		if(mDeletedEntitiesTbl == null)
		{
			mDeletedEntitiesTbl = new LinkedHashMap<EntityKey, Entity>();
			mDeletedEntitiesList = new LinkedList<Entity>();
		}
		EntityKey key = new EntityKey(deletedEntity);
		mDeletedEntitiesTbl.put(key, deletedEntity);
		mDeletedEntitiesList.add(deletedEntity);
		deletedEntity.mState = Entity.State.DELETED;
	}
	
	/**
	 * Caller holds the lock. The local map is checked first. With fromSource set, a missing entity
	 * is asked from the source, and a local ghost is asked for again. The ghost filter runs last,
	 * so an entity that is still a ghost gives null unless includeGhost is set.
	 */
	public Entity tryGetEntityNoLock(Table table, long id, boolean includeGhost, boolean fromSource) throws Exception
	{
		Entity ent = null;
		
		HashMap<Long, Entity> tblInTable = mEntitiesByTableTbl.get(table);
		if(tblInTable != null)
			ent = tblInTable.get(id);
		
		if(fromSource)
		{
			if(ent == null)
				ent = getFromSource(table, id);
			else 
				updateFromSourceIfGhost(ent);			
		}
		
		if(ent != null && !includeGhost && ent.isGhost())
			ent = null;
		return ent;
	}
	
	/**
	 * Takes the read lock, or the write lock when a source linker is set (see getLockForRead).
	 */
	public Entity tryGetEntity(Table table, long id, boolean includeGhost, boolean fromSource) throws Exception
	{
		ZLocker zlocker = new ZLocker(getLockForRead());
		try
		{
			return tryGetEntityNoLock(table, id, includeGhost, fromSource);
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	/**
	 * Consults the source by default.
	 */
	public Entity tryGetEntity(Table table, long id, boolean includeGhost) throws Exception
	{
		return tryGetEntity(table, id, includeGhost, true);
	}
	/**
	 * Hides ghosts and consults the source.
	 */
	public Entity tryGetEntity(Table table, long id) throws Exception
	{
		return tryGetEntity(table, id, false, true);
	}
	
	public Entity getEntity(Table table, long id) throws Exception
	{
		return getEntity(table, id, false);
	}
	/**
	 * Same lookup as tryGetEntity, but a missing entity fails through ZDek.CHECK with a message
	 * naming the table and id.
	 */
	public Entity getEntity(Table table, long id, boolean includeGhost) throws Exception
	{
		Entity entity = tryGetEntity(table, id, includeGhost);
		ZDek.CHECK(entity != null, Messages.getString("DBag.4"), table.getName(), id);
		return entity;
	}
	
	/**
	 * Fails when the table holds no non-ghost entity.
	 */
	public Entity getSingleEntity(Table table)
	{
		Entity ent = tryGetSingleEntity(table);
		ZDek.CHECK(ent != null, "didn't found any entity from table : %s", table.getName());
		return ent;
	}
	/**
	 * Returns null for an empty table and fails on a second non-ghost entity; ghosts never count.
	 */
	public Entity tryGetSingleEntity(Table table)
	{
		Entity result = null;
		for (Entity ent : getEntities(table))
		{
			ZDek.CHECK(result == null, "found multiple entities from : %s", table.getName());
			result = ent;
		}
		return result;
	}
	
	/**
	 * The first lookup runs under the read lock. When nothing is found, the lookup is repeated
	 * under the write lock before a GHOST is made, since another thread may have added the entity
	 * between the two lookups.
	 */
	public Entity getEntityEvenIfGhost(Table table, long id, boolean fromSource) throws Exception
	{
		Entity ent = tryGetEntity(table, id, true, fromSource);
		if(ent == null)
		{
			ZLocker zlocker = new ZLocker(mLock.writeLock());
			try
			{
				ent = tryGetEntity(table, id, true, fromSource);
				if(ent == null)
					ent = new Entity(this, table, id, Entity.State.GHOST);
			} 
			finally
			{ 
				zlocker.close(); 
			}
		}		
		return ent;
	}
	public Entity getEntityEvenIfGhost(Table table, long id) throws Exception
	{
		return getEntityEvenIfGhost(table, id, false);
	}
	
	public Entity createEntity(Table table) throws Exception
	{
		// Id 0 and state CREATED are handed to the Entity constructor.
		return createEntity(table, 0);
	}
	public Entity createEntity(Table table, long id) throws Exception
	{
		return new Entity(this, table, id, State.CREATED);
	}
	
	/**
	 * Refuses modified entities unless force is set. Each set link is then dropped. A target that
	 * is a ghost referenced by nothing else (back-link count 1) is removed from the bag; for any
	 * other target only this entity's link is cleared. Finally the entity becomes a ghost if
	 * others still link to it, otherwise it leaves the bag.
	 */
	public void unloadEntity(Entity entity, boolean force) throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			if(force == false && entity.isModified())
				throw new EntityModifiedException(entity, EntityModifiedException.Operation.UNLOAD);
			
			triggerNotification(DBag.Event.ENTITY_PRE_UNLOAD, entity);
			
			Table table = entity.getTable();
			int colToUnset = table.getColumnCount();
			// The id object is captured before the links are cleared, because for a link-typed
			// primary key it is a LinkElement that removeEntityNoLock resolves to the target's id.
			Object id = entity.getIdAsObject();
			
			// unregister from any dependency
			for(int iCol = 0; iCol < colToUnset; ++iCol)
			{
				if(table.getColumn(iCol).getValueType() == ValueType.LINK && entity.attributeIsSetNoLock(iCol))
				{
					Entity linkedEnt = entity.derefLinkNoLock(iCol);
					if(linkedEnt != null)
					{
						// In this branch the link on this entity is left as it is; only the orphan
						// ghost leaves the map.
						if(linkedEnt.isGhost() && linkedEnt.mBackLinkCount == 1)
							removeEntityNoLock(linkedEnt, linkedEnt.getIdAsObject());
						else
							entity.setLinkNoLock(iCol, null);
					}
				}
			}	
			
			triggerNotification(DBag.Event.ENTITY_POST_UNLOAD, entity);
	
			// For example, with a back-link count of 2 the entity stays as a ghost so both
			// referrers keep a target.
			if(entity.mBackLinkCount != 0)
				entity.transformInGhostNoLock(id);
			else
				removeEntityNoLock(entity, id);
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	
	/**
	 * Each event owns bit 1 << ordinal in an int mask: 19 events use bits 0..18, and
	 * ENTITY_PRE_LOAD (ordinal 4) is bit 16. Inserting events in the middle of the list renumbers
	 * the later bits, and more than 32 events would not fit the mask.
	 */
	public static enum Event { ATTRIBUTE_PRE_MODIFY, ATTRIBUTE_POST_MODIFY, ATTRIBUTE_PRE_OVERRIDE, ATTRIBUTE_POST_OVERRIDE,
		                       ENTITY_PRE_LOAD, ENTITY_POST_LOAD, ENTITY_PRE_UNLOAD, ENTITY_POST_UNLOAD, ENTITY_POST_CREATE, ENTITY_PRE_DELETE, ENTITY_POST_DELETE, ENTITY_PRE_SAVE, ENTITY_POST_SAVE,
		                       DBAG_PRE_SAVE, DBAG_POST_SAVE, DBAG_PRE_CLEAR, DBAG_POST_CLEAR, PRE_USER_DEFINED, POST_USER_DEFINED;
		
		public boolean isIncludedIn(EventGroup group) { return (getBit() & group.mBits) != 0; }
		public int getBit() { return 1 << ordinal(); }
	};
	/**
	 * A mutable set of events stored as the bit mask.
	 */
	public static class EventGroup
	{
		private int mBits = 0;

		public EventGroup() {}
		public EventGroup(Event ... events) { for(Event evt : events) mBits |= evt.getBit(); }
		public EventGroup(EventGroup ... groups) { for(EventGroup g : groups) mBits |= g.mBits; }
		
		/**
		 * Both remove methods change this group in place; called on one of the static constants,
		 * they would change it for every user.
		 */
		public void remove(Event evt) { mBits &= ~evt.getBit(); }
		public void remove(EventGroup other) { mBits &= ~other.mBits; }
				
		public boolean isNoEvent() { return mBits == 0; }	
		@Override public boolean equals(Object other) { return other instanceof EventGroup && ((EventGroup)other).mBits == mBits; }
		
		/**
		 * Subset test: true when every event here is also in the given group, so ATTRIBUTE_ALL_PRE
		 * is included in ATTRIBUTE_ALL but not the other way round; an empty group is included in
		 * anything.
		 */
		public boolean isIncludedIn(EventGroup group) { return (mBits & ~group.mBits) == 0; }
		/**
		 * Registrations store copies, so a later remove on a registration never touches the
		 * caller's group or a shared constant.
		 */
		public EventGroup copy() { EventGroup newOne = new EventGroup(); newOne.mBits = this.mBits; return newOne; }
		
		public static final EventGroup ATTRIBUTE_ALL_PRE    = new EventGroup(Event.ATTRIBUTE_PRE_MODIFY, Event.ATTRIBUTE_PRE_OVERRIDE);
		public static final EventGroup ATTRIBUTE_ALL_POST   = new EventGroup(Event.ATTRIBUTE_POST_MODIFY, Event.ATTRIBUTE_POST_OVERRIDE);
		public static final EventGroup ATTRIBUTE_ALL        = new EventGroup(ATTRIBUTE_ALL_PRE, ATTRIBUTE_ALL_POST);	
		public static final EventGroup ENTITY_ALL_PRE       = new EventGroup(Event.ENTITY_PRE_LOAD, Event.ENTITY_PRE_UNLOAD, Event.ENTITY_PRE_DELETE, Event.ENTITY_PRE_SAVE);
		/**
		 * ENTITY_POST_CREATE has no PRE counterpart, so it appears only in the post groups.
		 */
		public static final EventGroup ENTITY_ALL_POST      = new EventGroup(Event.ENTITY_POST_LOAD, Event.ENTITY_POST_UNLOAD, Event.ENTITY_POST_CREATE, Event.ENTITY_POST_DELETE, Event.ENTITY_POST_SAVE);
		public static final EventGroup ENTITY_ALL           = new EventGroup(ENTITY_ALL_PRE, ENTITY_ALL_POST);
		public static final EventGroup DBAG_ALL_PRE         = new EventGroup(Event.DBAG_PRE_SAVE, Event.DBAG_PRE_CLEAR);
		public static final EventGroup DBAG_ALL_POST        = new EventGroup(Event.DBAG_POST_SAVE, Event.DBAG_POST_CLEAR);
		public static final EventGroup DBAG_ALL             = new EventGroup(DBAG_ALL_PRE, DBAG_ALL_POST);
		public static final EventGroup USER_DEFINED_ALL     = new EventGroup(Event.PRE_USER_DEFINED, Event.POST_USER_DEFINED);
		public static final EventGroup ALL_PRE              = new EventGroup(ATTRIBUTE_ALL_PRE, ENTITY_ALL_PRE, DBAG_ALL_PRE, new EventGroup(Event.PRE_USER_DEFINED));
		public static final EventGroup ALL_POST             = new EventGroup(ATTRIBUTE_ALL_POST, ENTITY_ALL_POST, DBAG_ALL_POST, new EventGroup(Event.POST_USER_DEFINED));
		public static final EventGroup ALL                  = new EventGroup(ALL_PRE, ALL_POST);
	}
	
	/**
	 * Table-level handlers receive events for entities of that table; the methods below hand
	 * registration to the NotificationManager.
	 */
	public void registerEntityNotificationHandler(EventGroup events, Table table, DBagNotificationHandler handler)
	 { mNotificationManager.registerEntityNotificationHandler(events, table, handler); }
	public void unregisterEntityNotificationHandler(EventGroup events, Table table, DBagNotificationHandler handler)
	 { mNotificationManager.unregisterEntityNotificationHandler(events, table, handler); }
	public void registerAttributeNotificationHandler(EventGroup events, Column column, DBagNotificationHandler handler)
	 { mNotificationManager.registerAttributeNotificationHandler(events, column, handler); }
	public void unregisterAttributeNotificationHandler(EventGroup events, Column column, DBagNotificationHandler handler)
	 { mNotificationManager.unregisterAttributeNotificationHandler(events, column, handler); }
	public void registerDBagNotificationHandler(EventGroup events, DBagNotificationHandler handler)
	 { mNotificationManager.registerDBagNotificationHandler(events, handler); }
	public void unregisterDBagNotificationHandler(EventGroup events, DBagNotificationHandler handler)
	 { mNotificationManager.unregisterDBagNotificationHandler(events, handler); }	
	
	
	/**
	 * The source lookup uses tryGetEntity defaults (ghosts hidden, source consulted), so a missing
	 * or ghost source entity leaves this bag unchanged.
	 */
	public Entity copy(Table table, long id, DBag sourceDBag) throws Exception
	{
		return copy(sourceDBag.tryGetEntity(table, id), table, id);
	}
	public Entity copyNoLock(Entity otherEntity) throws Exception
	{
		return copyNoLock(otherEntity, otherEntity.mTable, otherEntity.getId());
	}
	public Entity copy(Entity otherEntity) throws Exception
	{
		return copy(otherEntity, otherEntity.mTable, otherEntity.getId());
	}
	/**
	 * Caller holds this bag's write lock and the source's read lock; the two bags must differ
	 * (asserted). A null or ghost source returns the local entity, possibly null. Otherwise a
	 * local entity is created with the source's state if absent. A locally deleted entity is
	 * deleted again instead of being overwritten, so the local deletion wins. A local ghost takes
	 * the source's state after copying. Load events fire only when the source entity is LOADED.
	 */
	private Entity copyNoLock(Entity otherEntity, Table table, long id) throws Exception
	{
		assert otherEntity == null || otherEntity.mDBag != this;
		
		Entity thisEntity = tryGetEntityNoLock(table, id, true, false);
		if(otherEntity != null && !otherEntity.isGhost())
		{
			if(thisEntity == null)
				thisEntity = new Entity(this, table, id, otherEntity.getState());
			
			if(otherEntity.getState() == State.LOADED)
				triggerNotification(DBag.Event.ENTITY_PRE_LOAD, thisEntity);
			
			if(thisEntity.isInState(State.DELETED) == true)
				thisEntity.deleteNoLock(false);
			else
			{
				State savedState = thisEntity.getState();
				thisEntity.copyNoLock(otherEntity);
				if(savedState == State.GHOST)
					thisEntity.setState(otherEntity.getState());				
	
				if(otherEntity.getState() == State.LOADED)
					triggerNotification(DBag.Event.ENTITY_POST_LOAD, thisEntity);
			}
		}
		return thisEntity;
	}	 
	/**
	 * Locks this bag for write first, then the source bag for read when there is a source entity.
	 */
	private Entity copy(Entity otherEntity, Table table, long id) throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			if(otherEntity == null)
				return copyNoLock(otherEntity, table, id);
			else
			{
				ZLocker zlocker2 = new ZLocker(otherEntity.mDBag.mLock.readLock());
				try { return copyNoLock(otherEntity, table, id); } finally { zlocker2.close(); }
			}
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	
	/**
	 * The entity is removed under its old id, its primary key is set as LOADED, and it is stored
	 * again; this order matters because putEntity keys the map with the id read at that moment.
	 */
	public void changeEntityId(Entity ent, long newId) throws Exception
	{
		Column pkCol = ent.getTable().getPKColumn();
		int colIndex = pkCol.getIndex();
	    removeEntity(ent, ent.getIdAsObject());
	    ent.setLongAttribute(colIndex, newId, State.LOADED);	
	    putEntity(ent);
	}
	
	/**
	 * Ghosts are gathered into a list first so that the copies, which change this table's map, do
	 * not run while it is being iterated.
	 */
	public void updateGhostEntitiesFromDBagSource(Table table, DBag sourceDBag) throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			LinkedList<Entity> entToUpdate = new LinkedList<Entity>();
			for(Entity ent : getEntitiesEvenIfGhosts(table, true))
			{
				if(ent.isGhost())
					entToUpdate.addLast(ent);
			}

			for(Entity ent : entToUpdate)
				copy(table, ent.getId(), sourceDBag);
		} 
		finally
		{
			zlocker.close(); 
		}
	}
	/**
	 * For each non-ghost entity of the column's target table, the same entity must exist in the
	 * source (getEntity throws otherwise), and every source entity linking to it through that
	 * back-link column is copied here.
	 */
	public void copyBackLinkFromDBagSource(Column backLinkColumn, DBag sourceDBag) throws Exception
	{
		Table targetTable = backLinkColumn.getLinkTargetTable();
		for(Entity ent : getEntities(targetTable))
		{
			Entity sourceEnt = sourceDBag.getEntity(targetTable, ent.getId());
			for(Entity bl : sourceEnt.getBackLink(backLinkColumn.getBackLinkIndex()))
				copy(bl.mTable, bl.getId(), sourceDBag);
		}
	}
		
	/**
	 * Wraps one query as a list and collects entities; see the list overload for how entries are
	 * chosen.
	 */
	public void load(DatabaseConnection dbCx, Sql.Query query, final LinkedList<Entity> loadedEntities, final boolean includeEntitiesLoadedBefore) throws Exception
	{
		LinkedList<Sql.Query> queryList = new LinkedList<Sql.Query>();
		queryList.add(query);
		load(dbCx, queryList, loadedEntities, includeEntitiesLoadedBefore);
	}
	public void load(DatabaseConnection dbCx, Sql.Query query) throws Exception
	{
		load(dbCx, query, 0, null);
	}
	public void load(DatabaseConnection dbCx, Sql.Query query, int timeoutMs) throws Exception
	{
		load(dbCx, query, timeoutMs, null);
	}
	public void load(DatabaseConnection dbCx, LinkedList<Sql.Query> queryList) throws Exception
	{
		load(dbCx, queryList, 0, null);
	}
	
	public void load(DatabaseConnection dbCx, Sql.Query query, int timeoutMs, LoadMonitor monitor) throws Exception
	{
		LinkedList<Sql.Query> queryList = new LinkedList<Sql.Query>();
		queryList.add(query);
		load(dbCx, queryList, timeoutMs, monitor);
	}
	public void load(DatabaseConnection dbCx, LinkedList<Sql.Query> queryList, final LinkedList<Entity> loadedEntities, final boolean includeEntitiesLoadedBefore) throws Exception
	{
		LoadEntityMonitor monitor = new LoadEntityMonitor()
		{
			// loadedBefore is true when startLoad found a non-ghost entity already in the bag;
			// such entities are collected only when includeEntitiesLoadedBefore is set.
			@Override public void onStartEntity(Entity e, boolean loadedBefore)
			{
				if(!loadedBefore || includeEntitiesLoadedBefore)
					loadedEntities.addLast(e);
			}
			@Override public void onEndEntity(Entity e, boolean loadedBefore) {}			
		};
		load(dbCx, queryList, 0, monitor);
	}
	/**
	 * A named subclass lets load create an array of these maps, which Java does not allow for a
	 * parameterised HashMap type.
	 */
	private static class HashMapLongBoolean extends HashMap<Long, Boolean> { private static final long serialVersionUID = -5187205724164988735L; }
	/**
	 * The selects of all queries go out in one call, and the result sets are then read in the same
	 * order: each query, then each of its select descriptions. The write lock is held per result
	 * set, not for the whole load. Every row may carry several tables, each with its own
	 * primary-key column. A zero id is skipped, and an id already handled in this result set is
	 * skipped too. Rows for entities deleted locally are handled by mDBConflictAction. The other
	 * rows go through startLoad, LOADED attribute writes and endLoad.
	 */
	public void load(DatabaseConnection dbCx, LinkedList<Query> queryList, int sqlTimeout, LoadMonitor monitor) throws Exception
	{
		try(FunctionContext fctx = new FunctionContext(Layer.SYSTEM, TimeScale.INHERITED))
		{
			LinkedList selectList = new LinkedList();
			for(Query query : queryList)
				selectList.addAll(query.getSqlSelectList());
			
			try(Selector selector = dbCx.select(selectList, sqlTimeout))
			{
				for(Query query : queryList)
				{
					LinkedList<Query.SelectDescription> selectDescriptionList = query.getSelectDescriptionList();
					
					Object[] selectRow;
					if(monitor != null)
						monitor.onStartQuery(query);
					
					int tableCount;
					boolean nextSelectNeeded = false;
					Reference<Boolean> alreadyLoadedRef = new Reference<Boolean>();
					
					for(Query.SelectDescription selectDescription : selectDescriptionList)
					{
						ZLocker zlocker = new ZLocker(mLock.writeLock());
						try
						{
							tableCount = selectDescription.mTableCount;
							// Per result set and per described table: the last id seen, and every
							// id loaded so far.
							long[] lastIdForTables = new long[tableCount];
							HashMapLongBoolean[] loadedIdForTables = new HashMapLongBoolean[tableCount];
							for(int iTable = 0; iTable < tableCount; ++iTable)
							{
								lastIdForTables[iTable] = 0;
								loadedIdForTables[iTable] = new HashMapLongBoolean();
							}
							
							if(monitor != null)
								monitor.onStartSubQuery(selectDescription);
							
							while((selectRow = selector.fetchNextRow()) != null)
							{
								if(monitor != null)
									monitor.onStartRow(selectRow);
								
								int iTable = 0; 
								for(TableDescription tableDescription : selectDescription.mTablesDescription)
								{
									assert iTable < tableCount;
									// The primary-key cell must hold a Long; a null or another
									// type makes this cast throw.
									long id = (long)selectRow[tableDescription.mPkColumnIndex];
									// For example, the id sequence 5, 5, 7, 5 loads 5 once, skips
									// the second 5 through lastIdForTables, loads 7, and skips the
									// last 5 through loadedIdForTables.
									if(id != 0 && id != lastIdForTables[iTable])
									{
										lastIdForTables[iTable] = id;
										if(loadedIdForTables[iTable].containsKey(id) == false)
										{
											loadedIdForTables[iTable].put(id, true);
											
											boolean loadEntity = true;
											// TAKE_DATABASE ignores local deletions and loads the
											// row; TAKE_DBAG skips it; RAISE_EXCEPTION throws
											// LoadConflictException.
											if(mDeletedEntitiesTbl != null && mDBConflictAction != DBConflictAction.TAKE_DATABASE)
											{
												EntityKey key = new EntityKey(tableDescription.mTable, id);
												Entity deletedEntity = mDeletedEntitiesTbl.get(key);
												if(deletedEntity != null)
												{
													loadEntity = false;
													if(mDBConflictAction == DBConflictAction.RAISE_EXCEPTION)
														throw new LoadConflictException();
												}
											}

											if(loadEntity)
											{
												Entity entity = startLoad(id, tableDescription.mTable, alreadyLoadedRef);
												if(monitor != null)
													monitor.onStartEntity(entity, alreadyLoadedRef.mValue);
												
												// Every selected column is written as LOADED,
												// overwriting values on an entity that was already
												// present.
												for(Query.ColumnDescription columnDescription : tableDescription.mColumnsDescription)
													entity.setAttributeValue(columnDescription.mColumn.getIndex(), selectRow[columnDescription.mIndex], State.LOADED);
												
												endLoad(entity);
												if(monitor != null)
													monitor.onEndEntity(entity, alreadyLoadedRef.mValue);
											}
										}
									}
									++iTable;
								}					
								if(monitor != null)
									monitor.onEndRow(selectRow);
							}
							if(monitor != null)
								monitor.onEndSubQuery(selectDescription);
							
							// Moves the selector to the next result set, which the next select
							// description reads.
							nextSelectNeeded = selector.nextSelect();
						} finally { zlocker.close(); }
					}
					
					if(monitor != null)
						monitor.onEndQuery(query);
					
					// if not, something went wrong on subquerys...
					assert nextSelectNeeded == false;
				}
			}
		}
	}
	
	/**
	 * Saves with a fresh, empty list for time-stamp updates.
	 */
	public void save(DatabaseConnection dbCx) throws Exception
	{
		save(dbCx, new LinkedList<LogicalConnection.TimeStampUpdate>());
	}
	/**
	 * Everything runs under the write lock. mSavedEntitiesTbl is cleared in the outer finally,
	 * even when execution fails, so the next save starts with no visited entities.
	 */
	public void save(DatabaseConnection dbCx, LinkedList<LogicalConnection.TimeStampUpdate> timeStampUpdateList) throws Exception
	{
		try
		{
			ZLocker zlocker = new ZLocker(mLock.writeLock());
			try
			{
				if(mSavedEntitiesTbl == null)
					mSavedEntitiesTbl = new HashMap<Entity, Entity>();
				
				StringBuilder script = new StringBuilder(); 
				if(mIsModifiedFromDatabase || script.length() > 0)
				{
					triggerNotification(DBag.Event.DBAG_PRE_SAVE);
					createSaveScript(script);
					// After execution, updateEntitiesAfterSave reads generated ids from this map
					// under the placeholder name that getLinkValueAsSql(entity, false) gives.
					HashMap<String, String> generatedIds = new HashMap<String, String>();
					if(script.length() > 0)
					{
						dbCx.execute(script.toString(), generatedIds, timeStampUpdateList);				
						updateEntitiesAfterSave(generatedIds);				
						updateTimeStamps(timeStampUpdateList);
					}
					// Runs even when the script came out empty, so the flag and the deletions are
					// still cleared and DBAG_POST_SAVE still fires.
					declareDBagSaved();
				}
			} 
			finally
			{ 
				zlocker.close(); 
			}
		}
		finally
		{
			mSavedEntitiesTbl.clear();
		}
	}
	
	/**
	 * mSavedEntitiesTbl must already exist, as save makes sure. Entities are visited in map order,
	 * ghosts included, but the three buffers are joined as inserts, updates, deletes whatever
	 * order statements were found in. Deleted entities already written as part of this save are
	 * skipped.
	 */
	public void createSaveScript(StringBuilder script) throws Exception
	{
		StringBuilder inserts = new StringBuilder();
		StringBuilder updates = new StringBuilder();
		StringBuilder deletes = new StringBuilder();
		
		for(Entity ent : this)
			saveEntityInScript(ent, inserts, updates);
		
		// handle deleted entities
		if(mDeletedEntitiesTbl != null)
		{
			for(Entity delEnt : mDeletedEntitiesList)
				if(mSavedEntitiesTbl.containsKey(delEnt) == false)
					deleteEntityInScript(delEnt, deletes);
		}
		
		script.append(inserts);
		script.append(updates);
		script.append(deletes);
	}
	/**
	 * Only created or modified entities not yet written are handled. The entity is marked visited
	 * before its statements are built, so a link cycle such as A to B to A stops at the second
	 * visit. Entities of non-database tables are marked and notified but produce no SQL.
	 */
	protected void saveEntityInScript(Entity ent, StringBuilder inserts, StringBuilder updates) throws Exception
	{
		if((ent.isCreated() || ent.isModified()) && mSavedEntitiesTbl.containsKey(ent) == false)
		{
			triggerNotification(DBag.Event.ENTITY_PRE_SAVE, ent);
			mSavedEntitiesTbl.put(ent, ent);

			if(ent.mTable.isDatabaseTable())
			{
				if(ent.isCreated())
					createEntityInScript(ent, inserts, updates);
				else
				{
					if(!ent.isModified())
						throw new AssertionError();
					modifyEntityInScript(ent, inserts, updates);
				}
			}
		}
	}
	/**
	 * An unset attribute becomes an empty SQL string whatever its type, and null strings become
	 * "". MONEY is written as its long value, DATE and DATE_TIME share the date format, and a LINK
	 * writes its target's id or NULL. An unknown type throws AssertionError.
	 */
	protected String getAttributeValueAsSql(Entity e, int columnIndex, ValueType vType)
	{
		String value;
		if(!e.attributeIsSet(columnIndex))
			value = ValueParser.getSqlString("");
		else
		{
			switch(vType)
			{
			case BOOL : value = ValueParser.getSqlBool((Boolean)e.mAttributeValues[columnIndex]); break;
			case LONG: value = ValueParser.getSqlLong((Long)e.mAttributeValues[columnIndex]); break;
			case FLOAT: value = ValueParser.getSqlFloat((Double)e.mAttributeValues[columnIndex]); break;
			case MONEY:  value = ValueParser.getSqlLong(((ZMoney)e.mAttributeValues[columnIndex]).toLong()); break;
			
			case DATE_TIME:
			case DATE: value = ValueParser.getSqlDate((ZDate)e.mAttributeValues[columnIndex]); break;
			
			case WSTRING: 
				{
					String str = (String)e.mAttributeValues[columnIndex];
					if(str == null)
						str = "";
					value = ValueParser.getSqlWString(str);  
				} break;
			case STRING: 
				{
					String str = (String)e.mAttributeValues[columnIndex];
					if(str == null)
						str = "";
					value = ValueParser.getSqlString(str); 
				} break;

			case LINK:
				{
					LinkElement linkElement = (LinkElement)e.mAttributeValues[columnIndex];
					if(linkElement == null)
						value = "NULL";
					else
						value = ValueParser.getSqlLong(linkElement.mTargetEntity.getId());
				} break;
			default: throw new AssertionError();
			}
		}
		return value;
	}
	protected Object getAttributeValue(Entity e, int columnIndex)
	{
		return e.mAttributeValues[columnIndex];
	}		
	/**
	 * Null gives NULL and a non-negative id its number. A negative id, which only an unsaved
	 * entity has, gives a script placeholder: a table named Item with id -3 yields "$_Item_3" with
	 * the sign and "_Item_3" without. A ghost with a negative id throws AssertionError.
	 */
	protected static String getLinkValueAsSql(Entity linkedEntity, boolean addSign)
	{
		if(linkedEntity == null)
			return "NULL";
		long id =  linkedEntity.getId();
		if(id >= 0)
			return ValueParser.getSqlLong(id);
		else
		{
			if(linkedEntity.getState() == State.GHOST)
				throw new AssertionError();
			return String.format(addSign ? "$_%s_%d" : "_%s_%d", linkedEntity.getTable().getName(), -linkedEntity.getId());
		}
	}
	/**
	 * Linked entities are written first so that their placeholders are bound before this INSERT
	 * uses them. Only set, writable columns are listed, with the separator added from the second
	 * column on.
	 */
	protected void createEntityInScript(Entity ent, StringBuilder inserts, StringBuilder updates) throws Exception
	{
		saveTargetEntities(ent, inserts, updates);
		
		Table table = ent.getTable();
		String tableName = table.getNameWithModel();
		StringBuilder attributes = new StringBuilder(), values = new StringBuilder();
		
		boolean hasAutoPK = table.getPKColumn().isAuto();
		
		String sep = "";
		for(Column col : table.getColumns())
		{			
			int iCol = col.getIndex();
			if(ent.attributeIsSetNoLock(iCol) && !col.isReadOnly())
			{
				attributes.append(sep);
				values.append(sep);
				
				sep = ", ";
				attributes.append(col.getName());
					
				ValueType vType = col.getValueType();
				String sqlValue = null;
				// A target with an auto primary key is written as its id or placeholder; a target
				// whose primary key is itself a link is written through that key's target; any
				// other target is written as its plain id.
				if(vType == ValueType.LINK)
				{
					Entity linkedEntity = ent.derefLinkNoLock(iCol);
					if(linkedEntity != null)
					{
						Column pkCol = linkedEntity.getTable().getPKColumn();
						if(pkCol.isAuto())
							sqlValue = getLinkValueAsSql(linkedEntity, true);
						else if(pkCol.getValueType() == ValueType.LINK)
						{
							Entity linkedTarget = linkedEntity.derefLinkNoLock(pkCol.getIndex());
							sqlValue = getLinkValueAsSql(linkedTarget, true);
						}
						else
							sqlValue = ValueParser.getSqlLong(linkedEntity.getId());
					}
					else
						sqlValue = getLinkValueAsSql(linkedEntity, true);
				}
				else
					sqlValue = getAttributeValueAsSql(ent, iCol, vType);				
				values.append(sqlValue);
			}
		}
		String statement;
		// With an auto primary key the statement ends with "AS" and the entity's placeholder,
		// which binds the generated id for later statements and for the generatedIds map.
		if(hasAutoPK)
		{						
			String linkKey = getLinkValueAsSql(ent, true);
			statement = String.format("INSERT INTO %s(%s) VALUES (%s) AS %s;", tableName, attributes.toString(), values.toString(), linkKey);
		}
		else
			statement = String.format("INSERT INTO %s(%s) VALUES (%s);", tableName, attributes.toString(), values.toString());
		
		inserts.append(statement);
	}	
	/**
	 * Linked entities are written before the UPDATE. Only attributes marked modified are written
	 * into SET, and the row is chosen by the primary key's current id.
	 */
	protected void modifyEntityInScript(Entity ent, StringBuilder inserts, StringBuilder updates) throws Exception
	{
		saveTargetEntities(ent, inserts, updates);
		
		if(!ent.isModified()) // test if referenced entities have been modified
			return;
		
		Table table = ent.getTable();
		String tableName = table.getNameWithModel();
		int colCount = table.getColumnCount();

		StringBuilder update = new StringBuilder();
		update.append(String.format("UPDATE %s SET ", tableName));
		
		for(int iCol = 0; iCol < colCount; ++iCol)
		{
			Column col = table.getColumn(iCol);
			ValueType vType = col.getValueType();

			if(ent.attributeIsModifiedNoLock(iCol))
			{
				String strHolder;
				if(vType  == ValueType.LINK )
					strHolder = getLinkValueAsSql(ent.derefLinkNoLock(iCol), true);
				else
					strHolder = getAttributeValueAsSql(ent, iCol, vType);
				
				// test case : referenced entity may have been removed, so set it to null
				if(vType == ValueType.LINK && strHolder.equals("0"))
					update.append(String.format("%s = NULL,", col.getName()));
				else
					update.append(String.format("%s = %s,", col.getName(), strHolder));
			}
		}
		// Each SET item ends with a comma, and the last one is dropped here.
		update.setLength(update.length() - 1); // remove last comma
		
		long id = ent.getId();
		String strHolder = String.format("%d", id);
		Column pkCol = table.getPKColumn();
		update.append(" WHERE ");
		update.append(pkCol.getName());
		update.append(" = ");
		update.append(strHolder);
		update.append(";");
		
		updates.append(update);
	}
	/**
	 * Only positive ids get a DELETE; an entity deleted before it was ever saved has a negative id
	 * and no row.
	 */
	protected void deleteEntityInScript(Entity ent, StringBuilder deletes) throws Exception
	{
		Table table = ent.getTable();
		String tableName = table.getNameWithModel();
		if(ent.getId() > 0)
			deletes.append(String.format("DELETE FROM %s WHERE %s = %d;", tableName, table.getPKColumn().getName(), ent.getId()));

	}
	/**
	 * Recursion goes through saveEntityInScript, whose visited set ends any cycle.
	 */
	protected void saveTargetEntities(Entity ent, StringBuilder inserts, StringBuilder updates) throws Exception
	{
		// linked entities are written into the script before the entity that references them
		Table table = ent.getTable();
		int colCount = table.getColumnCount();
		for(int iCol = 0; iCol < colCount; ++iCol)
		{
			if(ent.attributeIsSetNoLock(iCol))
			{
				Column col = table.getColumn(iCol);
				ValueType vType = col.getValueType();
				if(vType  == ValueType.LINK)
				{
					Entity linkedEntity = ent.derefLinkNoLock(iCol);
					if(linkedEntity != null && linkedEntity.mTable.isDatabaseTable())
						saveEntityInScript(linkedEntity, inserts, updates);
				}
			}
		}
	}	
	
	/**
	 * Each update names a model, table and id. Entities are found with tryGetEntity defaults
	 * (ghosts hidden, source consulted). The table is expected to have both the TimeStamp and
	 * UserStamp columns, which are stored as LOADED. A user-defined post notification then tells
	 * handlers that the stamps were refreshed.
	 */
	void updateTimeStamps(LinkedList<LogicalConnection.TimeStampUpdate> timeStampUpdateList) throws Exception
	{
		for(LogicalConnection.TimeStampUpdate tsu : timeStampUpdateList)
		{
			Model model = Model.getModel(tsu.mModelName);
			Table table = model.getTable(tsu.mTableName);
			
			Entity entity = tryGetEntity(table, tsu.mId);
			if(entity == null)
				// entity may no longer be in the bag
				continue;
			Column col = table.tryGetColumn("TimeStamp");
			entity.setAttributeValue(col.getIndex(), tsu.mTimeStamp, State.LOADED);
			col = table.tryGetColumn("UserStamp");
			entity.setAttributeValue(col.getIndex(), tsu.mUserId, State.LOADED);
			triggerEntityNotificationPost(entity, new Synchronizer.NotifForceTimeStampUpdate());
		}
	}
	/**
	 * Created and modified database entities are gathered in one pass and handled in a second one.
	 * Each becomes LOADED along with its set attributes. A created entity with an auto key then
	 * takes its generated id, and the POST_SAVE notification carries the old id in mValue. For
	 * example, generatedIds mapping "_Item_3" to "42" moves entity -3 to id 42, with mValue -3.
	 */
	void updateEntitiesAfterSave(HashMap<String, String> generatedIds) throws Exception // key are db link
	{
		// i need to use a list of entities to avoid concurrent modification error
		LinkedList<Entity> entities = new LinkedList<Entity>();
		for(Entity entity : this)
			if(entity.mTable.isDatabaseTable())
			{
				State state = entity.getState();
				switch(state)
				{
					case CREATED:
					case MODIFIED: entities.add(entity); break;
				default: break;
				}
			}
		
		for(Entity entity : entities)
		{
			State state = entity.getState();
			entity.setState(State.LOADED);
			Table table = entity.getTable();
			int colCount = table.getColumnCount();
			for(int iCol = 0; iCol < colCount; ++iCol)
				if(entity.attributeIsSetNoLock(iCol))
					entity.setAttributeState(iCol, State.LOADED);			
			
			DBagNotification notif = new DBagNotification(this, entity, Event.ENTITY_POST_SAVE);
			
			// The state is read before it is set to LOADED, so only entities that were CREATED
			// receive generated ids.
			if(state == State.CREATED && table.getPKColumn().isAuto())			
			{
				long oldId = entity.getId();
				long newId = Long.parseLong(generatedIds.get(getLinkValueAsSql(entity, false)));
				changeEntityId(entity, newId);
				notif.mValue = oldId;
			}
			
			triggerNotification(notif);
		}
		
		// handle deleted entities
		if(mDeletedEntitiesTbl != null)
		{
			// Deleted entities get ENTITY_POST_SAVE as well; declareDBagSaved forgets them
			// afterwards.
			for(Entity delEnt : mDeletedEntitiesList)
				triggerNotification(Event.ENTITY_POST_SAVE, delEnt);
		}
	}
	/**
	 * Takes no lock itself; callers in this class call it while holding the write lock.
	 */
	public void clearDeletedEntities()
	{
		if(mDeletedEntitiesTbl != null)
		{
			mDeletedEntitiesTbl.clear();
			mDeletedEntitiesList.clear();
		}
	}
	public void declareDBagSaved() throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			mIsModifiedFromDatabase = false;
			clearDeletedEntities();
			triggerNotification(DBag.Event.DBAG_POST_SAVE);				
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	
	/**
	 * mValue is set only for a negative old id, the same convention as updateEntitiesAfterSave.
	 */
	public void declareEntitySaved(Entity entity, long oldId) throws Exception
	{
		DBagNotification dbn = new DBagNotification(this, entity, Event.ENTITY_POST_SAVE);
		if(oldId < 0)
			dbn.mValue = oldId;
		triggerNotification(dbn);	
	}
	
	
	/**
	 * Does nothing for every callback; the subclasses below make the entity and row callbacks
	 * abstract so implementers must supply them.
	 */
	static public class NullLoadMonitor implements LoadMonitor
	{
		public void onStartQuery(Query query) { }
		public void onEndQuery(Query query){}
		public void onStartSubQuery(SelectDescription selectDescription) {}
		public void onEndSubQuery(SelectDescription selectDescription) {}
		public void onStartRow(Object[] row) {}
		public void onEndRow(Object[] row) {}
		public void onStartEntity(Entity e, boolean loadedBefore) {}
		public void onEndEntity(Entity e, boolean loadedBefore) {}
	}
	static public abstract class LoadEntityMonitor extends NullLoadMonitor
	{
		public abstract void onStartEntity(Entity e, boolean loadedBefore);
		public abstract void onEndEntity(Entity e, boolean loadedBefore);
	}
	static public abstract class LoadRowMonitor extends LoadEntityMonitor
	{
		public abstract void onStartRow(Object[] row);
		public abstract void onEndRow(Object[] row);
	}
	/**
	 * load calls these in nesting order: query start, then for each result set the sub-query
	 * start, each row with its loaded entities, the sub-query end, and finally the query end.
	 */
	static public interface LoadMonitor
	{
		public void onStartQuery(Query query);
		public void onEndQuery(Query query);
		public void onStartSubQuery(SelectDescription selectDescription);
		public void onEndSubQuery(SelectDescription selectDescription);
		public void onStartRow(Object[] row);
		public void onEndRow(Object[] row);
		public void onStartEntity(Entity e, boolean loadedBefore);
		public void onEndEntity(Entity e, boolean loadedBefore);
	}
	
	/**
	 * The id must be nonzero (asserted). A missing entity is created LOADED, and a ghost is
	 * promoted to LOADED; both report alreadyLoaded false. A present non-ghost entity is kept as
	 * it is and reports true. ENTITY_PRE_LOAD fires in every case.
	 */
	public Entity startLoad(long id, Table table, Reference<Boolean> alreadyLoaded) throws Exception
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			assert id != 0;
			
			Entity entity = tryGetEntityNoLock(table, id, true, false);
			
			if(entity == null)
			{
				entity = new Entity(this, table, id, State.LOADED);
				alreadyLoaded.mValue = false;
			}
			else if(entity.isGhost())
			{
				entity.setState(State.LOADED);
				alreadyLoaded.mValue = false;
			}
			else
				alreadyLoaded.mValue = true;
			
			triggerNotification(DBag.Event.ENTITY_PRE_LOAD, entity);
			return entity;
		} finally { zlocker.close(); }
	}
	/**
	 * Takes no lock; load calls it while holding the write lock.
	 */
	public void endLoad(Entity entity) throws Exception
	{
		triggerNotification(DBag.Event.ENTITY_POST_LOAD, entity);
	}
	
	/**
	 * For the first registrations of this handler, the given events are removed from the
	 * registration's own copy. A registration is removed only once its group is empty, and the
	 * loop stops right after that removal. For example, a handler registered for PRE_LOAD and
	 * POST_LOAD and unregistered for PRE_LOAD keeps one registration for POST_LOAD.
	 */
	static void unregisterNotificationHandlerFromList(LinkedList<NotificationRegistration> sourceTbl, DBagNotificationHandler handler, EventGroup events)
	{
		if(sourceTbl != null)
		{
			for(Iterator<NotificationRegistration> it = sourceTbl.iterator(); it.hasNext(); )
			{
				NotificationRegistration reg = it.next();
				if(reg.mHandler == handler)
				{
					reg.mEvents.remove(events);
					if(reg.mEvents.isNoEvent())
					{
						it.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * The source entity must be loaded, and ghosts or null give null. An existing non-ghost local
	 * entity is returned untouched. A local ghost takes the source state, and a missing one is
	 * created with it; both are then filled from the source.
	 */
	Entity makeEntityFromSource(Entity sourceEntity) throws Exception
	{
		Entity entityToReturn = null;
		if(sourceEntity != null && !sourceEntity.isGhost())
		{
			ZDek.CHECK(sourceEntity.isLoaded());
			State savedState = sourceEntity.getState();			
			entityToReturn = tryGetEntity(sourceEntity.mTable, sourceEntity.getId(), true, false);
			if(entityToReturn == null)
				entityToReturn = new Entity(this, sourceEntity.mTable, sourceEntity.getId(), savedState); 
			else if(entityToReturn.isGhost())
				entityToReturn.setState(savedState);
			else
				return entityToReturn;
			
			entityToReturn.copy(sourceEntity, null);
		}
		return entityToReturn;
	}
	/**
	 * Does nothing when no source linker is set.
	 */
	public void markBackLinkAsLoaded(Entity ent, Column backLinkColumn) throws Exception
	{
		DBagSourceLinker sourceLinker = getSourceLinker();
		if(sourceLinker != null)
		{
			BackLinkKey blKey = new BackLinkKey(ent, backLinkColumn);
			sourceLinker.markBackLinkAsLoaded(ent, backLinkColumn, sourceLinker.getSource(blKey));
		}
	}
	
	DBagSourceLinker getSourceLinker()
	{
		return mSourceLinker;
	}
	/**
	 * Returns null when no source linker is set.
	 */
	Entity getFromSource(Table table, long id) throws Exception
	{
		DBagSourceLinker sourceLinker = getSourceLinker();
		if(sourceLinker != null)
			return sourceLinker.getEntity(table, id);
		return null;		
	}
	void updateFromSourceIfGhost(Entity ent) throws Exception
	{
		// The returned entity is discarded; any effect on this bag comes through the linker.
		if(ent != null && ent.isGhost())
			getFromSource(ent.mTable, ent.getId());
	}
	void updateFromSource(Entity ent, Column backLinkColumn) throws Exception
	{
		DBagSourceLinker sourceLinker = getSourceLinker();
		if(sourceLinker != null)
			sourceLinker.getBackLinkEntities(ent, backLinkColumn);
	}

	
	public static class EntityModifiedException extends ZException
	{			
		private static final long serialVersionUID = 7733630060601193720L;
		public final Entity mModifiedEntity;
		public final Operation mConflictingOperation;
		
		public static enum Operation
		{
			OVERRIDE, UNLOAD;
			public String getName()
			{
				switch(this)
				{
				case OVERRIDE: return Messages.getString("DBag.1"); //$NON-NLS-1$
				case UNLOAD: return Messages.getString("DBag.2"); //$NON-NLS-1$
				}
				throw new AssertionError();
			}
		}
		
		public EntityModifiedException(Entity e, Operation conflictingOperation)
		{
			// The message is built from a localised template and the operation's localised name;
			// getLocalizedMessage rebuilds the same text.
			super(String.format(Messages.getString("DBag.0"), conflictingOperation.getName())); //$NON-NLS-1$
			mModifiedEntity = e;
			mConflictingOperation = conflictingOperation;
		}
		@Override public String getLocalizedMessage() { return String.format(Messages.getString("DBag.0"), mConflictingOperation.getName()); }	 //$NON-NLS-1$
	}

	/**
	 * Implementations place the requested entities into the given output bag.
	 */
	public static interface Source
	{
		Entity getEntity(Table table, long id, DBag output) throws Exception;
		void getBackLinkEntities(long backLinkColumnTargetId, Column backLinkColumn, DBag output) throws Exception;
	}
	
	/**
	 * The user-defined triggers wrap a caller-supplied payload in PRE_USER_DEFINED or
	 * POST_USER_DEFINED at bag, entity or attribute level.
	 */
	public final void triggerDBagNotificationPre(Object userDefinedEvent) throws Exception
	{
		triggerNotification(new DBagNotification(this, Event.PRE_USER_DEFINED, userDefinedEvent));
	}
	public final void triggerDBagNotificationPost(Object userDefinedEvent) throws Exception
	{
		triggerNotification(new DBagNotification(this, Event.POST_USER_DEFINED, userDefinedEvent));
	}
	public final void triggerEntityNotificationPre(Entity entity, Object userDefinedEvent) throws Exception
	{
		triggerNotification(new DBagNotification(this, entity, Event.PRE_USER_DEFINED, userDefinedEvent));
	}
	public final void triggerEntityNotificationPost(Entity entity, Object userDefinedEvent) throws Exception
	{
		triggerNotification(new DBagNotification(this, entity, Event.POST_USER_DEFINED, userDefinedEvent));
	}
	public final void triggerAttributeNotificationPre(Entity entity, int iAttribute, Object userDefinedEvent) throws Exception
	{
		triggerNotification(new DBagNotification(this, entity, iAttribute, Event.PRE_USER_DEFINED, userDefinedEvent));
	}
	public final void triggerAttributeNotificationPost(Entity entity, int iAttribute, Object userDefinedEvent) throws Exception
	{
		triggerNotification(new DBagNotification(this, entity, iAttribute, Event.POST_USER_DEFINED, userDefinedEvent));
	}
	final void triggerNotification(Event event) throws Exception
	{
		triggerNotification(new DBagNotification(this, event));
	}
	final void triggerNotification(Event event, Entity entity) throws Exception
	{
		triggerNotification(new DBagNotification(this, entity, event));
	}
	final void triggerNotification(Event event, Entity entity, int iAttribute) throws Exception
	{
		triggerNotification(new DBagNotification(this, entity, iAttribute, event));
	}
	final void triggerNotification(DBagNotification dbagNotification) throws Exception
	{
		// Passing true also reaches per-entity and per-attribute handlers, which
		// NotificationManager's one-argument trigger leaves out.
		mNotificationManager.triggerNotification(dbagNotification, true);
	}

	/**
	 * Walks the per-table maps one after another, ghosts included. hasNext recurses onto the next
	 * table iterator until one has an element, which skips empty tables. Once everything is
	 * exhausted the current iterator is set to null, so later calls return false at once.
	 */
	static private class EntityIteratorFromTables implements Iterator<Entity>
	{
		Iterator<HashMap<Long, Entity>> mTablesIterator;
		Iterator<Entity> mCurrentTableIterator;
		
		@Override public boolean hasNext()
		{
			if(mCurrentTableIterator == null)
				return false;
			if(mCurrentTableIterator.hasNext() == true || (mTablesIterator.hasNext() == true && (mCurrentTableIterator = mTablesIterator.next().values().iterator()) != null && hasNext() == true))
				return true;
			
			mCurrentTableIterator = null;
			return false;
		}
		@Override public Entity next()
		{
			if(hasNext() == true)
				return mCurrentTableIterator.next();
			throw new NoSuchElementException();
		}
		@Override public void remove() 
		{
			throw new UnsupportedOperationException();
		}
	}	
	@Override public Iterator<Entity> iterator() 
	{
		EntityIteratorFromTables it = new EntityIteratorFromTables();
		// With no tables the current iterator stays null and hasNext is false at once.
		it.mTablesIterator = mEntitiesByTableTbl.values().iterator();
		if(it.mTablesIterator.hasNext() == true)
			it.mCurrentTableIterator = it.mTablesIterator.next().values().iterator();
		else
			it.mCurrentTableIterator = null;
		return it;
	}
	
	/**
	 * Caller holds the write lock; an entity already stored under the same table and id is
	 * replaced.
	 */
	final void putEntityNoLock(Entity ent)
	{
		HashMap<Long, Entity> tblInTable = mEntitiesByTableTbl.get(ent.getTable());
		if(tblInTable == null)
		{
			tblInTable = new HashMap<Long, Entity>();
			mEntitiesByTableTbl.put(ent.getTable(), tblInTable);
		}
		
		tblInTable.put(ent.getId(), ent);
	}
	final void putEntity(Entity ent)
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			putEntityNoLock(ent);
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}
	/**
	 * The id may be a Long or, when the primary key is a link, a LinkElement whose target's id is
	 * the map key.
	 */
	final void removeEntityNoLock(Entity ent, Object id)
	{
		HashMap<Long, Entity> tblInTable = mEntitiesByTableTbl.get(ent.getTable());
		if(tblInTable != null)
		{
			long realId;
			if(id instanceof LinkElement)
				realId = ((LinkElement)id).mTargetEntity.getId();
			else
				realId = (long)id;
			tblInTable.remove(realId);
		}		
	}
	final void removeEntity(Entity ent, Object id)
	{
		ZLocker zlocker = new ZLocker(mLock.writeLock());
		try
		{
			removeEntityNoLock(ent, id);
		} 
		finally
		{ 
			zlocker.close(); 
		}
	}

	final ZLock getLockForRead()
	{
		// With a source linker, reads may fetch entities and insert them into the maps, so they
		// need exclusive access.
		return mSourceLinker == null ? mLock.readLock() : mLock.writeLock();
	}
	
	/**
	 * Lists every entity, ghosts included, with its state, then one tab-indented line per set
	 * attribute; links are shown as their target entity.
	 */
	public String dump() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for(Entity ent : getEntitiesEvenIfGhosts())
		{
			sb.append(ent.toString()).append(" (").append(ent.getState().toString()).append(")\n");
			for(Column col : ent.getTable().getColumns())
			{
				int iCol = col.getIndex();
				if(ent.attributeIsSet(iCol))
				{
					String colName = col.getName();
					Object value = col.getValueType() == ValueType.LINK ? ent.derefLink(iCol) : ent.getAttributeValue(iCol);
					String strvalue = value == null ? "NULL" : value.toString();
					sb.append("\t").append(colName).append(" : ").append(strvalue).append("\n");
				}
			}
		}		
		return sb.toString();
	}
	
	/**
	 * An mAttributeIndex of -1 means the notification is not about an attribute. The constructors
	 * assert that a user-defined payload comes only with a USER_DEFINED event, and that the
	 * payload-less forms are never used for those events.
	 */
	public static class DBagNotification
	{
		public DBag mDBag;
		public DBag.Event mEvent;
		public Entity mEntity;
		public int mAttributeIndex;
		public Object mValue;
		public Entity.State mState;
		public Object mUserDefinedEvent;
		
		
		public DBagNotification(DBag dbag)
		{
			mDBag = dbag;
			mEntity = null;
			mEvent = null;
			mAttributeIndex = -1;
		}
		public DBagNotification(DBag dbag, Event evt)
		{
			assert evt != Event.PRE_USER_DEFINED && evt != Event.POST_USER_DEFINED;
			mDBag = dbag;
			mEntity = null;
			mEvent = evt;
			mUserDefinedEvent = null;
			mAttributeIndex = -1;
		}
		public DBagNotification(DBag dbag, Event evt, Object userDefinedEvent)
		{
			assert userDefinedEvent == null || (evt == Event.PRE_USER_DEFINED || evt == Event.POST_USER_DEFINED);
			mDBag = dbag;
			mEntity = null;
			mEvent = evt;
			mUserDefinedEvent = userDefinedEvent;
			mAttributeIndex = -1;
		}
		public DBagNotification(DBag dbag, Entity entity, Event evt)
		{
			assert evt != Event.PRE_USER_DEFINED && evt != Event.POST_USER_DEFINED;
			mDBag = dbag;
			mEntity = entity;
			mEvent = evt;
			mUserDefinedEvent = null;
			mAttributeIndex = -1;
		}
		public DBagNotification(DBag dbag, Entity entity, Event evt, Object userDefinedEvent)
		{
			assert userDefinedEvent == null || (evt == Event.PRE_USER_DEFINED || evt == Event.POST_USER_DEFINED);
			mDBag = dbag;
			mEntity = entity;
			mEvent = evt;
			mUserDefinedEvent = userDefinedEvent;
			mAttributeIndex = -1;
		}
		public DBagNotification(DBag dbag, Entity entity, int attributeIndex, Event evt)
		{
			assert evt != Event.PRE_USER_DEFINED && evt != Event.POST_USER_DEFINED;
			mDBag = dbag;
			mEntity = entity;
			mEvent = evt;
			mUserDefinedEvent = null;
			mAttributeIndex = attributeIndex;
		}
		public DBagNotification(DBag dbag, Entity entity, int attributeIndex, Event evt, Object userDefinedEvent)
		{
			assert userDefinedEvent == null || (evt == Event.PRE_USER_DEFINED || evt == Event.POST_USER_DEFINED);
			mDBag = dbag;
			mEntity = entity;
			mEvent = evt;
			mUserDefinedEvent = userDefinedEvent;
			mAttributeIndex = attributeIndex;
		}
	}	
	public interface DBagNotificationHandler
	{
		void handleDBagNotification(DBagNotification notifObject) throws Exception;
	}

	static public enum DBConflictAction { TAKE_DBAG, TAKE_DATABASE, RAISE_EXCEPTION }
	
	public static class LoadConflictException extends ZException
	{
		private static final long serialVersionUID = 6336984076412944918L;
		public LoadConflictException() { super(Messages.getString("DBag.3")); } //$NON-NLS-1$
	}
	
	/**
	 * Dispatch finds registrations through the map they are stored in; mTable and mColumn record
	 * the target alongside.
	 */
	static class NotificationRegistration
	{
		DBagNotificationHandler mHandler;
		EventGroup mEvents;
		Column mColumn;
		Table mTable;
	}
	
	public static class NotificationManager
	{
		/**
		 * Taken by reset and by every register and unregister method.
		 */
		private QuickLock mLock = new QuickLock();
		
		LinkedList<NotificationRegistration> mNotificationList = new LinkedList<NotificationRegistration>();
		HashMap<Table, LinkedList<NotificationRegistration>> mTableNotificationTbl = new HashMap<Table, LinkedList<NotificationRegistration>>();
		HashMap<Column, LinkedList<NotificationRegistration>> mColumnNotificationTbl = new HashMap<Column, LinkedList<NotificationRegistration>>();

		public void reset()
		{	QuickLock zlocker = mLock.lock();			
			try
			{
				mNotificationList.clear();
				mColumnNotificationTbl.clear();
				mTableNotificationTbl.clear();					
			} finally { zlocker.close(); }
		}
		
		public void registerEntityNotificationHandler(EventGroup events, Table table, DBagNotificationHandler handler)
		{
			QuickLock zlocker = mLock.lock();
			
			try
			{
				NotificationRegistration reg = new NotificationRegistration();
				reg.mHandler = handler;
				reg.mEvents = events.copy();
				reg.mTable = table;
				
				LinkedList<NotificationRegistration> listOfTbl = mTableNotificationTbl.get(table);
				if(listOfTbl == null)
				{
					listOfTbl = new LinkedList<NotificationRegistration>();
					mTableNotificationTbl.put(table, listOfTbl);
				}
				listOfTbl.addLast(reg);
			} 
			finally
			{ 
				zlocker.close(); 
			}
		}

		public void unregisterEntityNotificationHandler(DBag.EventGroup events, Table table, DBagNotificationHandler handler)
		{
			QuickLock zlocker = mLock.lock();
			
			try
			{
				DBag.unregisterNotificationHandlerFromList(mTableNotificationTbl.get(table), handler, events);
			} 
			finally { zlocker.close(); }
		}

		public void registerAttributeNotificationHandler(DBag.EventGroup events, Column column, DBagNotificationHandler handler)
		{
			QuickLock zlocker = mLock.lock();
			
			try
			{
				NotificationRegistration reg = new NotificationRegistration();
				reg.mHandler = handler;
				reg.mEvents = events.copy();
				reg.mTable = column.getTable();
				reg.mColumn = column;
				
				LinkedList<NotificationRegistration> listOfColumns = mColumnNotificationTbl.get(column);
				if(listOfColumns == null)
				{
					listOfColumns = new LinkedList<NotificationRegistration>();
					mColumnNotificationTbl.put(column, listOfColumns);
				}
				listOfColumns.addLast(reg);
			} 
			finally
			{ 
				zlocker.close(); 
			}
		}

		public void unregisterAttributeNotificationHandler(DBag.EventGroup events, Column column, DBagNotificationHandler handler)
		{
			QuickLock zlocker = mLock.lock();
			
			try
			{
				DBag.unregisterNotificationHandlerFromList(mColumnNotificationTbl.get(column), handler, events);
			} 
			finally
			{ 
				zlocker.close(); 
			}
		}

		public void registerDBagNotificationHandler(DBag.EventGroup events, DBagNotificationHandler handler)
		{
			QuickLock zlocker = mLock.lock();
			
			try
			{
				NotificationRegistration reg = new NotificationRegistration();
				reg.mHandler = handler;				
				reg.mEvents = events.copy();
				mNotificationList.addLast(reg);
			} 
			finally
			{ 
				zlocker.close(); 
			}
		}

		public void unregisterDBagNotificationHandler(DBag.EventGroup events, DBagNotificationHandler handler)
		{
			QuickLock zlocker = mLock.lock();
			
			try
			{
				DBag.unregisterNotificationHandlerFromList(mNotificationList, handler, events);
			} 
			finally { zlocker.close(); }
		}
		
		public final void triggerNotification(DBagNotification dbagNotification) throws Exception
		{
			triggerNotification(dbagNotification, false);
		}
		/**
		 * Handlers are reached in this order: the entity's own attribute handlers, column
		 * handlers, the entity's own handlers, table handlers, and finally bag-wide handlers. An
		 * attribute notification therefore also reaches entity, table and bag handlers. Each
		 * registration gets the notification only if its event group contains the event.
		 */
		public final void triggerNotification(DBagNotification dbagNotification, boolean includeEntityHandlers) throws Exception
		{
			ZDek.CHECK(dbagNotification != null);
			
			Entity ent = dbagNotification.mEntity;
			if(ent != null)
			{
				if(dbagNotification.mAttributeIndex >= 0)
				{
					if(includeEntityHandlers)
						triggerNotification(dbagNotification, dbagNotification.mEvent, ent.mRegisteredAttributeNotifications[dbagNotification.mAttributeIndex]);

					Table table = ent.getTable();
					Column column = table.getColumn(dbagNotification.mAttributeIndex);
					triggerNotification(dbagNotification, dbagNotification.mEvent, mColumnNotificationTbl.get(column));
				}
				
				if(includeEntityHandlers)
					triggerNotification(dbagNotification, dbagNotification.mEvent, ent.mObjectNotificationList);
				Table table = ent.getTable();
				triggerNotification(dbagNotification, dbagNotification.mEvent, mTableNotificationTbl.get(table));
			}
			
			triggerNotification(dbagNotification, dbagNotification.mEvent, mNotificationList);			
			
		}
		static final void triggerNotification(DBagNotification dbagNotification, Event event, LinkedList<NotificationRegistration> listRegistration) throws Exception
		{			
			if(listRegistration != null)
			{
				for(NotificationRegistration reg : listRegistration)
				{
					if(event.isIncludedIn(reg.mEvents))
						reg.mHandler.handleDBagNotification(dbagNotification);
				}
			}
		}
	}
		
	/**
	 * Two keys are equal when they hold the same Table object and id. The hash uses the table's
	 * model-qualified name, which stays consistent with equality because the same table always has
	 * the same name.
	 */
	public static class EntityKey
	{
		Table mTable;
		long mEntityId;
		
		public EntityKey(Entity ent)
		{
			mTable = ent.getTable();
			mEntityId = ent.getId();
		}
		public EntityKey(Table table, long entityId) { mTable = table; mEntityId = entityId; }
		
		@Override public int hashCode() { return 11 * mTable.getNameWithModel().hashCode() ^ 13 * new Long(mEntityId).hashCode(); }
		@Override public boolean equals(Object other)
		{
			if((other instanceof EntityKey) == false)
				return false;
			EntityKey otherKey = (EntityKey)other;
			return mTable == otherKey.mTable && mEntityId == otherKey.mEntityId;
		}
		
		public Table getTable() { return mTable; }
		public long getEntityId() { return mEntityId; }
	}
	
	static class IterableWithoutGhost implements Iterable<Entity>
	{
		Collection<Entity> mEntColl;
		IterableWithoutGhost(Collection<Entity> coll) { mEntColl = coll; }
		@Override public Iterator<Entity> iterator() { return new EntityIteratorWithoutGhost(mEntColl.iterator()); }
	}
	/**
	 * hasNext prefetches the next non-ghost entity into mNextEntity, and next only hands out that
	 * prefetched entity, so callers must call hasNext first; otherwise next returns null.
	 */
	static public class EntityIteratorWithoutGhost implements Iterator<Entity>
	{
		Iterator<Entity> mEntityIterator;
		Entity mNextEntity;
		
		public EntityIteratorWithoutGhost(Iterator<Entity> iterator) { mEntityIterator = iterator; mNextEntity = null; }
		@Override public void remove()
		{
			assert false;
		}
		@Override public Entity next()
		{
			if(mNextEntity != null)
			{
				Entity next = mNextEntity;
				mNextEntity = null;
				return next;
			}
			return null;
		}
		@Override public boolean hasNext()
		{
			if(mNextEntity != null)
				return true;
			if(mEntityIterator != null && mEntityIterator.hasNext())
			{
				Entity entity = mEntityIterator.next();
				// Ghosts are skipped while more elements remain; the last element reached is
				// checked again after the loop, so a trailing ghost gives false.
				while(mEntityIterator.hasNext() && entity.getState() == State.GHOST)
					entity = mEntityIterator.next();				
				if(entity.getState() != State.GHOST)
				{
					mNextEntity = entity;
					return true;
				}
			}
			return false;
		}
	}
}
