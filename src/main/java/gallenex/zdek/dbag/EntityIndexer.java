/*
 * Keeps an index from one column's value to the entities of a table in a DBag, held in a B-tree
 * picked by the column's value type. The constructor fills the tree by scanning the table under
 * the DBag's read lock. For AUTOMATIC indexes it also registers for attribute-change,
 * entity-delete/unload and clear notifications, and handleDBagNotification applies those changes
 * to the tree. stop removes those registrations and turns the index into MANUAL, which is
 * refreshed only by calling index() again. Every read and write of the tree takes the indexer's
 * own lock.
 */
package gallenex.zdek.dbag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.util.BTree;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.ValueType;

public class EntityIndexer implements
        DBag.DBagNotificationHandler,
        Iterable<Entity> {

    /**
     * Guards mTree only; the DBag's own read lock is taken separately in index().
     */
    private ZLock mLock = new ZLock("EntityIndexer",
            FunctionContext.TimeScale.MILLISECOND);

    private DBag mDBag;
    private Model.Column mColumnToIndexOn;
    private Model.Table mTableToIndex;
    private IndexType mIndexType;
    /**
     * Holds many entities per key, so equal column values keep every matching entity.
     */
    private TypedTree mTree;

    public EntityIndexer(DBag dBag,
                         Model.Table table,
                         Model.Column column,
                         IndexType indexType)
    {
        mDBag = dBag;
        mColumnToIndexOn = column;
        mIndexType = indexType;
        mTableToIndex = table;

        // Column types other than LONG, STRING and WSTRING reach the AssertionError in
        // getTypedTreeFor, so such a column fails construction.
        mTree = getTypedTreeFor(column.getValueType());

        // Any other code that synchronizes on the same DBag cannot run between the initial scan
        // and the handler registration.
        synchronized (mDBag) {
            index();

            if (mIndexType == IndexType.AUTOMATIC) {
                DBag.EventGroup Attributes = new DBag.EventGroup(
                        DBag.Event.ATTRIBUTE_POST_MODIFY,
                        DBag.Event.ATTRIBUTE_POST_OVERRIDE);

                // The column argument limits attribute events to the indexed column;
                // handleDBagNotification checks the column again by identity.
                mDBag.registerAttributeNotificationHandler(Attributes, mColumnToIndexOn, this);

                DBag.EventGroup Entities = new DBag.EventGroup(
                        DBag.Event.ENTITY_POST_DELETE,
                        DBag.Event.ENTITY_POST_UNLOAD);

                mDBag.registerEntityNotificationHandler(Entities, table, this);

                DBag.EventGroup DBags = new DBag.EventGroup(DBag.Event.DBAG_POST_CLEAR);

                mDBag.registerDBagNotificationHandler(DBags, this);
            }
        }
    }

    @Override
    protected void finalize() {
        // stop is a no-op after its first run, since that run sets the type to MANUAL.
        stop();
    }

    public void stop() {
        if (mIndexType == IndexType.AUTOMATIC) {
            mDBag.unregisterAttributeNotificationHandler(new DBag.EventGroup(
                DBag.Event.ATTRIBUTE_POST_MODIFY,
                DBag.Event.ATTRIBUTE_POST_OVERRIDE),
                mColumnToIndexOn,
                this);

            mDBag.unregisterEntityNotificationHandler(new DBag.EventGroup(
                DBag.Event.ENTITY_POST_DELETE,
                DBag.Event.ENTITY_POST_UNLOAD),
                mTableToIndex,
                this);

            mDBag.unregisterDBagNotificationHandler(new DBag.EventGroup(
                DBag.Event.DBAG_POST_CLEAR), this);

            // Makes later stop calls, including the one from finalize, skip unregistering.
            mIndexType = IndexType.MANUAL;
        }
    }

    public void index() {
        // The DBag read lock spans the whole rebuild, but mLock is taken per entry, so a
        // concurrent get can see a half-filled tree.
        try (ZLocker rr = new ZLocker(mDBag.getLockForRead())) {
            try (ZLocker locker = new ZLocker(mLock)) {
                mTree.clear();
            }

            int attributeIndex = mColumnToIndexOn.getIndex();
            Model.Table table = mColumnToIndexOn.getTable();

            for (Entity entity : mDBag.getEntities(table)) {
                try (ZLocker locker = new ZLocker(mLock)) {
                    // A null attribute value is stored under the tree's null key (0L or the empty
                    // string).
                    mTree.put(entity.tryGetAttributeValue(attributeIndex), entity);
                }
            }
        }
    }

    public Collection<Entity> get(Object key) {
        try (ZLocker locker = new ZLocker(mLock)) {
            return mTree.get(key);
        }
    }

    /**
     * Returns null both when the key has no collection and when that collection is empty.
     */
    public Entity getFirst(Object key) {
        try (ZLocker locker = new ZLocker(mLock)) {
            Collection<Entity> result = mTree.get(key);

            if (result == null) {
                return null;
            }

            return (result.iterator().hasNext())
                    ? result.iterator().next()
                    : null;
        }
    }

    @Override
    public Iterator<Entity> iterator() {
        try (ZLocker locker = new ZLocker(mLock)) {
            // Copies under the lock so callers iterate without holding mLock and later tree
            // changes don't affect their iteration.
            List<Entity> snapshot = new ArrayList<>();
            for (Entity entity : mTree) {
                snapshot.add(entity);
            }
            return snapshot.iterator();
        }
    }

    @Override
    public void handleDBagNotification(DBag.DBagNotification n) {
        switch (n.mEvent) {
            case ATTRIBUTE_POST_MODIFY:
            case ATTRIBUTE_POST_OVERRIDE:
                // Identity comparison: only the exact column object this index was built for
                // triggers an update.
                if (n.mEntity.getTable().getColumn(n.mAttributeIndex) == mColumnToIndexOn) {
                    try (ZLocker locker = new ZLocker(mLock)) {
                        // Removes the entity under the key carried in n.mValue, then re-puts it
                        // under its current value read from the entity.
                        mTree.remove(n.mValue, n.mEntity);

                        mTree.put(n.mEntity.tryGetAttributeValue(n.mAttributeIndex), n.mEntity);
                    }
                }

                break;

            case ENTITY_POST_DELETE:
            case ENTITY_POST_UNLOAD:
                // The key is read from the entity itself, so the removal finds it only if that
                // value still matches the indexed key.
                Object key = n.mEntity.getAttributeValue(mColumnToIndexOn.getIndex());

                try (ZLocker locker = new ZLocker(mLock)) {
                    mTree.remove(key, n.mEntity);
                }

                break;

            case DBAG_POST_CLEAR:
                try (ZLocker locker = new ZLocker(mLock)) {
                    mTree.clear();
                }

                break;
        }
    }

    /**
     * MANUAL indexes change only through index(); AUTOMATIC ones follow DBag notifications until
     * stop.
     */
    public enum IndexType {
        MANUAL,
        AUTOMATIC,
    }

    // ====================================================================

    static class LongTree implements TypedTree {

        private BTree<Long,Entity> mTree = new BTree<>();

        @Override
        public Iterator<Entity> iterator() {
            return mTree.values().iterator();
        }

        @Override
        public void clear() {
            mTree.clear();
        }

        @Override
        public void put(Object key, Entity value) {
            if (key == null) {
                // Null and 0 share one key: an entity with a null value and one with 0 are both
                // returned by get(0L).
                key = 0L;
            }

            mTree.put((Long) key, value);
        }

        @Override
        public void remove(Object key, Entity value) {
            if (key == null) {
                key = 0L;
            }

            mTree.remove((Long)key, value);
        }

        @Override
        public Collection<Entity> get(Object key) {
            return mTree.valuesOf((Long)key);
        }
    }

    // ====================================================================

    static class StringTree implements TypedTree {

        private BTree<String,Entity> mTree = new BTree<>();

        @Override
        public Iterator<Entity> iterator() {
            return mTree.values().iterator();
        }

        @Override
        public void clear() {
            mTree.clear();
        }

        @Override
        public void put(Object key, Entity value) {

            if (key == null) {
                // Null values share the empty-string key with entities whose value really is
                // empty.
                key = "";
            }

            mTree.put((String) key, value);
        }

        @Override
        public void remove(Object key, Entity value) {
            if (key == null) {
                key = "";
            }

            mTree.remove((String) key, value);
        }

        @Override
        public Collection<Entity> get(Object key) {
            return mTree.valuesOf((String)key);
        }
    }

    // ====================================================================

    interface TypedTree extends Iterable<Entity> {
        void clear();
        void put(Object key, Entity entity);
        void remove(Object key, Entity entity);
        Collection<Entity> get(Object key);
    }

    public static TypedTree getTypedTreeFor(ValueType vt) {
        // STRING and WSTRING share StringTree since both index as Java strings; any other type
        // falls through to the AssertionError.
        switch (vt) {
            case LONG:
                return new LongTree();
            case STRING:
            case WSTRING:
                return new StringTree();
        }

        throw new AssertionError();
    }
}
