/*
 * Applies a text stream of synchronization records to a DBag while holding its write lock, one
 * record per line, each chosen by its first letter: D for bag clear or save, E for entity
 * operations, A for an attribute value, and l to end a load. Records share state through
 * mCurrentEntity: an E record or a fully qualified A record sets it, an A record whose model is
 * "_" reuses it, and l passes it to endLoad. mNotificationToIgnore describes the change currently
 * being applied and is cleared in a finally block after each record.
 */
package gallenex.zdek.dbag;

import java.io.IOException;

import gallenex.zdek.Reference;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZLocker;
import gallenex.zdek.dbag.DBag.DBagNotification;
import gallenex.zdek.dbag.DBag.EntityKey;
import gallenex.zdek.dbag.DBag.Event;
import gallenex.zdek.dbag.Entity.State;
import gallenex.zdek.parser.AbstractReader;
import gallenex.zdek.parser.Lexer;
import gallenex.zdek.parser.Reader;
import gallenex.zdek.parser.StringInputCharStream;
import gallenex.zdek.zql.Model;

public class SynchronizationUpdater {

	DBag mDbag;
	/**
	 * Null at the start of each handleSynchronizationData call, and null again after an E record
	 * that yields no entity (K, or D and U when the entity is absent).
	 */
	Entity mCurrentEntity = null;
	// Notification caused by applying synchronization data, to be ignored
	DBagNotification mNotificationToIgnore;

	public SynchronizationUpdater(DBag dbag) {
		this.mDbag = dbag;
	}

	public void handleSynchronizationData(final String syncData) throws Exception {
		//The synchronization data is applied under the DBag write lock
		try (final Reader reader = new Reader(new StringInputCharStream(syncData))) {
			final Lexer lexer = new Lexer(reader);
			lexer.setComputeTokenValue(true);
			// Reset so a leading "_" attribute record or 'l' cannot reuse the entity from an
			// earlier call.
			mCurrentEntity = null;

			try (ZLocker locker = new ZLocker(mDbag.mLock.writeLock())) {
				while (true) {
					// Each handler consumes its record through the trailing '\n', so the loop
					// always starts on the next record's letter; end of stream ends the call and
					// releases the lock.
					switch (reader.getCurrentChar()) {
					case (-1):
						// We are done.
						return;
					case 'D':
						reader.consumeCurrentChar();
						handleDBagSyncData(mDbag, lexer, reader);
						break;
					case 'E':
						reader.consumeCurrentChar();
						handleEntitySyncData(mDbag, lexer, reader);
						break;
					case 'A':
						reader.consumeCurrentChar();
						handleAttributeSyncData(mDbag, lexer, reader);
						break;
					case 'l':
						reader.consumeCurrentChar();
						mDbag.endLoad(mCurrentEntity);
						break;
					default:
						throw new AssertionError();
					}
				}
			}
		}
	}

	/**
	 * Reads either "A:model:table:id:index:state:value\n" or the short form
	 * "A:_:index:state:value\n", which targets mCurrentEntity; for example "A:_:3:1:..." sets
	 * attribute 3 with the state whose ordinal is 1.
	 */
	private void handleAttributeSyncData(DBag dbag, Lexer lexer, AbstractReader reader) throws Exception {
		try {
			Entity entity;
			Model.Table table;

			skipSeparator(reader, ':');

			{
				final String modelName = lexer.tryGetCSymbol();
				ZDek.CHECK(modelName != null);

				skipSeparator(reader, ':');

				{
					final Entity currentEntity;
					if (modelName.equals("_")) { //$NON-NLS-1$
						currentEntity = mCurrentEntity;
						table = currentEntity.getTable();
					} else {
						final String tableName = lexer.tryGetCSymbol();
						ZDek.CHECK(tableName != null);
						skipSeparator(reader, ':');
						ZDek.CHECK(lexer.tryGetCInteger() != null);
						final long entityId = (lexer.getTokenIntegerValue());
						skipSeparator(reader, ':');

						table = Model.getModel(modelName).getTable(tableName);
						currentEntity = dbag.getEntity(table, entityId);

						mCurrentEntity = currentEntity;
					}
					entity = currentEntity;
				}
			}

			ZDek.CHECK(lexer.tryGetCInteger() != null);
			final int attrIndex = (int) lexer.getTokenIntegerValue();
			skipSeparator(reader, ':');

			ZDek.CHECK(lexer.tryGetCInteger() != null);
			// The integer is an ordinal into State.values(), so a value outside that range throws
			// ArrayIndexOutOfBoundsException.
			final State attrState = State.values()[(int) lexer.getTokenIntegerValue()];
			skipSeparator(reader, ':');

			// The column at attrIndex of the entity's table gives the value type the Encoder
			// decodes with.
			final Object attrValue = Encoder.decodeAttributeValue(table.getColumn(attrIndex).getValueType(), reader, lexer);

			// Now set the value
			final DBagNotification pimp = new DBagNotification(mDbag);
			pimp.mEntity = entity;
			pimp.mAttributeIndex = attrIndex;
			pimp.mEvent = Event.ATTRIBUTE_POST_MODIFY;

			// This is how we ensure this modification won't generate a new notification
			mNotificationToIgnore = pimp;

			// The notification field is set before this call because the modification happens
			// inside it; the finally block clears the field even if the call throws.
			entity.setAttributeValue(attrIndex, attrValue, attrState);

			skipSeparator(reader, '\n');
		} finally {
			mNotificationToIgnore = null;
		}
	}

	/**
	 * Reads "DC\n" to clear the bag or "DS\n" to declare it saved; an S record does nothing but
	 * consume its line when the bag is not modified from the database.
	 */
	private void handleDBagSyncData(DBag dbag, Lexer lexer, AbstractReader reader) throws Exception {
		try {
			final int chr = reader.getCurrentChar();
			reader.consumeCurrentChar();
			switch (chr) {
			case 'C': {
				// Clear.

				// Generate pimp
				final DBagNotification pimp = new DBagNotification(mDbag);
				pimp.mEvent = Event.DBAG_POST_CLEAR;

				// This is how we ensure this modification won't generate a new notification
				mNotificationToIgnore = pimp;

				dbag.clear();
			}
				break;
			case 'S':
				if (mDbag.getIsModifiedFromDatabase()) {
					// Generate pimp
					final DBagNotification pimp = new DBagNotification(mDbag);
					pimp.mEvent = Event.DBAG_POST_SAVE;

					// This is how we ensure this modification won't generate a new notification
					mNotificationToIgnore = pimp;

					// Save.
					dbag.declareDBagSaved();
				}
				break;
			default:
				throw new AssertionError();
			}
			skipSeparator(reader, '\n');
		} finally {
			mNotificationToIgnore = null;
		}

	}

	/**
	 * Reads "E<op>:model:table:id\n", where K and S records add ":newId" before the newline: L
	 * starts a load, C turns a ghost into a created entity, S marks a saved entity loaded, K drops
	 * a deleted entity, D deletes and U unloads.
	 */
	private void handleEntitySyncData(DBag dbag, Lexer lexer, AbstractReader reader) throws Exception {
		Entity entity;
		try {

			final int operation = reader.getCurrentChar();
			reader.consumeCurrentChar();

			skipSeparator(reader, ':');

			{
				final String modelName = lexer.tryGetCSymbol();
				ZDek.CHECK(modelName != null);

				skipSeparator(reader, ':');
				final String tableName = lexer.tryGetCSymbol();
				ZDek.CHECK(tableName != null);

				skipSeparator(reader, ':');

				ZDek.CHECK(lexer.tryGetCInteger() != null);
				final long id = lexer.getTokenIntegerValue();

				final Model.Table table = Model.getModel(modelName).getTable(tableName);

				switch (operation) {
				case 'L':
					entity = dbag.startLoad(id, table, new Reference<>());
					break;
				case 'C':
					//Set this entity from ghost to created
					entity = dbag.getEntityEvenIfGhost(table, id);
					assert entity.getState() == State.GHOST;
					entity.setState(State.CREATED);
					break;
				case 'K':
				case 'S':
					skipSeparator(reader, ':');
					ZDek.CHECK(lexer.tryGetCInteger() != null);
					final long newId = lexer.getTokenIntegerValue();

					if (operation != 'K') {
						final Entity old = dbag.getEntityEvenIfGhost(table, id);

						// A newId of 0 keeps the current id; for "ES:M:T:-5:42\n" the entity with
						// id -5 is renamed to 42.
						if (newId != 0) {
							//Change id if applicable
							dbag.changeEntityId(old, newId);
						}

						//We need to set this entity to loaded again, but first set the attributes to loaded
						for (int i = old.getTable().getColumnCount() - 1; i >= 0; --i) {
							if (old.attributeIsSet(i)) {
								old.setAttributeState(i, State.LOADED);
							}
						}
						old.setState(State.LOADED);
						entity = old;
					} else {
						// K confirms a deletion: the entry keyed by table and id leaves
						// mDeletedEntitiesTbl, and no entity becomes current.
						final Entity deleted = dbag.mDeletedEntitiesTbl.get(new EntityKey(table, id));
						assert deleted != null;
						if (deleted != null) {
							dbag.mDeletedEntitiesTbl.remove(new EntityKey(table, id));
						}
						entity = null;
					}
					break;
				case 'D':
					entity = dbag.tryGetEntity(table, id);
					assert entity != null;
					if (entity != null) {
						//Generate pimp
						final DBagNotification pimp = new DBagNotification(mDbag, entity,
								Event.ENTITY_POST_DELETE);

						// This is how we ensure this modification won't generate a new notification
						mNotificationToIgnore = pimp;

						entity.delete(false);
					}
					break;
				case 'U':
					entity = dbag.tryGetEntity(table, id);
					if (entity != null) {
						//Generate pimp
						final DBagNotification pimp = new DBagNotification(mDbag, entity,
								Event.ENTITY_POST_UNLOAD);

						// This is how we ensure this modification won't generate a new notification
						mNotificationToIgnore = pimp;

						dbag.unloadEntity(entity, true);
					}
					break;
				//Unknown operation
				default:
					throw new AssertionError();
				}
			}
			// Whatever this record produced, including null, becomes the target of later "_"
			// attribute records and of 'l'.
			mCurrentEntity = entity;
			skipSeparator(reader, '\n');
		} finally {
			mNotificationToIgnore = null;
		}
	}

	/**
	 * Any other character is reported through ZDek.CHECK before anything is consumed.
	 */
	private final void skipSeparator(AbstractReader reader, char separator) throws IOException {
		// Check the separator, then skip it.
		ZDek.CHECK(reader.getCurrentChar() == separator);
		reader.consumeCurrentChar();
	}
}
