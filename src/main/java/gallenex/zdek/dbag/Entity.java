/*
 * Holds one record of a DBag in memory: its table, an entity lifecycle state, an array of column
 * values followed by backlink list heads, and a packed two-bit state per column. Setters convert
 * raw values to the column's type, apply the DBag's load-conflict policy, update attribute and
 * entity states and fire pre and post notifications through the owning DBag. Link setters also
 * keep a doubly linked list of LinkElements on the target entity, so every target can enumerate
 * the entities that reference it. Most operations come in pairs: a NoLock variant that expects the
 * caller to hold the DBag lock, and a wrapper that takes the read or write lock around it. Inner
 * Attribute, Link and Facade classes give typed, index-bound views over the same entity, while
 * deletion, copying and version lookup walk links and backlinks recursively.
 */
package gallenex.zdek.dbag;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import gallenex.zdek.ZDate;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZException;
import gallenex.zdek.ZLocker;
import gallenex.zdek.ZMoney;
import gallenex.zdek.dbag.DBag.DBagNotification;
import gallenex.zdek.dbag.DBag.DBagNotificationHandler;
import gallenex.zdek.dbag.DBag.Event;
import gallenex.zdek.dbag.DBag.EventGroup;
import gallenex.zdek.dbag.DBag.NotificationRegistration;
import gallenex.zdek.throwables.ZInvalidTextFormatException;
import gallenex.zdek.util.HasId;
import gallenex.zdek.util.StringTools;
import gallenex.zdek.util.TextFormat;
import gallenex.zdek.util.ZPair;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.ValueType;

/**
 * 
 * 
 * This Class is responsible for storing the Information for a Single Entity of
 * the Store.
 * 
 * 
 * 
 * 
 * Handling of Concurrent Access:
 * 
 * Access to this class es performed via the Lock of the relevant DBAG
 * (@ref DBag.mLock).
 * 
 *
 */
public class Entity implements HasId {
	/**
	 * Builds a TextFormat that writes an enum as the decimal string of its integer code and reads
	 * it back through the given mapping; for example, a constant mapped to 4 formats as "4" and
	 * "4" parses back to that constant.
	 */
	public static <E extends Enum<E>> TextFormat<E> getTextEncodingFormat(final EnumToInt<E> enumToInt, final EnumFromInt<E> enumFromInt) {
	    return new TextFormat<E>(){

			@Override
			public String format(E t) {
				return ""+enumToInt.get(t);
			}

			@Override
			public E tryParse(String s) {
				// tryParse wraps parse and turns malformed text into null instead of an exception,
				// so callers cannot tell bad input from a mapping that returns null.
				try{
					return parse (s);
				}
				catch (ZInvalidTextFormatException e) 
				{
					return null;
				}
			}

			@SuppressWarnings ("boxing")
			@Override
			public E parse(String s) throws ZInvalidTextFormatException {
				try{
					// Integer.parseInt rejects non-numeric or out-of-range text; what enumFromInt
					// returns for an unknown code is left to the supplied mapping.
					return enumFromInt.get(Integer.parseInt(s));
				}
				catch (NumberFormatException e) {
					// The NumberFormatException is rethrown as the library's checked text-format
					// exception, keeping only its message.
					throw new ZInvalidTextFormatException(e.getMessage());
				}
			}

			
			
	    };
    }
    
    /**
     * Treats both a missing facade and a facade that wraps no entity as void.
     */
    public static boolean isVoid(Facade v) {
    	return ((v == null) || v.isNull());
    }

    /**
     * 
     * This enumeration type describes the state of an object or an object
     * attribute.
     * 
     * 
     *
     */
    public enum State {

	/**
	 * 
	 * Indicates that an object is either unknwon or that the specified
	 * attribute is unknown in the current context.
	 * 
	 * 
	 *
	 */
	GHOST,

	/**
	 * 
	 * Inidicates, that an object or an attribute is defined by the original
	 * content of an underlying data store.
	 * 
	 * 
	 *
	 */
	LOADED,

	/**
	 * 
	 * Indicates, that an object or an attribute has been modified over its
	 * original value. If this state is set for an attribute, then the
	 * enclosing object also gets the state @ref MODIFIED.
	 * 
	 * 
	 *
	 */
	MODIFIED,

	/**
	 * 
	 * Indicates that an object has been created in the current context.
	 * 
	 * 
	 *
	 */
	CREATED,

	/**
	 * 
	 * Indicates that an object has been scheduled for deletion in the
	 * underlying data store.
	 * 
	 * 
	 *
	 */
	DELETED;

    }

    /**
     * Table schema of this entity; its column count marks where column values end and backlink
     * list heads begin in mAttributeValues.
     */
    Table mTable;

    /**
     * 
     * {@link DBag} this Entity belongs to.
     * 
     */
    DBag mDBag;

    /**
     * 
     * {@link State} of this Entiy.
     * 
     */
    State mState;

    /**
     * 
     * Stores the Values of the attributes of this Entity.
     * 
     * Columns contain {@link Long}, {@link Double}, {@link Boolean},
     * {@link ZMoney}, {@link ZDate}, {@link String} or {@link LinkElement}
     * Objects.
     * 
     * Backlinks contain {@link LinkElement} Objects.
     * 
     */
    Object[] mAttributeValues;

    /**
     * Packed attribute states: two bits per column and sixteen columns per int. The loaded bit is
     * 1, the modified bit is 2, and a field with both bits clear means the attribute is unset.
     */
    int[] mAttributeStates;

    /**
     * Per-attribute handler lists, indexed like mAttributeValues; a slot stays null until the
     * first registration for that index.
     */
    LinkedList<NotificationRegistration> mRegisteredAttributeNotifications[];

    /**
     * 
     * List of {@link NotificationRegistration} entries. This list may contain
     * {@link NotificationRegistration} entries of {@link Event} types:
     * 
     * {@link Event#ATTRIBUTE_PRE_MODIFY}
     * 
     * {@link Event#ATTRIBUTE_POST_MODIFY}
     * 
     * {@link Event#ATTRIBUTE_PRE_OVERRIDE}
     * 
     * {@link Event#ATTRIBUTE_POST_OVERRIDE}
     * 
     * {@link Event#ENTITY_PRE_DELETE}
     * 
     * {@link Event#ENTITY_POST_DELETE} .
     * 
     */
    LinkedList<NotificationRegistration> mObjectNotificationList;

    /**
     * Java cannot create a generic array directly, so a raw LinkedList array is allocated and
     * cast; every slot starts null.
     */
    private static final LinkedList<NotificationRegistration>[] createNotificationRegistrationArray(final int size) {
	@SuppressWarnings ("unchecked")
	LinkedList<NotificationRegistration>[] ret=(LinkedList<NotificationRegistration>[])new LinkedList[size];
	return ret;
    }

    /**
     * Number of LinkElements currently in this entity's backlink lists; setLinkNoLock increments
     * it when a link to this entity is made and decrements it when such a link is moved away.
     */
    int mBackLinkCount;

    /**
     * 
     * Creates a new Entity.
     * 
     * 
     * @param id
     *            If the value of the ID-Attribute is zero, a new ID is
     *            generated for the Entity.
     * 
     * @param state
     *            A value of CREATED indicates, that a new Entity has been
     *            created in the context. A value of LOADED indicates,
     *            that the Entity does already exist in the underlying data
     *            store.
     * 
     * @throws Exception
     */
    static Entity createEntityNoLock(final DBag dbag, final Table table, final long id, final State state) throws Exception {

	// Expects the caller to hold the DBag write lock already, because the constructor registers
	// the entity in the DBag and may move its ID counter.
	return new Entity(dbag, table, id, state);
    }

    static Entity createEntity(final DBag dbag, final Table table, final long id, final State state) throws Exception {
	// Takes the write lock because construction changes shared DBag state: the ID counter, the
	// entity map and the modified-from-database flag.
	try (ZLocker lock = new ZLocker(dbag.mLock.writeLock());) {
	    return new Entity(dbag, table, id, state);
	}

    }

    Entity(final DBag dbag, final Table table, final long id, final State state) throws Exception {
	this.mTable = table;
	this.mState = state;
	this.mDBag = dbag;
	this.mBackLinkCount = 0;

	// The values array holds every column followed by one slot per backlink column, while the
	// states array covers only columns, because backlinks carry no state.
	final int attributeCount = table.getColumnCount() + table.getBackLinkColumnCount();
	final int attributeStatesSize = getAttributeStatesSize();
	this.mAttributeValues = new Object[attributeCount];
	this.mAttributeStates = new int[attributeStatesSize];
	this.mRegisteredAttributeNotifications = createNotificationRegistrationArray(attributeCount);
	// Starts with every attribute unset, so the primary key assignment below is a transition from
	// GHOST and fires no notification.
	this.initializeAttributes();

	/*
	 * A zero ID is generated; a negative ID keeps the next generated ID
	 * below it.
	 */
	long setId = id;
	// A generated ID is taken from the DBag counter, which then moves down by the number of
	// synchronizers; with the counter at -10 and 3 synchronizers the entity gets -10 and the
	// counter becomes -13.
	if (setId == 0) {
	    setId = dbag.mEntityCreationNextId;
	    dbag.mEntityCreationNextId -= dbag.mNumberOfSynchronizers;
	    assert (mState == State.CREATED || mState == State.GHOST);
	} else if (setId < 0) {
	    // A given negative ID pushes the counter below it, so later generated IDs stay under it.
	    // Worked case: ID -7, 3 synchronizers, synchronization id 1; -7/3 truncates to -2, minus 1
	    // is -3, times 3 is -9, minus 1 is -10, and the counter moves to -10 only if it is
	    // currently higher.
	    long nextId = setId / dbag.mNumberOfSynchronizers - 1;
	    nextId *= dbag.mNumberOfSynchronizers;
	    nextId -= dbag.mSynchronizationId;
	    if (nextId < dbag.mEntityCreationNextId) {
		dbag.mEntityCreationNextId = nextId;
	    }
	}
	// The primary key is written as LOADED before anything else, because getId, equals and
	// hashCode all read it; a link-typed key stores a LinkElement to the referenced entity instead
	// of a Long.
	final Column pkColumn = table.getPKColumn();
	if (pkColumn.getValueType() == ValueType.LINK) {
	    setLinkNoLock(pkColumn.getIndex(), setId, State.LOADED);
	} else {
	    setLongAttributeNoLock(pkColumn.getIndex(), setId, State.LOADED);
	}

	final Entity entity;
	// A lookup that throws, or that finds an existing entity with the same table and ID, becomes
	// an AssertionError: the ID must be unused in this DBag.
	try {
	    entity = dbag.tryGetEntityNoLock(table, setId, true, false);
	} catch (final Exception e) {
	    throw new AssertionError();
	}
	if (entity != null) {
	    throw new AssertionError();
	}
	// A DELETED entity is built but not placed in the DBag's entity map.
	if (mState != State.DELETED) {
	    dbag.putEntityNoLock(this);
	}
	// Only CREATED, MODIFIED or DELETED entities of database tables mark the DBag as differing
	// from the database.
	if ((mState != State.GHOST) && (mState != State.LOADED) && table.isDatabaseTable()) {
	    dbag.mIsModifiedFromDatabase = true;
	}
	// The creation notification fires last, when the entity already has its ID and is registered,
	// so handlers can look it up.
	if (mState == State.CREATED) {
	    dbag.triggerNotification(Event.ENTITY_POST_CREATE, this);
	}

    }

    /**
     * Clears values including backlink heads, all state bits and all handler lists.
     */
    void initializeAttributes() {
	Arrays.fill(mAttributeValues, null);
	Arrays.fill(mAttributeStates, 0);
	Arrays.fill(mRegisteredAttributeNotifications, null);
    }

    /**
     * Unlike initializeAttributes, only the column range of values is cleared, so backlink lists
     * that other entities built on this one stay attached.
     */
    void initializeAttributesForGhost() {
	Arrays.fill(mAttributeValues, 0, mTable.getColumnCount(), null);
	Arrays.fill(mAttributeStates, 0);
	Arrays.fill(mRegisteredAttributeNotifications, null);
    }

    /**
     * An entity that is already a ghost is left unchanged; otherwise the key value must be
     * non-null, as it is the only attribute restored.
     */
    void transformInGhostNoLock(final Object pkValue) throws Exception {
	if (mState == State.GHOST) {
	    return;
	}
	final int pkAttributeIndex = getTable().getPKColumn().getIndex();
	ZDek.CHECK (pkValue != null);
	initializeAttributesForGhost();
	// The key is restored as LOADED after all states were cleared; since the old state is GHOST,
	// no modify or override notification fires.
	setAttributeValue(pkAttributeIndex, pkValue, State.LOADED);

	mState = State.GHOST;
    }

    void transformInGhost(final Object value) throws Exception {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    transformInGhostNoLock(value);
	}
    }

    /**
     * Bit values for one attribute's two-bit field; ST_ATTR_SET_BITS (3) masks the whole field.
     */
    public static final int ST_ATTR_LOADED_BIT = 1;
    public static final int ST_ATTR_MODIFIED_BIT = 2;
    public static final int ST_ATTR_SET_BITS = ST_ATTR_LOADED_BIT + ST_ATTR_MODIFIED_BIT;

    public final int getAttributeCount() {
	return mTable.getColumnCount();
    }

    public final int getAttributeStatesSize() {
	// Rounds up to whole ints of sixteen attributes each: 17 columns need 2 ints, 16 need 1, and 0
	// need none.
	return (getAttributeCount() + 15) / 16;
    }

    /**
     * True when any bit of the given mask is set, so passing ST_ATTR_SET_BITS matches loaded or
     * modified attributes.
     */
    boolean attributeIsInStatesNoLock(final int index, final int state) {
	return (getAttributeStateBits(mAttributeStates, index) & state) != 0;
    }

    boolean attributeIsInStates(final int index, final int states) {
	try (ZLocker lock = new ZLocker(mDBag.getLockForRead());) {
	    return attributeIsInStatesNoLock(index, states);
	}
    }

    /**
     * 
     * Read the state of an attribute.
     */
    public State getAttributeStateNoLock(final int index) {
	final int state = getAttributeStateBits(mAttributeStates, index);
	final State retState;
	// The loaded bit is tested first, so a field holding both bits (3) reads as LOADED; a field of
	// 0 reads as GHOST.
	if ((state & ST_ATTR_LOADED_BIT) != 0) {
	    retState = State.LOADED;
	} else if ((state & ST_ATTR_MODIFIED_BIT) != 0) {
	    retState = State.MODIFIED;
	} else {
	    retState = State.GHOST;
	}
	return retState;
    }

    public State getAttributeState(final int index) {
	try (ZLocker lock = new ZLocker(mDBag.getLockForRead());) {
	    return getAttributeStateNoLock(index);
	}
    }

    public State getAttributeStateNoLock(final Column column) {
	return getAttributeStateNoLock(column.getIndex());
    }

    public State getAttributeState(final Column column) {
	return getAttributeState(column.getIndex());
    }

    /**
     * Locates the two-bit field: index 17 lies in int 1 at bit offset 2, so its state is
     * (attrStates[1] >> 2) & 3.
     */
    static int getAttributeStateBits(final int[] attrStates, final int index) {
	final int arrayIndex = index / 16;
	final int bitOffset = (index % 16) * 2;
	return (attrStates[arrayIndex] >> bitOffset) & ST_ATTR_SET_BITS;
    }

    static void setAttributeStateBits(final int[] attrStates, final int index, final int state) {
	final int arrayIndex = index / 16;
	final int bitOffset = (index % 16) * 2;
	final int bits = state << bitOffset;
	// The old two bits are cleared before the new ones are ORed in, so a loaded bit never survives
	// next to a new modified bit; a state wider than two bits would spill into the next
	// attribute's field.
	attrStates[arrayIndex] &= (~(ST_ATTR_SET_BITS << bitOffset));
	attrStates[arrayIndex] |= bits;

    }

    private void propagateAttributeModification() {
	// Only GHOST and LOADED entities become MODIFIED; CREATED and DELETED keep their state, so new
	// or doomed entities are not reclassified.
	switch (mState) {
	case GHOST:
	case LOADED:
	    mState = State.MODIFIED;
	    break;
	case MODIFIED:
	case CREATED:
	case DELETED:
	    break;
	default:
	    throw new AssertionError();
	}

	// Any modification of a database-table entity flags the DBag as differing from the database,
	// whatever the entity state was.
	if (getTable().isDatabaseTable()) {
	    mDBag.mIsModifiedFromDatabase = true;
	}
    }

    /**
     * Set the state information of an attribute without locking.
     * 
     * 
     * @return true If the state was changed and listeners may be called
     *         afterwards
     */
    public boolean setAttributeStateNoLock(final int index, final State newState) {
	// Only LOADED and MODIFIED change the stored bits; any other State, GHOST included, leaves
	// them untouched and returns false, so an attribute cannot be reset to unset through this
	// method.
	boolean ret = false;
	if (newState == State.LOADED) {
	    ret = true;
	    setAttributeStateBits(mAttributeStates, index, ST_ATTR_LOADED_BIT);
	} else if (newState == State.MODIFIED) {
	    /* Either newly set or set to modified */
	    ret = true;
	    // Writing MODIFIED replaces the loaded bit rather than adding to it, so later queries
	    // report MODIFIED.
	    setAttributeStateBits(mAttributeStates, index, ST_ATTR_MODIFIED_BIT);
	    /*
	     * Mark the entity as modified if the attribute has been changed
	     */
	    propagateAttributeModification();
	}

	return ret;
    }

    public boolean setAttributeState(final int index, final State state) {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    return setAttributeStateNoLock(index, state);
	}
    }

    /**
     * Compares against the decoded state, which is only LOADED, MODIFIED or GHOST, so asking for
     * CREATED or DELETED is always false.
     */
    public boolean attributeIsInState(final int index, final State state) {
	return getAttributeState(index) == state;
    }

    public boolean attributeIsInState(final Column column, final State state) {
	return getAttributeState(column) == state;
    }

    /**
     * 
     * Returns whether the specified attribute has been loaded from the
     * underlying data store.
     * 
     * 
     * 
     */
    public boolean attributeIsLoadedNoLock(final int index) {
	return attributeIsInStatesNoLock(index, ST_ATTR_LOADED_BIT);
    }

    public boolean attributeIsLoaded(final int index) {
	return attributeIsInStates(index, ST_ATTR_LOADED_BIT);
    }

    public boolean attributeIsLoadedNoLock(final Column column) {
	return attributeIsInStatesNoLock(column.getIndex(), ST_ATTR_LOADED_BIT);
    }

    public boolean attributeIsLoaded(final Column column) {
	return attributeIsInStates(column.getIndex(), ST_ATTR_LOADED_BIT);
    }

    public boolean attributeIsModifiedNoLock(final int index) {
	return attributeIsInStatesNoLock(index, ST_ATTR_MODIFIED_BIT);
    }

    public boolean attributeIsModified(final int index) {
	return attributeIsInStates(index, ST_ATTR_MODIFIED_BIT);
    }

    public boolean attributeIsModifiedNoLock(final Column column) {
	return attributeIsInStatesNoLock(column.getIndex(), ST_ATTR_MODIFIED_BIT);
    }

    public boolean attributeIsModified(final Column column) {
	return attributeIsInStates(column.getIndex(), ST_ATTR_MODIFIED_BIT);
    }

    /**
     * 
     * Returns whether the specified attribute is either loaded or modified.
     * 
     * 
     * 
     */
    public boolean attributeIsSetNoLock(final int index) {
	return attributeIsInStatesNoLock(index, ST_ATTR_SET_BITS);
    }

    public boolean attributeIsSet(final int index) {
	return attributeIsInStates(index, ST_ATTR_SET_BITS);
    }

    public boolean attributeIsSetNoLock(final Column column) {
	return attributeIsInStatesNoLock(column.getIndex(), ST_ATTR_SET_BITS);
    }

    public boolean attributeIsSet(final Column column) {
	return attributeIsInStates(column.getIndex(), ST_ATTR_SET_BITS);
    }

    public ValueType getAttributeType(final int index) {
	return getTable().getColumn(index).getValueType();
    }

    public void setAttributeValueNoLock(final int index, Object value, final State newState) throws Exception {

	final Column column = getTable().getColumn(index);
	// Raw values are first normalised to the column type: a Long for a boolean column becomes
	// Boolean with nonzero as true, a Long for a money column becomes ZMoney, and a comparable
	// date string becomes ZDate; other types are stored as given.
	switch (column.getValueType()) {
	case BOOL:
	    if (value instanceof Long) {
		value = (((Long) value).longValue() != 0);
	    }
	    break;
	// Link columns never store the given object: every form is handed to setLinkNoLock, which
	// stores a LinkElement. An entity or LinkElement from the same DBag is linked directly, one
	// from another DBag is resolved by ID in this DBag, and a Long 0 or a null entity clears the
	// link.
	case LINK:
	    if (value instanceof Long) {
		setLinkNoLock(index, ((Long) value).longValue(), newState);
	    } else if (value instanceof LinkElement) {
		final Entity entity = ((LinkElement) value).mTargetEntity;
		if (entity.mDBag == mDBag) {
		    setLinkNoLock(index, ((LinkElement) value).mTargetEntity, newState);
		} else {
		    setLinkNoLock(index, entity.getId(), newState);
		}
	    } else {
		final Entity entity = (Entity) value;
		if (entity == null || entity.mDBag == mDBag) {
		    setLinkNoLock(index, (Entity) value, newState);
		} else {
		    setLinkNoLock(index, entity.getId(), newState);
		}
	    }
	    return;
	case MONEY:
	    if (value instanceof Long) {
		value = new ZMoney(((Long) value).longValue());
	    }
	    break;
	case DATE:
	case DATE_TIME:
	    if (value instanceof String) {
		try {
		    value = ZDate.fromComparableString((String) value);
		} catch (final Exception e) {
		    // A date string that cannot be parsed becomes an AssertionError carrying the string
		    // and the cause's message.
		    throw new AssertionError("Cannot convert String to date:" + (String) value + " : " + e.getMessage());
		}
	    }
	    break;
	default:
	    break;
	}

	final State oldState = getAttributeStateNoLock(index);
	boolean setIt = true;
	// A database load (LOADED) over a locally MODIFIED attribute is a conflict: the DBag's policy
	// either throws LoadConflictException, keeps the local value (TAKE_DBAG), or lets the loaded
	// value overwrite it.
	if (oldState == State.MODIFIED && newState == State.LOADED) {
	    // Attribute modification from database
	    switch (mDBag.mDBConflictAction) {
	    case RAISE_EXCEPTION:
		throw new DBag.LoadConflictException();
	    case TAKE_DBAG:
		setIt = false;
		break;
	    default:
		break;
	    }
	}
	if (setIt) {
	    // The pre-notification carries the new value and the post-notification the old one, so
	    // handlers see both sides; the state bits change between them, so post handlers already
	    // see the new state.
	    triggerAttributeChange(index, oldState, newState, value, false);
	    final Object oldValue = mAttributeValues[index];
	    mAttributeValues[index] = value;
	    setAttributeStateNoLock(index, newState);
	    triggerAttributeChange(index, oldState, newState, oldValue, true);
	}
    }

    public void setAttributeValue(final int index, final Object value, final State newState) throws Exception {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    setAttributeValueNoLock(index, value, newState);
	}
    }

    /**
     * Only an assertion guards against reading an unset attribute; use tryGetAttributeValueNoLock
     * when the attribute may be unset.
     */
    public Object getAttributeValueNoLock(final int index) {
	assert (attributeIsSetNoLock(index));
	return mAttributeValues[index];
    }

    public Object getAttributeValue(final int index) {
	try (ZLocker lock = new ZLocker(mDBag.getLockForRead());) {
	    return getAttributeValueNoLock(index);
	}
    }

    /**
     * Returns null both for unset attributes and for attributes set to null, so the result alone
     * cannot tell them apart.
     */
    public Object tryGetAttributeValueNoLock(final int index) {
	if (attributeIsInStatesNoLock(index, ST_ATTR_SET_BITS)) {
	    return mAttributeValues[index];
	} else {
	    return null;
	}
    }

    public Object tryGetAttributeValue(final int index) {
	try (ZLocker lock = new ZLocker(mDBag.getLockForRead());) {
	    return tryGetAttributeValueNoLock(index);
	}
    }

    public void setLongAttributeNoLock(final int index, final long value, final State newState) throws Exception {
	setAttributeValueNoLock(index, Long.valueOf(value), newState);
    }

    public void setLongAttribute(final int index, final long value, final State newState) throws Exception {
	setAttributeValue(index, Long.valueOf(value), newState);
    }

    public void setLongAttribute(final int index, final long value) throws Exception {
	setAttributeValue(index, Long.valueOf(value), State.MODIFIED);
    }

    /**
     * Typed getters cast the stored object, so a value of another type throws ClassCastException
     * and a null value throws NullPointerException on unboxing.
     */
    public long getLongAttribute(final int index) {
	return ((Long) getAttributeValue(index)).longValue();
    }

    public void setDoubleAttribute(final int index, final double value, final State newState) throws Exception {
	setAttributeValue(index, Double.valueOf(value), newState);
    }

    public void setDoubleAttribute(final int index, final double value) throws Exception {
	setAttributeValue(index, Double.valueOf(value), State.MODIFIED);
    }

    public double getDoubleAttribute(final int index) {
	return ((Double) getAttributeValue(index)).doubleValue();
    }

    public void setMoneyAttribute(final int index, final ZMoney value) throws Exception {
	setAttributeValue(index, value, State.MODIFIED);
    }

    public void setMoneyAttribute(final int index, final ZMoney value, final State newState) throws Exception {
	setAttributeValue(index, value, newState);
    }

    public ZMoney getMoneyAttribute(final int index) {
	return (ZMoney) getAttributeValue(index);
    }

    /**
     * Relies on autoboxing, so a Boolean is stored just as in the two-argument overload.
     */
    public void setBoolAttribute(final int index, final boolean value, final State newState) throws Exception {
	setAttributeValue(index, value, newState);
    }

    public void setBoolAttribute(final int index, final boolean value) throws Exception {
	setAttributeValue(index, Boolean.valueOf(value), State.MODIFIED);
    }

    public boolean getBoolAttribute(final int index) {
	return ((Boolean) getAttributeValue(index)).booleanValue();
    }

    public void setDateAttribute(final int index, final ZDate value, final State newState) throws Exception {
	setAttributeValue(index, value, newState);
    }

    public void setDateAttribute(final int index, final ZDate value) throws Exception {
	setAttributeValue(index, value, State.MODIFIED);
    }

    public ZDate getDateAttribute(final int index) {
	return (ZDate) getAttributeValue(index);
    }

    public void setDateTimeAttribute(final int index, final ZDate value, final State newState) throws Exception {
	setAttributeValue(index, value, newState);
    }

    public void setDateTimeAttribute(final int index, final ZDate value) throws Exception {
	setAttributeValue(index, value, State.MODIFIED);
    }

    public ZDate getDateTimeAttribute(final int index) {
	return (ZDate) getAttributeValue(index);
    }

    public void setStringAttribute(final int index, final String value, final State newState) throws Exception {
	setAttributeValue(index, value, newState);
    }

    public void setStringAttribute(final int index, final String value) throws Exception {
	setAttributeValue(index, value, State.MODIFIED);
    }

    public String getStringAttribute(final int index) {
	return (String) getAttributeValue(index);
    }

    @Override
    public String toString(){
    	// The ID goes through getId, so a link-typed key prints the referenced entity's ID.
    	return getTable().getName()+":"+Long.toString(getId());
    }
    
    /**
     * ID 0 means no link; any other ID is looked up by the DBag in the column's target table and
     * may come back as an unloaded ghost.
     */
    private Entity getTargetEntity(final int index, final long target) throws Exception {
	final Entity targetEntity;
	if (target == 0) {
	    targetEntity = null;
	} else {
	    final Column column = getTable().getColumn(index);
	    final Table refTable = column.getLinkTargetTable();

	    targetEntity = mDBag.getEntityEvenIfGhost(refTable, target);

	}
	return targetEntity;
    }

    public void setLinkNoLock(final int index, final long target, final State newState) throws Exception {
	setLinkNoLock(index, getTargetEntity(index, target), newState);
    }

    /**
     * The target is resolved before the write lock is taken; the locked setLink then links this
     * entity to it.
     */
    public void setLink(final int index, final long target, final State newState) throws Exception {
	final Entity targetEntity = getTargetEntity(index, target);
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    setLink(index, targetEntity, newState);
	}
    }

    public void setLinkNoLock(final int index, final long target) throws Exception {
	setLinkNoLock(index, target, State.MODIFIED);
    }

    public void setLink(final int index, final long target) throws Exception {
	setLink(index, target, State.MODIFIED);
    }

    /**
     * An empty link reads as 0, the same ID that clears a link when passed to setLinkNoLock;
     * dereferencing may load a ghost target first.
     */
    public long getLinkNoLock(final int index) throws Exception {
	final Entity ent = derefLinkNoLock(index);
	if (ent == null) {
	    return 0;
	}
	return ent.getId();
    }

    public long getLink(final int index) throws Exception {
	final Entity ent = derefLink(index);
	if (ent == null) {
	    return 0;
	}
	return ent.getId();
    }

    void triggerAttributeChange(final int attribute, final State oldState, final State newState, final Object value, final boolean post)
	    throws Exception {
	final DBagNotification notification = new DBagNotification(mDBag);

	// Notifications go out only when the attribute becomes MODIFIED (modify events) or when a
	// MODIFIED attribute is overwritten with another state (override events); loads over unset or
	// loaded attributes fire nothing. Pre events report the new state, post events the old one.
	if (newState == State.MODIFIED) {
	    notification.mEvent = (post ? Event.ATTRIBUTE_POST_MODIFY : Event.ATTRIBUTE_PRE_MODIFY);
	    notification.mEntity = this;
	    notification.mAttributeIndex = attribute;
	    notification.mValue = value;
	    notification.mState = (post ? oldState : newState);
	    mDBag.triggerNotification(notification);
	} else if (oldState == State.MODIFIED) {
	    notification.mEvent = (post ? Event.ATTRIBUTE_POST_OVERRIDE : Event.ATTRIBUTE_PRE_OVERRIDE);
	    notification.mEntity = this;
	    notification.mAttributeIndex = attribute;
	    notification.mValue = value;
	    notification.mState = (post ? oldState : newState);
	    mDBag.triggerNotification(notification);
	}
    }

    public void setLinkNoLock(final int index, final Entity targetEntity, final State newState) throws Exception {

	final Table thisTable = getTable();

	final State oldState = getAttributeStateNoLock(index);
	boolean setIt = true;
	// Same load-conflict policy as setAttributeValueNoLock, applied before the link is touched.
	if (oldState == State.MODIFIED && newState == State.LOADED) {
	    // Attribute modification from database
	    switch (mDBag.mDBConflictAction) {
	    case RAISE_EXCEPTION:
		throw new DBag.LoadConflictException();
	    case TAKE_DBAG:
		setIt = false;
		break;
	    default:
		break;
	    }
	}

	if (!setIt) {
	    return;
	}

	final Column column = thisTable.getColumn(index);
	final Table otherTable = column.getLinkTargetTable();

	// Position of this column's backlink list head in the target's values array: past the target
	// table's columns, at the backlink index recorded for this column.
	final int backLinkIndex = column.getBackLinkIndex() + otherTable.getColumnCount();

	LinkElement thisReferenceParticipant;

	/* Disconnect old link */
	final LinkElement oldLinkElement = (LinkElement) mAttributeValues[index];

	// The existing LinkElement is unlinked from its old target and then reused for the new one, so
	// each link attribute holds at most one element.
	thisReferenceParticipant = oldLinkElement;
	final Entity oldReferencedEntity = (oldLinkElement == null ? null : oldLinkElement.mTargetEntity);

	triggerAttributeChange(index, oldState, newState, targetEntity, false);

	if (oldLinkElement != null) {
	    /* Dereference the link element from it's last target */

	    final LinkElement previousLinkElement = oldLinkElement.mPreviousLink;
	    final LinkElement nextLinkElement = oldLinkElement.mNextLink;

	    if (previousLinkElement == null) {
		// If the element was the head of the old target's backlink list, the head moves to its
		// successor; otherwise its predecessor is joined to its successor.
		oldReferencedEntity.mAttributeValues[backLinkIndex] = nextLinkElement;
	    } else {
		previousLinkElement.mNextLink = nextLinkElement;
	    }
	    if (nextLinkElement != null) {
		nextLinkElement.mPreviousLink = previousLinkElement;
	    }
	    oldReferencedEntity.mBackLinkCount--;

	} else if (targetEntity != null) {
	    /* Create new thisLinkElement */
	    thisReferenceParticipant = new LinkElement();

	}

	// A null target stores no element and the unlinked element, if any, is dropped.
	if (targetEntity == null) {
	    /* A void link */
	    mAttributeValues[index] = null;
	    setAttributeStateNoLock(index, newState);
	} else {
	    // A target whose values array is too short for its backlink slots gets a full-size copy,
	    // with the added slots null.
	    if (backLinkIndex >= targetEntity.mAttributeValues.length) {
		/* Link back link array allocation */

		final Object[] source = targetEntity.mAttributeValues;
		final Object[] target = new Object[otherTable.getColumnCount() + otherTable.getBackLinkColumnCount()];
		System.arraycopy(source, 0, target, 0, source.length);
		/* Other entity growing */
		targetEntity.mAttributeValues = target;
	    }

	    /* Insert into link table of referenced entity */
	    thisReferenceParticipant.mNextLink = (LinkElement) targetEntity.mAttributeValues[backLinkIndex];

	    // The element is pushed at the front of the target's backlink list, so iteration visits
	    // the newest referrer first: if A and then B link to T, T's list is B, A.
	    thisReferenceParticipant.mPreviousLink = null;
	    if (thisReferenceParticipant.mNextLink != null) {
		thisReferenceParticipant.mNextLink.mPreviousLink = thisReferenceParticipant;
	    }

	    targetEntity.mAttributeValues[backLinkIndex] = thisReferenceParticipant;
	    /* Set the pointers to the target and source objects */
	    thisReferenceParticipant.mSourceEntity = this;
	    thisReferenceParticipant.mTargetEntity = targetEntity;
	    targetEntity.mBackLinkCount++;

	    mAttributeValues[index] = thisReferenceParticipant;
	    setAttributeStateNoLock(index, newState);
	}

	// The post-notification reports the previously referenced entity, or null if the link was
	// empty.
	triggerAttributeChange(index, oldState, newState, oldReferencedEntity, true);
    }

    public void setLink(final int index, final Entity entity, final State newState) throws Exception {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    setLinkNoLock(index, entity, newState);
	}
    }

    public void setLinkNoLock(final int index, final Entity entity) throws Exception {
	setLinkNoLock(index, entity, State.MODIFIED);
    }

    public void setLink(final int index, final Entity entity) throws Exception {
	setLink(index, entity, State.MODIFIED);
    }

    /**
     * A ghost target is refreshed through the DBag before it is returned, so callers get a usable
     * entity; an empty link gives null.
     */
    public Entity derefLinkNoLock(final int index) throws Exception {
	assert (attributeIsSetNoLock(index));
	final LinkElement ne = (LinkElement) mAttributeValues[index];
	Entity ret;
	if (ne != null) {
	    ret = ne.mTargetEntity;
	    mDBag.updateFromSourceIfGhost(ret);
	} else {
	    ret = null;
	}
	return ret;
    }

    public Entity derefLink(final int index) throws Exception {
	try (ZLocker lock = new ZLocker(mDBag.getLockForRead());) {
	    return derefLinkNoLock(index);
	}
    }

    /**
     * A null slot, or a slot past the end of the array, yields an empty list; otherwise the head
     * LinkElement itself serves as the iterable over referrers.
     */
    private Iterable<Entity> getBackLinkAuxNoLock(final int backlinkIndex) throws Exception {
	{
	    final int index = backlinkIndex + getTable().getColumnCount();
	    final LinkElement lnk;
	    if (index < mAttributeValues.length) {
		lnk = (LinkElement) mAttributeValues[index];
	    } else {
		lnk = null;
	    }
	    if (lnk == null) {
		return new LinkedList<Entity>();
	    }
	    return lnk;
	}

    }

    /**
     * The DBag may first load referrers of this backlink column from its source, so the list also
     * covers references not yet in memory.
     */
    public Iterable<Entity> getBackLinkNoLock(final int index) throws Exception {
	final Column column = getTable().getBackLinkColumn(index);
	mDBag.updateFromSource(this, column);
	return getBackLinkAuxNoLock(index);
    }

    /**
     * The source refresh happens before the read lock is taken, and the returned iterable walks
     * the live LinkElement chain rather than a copy.
     */
    public Iterable<Entity> getBackLink(final int backlinkIndex) throws Exception {
	final Column column = getTable().getBackLinkColumn(backlinkIndex);
	mDBag.updateFromSource(this, column);
	try (ZLocker lock = new ZLocker(mDBag.getLockForRead());) {
	    return getBackLinkAuxNoLock(backlinkIndex);
	}
    }

    /**
     * Returns the most recently linked referrer, since new links are pushed at the front, or null
     * when there are none.
     */
    public Entity getFirstBackLink(final int backlinkIndex) throws Exception {

	Iterator<Entity> it = getBackLink(backlinkIndex).iterator();
	return (it.hasNext()) ? it.next() : null;

    }

    /**
     * Deletion runs in this order: pre-delete notification, referrer check or cascade, cascade
     * into contained links, post-delete notification, then unloading and registration as deleted.
     */
    public void deleteNoLock(final boolean deleteContained) throws Exception {
	mDBag.triggerNotification(new DBagNotification(mDBag, this, Event.ENTITY_PRE_DELETE));
	/* Be sure, there are no references */

	final Table table = getTable();

	if (table.isDatabaseTable()) {
	    mDBag.mIsModifiedFromDatabase = true;
	}
	final int fromIndex = table.getColumnCount();
	for (int index = fromIndex; index < mAttributeValues.length; index++) {
	    // Each backlink slot is refreshed from the source before checking, so referrers not yet
	    // loaded are found too.
	    final Iterable<Entity> bl = getBackLinkNoLock((index - fromIndex));

	    for (final Entity obj : bl) {
		// With deleteContained every referrer is deleted recursively; without it, any referrer
		// that is not itself deleted makes the delete fail with an AssertionError.
		if (deleteContained) {
		    obj.deleteNoLock(true);
		} else {
		    if (obj.isDeleted()) {
			/* De just ignore we are both deleted */
			/* Nichts zu tun */
		    } else {
			throw new AssertionError("Cannot delete an entity if others are referencing it!");
		    }
		}
	    }
	}
	/* Delete contained elements */

	if (deleteContained) {
	    final int fromIndex2 = table.getColumnCount();
	    for (int index = 0; index < fromIndex2; index++) {
		final Column column = mTable.getColumn(index);
		// Only set link columns marked as pointing to contained entities are cascaded; empty links
		// are skipped.
		if (column.getValueType() == ValueType.LINK && column.isToContained() && attributeIsSetNoLock(index)) {
		    final Entity referencedEntity = derefLink(index);
		    if (referencedEntity != null) {
			referencedEntity.deleteNoLock(deleteContained);
		    }
		}
	    }

	}

	mDBag.triggerNotification(new DBagNotification(mDBag, this, Event.ENTITY_POST_DELETE));

	/* Register for delete */
	boolean removeFromDBag = true;
	// An entity created in this context is unloaded but not registered as deleted, since the
	// underlying store never held it.
	if (mState == State.CREATED) {
	    removeFromDBag = false;
	}
	/* Potentially unload */
	mDBag.unloadEntity(this, true);

	if (removeFromDBag) {
	    mDBag.registerDeletedEntity(this);
	}

    }

    public void delete(final boolean deleteContained) throws Exception {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    deleteNoLock(deleteContained);
	}
    }

    /**
     * Register for notification
     * 
     * 
     * @param handler
     *            The handler to be registered.
     * 
     */
    public void registerObjectNotificationHandler(final EventGroup events, final DBagNotificationHandler handler) {
	// Registrations are appended, so handlers stay in registration order; the list is created on
	// first use.
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    final NotificationRegistration registration = new NotificationRegistration();
	    registration.mHandler = handler;
	    registration.mEvents = events;
	    registration.mTable = getTable();

	    if (mObjectNotificationList == null) {
		mObjectNotificationList = new LinkedList<>();
	    }

	    mObjectNotificationList.addLast(registration);
	}
    }

    /**
     * Unregister for notification
     * 
     * 
     * @param handler
     *            The handler to be unregistered.
     * 
     */
    public void unregisterObjectNotificationHandler(final EventGroup events, final DBagNotificationHandler handler) {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    DBag.unregisterNotificationHandlerFromList(mObjectNotificationList, handler, events);
	}
    }

    /**
     * Register for notification
     * 
     * 
     * @param events
     *            An {@link EventGroup} of events, for which the handler is
     *            registered
     * @param handler
     *            The handler to be registered.
     * 
     */
    public void registerAttributeNotificationHandler(final EventGroup events, final int index, final DBagNotificationHandler handler) {
	// Each attribute registration records the table and column, and goes into the handler list for
	// that index.
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    final Table table = getTable();
	    final NotificationRegistration registration = new NotificationRegistration();
	    registration.mHandler = handler;
	    registration.mEvents = events;
	    registration.mTable = table;
	    registration.mColumn = table.getColumn(index);
	    LinkedList<NotificationRegistration> lst = mRegisteredAttributeNotifications[index];
	    if (lst == null) {
		lst = new LinkedList<>();
		mRegisteredAttributeNotifications[index] = lst;
	    }
	    lst.addLast(registration);
	}
    }

    /**
     * Unregister for notification
     * 
     * 
     * @param handler
     *            The handler to be unregistered.
     * 
     */
    public synchronized void unregisterAttributeNotificationHandler(final EventGroup events, final int index, final DBagNotificationHandler handler) {
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    DBag.unregisterNotificationHandlerFromList(mRegisteredAttributeNotifications[index], handler, events);
	}
    }

    /**
     * Unset source attributes and the primary key are skipped, so a copy never changes identity; a
     * null newState keeps the source attribute's own state.
     */
    void copyAttributeNoLock(final int index, final Entity source, final State newState) throws Exception {
	assert (mTable == source.mTable);
	if (!source.attributeIsSetNoLock(index)) {
	    return;
	}
	if (this.mTable.getColumn(index).isPK()) {
	    return;
	}
	final State state;
	if (newState == null) {
	    state = source.getAttributeStateNoLock(index);
	} else {
	    state = newState;
	}

	// Goes through setAttributeValueNoLock, so type conversion, the conflict policy and
	// notifications apply; a link value arrives as a LinkElement and is relinked to the same
	// target.
	this.setAttributeValueNoLock(index, source.getAttributeValueNoLock(index), state);

    }

    void copyAttribute(final int index, final Entity source, final State retState) throws Exception {
	// Lock order is this DBag's write lock first, then the source DBag's read lock.
	try (ZLocker lock1 = new ZLocker(mDBag.mLock.writeLock());) {
	    try (ZLocker lock = new ZLocker(source.mDBag.getLockForRead());) {
		copyAttributeNoLock(index, source, retState);
	    }
	}
    }

    public void copyNoLock(final Entity source) throws Exception {
	copyNoLock(source, null);
    }

    public void copy(final Entity source) throws Exception {
	copy(source, null);
    }

    public void copyNoLock(final Entity source, final State state) throws Exception {
	assert (mTable == source.mTable);
	// Only columns are copied; backlink lists belong to the entities that own the links.
	for (int index = 0; index < mTable.getColumnCount(); index++) {
	    copyAttributeNoLock(index, source, state);
	}
    }

    public void copy(final Entity source, final State state) throws Exception {
	try (ZLocker lock1 = new ZLocker(mDBag.mLock.writeLock());) {
	    try (ZLocker lock2 = new ZLocker(source.mDBag.mLock.readLock());) {
		copyNoLock(source, state);
		return;
	    }
	}
    }

    public Entity copy(final boolean copyContained) throws Exception {
	return copy(new HashMap<Entity, Entity>(), copyContained);
    }

    /**
     * Records a non-contained link of a copy whose target may itself be copied later in the same
     * run, so it can be redirected afterwards.
     */
    static class CopyLinkInformation {
	public Entity mCopiedEntity;
	public int mLinkIndex;
	public Entity mTargetEntity;
    }

    /**
     * Works in two phases: copyRecursive builds all copies and records candidate links, then each
     * recorded link is pointed at the copy of its target if that target was copied, and otherwise
     * keeps pointing at the original.
     */
    public Entity copy(final HashMap<Entity, Entity> map, final boolean copyContained) throws Exception {

	final LinkedList<CopyLinkInformation> links = new LinkedList<CopyLinkInformation>();
	try (ZLocker lock = new ZLocker(mDBag.mLock.writeLock());) {
	    final Entity ret = copyRecursive(copyContained, map, links);

	    for (final CopyLinkInformation link : links) {
		final Entity copiedTarget;
		copiedTarget = map.get(link.mTargetEntity);
		if (copiedTarget != null) {
		    link.mCopiedEntity.setLink(link.mLinkIndex, copiedTarget, State.MODIFIED);
		}
	    }

	    return ret;
	}
    }

    Entity copyRecursive(final boolean copyContained, final HashMap<Entity, Entity> map, final LinkedList<CopyLinkInformation> links) throws Exception {
	Entity ret;

	// Looking up the map first makes shared and cyclic references resolve to a single copy.
	if ((ret = map.get(this)) != null) {
	    return ret;
	}

	// Copies always get a freshly generated ID and the CREATED state.
	final Entity copy = createEntityNoLock(mDBag, mTable, 0, State.CREATED);

	// The copy is registered before any recursion, so a cycle back to this entity finds it instead
	// of copying again.
	map.put(this, copy);

	for (int index = 0; index < mTable.getColumnCount(); index++) {
	    if (this.attributeIsSetNoLock(index)) {
		final Column column = this.mTable.getColumn(index);
		// Without copyContained, links fall through to copyAttributeNoLock and keep pointing at
		// the original targets.
		if (column.getValueType() == ValueType.LINK && copyContained) {
		    final Entity object = this.derefLinkNoLock(index);
		    final long targetId = this.getLinkNoLock(index);
		    // Contained targets are copied recursively and the copy links to that copy; a null
		    // target with a nonzero ID fails the CHECK.
		    if (column.isToContained()) {
			if (object != null) {
			    final Entity copiedEntity = object.copyRecursive(copyContained, map, links);
			    copy.setLinkNoLock(index, copiedEntity, State.MODIFIED);
			} else {
			    ZDek.CHECK (targetId == 0);
			}
		    } else {
			// Other links first point at the original target ID; links to a container are not
			// recorded, so only the remaining ones can be redirected in the second phase.
			copy.setLinkNoLock(index, targetId, State.MODIFIED);
			if (object != null) {
			    if (!column.isToContainer()) { // Do not recurse
							   // contained!
				final CopyLinkInformation link = new CopyLinkInformation();
				link.mCopiedEntity = copy;
				link.mLinkIndex = index;
				link.mTargetEntity = object;
				links.addLast(link);
			    }
			}

		    }
		} else {
		    // Non-link columns, and links when copyContained is false, keep their values but
		    // become MODIFIED on the copy.
		    copy.copyAttributeNoLock(index, this, State.MODIFIED);
		}

	    }
	}

	final int ixStart = this.mTable.getColumnCount();
	/*
	 * Include contained links
	 */
	for (int index = ixStart; index < this.mAttributeValues.length; index++) {
	    final Column column = this.mTable.getBackLinkColumn(index - ixStart);

	    // For backlink columns that point to a container, each referrer is copied and its link in
	    // that column is set to the new copy, so contained children follow their container.
	    for (final Entity object : getBackLink(index - ixStart)) {
		if (copyContained && column.isToContainer()) {
		    final Entity copiedEntity = object.copyRecursive(copyContained, map, links);
		    copiedEntity.setLinkNoLock(column.getIndex(), copy, State.MODIFIED);
		}
	    }
	}

	return copy;
    }

    @Override
    public boolean equals(final Object o) {
	final Entity entity;
	if (o == null) {
	    return false;
	}
	if (!(o instanceof Entity)) {
	    return false;
	}
	entity = (Entity) o;
	// Equality is by table object and ID, not by identity, so two entities for the same row in
	// different DBags are equal.
	if (getTable() == entity.getTable() && getId() == entity.getId()) {
	    return true;
	}
	return false;
    }

    @Override
    public int hashCode() {
	final long id = getId();
	final String tableName = mTable.getNameWithModel();
	// Plain concatenation is ambiguous when the table name ends in a digit: "T1" with ID 23 and
	// "T12" with ID 3 both give "T123", so such names are hashed through the pair format instead.
	if (!StringTools.endsWithNumber(tableName)) {
	    return (tableName + id).hashCode();
	} else {
	    return
	    TextFormat.StringPairFormat.instance().format(new ZPair<String, String>(tableName, "" + id)).hashCode();
	}
    }

    /**
     * Walks a backlink list through mNextLink and yields each element's source entity; next past
     * the end returns null instead of throwing, and remove only asserts.
     */
    public static class BackLinkIterator implements Iterator<Entity> {
	LinkElement mCurrentLink = null;
	LinkElement mNextLink;

	BackLinkIterator(final LinkElement startLink) {
	    mNextLink = startLink;
	}

	@Override
	public boolean hasNext() {
	    return mNextLink != null;
	}

	@Override
	public Entity next() {
	    mCurrentLink = mNextLink;
	    if (mCurrentLink == null) {
		mNextLink = null;
		return null;
	    } else {
		mNextLink = mCurrentLink.mNextLink;
		return mCurrentLink.mSourceEntity;
	    }

	}

	@Override
	public void remove() {
	    assert (false);
	}

    }

    /**
     * One link from mSourceEntity to mTargetEntity, and also a node of the target's doubly linked
     * backlink list; iterating an element yields the referrers from that element to the end of the
     * list.
     */
    public static class LinkElement implements Iterable<Entity> {
	Entity mSourceEntity;
	Entity mTargetEntity;
	LinkElement mPreviousLink;
	LinkElement mNextLink;

	/**
	 * Returns the target of the link, not the referrer.
	 */
	public Entity getEntity() {
	    return mTargetEntity;
	}

	@Override
	public Iterator<Entity> iterator() {
	    return new BackLinkIterator(this);
	}

    }

    public Table getTable() {
	return mTable;
    }

    public DBag getDBag() {
	return mDBag;
    }

    public boolean isInState(final State state) {
	return mState == state;
    }

    public State getState() {
	return mState;
    }

    /**
     * Sets the entity state directly, without the notifications or modified-from-database flag of
     * the attribute setters.
     */
    public void setState(final State state) {
	mState = state;
    }

    public boolean isLoaded() {
	return mState == State.LOADED;
    }

    public boolean isCreated() {
	return mState == State.CREATED;
    }

    public boolean isModified() {
	return mState == State.MODIFIED;
    }

    public boolean isDeleted() {
	return mState == State.DELETED;
    }

    public boolean isGhost() {
	return mState == State.GHOST;
    }

    /**
     * Returns the raw key slot, which holds a LinkElement for link-typed keys.
     */
    Object getIdAsObject() {
	return mAttributeValues[getTable().getPKColumn().getIndex()];
    }

    @Override
    public long getId() {
	assert (getTable().getPKColumn() != null);
	final Object link = mAttributeValues[getTable().getPKColumn().getIndex()];
	// A link-typed key resolves to the ID of the referenced entity, recursively if that entity's
	// key is also a link.
	if (link instanceof LinkElement) {
	    return ((LinkElement) link).mTargetEntity.getId();
	} else {
	    return ((Long) link).longValue();
	}
    }

    /**
     * Creates a typed facade around an entity; FacadeLink and FacadeBackLinkIterator use it to
     * wrap dereferenced entities.
     */
    public interface FacadeFactory<T extends Facade> {
	T createFacade(Entity entity);
    }

    /**
     * Base wrapper for a possibly absent entity; a facade with a null entity is a valid null
     * value.
     */
    public static class Facade implements HasId {

	protected Entity mEntity;

	Facade() {
	    mEntity = null;
	}

	@Override
	public long getId() {
	    // Calling getId on a null facade fails the CHECK.
	    ZDek.CHECK (!isNull());
	    return mEntity.getId();
	}

	protected Facade(final Entity entity, final Table table) {
	    // Asserts that the entity belongs to the table the facade subclass expects.
	    assert (entity == null || entity.getTable() == table);
	    mEntity = entity;
	}

	public Entity getEntity() {
	    return mEntity;
	}

	public boolean isNull() {
	    return mEntity == null;
	}

	/**
	 * Two null facades are equal, and non-null ones compare by entity equality whatever their
	 * facade subclass.
	 */
	@Override
	public boolean equals(final Object obj) {
	    if (obj == null) {
		return false;
	    }
	    if (obj instanceof Facade) {
		final Facade o2 = (Facade) obj;
		if (mEntity == null) {
		    return (o2.mEntity == null);
		} else {
		    return mEntity.equals(o2.mEntity);
		}
	    } else {
		return false;
	    }
	}

	@Override
	public int hashCode() {
	    // A null facade hashes to 0, which keeps hashCode consistent with equals.
	    if (mEntity == null) {
		return 0;
	    } else {
		return getEntity().hashCode();
	    }
	}
    }

    /**
     * Binds a column index to the enclosing entity; each accessor delegates to the entity and
     * takes the DBag lock unless it is named NoLock.
     */
    public class Attribute {

	protected int mColumnIndex;

	public Attribute(final int columnIndex) {
	    mColumnIndex = columnIndex;
	}

	public final Entity getEntity() {
	    return Entity.this;
	}

	public final Column getColumn() {
	    return Entity.this.getTable().getColumn(mColumnIndex);
	}

	public final int getIndex() {
	    return mColumnIndex;
	}

	public final boolean isInState(final State state) {
	    return Entity.this.attributeIsInState(mColumnIndex, state);
	}

	public final boolean isInStatesNoLock(final int states) {
	    return Entity.this.attributeIsInStatesNoLock(mColumnIndex, states);
	}

	public final boolean isInStates(final int states) {
	    return Entity.this.attributeIsInStates(mColumnIndex, states);
	}

	public final boolean isLoadedNoLock() {
	    return Entity.this.attributeIsLoadedNoLock(mColumnIndex);
	}

	public final boolean isLoaded() {
	    return Entity.this.attributeIsLoaded(mColumnIndex);
	}

	public final boolean isModifiedNoLock() {
	    return Entity.this.attributeIsModifiedNoLock(mColumnIndex);
	}

	public final boolean isModified() {
	    return Entity.this.attributeIsModified(mColumnIndex);
	}

	public final boolean isSetNoLock() {
	    return Entity.this.attributeIsSetNoLock(mColumnIndex);
	}

	public final boolean isSet() {
	    return Entity.this.attributeIsSet(mColumnIndex);
	}

	public final Object getValue() {
	    return Entity.this.getAttributeValue(mColumnIndex);
	}

	/**
	 * setValue without a state marks the attribute MODIFIED.
	 */
	public final void setValue(final Object object) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, object, State.MODIFIED);
	}

	public final void setValue(final Object object, final State state) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, object, state);
	}

    }

    public class Link extends Attribute {
	public Link(final int columnIndex) {
	    super(columnIndex);
	}

	public long get() throws Exception {
	    return Entity.this.getLink(mColumnIndex);
	}

	/**
	 * Falls back to the given ID only when the link attribute is unset; a set but empty link still
	 * returns 0.
	 */
	public long getOr(final long id) throws Exception {
	    return isSet() ? Entity.this.getLink(mColumnIndex) : id;
	}

	public Entity deref() throws Exception {
	    return Entity.this.derefLink(mColumnIndex);
	}

	public Entity derefOr(final Entity entity) throws Exception {
	    return isSet() ? Entity.this.derefLink(mColumnIndex) : entity;
	}

	public void set(final long id) throws Exception {
	    Entity.this.setLink(mColumnIndex, id);
	}

	public void set(final long id, final State state) throws Exception {
	    Entity.this.setLink(mColumnIndex, id, state);
	}

	public void set(final Entity entity) throws Exception {
	    Entity.this.setLink(mColumnIndex, entity);
	}

	public void set(final Entity entity, final State state) throws Exception {
	    Entity.this.setLink(mColumnIndex, entity, state);
	}

	public void set(final Facade value) throws Exception {
	    set(value, State.MODIFIED);
	}

	/**
	 * A null facade clears the link through ID 0; a facade wrapping no entity passes a null
	 * entity, which also clears it.
	 */
	public void set(final Facade value, final State state) throws Exception {
	    if (value == null) {
		set(0, state);
	    } else {
		set(value.getEntity(), state);
	    }
	}
    }

    public class FacadeLink<T extends Facade> extends Link {

	private FacadeFactory<T> mFactory;

	public FacadeLink(final int columnIndex, final FacadeFactory<T> factory) {
	    super(columnIndex);
	    mFactory = factory;
	}

	/**
	 * Wraps the dereferenced target, which may be null, in the factory's facade type.
	 */
	public T derefE() throws Exception {
	    return mFactory.createFacade(deref());
	}

	public T derefEOr(final T entity) throws Exception {
	    return isSet() ? mFactory.createFacade(deref()) : entity;
	}
    }

    public class ObjectAttribute<T> extends Attribute {
	public ObjectAttribute(final int columnIndex) {
	    super(columnIndex);
	}

	@SuppressWarnings ("unchecked")
	public T get() {
	    return (T) getValue();
	}

	public T getOr(final T value) {
	    return isSet() ? get() : value;
	}

	public final void set(final T value) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, State.MODIFIED);
	}

	public final void set(final T value, final State state) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, state);
	}
    }

    public class LongAttribute extends Attribute {
	public LongAttribute(final int columnIndex) {
	    super(columnIndex);
	}

	@SuppressWarnings ("boxing")
	public long get() {
	    return (Long) getValue();
	}

	/**
	 * The fallback is used only when the attribute is unset; a set null value still goes through
	 * get and fails on unboxing.
	 */
	public long getOr(final long value) {
	    return isSet() ? get() : value;
	}

	public final void set(final Long value) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, State.MODIFIED);
	}

	public final void set(final Long value, final State state) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, state);
	}
    }

    public class BooleanAttribute extends Attribute {
	public BooleanAttribute(final int columnIndex) {
	    super(columnIndex);
	}

	@SuppressWarnings ("boxing")
	public boolean get() {
	    return (Boolean) getValue();
	}

	public boolean getOr(final boolean value) {
	    return isSet() ? get() : value;
	}

	public final void set(final Boolean value) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, State.MODIFIED);
	}

	public final void set(final Boolean value, final State state) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, state);
	}
    }

    public class DoubleAttribute extends Attribute {
	public DoubleAttribute(final int columnIndex) {
	    super(columnIndex);
	}

	@SuppressWarnings ("boxing")
	public double get() {
	    return (Double) getValue();
	}

	public double getOr(final double value) {
	    return isSet() ? get() : value;
	}

	public final void set(final Double value) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, State.MODIFIED);
	}

	public final void set(final Double value, final State state) throws Exception {
	    Entity.this.setAttributeValue(mColumnIndex, value, state);
	}
    }

    public static interface EnumFromInt<T> {

	T get(int i);
    }

    public static interface EnumToInt<T> {
	int get(T t);
    }

    /**
     * Stores an enum as a Long column value through the two mappings: the code is widened to long
     * on write and narrowed to int on read.
     */
    public class EnumAttribute<T extends Enum<?>> extends Attribute {
	private EnumFromInt<T> mFromInt;
	private EnumToInt<T> mToInt;

	public EnumAttribute(final int columnIndex, final EnumFromInt<T> fromInt, final EnumToInt<T> toInt) {
	    super(columnIndex);
	    mFromInt = fromInt;
	    mToInt = toInt;
	}

	public void set(final T value) throws Exception {
	    setValue(Long.valueOf(mToInt.get(value)));
	}

	public final void set(final T value, final State state) throws Exception {
	    setValue(Long.valueOf(mToInt.get(value)), state);
	}

	@SuppressWarnings ("boxing")
	public T get() {
	    // The stored Long is cast to int, so codes outside the int range wrap before reaching the
	    // mapping.
	    return mFromInt.get((int) (long) ((Long) getValue()));
	}

	public T getOr(final T value) {
	    return isSet() ? get() : value;
	}
    }

    /**
     * Adapts an entity iterator to facades, creating one facade per next call; remove throws
     * AssertionError.
     */
    public static class FacadeBackLinkIterator<T extends Facade> implements Iterator<T> {

	private Iterator<Entity> mEntityIterator;
	private FacadeFactory<T> mFactory;

	public FacadeBackLinkIterator(final Iterator<Entity> entityIterator, final FacadeFactory<T> factory) {
	    mEntityIterator = entityIterator;
	    mFactory = factory;
	}

	@Override
	public boolean hasNext() {
	    return mEntityIterator.hasNext();
	}

	@Override
	public T next() {
	    return mFactory.createFacade(mEntityIterator.next());
	}

	@Override
	public void remove() {
	    throw new AssertionError();
	}

    }

    /**
     * Each iterator call starts a fresh pass over the wrapped backlink iterable.
     */
    public static class FacadeBackLink<T extends Facade> implements Iterable<T> {
	private Iterable<Entity> mBackLinkTable;
	private FacadeFactory<T> mFactory;

	public FacadeBackLink(final Iterable<Entity> backlinkTable, final FacadeFactory<T> factory) {
	    mBackLinkTable = backlinkTable;
	    mFactory = factory;
	}

	@Override
	public Iterator<T> iterator() {
	    return new FacadeBackLinkIterator<T>(mBackLinkTable.iterator(), mFactory);
	}

    }

    /**
     * Versions come from a companion table named after this table plus "_V"; if the model has no
     * such table, a ZException naming it is thrown.
     */
    public LinkedList<Entity> getVersionList() throws Exception {
    	final DBag dbag=getDBag();
    	final String versionTableName=getTable().getName()+"_V";
    	final Table versionTable=getTable().getModel().getTable(versionTableName);
    	if (versionTable==null) throw new ZException (Messages.getString("Entity.1")+versionTableName+Messages.getString("Entity.2")); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	int vStartDateIndex =0;
        // The start-date column is found by case-insensitive name; if there is none, index 0 is
        // used as the sort key.
        for (Column column:versionTable.getColumns()){
        	if (column.getName().equalsIgnoreCase("VStartDate")){ //$NON-NLS-1$
        		vStartDateIndex = column.getIndex();
        		break;
        	}
        }
    	final int startDateIndex = vStartDateIndex;
    	    	
    	final LinkedList<Entity> lst=new LinkedList<Entity>();
    	
    	
    	// Every entity of the version table that the DBag returns is collected and then sorted
    	// ascending by start date.
    	for (final Entity entity:dbag.getEntities(versionTable)){
    		lst.add(entity);
    	}
    	Collections.sort(lst,new Comparator<Entity>(){

			@Override
			public int compare(final Entity a, final Entity b) {				
				return a.getDateAttribute(startDateIndex).compareTo(b.getDateAttribute(startDateIndex));
			}
    		
    	});
    	
    	
    	return lst;
    }

    /**
     * Returns the element at the end of the ascending list, the one with the greatest start date,
     * or null when there are no versions.
     */
    public Entity getFirstVersion() throws Exception {
    	
    	final LinkedList<Entity> versionList = getVersionList();
    	
    	if(!versionList.isEmpty()){
    		return versionList.getLast();
    	}
    	
    	return null;
    }
    
    /**
     * Returns the element at the head of the ascending list, the one with the smallest start date,
     * or null when there are no versions.
     */
    public Entity getLastVersion() throws Exception {
    	
    	final LinkedList<Entity> versionList = getVersionList();
    	
    	if(!versionList.isEmpty()){
    		return versionList.getFirst();
    	}
    	
    	return null;
    }

}
