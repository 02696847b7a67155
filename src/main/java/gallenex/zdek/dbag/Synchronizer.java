package gallenex.zdek.dbag;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.zql.Model;

/**
 * Synchronizer registers as a {@link DBag} notification handler
 * and converts incoming events into a compact string representation for
 * transmission to another DBag which keeps synchronized with the current one.
 * 
 */
public class Synchronizer extends SynchronizationUpdater implements DBag.DBagNotificationHandler
{
	/**
	 * Marker payload for a user-defined event. When one is posted, the current TimeStamp and
	 * UserStamp attribute lines of its entity are queued.
	 */
	public static class NotifForceTimeStampUpdate
	{	
	}
	
	private ZLock mLock = new ZLock("SynchronizationUpdater", FunctionContext.TimeScale.MILLISECOND);
	StringBuilder mSynchronizationEvents = new StringBuilder();
	
	/**
	 * Handles synchronization using the given DBag
	 * @param dbag the dbag to manage
	 */
	public Synchronizer(DBag dbag)
	{
		super(dbag);
		mDbag.registerDBagNotificationHandler(DBag.EventGroup.ALL_POST, this);
	}
	
	/**
	 * Returns the managed dbag
	 * @return  Returns the managed dbag
	 */
	public DBag getDBag() { return mDbag; }
	
	@Override
	protected void finalize() throws Throwable
	{
		stop();
		super.finalize();
	}
	
	/**
	 * Stops handling DBag changes.
	 */
	public void stop()
	{
		try (ZLocker locker = new ZLocker(mLock))
		{
			// After the first call mDbag is null, so repeated stop() calls and the later
			// finalize() do nothing.
			if (mDbag != null)
			{
				mDbag.unregisterDBagNotificationHandler(DBag.EventGroup.ALL_POST, this);
				mDbag = null;
			}
		}
	}
	
	@Override
	public void handleDBagNotification(DBag.DBagNotification notification)
	{
		try (ZLocker locker = new ZLocker(mLock))
		{
			// skip the notification that was marked to be ignored
			if (mNotificationToIgnore != null)
			{
				// A pending ignore matches only the same entity instance and attribute index. An
				// ATTRIBUTE_POST_OVERRIDE also consumes an ignored ATTRIBUTE_POST_MODIFY. Exactly
				// one notification is swallowed, then the marker is cleared.
				if ((notification.mEntity == mNotificationToIgnore.mEntity)
						&& (notification.mAttributeIndex == mNotificationToIgnore.mAttributeIndex)
						&& ((notification.mEvent == mNotificationToIgnore.mEvent)
								|| ((notification.mEvent == DBag.Event.ATTRIBUTE_POST_OVERRIDE)
										&& (mNotificationToIgnore.mEvent == DBag.Event.ATTRIBUTE_POST_MODIFY))))
				{
					mNotificationToIgnore = null;
					return;
				}
			}

			switch(notification.mEvent)
			{
				// Attribute events
				case ATTRIBUTE_POST_MODIFY:
				case ATTRIBUTE_POST_OVERRIDE:
					addAttributeEvent(notification);
					break;
				// Entity events
				case ENTITY_POST_CREATE:
					addEntityStateEvent(notification, 'C');
					break;
				case ENTITY_POST_DELETE:
					addEntityStateEvent(notification, 'D');
					break;
				case ENTITY_POST_LOAD:
				{
					// Add entity load and all loaded attributes of newly loaded entity
					addEntityStateEvent(notification, 'L');
					int attributeCount = notification.mEntity.getAttributeCount();
					for (int i = 0; i < attributeCount; ++i)
					{
						if (notification.mEntity.attributeIsLoaded(i))
							addAttributeEvent(notification.mEntity, i);
					}
					// marks the end of the load sequence
					mSynchronizationEvents.append("l");
				}
					break;
				case ENTITY_POST_SAVE:
					addEntityStateEvent(notification, 'S');
					break;
				case ENTITY_POST_UNLOAD:
					addEntityStateEvent(notification, 'U');
					break;
				// DBag events
				case DBAG_POST_CLEAR:
					addDBagEvent(notification, 'C');
					break;
				case DBAG_POST_SAVE:
					addDBagEvent(notification, 'S');
					break;
				// User-defined events
				case POST_USER_DEFINED:
					// Other user-defined events produce no output.
					if (notification.mUserDefinedEvent instanceof NotifForceTimeStampUpdate)
						addTimeStampEvents(notification.mEntity);
			}
		}
	}
	
	/**
	 * Returns the synchronization data string and clears the buffer whose content is returned
	 * @return the synchronization data encoded for transmission
	 */
	public String getSynchronizationData()
	{
		String result;
		// The buffer is read and cleared under the same lock the handler uses, so no event is lost
		// between the two steps.
		try (ZLocker locker = new ZLocker(mLock))
		{
			result = mSynchronizationEvents.toString();
			mSynchronizationEvents.setLength(0);
			mCurrentEntity = null;
		}
		return result;		
	}
	
	private void addTimeStampEvents(Entity e)
	{
		if (e.getTable().hasTimeStamp())
		{
			// Tables reporting a time stamp are expected to define both TimeStamp and UserStamp
			// columns.
			addAttributeEvent(e, e.getTable().tryGetColumn("TimeStamp").getIndex());
			addAttributeEvent(e, e.getTable().tryGetColumn("UserStamp").getIndex());
		}
	}

	private void addAttributeEvent(Entity e, int attributeIndex)
	{
		Entity.State attributeState = e.getAttributeState(attributeIndex);
		String s;
		// Consecutive attributes of the same entity use the short form "A:_:index:state:value"
		// without model, table and id, so the receiver must track the current entity. For two
		// edits of one entity, the first line is full and the second starts "A:_:".
		if (e == mCurrentEntity)
		{
			s = String.format("A:_:%d:%d:%s\n",
					attributeIndex,
					attributeState.ordinal(),
					Encoder.encodeAttributeValue(e, attributeIndex));
		}
		else
		{
			Model.Table table = e.getTable();
			s = String.format("A:%s:%s:%d:%d:%d:%s\n",
					table.getModel().getName(),
					table.getName(),
					e.getId(),
					attributeIndex,
					attributeState.ordinal(),
					Encoder.encodeAttributeValue(e, attributeIndex));
			mCurrentEntity = e;
		}
		mSynchronizationEvents.append(s);
	}
	
	private void addAttributeEvent(DBag.DBagNotification notification)
	{
		addAttributeEvent(notification.mEntity, notification.mAttributeIndex);
	}
	
	private void addDBagEvent(DBag.DBagNotification notification, char dbagEvent)
	{
		String s = String.format("D%c\n", dbagEvent);
		mSynchronizationEvents.append(s);		
	}

	private void addEntityStateEvent(DBag.DBagNotification notification, char entityEvent)
	{
		try(FunctionContext fc = new FunctionContext(FunctionContext.Layer.MEMORY, FunctionContext.TimeScale.MICROSECOND))
		{
			Entity e = notification.mEntity;
			Model.Table table = e.getTable();
			String s;
			long id = e.getId();
			long oldId = 0;
			if (notification.mEvent == DBag.Event.ENTITY_POST_SAVE)
			{
			    // A save of a deleted entity is sent as 'K' instead of 'S'.
			    if(e.getState() == Entity.State.DELETED)
			        entityEvent = 'K';
			    
				// A save value is the new id. The line then carries the new id followed by the old
				// id; without a value the old id is 0.
				if (notification.mValue != null)
				{
					oldId = id;
					id = (Long)notification.mValue;
				}
				s = String.format("E%c:%s:%s:%d:%d\n",
						entityEvent,
						table.getModel().getName(),
						table.getName(),
						id,
						oldId);
			}
			else
			{
				s = String.format("E%c:%s:%s:%d\n",
						entityEvent,
						table.getModel().getName(),
						table.getName(),
						id);
			}
			mSynchronizationEvents.append(s);
			// Makes this entity current, so the attribute lines that follow, such as those after
			// an 'L' load, use the short form.
			mCurrentEntity = e;
		}

	}
	
}
