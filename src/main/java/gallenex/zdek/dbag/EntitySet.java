/*
 * Describes subsets of a DBag's entities: each set answers membership through contains and visits
 * its members through apply. Set kinds are defined by an entity list, a predicate, tables, union,
 * intersection, all entities, or a general set overridden for changed entities. EntityTree builds
 * a node tree from root entities by following chosen link and backlink columns, and a Traversor
 * walks it depth first. DBagGraph records a bag's link structure so deleted entities can be hung
 * back onto the tree through the links they had in that recorded bag. includes and checkCompliance
 * check that a bag holds no entity outside a set.
 */
package gallenex.zdek.dbag;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map.Entry;
import java.util.function.Predicate;

import gallenex.zdek.dbag.DBag.EntityKey;
import gallenex.zdek.dbag.Entity.State;
import gallenex.zdek.zql.Model.Column;
import gallenex.zdek.zql.Model.Table;
import gallenex.zdek.zql.ValueType;

public abstract class EntitySet
{
  /**
   * Like a Consumer, but accept may throw checked exceptions, which pass straight out of apply.
   */
  public static interface ConsumerWithException<T>
  {
    public void accept(T t) throws Exception;
  }
  
  /**
   * Membership test; it is also asked about deleted entities, which apply does not hand out by
   * itself.
   */
  public abstract boolean contains(Entity entity) throws Exception;
  public abstract void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception;
  
  /**
   * Live members are passed first, then each deleted entity of the bag that contains accepts, so
   * deleted entities always come last.
   */
  public void apply(DBag bag, boolean include_deleted_entities, ConsumerWithException<Entity> action)
  throws Exception
  {
    apply(bag, action);
    
    if (include_deleted_entities) {
      for (Entity entity : bag.getDeletedEntities()) {
        if (contains(entity)) {
          action.accept(entity);
        }
      }
    }
  }

  /**
   * True when every non-ghost entity and every deleted entity of the bag is a member; ghosts are
   * ignored, and an empty bag gives true.
   */
  public boolean includes(DBag bag) throws Exception
  {
    for (Entity entity : bag)
    {
          if (!entity.isGhost() && !contains(entity)) return false;
    }
    for (Entity entity : bag.getDeletedEntities())
    {
          if (!contains(entity)) return false;
    }
    return true;
  }

  /**
   * The exception has no message, so callers only learn that some entity of the bag lies outside
   * the set.
   */
  public static void checkCompliance(DBag dbag, EntitySet entitySet) throws Exception
  {
    if (!entitySet.includes(dbag)) throw new InvalidParameterException();
  }
  
  /**
   * Entities are kept in a HashSet, so duplicates in the argument collapse and apply's order is
   * unspecified.
   */
  public static class EntitySetDefinedByList extends EntitySet
  {
    private HashSet<Entity> mEntitiesTbl = new HashSet<>();
    
    public EntitySetDefinedByList(Entity... entities)
    {
      for (Entity entity : entities) {
        mEntitiesTbl.add(entity);
      }
    }

    @Override
    public boolean contains(Entity entity)
    {
      return mEntitiesTbl.contains(entity);
    }

    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      for (Entity entity : mEntitiesTbl) {
        // Every listed entity must belong to the bag passed in; the AssertionError can come after
        // action already ran for other entities.
        if (entity.getDBag() != dbag) throw new AssertionError("Entity does not belong to the expected DBag");
        // Deleted entities are skipped here but still satisfy contains, so the three-argument
        // apply passes them in its deleted pass.
        if (entity.getState() != Entity.State.DELETED) action.accept(entity);
      }
    }
  }
  
  /**
   * Unchanged entities are judged by the general set; created, modified or deleted entities are
   * judged by the modified set.
   */
  public static class EntitySetDefinedByModifiedSet extends EntitySet
  {
    private EntitySet mGeneralSet, mModifiedSet;
    
    public EntitySetDefinedByModifiedSet(EntitySet general_set, EntitySet modified_set)
    {
      mGeneralSet = general_set;
      mModifiedSet = modified_set;
    }
    
    /**
     * Any state not listed, such as GHOST, falls through to false.
     */
    private boolean isModified(Entity entity)
    {
      switch (entity.getState()) {
        case CREATED:  return true;
        case MODIFIED: return true;
        case DELETED:  return true;
      }
      return false;
    }

    @Override
    public boolean contains(Entity entity) throws Exception
    {
      // A MODIFIED entity is judged only by mModifiedSet; mGeneralSet is not asked about it at
      // all.
      return isModified(entity) ? mModifiedSet.contains(entity) : mGeneralSet.contains(entity);
    }
    
    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      // Only entities the general set yields are candidates; changed ones among them are passed on
      // only if the modified set also holds them.
      mGeneralSet.apply(dbag, new ConsumerWithException<Entity>() {
        @Override
        public void accept(Entity entity) throws Exception {
          if (!isModified(entity) || mModifiedSet.contains(entity))
          {
            action.accept(entity);
          }
        }
      });
    }
  }
  
  public static class EntitySetDefinedByPredicate extends EntitySet
  {
    private Predicate<Entity> mPredicate;
    
    /**
     * contains is just the predicate, so it can hold entities of any bag.
     */
    public EntitySetDefinedByPredicate(Predicate<Entity> predicate)
    {
      mPredicate = predicate;
    }

    @Override
    public boolean contains(Entity entity)
    {
      return mPredicate.test(entity);
    }

    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      for (Entity entity : dbag) {
        // Ghosts are skipped before the predicate is tested, so it is never called on them.
        if (!entity.isGhost() && mPredicate.test(entity)) {
          action.accept(entity);
        }
      }
    }
  }
  
  /**
   * Membership depends only on the entity's table, compared through the HashSet of tables.
   */
  public static class EntitySetDefinedByTypes extends EntitySet
  {
    private HashSet<Table> mValidTablesTbl = new HashSet<>();
    
    public EntitySetDefinedByTypes(Table... tables)
    {
      for (Table table : tables) {
        mValidTablesTbl.add(table);
      }
    }

    @Override
    public boolean contains(Entity entity)
    {
      return mValidTablesTbl.contains(entity.getTable());
    }

    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      // Tables come in HashSet order and entities in each table's order; ghosts are skipped.
      for (Table table : mValidTablesTbl) {
        for (Entity entity : dbag.getEntities(table)) {
          if (!entity.isGhost()) action.accept(entity);
        }
      }
    }
  }

  public static class EntitySetDefineByUnion extends EntitySet
  {
    private EntitySet[] mEntitySets;
    
    public EntitySetDefineByUnion(EntitySet... entity_sets)
    {
      int count = entity_sets.length;
      // An empty argument list is rejected here, so mEntitySets always has at least one set.
      if (count == 0) throw new InvalidParameterException("Union must include at least one set");
      
      mEntitySets = new EntitySet[count];
      // The sets are copied into a new array, so later writes to the caller's array do not change
      // the union.
      for (int index = count - 1; index >= 0; --index) {
        mEntitySets[index] = entity_sets[index];
      }
    }

    @Override
    public boolean contains(Entity entity) throws Exception
    {
      for (EntitySet set : mEntitySets) {
        if (set.contains(entity)) return true;
      }
      return false;
    }

    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      // The whole bag is walked and each entity is checked once against the sets, so an entity
      // held by several sets is still passed only once.
      for (Entity entity : dbag) {
        boolean included = false;
        // Sets are checked from last to first, stopping at the first that holds the entity.
        for (int index = mEntitySets.length - 1; index >= 0; --index) {
          if (mEntitySets[index].contains(entity)) {
            included = true;
            break;
          }
        }
        
        if (included) action.accept(entity);
      }
    }
  }

  public static class EntitySetDefineByIntersection extends EntitySet
  {
    private EntitySet[] mEntitySets;
    
    public EntitySetDefineByIntersection(EntitySet... entity_sets)
    {
      int count = entity_sets.length;
      // An empty list is rejected, which keeps mEntitySets[0] valid in apply.
      if (count == 0) throw new InvalidParameterException("Intersection must include at least one set");
      
      mEntitySets = new EntitySet[count];
      for (int index = count - 1; index >= 0; --index) {
        mEntitySets[index] = entity_sets[index];
      }
    }

    @Override
    public boolean contains(Entity entity) throws Exception
    {
      for (EntitySet set : mEntitySets) {
        if (!set.contains(entity)) return false;
      }
      return true;
    }

    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      // The first set drives the walk, so its own apply rules, for example skipping deleted
      // entities, hold for the whole intersection; the other sets only filter through contains.
      mEntitySets[0].apply(dbag, new ConsumerWithException<Entity>() {
        @Override
        public void accept(Entity entity) throws Exception {
          boolean included = true;
          // The loop stops above index 0 because the first set already yielded the entity.
          for (int index = mEntitySets.length - 1; index > 0; --index) {
            if (!mEntitySets[index].contains(entity)) {
              included = false;
              break;
            }
          }
          
          if (included) action.accept(entity);
        }
      });
    }
  }
  
  /**
   * contains accepts every entity, but apply leaves out DELETED and GHOST ones.
   */
  public static class EntitySetDefinedAsAny extends EntitySet
  {
    @Override
    public boolean contains(Entity entity)
    {
      return true;
    }

    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      for (Entity entity : dbag)
      {
        State state = entity.getState();
        if (state != State.DELETED
         && state != State.GHOST)
        {
           action.accept(entity);
        }
      }
    }
  }

  /**
   * Subclasses fill mRootTbl and mNodeTbl; membership, apply and traversal then read these tables
   * rather than the bag.
   */
  public static abstract class EntityTree extends EntitySet
  {
    /**
     * Wraps one entity with its forward children (mLinks) and its backlink children, grouped by
     * column.
     */
    protected static class Node
    {
      Entity mEntity;
      ArrayList<Link> mLinks = new ArrayList<>();
      ArrayList<BackLink> mBackLinks = new ArrayList<>();
      /**
       * Set by addNode when a node for the same key was already registered; the Traversor sees it
       * as is_traversed_before.
       */
      boolean mIsTraversedBefore;

      public Node(Entity entity)
      {
        mEntity = entity;
        mIsTraversedBefore = false;
      }

      /**
       * Appends a new Link on each call with no duplicate check; is_deleted is passed through to
       * onLinkStart and onLinkEnd.
       */
      public Link addChildThroughLink(Node node, Column column, boolean is_deleted)
      {
        Link link = new Link();
        link.mColumn = column;
        link.mIsDeleted = is_deleted;
        link.mTarget = node;
        mLinks.add(link);
        return link;
      }

      /**
       * Sources are grouped by column: an existing BackLink for the same column (compared by
       * identity) is reused, so there is one group per column, in first-seen order.
       */
      public BackLink addChildThroughBackLink(Node node, Column column)
      {
        BackLink back_link = null;
        for (BackLink item : mBackLinks) {
          if (item.mColumn == column) {
            back_link = item;
            break;
          }
        }

        if (back_link == null) {
          back_link = new BackLink();
          back_link.mColumn = column;
          mBackLinks.add(back_link);
        }

        back_link.mSources.add(node);
        return back_link;
      }
    }

    protected static class Link
    {
      Column mColumn;
      boolean mIsDeleted = false;
      Node mTarget;
    }

    protected static class BackLink
    {
      Column mColumn;
      ArrayList<Node> mSources = new ArrayList<>();
    }

    /**
     * Root nodes by key; HashMap order means roots are traversed in no fixed order.
     */
    protected HashMap<EntityKey, Node> mRootTbl = new HashMap<>();
    /**
     * The first node registered for each key; later nodes for the same key are flagged but never
     * stored here.
     */
    protected HashMap<EntityKey,Node> mNodeTbl = new HashMap<>();



    /**
     * In the implementation shown, a non-null result means the entity is accepted as a root.
     */
    abstract public Object acceptsRoot(Entity entity)
    throws Exception;

    /**
     * parent_result carries the parent's acceptance result to the child's decision.
     */
    abstract public Object acceptsChild(Entity parent, Entity child, Column column, boolean is_backlink, Object parent_result)
    throws Exception;

//------ TRAVERSOR --------

    public abstract static class Traversor
    {
      /**
       * traverse calls onRootEntitiesStart once, then the nested entity callbacks for each root,
       * then onRootEntitiesEnd.
       */
      abstract public void onRootEntitiesStart()                                              throws Exception;
      abstract public void onRootEntitiesEnd() throws Exception;
      /**
       * column and is_backlink describe the edge the entity was reached by; for roots they are
       * null and false.
       */
      abstract public void onEntityStart(Entity entity, Column column, boolean is_backlink, boolean is_traversed_before)      throws Exception;
      abstract public void onEntityEnd(Entity entity, Column column, boolean is_backlink, boolean is_traversed_before) throws Exception;
      /**
       * These bracket the visit of one forward child reached through column.
       */
      abstract public void onLinkStart(Entity entity, Column column, boolean is_deleted)                 throws Exception;
      abstract public void onLinkEnd(Entity entity, Column column, boolean is_deleted)                 throws Exception;
      /**
       * The one-argument pair brackets all backlink groups of an entity and is called even when it
       * has none; the two-argument pair brackets one column's sources.
       */
      abstract public void onBacklinksStart(Entity entity)                         throws Exception;
      abstract public void onBacklinksEnd(Entity entity) throws Exception;
      abstract public void onBacklinksStart(Entity entity, Column column)          throws Exception;
      abstract public void onBacklinksEnd(Entity entity, Column column) throws Exception;

    }

    /**
     * With a null key the key is derived from the node's entity; an existing key only flags the
     * new node, so the first registration stays in mNodeTbl.
     */
    protected void addNode(Node node, EntityKey lookup_key)
    {
      if (lookup_key == null) {
        lookup_key = new EntityKey(node.mEntity);
      }

      if (mNodeTbl.containsKey(lookup_key)) {
        node.mIsTraversedBefore = true;
      }
      else {
        mNodeTbl.put(lookup_key, node);
      }
    }
    /**
     * Do the actual traversal
     */
    protected void traverse(Traversor traversor) throws Exception
    {
      // Each root is walked depth first with no arrival column.
      traversor.onRootEntitiesStart();
      for (Node node : mRootTbl.values()) {
        traverseNode(node, null, false, traversor);
      }
      traversor.onRootEntitiesEnd();
    }

    /**
     * Traverse the tree of links recursively
     *
     * @param node item to start at
     * @param column link over which you have arrived at this point
     * @param is_backlink whether arrived via a backlink or direct
     */
    private void traverseNode(Node node, Column column, boolean is_backlink, Traversor traversor)
    throws Exception
    {
      // Callback order per node: entity start, each forward link with its subtree, then backlink
      // groups, then entity end. There is no seen check here; recursion ends because a repeated
      // entity is built as a separate node without children.
      Entity  entity   = node.mEntity;

      traversor.onEntityStart(entity, column, is_backlink, node.mIsTraversedBefore);

      for (Link link : node.mLinks) {
        traversor.onLinkStart(entity, link.mColumn, link.mIsDeleted);
        traverseNode(link.mTarget, link.mColumn, false, traversor);
        traversor.onLinkEnd(entity, link.mColumn, link.mIsDeleted);
      }

      traversor.onBacklinksStart(entity);
      for (BackLink link : node.mBackLinks) {
        traversor.onBacklinksStart(entity, link.mColumn);
        for (Node source : link.mSources) {
          traverseNode(source, link.mColumn, true, traversor);
        }
        traversor.onBacklinksEnd(entity, link.mColumn);
      }
      traversor.onBacklinksEnd(entity);
      traversor.onEntityEnd(entity, column, is_backlink, node.mIsTraversedBefore);
    }

    public boolean isRoot(Entity entity) throws Exception
    {
      // Decided by key alone, so a different Entity object for the same table and id also counts.
      EntityKey key = new EntityKey(entity);
      return mRootTbl.containsKey(key);
    }

    @Override
    public boolean includes(DBag dbag) throws Exception
    {
      // Same rule as the base class: ghosts are ignored, and every other entity and every deleted
      // entity must be a member.
      for (Entity entity : dbag) {
        if (entity.getState() != Entity.State.GHOST && !contains(entity)) {
          return false;
        }
      }
      for (Entity entity : dbag.getDeletedEntities()) {
        if (!contains(entity)) {
          return false;
        }
      }
      return true;
    }

    /**
     * Visits one node per key in mNodeTbl. Deleted entities re-attached from the initial graph are
     * skipped; apply with deleted entities included passes them.
     */
    @Override
    public void apply(DBag dbag, ConsumerWithException<Entity> action) throws Exception
    {
      // The node table was filled when the tree was built, so entities added to the bag later are
      // not seen.
      for (Node node : mNodeTbl.values()) {
        if (node.mEntity.getState() != Entity.State.DELETED) action.accept(node.mEntity);
      }
    }

    public void traverse(DBag dbag, Traversor traversor)
    throws Exception
    {
      // Walks the tree built at construction; the bag argument does not change what is visited.
      traverse(traversor);
    }
  }

  /**
   * Tree built from the root set's entities by following forward columns in mLinks and reverse
   * columns in mBackLinks.
   */
  public static class EntityTreeDefinedByLinks extends EntityTree
  {
    public static class Definition
    {
      /**
       * mLinks are LINK columns followed from an entity to its target; mBackLinks are columns
       * followed back to the entities that point at it.
       */
      private HashSet<Column> mLinks = new HashSet<>();
      private HashSet<Column> mBackLinks = new HashSet<>();
      private EntitySet mRootEntitySet;

      public Definition(EntitySet root_entity_set)
      {
        mRootEntitySet = root_entity_set;
      }

      /**
       * Columns accumulate across calls; they must be set before the tree is constructed, since
       * the constructor builds the whole tree.
       */
      public void setTraversalLinks(Column... columns)
      {
        for (Column column : columns) {
          mLinks.add(column);
        }
      }

      public void setTraversalBackLinks(Column... columns)
      {
        for (Column column : columns) {
          mBackLinks.add(column);
        }
      }
    }

    private Definition mDefinition;
    private DBag mDBag;

    /**
     * initial_graph may be null; then a deleted entity is kept only if the root set itself
     * contains it.
     */
    public EntityTreeDefinedByLinks(Definition definition, DBag current_revision, DBagGraph initial_graph)
    throws Exception
    {
      mDefinition  = definition;
      mDBag = current_revision;

      initializeTree(current_revision, initial_graph);
    }

    /**
     * Always returns the new node, even when its key was already registered and the node was only
     * flagged.
     */
    public Node addNode(Entity entity, EntityKey lookup_key)
    {
      Node node = new Node(entity);
      addNode(node, lookup_key);
      return node;
    }

    private void initializeTree(DBag current_revision, DBagGraph initial_graph)
    throws Exception
    {
    //..create 'root' entities
      mDefinition.mRootEntitySet.apply(mDBag, new ConsumerWithException<Entity>() {
        @Override
        public void accept(Entity entity) throws Exception {
          // Each root entity starts a recursive build with no parent, which puts it in mRootTbl.
          buildDataForEntity(entity, null, null, false);
        }
      });

    //..link the deleted entities into the tree
      HashMap<EntityKey, Entity> deleted_entity_tbl = new HashMap<>();
      // All deleted entities are collected before any linking, so the search can resolve a deleted
      // neighbour; with an initial graph each must appear in it or an AssertionError is thrown.
      for (Entity deleted_entity : current_revision.getDeletedEntities()) {
        EntityKey key = new EntityKey(deleted_entity);
        if (initial_graph != null && initial_graph.mNodesTbl.get(key) == null) {
          throw new AssertionError("Some data that was deleted was not included when editing started");
        }
        deleted_entity_tbl.put(key, deleted_entity);
      }

      for (Entity deleted_entity : current_revision.getDeletedEntities()) {
        // A fresh visited set per entity keeps one failed search from blocking another; entities
        // already attached return at once from the mNodeTbl lookup.
        linkInitialEntityToCurrentTree(new EntityKey(deleted_entity), initial_graph, deleted_entity_tbl, new HashSet<>());
      }
    }

    /**
     * Recursively finds a path from a deleted entity to a node already in the tree, using the
     * initial graph, and attaches the entity there. Returns the existing or new node, or null when
     * no path is found. A null result leaves the entity out of mNodeTbl, so contains() is false
     * for it. An entity already visited in this search gives null, so a cycle in the initial graph
     * ends.
     */
    private Node linkInitialEntityToCurrentTree(EntityKey key, DBagGraph initial_graph, HashMap<EntityKey,Entity> deleted_entity_tbl, HashSet<EntityKey> visited_keys)
    throws Exception
    {
      Node node = mNodeTbl.get(key);
      if (node != null) return node;
      // add returns false for a key already seen in this search, which ends the branch.
      if (!visited_keys.add(key)) return null;

      Entity entity = deleted_entity_tbl.get(key);
      if (entity == null) {
        // Keys that are not deleted are looked up in the bag; a missing entity means the graph and
        // bag disagree and raises an AssertionError.
        entity = mDBag.tryGetEntity(key.mTable, key.mEntityId, true);
        if (entity == null) throw new AssertionError("Entity not found in dbag, while existing in the initial state");
      }

      // A root-set member becomes a new root even if it is deleted.
      if (mDefinition.mRootEntitySet.contains(entity)) {
        node = addNode(entity, key);
        mRootTbl.put(key, node);
        return node;
      }

      if (initial_graph == null) return null;

      DBagGraph.Node graph_node = initial_graph.mNodesTbl.get(key);
      if (graph_node == null) return null;

      // A followed backlink column on this entity's old link makes the target the parent: for
      // example, if the deleted entity pointed at customer C through a column in mBackLinks and C
      // is in the tree, the entity joins C's backlink group for that column.
      for (DBagGraph.Link link : graph_node.mLinks) {
        if (mDefinition.mBackLinks.contains(link.mColumn)) {
          Node parent = linkInitialEntityToCurrentTree(link.mTarget.mEntityKey, initial_graph, deleted_entity_tbl, visited_keys);
          if (parent != null) {
            Node child = addNode(entity, key);
            parent.addChildThroughBackLink(child, link.mColumn);
            return child;
          }
        }
      }

      // The reverse case: an entity that pointed at this one through a followed forward column is
      // the parent, and this entity is attached as a deleted forward link. The first parent found
      // wins.
      for (Entry<Column,ArrayList<DBagGraph.Node>> entry : graph_node.mBackLinks.entrySet()) {
        if (mDefinition.mLinks.contains(entry.getKey())) {
          for (DBagGraph.Node backlink_node : entry.getValue()) {
            Node parent = linkInitialEntityToCurrentTree(backlink_node.mEntityKey, initial_graph, deleted_entity_tbl, visited_keys);
            if (parent != null) {
              Node child = addNode(entity, key);
              parent.addChildThroughLink(child, entry.getKey(), true);
              return child;
            }
          }
        }
      }

      return null;
    }

  //------ Build Entity Data -------------------------------------------------

    private void buildDataForEntity(Entity entity, Node parent, Column column, boolean is_backlink) throws Exception
    {
      EntityKey key = new EntityKey(entity);
      // addNode flags the node if this entity was already reached by another path.
      Node node = addNode(entity, key);

      // A null parent marks a root.
      if (parent == null) {
        mRootTbl.put(key, node);
      }
      else {
        if (is_backlink) {
          parent.addChildThroughBackLink(node, column);
        }
        else {
          parent.addChildThroughLink(node, column, false);
        }
      }

      // A repeated entity stays a leaf: its children are not expanded again, which also ends
      // recursion on link cycles.
      if (node.mIsTraversedBefore) {
        ;
      }
      else {
        mNodeTbl.put(key, node);

        // Only LINK columns that are set to an entity and listed in the definition are followed.
        for (Column column0 : entity.getTable().getColumns()) {
          if (column0.getValueType() != ValueType.LINK) continue;
          int index = column0.getIndex();
          if (!entity.attributeIsSet(index)) continue;
          if (!mDefinition.mLinks.contains(column0)) continue;
          Entity target_entity = entity.derefLink(index);
          if (target_entity == null) continue;
          buildDataForEntity(target_entity, node, column0, false);
        }

        // For each followed backlink column, every entity pointing at this one through it becomes
        // a backlink child.
        for (Column column0 : entity.getTable().getBackLinkColumns()) {
          if (!mDefinition.mBackLinks.contains(column0)) continue;
          for (Entity backlink_entity : entity.getBackLink(column0.getBackLinkIndex())) {
            buildDataForEntity(backlink_entity, node, column0, true);
          }
        }
      }
    }

    @Override
    public boolean contains(Entity entity) throws Exception
    {
      // Membership is by key in mNodeTbl, so deleted entities attached after the build also count.
      EntityKey key = new EntityKey(entity);
      return mNodeTbl.containsKey(key);
    }

    @Override
    public Object acceptsRoot(Entity entity) throws Exception
    {
      // 1 is only a non-null marker for acceptance.
      return mDefinition.mRootEntitySet.contains(entity) ? 1 : null;
    }

    @Override
    public Object acceptsChild(Entity parent, Entity child, Column column, boolean is_backlink, Object parent_result)
    {
      // The decision uses only the column and the direction; the entities and parent_result are
      // not consulted.
      if (is_backlink) {
        return mDefinition.mBackLinks.contains(column) ? 1 : null;
      }
      else {
        return mDefinition.mLinks.contains(column) ? 1 : null;
      }
    }
  }

  /**
   * Graph of a bag keyed by EntityKey: each node lists its outgoing links and, per column, the
   * nodes that link to it.
   */
  public static class DBagGraph
  {
    public static class Node
    {
      EntityKey mEntityKey;
      ArrayList<Link> mLinks = new ArrayList<>();
      HashMap<Column,ArrayList<Node>> mBackLinks = new HashMap<>();

      public Node(EntityKey key)
      {
        mEntityKey = key;
      }

      public Node(Table table, long entity_id)
      {
        mEntityKey = new EntityKey(table, entity_id);
      }

      public void trimToSize()
      {
        mLinks.trimToSize();
        for (ArrayList<Node> list : mBackLinks.values()) {
          list.trimToSize();
        }
      }
    }

    /**
     * One node per key; a link target gets a node even before its own entity is added.
     */
    private Node getOrCreateNode(Entity entity)
    {
      EntityKey key = new EntityKey(entity);
      Node node = mNodesTbl.get(key);
      if (node == null) {
        node = new Node(key);
        mNodesTbl.put(key, node);
      }
      return node;
    }

    public static class Link
    {
      Column mColumn;
      Node mTarget;

      public Link(Column column, Node target)
      {
        mColumn = column;
        mTarget = target;
      }
    }

    public HashMap<EntityKey,Node> mNodesTbl = new HashMap<>();

    /**
     * For each set LINK attribute, e.g. A.owner pointing at B, A gets Link(owner, B) and A is
     * added to B's owner backlink list.
     */
    private void addEntity(Entity entity, DBag dbag) throws Exception
    {
      Node node = getOrCreateNode(entity);

      for (Column column : node.mEntityKey.mTable.getColumns()) {
        if (column.getValueType() != ValueType.LINK) continue;

        int index = column.getIndex();
        if (!entity.attributeIsSet(index)) continue;

        Entity target_entity = entity.derefLink(index);
        if (target_entity == null) continue;

        Node target_node = getOrCreateNode(target_entity);
        node.mLinks.add(new Link(column, target_node));

        // The per-column source list is created on first use.
        ArrayList<Node> list = target_node.mBackLinks.get(column);
        if (list == null) {
          list = new ArrayList<>();
          target_node.mBackLinks.put(column, list);
        }
        list.add(node);
      }
    }

    /**
     * Every entity from the bag iteration is added, then the lists are trimmed, since no more
     * links are added after the build.
     */
    public static DBagGraph buildFrom(DBag dbag) throws Exception
    {
      DBagGraph dbag_graph = new DBagGraph();
      for (Entity entity : dbag) {
        dbag_graph.addEntity(entity, dbag);
      }

      for (Node node : dbag_graph.mNodesTbl.values()) {
        node.trimToSize();
      }
      return dbag_graph;
    }
  }
}
