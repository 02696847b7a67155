/*
 * Keeps an index, keyed by the value of one column, of the entities that link to a single parent
 * entity through a back link. The constructor picks a tree typed for that column's value and fills
 * it with index(). In AUTOMATIC mode it also registers for post-change attribute notifications on
 * both the indexed column and the link column, so handleDBagNotification moves entries as keys or
 * links change. mLock guards the tree, and index() takes the DBag read lock before it. stop()
 * unregisters and drops to MANUAL, after which only explicit index() calls refresh the tree.
 */
package gallenex.zdek.dbag;

import java.util.Iterator;

import gallenex.zdek.FunctionContext;
import gallenex.zdek.ZLock;
import gallenex.zdek.ZLocker;
import gallenex.zdek.zql.Model;

public class BackLinkIndexer implements DBag.DBagNotificationHandler, Iterable<Entity> {
    private Entity mParentEntity;
    private Model.Column mBackLink;
    private Model.Column mColumnToIndexOn;
    private EntityIndexer.TypedTree mTree;
    private EntityIndexer.IndexType mIndexType;
    private ZLock mLock = new ZLock("BackLinkIndexer", FunctionContext.TimeScale.MILLISECOND);

    public BackLinkIndexer(Entity parentEntity, Model.Column backLink, Model.Column columnToIndexOn, EntityIndexer.IndexType indexType) throws Exception {
        mParentEntity = parentEntity;
        mBackLink = backLink;
        mColumnToIndexOn = columnToIndexOn;
        mIndexType = indexType;

        // The tree type follows the indexed column's value type, so keys are ordered and compared
        // by that type.
        mTree = EntityIndexer.getTypedTreeFor(columnToIndexOn.getValueType());

        DBag dbag = mParentEntity.getDBag();

        // The tree is filled before any handler is registered, so notifications only ever update
        // an already built index.
        index();

        if (mIndexType == EntityIndexer.IndexType.AUTOMATIC) {
            dbag.registerAttributeNotificationHandler(DBag.EventGroup.ATTRIBUTE_ALL_POST, mColumnToIndexOn, this);
            dbag.registerAttributeNotificationHandler(DBag.EventGroup.ATTRIBUTE_ALL_POST, mBackLink, 		   this);
        }
    }

    @Override
    protected void finalize() {
        stop();
    }

    public void stop() {
        DBag dbag = mParentEntity.getDBag();
        if (mIndexType == EntityIndexer.IndexType.AUTOMATIC) {
            dbag.unregisterAttributeNotificationHandler(DBag.EventGroup.ATTRIBUTE_ALL_POST, mColumnToIndexOn, this);
            dbag.unregisterAttributeNotificationHandler(DBag.EventGroup.ATTRIBUTE_ALL_POST, mBackLink, 		   this);
            // Switching to MANUAL makes a second stop() do nothing, since the unregister calls are
            // guarded by the mode check.
            mIndexType = EntityIndexer.IndexType.MANUAL;
        }
    }

    public void index() throws Exception {
        // Holding the DBag read lock for the whole rebuild is what lets the NoLock accessors below
        // be used.
        try (ZLocker locker = new ZLocker(mParentEntity.mDBag.getLockForRead())) {
            try (ZLocker locker2 = new ZLocker(mLock)) {
                mTree.clear();
            }

            int indexOfColumnToIndexOn = mColumnToIndexOn.getIndex();

            for (Entity linked: mParentEntity.getBackLinkNoLock(mBackLink.getBackLinkIndex())) {
                // Entities whose indexed attribute is unset get no entry in the tree.
                if (linked.attributeIsSetNoLock(indexOfColumnToIndexOn)) {
                    try (ZLocker locker2 = new ZLocker(mLock)) {
                        mTree.put(linked.tryGetAttributeValueNoLock(indexOfColumnToIndexOn), linked);
                    }
                }
            }
        }
    }

    @Override
    public Iterator<Entity> iterator() {
        try (ZLocker locker = new ZLocker(mLock)) {
            return mTree.iterator();
        }
    }

    @Override
    public void handleDBagNotification(DBag.DBagNotification event) throws Exception {
        switch (event.mEvent) {
        case ATTRIBUTE_POST_MODIFY :
        case ATTRIBUTE_POST_OVERRIDE :
            // Only the two registered columns lead to work; a change to any other attribute falls
            // through both tests.
            Model.Column col = event.mEntity.getTable().getColumn(event.mAttributeIndex);

            if (col == mBackLink) {
                try (ZLocker locker = new ZLocker(mLock)) {
                    // event.mValue is taken as the link's previous target: if it was this parent
                    // the entry is dropped, and the check below adds it again when the link now
                    // points here.
                    if (event.mValue == mParentEntity) {
                        // remove from old parent
                        mTree.remove(
                                event.mEntity.tryGetAttributeValue(mColumnToIndexOn.getIndex()),
                                event.mEntity);
                    }
                    if (event.mEntity.derefLink(mBackLink.getIndex()) == mParentEntity) {
                        mTree.put(
                                event.mEntity.tryGetAttributeValue(mColumnToIndexOn.getIndex()),
                                event.mEntity);
                    }
                }
            } else if (col == mColumnToIndexOn) {
                try (ZLocker locker = new ZLocker(mLock)) {
                    if (event.mEntity.derefLink(mBackLink.getIndex()) == mParentEntity) {
                        // event.mValue is used as the old key, so the entry moves from the old key
                        // to the attribute's current value.
                        mTree.remove(event.mValue, event.mEntity);
                        mTree.put(
                                event.mEntity.tryGetAttributeValue(mColumnToIndexOn.getIndex()),
                                event.mEntity);
                    }
                }
            }
        }
    }
}
