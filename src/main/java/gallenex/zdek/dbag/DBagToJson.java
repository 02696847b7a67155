/*
 * Converts between a DBag's entities and Jackson JSON trees in both directions. toJson walks an
 * EntityTree with a callback Traversor that keeps a stack of JsonTraversalState frames. Entity
 * callbacks build one object node per entity and attach it either to the enclosing object under a
 * link name or to the current list, while link and backlink callbacks push frames that redirect
 * where children land. Each pop bubbles a "modified" flag upward so that unmodified branches can
 * be pruned. fromJson reads the same shape back recursively, using the _crud, _fieldsRead,
 * _fieldsUpdated and _linksDeleted tags to decide how each entity enters the bag and which state
 * each attribute gets.
 */
package gallenex.zdek.dbag;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;

import gallenex.model.zdeksystem.M_SYS_Blob;
import gallenex.model.zdeksystem.M_SYS_NamedLock;
import gallenex.model.zdeksystem.M_SYS_Session;
import gallenex.zdek.Reference;
import gallenex.zdek.ZDate;
import gallenex.zdek.ZDate.Precision;
import gallenex.zdek.ZDek;
import gallenex.zdek.ZMoney;
import gallenex.zdek.dbag.Entity.State;
import gallenex.zdek.dbag.EntitySet.EntityTree;
import gallenex.zdek.dbag.EntitySet.EntityTree.Traversor;
import gallenex.zdek.zql.Model;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.ValueType;

public class DBagToJson {

    /**
     * Options shared by both directions; a null parameters argument is replaced by a fresh
     * instance holding these defaults.
     */
    public static class JsonParameters {
        // Read entity state (created, deleted...) from the "_crud" tag
        public boolean mIncludeMetaData = true;

        public boolean mIncludeDeleted = true;

        /*
         * Only include modified attributes, and drop the branches in which no modification was found.
         */
        public boolean mModifiedOnly = false;
    }

    /**
     * One frame of the toJson traversal stack. Frames are copied with a shallow clone, so a pushed
     * frame shares the parent's JSON object, list, deleted-links list and link table until it
     * replaces them. Link frames rely on this sharing to write into the enclosing entity's node,
     * list and table.
     */
    private static class JsonTraversalState implements Cloneable {
        // Current Json object node (or list of nodes if array)
        ObjectNode mCurrentJsonObject;
        /**
         * Destination for entities that are added as list elements; the root frame holds the
         * result list that toJson returns.
         */
        LinkedList<JsonNode> mCurrentJsonList;
        /**
         * Collects {_field, _value} wrappers for children reached through a deleted branch.
         * onEntityStart gives each entity frame a fresh list, and onEntityEnd writes it out as
         * _linksDeleted when it is not empty.
         */
        LinkedList<JsonNode> mDeletedLinks;

        // Flags prototype, used to propagate in subtree
        boolean mIncludeModifications = false;
        /**
         * Reset to false by every push, set by onLinkStart from the link attribute's state, and
         * read only by the onEntityStart of the entity directly below.
         */
        boolean mParentLinkIsModified = false; // Is parent is being modified either by modifying link attribute or entity's content
        /**
         * Set by onLinkStart and copied into the frames cloned below it, so children under a
         * deleted link are routed to mDeletedLinks until a later onLinkStart overwrites the flag.
         */
        boolean mIsADeletedBranch = false;

        /**
         * Sized to the entity's column count in onEntityStart; it is null at the root and for a
         * null entity. An entry set to true stops onEntityEnd from adding a ghost for the same
         * link.
         */
        boolean mLinkIsIncludedTbl []; // Indexed by link column indexes... marks links loaded as a parent
        /**
         * Key under which this frame's entity node was stored in the parent object. Null means the
         * node was appended to the parent's list, and this decides what
         * popStateAndCheckModification removes when pruning.
         */
        String mBranchField = null;

        public JsonTraversalState(ObjectNode currentJsonObject, LinkedList<JsonNode> currentJsonList) {
            mCurrentJsonObject = currentJsonObject;
            mCurrentJsonList = currentJsonList;
        }

        /**
         * Shallow Object.clone, so reference fields stay shared with the original frame.
         */
        @Override
        public JsonTraversalState clone() throws CloneNotSupportedException {
            return (JsonTraversalState) super.clone();
        }
    }

    protected DBag mDBag;
    protected EntityTree mEntityTree;

    public DBagToJson(DBag bag, EntityTree tree) {
        mEntityTree = tree;
        mDBag = bag;
    }

    /**
     * Converts using default parameters.
     */
    public static List<JsonNode> toJson(DBag bag, EntityTree tree) throws Exception {
        return toJson(bag, tree, null);
    }

    /**
     * CREATED, MODIFIED and DELETED count as modifications; LOADED, GHOST and any other state do
     * not.
     */
    static boolean isAModifedState(Entity.State state) {
        switch (state) {
            case CREATED:
            case MODIFIED:
            case DELETED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Walks the tree over the bag and returns the root-level JSON nodes in visit order. Each
     * entity, link and per-column backlink start pushes a frame, and its matching end pops one.
     * The callbacks must therefore arrive properly nested, or the pop on an empty stack throws.
     */
    public static List<JsonNode> toJson(DBag bag, EntityTree tree, JsonParameters parameters) throws Exception {
        final ObjectMapper jsonMapper = new ObjectMapper();
        final LinkedList<JsonNode> result = new LinkedList<>();

        if (parameters == null)
            parameters = new JsonParameters();
        // Effectively final copy so that the anonymous Traversor can capture it.
        final JsonParameters fParameters = parameters;

        Traversor t = new Traversor() {
            // State stack to create node structures
            private LinkedList<JsonTraversalState> mStateStack = new LinkedList<>();
            // The root frame has no object and appends to result, so entities placed in the list
            // at root level become result elements.
            private JsonTraversalState mCurrentState = new JsonTraversalState(null, result); // Root state

            // Saves the current frame and continues on a clone of it. Clearing
            // mParentLinkIsModified keeps a link's modified state from reaching deeper than the
            // entity directly below it.
            private void pushState() throws CloneNotSupportedException {
                JsonTraversalState newState = mCurrentState.clone();
                newState.mParentLinkIsModified = false; // By default, new children are considered not-modified
                mStateStack.push(mCurrentState);
                mCurrentState = newState;
            }

            // Restores the saved frame and ORs the popped frame's flag into it, so one
            // modification marks every frame up to the root. For example, a MODIFIED grandchild
            // sets true in its own frame, which passes to its link frame, then to the child entity
            // frame, and so on upward.
            private JsonTraversalState popState() {
                JsonTraversalState poppedState = mCurrentState;
                mCurrentState = mStateStack.pop();
                mCurrentState.mIncludeModifications |= poppedState.mIncludeModifications; // A modification is bubbled up
                return poppedState;
            }

            private JsonTraversalState popStateAndCheckModification() {
                // An entity or a link is considered modified if its attribute are modified, or if
                // at least one entity at any depth is modified
                JsonTraversalState p = popState();

                // When pruning, the popped entity's node is removed from where onEntityStart put
                // it: the parent object's field named mBranchField, or otherwise the last element
                // of the parent's list.
                if (fParameters.mModifiedOnly && !p.mIncludeModifications) {
                    String fieldName = p.mBranchField;
                    if (fieldName == null)
                        mCurrentState.mCurrentJsonList.removeLast();
                    else
                        mCurrentState.mCurrentJsonObject.remove(fieldName);
                }

                return p;
            }

            @Override
            public void onRootEntitiesStart() throws Exception {

            }

            @Override
            public void onRootEntitiesEnd() throws Exception {

            }

            @Override
            public void onLinkStart(Entity entity, Column column, boolean isDeletedBranch) throws Exception {
                // Opens a frame for one link column of entity. The child entity started next reads
                // mParentLinkIsModified from this frame, so a changed link value makes that child
                // count as modified even when its own state is LOADED.
                pushState();
                mCurrentState.mBranchField = column.getName();
                mCurrentState.mIsADeletedBranch = isDeletedBranch;
                mCurrentState.mParentLinkIsModified = isAModifedState(entity.getAttributeState(column));
            }

            @Override
            public void onLinkEnd(Entity entity, Column column, boolean isDeletedBranch) throws Exception {
                // Plain pop: a link frame owns no JSON to prune, but its modification flag still
                // bubbles up to the entity frame.
                popState();
            }

            @Override
            public void onEntityStart(Entity entity, Column parentLinkColumn, boolean isDeletedEntity, boolean isGhost) throws Exception {
                // Builds the entity's node, places it in one of three destinations, and then
                // pushes the frame that its own links and backlinks will use.
                boolean isModified = false;

                ObjectNode e = null;
                if (entity == null)
                    e = null; // Parent link can point to nil
                else {
                    e = entityToJson(entity, isGhost, jsonMapper, fParameters);
                    if (!isGhost)
                        isModified |= isAModifedState(entity.getState()); // A "ghost" entity cannot be considered as modified
                }

                // Stays null unless the node is stored as a named field; a null value tells
                // popStateAndCheckModification to remove from the list instead.
                String branchField = null;

                // Inside a deleted branch, the node goes to mDeletedLinks. This link frame shares
                // that list with the enclosing entity's frame through the shallow clone, so the
                // node ends up in that entity's _linksDeleted array.
                if (mCurrentState.mIsADeletedBranch) {
                    // Child of a deleted branch does not follow the standard tree presentation (all being in the same deleted branch log)
                    ObjectNode branch = jsonMapper.createObjectNode();
                    branch.put(JSONNODE_FIELD, parentLinkColumn.getLinkName());
                    branch.set(JSONNODE_VALUE, e);
                    mCurrentState.mDeletedLinks.add(branch);

                }
                else if (parentLinkColumn == null || isDeletedEntity)
                    mCurrentState.mCurrentJsonList.add(e);
                else {
                    // The node is stored under the link name, not under the column name that
                    // onLinkStart recorded.
                    branchField = parentLinkColumn.getLinkName();
                    mCurrentState.mCurrentJsonObject.set(branchField, e);
                    // This link is now processed, because loaded as a child
                    // So, its json was already put in the tree
                    mCurrentState.mLinkIsIncludedTbl[parentLinkColumn.getIndex()] = true;
                }

                // Captured before the push, because pushState clears mParentLinkIsModified on the
                // new frame.
                JsonTraversalState parentState = mCurrentState;
                pushState();
                mCurrentState.mCurrentJsonObject = e;
                mCurrentState.mBranchField = branchField;
                // Example: a LOADED entity under a link whose attribute is MODIFIED starts at
                // true. A LOADED entity under an unchanged link starts at false and only becomes
                // true if a descendant bubbles a modification up.
                mCurrentState.mIncludeModifications = isModified || parentState.mParentLinkIsModified;
                mCurrentState.mDeletedLinks = new LinkedList<JsonNode>(); // Used if this is a deleted branch
                // A null entity gets no table; onEntityEnd skips the ghost projection for a null
                // entity, so the table is never read.
                mCurrentState.mLinkIsIncludedTbl = entity == null ? null : new boolean [entity.getTable().getColumnCount()];
            }

            @Override
            public void onEntityEnd(Entity entity, Column parentLinkColumn, boolean isDeletedEntity, boolean isGhost) throws Exception {
                // Entries were added by child frames of deleted branches that share this list.
                if (!mCurrentState.mDeletedLinks.isEmpty())
                    putJsonList(mCurrentState.mCurrentJsonObject, "_linksDeleted", mCurrentState.mDeletedLinks);

                // Only live entities get projected; deleted and ghost entities keep only what
                // entityToJson wrote.
                if (entity != null && !entity.isDeleted() && !entity.isGhost()) {
                    // Project child not loaded entities
                    for (Column c : entity.getTable().getColumns()) {
                        int colIndex = c.getIndex();

                        if (c.getValueType() == ValueType.LINK
                            && entity.attributeIsSet(colIndex)
                            && !mCurrentState.mLinkIsIncludedTbl[colIndex])
                        {
                            // Not loaded as a child, and not loaded as a parent => Add ghost as child
                            Entity derefEntity = entity.derefLink(colIndex);
                            // A set link that dereferences to null is written as JSON null.
                            // Otherwise it is written as a ghost node carrying only _type, _id and
                            // _crud "*".
                            ObjectNode link = derefEntity == null ? null : entityToJson(derefEntity, true, jsonMapper, fParameters);
                            mCurrentState.mCurrentJsonObject.set(c.getLinkName(), link);
                        }
                    }
                }

                // Pruning happens after the ghost links are added, so a dropped entity takes its
                // whole subtree with it.
                popStateAndCheckModification();
            }

            @Override
            public void onBacklinksStart(Entity entity) throws Exception {
            }

            @Override
            public void onBacklinksEnd(Entity entity) throws Exception {

            }

            @Override
            public void onBacklinksStart(Entity entity, Column backLinkColumn) throws Exception {
                // Each backlink column collects its child entities in a fresh list, while the
                // current object stays the owning entity's node.
                pushState();
                mCurrentState.mCurrentJsonList = new LinkedList<JsonNode>();
            }

            @Override
            public void onBacklinksEnd(Entity entity, Column backLinkColumn) throws Exception {
                // The list frame's modification flag bubbles up to the entity frame. Children
                // pruned by popStateAndCheckModification were already removed from this list.
                JsonTraversalState listState = popState();

                if (!listState.mCurrentJsonList.isEmpty()) {
                    // If list is empty, do not include the field, so it is easier to detect if list is not loaded
                    putJsonList(mCurrentState.mCurrentJsonObject, backLinkColumn.getBackLinkName(), listState.mCurrentJsonList);
                }
            }
        };

        tree.traverse(bag, t);
        return result;
    }

    /*
     * FROM JSON IMPLEMENTATION
     */

    private static class LinkNameInfo {
        /**
         * The LINK column for a forward link, or, for a back-link, the column returned by the
         * table's getBackLinkColumns.
         */
        public Column mColumn;
        public boolean mIsBackLink;
        public LinkNameInfo(Column column, boolean isBackLink) {
            mColumn = column;
            mIsBackLink = isBackLink;
        }
    }

    /**
     * Maps JSON link names to columns for each table. The map is built on the first lookup for a
     * table and cached for the rest of one fromJson call.
     */
    private static class LinkNameResolver{
        HashMap<Table, HashMap<String, LinkNameInfo>> mTableInfoTbl = new HashMap<>();

        public LinkNameInfo getLinkInfo(Table table, String linkName) {
            HashMap<String, LinkNameInfo> tableInfo = mTableInfoTbl.get(table);
            if (tableInfo == null) {
                tableInfo = new HashMap<>();
                for (Column c : table.getColumns())
                    if (c.getValueType() == ValueType.LINK) {
                        LinkNameInfo info = new LinkNameInfo(c, false);
                        tableInfo.put(c.getLinkName(), info);
                    }
                // Back-link names are inserted after forward link names, so if the two share a
                // name, the back-link entry wins.
                for (Column c : table.getBackLinkColumns()) {
                    LinkNameInfo info = new LinkNameInfo(c, true);
                    tableInfo.put(c.getBackLinkName(), info);
                }
                mTableInfoTbl.put(table, tableInfo);
            }

            // Returns null when the name matches neither kind; the caller turns that into an
            // error.
            return tableInfo.get(linkName);
        }
    }

    public static void fromJson(ObjectNode objectNode, DBag bag, EntityTree tree) throws Exception {
        fromJson(objectNode, bag, tree, null);
    }

    /**
     * Accepts a single entity object or an array of them, and loads each element as a root. One
     * resolver is shared across the whole call, so each table's name map is built only once.
     */
    public static void fromJson(JsonNode jsonNode, DBag bag, EntityTree tree, JsonParameters parameters) throws Exception {
        // A JsonNode can be a tree, or an array of trees
        if (parameters == null)
            parameters = new JsonParameters();

        LinkNameResolver linkNameResolver = new LinkNameResolver();

        if (jsonNode.isArray()) {
            for (JsonNode node : jsonNode)
                entityFromJsonRec(node, true, bag, tree, parameters, linkNameResolver);
        }
        else
            entityFromJsonRec(jsonNode, true, bag, tree, parameters, linkNameResolver);
    }

    /**
     * Throws when the key is absent. A JSON null that is present is returned as it is and then
     * fails the later type check.
     */
    private static JsonNode getMandatoryField(ObjectNode entityNode, String fieldName) {
        JsonNode node = entityNode.get(fieldName);
        if (node == null)
            throw new InvalidParameterException(ZDek.format("Field %s not found in Json node", fieldName));
        return node;
    }

    private static String getString(JsonNode node) {
        if (!node.isTextual())
            throw new InvalidParameterException("Expected a string");
        return node.asText();
    }

    private static long getLong(JsonNode node) {
        if (!node.isIntegralNumber())
            throw new InvalidParameterException("Expected a long");
        return node.asLong();
    }

    private static boolean getBool(JsonNode node) {
        if (!node.isBoolean())
            throw new InvalidParameterException("Expected a boolean");
        return node.asBoolean();
    }

    /**
     * Accepts only floating-point JSON numbers, so an integral literal such as 5 is rejected for a
     * FLOAT column.
     */
    private static double getDouble(JsonNode node) {
        if (!node.isDouble())
            throw new InvalidParameterException("Expected a double");
        return node.asDouble();
    }

    /**
     * Rebuilds the long that toJson writes from getTime() with day precision; getDateTime below
     * uses millisecond precision.
     */
    private static ZDate getDate(JsonNode node) {
        if (!node.isIntegralNumber())
            throw new InvalidParameterException("Expected a date");
        long time = node.asLong();
        return new ZDate(time, Precision.DAY);
    }

    private static ZDate getDateTime(JsonNode node) {
        if (!node.isIntegralNumber())
            throw new InvalidParameterException("Expected a date");
        long time = node.asLong();
        return new ZDate(time, Precision.MILLISECOND);
    }

    /**
     * Accepts any JSON number and converts it through a double.
     */
    private static ZMoney getMoney(JsonNode node) {
        if (!node.isNumber())
            throw new InvalidParameterException("Expected an amount");
        return ZMoney.fromDouble(node.asDouble());
    }

    /**
     * Inverse of stateToString. With metadata off, _crud is not read and every entity is started
     * as a load. With metadata on, _crud is mandatory and must be exactly one of C, R, U, D or *.
     */
    private static Entity.State getState(ObjectNode node, JsonParameters parameters) {
        if (!parameters.mIncludeMetaData)
            return Entity.State.LOADED; // All starting states are managed the same way
        else {
            String crud = getString(getMandatoryField(node, JSONTAG_CRUD));
            if (crud.length() != 1)
                throw new InvalidParameterException(ZDek.format("Invalid state <%s>", crud));
            switch (crud.charAt(0)) {
                case 'C':
                    return Entity.State.CREATED;
                case 'R':
                    return Entity.State.LOADED;
                case 'U':
                    return Entity.State.MODIFIED;
                case 'D':
                    return Entity.State.DELETED;
                case '*':
                    return Entity.State.GHOST;
                default:
                    throw new InvalidParameterException(ZDek.format("Invalid state <%s>", crud));
            }
        }
    }

    /**
     * Searches the models in order and returns the first table with that name, so a name present
     * in several models resolves to the earliest one.
     */
    private static Table getTable(String tableName) {
        for (Model model : Model.getAllModels()) {
            Table table = model.getTable(tableName);
            if (table != null)
                return table;
        }

        throw new InvalidParameterException(ZDek.format("Could not find table <%s> in data model", tableName));
    }

    /**
     * Builds one entity from its JSON object and recurses into nested link values, backlink arrays
     * and _linksDeleted entries. It returns the entity so that a parent can set its link to it.
     * The _crud state chooses how the entity enters the bag, and a load started for LOADED or
     * MODIFIED is closed with endLoad only after all attributes are set.
     */
    private static Entity entityFromJsonRec(JsonNode jsonNode, boolean rootNode, DBag bag, EntityTree tree, JsonParameters parameters, LinkNameResolver linkNameResolver) throws Exception {
        if (!jsonNode.isObject())
            throw new InvalidParameterException("Was expecting an entity node");

        ObjectNode entityNode = (ObjectNode) jsonNode;

        String tableName = getString(getMandatoryField(entityNode, JSONTAG_TYPE));
        Table table = getTable(tableName);
        long id = getLong(getMandatoryField(entityNode, JSONTAG_ID));

        Entity entity = null;
        State entityState = getState(entityNode, parameters);

        switch (entityState) {
            case LOADED:
            case MODIFIED: {
                entity = bag.startLoad(id, table, new Reference<>()); // endLoad is executed after attributes are loaded
            }
            break;
            case CREATED: {
                entity = bag.createEntity(table, id);
            }
            break;
            case DELETED: {
                entity = bag.declareDeletedEntity(table, id);
            }
            break;
            case GHOST:
                entity = bag.getEntityEvenIfGhost(table, id);
                break;
            default:
                throw new AssertionError("Unmanaged Entity state: " + entityState.toString());
        }

        // A "*" in _fieldsUpdated means that all the fields not listed are updated
        boolean allFields = false;
        HashSet<String> fieldSet = new HashSet<>(); // Contains the listed fields
        // Listed fields get entityFieldState, the other ones get defaultFieldState
        State defaultFieldState = State.LOADED;
        State entityFieldState = State.MODIFIED;

        // Names in _fieldsRead up to a "*" join the listed set; a "*" here only stops the scan.
        JsonNode fieldsReadNode = entityNode.get(JSONTAG_FIELDS_READ);
        if (fieldsReadNode != null) {
            for (Iterator<JsonNode> i = fieldsReadNode.elements(); i.hasNext(); ) {
                JsonNode myNode = i.next();
                String name = getString(myNode);
                if (name.equals("*")) {
                    break;
                }
                fieldSet.add(name);
            }
        }

        JsonNode fieldsUpdatedNode = entityNode.get(JSONTAG_FIELDS_UPDATED);
        if (fieldsUpdatedNode != null) {
            for (Iterator<JsonNode> i = fieldsUpdatedNode.elements(); i.hasNext(); ) {
                JsonNode myNode = i.next();
                String name = getString(myNode);
                if (name.equals("*")) {
                    allFields = true;
                    break;
                }
                fieldSet.add(name);
            }
        }

        // Example with the shapes toJson writes: _fieldsRead ["*"] with _fieldsUpdated ["amount"]
        // lists only amount, so amount becomes MODIFIED and every other field LOADED. _fieldsRead
        // ["name"] with _fieldsUpdated ["*"] lists name and flips the states, so name is LOADED
        // and all others MODIFIED. With neither tag, every field is LOADED.
        if (allFields) {
            defaultFieldState = State.MODIFIED;
            entityFieldState = Entity.State.LOADED;
        }

        for (Iterator<Entry<String, JsonNode>> i = entityNode.fields(); i.hasNext(); ) {
            Entry<String, JsonNode> field = i.next();
            String fieldName = field.getKey();

            if (fieldName.length() == 0)
                throw new InvalidParameterException("Got an empty field name");

            // Underscore-prefixed keys are metadata tags that are read separately, never
            // attributes.
            if (fieldName.charAt(0) == '_')
                continue;

            boolean isBackLink = false;
            // Plain column names take priority over link and back-link names.
            Column column = table.tryGetColumn(fieldName);
            if (column == null) {
                LinkNameInfo nameInfo = linkNameResolver.getLinkInfo(table, fieldName);
                if (nameInfo == null)
                    throw new InvalidParameterException(ZDek.format("Unknown field <%s> in entity <%s>", fieldName, tableName));

                column = nameInfo.mColumn;
                isBackLink = nameInfo.mIsBackLink;
            }

            JsonNode valueNode = field.getValue();
            ValueType valueType = column.getValueType();

            if (isBackLink) {
                // Recursively load entities
                if (!valueNode.isArray())
                    throw new InvalidParameterException("Backlinks must be represented by arrays");
                for (Iterator<JsonNode> j = valueNode.elements(); j.hasNext(); ) {
                    JsonNode linkNode = j.next();
                    entityFromJsonRec(linkNode, false, bag, tree, parameters, linkNameResolver);
                }
            }
            else {
                // Fill attributes
                State fieldState = fieldSet.contains(fieldName) ? entityFieldState : defaultFieldState;
                if (entityState == Entity.State.LOADED || entityState == Entity.State.MODIFIED)
                    entityState = fieldState; // For a started load, the last attribute state is kept; the load is still ended below

                int colId = column.getIndex();
                switch (valueType) {
                    case BOOL:
                        entity.setBoolAttribute(colId, getBool(valueNode), fieldState);
                        break;
                    case LONG:
                        entity.setLongAttribute(colId, getLong(valueNode), fieldState);
                        break;
                    case FLOAT:
                        entity.setDoubleAttribute(colId, getDouble(valueNode), fieldState);
                        break;
                    case WSTRING:
                    case STRING:
                        entity.setStringAttribute(colId, getString(valueNode), fieldState);
                        break;
                    case DATE:
                        entity.setDateAttribute(colId, getDate(valueNode), fieldState);
                        break;
                    case DATE_TIME:
                        entity.setDateTimeAttribute(colId, getDateTime(valueNode), fieldState);
                        break;
                    case MONEY:
                        entity.setMoneyAttribute(colId, getMoney(valueNode), fieldState);
                        break;
                    case LINK: {
                        // A link value is a nested entity node, or null for no link. It is built
                        // before the link to it is set.
                        Entity childEntity = valueNode.isNull() ? null : entityFromJsonRec(valueNode, false, bag, tree, parameters, linkNameResolver);
                        entity.setLink(colId, childEntity, fieldState);
                    }
                    break;
                    default:
                        throw new AssertionError("Unmanaged attribute state: " + column.getValueType().toString());
                }
            }
        }

        // fieldState is always LOADED or MODIFIED, so an entity started by startLoad still passes
        // this test after the loop and is always closed. CREATED, DELETED and GHOST entities never
        // reach endLoad.
        if (entityState == Entity.State.LOADED || entityState == Entity.State.MODIFIED) // Manage started loads
            bag.endLoad(entity);

        // Put deleted entities
        JsonNode deletedLinksNode = entityNode.get(JSONTAG_LINKS_DELETED);
        // Each entry is a {_field, _value} wrapper as written by onEntityStart. Only _value is
        // read and loaded on its own; _field is not used.
        if (deletedLinksNode != null) {
            for (Iterator<JsonNode> i = deletedLinksNode.elements(); i.hasNext(); ) {
                JsonNode node = i.next();
                if (!node.isObject())
                    throw new InvalidParameterException("Expected objects in <_linksDeleted>");
                JsonNode deletedLink = node.get(JSONTAG_VALUE);
                if (deletedLink == null)
                    throw new InvalidParameterException("Deleted link does not contain <_value> information");
                entityFromJsonRec(deletedLink, false, bag, tree, parameters, linkNameResolver);
            }
        }

        return entity;
    }

    /*
     * TO JSON IMPLEMENTATION
     */

    private static final String JSONTAG_CRUD = "_crud";
    private static final String JSONTAG_ID = "_id";
    private static final String JSONTAG_TYPE = "_type";
    private static final String JSONTAG_FIELDS_READ = "_fieldsRead";
    private static final String JSONTAG_FIELDS_UPDATED = "_fieldsUpdated";
    private static final String JSONTAG_LINKS_DELETED = "_linksDeleted";
    /**
     * JSONTAG_VALUE and JSONNODE_VALUE hold the same key; the reader uses the first and the writer
     * the second.
     */
    private static final String JSONTAG_VALUE = "_value";
    private static final String JSONNODE_FIELD = "_field";
    private static final String JSONNODE_VALUE = "_value";

    /**
     * One-letter codes that getState reads back, with "*" marking a ghost.
     */
    private static String stateToString(State state) {
        switch (state) {
            case CREATED:
                return "C"; // Create
            case LOADED:
                return "R"; // Read
            case MODIFIED:
                return "U"; // Update
            case DELETED:
                return "D"; // Delete
            case GHOST:
                return "*";
            default:
                throw new AssertionError("Unmanaged entity state:" + state.name());
        }
    }

    /**
     * Writes _type, _id and _crud for every entity, and a ghost gets nothing more. Otherwise, each
     * set non-key attribute is written under its column name and recorded as read or updated. The
     * smaller of the two name lists is written out in full, while the other becomes ["*"]. With
     * mModifiedOnly, attributes that are not MODIFIED are skipped entirely.
     */
    private static ObjectNode entityToJson(Entity entity, boolean isGhost, ObjectMapper jsonMapper, JsonParameters parameters) throws Exception {
        ObjectNode m = jsonMapper.createObjectNode();

        m.put(JSONTAG_TYPE, entity.getTable().getName());
        m.put(JSONTAG_ID, entity.getId());

        int loadedCount = 0;
        int modifiedCount = 0;

        boolean onlyMofifiedAttributes = parameters.mModifiedOnly;
        LinkedList<JsonNode> modifiedFields = new LinkedList<JsonNode>();
        LinkedList<JsonNode> loadedFields = new LinkedList<JsonNode>();

        if (isGhost)
            m.put(JSONTAG_CRUD, "*");
        else {
            String stateStr = stateToString(entity.getState());
            m.put(JSONTAG_CRUD, stateStr);

            // Regular entity
            for (Column column : entity.getTable().getColumns()) {
                int colIndex = column.getIndex();

                if (entity.attributeIsSet(colIndex)) {
                    if (column.isPK()) // Pk was already dumped as _id
                        continue; // Skip ID (primary key)

                    State attrState = entity.getAttributeState(colIndex);

                    // Skipped attributes are neither written nor counted, so with mModifiedOnly
                    // the read list stays empty.
                    if (onlyMofifiedAttributes && attrState != Entity.State.MODIFIED)
                        continue;

                    String colName = column.getName();
                    // Record the attribute state, then write the value
                    ObjectNode parentNode = m;
                    TextNode colNode = new TextNode(colName);
                    // Link columns are counted and listed here too, by column name, even though
                    // their value is not written below. The traversal or the ghost projection
                    // writes that value under the link name.
                    switch (attrState) {
                        case LOADED:
                            loadedCount++;
                            loadedFields.add(colNode);
                            break;
                        case MODIFIED:
                            modifiedCount++;
                            modifiedFields.add(colNode);
                            break;
                        case CREATED:
                        case DELETED:
                        case GHOST:
                        default:
                            throw new AssertionError("Invalid state for an attribute: " + entity.getAttributeState(colIndex).toString());
                    }

                    switch (column.getValueType()) {
                        case BOOL:
                            parentNode.put(colName, entity.getBoolAttribute(colIndex));
                            break;
                        case LONG:
                            parentNode.put(colName, entity.getLongAttribute(colIndex));
                            break;
                        case FLOAT:
                            parentNode.put(colName, entity.getDoubleAttribute(colIndex));
                            break;
                        case WSTRING:
                        case STRING:
                            parentNode.put(colName, entity.getStringAttribute(colIndex));
                            break;
                        case DATE:
                            parentNode.put(colName, entity.getDateAttribute(colIndex).getTime());
                            break;
                        case DATE_TIME:
                            parentNode.put(colName, entity.getDateTimeAttribute(colIndex).getTime());
                            break;
                        case MONEY:
                            parentNode.put(colName, entity.getMoneyAttribute(colIndex).getValue());
                            break;

                        default:
                            break; // Ignore link fields
                    }
                }
            }

            // Build _fields(Updated/Read) nodes
            switch (stateStr.charAt(0)) {
                case 'D':
                case '*':
                    // Nothing : deleted and ghost entities carry no field lists
                    break;
                default:
                    // Example: 1 modified and 3 read gives _fieldsRead ["*"] and _fieldsUpdated
                    // with the modified name. 2 modified and 1 read, or a tie such as 1 and 1,
                    // gives _fieldsRead with the read names and _fieldsUpdated ["*"].
                    if (modifiedCount >= loadedCount) {
                        if (modifiedCount > 0) {
                            putJsonList(m, JSONTAG_FIELDS_READ, loadedFields);
                            putDefaultFields(m, JSONTAG_FIELDS_UPDATED);
                        }
                        else {
                            // When no attributes are recorded, both arrays are empty rather than
                            // "*", so the reader lists no field.
                            m.putArray(JSONTAG_FIELDS_READ);
                            m.putArray(JSONTAG_FIELDS_UPDATED);
                        } 
                    }
                    else {
                        putDefaultFields(m, JSONTAG_FIELDS_READ);
                        putJsonList(m, JSONTAG_FIELDS_UPDATED, modifiedFields);
                    }
                    break;
            }
        }

        return m;
    }

    /**
     * A single "*" stands for every field not named in the other list.
     */
    private static void putDefaultFields(ObjectNode parentNode, String fieldName) {
        parentNode.putArray(fieldName).add(new TextNode("*"));
    }

    /**
     * Appends the nodes in list order; putArray replaces any existing value under the tag.
     */
    private static void putJsonList(ObjectNode m, String tag, List<JsonNode> jsonList) {
        ArrayNode arrayNode = m.putArray(tag);
        for (JsonNode e : jsonList)
            arrayNode.add(e);
    }

    private static class Test {
        private static Object root(Table t, Object... columns) {
            return null;
        }

        private static Object child(Column c, Object... columnos) {
            return null;
        }

        private static Object tree = root(M_SYS_Blob.table,
                    child(M_SYS_Blob.col_Session_Id, child(M_SYS_NamedLock.col_Session_Id), child(M_SYS_Session.col_User_Id)));
    }

}
